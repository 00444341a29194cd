/*
 * Tests the six home tabs against the server: the ad carousel, the paged home list with pull to
 * refresh and its cache, the quick filters, the New, Hot, Fine and Love lists, the type grid and
 * the web-game category. A tab is switched by clicking the RadioGroup button at the tab's index,
 * which moves the pager; open() then waits until that tab's list has more than one adapter entry.
 * checkSortAndPaging checks that a sorted list's on-screen order holds and that scrolling near the
 * end loads ten more entries. Some tests point Constants.HOST_ADDRESS25 at a closed local port so
 * that every request fails.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.ui.activity.HomeActivityTest.apps;
import static com.selroza.market.ui.activity.HomeActivityTest.ctx;
import static com.selroza.market.ui.activity.HomeActivityTest.idleFor;
import static com.selroza.market.ui.activity.HomeActivityTest.list;
import static com.selroza.market.ui.activity.HomeActivityTest.retry;
import static com.selroza.market.ui.activity.HomeActivityTest.rows;
import static com.selroza.market.ui.activity.HomeActivityTest.scrollTo;
import static com.selroza.market.ui.activity.HomeActivityTest.start;
import static com.selroza.market.ui.activity.HomeActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.constants.Constants;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.SubjectEntity;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.ui.widget.SlidingDoorLayout;

import java.net.ServerSocket;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The six tabs of the home screen: ads, the home list, quick filters, the sorted lists, types, categories. */
public class HomeTabsTest extends AppTest {

	private static ListView open(HomeActivity home, int tab) throws Exception {
		((RadioButton) ((RadioGroup) home.findViewById(R.id.rg)).getChildAt(tab)).performClick();
		final ListView lv = list(home, tab);
		// A count of 1 is not enough, because a list can hold a single entry before its rows
		// arrive, as webGameCategoryAndResetOnHome shows.
		waitFor("the rows of tab " + tab, () -> lv.getAdapter().getCount() > 1);
		return lv;
	}

	private static int tab(HomeActivity home) {
		return ((ViewPager) home.findViewById(R.id.vp)).getCurrentItem();
	}

	/** Loads page 2 by scrolling and checks the rows stay in the list's order. */
	private static void checkSortAndPaging(ListView lv, Comparator<AppEntity> order) throws Exception {
		List<AppEntity> apps = apps(lv);
		assertTrue(apps.size() > 1);
		for (int i = 1; i < apps.size(); i++) {
			// Each pair of neighbouring on-screen rows must keep the order; equal keys pass.
			assertTrue(order.compare(apps.get(i - 1), apps.get(i)) <= 0);
		}
		final int count = lv.getCount();
		// Selecting the seventh entry from the end brings the list's end into view so the next
		// page is requested; with 12 entries this selects position 5, and the list then waits for
		// 22.
		scrollTo(lv, count - 7);
		waitFor("page 2", () -> lv.getCount() == count + 10);
	}

