/*
 * Names the download table's columns and URIs for DataProvider and DownloadSet; BaseColumns adds
 * the _ID key column.
 */
package com.selroza.market.data.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface Download extends BaseColumns {

	/**
	 * Whole-table URI; appending a numeric id, as ContentUris.withAppendedId does, gives the
	 * single-row form.
	 */
	public Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/download");

	/**
	 * Returned by DataProvider.getType for the list and single-row URIs.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.aiqu.download";
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.aiqu.download";
	
	String APPID = "appid";
	
	String ICON = "icon";
	
	String TITLE = "title";
	
	String TOTALSIZE = "totalsize";
	
	String FILELINK = "filelink";
	
	String DATA_SIZE = "data_size";
	
	String FILEDATA = "filedata";
	
	String STATUS = "status";
	
	String ZIP_STATUS = "zip_status";
	
	String PACKAGE_NAME = "package_name";
	
	String CANCEL_ZIP = "cancel_zip";
	
	String TIMESTAMP = "timestamp";
	
	String VERSION_CODE = "version_code";
	
	String CN = "cn";
	
	String CLASS_ID = "class_id";

}
