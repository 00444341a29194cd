/*
 * Tests the search screen and its rows: starting it from Home, keyword search with paging, opening
 * an app's detail, and the row's download button. That button is followed through download, pause,
 * resume, install, launch, update and the newer-Android prompt. Static helpers type a term and
 * wait for the loading dialog to close, find on-screen rows by their text, and run the main looper
 * forward by a second to trigger the screens' refresh. To watch a download in progress, a test
 * locks the download workers' queue object, reached by reflection, and the workers block on it
 * until the synchronized block ends. Download state is read from the stored records through
 * storedStatus and from the in-memory entries through GlobalManager.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.network.downloads.BRDownloadManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J19 opening a detail from a row, J20 the row action button, J21 keyword search. */
public class SearchActivityTest extends AppTest {

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** The search screen with the intent Home's search button builds (J21 starts it from Home itself). */
	static SearchActivity openSearch() {
		return Robolectric.buildActivity(SearchActivity.class, new Intent(ctx(), SearchActivity.class)).setup().get();
	}

	/** Types the term, taps search and waits until the loading dialog is gone. */
	static void search(SearchActivity a, String term) throws Exception {
		((EditText) a.findViewById(R.id.et_search)).setText(term);
		// Old toasts are cleared first, so a toast seen after this search comes from this search.
		ShadowToast.reset();
		a.findViewById(R.id.btn_search).performClick();
		// The reply counts as handled when no dialog has been shown or the latest dialog is no
		// longer showing.
		waitFor("search reply", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The on-screen row of a list showing this title, or null. */
	static View row(ListView lv, String title) {
		return row(lv, R.id.tv_title, title);
	}

	/** The on-screen row of a list whose text view of this id shows this text, or null. */
	static View row(ListView lv, int textId, String text) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(textId);
			// contentEquals compares the characters of any CharSequence, so styled text still
			// matches.
			if (tv != null && text.contentEquals(tv.getText())) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	static View waitRow(final ListView lv, final String title) throws Exception {
		waitFor(title + " row", () -> row(lv, title) != null);
		return row(lv, title);
	}

	/** Searches for the title and taps its row: the detail as the user opens it (J19). */
	static AppDetailActivity openDetail(String title) throws Exception {
		SearchActivity search = openSearch();
		search(search, title);
		waitRow((ListView) search.findViewById(R.id.lv), title).findViewById(R.id.rl_list).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		return Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
	}

	/** Runs the screens' 1 s refresh. */
	static void tick() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	static String str(int resId) {
		return ctx().getString(resId);
	}

	/**
	 * The download workers' queue. The stand-in sends a whole apk in a millisecond, so a test holds
	 * this lock while it looks at a download in progress: the workers wait on it as they would on a
	 * slow transfer, and the download runs once the lock is let go.
	 */
	static Object downloadQueue() throws Exception {
		// getInstance is not public and is called as a static method; the private mBRNetworkTask
		// field of the instance it returns is the object the workers synchronize on.
		Method instance = BRDownloadManager.class.getDeclaredMethod("getInstance", Context.class);
		instance.setAccessible(true);
		Field task = BRDownloadManager.class.getDeclaredField("mBRNetworkTask");
		task.setAccessible(true);
		return task.get(instance.invoke(null, ctx()));
	}

	static int storedStatus(long appId) {
		for (DownloadEntity d : DownloadSet.getDownloads(ctx())) {
			if (d.getAppId() == appId) {
				return d.getStatus();
			}
		}
		// -1 means no stored download for this app.
		return -1;
	}

	@Test
	public void searchFromHomeListsPagesAndKeepsResultsWhenNothingMatches() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.btn_search).performClick();
		SearchActivity a = Robolectric.buildActivity(SearchActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		final ListView lv = (ListView) a.findViewById(R.id.lv);

		// Blank input is refused with the prompt toast.
		search(a, "   ");
		assertEquals(str(R.string.search_prompt), ShadowToast.getTextOfLatestToast());
		search(a, "zzz");
		assertEquals(str(R.string.search_empty), ShadowToast.getTextOfLatestToast());
		// Header views are subtracted, so the count covers results only.
		assertEquals(0, lv.getAdapter().getCount() - lv.getHeaderViewsCount());

		search(a, " pixel ");
		// The first page holds 10 of the 14 matches.
		assertEquals(10, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		assertEquals(str(R.string.download), text(waitRow(lv, "Pixel Runner").findViewById(R.id.btn_download)));
		// scrolling on loads page 2 of the 14 matches, with the term of the last search
		((EditText) a.findViewById(R.id.et_search)).setText("zzz");
		// Selecting position 2 is enough for the list to request its next page.
		lv.setSelection(2);
		waitFor("page 2", () -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() == 14 && lv.getFooterViewsCount() == 0);
		// Position 14 brings the last result on screen.
		lv.setSelection(14);
		waitRow(lv, "Pixel Poker Online");

		// A search with no match only toasts and keeps the earlier 14 results.
		search(a, "zzz");
		assertEquals(str(R.string.search_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(14, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		a.findViewById(R.id.ib_search_clear).performClick();
		assertEquals("", text(a.findViewById(R.id.et_search)));
		// Looked up from the activity, this btn_download is the screen's Downloads button, not a
		// row's, and it opens the downloads list.
		a.findViewById(R.id.btn_download).performClick();
		assertEquals(DownloadActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void rowTapOpensTheAppsDetail() throws Exception {
		SearchActivity search = openSearch();
		search(search, "Pixel Farm");
		waitRow((ListView) search.findViewById(R.id.lv), "Pixel Farm").findViewById(R.id.rl_list).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(104, ((AppEntity) intent.getSerializableExtra("extra_app")).getAppId());
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		assertEquals("Pixel Farm", text(detail.findViewById(R.id.tv_title)));
	}

	@Test
	public void rowButtonDownloadsPausesResumesAndInstalls() throws Exception {
		// The apk is written to storage, so the storage is mounted first.
		mountStorage();
		SearchActivity a = openSearch();
		search(a, "Pixel Runner");
		final Button button = (Button) waitRow((ListView) a.findViewById(R.id.lv), "Pixel Runner").findViewById(R.id.btn_download);
		// While the lock is held the workers cannot finish, so each click's state can be seen:
		// status 0 with Pause while running, and 1 with Resume while paused.
		synchronized (downloadQueue()) {
			button.performClick();
			// tick runs the 1 s refresh that updates the label and the count.
			tick();
			assertEquals(str(R.string.pause), text(button));
			assertEquals("1", text(a.findViewById(R.id.tv_download_count)));
			assertEquals(0, storedStatus(101));
			button.performClick();
			tick();
			assertEquals(str(R.string.resume), text(button));
			assertEquals(1, storedStatus(101));
			button.performClick();
			tick();
			assertEquals(str(R.string.pause), text(button));
			assertEquals(0, storedStatus(101));
		}
		// The first label in download_next_status2 is the install label a finished download shows.
		final String install = ctx().getResources().getStringArray(R.array.download_next_status2)[0];
		// Each poll runs a refresh tick, because the label changes only on a refresh.
		waitFor("download done", () -> {
			tick();
			return install.contentEquals(button.getText());
		});
		assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_download_count).getVisibility());
		button.performClick();
		Intent installer = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		// The apk is named by the hash code of the download's file link, inside 27az/apps under
		// the app's file path.
		String apk = AppInfoUtil.getAppFilePath(ctx()) + "/27az/apps/"
				+ GlobalManager.getDownloadByAppid(ctx(), 101).getFileLink().hashCode() + ".apk";
		assertEquals(apk, installer.getData().getPath());
		final File file = new File(apk);
		// The downloaded apk is 8 KiB.
		assertEquals(8 * 1024, file.length());
		// a finished download whose apk is gone is fetched again
		assertTrue(file.delete());
		button.performClick();
		// Clicking the button of a finished download whose file is gone downloads it again, ending
		// in status 2 with the full file.
		waitFor("downloaded again", () -> file.length() == 8 * 1024 && storedStatus(101) == 2);
	}

	@Test
	public void rowButtonFollowsTheInstalledVersion() throws Exception {
		// Pixel Runner is installed as 3 / 1.2 and Unlocked as 2 / 1.1, while Classic is not
		// installed, so the three rows show Open, Update and Download.
		install("com.standin.pixelrunner", null, 3, "1.2");
		install("com.standin.pixelrunner.unlocked", null, 2, "1.1");
		SearchActivity a = openSearch();
		search(a, "Pixel Runner");
		ListView lv = (ListView) a.findViewById(R.id.lv);
		assertEquals(str(R.string.am_do_update), text(waitRow(lv, "Pixel Runner Unlocked").findViewById(R.id.btn_download)));
		assertEquals(str(R.string.download), text(row(lv, "Pixel Runner Classic").findViewById(R.id.btn_download)));
		View open = row(lv, "Pixel Runner").findViewById(R.id.btn_download);
		assertEquals(str(R.string.download_launch), text(open));
		open.performClick();
		assertEquals("com.standin.pixelrunner", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
		// Launching an installed app creates no download record.
		assertNull(GlobalManager.getDownloadByAppid(ctx(), 101));
	}

	@Test
	public void rowButtonAsksFirstWhenTheAppNeedsANewerAndroid() throws Exception {
		SearchActivity a = openSearch();
		search(a, "Pixel Castle");
		View button = waitRow((ListView) a.findViewById(R.id.lv), "Pixel Castle").findViewById(R.id.btn_download);
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// App 111 needs a newer Android, so the first click only shows the prompt.
		assertEquals(str(R.string.download_sdk_version_prompt), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Cancelling must record no download; the idle lets any posted work run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(GlobalManager.getDownloadByAppid(ctx(), 111));
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the prompt records the download for app 111.
		assertEquals(111, GlobalManager.getDownloadByAppid(ctx(), 111).getAppId());
	}
}
