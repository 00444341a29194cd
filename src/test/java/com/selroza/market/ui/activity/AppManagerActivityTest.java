/*
 * Robolectric tests cover AppManagerActivity, reached from the home screen's side panel. They
 * check the installed list built from packages put on the device, single and batch uninstall,
 * opening details, the updates list compared with the market, a rescan while offline, queuing
 * update downloads, and ignoring updates. open() installs four packages, waits for home's scan and
 * builds the activity into mAm. Every helper reads mAm, so open() must run first in each test.
 * list() tells the two pager lists apart by adapter type, and row() idles the main looper before
 * searching.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.service.AppStatusReceiverTest.deliver;
import static com.selroza.market.ui.activity.FavActivityTest.fromPanel;
import static com.selroza.market.ui.activity.FavActivityTest.home;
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
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.adapter.AmInstalledAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class AppManagerActivityTest extends AppTest {

	/**
	 * Null until open() runs, and read by every other helper.
	 */
	private AppManagerActivity mAm;

	/** Packages on the device, home's scan of them, then the side panel's app manager. */
	private void open() throws Exception {
		// Runner at versionCode 2 and Castle at 8 later show newer versions in the updates list,
		// while Farm and Notes do not.
		install("com.standin.pixelrunner", "Pixel Runner", 2, "1.1");
		install("com.standin.pixelcastle", "Pixel Castle", 8, "4.9");
		install("com.standin.pixelfarm", "Pixel Farm", 5, "2.0");
		install("org.example.notes", "Notes", 1, "1.0");
		HomeActivity home = home();
		// Waiting for all four scanned apps keeps the installed count at 4 when the manager opens.
		waitFor("installed apps", () -> GlobalManager.getInstalledApps(home).size() == 4);
		Intent intent = fromPanel(home, R.id.btn_app_manager);
		assertEquals(AppManagerActivity.class.getName(), intent.getComponent().getClassName());
		mAm = Robolectric.buildActivity(AppManagerActivity.class, intent).setup().get();
	}

	/** The installed (true) or updates list. */
	private ListView list(boolean installed) {
		// Each pager page is searched for the lv whose wrapped adapter is (true) or is not (false)
		// an AmInstalledAdapter. The adapter sits inside a HeaderViewListAdapter, so it is
		// unwrapped first, and no match throws AssertionError.
		ViewGroup vp = (ViewGroup) mAm.findViewById(R.id.vp);
		for (int i = 0; i < vp.getChildCount(); i++) {
			ListView lv = (ListView) vp.getChildAt(i).findViewById(R.id.lv);
			if (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() instanceof AmInstalledAdapter == installed) {
				return lv;
			}
		}
		throw new AssertionError();
	}

	private View row(boolean installed, String title) {
		// Idling first applies pending UI work, so the lookup sees the rows as they are after the
		// last click.
		shadowOf(Looper.getMainLooper()).idle();
		return FavActivityTest.row(list(installed), title);
	}

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void openUpdates(int count) throws Exception {
		mAm.findViewById(R.id.rb_update).performClick();
		TextView tab = (TextView) mAm.findViewById(R.id.rb_update);
		// Both parts must hold: the tab reads am_update1 with the count, and the list has count +
		// 1 children, so 2 updates give 3 children.
		waitFor("updates", () -> tab.getText().toString().equals(mAm.getString(R.string.am_update1, count + ""))
				&& list(false).getChildCount() == count + 1);
	}

	@Test
	public void installedListShowsTheDevicePackages() throws Exception {
		open();
		// The installed tab label is am_installed1 filled with 4.
		assertEquals(mAm.getString(R.string.am_installed1, "4"), text(mAm.getWindow().getDecorView(), R.id.rb_installed));
		View runner = row(true, "Pixel Runner");
		assertEquals("1.1", text(runner, R.id.tv_version));
		assertEquals(AiquUtil.getSize(3), text(runner, R.id.tv_size));
		assertEquals(View.GONE, runner.findViewById(R.id.ll_expand).getVisibility());
		// Tapping rl_center expands the row. Pixel Runner is looked up again after another row()
		// call has idled the looper, so ll_expand is read after the tap took effect.
		runner.findViewById(R.id.rl_center).performClick();
		row(true, "Notes");
		assertEquals(View.VISIBLE, row(true, "Pixel Runner").findViewById(R.id.ll_expand).getVisibility());
	}

	@Test
	public void uninstallAsksTheSystemForEachSelectedPackage() throws Exception {
		open();
		// ll_operation on an installed row asks the system to remove just that package, with
		// ACTION_DELETE and a package: URI.
		row(true, "Pixel Farm").findViewById(R.id.ll_operation).performClick();
		Intent delete = shadowOf(mAm).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.standin.pixelfarm", delete.getDataString());

		View bar = mAm.findViewById(R.id.rl_delete);
		// Ticking iv_delete shows the rl_delete bar. Back then hides the bar without finishing the
		// activity.
		row(true, "Notes").findViewById(R.id.iv_delete).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		mAm.onBackPressed();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertFalse(mAm.isFinishing());

		row(true, "Notes").findViewById(R.id.iv_delete).performClick();
		row(true, "Pixel Castle").findViewById(R.id.iv_delete).performClick();
		// delete_size reports the two ticked rows. The bar's iv_delete then starts one
		// ACTION_DELETE per ticked package, which are gathered into a set so the check does not
		// depend on their order.
		assertEquals(mAm.getString(R.string.delete_size, "2"), text(bar, R.id.tv_delete));
		mAm.findViewById(R.id.iv_delete).performClick();
		java.util.Set<String> asked = new java.util.HashSet<String>();
		for (Intent i; (i = shadowOf(mAm).getNextStartedActivity()) != null;) {
			assertEquals(Intent.ACTION_DELETE, i.getAction());
			asked.add(i.getDataString());
		}
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList("package:org.example.notes",
				"package:com.standin.pixelcastle")), asked);
		// Once the batch has been asked, the bar is hidden again.
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void detailOfAnInstalledAppAsksTheMarketForItsId() throws Exception {
		open();
		// Notes is not in the market, so its detail button ends in a toast and starts nothing.
		row(true, "Notes").findViewById(R.id.rl_center).performClick();
		row(true, "Notes").findViewById(R.id.btn_detail).performClick();
		waitFor("unknown app", () -> "This app is not in the market".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(mAm).getNextStartedActivity());

		row(true, "Pixel Runner").findViewById(R.id.rl_center).performClick();
		row(true, "Pixel Runner").findViewById(R.id.btn_detail).performClick();
		// Runner's detail starts only after a lookup, so the test peeks until an intent is waiting
		// and then takes it. The AppEntity it carries has market id 101.
		waitFor("detail", () -> shadowOf(mAm).peekNextStartedActivity() != null);
		Intent intent = shadowOf(mAm).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		AppEntity app = (AppEntity) intent.getSerializableExtra("extra_app");
		assertEquals(101, app.getAppId());
		assertEquals("Pixel Runner", app.getTitle());
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		// The started detail is built and must finish loading, as judged by
		// FavActivityTest.loaded.
		waitFor("full detail", () -> FavActivityTest.loaded(detail));
	}

	@Test
	public void updatesListShowsTheNewerVersionsInTheMarket() throws Exception {
		open();
		openUpdates(2);
		View runner = row(false, "Pixel Runner");
		// The version column joins the installed name, am_next and the market name, e.g. 1.1 then
		// 1.2.
		assertEquals("1.1" + mAm.getString(R.string.am_next) + "1.2", text(runner, R.id.tv_version));
		assertEquals(mAm.getString(R.string.am_do_update), text(runner, R.id.tv_operation));
		assertEquals("4.9" + mAm.getString(R.string.am_next) + "5.0", text(row(false, "Pixel Castle"), R.id.tv_version));
		// While updates are listed, the empty text and the clear-ignored link stay INVISIBLE.
		assertEquals(View.INVISIBLE, mAm.findViewById(R.id.tv_empty).getVisibility());
		assertEquals(View.INVISIBLE, mAm.findViewById(R.id.tv_clear_ignore).getVisibility());
	}

	@Test
	public void aPackageChangeOfflineLeavesTheUpdatesShowing() throws Exception {
		open();
		openUpdates(2);
		// The active network is cleared before the package-added broadcast, so the rescan happens
		// offline.
		shadowOf((ConnectivityManager) mAm.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		List<AppEntity> before = GlobalManager.getInstalledApps(mAm);
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes")));
		// The rescan is detected by getInstalledApps returning a different list object, not by its
		// contents.
		waitFor("rescan", () -> GlobalManager.getInstalledApps(mAm) != before);
		row(false, "Pixel Runner");
		ListView lv = list(false);
		// Three entries remain (two updates plus one extra), adapter and list counts agree, and
		// the tab still reads 2.
		assertEquals(3, lv.getAdapter().getCount());
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		assertEquals(mAm.getString(R.string.am_update1, "2"), text(mAm.getWindow().getDecorView(), R.id.rb_update));
	}

	@Test
	public void updatingAnAppQueuesItsDownload() throws Exception {
		open();
		openUpdates(2);
		// an app for a newer Android asks first; cancel leaves it alone
		row(false, "Pixel Castle").findViewById(R.id.ll_operation).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mAm.getString(R.string.download_sdk_version_prompt), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertNull(GlobalManager.getDownloadByAppid(mAm, 111));

		row(false, "Pixel Runner").findViewById(R.id.ll_operation).performClick();
		// Right after the click, a download at versionCode 3 is recorded for id 101.
		assertEquals(3, GlobalManager.getDownloadByAppid(mAm, 101).getVersionCode());
		// Advancing the main looper by 1500 ms lets the row change to am_do_updating.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(mAm.getString(R.string.am_do_updating), text(row(false, "Pixel Runner"), R.id.tv_operation));
		// a running update opens the downloads
		row(false, "Pixel Runner").findViewById(R.id.ll_operation).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(mAm).getNextStartedActivity().getComponent().getClassName());

		// Castle's detail button starts AppDetailActivity at once, carrying id 111, with no wait
		// as there was on the installed list.
		row(false, "Pixel Castle").findViewById(R.id.rl_center).performClick();
		row(false, "Pixel Castle").findViewById(R.id.btn_detail).performClick();
		Intent detail = shadowOf(mAm).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(111, ((AppEntity) detail.getSerializableExtra("extra_app")).getAppId());
	}

	@Test
	public void ignoredUpdatesStayHiddenUntilCleared() throws Exception {
		open();
		openUpdates(2);
		row(false, "Pixel Runner").findViewById(R.id.rl_center).performClick();
		// Ignoring stores a SuggestSet row for id 101 with type 3. Type 3 is also what
		// getSuggestCount must report as 0 after clearing.
		row(false, "Pixel Runner").findViewById(R.id.btn_ignore).performClick();
		assertTrue(SuggestSet.isSuggestExsit(mAm, 101, 3));
		TextView clear = (TextView) mAm.findViewById(R.id.tv_clear_ignore);
		// the home screen asks the market again, and the ignored update stays out
		waitFor("re-check", () -> ((TextView) mAm.findViewById(R.id.rb_update)).getText().toString()
				.equals(mAm.getString(R.string.am_update1, "1")) && list(false).getChildCount() == 2);
		// am_clear_ignore shows how many updates are ignored: 1 here, 2 after Castle.
		assertEquals(mAm.getString(R.string.am_clear_ignore, "1"), clear.getText().toString());
		row(false, "Pixel Castle").findViewById(R.id.rl_center).performClick();
		row(false, "Pixel Castle").findViewById(R.id.btn_ignore).performClick();
		// With both ignored, tv_empty shows and the tab falls back to am_update with no count.
		waitFor("none left", () -> mAm.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(mAm.getString(R.string.am_update), text(mAm.getWindow().getDecorView(), R.id.rb_update));
		assertEquals(View.VISIBLE, clear.getVisibility());
		assertEquals(mAm.getString(R.string.am_clear_ignore, "2"), clear.getText().toString());

		// Clearing hides the link and removes every type-3 row, and a new check lists both updates
		// again.
		clear.performClick();
		assertEquals(View.INVISIBLE, clear.getVisibility());
		assertEquals(0, SuggestSet.getSuggestCount(mAm, 3));
		openUpdates(2);
		row(false, "Pixel Runner");
	}
}
