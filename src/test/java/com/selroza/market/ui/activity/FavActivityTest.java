/*
 * Opens the favourites screen through the home side panel and checks what its rows show and do.
 * Favourites are added either as a user would, by tapping the favourite button on a loaded detail
 * page, or straight into FavSet. Rows are found by title prefix, scrolling the list when needed.
 * Each row's button text depends on the installed version. The iv_delete checks and the bottom bar
 * remove favourites from both the list and FavSet.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.FavSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.util.thread.DownloadPipelineTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


public class FavActivityTest extends AppTest {

	/** Home, its side panel, then the panel's button: the intent of the screen it opens. */
	static Intent fromPanel(HomeActivity home, int buttonId) {
		// Opens the panel with ll_pre, then taps the button inside it.
		home.findViewById(R.id.ll_pre).performClick();
		home.findViewById(buttonId).performClick();
		// Null if the button started nothing.
		return shadowOf(home).getNextStartedActivity();
	}

	static HomeActivity home() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** The row of a list whose tv_title starts with the text, scrolling the list to it. */
	static View row(ListView lv, String title) {
		// Scans the laid-out children first. If none matches, it selects the next position and
		// idles so the list lays out further rows, trying up to getCount() positions before giving
		// up.
		for (int p = 0; p < lv.getCount(); p++) {
			for (int i = 0; i < lv.getChildCount(); i++) {
				TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.tv_title);
				// A null tv_title skips header views. startsWith lets "Pixel Runner" match a title
				// that adds more text.
				if (tv != null && tv.getText().toString().startsWith(title)) {
					return lv.getChildAt(i);
				}
			}
			lv.setSelection(p);
			shadowOf(Looper.getMainLooper()).idle();
		}
		throw new AssertionError("no row " + title);
	}

	/** The detail page shows the market's full entry (its type). */
	static boolean loaded(AppDetailActivity detail) {
		TextView type = (TextView) detail.findViewById(R.id.tv_type);
		// The type view shows detail_type with an empty value until the market's entry arrives, so
		// any other text means the detail has loaded.
		return !type.getText().toString().equals(detail.getString(R.string.detail_type, ""));
	}

	/** Favourites an app as the user does: its detail page, then the favourite button. */
	private void favourite(long appId) throws Exception {
		// Only the id is set; the detail page fills in the rest.
		AppEntity app = new AppEntity();
		app.setAppId(appId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class).putExtra("extra_app", app);
		ActivityController<AppDetailActivity> detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
		waitFor("detail " + appId, () -> loaded(detail.get()));
		// Tapped only after loading; the success toast confirms the favourite was stored.
		detail.get().findViewById(R.id.ib_fav).performClick();
		assertEquals(detail.get().getString(R.string.detail_fav_success), ShadowToast.getTextOfLatestToast());
		// Tears the detail down, so its lifecycle ends before the next one is built.
		detail.pause().stop().destroy();
	}

	private FavActivity openFavourites() {
		// The panel's fav button must open FavActivity; its intent then builds the screen.
		Intent intent = fromPanel(home(), R.id.btn_fav);
		assertEquals(FavActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(FavActivity.class, intent).setup().get();
	}

	@Test
	public void listShowsFavouritesAndOpensTheirDetail() throws Exception {
		// Installs Pixel Runner at 2 and "1.1", older than the "1.2" entry the market lists, so
		// its row offers the update.
		install("com.standin.pixelrunner", "Pixel Runner", 2, "1.1");
		favourite(101);
		favourite(104);
		FavActivity fav = openFavourites();
		ListView lv = (ListView) fav.findViewById(R.id.lv);
		// Header rows are subtracted, so only the two favourites count.
		assertEquals(2, lv.getAdapter().getCount() - lv.getHeaderViewsCount());

		View runner = row(lv, "Pixel Runner");
		// The size text comes from AiquUtil.getSize and is matched here against its result for 8.
		assertEquals(AiquUtil.getSize(8), ((TextView) runner.findViewById(R.id.tv_size)).getText().toString());
		LinearLayout chips = (LinearLayout) runner.findViewById(R.id.ll_style);
		// The row carries three style chips and a tag icon; only the first two chips' texts are
		// pinned.
		assertEquals(3, chips.getChildCount());
		assertEquals("Ac", ((TextView) chips.getChildAt(0)).getText().toString());
		assertEquals("Original", ((TextView) chips.getChildAt(1)).getText().toString());
		assertEquals(R.drawable.ic_yuanchuang, shadowOf(((android.widget.ImageView) runner.findViewById(R.id.iv_tag)).getDrawable()).getCreatedFromResId());
		// an older version installed offers the update; an app not installed offers the download
		assertEquals(fav.getString(R.string.am_do_update), ((TextView) runner.findViewById(R.id.btn_download)).getText().toString());
		View farm = row(lv, "Pixel Farm");
		assertEquals(fav.getString(R.string.download), ((TextView) farm.findViewById(R.id.btn_download)).getText().toString());

		// Tapping the row's ll_fav opens the detail page with that favourite's entry, so its id
		// 104 carries over.
		farm.findViewById(R.id.ll_fav).performClick();
		Intent detail = shadowOf(fav).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(104, ((AppEntity) detail.getSerializableExtra("extra_app")).getAppId());
	}

	@Test
	public void removesTheCheckedFavouritesAndBackClearsTheSelectionFirst() throws Exception {
		// Three favourites, 101, 105 and 106, shown as Pixel Runner, Pixel Chess and Cloud Hero in
		// the rows below.
		favourite(101);
		favourite(105);
		favourite(106);
		FavActivity fav = openFavourites();
		ListView lv = (ListView) fav.findViewById(R.id.lv);
		View bar = fav.findViewById(R.id.rl_delete);
		TextView count = (TextView) fav.findViewById(R.id.tv_delete);
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// one checked shows the bar; "all" checks every row, a second tap none
		row(lv, "Pixel Runner").findViewById(R.id.iv_delete).performClick();
		// The bar appears with the first check, and its count uses delete_size.
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(fav.getString(R.string.delete_size, "1"), count.getText().toString());
		// iv_check toggles all rows: the first tap checks all three, the next clears them and
		// hides the bar.
		fav.findViewById(R.id.iv_check).performClick();
		assertEquals(fav.getString(R.string.delete_size, "3"), count.getText().toString());
		fav.findViewById(R.id.iv_check).performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// Back with a selection clears it and stays
		row(lv, "Pixel Chess").findViewById(R.id.iv_delete).performClick();
		// Back with one row checked only clears the selection.
		fav.onBackPressed();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertFalse(fav.isFinishing());

		row(lv, "Pixel Runner").findViewById(R.id.iv_delete).performClick();
		row(lv, "Cloud Hero").findViewById(R.id.iv_delete).performClick();
		assertEquals(fav.getString(R.string.delete_size, "2"), count.getText().toString());
		// Deletes the two checked rows from the list and from FavSet; idling lets the list redraw
		// before the count is read.
		fav.findViewById(R.id.iv_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		row(lv, "Pixel Chess");
		assertEquals(1, FavSet.getFavs(fav).size());
		assertEquals(105, FavSet.getFavs(fav).get(0).getAppId());
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// With nothing selected, Back finishes the screen.
		fav.onBackPressed();
		assertTrue(fav.isFinishing());
	}

	@Test
	public void aOneLetterTypeIsKeptAndAnAppWithNothingToOpenStaysPut() throws Exception {
		install("com.standin.pixelrunner", "Pixel Runner", 3, "1.2");
		// installed as it is, but with no launcher activity (a wallpaper, say)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.removeActivity(new ComponentName("com.standin.pixelrunner", "com.standin.pixelrunner.Main"));
		// Stored straight into FavSet, skipping the detail page, with a one-letter type name.
		AppEntity runner = DownloadPipelineTest.app(101);
		runner.setTypeName("A");
		FavSet.insertFav(RuntimeEnvironment.getApplication(), runner);
		FavActivity fav = openFavourites();
		View row = row((ListView) fav.findViewById(R.id.lv), "Pixel Runner");
		// The single letter "A" still fills the first chip unchanged.
		assertEquals("A", ((TextView) ((LinearLayout) row.findViewById(R.id.ll_style)).getChildAt(0)).getText().toString());
		TextView open = (TextView) row.findViewById(R.id.btn_download);
		// Installed at the version the market lists, the row offers Open. With no launcher
		// activity the tap starts nothing and the screen stays.
		assertEquals("Open", open.getText().toString());
		open.performClick();
		assertNull(shadowOf(fav).getNextStartedActivity());
	}
}
