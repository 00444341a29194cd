/*
 * Runs whole downloads and unzips through the app's own entry points: the detail screen's
 * free-download button, AppDetailActivity.addDownload and UnzipManager.requestZipFile. The servers
 * are MarketServer behind Constants.HOST_ADDRESS25 and AppTest's plainServer. Each test mounts
 * storage, where apks sit as root/27az/apps/<URL hashCode>.apk and data packages as
 * root/27az/datas/<URL hashCode>. It then waits on three things: the live DownloadEntity from
 * GlobalManager, the stored rows from DownloadSet, and the app's broadcasts, read back with sent
 * and requested. The static helpers at the end are public so other download tests reuse the same
 * files, catalogue entries and broadcast checks.
 */
package com.selroza.market.util.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.constants.Constants;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.service.MessageService;
import com.selroza.market.ui.activity.AppDetailActivity;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** The download workers and the unzip worker (J37, J38, J41), started as the app starts them. */
public class DownloadPipelineTest extends AppTest {

	@Test
	public void queuedDownloadResumesFromTheBytesOnDiskAndCountsA416AsDone() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		String root = mountStorage();
		ShareManager.setAutoInstall(ctx, false);
		ShareManager.setNDisplayImage(ctx, true);
		AppEntity farm = app(104);
		// FileLink and FileData are "label#url" strings; the part after the first '#' is the URL
		// that is fetched and hashed into the file name.
		String apkUrl = farm.getFileLink().split("#")[1], dataUrl = farm.getFileData().split("#")[1];
		byte[] apk = get(apkUrl), data = get(dataUrl);
		// The apk keeps an .apk extension while the data package has none; both names use the
		// URL's hashCode.
		String apkPath = root + "/27az/apps/" + apkUrl.hashCode() + ".apk", dataPath = root + "/27az/datas/" + dataUrl.hashCode();
		// an interrupted earlier run left the whole data package and the first 3000 bytes of the apk
		write(dataPath, data);
		write(apkPath, Arrays.copyOf(apk, 3000));

