/*
 * Names the suggest table's columns and URIs; the id column is separate from the _ID primary key
 * that BaseColumns adds.
 */
package com.selroza.market.data.database;

import android.net.Uri;
import android.provider.BaseColumns;

public interface Suggest extends BaseColumns {
	
	public Uri CONTENT_URI = Uri.parse("content://" + DataProvider.AUTHORITY + "/suggest");

	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.aiqu.suggest";
	
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.aiqu.suggest";
	
	String ID = "id";
	
	String TYPE = "type";

}
