/*
 * Tests the home activity around its tabs and holds the static helpers that HomeTabsTest and
 * StartTest reuse. Each test first seeds state: installed packages, stored suggestions, downloads
 * or a user id. It then starts HomeActivity through Robolectric and either runs the main looper
 * forward with idleFor or polls with waitFor until a badge, list or dialog reaches the expected
 * state. The helpers find views as the screen lays them out: list() picks a tab's page by its left
 * offset in the pager, and apps(), rows() and button() read only on-screen rows that carry a
 * download button. Started activities are read through the shadow's next-started intent, so each
 * read uses up one intent in order.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.ui.widget.PullToRefreshListView;
import com.selroza.market.util.ui.widget.SlidingDoorLayout;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen around its tabs: start-up checks, badges, notification routes and the side panel. */
public class HomeActivityTest extends AppTest {

	// ---- shared helpers (HomeTabsTest and StartTest use them too) ----

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	static HomeActivity start(Intent intent) {
		// Robolectric's setup() takes the activity through create, start and resume before
		// returning it, so its start-up checks have already run.
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	static void idleFor(long ms) {
		// Moves the main looper's clock forward by ms and runs every task due by then; this is how
		// the tests trigger delayed posts such as the 1 s row refresh or the 5 s banner step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The list of tab page `tab`: the pager lays page i out at i page widths. */
	static ListView list(HomeActivity home, int tab) throws Exception {
		// The pager's child order need not match page order, so the page is picked by its left
		// edge: in a pager 480 px wide, tab 2 is the child whose left is 960.
		final ViewGroup vp = (ViewGroup) home.findViewById(R.id.vp);
		final View[] page = new View[1];
		waitFor("page " + tab, () -> {
			for (int i = 0; i < vp.getChildCount(); i++) {
				// The width check matters: before layout the width is 0, and for tab 0 any child
				// at left 0 would match, so the poll waits for a real width.
				if (vp.getWidth() > 0 && vp.getChildAt(i).getLeft() == tab * vp.getWidth()) {
					page[0] = vp.getChildAt(i);
				}
			}
			return page[0] != null;
		});
		// The pull-to-refresh widget wraps the ListView, and the inner ListView is what the tests
		// scroll and read.
		return ((PullToRefreshListView) page[0].findViewById(R.id.p2rlv)).getRefreshableView();
	}

	static View retry(ListView lv) {
		// The retry icon is found from the view two parents up from the ListView, above its
		// pull-to-refresh wrapper.
		return ((View) lv.getParent().getParent()).findViewById(R.id.iv_refresh);
	}

	/** The apps of the app rows on screen, top to bottom. */
	static List<AppEntity> apps(ListView lv) {
		List<AppEntity> apps = new ArrayList<AppEntity>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			// Only app rows have a download button, so header, footer and filter rows are skipped;
			// the button's tag holds the row's AppEntity.
			View button = lv.getChildAt(i).findViewById(R.id.btn_download);
			if (button != null) {
				apps.add((AppEntity) button.getTag());
			}
		}
		return apps;
	}

	/** The titles of the app rows on screen, top to bottom. */
	static List<String> rows(ListView lv) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (lv.getChildAt(i).findViewById(R.id.btn_download) != null) {
				titles.add(((TextView) lv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
			}
		}
		return titles;
	}

	/**
	 * Returns the download button label of the on-screen row whose tagged app has this id, or null
	 * when that row is not laid out.
	 */
	static String button(ListView lv, long appId) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			Button button = (Button) lv.getChildAt(i).findViewById(R.id.btn_download);
			if (button != null && ((AppEntity) button.getTag()).getAppId() == appId) {
				return button.getText().toString();
			}
		}
		return null;
	}

	/** Scrolls as a fling would and lays the list out at once, so its scroll listener runs now. */
	static void scrollTo(ListView lv, int position) {
		lv.setSelection(position);
		// Measuring at exactly the current width and height keeps the list's bounds unchanged, so
		// the layout pass only places rows around the new selection.
		lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
		lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
	}

	static String text(HomeActivity home, int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	static int drawable(HomeActivity home, int id) {
		// Reads the resource id the background was created from, so a test can tell which icon the
		// view shows.
		return shadowOf(((ImageView) home.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	static SlidingDoorLayout panel(HomeActivity home) {
		return (SlidingDoorLayout) home.findViewById(R.id.sdl);
	}

	// ---- jobs ----

	/** J02: with no network the prompt shows; its confirm opens the wireless settings. */
	@Test
	public void noNetworkPromptOpensWirelessSettings() {
		ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network makes the start-up check see the device as offline, so the prompt
		// appears as soon as the activity is created.
		shadowOf(cm).setActiveNetworkInfo(null);
		HomeActivity home = start(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Network unavailable", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A short idle lets any work posted by the confirm click run before the started intent is
		// read.
		idleFor(10);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
	}

	/** J03: outdated installed apps give the updates badge; a package change rescans. */
	@Test
	public void updatesBadgeCountsOutdatedInstalledApps() throws Exception {
		// Only pixelrunner, installed with 2 and "0.2", is expected to be outdated; pixelfarm,
		// with 5 and "0.5", is not, hence a badge of 1.
		install("com.standin.pixelrunner", null, 2, "0.2");
		install("com.standin.pixelfarm", null, 5, "0.5");
		final HomeActivity home = start(null);
		waitFor("the updates badge", () -> home.findViewById(R.id.tv_update_count).getVisibility() == View.VISIBLE);
		assertEquals("1", text(home, R.id.tv_update_count));
		// With an update pending, the game icon switches to its new-content drawable.
		assertEquals(R.drawable.ic_game_new, drawable(home, R.id.iv_game_ic));
		assertEquals("com.standin.pixelrunner", GlobalManager.getUpdateApps(home).get(0).getPackageName());

		install("com.standin.blocktower", null, 5, "0.5");
		// the package receiver's "apps changed" message (Robolectric drops the receiver's data filter)
		ctx().sendBroadcast(new Intent(BroadcastManager.getFullAction(ctx(), 7)));
		// The rescan that follows the broadcast finishes later, so the test polls until blocktower
		// raises the count to 2.
		waitFor("two updates", () -> "2".equals(text(home, R.id.tv_update_count)));
	}

	/** J03's rule: an update the user ignored (suggest type 3) is not counted. */
	@Test
	public void ignoredUpdateIsNotCounted() throws Exception {
		install("com.standin.pixelrunner", null, 2, "0.2");
		install("com.standin.blocktower", null, 5, "0.5");
		// Suggest type 3 on app 101, the pixelrunner entry, leaves blocktower, app 109, as the
		// only counted update.
		SuggestSet.insertSuggest(ctx(), 101, 3);
		final HomeActivity home = start(null);
		waitFor("the updates badge", () -> home.findViewById(R.id.tv_update_count).getVisibility() == View.VISIBLE);
		assertEquals("1", text(home, R.id.tv_update_count));
		assertEquals(109, GlobalManager.getUpdateApps(home).get(0).getAppId());
	}

	/** J04: a logged-in user sees the count of unread messages. */
	@Test
	public void messageBadgeForLoggedInUser() throws Exception {
		// A user id stored before start makes the activity open as logged in, without going
		// through the login screen.
		ShareManager.setUserId(ctx(), "1001");
		final HomeActivity home = start(null);
		assertEquals("My account", text(home, R.id.btn_login));
		waitFor("the message badge", () -> home.findViewById(R.id.tv_info_count).getVisibility() == View.VISIBLE);
		// replies by others to the tester's comments: 4 in the data, more if other tests replied
		assertTrue(Integer.parseInt(text(home, R.id.tv_info_count)) >= 4);
		assertEquals(R.drawable.ic_game_new, drawable(home, R.id.iv_game_ic));
	}

	/** J04 after a login on top of home: the login button and the message badge follow. */
	@Test
	public void loginOnTopOfHomeShowsMessageBadge() throws Exception {
		final HomeActivity home = start(null);
		// The login button is in the side panel, and panel buttons ignore clicks while the panel
		// is closed, so ll_pre opens the panel first.
		home.findViewById(R.id.ll_pre).performClick();
		home.findViewById(R.id.btn_login).performClick();
		// The login runs alongside this same home instance, and the badge check below polls that
		// instance, so the new login must reach it without a restart.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		((TextView) login.findViewById(R.id.et_username)).setText("tester");
		((TextView) login.findViewById(R.id.et_password)).setText("secret1");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the message badge", () -> home.findViewById(R.id.tv_info_count).getVisibility() == View.VISIBLE);
		// These credentials belong to user 1001 on the server.
		assertEquals("1001", ShareManager.getUserId(ctx()));
		assertEquals("My account", text(home, R.id.btn_login));
		assertTrue(login.isFinishing());
	}

	/** J05: the self-update check runs when the last one is over 2 days old, and stores its time. */
	@Test
	public void selfUpdateCheckEveryTwoDays() {
		final List<Integer> answers = new ArrayList<Integer>();
		// Every status the update agent reports is collected, so the list shows how many checks
		// ran and what each returned.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int status, UpdateResponse response) {
				answers.add(status);
			}
		});
		// The stored time must fall between this reading and a reading taken after the check.
		long before = System.currentTimeMillis();
		start(null);
		idleFor(100);
		// The first start, with no stored time, runs exactly one check, which reports status 1.
		assertEquals("[1]", answers.toString());
		long stored = ShareManager.getLastCheckUpdate(ctx());
		assertTrue(stored >= before && stored <= System.currentTimeMillis());

		// a day later: no check, the time stays
		ShareManager.getSharedPreferences(ctx()).edit().putLong("last_check_update", before - 86400000L).commit();
		start(null);
		idleFor(100);
		assertEquals("[1]", answers.toString());
		assertEquals(before - 86400000L, ShareManager.getLastCheckUpdate(ctx()));
	}

	/** J06: a notification's extra_type 1 opens Downloads, 2 the updates tab and the panel, 3 the New tab. */
	@Test
	public void notificationRoutes() throws Exception {
		HomeActivity home = start(notice(1));
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
		// The Downloads route leaves the pager on tab 0.
		assertEquals(0, ((ViewPager) home.findViewById(R.id.vp)).getCurrentItem());

		home = start(notice(2));
		next = shadowOf(home).getNextStartedActivity();
		assertEquals(AppManagerActivity.class.getName(), next.getComponent().getClassName());
		// Route 2 opens the app manager with extra_type 1 and leaves the panel open, since
		// isStatusCenter is false.
		assertEquals(1, next.getIntExtra("extra_type", 0));
		assertFalse(panel(home).isStatusCenter());

		home = start(notice(3));
		assertNull(shadowOf(home).getNextStartedActivity());
		// Route 3 starts no activity; it closes the panel and shows tab 1, whose first row is the
		// newest app.
		assertTrue(panel(home).isStatusCenter());
		final ListView lv = list(home, 1);
		waitFor("the New list", () -> rows(lv).size() > 0);
		assertEquals("Pixel Runner", rows(lv).get(0));
	}

	/**
	 * Builds the intent a notification carries, with extra_type choosing where home goes.
	 */
	private static Intent notice(int type) {
		Intent i = new Intent(ctx(), HomeActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("extra_type", type);
		return i;
	}

	/** J16: the panel opens from ll_pre, toggles on MENU, closes on Back; Back twice exits. */
	@Test
	public void sidePanelMenuKeyAndBackTwice() {
		HomeActivity home = start(null);
		SlidingDoorLayout sdl = panel(home);
		// panel buttons do nothing while the panel is closed; search and downloads act at any time
		home.findViewById(R.id.btn_setting).performClick();
		// A null next intent means the click started nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.btn_search).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btn_download).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.ll_pre).performClick();
		assertFalse(sdl.isStatusCenter());
		// While the panel is open its content child is visible; after the close and 1 s of idle
		// time it becomes INVISIBLE again.
		assertEquals(View.VISIBLE, sdl.getChildAt(0).getVisibility());
		home.findViewById(R.id.btn_setting).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Back closes an open panel instead of leaving the screen.
		home.onBackPressed();
		assertTrue(sdl.isStatusCenter());
		assertFalse(home.isFinishing());
		// Each toggle is a full down-and-up MENU press; the first opens the panel and the second
		// closes it.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertFalse(sdl.isStatusCenter());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(sdl.isStatusCenter());
		idleFor(1000);
		assertEquals(View.INVISIBLE, sdl.getChildAt(0).getVisibility());

		home.onBackPressed();
		// With the panel closed, the first Back only shows the warning toast, and a second Back
		// right after it finishes the activity.
		assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	/** J17: the panel's customer-service button opens the web page with its title and URL. */
	@Test
	public void customerServicePage() {
		ShareManager.setUserId(ctx(), "1001");
		HomeActivity home = start(null);
		home.findViewById(R.id.btn_dianbo).performClick();
		// The button does nothing while the panel is closed; it acts only once ll_pre has opened
		// the panel.
		assertNull(shadowOf(home).getNextStartedActivity());
		home.findViewById(R.id.ll_pre).performClick();
		home.findViewById(R.id.btn_dianbo).performClick();
		Intent web = shadowOf(home).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("Game requests", web.getStringExtra("extra_title"));
		// The page address carries the stored user id as its UserId query parameter.
		assertEquals("http://m.market.example/?UserId=1001", web.getStringExtra("extra_url"));
	}

	/** J18: the downloads badge counts running and paused downloads; row labels follow each second. */
	@Test
	public void downloadsBadgeAndLiveRowLabels() throws Exception {
		// App 101 is stored with status 1 and app 102 with status 2: only 101 counts toward the
		// badge, and its row shows Resume, while 102 shows Install.
		DownloadSet.insertDownload(ctx(), download(101, 1));
		DownloadSet.insertDownload(ctx(), download(102, 2));
		final HomeActivity home = start(null);
		final ListView lv = list(home, 0);
		waitFor("the home list", () -> rows(lv).size() >= 2);
		assertEquals(View.VISIBLE, home.findViewById(R.id.tv_download_count).getVisibility());
		assertEquals("1", text(home, R.id.tv_download_count));
		assertEquals("Resume", button(lv, 101));
		assertEquals("Install", button(lv, 102));

		// Status 0 on the in-memory entry makes 101 running, and installing 102's package makes
		// its row show Open; both labels change on the next 1 s refresh.
		GlobalManager.getDownloadByAppid(home, 101).setStatus(0);
		install("com.standin.pixelrunner.unlocked", null, 3, "0.3");
		idleFor(1000);
		assertEquals("Pause", button(lv, 101));
		assertEquals("Open", button(lv, 102));
		// With 101 at status 2 no download is running or paused, so the badge hides.
		GlobalManager.getDownloadByAppid(home, 101).setStatus(2);
		idleFor(1000);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.tv_download_count).getVisibility());
	}

	/**
	 * Builds an unsaved download record for the given app: id 101 gets the pixelrunner package and
	 * any other id gets the unlocked variant, with version code 3 and a local file link under the
	 * app's files directory.
	 */
	private static DownloadEntity download(long appId, int status) {
		DownloadEntity d = new DownloadEntity();
		d.setAppId(appId);
		d.setTitle("app " + appId);
		d.setPackageName(appId == 101 ? "com.standin.pixelrunner" : "com.standin.pixelrunner.unlocked");
		d.setVersionCode(3);
		d.setFileLink("Local#" + ctx().getPackageName() + "/files/" + appId + "_1.apk");
		d.setFileData("");
		d.setStatus(status);
		return d;
	}
}
