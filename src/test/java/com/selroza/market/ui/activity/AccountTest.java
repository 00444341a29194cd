/*
 * Tests the account flow reached from the home side panel: logging in, opening registration, the
 * user centre and logging out. openLoginButton opens the panel, taps the button and returns the
 * intent Home started, which the test then uses to build the next activity. Results from finished
 * activities are passed back to Home by hand with receiveResult. The state checked throughout is
 * the user id in ShareManager together with the button label and message count on Home.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.constants.Constants;
import com.selroza.market.manager.ShareManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in (J70), register (J71), the user centre and logging out (J72), from the home side panel. */
public class AccountTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void logInFromTheSidePanel() throws Exception {
		HomeActivity home = home();
		Intent intent = openLoginButton(home);
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();

		// An empty username is refused before any request is sent.
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(app.getString(R.string.login_username_empty), ShadowToast.getTextOfLatestToast());
		type(login, R.id.et_username, " tester ");
		// Spaces count as empty for the password, while a username with spaces around it is
		// accepted.
		type(login, R.id.et_password, "  ");
		login.findViewById(R.id.btn_login).performClick();
		assertEquals(app.getString(R.string.login_password_empty), ShadowToast.getTextOfLatestToast());

		type(login, R.id.et_password, "secret2");
		login.findViewById(R.id.btn_login).performClick();
		// A wrong password shows the server's own message; the screen stays open and no user id is
		// stored.
		waitFor("the server's refusal", () -> "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertEquals("", ShareManager.getUserId(app));

		type(login, R.id.et_password, "secret1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the login screen to close", login::isFinishing);
		assertEquals(app.getString(R.string.login_login_success), ShadowToast.getTextOfLatestToast());
		// A successful login stores user id 1001 and changes the side-panel button to the
		// user-centre label.
		assertEquals("1001", ShareManager.getUserId(app));
		assertEquals(app.getString(R.string.home_user_center), text(home, R.id.btn_login));
		waitFor("the message count", () -> home.findViewById(R.id.tv_info_count).getVisibility() == View.VISIBLE);
		// The message count appears after a later request; the test checks only that it is at
		// least 4.
		assertTrue(Integer.parseInt(text(home, R.id.tv_info_count)) >= 4);
	}

	@Test
	public void registerOpensTheRegistrationPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
		login.findViewById(R.id.btn_reg).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), intent.getComponent().getClassName());
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		assertEquals(app.getString(R.string.register_title), text(register, R.id.tv_title));
		// The registration screen is a WebView that loads Constants.URL_REGISTER.
		assertEquals(Constants.URL_REGISTER, shadowOf((WebView) register.findViewById(R.id.wv)).getLastLoadedUrl());
	}

	@Test
	public void userCentreAndLoggingOut() throws Exception {
		// A stored user id makes Home show the user-centre button at start.
		ShareManager.setUserId(app, "1001");
		HomeActivity home = home();
		assertEquals(app.getString(R.string.home_user_center), text(home, R.id.btn_login));

		// a plain back leaves the user logged in
		Intent intent = openLoginButton(home);
		WebActivity centre = centre(intent);
		assertEquals(app.getString(R.string.home_user_center), text(centre, R.id.tv_title));
		centre.findViewById(R.id.btn_back).performClick();
		assertTrue(centre.isFinishing());
		// Robolectric does not pass results back by itself; back gives no RESULT_OK, so Home keeps
		// the user logged in.
		shadowOf(home).receiveResult(intent, shadowOf(centre).getResultCode(), shadowOf(centre).getResultIntent());
		assertEquals("1001", ShareManager.getUserId(app));

		// links open in the page; the logout link ends it with RESULT_OK and home logs the user out
		intent = openLoginButton(home);
		centre = centre(intent);
		WebView page = (WebView) centre.findViewById(R.id.wv);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// The Messages link is built from the centre URL by swapping its path.
		String messages = intent.getStringExtra("extra_url").replace("Home/?UserId=1001", "Messages/");
		// Returning true means the page handles the link itself and loads it in the same WebView,
		// leaving the activity open.
		assertTrue(client.shouldOverrideUrlLoading(page, messages));
		assertEquals(messages, shadowOf(page).getLastLoadedUrl());
		assertFalse(centre.isFinishing());
		// The Logout link ends the activity with RESULT_OK, which Home takes as a signal to clear
		// the user id.
		client.shouldOverrideUrlLoading(page, intent.getStringExtra("extra_url").replace("Home/?UserId=1001", "Logout/"));
		assertTrue(centre.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(centre).getResultCode());
		shadowOf(home).receiveResult(intent, Activity.RESULT_OK, shadowOf(centre).getResultIntent());
		assertEquals("", ShareManager.getUserId(app));
		assertEquals(app.getString(R.string.home_login), text(home, R.id.btn_login));
		// After logout the message count is hidden and the button shows the login label again.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_info_count).getVisibility());
	}

	private HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
	}

	/** Opens the side panel and taps its login / user-centre button. */
	private static Intent openLoginButton(HomeActivity home) {
		// ll_pre opens the side panel; btn_login is tapped only after that.
		home.findViewById(R.id.ll_pre).performClick();
		home.findViewById(R.id.btn_login).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	private static WebActivity centre(Intent intent) {
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		// The centre URL must end with the logged-in user's id.
		assertTrue(intent.getStringExtra("extra_url").endsWith("/User/Home/?UserId=1001"));
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
