/*
 * Robolectric tests open AppDetailActivity from a search row using helpers imported from
 * SearchActivityTest, then check the filled detail page, the screenshot viewer, likes, favourites,
 * sharing, the developer page, the other-versions tab and the main download button. Two shared
 * helpers support them: page climbs from a view to its ViewPager page so that ids repeated across
 * pages resolve on the right page, and loadedDetail holds a test back until the thumbnails are in.
 * Likes and favourites are checked on screen and also through SuggestSet and FavSet. A second
 * detail opened in the same test therefore sees what the first one stored.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.ui.activity.SearchActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.FavSet;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.ui.widget.DynamicImageView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J22-J29: the app detail page and what it opens. */
public class AppDetailActivityTest extends AppTest {

	/** The pager page holding this view id (pages reuse ids such as iv_refresh). */
	static View page(Activity a, int id) {
		// findViewById returns the first match anywhere in the window. The loop then walks up the
		// parents until it reaches the view whose parent is the ViewPager, which is the page
		// itself. The id must lie inside a pager page, or the walk runs off the top of the
		// hierarchy.
		View v = a.findViewById(id);
		while (!(v.getParent() instanceof ViewPager)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The detail of the title opened from a search row, once AppView.aspx has filled it. */
	static AppDetailActivity loadedDetail(String title) throws Exception {
		final AppDetailActivity a = openDetail(title);
		// The detail counts as loaded once ll_thumb holds three thumbnail children and iv_loading
		// is no longer VISIBLE. Tests that assert on filled fields call this instead of
		// openDetail.
		waitFor("detail", () -> ((ViewGroup) a.findViewById(R.id.ll_thumb)).getChildCount() == 3
				&& a.findViewById(R.id.iv_loading).getVisibility() != View.VISIBLE);
		return a;
	}

	/**
	 * Reads back the resource id the shadow recorded when the drawable was made, so tests compare
	 * against R.drawable constants rather than Drawable objects.
	 */
	static int drawableRes(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailShowsTheFullEntry() throws Exception {
		AppDetailActivity a = loadedDetail("Pixel Runner");
		// Fields are looked up on the page that holds ll_thumb, so a matching id on another pager
		// page is never picked. tv_title_e and the tab labels are read from the activity directly.
		View d = page(a, R.id.ll_thumb);
		assertEquals("Pixel Runner HD", text(a.findViewById(R.id.tv_title_e)));
		assertEquals("Category: Action", text(d.findViewById(R.id.tv_type)));
		assertEquals("Developer: Blue Fox Studio", text(d.findViewById(R.id.tv_aunthor)));
		assertEquals("Version: 1.2", text(d.findViewById(R.id.tv_version)));
		assertEquals("Publisher: Blue Fox Studio", text(d.findViewById(R.id.tv_cp)));
		assertEquals("Requires Android 2.2", text(d.findViewById(R.id.tv_downloaded_sum)));
		assertEquals("Updated: 2015-03-20 10:00", text(d.findViewById(R.id.tv_date)));
		ViewGroup styles = (ViewGroup) d.findViewById(R.id.ll_style);
		assertEquals("Featured", text(styles.getChildAt(1)));
		assertEquals(R.drawable.ic_yuanchuang, drawableRes((ImageView) d.findViewById(R.id.iv_tag)));
		assertEquals("Run, jump and collect coins across pixel worlds.", text(d.findViewById(R.id.tv_content)));
		assertEquals("Tap to jump, hold to glide.", text(d.findViewById(R.id.tv_explain)));
		assertEquals("New world and bug fixes.", text(d.findViewById(R.id.tv_updateinfo)));
		assertEquals("Apk 8 KB, version 1.2", text(d.findViewById(R.id.tv_fileinfo)));
		assertEquals(View.GONE, d.findViewById(R.id.ll_data_package_info).getVisibility());
		// The comment tab only has to show a count from 10 to 19, while the other-versions tab
		// must read exactly 2.
		assertTrue(text(a.findViewById(R.id.rb_comment)).matches("Comments \\(1\\d\\)"));
		assertEquals("Other versions (2)", text(a.findViewById(R.id.rb_other_version)));
		final DynamicImageView icon = (DynamicImageView) d.findViewById(R.id.div_photo);
		// The icon is checked last, by waiting until the DynamicImageView has a source bitmap.
		waitFor("icon", () -> icon.getSrcBitmap() != null);
	}

	@Test
	public void thumbnailOpensTheScreenshotViewer() throws Exception {
		AppDetailActivity a = loadedDetail("Pixel Runner");
		((ViewGroup) a.findViewById(R.id.ll_thumb)).getChildAt(1).performClick();
		// Tapping thumbnail index 1 must start ImagesActivity with extra_position 1. The -1
		// default makes a missing extra fail the assert.
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(1, intent.getIntExtra("extra_position", -1));
		// The viewer is built from the captured intent, so it opens on the same three screenshots
		// at the same position.
		ImagesActivity images = Robolectric.buildActivity(ImagesActivity.class, intent).setup().get();
		final ViewPager vp = (ViewPager) images.findViewById(R.id.vp);
		RadioGroup dots = (RadioGroup) images.findViewById(R.id.rg);
		assertEquals(3, vp.getAdapter().getCount());
		assertEquals(1, vp.getCurrentItem());
		assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
		// Moving the pager in code must move the checked dot too, which shows the indicator
		// follows the pager and not only the starting position.
		vp.setCurrentItem(2);
		assertTrue(((RadioButton) dots.getChildAt(2)).isChecked());
		// tick() runs each round before the check. The condition holds only when every existing
		// pager child has a bitmap and at least one child exists, since an empty pager would pass
		// the loop with nothing checked.
		waitFor("screenshot", () -> {
			tick();
			for (int i = 0; i < vp.getChildCount(); i++) {
				if (((DynamicImageView) vp.getChildAt(i).findViewById(R.id.div)).getSrcBitmap() == null) {
					return false;
				}
			}
			return vp.getChildCount() > 0;
		});
		// Tapping a screenshot page finishes the viewer.
		vp.getChildAt(0).performClick();
		assertTrue(images.isFinishing());
	}

	@Test
	public void likeCountsOnceAndStaysDisabled() throws Exception {
		final AppDetailActivity a = loadedDetail("Pixel Farm");
		final View button = a.findViewById(R.id.btn_suggest);
		String before = text(a.findViewById(R.id.tv_suggest));
		// The count is taken from tv_suggest by stripping every non-digit: "12 likes" gives 12, so
		// after the click the label must read "13 likes".
		int love = Integer.parseInt(before.replaceAll("\\D", ""));
		assertTrue(button.isEnabled());
		button.performClick();
		// The button turning disabled marks the like as done. Only then are the label and the
		// SuggestSet row for id 104 with type 1 checked.
		waitFor("like", () -> !button.isEnabled());
		assertEquals((love + 1) + " likes", text(a.findViewById(R.id.tv_suggest)));
		assertTrue(SuggestSet.isSuggestExsit(a, 104, 1));
		// A fresh detail of the same app opens with the button already disabled, so the like is
		// remembered beyond the first screen.
		assertFalse(openDetail("Pixel Farm").findViewById(R.id.btn_suggest).isEnabled());
	}

	@Test
	public void favouriteIsStoredAndRemoved() throws Exception {
		AppDetailActivity a = openDetail("Pixel Farm");
		ImageView fav = (ImageView) a.findViewById(R.id.ib_fav);
		// The favourite state is read from the drawable resource: ic_unfav before, ic_fav after
		// one click, and ic_unfav again after the second click.
		assertEquals(R.drawable.ic_unfav, drawableRes(fav));
		fav.performClick();
		assertEquals(str(R.string.detail_fav_success), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_fav, drawableRes(fav));
		// After the first click FavSet holds exactly one entry, with the title and the pipe-joined
		// style string. After the second click it is empty.
		List<AppEntity> favs = FavSet.getFavs(a);
		assertEquals(1, favs.size());
		assertEquals("Pixel Farm", favs.get(0).getTitle());
		assertEquals("Ca|Original|Chinese", favs.get(0).getStyle());
		fav.performClick();
		assertEquals(str(R.string.detail_unfav_success), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_unfav, drawableRes(fav));
		assertTrue(FavSet.getFavs(a).isEmpty());
	}

	@Test
	public void shareOffersTheAppText() throws Exception {
		AppDetailActivity a = openDetail("Pixel Runner");
		a.findViewById(R.id.ib_share).performClick();
		// Share starts an ACTION_CHOOSER whose EXTRA_INTENT is the ACTION_SEND carrying the text.
		// That inner intent is pulled out to check its type, subject and body.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(str(R.string.detail_share_choose), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The subject is the title followed directly by the tv_title_e subtitle, with no
		// separator. The body adds the category and the app id 101.
		assertEquals("Pixel RunnerPixel Runner HD", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Check out the Action \"Pixel RunnerPixel Runner HD\" (app id 101)", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void developerPageListsItsAppsAndReplacesTheDetail() throws Exception {
		AppDetailActivity a = openDetail("Pixel Runner");
		a.findViewById(R.id.tv_cp).performClick();
		// The developer page is started for a result, so it is read with
		// getNextStartedActivityForResult, not getNextStartedActivity.
		Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
		CPActivity cp = Robolectric.buildActivity(CPActivity.class, intent).setup().get();
		assertEquals("Blue Fox Studio", text(cp.findViewById(R.id.btn_back)));
		final ListView lv = ((PullToRefreshListView) cp.findViewById(R.id.p2rlv)).getRefreshableView();
		waitRow(lv, "Pixel Runner");
		// Header and footer views of the pull-to-refresh list are subtracted, leaving the three
		// apps of this developer.
		assertEquals(3, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		assertNotNull(row(lv, "Pixel Racer"));
		// Opening an app from the developer page must finish the detail that opened it and start a
		// detail for id 104. idle() runs what is queued on the main looper before isFinishing is
		// read.
		row(lv, "Pixel Farm").findViewById(R.id.rl_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(104, ((AppEntity) shadowOf(cp).getNextStartedActivity().getSerializableExtra("extra_app")).getAppId());
	}

	@Test
	public void otherVersionsTabGroupsVersionsAndSuggestions() throws Exception {
		AppDetailActivity a = openDetail("Pixel Runner");
		// swiped to the third page, whose tab follows
		((ViewPager) a.findViewById(R.id.vp)).setCurrentItem(2);
		// Setting the pager item in code must check the matching radio tab.
		assertTrue(((RadioButton) a.findViewById(R.id.rb_other_version)).isChecked());
		// page() is needed because p2rlv also occurs on other pages. The lookup then goes from
		// that page down to its own list.
		final ListView lv = ((PullToRefreshListView) page(a, R.id.p2rlv).findViewById(R.id.p2rlv)).getRefreshableView();
		View unlocked = waitRow(lv, "Pixel Runner Unlocked");
		// tv_prompt works as a section label. It is VISIBLE with detail_version on one version
		// row, GONE on the next version row, and shows detail_suggest where the suggested apps
		// start. Five rows mix both kinds.
		assertEquals(View.VISIBLE, unlocked.findViewById(R.id.tv_prompt).getVisibility());
		assertEquals(str(R.string.detail_version), text(unlocked.findViewById(R.id.tv_prompt)));
		assertEquals(View.GONE, waitRow(lv, "Pixel Runner Classic").findViewById(R.id.tv_prompt).getVisibility());
		assertEquals(str(R.string.detail_suggest), text(waitRow(lv, "Cloud Hero").findViewById(R.id.tv_prompt)));
		assertEquals(5, lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount());
		unlocked.findViewById(R.id.rl_list).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(102, ((AppEntity) shadowOf(a).getNextStartedActivity().getSerializableExtra("extra_app")).getAppId());
	}

	@Test
	public void mainButtonDownloadsPausesResumesAndInstalls() throws Exception {
		// Storage is mounted before the detail is opened.
		mountStorage();
		final AppDetailActivity a = openDetail("Pixel Runner");
		View button = a.findViewById(R.id.ll_free_download);
		final View label = a.findViewById(R.id.btn_free_download);
		ImageView icon = (ImageView) a.findViewById(R.id.iv_free_download);
		tick();
		assertEquals(str(R.string.detail_free_download), text(label));
		// The three clicks run while the test holds the monitor of downloadQueue(), so code that
		// synchronizes on that object waits until the block ends. The sequence is: start shows
		// pause, pause shows resume with status 1 stored for 101, and resume shows pause again
		// with status 0.
		synchronized (downloadQueue()) {
			button.performClick();
			tick();
			assertEquals(str(R.string.detail_pause), text(label));
			assertEquals(R.drawable.ic_detail_pause, shadowOf(icon.getBackground()).getCreatedFromResId());
			button.performClick();
			tick();
			assertEquals(str(R.string.detail_resume), text(label));
			assertEquals(1, storedStatus(101));
			button.performClick();
			tick();
			assertEquals(str(R.string.detail_pause), text(label));
			assertEquals(0, storedStatus(101));
		}
		// The expected label is element 0 of download_next_status3. tick() runs each round until
		// the finished download shows it.
		final String install = a.getResources().getStringArray(R.array.download_next_status3)[0];
		waitFor("download done", () -> {
			tick();
			return install.equals(text(label));
		});
		// with silent install on, installing also opens the downloads
		ShareManager.setJingMoInstall(a, true);
		// With setJingMoInstall true, tapping the finished download starts DownloadActivity, and
		// btn_download starts it as well.
		button.performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_download).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainButtonUpdatesOrOpensTheInstalledApp() throws Exception {
		// An installed versionCode 2 makes the button offer an update. Reinstalling as versionCode
		// 3, name 1.2, turns it into launch after a tick().
		install("com.standin.pixelrunner", null, 2, "1.1");
		AppDetailActivity a = openDetail("Pixel Runner");
		View label = a.findViewById(R.id.btn_free_download);
		tick();
		assertEquals(str(R.string.detail_do_update), text(label));
		install("com.standin.pixelrunner", null, 3, "1.2");
		tick();
		assertEquals(str(R.string.detail_launch), text(label));
		a.findViewById(R.id.ll_free_download).performClick();
		// Launch starts an activity in the installed package and records no download for id 101.
		assertEquals("com.standin.pixelrunner", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
		assertNull(GlobalManager.getDownloadByAppid(a, 101));
	}

	@Test
	public void appForANewerAndroidShowsUniversalAndAsksBeforeDownloading() throws Exception {
		AppDetailActivity a = loadedDetail("Pixel Castle");
		assertEquals("Requires Android 通用", text(a.findViewById(R.id.tv_downloaded_sum)));
		// For this app the third tab reads detail_suggest instead of an other-versions count.
		assertEquals(str(R.string.detail_suggest), text(a.findViewById(R.id.rb_other_version)));
		// Download first raises the SDK-version prompt. Choosing the negative button and idling
		// the looper must leave no download for id 111.
		a.findViewById(R.id.ll_free_download).performClick();
		assertEquals(str(R.string.download_sdk_version_prompt), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(GlobalManager.getDownloadByAppid(a, 111));
	}
}
