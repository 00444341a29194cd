/*
 * Maps AppEntity objects to and from rows of the fav table through the ContentResolver and
 * Fav.CONTENT_URI. Rows are looked up and removed by app id, not by _ID, and isFavExsit lets
 * callers check for a row before insertFav adds one.
 */
package com.selroza.market.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selroza.market.data.entity.AppEntity;

import java.util.ArrayList;
import java.util.List;

public class FavSet {

	/**
	 * Unlike insertDownload it removes nothing first, so inserting the same app id twice leaves
	 * two rows; getTypeName must be non-null for the style value to be built.
	 */
	public static synchronized Uri insertFav(Context context, AppEntity appItem) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Fav.APPID, appItem.getAppId());
		values.put(Fav.ICON, appItem.getIcon());
		values.put(Fav.TITLE, appItem.getTitle());
		values.put(Fav.TOTALSIZE, appItem.getSize());
		values.put(Fav.FILELINK, appItem.getFileLink());
		values.put(Fav.FILEDATA, appItem.getFileData());
		values.put(Fav.DATA_SIZE, appItem.getDataSize());
		values.put(Fav.PACKAGE_NAME, appItem.getPackageName());
		values.put(Fav.VERSION_CODE, appItem.getVersionCode());
		values.put(Fav.CLASS_ID, appItem.getClassId());
		values.put(Fav.CN, appItem.getCN());
		// At most the first two characters of the type name lead. For example, type name "abcd"
		// with style "x" stores "ab|x", and type name "a" stores "a|x".
		values.put(Fav.STYLE,  appItem.getTypeName().substring(0, Math.min(2, appItem.getTypeName().length())) + "|" + appItem.getStyle());
		values.put(Fav.SDK_VERSION, appItem.getSdkVersion());
		values.put(Fav.FILE_NAME, appItem.getFileName());
		values.put(Fav.NETDISK, appItem.getNetDisk());
		values.put(Fav.NETSIZE, appItem.getNetSize());
		Uri uri = cr.insert(Fav.CONTENT_URI, values);
		return uri;
	}

	/**
	 * True when at least one row has this app id, false when none do or the resolver returns a
	 * null cursor; the cursor is closed before returning.
	 */
	public static boolean isFavExsit(Context context, long id) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Fav.CONTENT_URI, null, Fav.APPID + " = ?", new String[] { id + "" }, null);
		if(cursor == null) {
			return false;
		} else {
			int count = cursor.getCount();
			cursor.close();
			return count > 0;
		}
	}

	/**
	 * Builds one AppEntity per row and returns an empty list when the cursor is null or empty; no
	 * sort order is passed.
	 */
	public static List<AppEntity> getFavs(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Fav.CONTENT_URI, null, null, null, null);
		List<AppEntity> favItems = new ArrayList<AppEntity>();
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The loop ends once moveToNext moves past the last row, leaving the position
				// equal to the count.
				while(cursor.getPosition() < cursor.getCount()) {
					AppEntity appItem = new AppEntity();
					appItem.setAppId(cursor.getLong(cursor.getColumnIndex(Fav.APPID)));
					appItem.setIcon(cursor.getString(cursor.getColumnIndex(Fav.ICON)));
					appItem.setTitle(cursor.getString(cursor.getColumnIndex(Fav.TITLE)));
					appItem.setSize(cursor.getLong(cursor.getColumnIndex(Fav.TOTALSIZE)));
					appItem.setFileLink(cursor.getString(cursor.getColumnIndex(Fav.FILELINK)));
					appItem.setFileData(cursor.getString(cursor.getColumnIndex(Fav.FILEDATA)));
					appItem.setDataSize(cursor.getLong(cursor.getColumnIndex(Fav.DATA_SIZE)));
					appItem.setVersionCode(cursor.getInt(cursor.getColumnIndex(Fav.VERSION_CODE)));
					appItem.setPackageName(cursor.getString(cursor.getColumnIndex(Fav.PACKAGE_NAME)));
					appItem.setCN(cursor.getInt(cursor.getColumnIndex(Fav.CN)));
					// The combined value written by insertFav, such as 'ab|x', is set back as the
					// style without being split, so the style read here differs from the one
					// inserted.
					appItem.setStyle(cursor.getString(cursor.getColumnIndex(Fav.STYLE)));
					appItem.setSdkVersion(cursor.getInt(cursor.getColumnIndex(Fav.SDK_VERSION)));
					appItem.setClassId(cursor.getLong(cursor.getColumnIndex(Fav.CLASS_ID)));
					appItem.setFileName(cursor.getString(cursor.getColumnIndex(Fav.FILE_NAME)));
					appItem.setNetDisk(cursor.getString(cursor.getColumnIndex(Fav.NETDISK)));
					appItem.setNetSize(cursor.getLong(cursor.getColumnIndex(Fav.NETSIZE)));
					favItems.add(appItem);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return favItems;
	}

	/**
	 * Deletes every row with this app id, including duplicates left by repeated inserts.
	 */
	public static void deleteFav(Context context, long appId) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Fav.CONTENT_URI, Fav.APPID + " = ? ", new String[] { appId + "" });
	}

}