	/** J07: three banners from the server, advancing every 5 s and wrapping; a tap opens the app or album. */
	@Test
	public void adsCarousel() throws Exception {
		HomeActivity home = start(null);
		final ViewPager vp2 = (ViewPager) home.findViewById(R.id.vp2);
		final RadioGroup dots = (RadioGroup) home.findViewById(R.id.rg_ad);
		// A count of 3 means the server's banners arrived; more than one child means pages beyond
		// the first are laid out, which banner() needs.
		waitFor("the ads", () -> vp2.getAdapter().getCount() == 3 && vp2.getChildCount() > 1);
		assertEquals(3, dots.getChildCount());
		assertEquals("Pixel Runner 1.2 is out", banner(vp2, 0).getText());
		// Each 5 s step moves one banner on: after 5 s the pager is at 1, and 10 s more take it to
		// 2 and then wrap it back to 0.
		idleFor(5000);
		assertEquals(1, vp2.getCurrentItem());
		assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
		idleFor(10000);
		assertEquals(0, vp2.getCurrentItem());

		((View) banner(vp2, 0).getParent()).findViewById(R.id.div_image).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(101, ((AppEntity) detail.getSerializableExtra("extra_app")).getAppId());
		// Without smooth scrolling the pager jumps to banner 1 at once.
		vp2.setCurrentItem(1, false);
		idleFor(10);
		// a finger's tap on the banner, which leaves the other screens' pagers free to page
		long t = SystemClock.uptimeMillis();
		// The finger moves only 2 px between down and up, well under the touch slop, so the pager
		// takes it as a tap on banner 1, which opens album 1.
		vp2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
		vp2.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 102, 50, 0));
		idleFor(10);
		Intent album = shadowOf(home).getNextStartedActivity();
		assertEquals(SubjectDetailActivity.class.getName(), album.getComponent().getClassName());
		assertEquals(1, ((SubjectEntity) album.getSerializableExtra("extra_subject")).getAlbumId());
		// the tabs' pager then takes a sideways drag
		ViewPager tabs = (ViewPager) home.findViewById(R.id.vp);
		// A fresh down followed by a 100 px leftward move must be intercepted by the tabs' pager.
		tabs.onInterceptTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_DOWN, 200, 300, 0));
		assertTrue(tabs.onInterceptTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_MOVE, 100, 300, 0)));
	}

	private static TextView banner(ViewPager vp2, int position) {
		// Pages are matched by title because the pager's child order need not follow position; the
		// titles are the server's three banners in position order.
		String[] titles = { "Pixel Runner 1.2 is out", "The pixel collection", "Grow your own Pixel Farm" };
		for (int i = 0; i < vp2.getChildCount(); i++) {
			TextView tv = (TextView) vp2.getChildAt(i).findViewById(R.id.tv_title);
			if (titles[position].equals(tv.getText().toString())) {
				return tv;
			}
		}
		// Fails when the banner's page is not among the laid-out children.
		throw new AssertionError("no banner " + position);
	}

	/** J08: the home list pages on scrolling until RowCount, and a pull reloads page 1. */
	@Test
	public void homeListPagesAndPullsToRefresh() throws Exception {
		HomeActivity home = start(null);
		final ListView lv = list(home, 0);
		// The 12 entries are 10 apps plus two non-app entries; each later page adds up to 10, so
		// page 2 gives 22 and page 3 adds the last 6 of 26 apps, giving 28.
		waitFor("page 1", () -> lv.getCount() == 12);
		assertEquals("Pixel Runner", rows(lv).get(0));
		// The first page is also cached in shared preferences, which
		// homeShowsCachedListWhenServerIsDown relies on.
		assertTrue(ShareManager.getApp(ctx()).contains("Pixel Runner"));
		scrollTo(lv, 5);
		// Right after the scroll the loading footer is shown while page 2 is requested; it is gone
		// once the rows arrive.
		assertEquals(1, lv.getFooterViewsCount());
		waitFor("page 2", () -> lv.getCount() == 22 && lv.getFooterViewsCount() == 0);
		scrollTo(lv, 15);
		waitFor("page 3", () -> lv.getCount() == 28 && lv.getFooterViewsCount() == 0);
		// all 26 apps are loaded: no further request
		scrollTo(lv, 20);
		assertEquals(0, lv.getFooterViewsCount());
		scrollTo(lv, 27);
		assertEquals("Quick Race Online", rows(lv).get(rows(lv).size() - 1));

		// The pull starts at the top of the list: a down, moves totalling 300 px downward and a
		// release show the refresh header, the wrapper's child 0.
		scrollTo(lv, 0);
		ViewGroup p2r = (ViewGroup) lv.getParent();
		long t = SystemClock.uptimeMillis();
		p2r.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		p2r.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 150, 0));
		p2r.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		p2r.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals(View.VISIBLE, p2r.getChildAt(0).getVisibility());
		// A refresh replaces the list with page 1 again, so the count drops back to 12 and the
		// header hides.
		waitFor("page 1 again", () -> lv.getCount() == 12);
		assertEquals(View.GONE, p2r.getChildAt(0).getVisibility());
	}

	/** J08's start: the cached first page shows while the server cannot be reached. */
	@Test
	public void homeShowsCachedListWhenServerIsDown() throws Exception {
		HomeActivity first = start(null);
		final ListView lv1 = list(first, 0);
		waitFor("page 1", () -> lv1.getCount() == 12);
		// The first start filled the cache; from here on every request goes to a port with nothing
		// listening.
		Constants.HOST_ADDRESS25 = closedPort();
		HomeActivity home = start(null);
		ListView lv = list(home, 0);
		// The cached page is on screen right after start, before the failed request shows its
		// toast, and the failure leaves those entries in place.
		assertEquals(12, lv.getCount());
		assertEquals("Pixel Runner", rows(lv).get(0));
		waitFor("the error toast", () -> "Server error, please try again later".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, lv.getCount());
	}

	static String closedPort() throws Exception {
		// Port 0 lets the system choose a free port, and the socket closes when the try block
		// ends, so nothing listens at the returned address unless another process takes that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/** J09: the quick filters show the New tab filtered, under their title. */
	@Test
	public void quickFiltersShowFilteredNewTab() throws Exception {
		HomeActivity home = start(null);
		final ListView home0 = list(home, 0);
		waitFor("page 1", () -> home0.getCount() == 12);
		// Row 1 of the home list holds the quick-filter buttons; a filter moves the pager to the
		// New tab and sets its title.
		home0.getChildAt(1).findViewById(R.id.btn_aiqu_game).performClick();
		assertEquals(1, tab(home));
		assertEquals("Original games", text(home, R.id.tv_class));
		final ListView lv = list(home, 1);
		// The original-games filter gives 9 entries and the Chinese filter gives 7; every app
		// row's style must name its filter.
		waitFor("original games", () -> lv.getCount() == 9);
		for (AppEntity app : apps(lv)) {
			assertTrue(app.getStyle(), app.getStyle().contains("Original"));
		}

		// The New tab's ListView is the same view after coming back, so lv keeps working for the
		// second filter.
		open(home, 0);
		waitFor("home rows", () -> home0.getChildCount() > 1);
		home0.getChildAt(1).findViewById(R.id.btn_china_game).performClick();
		assertEquals("Chinese games", text(home, R.id.tv_class));
		waitFor("chinese games", () -> lv.getCount() == 7);
		for (AppEntity app : apps(lv)) {
			assertTrue(app.getStyle(), app.getStyle().contains("Chinese"));
		}
	}

	/** J10: New, newest first, pages on; it stores the time the list was loaded. */
	@Test
	public void newList() throws Exception {
		// The key must be absent before the first New load, so the check below proves this load
		// wrote it.
		assertFalse(ShareManager.getSharedPreferences(ctx()).contains("new_game_time"));
		ListView lv = open(start(null), 1);
		assertEquals("Pixel Runner", rows(lv).get(0));
		// The comparator is reversed, so each row's date must be the same as or later than the
		// next row's.
		checkSortAndPaging(lv, Comparator.comparing((AppEntity a) -> a.getDate()).reversed());
		assertTrue(ShareManager.getSharedPreferences(ctx()).contains("new_game_time"));
	}

	/** J11: Hot, most downloaded first, pages on. */
	@Test
	public void hotList() throws Exception {
		// Tab 2 must keep download counts in descending order and load a second page.
		checkSortAndPaging(open(start(null), 2), Comparator.comparingInt((AppEntity a) -> a.getDownSum()).reversed());
	}

	/** J12: Fine, the featured games only, newest first. */
	@Test
	public void fineList() throws Exception {
		ListView lv = open(start(null), 3);
		// The 8 entries hold the 7 featured apps and one non-app entry.
		assertEquals(8, lv.getCount());
		assertEquals("Pixel Runner", rows(lv).get(0));
		for (AppEntity app : apps(lv)) {
			assertTrue(app.getStyle(), app.getStyle().contains("Featured"));
		}
		List<AppEntity> apps = apps(lv);
		// The top row must be strictly newer than the second.
		assertTrue(apps.get(0).getDate().compareTo(apps.get(1).getDate()) > 0);
		// one page holds all 7: scrolling asks for no more
		scrollTo(lv, 3);
		assertEquals(0, lv.getFooterViewsCount());
	}

	/** J13: Love, most liked first, pages on. */
	@Test
	public void loveList() throws Exception {
		checkSortAndPaging(open(start(null), 4), Comparator.comparingInt((AppEntity a) -> a.getLove()).reversed());
	}

	/** J10-J14's rule: a failed first load shows the retry icon and a toast; the icon reloads. */
	@Test
	public void retryIconAfterFailedLoad() throws Exception {
		String server = Constants.HOST_ADDRESS25;
		// Every tab's first load now fails against the closed port.
		Constants.HOST_ADDRESS25 = closedPort();
		HomeActivity home = start(null);
		// Each tab is opened in turn and must show its own retry icon.
		for (int tab = 1; tab <= 5; tab++) {
			((RadioButton) ((RadioGroup) home.findViewById(R.id.rg)).getChildAt(tab)).performClick();
			final View retry = retry(list(home, tab));
			waitFor("the retry icon of tab " + tab, () -> retry.getVisibility() == View.VISIBLE);
		}
		assertEquals("Server error, please try again later", ShadowToast.getTextOfLatestToast());
		// With the real address back, tapping each tab's retry icon reloads it.
		Constants.HOST_ADDRESS25 = server;
		for (int tab = 1; tab <= 5; tab++) {
			((RadioButton) ((RadioGroup) home.findViewById(R.id.rg)).getChildAt(tab)).performClick();
			final ListView lv = list(home, tab);
			retry(lv).performClick();
			// The icon hides as soon as it is tapped, before the reload finishes.
			assertEquals(View.INVISIBLE, retry(lv).getVisibility());
			waitFor("tab " + tab + " loaded", () -> lv.getCount() > 2);
		}
	}

	/** J14: the types grid, two a row with their counts; a type filters the New tab. */
	@Test
	public void typesFilterNewTab() throws Exception {
		HomeActivity home = start(null);
		ListView grid = open(home, 5);
		// The grid shows two types per row: row 1 holds Action, with its count of 6, and Puzzle;
		// in row 3 the right cell is INVISIBLE because it has no type to show.
		assertEquals(4, grid.getCount());
		View row = grid.getChildAt(1);
		assertEquals("Action", ((TextView) row.findViewById(R.id.tv_title1)).getText());
		assertEquals("6", ((TextView) row.findViewById(R.id.tv_count1)).getText());
		assertEquals("Puzzle", ((TextView) row.findViewById(R.id.tv_title2)).getText());
		assertEquals(View.INVISIBLE, grid.getChildAt(3).findViewById(R.id.ll2).getVisibility());
		// Tapping the right cell, Puzzle, moves to the New tab filtered to type 2, which gives 5
		// entries.
		row.findViewById(R.id.ll2).performClick();
		assertEquals(1, tab(home));
		assertEquals("Puzzle", text(home, R.id.tv_class));
		final ListView lv = list(home, 1);
		waitFor("puzzles", () -> lv.getCount() == 5);
		for (AppEntity app : apps(lv)) {
			assertEquals(2, app.getTypeId());
		}
	}

	/** J15: the panel's web-game category reloads the lists; back on Home the filters reset. */
	@Test
	public void webGameCategoryAndResetOnHome() throws Exception {
		HomeActivity home = start(null);
		SlidingDoorLayout sdl = (SlidingDoorLayout) home.findViewById(R.id.sdl);
		View web = home.findViewById(R.id.rb_web_game);
		web.performClick();
		// The category button ignores the click while the panel is closed.
		assertFalse(web.isSelected());
		home.findViewById(R.id.ll_pre).performClick();
		web.performClick();
		assertTrue(web.isSelected());
		assertFalse(home.findViewById(R.id.rb_all_game).isSelected());
		// Choosing the category also closes the panel and moves to the New tab with the web-game
		// title.
		assertTrue(sdl.isStatusCenter());
		assertEquals("Web games", text(home, R.id.tv_class));
		assertEquals(1, tab(home));
		final ListView lv = list(home, 1);
		waitFor("web games", () -> lv.getCount() == 5);
		for (AppEntity app : apps(lv)) {
			// Web games are class 3, and the game icon switches to the web-game drawable.
			assertEquals(3, app.getClassId());
		}
		assertEquals(R.drawable.ic_webgame, HomeActivityTest.drawable(home, R.id.iv_game_ic));

		open(home, 0);
		// Opening Home resets the category to all games and deselects web games, which leaves the
		// New list with its single entry until it reloads.
		assertEquals("Games", text(home, R.id.tv_class));
		assertTrue(home.findViewById(R.id.rb_all_game).isSelected());
		assertFalse(web.isSelected());
		assertEquals(1, lv.getCount());
		open(home, 1);
		// Reopening New reloads it without the web filter: 11 entries, the first of class 2.
		waitFor("games", () -> lv.getCount() == 11);
		assertEquals(2, apps(lv).get(0).getClassId());
	}
}
