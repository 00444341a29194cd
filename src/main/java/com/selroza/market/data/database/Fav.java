/*
 * Names the fav table's columns and URIs used by DataProvider and FavSet; BaseColumns adds the _ID
 * key column.
 */
package com.selroza.market.data.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface Fav extends BaseColumns {

	public Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/fav");

	/**
	 * Returned by DataProvider.getType for the list and single-row URIs.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.aiqu.fav";
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.aiqu.fav";

	String APPID = "appid";

	String ICON = "icon";

	String TITLE = "title";

	String TOTALSIZE = "totalsize";

	String FILELINK = "filelink";

	String DATA_SIZE = "data_size";

	String FILEDATA = "filedata";

	/**
	 * FavSet stores the first two characters of the type name, a '|' and the style here.
	 */
	String STYLE = "style";

	String SDK_VERSION = "sdk_version";

	String CN = "cn";

	String VERSION_CODE = "version_code";

	String CLASS_ID = "class_id";
	
	String FILE_NAME = "file_name";

	String NETDISK = "netdisk";
	
	String NETSIZE = "netsize";
	
	String PACKAGE_NAME = "package_name";
	
	
}
