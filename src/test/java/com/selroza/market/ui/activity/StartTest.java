/*
 * Runs the launch path: the splash screen's timer opens the home screen, which starts
 * MessageService, shows six tabs and loads the first page of the home list, whose titles are
 * printed. The second test leaves the splash before the timer fires and checks that nothing opens
 * afterwards. Both measure time from the splash's creation, using the uptime taken before setup
 * and idling the main looper up to set points.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.service.MessageService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): the launcher splash, then the home screen with its six tabs and the
 * first page of the home list from the stand-in server; prints the rows a person would see.
 */
public class StartTest extends AppTest {

	@Test
	public void splashOpensHomeWithItsList() throws Exception {
		// Uptime is read before building the splash because setup advances the clock.
		long created = SystemClock.uptimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.iv_loading).getAnimation());
		// setup() itself moves the clock on; the timer counts from onCreate
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1900 - SystemClock.uptimeMillis()));
		// Nothing has started at 1900 ms; by 2100 ms HomeActivity has started and the splash is
		// finishing, so the delay lies between the two.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		// Building the home screen starts MessageService, the first service it starts.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MessageService.class.getName(), service.getComponent().getClassName());
		RadioGroup rg = (RadioGroup) home.findViewById(R.id.rg);
		ViewPager vp = (ViewPager) home.findViewById(R.id.vp);
		assertEquals(6, rg.getChildCount());
		assertEquals(6, vp.getAdapter().getCount());
		assertEquals(0, vp.getCurrentItem());
		assertTrue(((RadioButton) rg.getChildAt(0)).isChecked());
		assertEquals("Games", ((TextView) home.findViewById(R.id.tv_class)).getText().toString());
		assertEquals("Log in", ((Button) home.findViewById(R.id.btn_login)).getText().toString());

		final ListView lv = HomeActivityTest.list(home, 0);
		waitFor("the home list", () -> HomeActivityTest.rows(lv).size() > 0);
		// two headers (ads, quick filters) and the ten apps of page 1 in catalogue order
		assertEquals(12, lv.getCount());
		StringBuilder shown = new StringBuilder("Home screen list:");
		for (String title : HomeActivityTest.rows(lv)) {
			shown.append("\n  ").append(title);
		}
		// Printed so the run shows the rows a person would see; the assertions below check only
		// the first two titles.
		System.out.println(shown);
		assertEquals("Pixel Runner", HomeActivityTest.rows(lv).get(0));
		assertEquals("Pixel Runner Unlocked", HomeActivityTest.rows(lv).get(1));
		assertEquals(View.VISIBLE, lv.getVisibility());
	}

	@Test
	public void leavingTheSplashEarlyOpensNothing() {
		long created = SystemClock.uptimeMillis();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// At 1500 ms the timer has not fired yet; pressing back and destroying the splash, then
		// idling 3000 ms more, moves past its delay with nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(created + 1500 - SystemClock.uptimeMillis()));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
