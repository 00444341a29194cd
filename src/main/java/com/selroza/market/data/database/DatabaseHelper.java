/*
 * Creates and migrates the app's SQLite database with its download, fav and suggest tables. A
 * fresh install runs onCreate, whose CREATE statements already hold every column, while an
 * existing file at an older version runs onUpgrade, which adds the later columns with ALTER TABLE
 * steps keyed on the old version.
 */
package com.selroza.market.data.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "aiqu.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a new column
	 * needs both an entry in the CREATE statement and an ALTER step guarded by the old version.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String TABLE_DOWNLOAD = "download";

	/**
	 * Under SQLite's affinity rules the LONG type name gives NUMERIC affinity, so whole numbers
	 * are still stored as integers.
	 */
	private static final String SQL_CREATE_DOWNLOAD = "CREATE TABLE " + TABLE_DOWNLOAD + "("
		+ Download._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Download.APPID + " LONG,"
		+ Download.ICON + " TEXT," + Download.TITLE + " TEXT," + Download.TOTALSIZE + " LONG,"
		+ Download.FILELINK + " TEXT," + Download.DATA_SIZE + " LONG," + Download.FILEDATA
		+ " TEXT," + Download.TIMESTAMP + " LONG," + Download.ZIP_STATUS + " INTEGER,"
		+ Download.CN + " INTEGER," + Download.PACKAGE_NAME + " TEXT," + Download.CLASS_ID
		+ " LONG," + Download.VERSION_CODE + " INTEGER," + Download.CANCEL_ZIP + " INTEGER,"
		+ Download.STATUS + " INTEGER)";
	
	//download添加class_id字段
	private static final String SQL_DOWNLOAD_CLASSID = "ALTER TABLE " + TABLE_DOWNLOAD + " ADD " + Download.CLASS_ID + " LONG";

	public static final String TABLE_FAV = "fav";

	/**
	 * Already includes class_id, file_name, netdisk and netsize, so a newly created database must
	 * not also run the ALTER steps.
	 */
	private static final String SQL_CREATE_FAV = "CREATE TABLE " + TABLE_FAV + "(" + Fav._ID
		+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Fav.APPID + " LONG," + Fav.ICON + " TEXT,"
		+ Fav.TITLE + " TEXT," + Fav.TOTALSIZE + " LONG," + Fav.FILELINK + " TEXT," + Fav.DATA_SIZE
		+ " LONG," + Fav.FILEDATA + " TEXT," + Fav.STYLE + " TEXT," + Fav.SDK_VERSION + " INTEGER,"
		+ Fav.CN + " INTEGER," + Fav.VERSION_CODE + " INTEGER," + Fav.CLASS_ID + " LONG,"
		+ Fav.FILE_NAME + " TEXT," + Fav.NETDISK + " TEXT," + Fav.NETSIZE + " LONG," + Fav.PACKAGE_NAME + " TEXT)";

	//fav添加class_id字段
	private static final String SQL_FAV_CLASSID = "ALTER TABLE " + TABLE_FAV + " ADD " + Fav.CLASS_ID + " LONG";
	//fav添加文件名，网盘下载链接，网盘大小
	private static final String SQL_FAV_FILE_NAME = "ALTER TABLE " + TABLE_FAV + " ADD " + Fav.FILE_NAME + " TEXT";
	private static final String SQL_FAV_NETDISK = "ALTER TABLE " + TABLE_FAV + " ADD " + Fav.NETDISK + " TEXT";
	private static final String SQL_FAV_NETSIZE = "ALTER TABLE " + TABLE_FAV + " ADD " + Fav.NETSIZE + " LONG";
	
	public static final String TABLE_SUGGEST = "suggest";

	private static final String SQL_CREATE_SUGGEST = "CREATE TABLE " + TABLE_SUGGEST + "("
		+ Suggest._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + Suggest.ID + " LONG,"
		+ Suggest.TYPE + " INTEGER)";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_DOWNLOAD);
		db.execSQL(SQL_CREATE_FAV);
		db.execSQL(SQL_CREATE_SUGGEST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Steps run cumulatively: a version-1 database gets both blocks, a version-2 database only
		// the second; the download table has no version-3 step.
		if(oldVersion < 2){
			db.execSQL(SQL_DOWNLOAD_CLASSID);
			db.execSQL(SQL_FAV_CLASSID);
		}
		if(oldVersion < 3){
			db.execSQL(SQL_FAV_FILE_NAME);
			db.execSQL(SQL_FAV_NETDISK);
			db.execSQL(SQL_FAV_NETSIZE);
		}
	}

}
