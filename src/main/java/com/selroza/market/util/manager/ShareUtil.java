/*
 * Opens the app's single private preferences file and keeps a device id there under a fixed key.
 */
package com.selroza.market.util.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.selroza.market.constants.Constants;

/**
 * 共享参数基础类，ShareManager的所有设置都存在同一个文件里
 */
public class ShareUtil {

	private static final String DEVICE_ID = "device_id";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Constants.SHARE_PREFERENCE_NAME,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获得保存的设备ID，未保存时为""
	 */
	public static String getDeviceID(Context context) {
		return getSharedPreferences(context).getString(DEVICE_ID, "");
	}

	public static void setDeviceID(Context context, String value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putString(DEVICE_ID, value);
		// commit writes synchronously on the calling thread; the boolean it returns to report
		// success is ignored here.
		share.commit();
	}
}
