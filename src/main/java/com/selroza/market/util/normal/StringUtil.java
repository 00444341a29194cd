/*
 * Delegates to Android's TextUtils, so even otherwise plain callers need the Android runtime.
 */
package com.selroza.market.util.normal;

import android.text.TextUtils;

/**
 * 字符串工具类
 */
public class StringUtil {

	/**
	 * null或""为空；不去除空格，调用者自行trim
	 */
	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}
}
