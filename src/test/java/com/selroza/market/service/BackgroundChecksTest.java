/*
 * Tests the hourly checks MessageService makes while the app is in the background, and its start
 * on boot. inForeground replaces the shadow ActivityManager's process list with one entry for this
 * app, which is how the tests choose background or foreground, even from inside a broadcast. Each
 * check test creates the service, polls with waitFor until notification 3 (updates) or 4 (new
 * games) appears, and then checks its text. It then starts HomeActivity with the notification's
 * saved intent to see which screen opens. An hour of idled looper time brings the next tick. The
 * boot test checks that the service is started only when it is absent from the running-services
 * list.
 */
package com.selroza.market.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.http.response.NewGameResponse;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.AppManagerActivity;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.manager.ShareUtil;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J75, J76: the service's hourly checks while the app is in the background; J77: start on boot. */
public class BackgroundChecksTest extends AppTest {

	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void inForeground(boolean foreground) {
		// Pid 1 and a single package list are enough for an importance lookup by process name.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1,
				new String[] { app.getPackageName() });
		// Service importance, not cached or gone, stands for the app running only in the
		// background.
		p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	private Notification notification(int id) {
		return shadowOf(nm).getNotification(id);
	}

	/** Starts Home with the intent the notification's tap fires. */
	private ActivityController<HomeActivity> tap(Notification n) {
		// A PendingIntent is never fired here; its saved intent is read instead and used to build
		// the activity directly.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}

	@Test
	public void updateCheckInBackgroundNotifiesAndOpensTheUpdates() throws Exception {
		install("com.standin.pixelrunner", null, 2, "0.2");
		install("com.standin.pixelfarm", null, 4, "0.4");
		// Version 6 counts as current, so only the first two appear, matching the "2" in the title
		// and "(2 in total)".
		install("com.standin.blocktower", null, 6, "0.6"); // up to date
		inForeground(false);
		Robolectric.buildService(MessageService.class).create();
		waitFor("update notification", () -> notification(3) != null);
		Notification n = notification(3);
		assertEquals(app.getString(R.string.am_update_prompt1, "2"), n.tickerText);
		assertEquals(app.getString(R.string.am_update_prompt1, "2"), shadowOf(n).getContentTitle());
		String text = shadowOf(n).getContentText().toString();
		assertTrue(text, text.contains("Pixel Runner") && text.contains("Pixel Farm") && !text.contains("Block Tower"));
		assertTrue(text.endsWith("(2 in total)"));
		// Auto-cancel means a tap removes the notice.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		HomeActivity home = tap(n).get();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(AppManagerActivity.class.getName(), next.getComponent().getClassName());
		// Home does not show updates itself; it forwards to AppManagerActivity on the update tab.
		assertEquals(AppManagerActivity.TYPE_UPDATE, next.getIntExtra(AppManagerActivity.EXTRA_TYPE, 0));
	}

	@Test
	public void newGameCheckNotifiesOpensTheNewTabAndMovesTheBaseline() throws Exception {
		// The check asks the server for games newer than the time stored under new_game_time, so
		// an old time yields a list.
		ShareUtil.getSharedPreferences(app).edit().putString("new_game_time", "2015-03-12 00:00").commit();
		inForeground(false);
		Robolectric.buildService(MessageService.class).create();
		waitFor("new game notification", () -> notification(4) != null);
		Notification n = notification(4);
		assertEquals(app.getString(R.string.new_game_prompt, "5"), shadowOf(n).getContentTitle());
		assertEquals(app.getString(R.string.am_update_prompt2,
				"Pixel Runner,Pixel Poker Online,Pixel Runner Unlocked,Pixel Farm,Pixel Chess", "5"),
				shadowOf(n).getContentText());
		String stored = ShareManager.getNewGameTime(app);
		assertNotEquals("2015-03-12 00:00", stored);
		// The baseline moves to a new time in the same year-month-day hour:minute form.
		assertTrue(stored, stored.matches("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

		ActivityController<HomeActivity> home = tap(n);
		// The new-games notice opens Home on page 1 of its pager.
		assertEquals(1, ((ViewPager) home.get().findViewById(R.id.vp)).getCurrentItem());
		home.pause().stop().destroy();

		// an hour later the check asks from the stored time: nothing new, the notice is withdrawn
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		waitFor("notice withdrawn", () -> notification(4) == null);
	}

	@Test
	public void eachNoticeOpensItsOwnScreen() throws Exception {
		install("com.standin.pixelrunner", null, 2, "0.2");
		ShareUtil.getSharedPreferences(app).edit().putString("new_game_time", "2015-03-12 00:00").commit();
		inForeground(false);
		Robolectric.buildService(MessageService.class).create();
		waitFor("both notices", () -> notification(3) != null && notification(4) != null);
		// Each notice carries its own extra_type: 2 for updates and 3 for new games.
		assertEquals(2, shadowOf(notification(3).contentIntent).getSavedIntent().getIntExtra("extra_type", 0));
		assertEquals(3, shadowOf(notification(4).contentIntent).getSavedIntent().getIntExtra("extra_type", 0));
	}

	@Test
	public void aReplyThatComesInTheForegroundShowsNothingTheNextHourlyTickDoes() throws Exception {
		ShareUtil.getSharedPreferences(app).edit().putString("new_game_time", "2015-03-12 00:00").commit();
		final NewGameResponse[] reply = new NewGameResponse[1];
		// This receiver listens for the app's own broadcast for action 3, which carries the
		// NewGameResponse. It switches the app to the foreground inside onReceive, before the
		// service reads the reply.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Object o = intent.getSerializableExtra(BroadcastManager.EXTRA_OBJECT);
				if (o instanceof NewGameResponse && reply[0] == null) {
					reply[0] = (NewGameResponse) o;
					// the user opens the app before the service reads the reply
					inForeground(true);
				}
			}
		}, new IntentFilter(BroadcastManager.getFullAction(app, 3)));
		inForeground(false);
		Robolectric.buildService(MessageService.class).create();
		waitFor("reply", () -> reply[0] != null);
		// With the app in the foreground when the reply is read, no notice is posted and the
		// baseline stays at its old value.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(notification(4));
		assertEquals("2015-03-12 00:00", ShareManager.getNewGameTime(app));

		inForeground(false);
		// Back in the background, the next tick asks again from the unmoved baseline and posts the
		// notice.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		waitFor("new game notification", () -> notification(4) != null);
	}

	@Test
	public void bootStartsTheMessageServiceUnlessItRuns() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MessageService.class.getName(), started.getComponent().getClassName());

		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, MessageService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With MessageService in the running list, a second boot starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
	}
}
