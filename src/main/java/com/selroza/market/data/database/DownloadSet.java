/*
 * Maps DownloadEntity objects to and from rows of the download table, always going through the
 * ContentResolver and Download.CONTENT_URI rather than the database directly. Rows are matched by
 * app id rather than _ID, and insertDownload deletes any row with the same app id before
 * inserting, keeping one row per app for writes made here.
 */
package com.selroza.market.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.selroza.market.data.entity.DownloadEntity;

import java.util.ArrayList;
import java.util.List;

public class DownloadSet {

	/**
	 * Synchronized on the class so two inserts for the same app cannot interleave their delete and
	 * insert; the provider throws SQLException if the row cannot be added.
	 */
	public static synchronized Uri insertDownload(Context context, DownloadEntity appItem) {
		
			deleteDownload(context, appItem);
			ContentResolver cr = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Download.APPID, appItem.getAppId());
			values.put(Download.ICON, appItem.getIcon());
			values.put(Download.TITLE, appItem.getTitle());
			values.put(Download.TOTALSIZE, appItem.getSize());
			values.put(Download.FILELINK, appItem.getFileLink());
			values.put(Download.FILEDATA, appItem.getFileData());
			values.put(Download.STATUS, appItem.getStatus());
			values.put(Download.ZIP_STATUS, appItem.getZipStatus());
			values.put(Download.DATA_SIZE, appItem.getDataSize());
			values.put(Download.PACKAGE_NAME, appItem.getPackageName());
			values.put(Download.CANCEL_ZIP, appItem.isCancelZip() ? 1 : 0);
			values.put(Download.TIMESTAMP, appItem.getTimestamp());
			values.put(Download.VERSION_CODE, appItem.getVersionCode());
			values.put(Download.CLASS_ID, appItem.getClassId());
			values.put(Download.CN, appItem.getCN());
			Uri uri = cr.insert(Download.CONTENT_URI, values);
			return uri;

	}

	/**
	 * Returns an empty list when the cursor is null or has no rows; no sort order is passed, so
	 * row order is whatever SQLite returns.
	 */
	public static List<DownloadEntity> getDownloads(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Download.CONTENT_URI, null, null, null, null);
		List<DownloadEntity> downItems = new ArrayList<DownloadEntity>();
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				// After the last row moveToNext leaves the position equal to the count, which ends
				// the loop.
				while(cursor.getPosition() < cursor.getCount()) {
					DownloadEntity appItem = new DownloadEntity();
					appItem.setAppId(cursor.getLong(cursor.getColumnIndex(Download.APPID)));
					appItem.setIcon(cursor.getString(cursor.getColumnIndex(Download.ICON)));
					appItem.setTitle(cursor.getString(cursor.getColumnIndex(Download.TITLE)));
					appItem.setSize(cursor.getLong(cursor.getColumnIndex(Download.TOTALSIZE)));
					appItem.setFileLink(cursor.getString(cursor.getColumnIndex(Download.FILELINK)));
					appItem.setFileData(cursor.getString(cursor.getColumnIndex(Download.FILEDATA)));
					appItem.setStatus(cursor.getInt(cursor.getColumnIndex(Download.STATUS)));
					appItem.setZipStatus(cursor.getInt(cursor.getColumnIndex(Download.ZIP_STATUS)));
					appItem.setDataSize(cursor.getLong(cursor.getColumnIndex(Download.DATA_SIZE)));
					appItem.setPackageName(cursor.getString(cursor.getColumnIndex(Download.PACKAGE_NAME)));
					// cancel_zip is stored as 1 or 0 by insertDownload and updateDownload, so only
					// 1 reads back as true.
					appItem.setCancelZip(cursor.getInt(cursor.getColumnIndex(Download.CANCEL_ZIP)) == 1);
					appItem.setVersionCode(cursor.getInt(cursor.getColumnIndex(Download.VERSION_CODE)));
					appItem.setTimestamp(cursor.getLong(cursor.getColumnIndex(Download.TIMESTAMP)));
					appItem.setCN(cursor.getInt(cursor.getColumnIndex(Download.CN)));
					appItem.setClassId(cursor.getLong(cursor.getColumnIndex(Download.CLASS_ID)));
					downItems.add(appItem);
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		return downItems;
	}
	
	/**
	 * Only status, zip_status and cancel_zip change, for every row with this app id; when none
	 * match the update changes nothing.
	 */
	public static void updateDownload(Context context, DownloadEntity downItem) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Download.STATUS, downItem.getStatus());
		values.put(Download.ZIP_STATUS, downItem.getZipStatus());
		values.put(Download.CANCEL_ZIP, downItem.isCancelZip() ? 1 : 0);
		cr.update(Download.CONTENT_URI,
			values,
			Download.APPID + " = ?",
			new String[] { downItem.getAppId() + "" });
	}
	
	/**
	 * Only rows whose status column holds 0 change: they get STATUS_PAUSE and both zip fields
	 * reset to 0.
	 */
	public static void pauseAllDownloads(Context context) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(Download.STATUS, DownloadEntity.STATUS_PAUSE);
		values.put(Download.ZIP_STATUS, 0);
		values.put(Download.CANCEL_ZIP, 0);
		cr.update(Download.CONTENT_URI, values, Download.STATUS + " = ? ", new String[] { "0" });
	}

	/**
	 * Removes every row with this app id; insertDownload calls it first to replace an older row.
	 */
	public static void deleteDownload(Context context, DownloadEntity downItem) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Download.CONTENT_URI,
			Download.APPID + " = ?",
			new String[] { downItem.getAppId() + "" });
	}

}
