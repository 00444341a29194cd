/*
 * Drives the feedback screen the way a user reaches it: a click on the settings screen's feedback
 * button starts an intent, and Robolectric captures that intent and builds the feedback activity
 * from it. The test checks two sends. An empty send only toasts the hint and keeps the screen
 * open. A real message closes the screen, toasts success and ends up in the server's feedback.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.selroza.market.AppTest;
import com.selroza.market.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.MarketServer;

/** Feedback (J67), opened from Settings. */
public class FeedbackActivityTest extends AppTest {

	@Test
	public void feedbackIsSentAndTheScreenCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
		settings.findViewById(R.id.btn_feedback).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();

		// The text field is still empty here, so the send must be refused: the hint toast shows
		// and the activity keeps running.
		feedback.findViewById(R.id.btn_send).performClick();
		assertEquals(app.getString(R.string.feedback_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(feedback.isFinishing());

		// The nano time makes the message unique, so the server's feedback, which other tests may
		// also fill, can be searched for this exact text.
		String text = "Downloads stop at 99% " + System.nanoTime();
		((EditText) feedback.findViewById(R.id.et_feedback)).setText("  " + text + " ");
		// Spaces are padded around the text and the message is still accepted; the server check
		// below only looks for the unpadded text as a substring.
		feedback.findViewById(R.id.btn_send).performClick();
		// The screen closes some time after the click, not at once, so the test polls for it
		// rather than asserting right after the click.
		waitFor("the screen to close", feedback::isFinishing);
		assertEquals(app.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
		assertTrue(MarketServer.start().feedback().contains(text));
	}
}
