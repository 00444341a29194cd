/*
 * Tests MessageService: what it does with stored downloads when created, the progress
 * notifications for downloads and unzips, and the installs it launches. The tests drive real
 * transfers from the local server onto mounted storage. blockApks makes apk transfers fail until
 * it is turned off, and waitFor polls the download record's fields while it runs the looper.
 * HeldUnzip stands in for the download record and stops the unzip after its first bytes, so the
 * unzip notification can be checked while it is still showing. Notification 1 is the download
 * notice and 2 the unzip notice, and each must be gone once its step ends.
 */
package com.selroza.market.service;

import static com.selroza.market.util.thread.DownloadPipelineTest.app;
import static com.selroza.market.util.thread.DownloadPipelineTest.blockApks;
import static com.selroza.market.util.thread.DownloadPipelineTest.requested;
import static com.selroza.market.util.thread.DownloadPipelineTest.workersIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.AppDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** The message service (J73, J74) and the installs it runs (J42). */
public class MessageServiceTest extends AppTest {

	private final Application mContext = RuntimeEnvironment.getApplication();

	@Test
	public void startPausesStoredDownloadsAndRequeuesRunningOnes() throws Exception {
		// The service must be declared in the manifest, or resolveService returns null.
		assertNotNull(mContext.getPackageManager().resolveService(new Intent(mContext, MessageService.class), 0));
		String root = mountStorage();
		ShareManager.setAutoInstall(mContext, false);
		blockApks(root, true);
		AppDetailActivity.addDownload(mContext, app(101));
		DownloadEntity d = GlobalManager.getDownloadByAppid(mContext, 101);
		// With apks blocked, the first try fails and leaves the record marked as downloading while
		// the workers sit idle.
		waitFor("the failed try", () -> d.isDownloading() && workersIdle());

		// Creating the service saves the stored row as paused (status 1) but sets the in-memory
		// record back to 0 and queues it again.
		ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create();
		// the next process finds it paused; this one carries on
		assertEquals(1, DownloadSet.getDownloads(mContext).get(0).getStatus());
		assertEquals(0, d.getStatus());
		blockApks(root, false);
		waitFor("the re-queued transfer", () -> {
			// Each poll advances 2 s of looper time so that delayed retries fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return "Pixel Runner1.2 downloaded".equals(ShadowToast.getTextOfLatestToast());
		});
		assertEquals(2, d.getStatus());
		// A broadcast on the package name + 4 makes the service show the unzip prompt.
		mContext.sendBroadcast(new Intent(mContext.getPackageName() + 4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mContext.getString(R.string.download_unzip_prompt), ShadowToast.getTextOfLatestToast());

		service.destroy();
		// After destroy the service no longer acts on broadcasts, so the toast text is not
		// "after".
		mContext.sendBroadcast(new Intent(mContext.getPackageName() + 6).putExtra("extra_object", "after"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals("after", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndUnzipProgressIsNotified() throws Exception {
		String root = mountStorage();
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Application.NOTIFICATION_SERVICE);
		Robolectric.buildService(MessageService.class).create();
		blockApks(root, true);
		AppEntity app = app(104);
		HeldUnzip farm = new HeldUnzip();
		farm.setAppId(104);
		farm.setTitle(app.getTitle() + app.getVersion());
		farm.setSize(app.getSize());
		farm.setDataSize(app.getDataSize());
		// The download links hold a '#'; element [1] of the split is the part after the first one.
		farm.setFileLink(app.getFileLink().split("#")[1]);
		farm.setFileData(app.getFileData().split("#")[1]);
		GlobalManager.addDownload(mContext, farm);
		// The test waits until all 16384 bytes of the data package have arrived, while the apk is
		// still blocked.
		waitFor("the data package", () -> farm.getDataDownloadSize() == 16384 && workersIdle());

		// One second of looper time lets the periodic notification refresh run before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Downloading Pixel Farm2.0", n.tickerText);
		assertEquals("Downloading Pixel Farm2.0 (66%)", text(n));
		// The download notice opens the screen for extra_type 1.
		assertEquals(1, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("extra_type", 0));
		assertNull(shadowOf(nm).getNotification(2));

		blockApks(root, false);
		waitFor("the unzip", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return farm.getZipSize() > 0;
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Once the unzip has started, notice 1 is gone and notice 2 has taken its place.
		assertNull(shadowOf(nm).getNotification(1));
		Notification u = shadowOf(nm).getNotification(2);
		assertEquals("Unpacking Pixel Farm2.0", u.tickerText);
		assertTrue(text(u), text(u).startsWith("Unpacking Pixel Farm2.0 ("));
		// The release lets the held unzip go on; addZipSize hands the permit back each time, so
		// every later call passes at once.
		farm.go.release();
		waitFor("the end of the unzip", () -> farm.getZipStatus() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void finishedDownloadIsInstalledAndSilentInstallFallsBackWithoutRoot() throws Exception {
		String root = mountStorage();
		Robolectric.buildService(MessageService.class).create();
		AppDetailActivity.addDownload(mContext, app(101));
		DownloadEntity d = GlobalManager.getDownloadByAppid(mContext, 101);
		// The server records the end-of-download report for app 101 once the install step has run.
		waitFor("the install", () -> requested(mContext, "Act=DownEnd", "AppId=101"));
		Uri apk = Uri.fromFile(new File(root + "/27az/apps/" + d.getFileLink().hashCode() + ".apk"));
		Intent installer = shadowOf(mContext).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(apk, installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// NEW_TASK is set because the activity is started from outside an Activity.
		assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// silent install on, as the Downloads row's "Install" runs it; no su here
		ShareManager.setJingMoInstall(mContext, true);
		MessageService.install(mContext, d);
		waitFor("the fallback", () -> mContext.getString(R.string.jingmo_prompt).equals(ShadowToast.getTextOfLatestToast())
				&& d.getInstallStatus() == 0);
		assertEquals(apk, shadowOf(mContext).getNextStartedActivity().getData());

		// a failure the package manager reports shows its own text, long
		mContext.sendBroadcast(new Intent(mContext.getPackageName() + 9).putExtra("extra_arg1", -4));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mContext.getString(R.string.install_err4), ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	/**
	 * Inflates the notification's RemoteViews into a spare FrameLayout so the text in
	 * tv_notification can be read.
	 */
	private String text(Notification n) {
		return ((TextView) n.contentView.apply(mContext, new FrameLayout(mContext)).findViewById(R.id.tv_notification))
				.getText().toString();
	}

	/** The app's download record, holding its unzip after the first bytes until the test lets it go on. */
	static class HeldUnzip extends DownloadEntity {
		/**
		 * transient keeps the semaphore out of the record when it is serialized; it starts with no
		 * permits, so the first addZipSize blocks.
		 */
		final transient Semaphore go = new Semaphore(0);

		@Override
		public void addZipSize(long size) {
			super.addZipSize(size);
			try {
				// Waits at most 20 s. A permit taken is put back at once, so once the test
				// releases it, every later call goes through without blocking.
				if (go.tryAcquire(20, TimeUnit.SECONDS)) {
					go.release();
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag, which endProcess may have set, so the worker can
				// still see it.
				Thread.currentThread().interrupt();
			}
		}
	}
}
