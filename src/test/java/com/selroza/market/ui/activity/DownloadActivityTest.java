/*
 * Drives the downloads screen under Robolectric and reads each list row's status label and
 * next-action label. Rows are seeded straight into DownloadSet, and transfers are started through
 * AppDetailActivity.addDownload. Each test polls with waitFor until the background workers settle,
 * then idles the main looper so the screen's refresh reaches the views before row() searches them.
 * Clicking a row's ll_status performs the action its label names. The iv_delete boxes and the
 * bottom bar drive multi-select deletion. blockApks holds APK transfers in their downloading state
 * until it is released.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.util.thread.DownloadPipelineTest.app;
import static com.selroza.market.util.thread.DownloadPipelineTest.blockApks;
import static com.selroza.market.util.thread.DownloadPipelineTest.workersIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.constants.Constants;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The Downloads screen (J39, J40, J43 from its rows, J44). */
public class DownloadActivityTest extends AppTest {

	/**
	 * The Robolectric application. Every DownloadSet, GlobalManager and ShareManager call in these
	 * tests goes through it, so they all see the same stored rows and settings.
	 */
	private final Application mContext = RuntimeEnvironment.getApplication();

	/**
	 * Runs before each test, so every screen here is built with the image setting already true.
	 */
	@Before
	public void noImages() {
		ShareManager.setNDisplayImage(mContext, true);
	}

