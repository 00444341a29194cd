/*
 * Drives the settings screen under Robolectric and checks that each switch is stored the moment it
 * is clicked and then changes how downloads, icons, installs, notices and storage behave. Most
 * tests build a fresh SettingActivity with settings(), click a switch, open a developer's app list
 * with cpList() and queue downloads from it with download(). They then poll with waitFor until
 * background workers, files or toasts reach the expected state. Preferences, files under the app
 * path, the downloader's static singleton and live worker threads are all shared state, so the
 * order of clicks, mounts and service creation within each test matters.
 */
package com.selroza.market.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.service.AppStatusReceiver;
import com.selroza.market.service.MessageService;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.network.downloads.BRTask;
import com.selroza.market.util.network.downloads.FileDownloadManager;
import com.selroza.market.util.network.downloads.image.ImageManager;
import com.selroza.market.util.network.downloads.image.ImageTask;
import com.selroza.market.util.thread.BRNetworkTask;
import com.selroza.market.util.thread.DownloadPipelineTest;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/** Settings (J57-J66, J05 from Settings, J68, J69): each switch is stored at once and changes its job. */
public class SettingActivityTest extends AppTest {

	/**
	 * The Robolectric application, used as the Context for preferences, files, system services and
	 * the shadows of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void helpAndAboutPagesFromSettingsOnTheSidePanel() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
		click(home, R.id.btn_setting);
		// The side panel starts closed, so this first btn_setting click starts nothing; clicking
		// ll_pre opens the panel, and only then does btn_setting start SettingActivity, whose
		// intent builds the settings screen.
		assertNull("the closed panel's buttons do nothing", shadowOf(home).getNextStartedActivity());
		click(home, R.id.ll_pre);
		click(home, R.id.btn_setting);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

		click(settings, R.id.btn_help);
		WebActivity help = web(shadowOf(settings).getNextStartedActivity());
		assertEquals(app.getString(R.string.setting_help), text(help, R.id.tv_title));
		// Only the ending is compared, so the check holds whatever base URL the help page is
		// loaded from.
		assertTrue(shadowOf((WebView) help.findViewById(R.id.wv)).getLastLoadedUrl().endsWith("/Help.aspx"));

		click(settings, R.id.btn_about);
		WebActivity about = web(shadowOf(settings).getNextStartedActivity());
		assertEquals(app.getString(R.string.setting_about), text(about, R.id.tv_title));
		// The about page carries a Version query value in its URL, unlike the help page.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.wv)).getLastLoadedUrl().endsWith("/about.aspx?Version=1.0"));
	}

	@Test
	public void checkForUpdateClosesTheLoadingDialogWithTheLatestVersionToast() {
		SettingActivity settings = settings();
		click(settings, R.id.btn_update);
		// Taken right after the click, the latest dialog is the loading dialog; idling the main
		// looper runs the posted result, which both dismisses it and shows the toast.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(loading.isShowing());
		assertEquals(app.getString(R.string.setting_lastest_version), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noImageModeFetchesNoIcons() throws Exception {
		SettingActivity settings = settings();
		// One click turns on no-image mode, and getNDisplayImage returns true straight away, so
		// the value is written at click time rather than when the screen closes.
		click(settings, R.id.cb_display_image);
		assertTrue(ShareManager.getNDisplayImage(app));
		cpList();
		// a local picture queued behind the icons: once it is in memory, every icon has been dealt with
		File png = new File(app.getCacheDir(), "local.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ImageTask local = new ImageTask(png.getPath(), "local");
		local.setThumbnailWidth(8);
		local.setThumbnailHeight(8);
		// The returned value is ignored; the request only queues the local picture behind the
		// three icon requests made by the list.
		ImageManager.requestImage(app, local);
		ImageTask ram = local.copy();
		ram.setGetType(ImageTask.GetType.RAM);
		waitFor("the local picture", () -> ImageManager.requestImage(app, ram) != null);
		// The static mFileDownloadManager is read by reflection; a null value means the downloader
		// singleton was never built, so no icon fetch reached the network.
		Field downloader = FileDownloadManager.class.getDeclaredField("mFileDownloadManager");
		downloader.setAccessible(true);
		assertNull("the image downloader never started", downloader.get(null));

		// The second click turns images back on; a fresh developer list must then write three
		// non-empty files into the images folder.
		click(settings, R.id.cb_display_image);
		cpList();
		File images = new File(AppInfoUtil.getAppFilePath(app) + "/27az/images");
		waitFor("the three icons fetched", () -> images.listFiles() != null && images.listFiles().length == 3
				&& images.listFiles()[0].length() > 0 && images.listFiles()[1].length() > 0 && images.listFiles()[2].length() > 0);
	}

	@Test
	public void retryKeepsAFailedDownloadGoingUntilItWorks() throws Exception {
		// The returned external path is the root that the package and data folders are created
		// under.
		String path = mountStorage();
		SettingActivity settings = settings();
		// one worker, so the downloads run one after the other
		click(settings, R.id.cb_download_multasks);
		// a file where the package folder belongs: every package write fails
		File apps = new File(path + "/27az/apps");
		apps.getParentFile().mkdirs();
		// Creating a plain file at the apps path means the folder cannot be made, so every package
		// write fails while the data pack still has somewhere to go.
		assertTrue(apps.createNewFile());
		ListView list = cpList();
		// App 107 is queued first and fails; app 104's 16 KB data pack can only finish on the
		// single worker once 107 has let go of it.
		DownloadEntity racer = download(list, 107);
		DownloadEntity farm = download(list, 104);
		File farmData = new File(new BRTask(farm).getFullDataPath(app));
		waitFor("Pixel Farm's data pack, fetched after Pixel Racer failed", () -> farmData.length() == 16 * 1024);
		// With retry on by default, the failed download is left at status 0 with no exception type
		// recorded, rather than being paused.
		assertEquals(0, racer.getStatus());
		assertEquals(0, racer.getExceptionType());

		// Turning retry off, which is stored at once as false, makes the next failure end in
		// status 1 ("paused") with exception type 1.
		click(settings, R.id.cb_download_retry);
		assertFalse(ShareManager.getDownloadRetry(app));
		DownloadEntity runner = download(list, 101);
		waitFor("Pixel Runner paused", () -> runner.getStatus() == 1);
		assertEquals("network error", 1, runner.getExceptionType());

		// the fault clears: the service's 2 s re-queue finishes the one left going, not the paused one
		assertTrue(apps.delete());
		Robolectric.buildService(MessageService.class).create();
		waitFor("Pixel Racer retried", () -> {
			// Each poll moves the main looper on by 2 s so the service's re-queue timer fires; the
			// download counts as done at status 2.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return racer.getStatus() == 2;
		});
		// The download that paused while retry was off stays at status 1, so the re-queue only
		// picks up downloads still queued.
		assertEquals(1, runner.getStatus());
	}

	@Test
	public void severalDownloadsRunOnThreeWorkersOrOne() throws Exception {
		SettingActivity settings = settings();
		// Turning multitasking off is stored as false and shrinks the live worker threads counted
		// by workers() to one; turning it back on brings them to three.
		click(settings, R.id.cb_download_multasks);
		assertFalse(ShareManager.getDownloadMultasks(app));
		waitFor("one worker", () -> workers() == 1);
		click(settings, R.id.cb_download_multasks);
		waitFor("three workers", () -> workers() == 3);
	}

	@Test
	public void autoInstallStartsTheInstallerOnlyWhenOn() throws Exception {
		mountStorage();
		// The service is created before any download, so it is running when the downloads
		// complete.
		Robolectric.buildService(MessageService.class).create();
		SettingActivity settings = settings();
		// This click turns auto-install off; app 107 then finishes with no installer, and waiting
		// for idle workers ensures its completion has fully run.
		click(settings, R.id.cb_auto_install);
		ListView list = cpList();
		DownloadEntity racer = download(list, 107);
		waitFor("Pixel Racer downloaded", () -> racer.getStatus() == 2 && DownloadPipelineTest.workersIdle());

		click(settings, R.id.cb_auto_install);
		// With auto-install back on, app 101's completion starts an ACTION_VIEW intent for the
		// package archive type pointing at its own file.
		DownloadEntity runner = download(list, 101);
		Intent[] installer = new Intent[1];
		waitFor("the installer", () -> (installer[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		assertEquals("Pixel Runner's package, not Pixel Racer's", new BRTask(runner).getFullPath(app), installer[0].getData().getPath());
		// getNextStartedActivity removes what it returns, so a null here means app 107's earlier
		// completion started no installer.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void deleteAfterInstallRemovesThePackageOnlyWhenOn() throws Exception {
		mountStorage();
		SettingActivity settings = settings();
		// The first click turns delete-after-install on, so the package-added event for app 101
		// removes its file and shows the prompt toast.
		click(settings, R.id.cb_delete_apk);
		ListView list = cpList();
		DownloadEntity runner = download(list, 101);
		DownloadEntity racer = download(list, 107);
		waitFor("both downloaded", () -> runner.getStatus() == 2 && racer.getStatus() == 2);
		File runnerApk = new File(new BRTask(runner).getFullPath(app));
		File racerApk = new File(new BRTask(racer).getFullPath(app));

		// as the system tells the app (Robolectric drops the manifest filter's package scheme, so no broadcast reaches it)
		new AppStatusReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.standin.pixelrunner")));
		assertFalse(runnerApk.exists());
		assertEquals(app.getString(R.string.download_delete_apk_prompt), ShadowToast.getTextOfLatestToast());

		// With the switch off again and the toasts cleared, the package file stays and no toast at
		// all appears for app 107.
		click(settings, R.id.cb_delete_apk);
		ShadowToast.reset();
		new AppStatusReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.standin.pixelracer")));
		assertTrue(racerApk.length() > 0);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updateAndNewGameNoticesFollowTheirSwitches() throws Exception {
		// an older Pixel Runner on the device, games since 12 March last seen, the app in the background
		install("com.standin.pixelrunner", null, 2, null);
		app.getSharedPreferences("aiqu.pre", Context.MODE_PRIVATE).edit().putString("new_game_time", "2015-03-12 00:00").commit();
		// An empty process list is what the service sees when checking whether the app is running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notices = shadowOf(manager);

		SettingActivity settings = settings();
		// With new-game notices off, only notice 3 (the update notice, going by the wait label)
		// appears and notice 4 stays absent.
		click(settings, R.id.cb_new_game);
		assertFalse(ShareManager.getNewGame(app));
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		waitFor("the update notice", () -> notices.getNotification(3) != null);
		assertNull(notices.getNotification(4));
		// Destroying the service and cancelling all notices lets the second run start from
		// nothing, so the absence of notice 3 below means something.
		service.destroy();

		manager.cancelAll();
		// New-game notices are switched back on and update notices off, which swaps the outcome:
		// notice 4 appears and notice 3 does not.
		click(settings, R.id.cb_new_game);
		click(settings, R.id.cb_notify_app_update);
		assertFalse(ShareManager.getAppUpdate(app));
		Robolectric.buildService(MessageService.class).create();
		waitFor("the new-game notice", () -> notices.getNotification(4) != null);
		assertNull(notices.getNotification(3));
	}

	@Test
	public void silentInstallStaysOffWithoutRoot() {
		SettingActivity settings = settings();
		// Without root the click only shows the first prompt toast; the preference stays false and
		// the box keeps the unchecked icon.
		click(settings, R.id.btn_jingmo_install);
		assertEquals(app.getString(R.string.jingmo_prompt1), ShadowToast.getTextOfLatestToast());
		assertFalse(ShareManager.getJingMoInstall(app));
		assertEquals(R.drawable.ic_checkbox_n, shownIcon(settings, R.id.btn_jingmo_install));

		// switched on before (on a rooted device): it turns off at once
		ShareManager.setJingMoInstall(app, true);
		// A new activity reads the stored true and shows the checked icon; clicking then turns it
		// off with no root check needed.
		settings = settings();
		assertEquals(R.drawable.ic_checkbox_p, shownIcon(settings, R.id.btn_jingmo_install));
		click(settings, R.id.btn_jingmo_install);
		assertFalse(ShareManager.getJingMoInstall(app));
		assertEquals(R.drawable.ic_checkbox_n, shownIcon(settings, R.id.btn_jingmo_install));
	}

	@Test
	public void chosenStorageVolumeHoldsThePackages() throws Exception {
		StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		// Three mounted volumes are registered in this order; the first one becomes the default
		// package root, shown with the 27az suffix.
		File first = volume(storage, "sd0"), usb = volume(storage, "usb0"), second = volume(storage, "sd1");
		SettingActivity settings = settings();
		assertEquals(first.getPath() + "/27az/", text(settings, R.id.tv_apps_path));

		click(settings, R.id.rl_apps_path);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The chooser lists only the two sd volumes, so item 1 is the second sd volume and the USB
		// volume cannot be chosen.
		assertArrayEquals("USB drives are left out", new CharSequence[] { first.getPath(), second.getPath() },
				shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(1);
		assertFalse(dialog.isShowing());
		assertEquals(second.getPath() + "/27az/", text(settings, R.id.tv_apps_path));

		// The chosen volume must hold exactly one package after the download, and neither the
		// first volume nor the USB volume gets a 27az folder.
		mountStorage();
		DownloadEntity racer = download(cpList(), 107);
		waitFor("Pixel Racer downloaded", () -> racer.getStatus() == 2);
		assertTrue(new File(second, "27az/apps").list().length == 1);
		assertFalse(new File(first, "27az").exists() || new File(usb, "27az").exists());

		// the chosen volume is gone: the external storage directory
		shadowOf(storage).resetStorageVolumeList();
		// With no volumes left, getAppFilePath falls back to the external storage directory.
		assertEquals(Environment.getExternalStorageDirectory().getPath(), AppInfoUtil.getAppFilePath(app));
	}

	@Test
	public void clearCacheDeletesTheFolderOnConfirm() throws Exception {
		File folder = new File(AppInfoUtil.getAppFilePath(app) + "/27az");
		File icon = new File(folder, "images/1"), apk = new File(folder, "apps/2.apk");
		// One file in images and one in apps, so both subfolders must be emptied along with the
		// whole folder.
		for (File f : new File[] { icon, apk }) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile());
		}
		SettingActivity settings = settings();
		click(settings, R.id.btn_clear);
		// The negative button cancels and leaves both files in place.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(icon.exists() && apk.exists());

		click(settings, R.id.btn_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deletion runs in the background, so the test waits for the success toast before checking
		// that the folder is gone.
		waitFor("the cleared toast", () -> app.getString(R.string.setting_clear_success).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(folder.exists());
	}

	/**
	 * Each call builds a new activity, which reads its switch states from the stored preferences
	 * at creation.
	 */
	private SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class, new Intent(app, SettingActivity.class)).setup().get();
	}

	private static WebActivity web(Intent intent) {
		// The started intent must target WebActivity; it is then run through setup so the page
		// title and WebView are loaded.
		assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
	}

	private static void click(Activity activity, int id) {
		// performClick runs the view's click listener synchronously on the test thread.
		activity.findViewById(id).performClick();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int shownIcon(Activity activity, int id) {
		// Returns the resource id the shown drawable was created from, which tells the checked box
		// icon apart from the unchecked one.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private File volume(StorageManager storage, String name) {
		// Each volume is a mounted folder under the cache directory owned by the current user, so
		// files written to it can be checked directly.
		File dir = new File(app.getCacheDir(), name);
		dir.mkdirs();
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(name, dir, name, Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		return dir;
	}

	/** The developer page of Blue Fox Studio (apps 101, 104, 107), as the detail's developer link opens it. */
	private ListView cpList() throws Exception {
		// Developer id 7 is the one whose page lists apps 101, 104 and 107.
		Intent intent = new Intent(app, CPActivity.class);
		intent.putExtra(CPActivity.EXTRA_CP_NAME, "Blue Fox Studio").putExtra(CPActivity.EXTRA_CP_ID, 7L);
		CPActivity cp = Robolectric.buildActivity(CPActivity.class, intent).setup().get();
		ListView list = ((PullToRefreshListView) cp.findViewById(R.id.p2rlv)).getRefreshableView();
		// Four children: the three app rows plus one more view in the list.
		waitFor("the developer's three apps", () -> list.getChildCount() == 4);
		return list;
	}

	/**
	 * Indexed by appId - 101, so 101 maps to index 0, 104 to 3 and 107 to 6; ids outside 101 to
	 * 107 would index out of range.
	 */
	private static final String[] TITLES = { "Pixel Runner", "", "", "Pixel Farm", "", "", "Pixel Racer" };

	/** Taps the download button on the row of app 101, 104 or 107 and returns the download it queued. */
	private DownloadEntity download(ListView list, long appId) {
		// Only rows with a title are checked; the click queues the download, which is then looked
		// up by app id and may be null if no row matched.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
			if (title != null && title.getText().toString().equals(TITLES[(int) appId - 101])) {
				list.getChildAt(i).findViewById(R.id.btn_download).performClick();
			}
		}
		return GlobalManager.getDownloadByAppid(app, appId);
	}

	/**
	 * Counts live BRNetworkItemTask threads across the whole JVM, so threads left over from
	 * earlier work are counted as well.
	 */
	private static int workers() {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread instanceof BRNetworkTask.BRNetworkItemTask && thread.isAlive()) {
				count++;
			}
		}
		return count;
	}
}
