/*
 * Drives remote images from request to screen. HomeActivity's list and bare DynamicImageView
 * objects ask for PNGs served by the local MarketServer. The tests then check three things: the
 * disk copy under the app file path, the in-memory copy returned by a RAM-only ImageTask, and the
 * bitmap each view ends up holding. The views helper must run before any requestImage call,
 * because only the BroadcastManager it registers passes broadcasts 1 and 2 on to the views and
 * records each broadcast 2 in reports. Results come back from other threads, so each check after a
 * request first waits on a condition with waitFor.
 */
package com.selroza.market.util.network.downloads.image;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.FileDownloadManager;
import com.selroza.market.util.network.downloads.FileTask;
import com.selroza.market.util.thread.FileNetworkTask;
import com.selroza.market.util.thread.ImageFileTask;
import com.selroza.market.util.ui.widget.DynamicImageView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MarketServer;

/** J80: remote images, from a missing file through the stand-in and the caches to the view. */
public class ImageManagerTest extends AppTest {

	private Application app;
	/**
	 * Base URL ending in a slash, so paths such as "img/icon101.png" are appended to it directly.
	 */
	private String host;
	/** Broadcasts 2 as "tag status", read when they arrive (under Robolectric the views share the task object). */
	private final List<String> reports = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// start() returns the same running server on every later call, so all tests share its
		// in-memory state; only host is read here.
		host = MarketServer.start().url();
	}

	/**
	 * The disk-cache file these tests expect for a URL: the folder 27az/images under the app file
	 * path, named by the URL's hashCode with no extension; a negative hash keeps its minus sign in
	 * the name.
	 */
	private File file(String url) {
		return new File(AppInfoUtil.getAppFilePath(app) + "/27az/images/" + url.hashCode());
	}

	/**
	 * Null unless the view's current drawable is a BitmapDrawable, so the tests read a non-null
	 * result as an image having been set on the view.
	 */
	private static Bitmap shown(View div) {
		Drawable d = ((DynamicImageView) div).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	/** Views outside a screen, fed broadcasts 1 and 2 the way BaseActivity feeds its views. */
	private DynamicImageView[] views(final DynamicImageView... views) {
		// One listener serves all the given views, and each view receives its own copy of the
		// message from Message.obtain(msg). A broadcast 2 is first written to reports as "<tag>
		// <status>", for example a URL followed by FAIL.
		new BroadcastManager(app, new int[] { 1, 2 }).setBroadcastListener(msg -> {
			if (msg.what == 2) {
				reports.add(((FileTask) msg.obj).getTag() + " " + ((FileTask) msg.obj).getFileTaskStatus());
			}
			for (DynamicImageView v : views) {
				v.notifyBroadcast(Message.obtain(msg));
			}
		});
		return views;
	}

	/**
	 * Looks only at the rows laid out now: getChildCount counts attached child views, not adapter
	 * items, so a row out of view gives null just like a row whose image is still missing.
	 */
	private static Bitmap rowIcon(ListView lv, String title) {
		for (int i = 0; i < lv.getChildCount(); i++) {
			TextView tv = (TextView) lv.getChildAt(i).findViewById(R.id.tv_title);
			if (tv != null && title.equals(tv.getText().toString())) {
				return shown(lv.getChildAt(i).findViewById(R.id.div_photo));
			}
		}
		return null;
	}

	@Test
	public void theHomeListShowsIconsFetchedAndCachedOnDiskAndInMemory() throws Exception {
		// setup() takes the activity through create, start and resume to visible, so its list
		// starts loading.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		final ListView lv = ((PullToRefreshListView) home.findViewById(R.id.p2rlv)).getRefreshableView();
		// Both rows must show a bitmap before the caches are checked, or the disk and RAM lookups
		// below could run ahead of the downloads.
		waitFor("icons", () -> rowIcon(lv, "Pixel Runner") != null && rowIcon(lv, "Pixel Runner Unlocked") != null);
		for (String[] row : new String[][] { { "Pixel Runner", "101" }, { "Pixel Runner Unlocked", "102" } }) {
			String url = host + "img/icon" + row[1] + ".png";
			// The cached file must hold exactly the bytes the server sends for that URL.
			try (InputStream in = new URL(url).openStream()) {
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file(url).toPath()));
			}
			// A RAM-only request answers from memory; assertSame then proves the row shows that
			// very Bitmap object, not a second decode of the file.
			ImageTask ram = new ImageTask(url);
			ram.setGetType(ImageTask.GetType.RAM);
			Bitmap icon = rowIcon(lv, row[0]);
			assertSame(icon, ImageManager.requestImage(app, ram));
			// 72 is the width MarketServer gives every icon image, so the bitmap kept the source
			// width on decode.
			assertEquals(72, icon.getWidth());
		}
	}

	@Test
	public void aCachedFileIsShownOfflineAFailedFetchLeavesNothingARamRequestFetchesNothing() throws Exception {
		// Neither gone1.png nor gone2.png matches MarketServer's image name pattern, so the server
		// answers both with 404. gone1 can therefore only be shown from the file written below,
		// which holds icon102's bytes under gone1's name.
		String cached = host + "img/gone1.png", missing = host + "img/gone2.png", ramOnly = host + "img/icon103.png";
		file(cached).getParentFile().mkdirs();
		try (InputStream in = new URL(host + "img/icon102.png").openStream()) {
			Files.write(file(cached).toPath(), in.readAllBytes());
		}
		ImageTask ram = new ImageTask(ramOnly);
		ram.setGetType(ImageTask.GetType.RAM);
		// Before anything has fetched icon103, a RAM request finds nothing.
		assertNull(ImageManager.requestImage(app, ram));

		final DynamicImageView[] v = views(new DynamicImageView(app), new DynamicImageView(app));
		v[0].requestImage(cached);
		v[1].requestImage(missing);
		// Waits first for a broadcast 2 to reach reports, then for the cached file to reach view
		// 0; the two requests run independently.
		waitFor("the failed fetch", () -> !reports.isEmpty());
		waitFor("the cached file shown", () -> shown(v[0]) != null);
		// Exactly one report: only the failed fetch sent a broadcast 2, tagged with its URL and
		// with status FAIL.
		assertEquals("[" + missing + " FAIL]", reports.toString());
		assertNull(shown(v[1]));
		// The failed fetch left no file. The RAM-only request wrote none either, and it did not
		// fill memory, as the repeated null below shows.
		assertFalse(file(missing).exists());
		assertFalse(file(ramOnly).exists());
		assertNull(ImageManager.requestImage(app, ram));
	}

	@Test
	public void aReplyWithNoLengthFailsAndLeavesNoFile() throws Exception {
		// The bytes are icon101's, served by AppTest's plainServer with false as its second
		// argument; the returned URL is also the task tag that appears in reports.
		String chunked = plainServer(new URL(host + "img/icon101.png").openStream().readAllBytes(), false);
		final DynamicImageView[] v = views(new DynamicImageView(app), new DynamicImageView(app));
		v[0].requestImage(chunked);
		waitFor("the failure", () -> !reports.isEmpty());
		// the one download worker takes the next image once it is done with the first
		v[1].requestImage(host + "img/icon102.png");
		waitFor("the next image shown", () -> shown(v[1]) != null);
		assertEquals(chunked + " FAIL", reports.get(0));
		// The failed download left no partial file and no bitmap on view 0.
		assertFalse(file(chunked).exists());
		assertNull(shown(v[0]));
	}

	@Test
	public void theImageWorkersEndWhenInterrupted() throws Exception {
		// the file reader, interrupted while it reads
		ImageFileTask reader = new ImageFileTask(app);
		// A no-op callback: only whether the thread ends matters here.
		reader.setBitmapCallback((download, task, bitmap) -> { });
		reader.start();
		// The override interrupts whichever thread resolves this task's path, which is the reader
		// while it handles the task.
		reader.addTask(new ImageTask(host + "img/icon101.png") {
			@Override
			public String getFullPath(Context context) {
				String path = super.getFullPath(context);
				Thread.currentThread().interrupt();
				return path;
			}
		});
		// Waits at most 5 seconds; the reader must have ended by itself after the interrupt.
		reader.join(5000);
		assertFalse(reader.isAlive());
		// the download worker, interrupted while it waits for work
		FileDownloadManager.requestDownloadFile(app, host + "img/icon102.png", FileTask.FileType.IMAGE);
		// Waiting for the finished file first means destory() finds the worker done with its
		// download.
		waitFor("the image file", () -> file(host + "img/icon102.png").length() > 0);
		FileDownloadManager.destory();
		// Passes only once no FileNetworkTask thread is left anywhere in the JVM.
		waitFor("the download worker to end", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof FileNetworkTask));
	}

	@Test
	public void aCopyFindsTheSameFile() {
		// A local task with an explicit path keeps that path through copy(); a remote one keeps
		// the path derived from its URL.
		ImageTask local = new ImageTask("/sdcard/shot.png", "shot.png");
		assertEquals("/sdcard/shot.png", local.copy().getFullPath(app));
		ImageTask remote = new ImageTask(host + "img/icon101.png");
		assertEquals(remote.getFullPath(app), remote.copy().getFullPath(app));
	}

	@Test
	@Config(qualifiers = "w100dp-h150dp-mdpi")
	public void anImageLargerThanTheCacheBudgetIsStillShown() throws Exception {
		// a screenshot page asks for twice the screen: 180x300 in RGB_565 is over 2 bytes a screen pixel
		final DynamicImageView[] v = views(new DynamicImageView(app));
		// At mdpi the 100x150 dp screen is 100x150 pixels, a budget of 100 * 150 * 2 = 30000
		// bytes. The assert below therefore requires a bitmap decoded within that budget, shown
		// rather than dropped.
		v[0].setThumbnailWidth(200);
		v[0].setThumbnailHeight(300);
		v[0].requestImage(host + "img/shot101_1.png");
		waitFor("the screenshot shown", () -> shown(v[0]) != null);
		assertTrue(shown(v[0]).getByteCount() <= 100 * 150 * 2);
	}
}