	/**
	 * The tall qualifier matters because row() searches only the ListView's laid-out children. On
	 * a short screen some of the five rows would have no view, and the lookup would throw.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void rowsShowEachStateAndAnInstalledAppLaunches() throws Exception {
		String root = mountStorage();
		// Three rows as an earlier process left them: 107 at status 1, then 110 and 113 at status
		// 2, with timestamps 1000, 2000 and 3000.
		stored(app(107), 1, 1000);
		stored(app(110), 2, 2000);
		stored(app(113), 2, 3000);
		// Installing the package stored for 113 turns its finished row into Installed with Open,
		// instead of Downloaded with Install.
		install("com.standin.pixelsoccer", null, 5, null);
		// With APK transfers held, 101 stays downloading and receives no bytes, which is why its
		// speed column shows the connecting text.
		blockApks(root, true);
		AppDetailActivity.addDownload(mContext, app(101));
		AppEntity puzzle = app(108);
		// stored() keeps only the part after '#', so app links carry a prefix. Here 108 gets a
		// link of its own; its try ends at status 1, which the row shows as File error with Retry.
		puzzle.setFileLink("Local#" + Constants.HOST_ADDRESS25 + "files/108_9.apk");
		AppDetailActivity.addDownload(mContext, puzzle);
		// All three conditions are needed before the screen is built: 108 has given up, 101 is
		// mid-transfer, and no worker is still changing state.
		waitFor("both tries", () -> GlobalManager.getDownloadByAppid(mContext, 108).getStatus() == 1
				&& GlobalManager.getDownloadByAppid(mContext, 101).isDownloading() && workersIdle());

		DownloadActivity act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// Lets the activity's delayed list refresh run, so the rows reflect the settled states.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertRow(act, "Pixel Runner1.2", "Downloading", "Pause");
		assertEquals(mContext.getString(R.string.download_connecting), text(row(act, "Pixel Runner1.2"), R.id.tv_speed));
		assertRow(act, "Star Puzzle1.0", "File error", "Retry");
		assertRow(act, "Pixel Racer1.1", "Paused", "Resume");
		assertRow(act, "Pixel Kart1.3", "Downloaded", "Install");
		assertRow(act, "Pixel Soccer1.5", "Installed", "Open");
		// Pins the order GlobalManager keeps: of the five entries, 110 comes first and 113 last.
		List<DownloadEntity> sorted = GlobalManager.getDownloads(mContext);
		assertEquals(110, sorted.get(0).getAppId());
		assertEquals(113, sorted.get(4).getAppId());

		// J43: an installed app's row launches it
		row(act, "Pixel Soccer1.5").findViewById(R.id.ll_status).performClick();
		// Clicking the installed row's status area must start the package's launcher activity.
		assertEquals(new ComponentName("com.standin.pixelsoccer", "com.standin.pixelsoccer.Main"),
				shadowOf(mContext).getNextStartedActivity().getComponent());
		// one with no launcher activity (a wallpaper, say) has nothing to open
		shadowOf(mContext.getPackageManager()).removeActivity(new ComponentName("com.standin.pixelsoccer", "com.standin.pixelsoccer.Main"));
		// With the launcher activity removed, the same click must start nothing rather than fail.
		row(act, "Pixel Soccer1.5").findViewById(R.id.ll_status).performClick();
		assertNull(shadowOf(mContext).getNextStartedActivity());

		// The activity finishes on this broadcast action. Idling the main looper delivers the
		// broadcast before isFinishing is checked.
		mContext.sendBroadcast(new Intent(mContext.getPackageName() + 11));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(act.isFinishing());
	}

	@Test
	public void pauseResumeAndRetryAFinishedDownloadWhoseFileIsGone() throws Exception {
		String root = mountStorage();
		// Auto-install is off, so a finished transfer stays on its row as Downloaded with Install.
		ShareManager.setAutoInstall(mContext, false);
		// 110 is stored as finished, but no APK file for it exists on the freshly mounted storage.
		stored(app(110), 2, 1000);
		blockApks(root, true);
		AppDetailActivity.addDownload(mContext, app(101));
		DownloadEntity runner = GlobalManager.getDownloadByAppid(mContext, 101);
		// runner is the live entry the workers update, so the lambda sees its status change.
		waitFor("the first try", () -> runner.isDownloading() && workersIdle());
		DownloadActivity act = Robolectric.buildActivity(DownloadActivity.class).setup().get();

		// Tapping Pause sets status 1 both in memory and in DownloadSet. There 101 is the second
		// row after 110, hence index 1.
		row(act, "Pixel Runner1.2").findViewById(R.id.ll_status).performClick();
		assertEquals(1, runner.getStatus());
		assertEquals(1, DownloadSet.getDownloads(mContext).get(1).getStatus());
		assertRow(act, "Pixel Runner1.2", "Paused", "Resume");

		// Releasing the block before Resume lets the restarted transfer run to status 2.
		blockApks(root, false);
		row(act, "Pixel Runner1.2").findViewById(R.id.ll_status).performClick();
		waitFor("the resumed transfer", () -> runner.getStatus() == 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertRow(act, "Pixel Runner1.2", "Downloaded", "Install");

		DownloadEntity kart = GlobalManager.getDownloadByAppid(mContext, 110);
		// APK files are named by the hash of the download link and kept under the apps folder of
		// the mounted root.
		File apk = new File(root + "/27az/apps/" + kart.getFileLink().hashCode() + ".apk");
		assertFalse(apk.exists());
		// Install on a finished row whose file is gone downloads the file again. The wait checks
		// both the status and a file length of 4096 bytes.
		row(act, "Pixel Kart1.3").findViewById(R.id.ll_status).performClick();
		waitFor("the new transfer", () -> kart.getStatus() == 2 && apk.length() == 4096);
	}

	@Test
	public void checkedDownloadsAreDeletedWithTheirFiles() throws Exception {
		String root = mountStorage();
		// Auto-install stays off, so both finished downloads remain on the list.
		ShareManager.setAutoInstall(mContext, false);
		// 107 is a paused row with no files. It stays behind to show that deletion touches only
		// checked rows.
		stored(app(107), 1, 1000);
		AppDetailActivity.addDownload(mContext, app(101));
		AppDetailActivity.addDownload(mContext, app(104));
		DownloadEntity runner = GlobalManager.getDownloadByAppid(mContext, 101), farm = GlobalManager.getDownloadByAppid(mContext, 104);
		waitFor("both transfers", () -> runner.getStatus() == 2 && farm.getStatus() == 2);
		// 104 also carries a data package, stored under datas by the hash of its data link. So
		// three files belong to the two rows that get checked.
		File[] files = { new File(root + "/27az/apps/" + runner.getFileLink().hashCode() + ".apk"),
				new File(root + "/27az/apps/" + farm.getFileLink().hashCode() + ".apk"),
				new File(root + "/27az/datas/" + farm.getFileData().hashCode()) };
		DownloadActivity act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		View bar = act.findViewById(R.id.rl_delete);

		// Each iv_delete tap toggles that row's check; with any row checked, the bar appears with
		// the count.
		row(act, "Pixel Runner1.2").findViewById(R.id.iv_delete).performClick();
		row(act, "Pixel Farm2.0").findViewById(R.id.iv_delete).performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("2 selected", text(act.getWindow().getDecorView(), R.id.tv_delete));
		// back first only clears the selection
		act.onBackPressed();
		// Back with a selection unchecks every row and hides the bar without finishing the
		// activity.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertFalse(act.isFinishing() || runner.isChecked());

		row(act, "Pixel Runner1.2").findViewById(R.id.iv_delete).performClick();
		row(act, "Pixel Farm2.0").findViewById(R.id.iv_delete).performClick();
		// The bar's delete removes the checked entries from memory and from DownloadSet along with
		// their APK and data files, then hides the bar.
		act.findViewById(R.id.iv_delete).performClick();
		assertEquals(1, GlobalManager.getDownloads(mContext).size());
		assertEquals(1, DownloadSet.getDownloads(mContext).size());
		for (File f : files) {
			assertFalse(f.getName(), f.exists());
		}
		assertEquals(View.INVISIBLE, bar.getVisibility());

		// iv_check selects every row. Only 107 is left here, so the count reads 1.
		act.findViewById(R.id.iv_check).performClick();
		assertEquals("1 selected", text(act.getWindow().getDecorView(), R.id.tv_delete));
		act.findViewById(R.id.iv_delete).performClick();
		assertTrue(DownloadSet.getDownloads(mContext).isEmpty());
		// After the last entry goes, the empty view appears once the delayed refresh runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, act.findViewById(R.id.tv_empty).getVisibility());
	}

	@Test
	public void rowsWhoseSizesTheMarketLeftOutDrawAndRefresh() throws Exception {
		// A stored row with size 0, and below it one with no size or timestamp set at all. Both
		// must still draw and refresh.
		AppEntity racer = app(107);
		racer.setSize(0);
		stored(racer, 1, 1000);
		// Status 2 with an empty APK link and only a data link is what the row shows as Unpacking
		// with Cancel.
		DownloadEntity farm = new DownloadEntity();
		farm.setAppId(104);
		farm.setTitle("Pixel Farm2.0");
		farm.setFileLink("");
		farm.setFileData(Constants.HOST_ADDRESS25 + "files/104.zip");
		farm.setStatus(2);
		DownloadSet.insertDownload(mContext, farm);
		DownloadActivity act = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// Idles two seconds so the screen's refreshes run over these rows before they are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertRow(act, "Pixel Racer1.1", "Paused", "Resume");
		assertRow(act, "Pixel Farm2.0", "Unpacking", "Cancel");
	}

	/** A row an earlier process stored for this app. */
	private void stored(AppEntity app, int status, long time) {
		// Copies the fields a row needs from the app. The title is title plus version, as in
		// "Pixel Racer1.1", which is the string row() matches on.
		DownloadEntity d = new DownloadEntity();
		d.setAppId(app.getAppId());
		d.setTitle(app.getTitle() + app.getVersion());
		d.setSize(app.getSize());
		// Keeps the text after the first '#'. A link without one would throw
		// ArrayIndexOutOfBoundsException.
		d.setFileLink(app.getFileLink().split("#")[1]);
		d.setFileData("");
		d.setPackageName(app.getPackageName());
		d.setVersionCode(app.getVersionCode());
		d.setStatus(status);
		d.setTimestamp(time);
		DownloadSet.insertDownload(mContext, d);
	}

	/** The list row showing this title, once the list has laid out. */
	private static View row(DownloadActivity act, String title) {
		// Idles first, so any pending adapter refresh has laid out the rows being searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ListView lv = (ListView) act.findViewById(R.id.lv);
		// Child views exist only for laid-out rows, so a row scrolled off screen is not found.
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (title.equals(text(lv.getChildAt(i), R.id.tv_title))) {
				return lv.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static void assertRow(DownloadActivity act, String title, String status, String next) {
		View row = row(act, title);
		// The title is the failure message, so a mismatch names the row.
		assertEquals(title, status, text(row, R.id.tv_status));
		assertEquals(title, next, text(row, R.id.tv_next_status));
	}

	private static String text(View parent, int id) {
		View v = parent.findViewById(id);
		// Returns null for a missing or non-text view, so the caller's assertEquals fails with a
		// message instead of a NullPointerException.
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}
}
