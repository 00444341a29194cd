/*
 * Serves the download, fav and suggest tables of the SQLite database opened by DatabaseHelper
 * through the ContentProvider interface. A static UriMatcher turns each URI into a code, and every
 * query, insert, update, delete and getType call switches on that code to pick a table.
 * Whole-table URIs pass the caller's selection through unchanged, while single-row URIs add a
 * match on _ID taken from the last path segment. Insert also notifies content observers with the
 * new row's URI.
 */
package com.selroza.market.data.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class DataProvider extends ContentProvider {

	public static final String AUTHORITY = "com.selroza.market";

	/**
	 * Odd codes mark single-row URIs ending in a numeric id and even codes mark whole-table URIs;
	 * anything else matches as UriMatcher.NO_MATCH and reaches the default branches.
	 */
	private static final int DOWNLOAD_ITEM = 1;
	private static final int DOWNLOAD_LIST = 2;
	private static final int FAV_ITEM = 3;
	private static final int FAV_LIST = 4;
	private static final int SUGGEST_ITEM = 5;
	private static final int SUGGEST_LIST = 6;
	
	private static final UriMatcher mUriMatcher;

	private DatabaseHelper mOpenHelper;

	static {
		// The '#' wildcard accepts only a numeric segment, so 'download/5' gives DOWNLOAD_ITEM
		// while 'download/abc' gives no match.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "download/#", DOWNLOAD_ITEM);
		mUriMatcher.addURI(AUTHORITY, "download", DOWNLOAD_LIST);
		mUriMatcher.addURI(AUTHORITY, "fav/#", FAV_ITEM);
		mUriMatcher.addURI(AUTHORITY, "fav", FAV_LIST);
		mUriMatcher.addURI(AUTHORITY, "suggest/#", SUGGEST_ITEM);
		mUriMatcher.addURI(AUTHORITY, "suggest", SUGGEST_LIST);
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database file is opened or created on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {

		// Stays null for a URI the matcher does not know.
		String type = null;
		switch(mUriMatcher.match(uri)) {
		case DOWNLOAD_LIST:
			type = Download.CONTENT_TYPE;
			break;
		case DOWNLOAD_ITEM:
			type = Download.CONTENT_ITEM_TYPE;
			break;
		case FAV_LIST:
			type = Fav.CONTENT_TYPE;
			break;
		case FAV_ITEM:
			type = Fav.CONTENT_ITEM_TYPE;
			break;
		case SUGGEST_LIST:
			type = Suggest.CONTENT_TYPE;
			break;
		case SUGGEST_ITEM:
			type = Suggest.CONTENT_ITEM_TYPE;
			break;
		}
		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
		String sortOrder) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String id;
		switch(mUriMatcher.match(uri)) {
		case DOWNLOAD_ITEM:
			// For a URI whose path is download/5 the segments are download and 5, so index 1 is
			// the row id; with selection 'status = ?' the final clause is _id = '5' AND (status =
			// ?), and selectionArgs fill only the caller's placeholders.
			id = uri.getPathSegments().get(1);
			return db.query(DatabaseHelper.TABLE_DOWNLOAD, projection,
				Download._ID + " = '" + id + "'" + (!TextUtils.isEmpty(selection) ? " AND ("
					+ selection + ')' : ""), selectionArgs, null, null, sortOrder);
		case DOWNLOAD_LIST:
			return db.query(DatabaseHelper.TABLE_DOWNLOAD, projection, selection, selectionArgs,
				null, null, sortOrder);
		case FAV_ITEM:
			id = uri.getPathSegments().get(1);
			return db.query(DatabaseHelper.TABLE_FAV, projection, Fav._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs,
				null, null, sortOrder);
		case FAV_LIST:
			return db.query(DatabaseHelper.TABLE_FAV, projection, selection, selectionArgs, null,
				null, sortOrder);
		case SUGGEST_ITEM:
			id = uri.getPathSegments().get(1);
			return db.query(DatabaseHelper.TABLE_SUGGEST, projection, Suggest._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs,
				null, null, sortOrder);
		case SUGGEST_LIST:
			return db.query(DatabaseHelper.TABLE_SUGGEST, projection, selection, selectionArgs, null,
				null, sortOrder);
		default:
			// Unlike insert, an unknown URI here is rejected with IllegalArgumentException.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		Uri notifyContentUri = null;
		long rowId = 0;
		switch(mUriMatcher.match(uri)) {
		// Both URI forms insert into the same table; an id in an item URI is ignored and SQLite
		// assigns the new row id.
		case DOWNLOAD_LIST:
		case DOWNLOAD_ITEM:
			rowId = db.insert(DatabaseHelper.TABLE_DOWNLOAD, null, values);
			// SQLiteDatabase.insert returns -1 on failure, so only a real row id builds the
			// notification URI, such as download/7 for row 7, which also reaches observers
			// registered on the whole-table URI with descendants.
			if(rowId > 0) {
				notifyContentUri = ContentUris.withAppendedId(Download.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(notifyContentUri, null);
				return notifyContentUri;
			}
			break;
		case FAV_LIST:
		case FAV_ITEM:
			rowId = db.insert(DatabaseHelper.TABLE_FAV, null, values);
			if(rowId > 0) {
				notifyContentUri = ContentUris.withAppendedId(Fav.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(notifyContentUri, null);
				return notifyContentUri;
			}
			break;
		case SUGGEST_LIST:
		case SUGGEST_ITEM:
			rowId = db.insert(DatabaseHelper.TABLE_SUGGEST, null, values);
			if(rowId > 0) {
				notifyContentUri = ContentUris.withAppendedId(Suggest.CONTENT_URI, rowId);
				getContext().getContentResolver().notifyChange(notifyContentUri, null);
				return notifyContentUri;
			}
			break;
		}
		// Reached when the insert failed or the URI matched no case, since the switch has no
		// default.
		throw new SQLException("Failed to insert to row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = 0;
		String id;
		switch(mUriMatcher.match(uri)) {
		case DOWNLOAD_ITEM:
			id = uri.getPathSegments().get(1);
			// The count is the number of rows removed; the item clause is built the same way as in
			// query.
			count = db.delete(DatabaseHelper.TABLE_DOWNLOAD, Download._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case DOWNLOAD_LIST:
			// With a null selection SQLiteDatabase.delete removes every row of the table and still
			// returns the count.
			count = db.delete(DatabaseHelper.TABLE_DOWNLOAD, selection, selectionArgs);
			break;
		case FAV_ITEM:
			id = uri.getPathSegments().get(1);
			count = db.delete(DatabaseHelper.TABLE_FAV, Fav._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case FAV_LIST:
			count = db.delete(DatabaseHelper.TABLE_FAV, selection, selectionArgs);
			break;
		case SUGGEST_ITEM:
			id = uri.getPathSegments().get(1);
			count = db.delete(DatabaseHelper.TABLE_SUGGEST, Suggest._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case SUGGEST_LIST:
			count = db.delete(DatabaseHelper.TABLE_SUGGEST, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return count;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		int count = 0;
		String id;
		switch(mUriMatcher.match(uri)) {
		case DOWNLOAD_LIST:
			// A null selection updates every row in the table; DownloadSet uses this URI with an
			// appid or status selection.
			count = db.update(DatabaseHelper.TABLE_DOWNLOAD, values, selection, selectionArgs);
			break;
		case DOWNLOAD_ITEM:
			id = uri.getPathSegments().get(1);
			count = db.update(DatabaseHelper.TABLE_DOWNLOAD, values, Download._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case FAV_LIST:
			count = db.update(DatabaseHelper.TABLE_FAV, values, selection, selectionArgs);
			break;
		case FAV_ITEM:
			id = uri.getPathSegments().get(1);
			count = db.update(DatabaseHelper.TABLE_FAV, values, Fav._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		case SUGGEST_LIST:
			count = db.update(DatabaseHelper.TABLE_SUGGEST, values, selection, selectionArgs);
			break;
		case SUGGEST_ITEM:
			id = uri.getPathSegments().get(1);
			count = db.update(DatabaseHelper.TABLE_SUGGEST, values, Suggest._ID + " = '" + id + "'"
				+ (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return count;
	}

}
