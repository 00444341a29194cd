/*
 * Follows the download button on an app's detail screen to the screen it starts. For 105 that is
 * the DTCheckActivity chooser, whose list buttons either add the download at once or open the
 * net-disk page in DownloadTypeActivity. For 106 the button opens the net-disk page itself. On
 * that page the test calls the WebView's DownloadListener as a tap on the page's link would. It
 * then checks which offered files are taken as this app's download, matched by file name or by
 * size.
 */
package com.selroza.market.ui.activity;

import static com.selroza.market.util.thread.DownloadPipelineTest.get;
import static com.selroza.market.util.thread.DownloadPipelineTest.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.AppTest;
import com.selroza.market.R;
import com.selroza.market.constants.Constants;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Choosing a download source from the detail screen (J35) and a net-disk page (J36). */
public class DownloadSourceTest extends AppTest {

	/**
	 * The Robolectric application, shared by the GlobalManager and ShareManager calls in these
	 * tests.
	 */
	private final Application mContext = RuntimeEnvironment.getApplication();

	@Test
	public void chooserListsEverySourceAndEachButtonTakesItsWay() throws Exception {
		// The same intent is reused below to build a fresh chooser for each branch, since each
		// branch finishes the one it uses.
		Intent choose = tapDownload(105);
		assertEquals(DTCheckActivity.class.getName(), choose.getComponent().getClassName());

		DTCheckActivity chooser = Robolectric.buildActivity(DTCheckActivity.class, choose).setup().get();
		assertEquals("Cloud disk", button(chooser, 0).getText());
		assertEquals("Mirror A", button(chooser, 1).getText());
		// The button at position 2 adds the download right away, using that file link and the
		// detail's title plus version, then closes the chooser.
		button(chooser, 2).performClick();
		DownloadEntity d = GlobalManager.getDownloadByAppid(mContext, 105);
		assertEquals(Constants.HOST_ADDRESS25 + "files/105_2.apk", d.getFileLink());
		assertEquals("Pixel Chess3.1", d.getTitle());
		assertTrue(chooser.isFinishing());

		chooser = Robolectric.buildActivity(DTCheckActivity.class, choose).setup().get();
		// The first button instead opens the net-disk page for this app id and closes the chooser.
		button(chooser, 0).performClick();
		Intent page = shadowOf(chooser).getNextStartedActivity();
		assertEquals(DownloadTypeActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(Constants.HOST_ADDRESS25 + "NetDisk.aspx?AppId=105", page.getStringExtra("extra_url"));
		assertTrue(chooser.isFinishing());

		// the box itself keeps the chooser open; the area around it closes it
		chooser = Robolectric.buildActivity(DTCheckActivity.class, choose).setup().get();
		chooser.findViewById(R.id.ll).performClick();
		assertFalse(chooser.isFinishing());
		chooser.findViewById(R.id.rl).performClick();
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void netDiskDownloadIsTakenByItsFileNameOrSize() throws Exception {
		String root = mountStorage();
		// For 106 the download button goes straight to the net-disk page, passing its url in
		// extra_url.
		Intent open = tapDownload(106);
		String url = Constants.HOST_ADDRESS25 + "NetDisk.aspx?AppId=106";
		assertEquals(url, open.getStringExtra("extra_url"));
		DownloadTypeActivity page = Robolectric.buildActivity(DownloadTypeActivity.class, open).setup().get();
		WebView wv = (WebView) page.findViewById(R.id.wv);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		// Finishing the page load shows the other_prompt toast.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertEquals(mContext.getString(R.string.other_prompt), ShadowToast.getTextOfLatestToast());

		// what the WebView hands over when the user taps the page's link
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(get(url), "UTF-8"));
		// The page's first href is the file link it serves. Its reply headers give the name and
		// the length the page will accept.
		assertTrue(m.find());
		String link = m.group(1);
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		String disposition = c.getHeaderField("Content-Disposition");
		long length = c.getContentLengthLong();
		c.disconnect();
		DownloadListener listener = shadowOf(wv).getDownloadListener();
		// An offer with another file name and another length is refused: the page stays open and
		// no download exists for 106.
		listener.onDownloadStart(Constants.HOST_ADDRESS25 + "files/105_1.apk", "", "attachment; filename=\"other.apk\"",
				"application/vnd.android.package-archive", 100000);
		assertFalse(page.isFinishing());
		assertNull(GlobalManager.getDownloadByAppid(mContext, 106));
		// the name, URL-encoded, with no length given
		listener.onDownloadStart(link, "", disposition.replace("-", "%2D"), "application/vnd.android.package-archive", -1);
		// The percent-encoded name still matches. So even with length -1 the page takes the link,
		// closes, and starts the transfer under 106.
		assertTrue(page.isFinishing());
		DownloadEntity d = GlobalManager.getDownloadByAppid(mContext, 106);
		assertEquals(link, d.getFileLink());
		// Waits for the transfer to finish, then compares the saved APK, named by the link's hash,
		// byte for byte with what the server returns.
		waitFor("the file", () -> d.getStatus() == 2);
		assertArrayEquals(get(link), read(root + "/27az/apps/" + link.hashCode() + ".apk"));

		// a page that renames the file: its size within 5 % still takes it
		page = Robolectric.buildActivity(DownloadTypeActivity.class, open).setup().get();
		wv = (WebView) page.findViewById(R.id.wv);
		// Size check example: for a 10000-byte file the offer says 10200, which is 2 % over and
		// inside the 5 % margin, so the renamed file is still taken.
		shadowOf(wv).getDownloadListener().onDownloadStart(link, "", "attachment; filename=\"x.apk\"",
				"application/vnd.android.package-archive", length * 102 / 100);
		assertTrue(page.isFinishing());
		// and so does a reply with no content-disposition header
		page = Robolectric.buildActivity(DownloadTypeActivity.class, open).setup().get();
		wv = (WebView) page.findViewById(R.id.wv);
		// With no header there is no name to compare, so the exact length alone decides.
		shadowOf(wv).getDownloadListener().onDownloadStart(link, "", null, "application/vnd.android.package-archive", length);
		assertTrue(page.isFinishing());
	}

	/** Opens the app's detail as a list row does and taps its download button; the screen it starts. */
	private Intent tapDownload(long appId) throws Exception {
		// Sets the image setting before the detail screen is built.
		ShareManager.setNDisplayImage(mContext, true);
		// Only the id is set, as a list row passes it. The title filling in shows the detail has
		// loaded the rest, and the button is tapped only after that.
		AppEntity listed = new AppEntity();
		listed.setAppId(appId);
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent(mContext, AppDetailActivity.class).putExtra("extra_app", listed)).setup().get();
		waitFor("the detail", () -> ((TextView) detail.findViewById(R.id.tv_title)).length() > 0);
		detail.findViewById(R.id.ll_free_download).performClick();
		// The intent of the screen the button started, or null if it started none.
		return shadowOf(detail).getNextStartedActivity();
	}

	private static Button button(DTCheckActivity chooser, int position) {
		// Only laid-out children exist, so the position counts from the first visible row.
		ListView lv = (ListView) chooser.findViewById(R.id.lv);
		return (Button) lv.getChildAt(position).findViewById(R.id.btn);
	}
}
