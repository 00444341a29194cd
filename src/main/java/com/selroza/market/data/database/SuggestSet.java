/*
 * Stores and looks up (id, type) rows through the ContentResolver at Suggest.CONTENT_URI. Each
 * method fetches the resolver from the given Context, and type alone scopes the count and the bulk
 * delete.
 */
package com.selroza.market.data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class SuggestSet {
	
	/**
	 * Being static synchronized, it locks the class, so concurrent calls here insert one at a
	 * time. It makes no duplicate check; isSuggestExsit can answer that beforehand.
	 */
	public synchronized static Uri insertSuggest(Context context,  long id, 
			int type) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("type", type);
		Uri uri = cr.insert(Suggest.CONTENT_URI, values);
		return uri;
	}

	public static boolean isSuggestExsit(Context context, long id, int type) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Suggest.CONTENT_URI, null, "id = ? and type = ? ",
				new String[] { id + "", type + "" }, null);
		boolean isExsit = false;
		// A null cursor is read as no match.
		if (c != null) {
			int count = c.getCount();
			c.close();
			isExsit = count > 0;
		}
		return isExsit;
	}
	
	public static int getSuggestCount(Context context, int type) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(Suggest.CONTENT_URI, null, "type = ? ",
				new String[] {type + ""}, null);
		int count = 0;
		if (c != null) {
			count = c.getCount();
			c.close();
		}
		return count;
	}
	
	public static void deleteSuggest(Context context, int type) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Suggest.CONTENT_URI, "type = ? ", new String[] {type + ""});
	}
}
