/*
 * Base class for Robolectric tests that run the app against a local MarketServer. Before each test
 * the app's static host address is set to the server's URL. After each test, endProcess waits
 * until no HttpTask thread is alive, calls the managers' destory methods, interrupts AsyncTask
 * threads that are still busy, and nulls two static singletons by reflection. The static helpers
 * set up device state: mounted storage with free space, installed packages, and a plain HTTP
 * server. waitFor drives the main looper while it polls a condition, which is how tests wait on
 * the app's background threads.
 */
package com.selroza.market;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.selroza.market.constants.Constants;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.network.downloads.FileDownloadManager;
import com.selroza.market.util.network.downloads.image.ImageManager;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.thread.HttpTask;
import com.umeng.update.UmengUpdateAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.MarketServer;

/**
 * Base of the app's tests: each test is a fresh app process talking to the stand-in market server
 * on 127.0.0.1. Robolectric keeps static fields between tests, so the app's process-wide singletons
 * are dropped after each one, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void pointAppAtServer() {
		// The host field is static, so it is set again before every test; requests built after
		// this go to the local server.
		Constants.HOST_ADDRESS25 = MarketServer.start().url();
	}

	@After
	public void endProcess() throws Exception {
		// requests still on their way end first: cut off, one would still broadcast into the next test
		waitFor("the requests to end", () -> {
			// A live HttpTask may still deliver a reply. The sleep and one looper pass give a
			// thread that is about to start a request time to do so, and the check runs again, so
			// the wait ends only after two readings with no request alive.
			if (requesting()) {
				return false;
			}
			// a thread of the app (the installed-app scan) may still be about to ask for more
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			return !requesting();
		});
		HttpManager.destory();
		BRDownloadManager.destory();
		FileDownloadManager.destory();
		UnzipManager.destory();
		UmengUpdateAgent.setUpdateListener(null);
		// the app's worker threads end with its process: one still at work would write into the next
		// test's files (an idle one waits for good once its manager is dropped)
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only busy AsyncTask threads are interrupted; a thread parked in WAITING is left
			// alone.
			if (working(thread)) {
				thread.interrupt();
			}
		}
		// Gives the interrupted workers up to 20 s to stop; after that the teardown goes on
		// without failing the test.
		long end = System.currentTimeMillis() + 20000;
		while (working() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Static fields outlive a test in the same JVM, so these are set to null and the next test
		// builds the instances anew.
		clear(GlobalManager.class, "mInstance");
		clear(ImageManager.class, "mImageManager");
	}

	/** Storage mounted, with room to spare on the volume the packages go to; returns its path. */
	public static String mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String root = AppInfoUtil.getAppFilePath(RuntimeEnvironment.getApplication());
		// Sets total, free and available blocks to the same 100000 for this path, so any
		// free-space check on it finds room.
		ShadowStatFs.registerStats(root, 100000, 100000, 100000);
		return root;
	}

	/** A server that ignores Range and answers 200 with these bytes, chunked unless sized; its URL. */
	public static String plainServer(byte[] body, boolean sized) throws IOException {
		// Port 0 lets the system pick a free port, which the returned URL reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// With HttpServer a length of 0 means chunked encoding, so the reply carries a
			// Content-Length only when sized is true.
			ex.sendResponseHeaders(200, sized ? body.length : 0);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
	}

	/** Puts a package on the device as the system holds it: its apk file, for its size, and a launcher activity. */
	public static void install(String pkg, String label, int versionCode, String versionName) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File apk = new File(context.getFilesDir(), pkg + ".apk");
		// 3 KiB of zeros gives the apk file a real size on disk for code that reads sourceDir.
		Files.write(apk.toPath(), new byte[3 * 1024]);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.versionName = versionName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
		ShadowPackageManager packages = shadowOf(context.getPackageManager());
		packages.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		packages.addActivityIfNotPresent(main);
		// The MAIN/LAUNCHER filter makes the package appear in queries for launchable activities,
		// not just in the installed list.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, filter);
	}

	private static boolean working(Thread thread) {
		// WAITING means parked with no timeout, which counts as idle; TIMED_WAITING, BLOCKED and
		// RUNNABLE threads all count as working.
		return thread instanceof AsyncTask && thread.isAlive() && thread.getState() != Thread.State.WAITING;
	}

	private static boolean working() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (working(thread)) {
				return true;
			}
		}
		return false;
	}

	private static boolean requesting() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Any live HttpTask counts, whatever its state, since even a blocked one may still
			// send a reply.
			if (thread instanceof HttpTask && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The field is static, so the target object passed is null.
		field.set(null, null);
	}

	/** Runs the main looper, as the app's threads and broadcasts come back, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// 20 s deadline. The looper is idled before each check so that callbacks and broadcasts
		// posted by other threads are delivered first. If the deadline passes, the test fails and
		// the message names what it was waiting for.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}
}
