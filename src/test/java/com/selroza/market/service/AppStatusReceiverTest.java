/*
 * Checks how the app handles package-added and package-removed broadcasts. App 104 is first
 * downloaded to mounted storage. Each intent is then handed straight to the receiver registered in
 * the manifest, and the test checks the apk and data files, the latest toast and how many entries
 * sent(7) returns.
 */
package com.selroza.market.service;

import static com.selroza.market.util.thread.DownloadPipelineTest.app;
import static com.selroza.market.util.thread.DownloadPipelineTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.AppDetailActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Package changes the system reports (J78). */
public class AppStatusReceiverTest extends AppTest {

	@Test
	public void installedPackageFilesAreDeletedAndEveryChangeIsPassedOn() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		String root = mountStorage();
		ShareManager.setAutoInstall(ctx, false);
		AppDetailActivity.addDownload(ctx, app(104));
		DownloadEntity d = GlobalManager.getDownloadByAppid(ctx, 104);
		// Status 2 is the finished state; from here the apk and data files exist on disk.
		waitFor("the download", () -> d.getStatus() == 2);
		// The file names are the hash codes of the file link and the data link, under the storage
		// root.
		File apk = new File(root + "/27az/apps/" + d.getFileLink().hashCode() + ".apk");
		File data = new File(root + "/27az/datas/" + d.getFileData().hashCode());
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.standin.pixelfarm"));

		// delete-after-install is off at first
		deliver(added);
		assertTrue(apk.isFile() && data.isFile());
		assertNull(ShadowToast.getTextOfLatestToast());
		// Every delivery adds one entry to sent(7), giving 1, 2 and then 3, whether or not any
		// files were deleted.
		assertEquals(1, sent(7).size());

		ShareManager.setDelApk(ctx, true);
		// Even with deletion on, a removal leaves the files in place.
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.standin.pixelfarm")));
		assertTrue(apk.isFile() && data.isFile());
		assertEquals(2, sent(7).size());

		// A second add with deletion on removes both files and shows the delete prompt.
		deliver(added);
		assertFalse(apk.exists() || data.exists());
		assertEquals(ctx.getString(R.string.download_delete_apk_prompt), ShadowToast.getTextOfLatestToast());
		assertEquals(3, sent(7).size());
	}

	/**
	 * Hands the system's intent to the receiver the manifest registers for its action, as the system
	 * would (Robolectric registers manifest receivers without their data scheme, so it would not match).
	 */
	public static void deliver(Intent intent) {
		Application ctx = RuntimeEnvironment.getApplication();
		// The receiver is looked up by action alone, because the registered filters lack the
		// package scheme; exactly one receiver must match.
		List<BroadcastReceiver> receivers = shadowOf(ctx).getReceiversForIntent(new Intent(intent.getAction()));
		assertEquals(1, receivers.size());
		((AppStatusReceiver) receivers.get(0)).onReceive(ctx, intent);
		// Runs the work the receiver posted before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
