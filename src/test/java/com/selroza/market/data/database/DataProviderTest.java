/*
 * Tests the app's content provider in two ways: through the DownloadSet, FavSet and SuggestSet
 * helpers, and directly through a ContentResolver on its three list URIs and their item URIs. The
 * first test checks how rows replace each other and how status, favourite and suggest rows change
 * and are removed. The second runs the same insert, query, update, delete and getType steps on
 * each table and then compares the URIs the shadow resolver recorded as notified. The last test
 * checks that a path the provider has no table for is refused by every operation.
 */
package com.selroza.market.data.database;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.selroza.market.AppTest;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** J79: the app's own data provider, as DownloadSet, FavSet and SuggestSet use it, and its item URIs. */
public class DataProviderTest extends AppTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver cr = app.getContentResolver();

	/**
	 * Fills the fields the sets need for a record; the icon and file link come from the id, so id
	 * 101 gives "icon101" and "files/101_1.apk".
	 */
	private static <T extends AppEntity> T app(T e, long id, String title) {
		e.setAppId(id);
		e.setTitle(title);
		e.setIcon("icon" + id);
		e.setFileLink("files/" + id + "_1.apk");
		e.setTypeName("Action");
		e.setStyle("0");
		return e;
	}

	@Test
	public void theAppsSetsStoreReadChangeAndRemoveRows() {
		DownloadEntity runner = app(new DownloadEntity(), 101, "Pixel Runner");
		DownloadEntity farm = app(new DownloadEntity(), 104, "Pixel Farm");
		DownloadSet.insertDownload(app, runner);
		DownloadSet.insertDownload(app, farm);
		// Inserting the same app id twice leaves one row, as the size of 2 below shows.
		DownloadSet.insertDownload(app, farm); // a new record replaces the old one
		runner.setStatus(2);
		DownloadSet.updateDownload(app, runner);
		List<DownloadEntity> rows = DownloadSet.getDownloads(app);
		assertEquals(2, rows.size());
		for (DownloadEntity row : rows) {
			// Only 101 was updated to status 2; 104 keeps status 0 from its insert.
			assertEquals(row.getAppId() == 101 ? 2 : 0, row.getStatus());
			assertEquals(row.getAppId() == 101 ? "Pixel Runner" : "Pixel Farm", row.getTitle());
		}
		// After the pause, the remaining row reads back with status 1.
		DownloadSet.pauseAllDownloads(app);
		DownloadSet.deleteDownload(app, runner);
		rows = DownloadSet.getDownloads(app);
		assertEquals(1, rows.size());
		assertEquals(104, rows.get(0).getAppId());
		assertEquals(1, rows.get(0).getStatus());

		FavSet.insertFav(app, app(new AppEntity(), 101, "Pixel Runner"));
		FavSet.insertFav(app, app(new AppEntity(), 104, "Pixel Farm"));
		assertTrue(FavSet.isFavExsit(app, 101));
		assertEquals(2, FavSet.getFavs(app).size());
		assertEquals("Ac|0", FavSet.getFavs(app).get(0).getStyle());
		FavSet.deleteFav(app, 101);
		assertFalse(FavSet.isFavExsit(app, 101));
		assertEquals("Pixel Farm", FavSet.getFavs(app).get(0).getTitle());

		SuggestSet.insertSuggest(app, 101, 3);
		SuggestSet.insertSuggest(app, 104, 3);
		// A suggest row is keyed by app id and kind together: 101 with kind 1 is kept apart from
		// 101 with kind 3, so kind 3 counts two rows.
		SuggestSet.insertSuggest(app, 101, 1);
		assertEquals(2, SuggestSet.getSuggestCount(app, 3));
		// Deleting by kind 3 removes 101 and 104 under that kind but leaves 101 under kind 1.
		SuggestSet.deleteSuggest(app, 3);
		assertFalse(SuggestSet.isSuggestExsit(app, 104, 3));
		assertTrue(SuggestSet.isSuggestExsit(app, 101, 1));
	}

	@Test
	public void itemUrisReachOneRowAndOnlyInsertNotifies() {
		// Parallel arrays, one index per table: its list URI, its key column and the name used in
		// its MIME type.
		Uri[] lists = { Download.CONTENT_URI, Fav.CONTENT_URI, Suggest.CONTENT_URI };
		String[] keys = { Download.APPID, Fav.APPID, Suggest.ID };
		String[] names = { "download", "fav", "suggest" };
		List<Uri> inserted = new ArrayList<Uri>();
		for (int t = 0; t < 3; t++) {
			ContentValues v = new ContentValues();
			v.put(keys[t], 101);
			Uri first = cr.insert(lists[t], v);
			v.put(keys[t], 104);
			// an id in an item URI is ignored on insert
			Uri second = cr.insert(ContentUris.withAppendedId(lists[t], 999), v);
			assertEquals(ContentUris.withAppendedId(lists[t], ContentUris.parseId(first) + 1), second);
			inserted.add(first);
			inserted.add(second);

			Cursor c = cr.query(second, null, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(104, c.getLong(c.getColumnIndex(keys[t])));
			assertEquals(1, c.getCount());
			c.close();
			// a selection narrows the item further
			c = cr.query(second, null, keys[t] + " = ?", new String[] { "101" }, null);
			assertEquals(0, c.getCount());
			c.close();

			v.put(keys[t], 105);
			// Through item URIs, update and delete each touch exactly one row; the list then holds
			// only the first row, now 105.
			assertEquals(1, cr.update(first, v, null, null));
			assertEquals(1, cr.delete(second, null, null));
			c = cr.query(lists[t], null, null, null, null);
			assertTrue(c.moveToFirst());
			assertEquals(105, c.getLong(c.getColumnIndex(keys[t])));
			assertEquals(1, c.getCount());
			c.close();

			assertEquals("vnd.android.cursor.dir/vnd.aiqu." + names[t], cr.getType(lists[t]));
			assertEquals("vnd.android.cursor.item/vnd.aiqu." + names[t], cr.getType(first));
		}
		List<Uri> notified = new ArrayList<Uri>();
		for (ShadowContentResolver.NotifiedUri n : shadowOf(cr).getNotifiedUris()) {
			notified.add(n.uri);
		}
		// Only the six inserts appear, in order; the updates and deletes would make this list
		// longer if they notified.
		assertEquals(inserted, notified);
	}

	@Test
	public void anUnknownUriIsRefused() {
		Uri unknown = Uri.parse("content://" + DataProvider.AUTHORITY + "/apps");
		// getType returns null for the unknown path.
		assertNull(cr.getType(unknown));
		// insert reports the refusal as SQLException, while query, update and delete throw
		// IllegalArgumentException.
		try {
			cr.insert(unknown, new ContentValues());
			fail("insert");
		} catch (SQLException e) {
		}
		try {
			cr.query(unknown, null, null, null, null);
			fail("query");
		} catch (IllegalArgumentException e) {
		}
		try {
			cr.update(unknown, new ContentValues(), null, null);
			fail("update");
		} catch (IllegalArgumentException e) {
		}
		try {
			cr.delete(unknown, null, null);
			fail("delete");
		} catch (IllegalArgumentException e) {
		}
	}
}
