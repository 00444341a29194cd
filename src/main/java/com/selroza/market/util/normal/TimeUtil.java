/*
 * Formats epoch milliseconds with a caller-given pattern in the device's default time zone.
 */
package com.selroza.market.util.normal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtil {

	/**
	 * 按格式输出时间，如"yyyy-MM-dd HH:mm"。固定Locale.US，数字总是ASCII，可直接作为请求参数发送
	 */
	public static String getFormatTimeByTimeMillis(long timeMillis, String pattern) {
		// A new formatter is made per call because a SimpleDateFormat is not safe to share across
		// threads.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		return format.format(new Date(timeMillis));
	}
}