		// The screen gets an entity holding only its id, and loads the rest itself; the click
		// waits until the title is filled.
		AppEntity listed = new AppEntity();
		listed.setAppId(104);
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent(ctx, AppDetailActivity.class).putExtra("extra_app", listed)).setup().get();
		waitFor("the detail", () -> ((TextView) detail.findViewById(R.id.tv_title)).length() > 0);
		detail.findViewById(R.id.ll_free_download).performClick();

		// d is the live entity the workers update; row is the copy stored in the database, checked
		// for the URLs it was queued with.
		DownloadEntity d = GlobalManager.getDownloadByAppid(ctx, 104);
		DownloadEntity row = DownloadSet.getDownloads(ctx).get(0);
		assertEquals(104, row.getAppId());
		assertEquals(apkUrl, row.getFileLink());
		assertEquals(dataUrl, row.getFileData());
		// Waits for a broadcast 6 and for an answered DownStart request naming app 104.
		waitFor("the transfer", () -> !sent(6).isEmpty() && requested(ctx, "Act=DownStart", "AppId=104"));
		// The data file was already whole, and a range starting at its length gets 416 from
		// MarketServer.file (start >= length), so its bytes are untouched. The apk, resumed from
		// byte 3000, now matches the server's bytes in full.
		assertArrayEquals(data, read(dataPath));
		assertArrayEquals(apk, read(apkPath));
		// The size counts both files in full, the bytes found on disk included.
		assertEquals(apk.length + data.length, d.getDownloadSize());
		assertEquals(2, d.getStatus());
		assertEquals(2, DownloadSet.getDownloads(ctx).get(0).getStatus());
		assertEquals("Pixel Farm2.0 downloaded", sent(6).get(0).getSerializableExtra("extra_object"));
		assertTrue(sent(4).isEmpty() && sent(5).isEmpty());

		// a file the server lacks pauses its download with the file error
		AppEntity puzzle = app(108);
		// MarketServer.file answers 404 for a file name it does not hold.
		puzzle.setFileLink("Local#" + Constants.HOST_ADDRESS25 + "files/108_9.apk");
		AppDetailActivity.addDownload(ctx, puzzle);
		DownloadEntity lost = GlobalManager.getDownloadByAppid(ctx, 108);
		// Index 1 is the second stored download, the one just added; the missing file leaves
		// status 1 with exception type 2.
		waitFor("the missing file", () -> DownloadSet.getDownloads(ctx).get(1).getStatus() == 1);
		assertEquals(1, lost.getStatus());
		assertEquals(2, lost.getExceptionType());
	}

	@Test
	public void aServerThatIgnoresRangeGivesAWholeApkOrFindsItDone() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		String root = mountStorage();
		ShareManager.setAutoInstall(ctx, false);
		AppEntity racer = app(107), classic = app(103);
		byte[] apk = get(racer.getFileLink().split("#")[1]);
		// plainServer with true is the server this test's name says ignores Range. The "?classic"
		// query gives the second app a URL of its own, and so a file name of its own.
		racer.setFileLink("Local#" + plainServer(apk, true));
		classic.setFileLink("Local#" + plainServer(apk, true) + "?classic");
		// an earlier run got all of the second one
		write(root + "/27az/apps/" + classic.getFileLink().split("#")[1].hashCode() + ".apk", apk);
		AppDetailActivity.addDownload(ctx, racer);
		AppDetailActivity.addDownload(ctx, classic);
		DownloadEntity fresh = GlobalManager.getDownloadByAppid(ctx, 107), done = GlobalManager.getDownloadByAppid(ctx, 103);
		// Both must reach status 2: the fresh one by downloading, the other with its file already
		// complete on disk.
		waitFor("both downloads", () -> fresh.getStatus() == 2 && done.getStatus() == 2);
		// fresh.getFileLink() holds only the URL, the same string the app hashes for the file
		// name.
		assertArrayEquals(apk, read(root + "/27az/apps/" + fresh.getFileLink().hashCode() + ".apk"));
	}

	@Test
	public void finishedDataPackageIsUnzippedAndInstalled() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		String root = mountStorage();
		// The service is created before the download, so it is running when the unzip finishes.
		Robolectric.buildService(MessageService.class).create();
		AppEntity farm = app(104);
		byte[] data = get(farm.getFileData().split("#")[1]);

		AppDetailActivity.addDownload(ctx, farm);
		DownloadEntity d = GlobalManager.getDownloadByAppid(ctx, 104);
		// The unzip is awaited through zipStatus 1 on the live entity and a broadcast 5.
		waitFor("the unzip", () -> d.getZipStatus() == 1 && !sent(5).isEmpty());
		// The expected obb path and bytes come from the package's first entry, read from the same
		// bytes the server sent.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
		File obb = new File(root + "/" + zip.getNextEntry().getName());
		// The entry name is kept as a path below the storage root, so the obb lands under
		// Android/obb/<package>.
		assertEquals("Android/obb/com.standin.pixelfarm/main.5.com.standin.pixelfarm.obb",
				obb.getPath().substring(root.length() + 1));
		assertArrayEquals(zip.readAllBytes(), Files.readAllBytes(obb.toPath()));
		assertEquals(data.length, d.getZipSize());
		assertEquals(1, DownloadSet.getDownloads(ctx).get(0).getZipStatus());
		// The data package itself stays on disk after unzipping.
		assertTrue(new File(root + "/27az/datas/" + d.getFileData().hashCode()).isFile());

		// the service hears broadcast 4 and 5: toasts, the DownEnd count and the installer
		waitFor("the install", () -> requested(ctx, "Act=DownEnd", "AppId=104")
				&& ShadowToast.showedToast(ctx.getString(R.string.download_unzip_prompt)));
		assertTrue(ShadowToast.showedToast("Pixel Farm2.0 unpacked"));
		// The next started activity is the installer: a VIEW intent for the apk file with the
		// Android package-archive MIME type.
		Intent installer = shadowOf(ctx).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(new File(root + "/27az/apps/" + d.getFileLink().hashCode() + ".apk")), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
	}

	@Test
	public void cancelledUnzipStopsQuietlyAndABrokenArchiveIsMarked() throws Exception {
		Application ctx = RuntimeEnvironment.getApplication();
		String root = mountStorage();
		// Ids 1, 2 and 3 are stored in this order, the order in which rows.get(0..2) reads them
		// back below.
		DownloadEntity cancelled = finished(ctx, root, 1, zip("cancelled/a.bin", new byte[5000]));
		DownloadEntity broken = finished(ctx, root, 2, "not a zip".getBytes());
		DownloadEntity good = finished(ctx, root, 3, zip("good/b.bin", "bytes".getBytes()));
		// cancelled as the Downloads screen's cancel does, before the worker reaches it
		cancelled.setCancelZip(true);
		// All three are queued; the cancelled one must be skipped and the broken one must fail,
		// neither with a broadcast 5.
		for (DownloadEntity d : new DownloadEntity[] { cancelled, broken, good }) {
			UnzipManager.requestZipFile(ctx, d);
		}
		// Exactly one broadcast 5 is expected, and it comes from the good archive.
		waitFor("the last unzip", () -> sent(5).size() == 1);
		assertEquals("bytes", new String(read(root + "/good/b.bin")));
		// Nothing of the cancelled archive was extracted.
		assertFalse(new File(root + "/cancelled").exists());
		assertEquals(0, cancelled.getZipStatus());
		assertFalse(cancelled.isZipException());
		// A broken archive gets the exception flag and is also set cancelled; its stored row shows
		// cancelled with zipStatus 0.
		assertTrue(broken.isZipException() && broken.isCancelZip());
		List<DownloadEntity> rows = DownloadSet.getDownloads(ctx);
		assertTrue(rows.get(1).isCancelZip());
		assertEquals(0, rows.get(1).getZipStatus());
		// Only the good archive's row reaches zipStatus 1.
		assertEquals(1, rows.get(2).getZipStatus());
		assertEquals(1, sent(5).size());
		assertEquals(3, ((DownloadEntity) sent(5).get(0).getSerializableExtra("extra_object")).getAppId());
	}

	/** A finished download whose data package on disk holds these bytes, stored as its row. */
	private static DownloadEntity finished(Application ctx, String root, long id, byte[] data) throws Exception {
		// The row is stored as finished before its data file is written; the archive is never
		// fetched, so the bytes written here are all the unzip worker sees.
		DownloadEntity d = new DownloadEntity();
		d.setAppId(id);
		d.setFileLink("");
		d.setFileData(Constants.HOST_ADDRESS25 + "files/" + id + ".zip");
		d.setDataSize(1);
		d.setStatus(2);
		DownloadSet.insertDownload(ctx, d);
		write(root + "/27az/datas/" + d.getFileData().hashCode(), data);
		return d;
	}

	private static byte[] zip(String name, byte[] content) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the ZipOutputStream at the end of the try block writes the central directory;
		// toByteArray runs only after that, so the archive is complete.
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			z.putNextEntry(new ZipEntry(name));
			z.write(content);
		}
		return out.toByteArray();
	}

	// shared with the other download tests

	/** A file where the apps folder should be: every apk write fails, as on a broken card. */
	public static void blockApks(String root, boolean blocked) throws Exception {
		// When blocked, a one-byte file takes the place of the apps folder, so no apk can be
		// created under it. Unblocking deletes that file.
		File apps = new File(root + "/27az/apps");
		if (blocked) {
			write(apps.getPath(), new byte[1]);
		} else {
			apps.delete();
		}
	}

	/** True once every download worker waits for work. */
	public static boolean workersIdle() {
		// Scans every live thread. A worker in any state other than WAITING counts as busy, and
		// with no worker threads at all the result is true.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BRNetworkTask.BRNetworkItemTask && t.getState() != Thread.State.WAITING) {
				return false;
			}
		}
		return true;
	}

	/** The app as the detail screen holds it after AppView.aspx. */
	public static AppEntity app(long id) throws Exception {
		// Parses the Data object of AppView.aspx, the full form that also carries thumbnails,
		// screenshots and long texts.
		AppEntity app = new AppEntity();
		app.parseEntity(new JSONObject(new String(get(Constants.HOST_ADDRESS25 + "AppView.aspx?AppId=" + id), "UTF-8"))
				.getJSONObject("Data").toString());
		return app;
	}

	public static byte[] get(String url) throws Exception {
		// Reads the whole body; an error status such as 404 makes openStream throw instead.
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	public static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	public static void write(String path, byte[] bytes) throws Exception {
		// Creates missing parent folders first; an existing file is overwritten.
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), bytes);
	}

	/** The app's own broadcasts of this bus type, oldest first. */
	public static List<Intent> sent(int type) {
		Application ctx = RuntimeEnvironment.getApplication();
		List<Intent> list = new ArrayList<Intent>();
		// a copy: the app's threads add to the list meanwhile
		for (Intent i : shadowOf(ctx).getBroadcastIntents().toArray(new Intent[0])) {
			// An action is the package name followed by the type, so type 5 matches "<package>5";
			// equals keeps "<package>50" out.
			if ((ctx.getPackageName() + type).equals(i.getAction())) {
				list.add(i);
			}
		}
		return list;
	}

	/** Whether the server answered a request whose URL holds both parts. */
	public static boolean requested(Application ctx, String act, String id) {
		// Only broadcast 3 is read here, and each one carries an HttpResponse. A request whose
		// response string is null does not count.
		for (Intent i : sent(3)) {
			HttpResponse r = (HttpResponse) i.getSerializableExtra("extra_object");
			if (r.getRequestUrl().contains(act) && r.getRequestUrl().contains(id) && r.getResponseString() != null) {
				return true;
			}
		}
		return false;
	}
}
