/*
 * Answers questions about this app's own package: the storage root its files go under, its version
 * name, and whether its process or a named service is running. The two running checks ask
 * ActivityManager for the current lists and scan them for a match.
 */
package com.selroza.market.util.android;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import com.selroza.market.manager.ShareManager;

import java.util.List;

/**
 * 本应用的信息：文件目录、版本、运行状态
 */
public class AppInfoUtil {

	/**
	 * 设置中选择的存储盘路径，末尾不带"/"，调用者在后面加"/27az/..."。
	 * 设置保存的是路径列表中的位置；列表读不到或位置超出列表时用外部存储目录
	 */
	public static String getAppFilePath(Context context) {
		try {
			String[] paths = SystemInfoUtil.getSDsPath(context);
			int index = ShareManager.getSDPath(context);
			// An index past the end skips the return below. A negative index, or any other
			// failure, throws and is caught. Either way the result falls back to the external
			// storage directory.
			if (index < paths.length) {
				return paths[index];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * 本应用的版本名称，找不到时为""
	 */
	public static String getVersionName(Context context) {
		return SystemInfoUtil.checkApkExist_versionName(context,
				context.getPackageName());
	}

	/**
	 * 本应用的进程是否在前台（有界面显示）；只有服务在运行时进程不是IMPORTANCE_FOREGROUND，返回false
	 */
	public static boolean isAppRunOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();
		// A null list is treated the same as finding no matching process.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// The process name must equal the package name exactly, so only the main process
				// counts; a process named like "package:remote" never matches.
				if (context.getPackageName().equals(process.processName)
						&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 指定类名(完整类名)的服务是否在运行
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = activityManager
				.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				// Only the component's class name is compared; the package that owns the service
				// is not checked.
				if (service.service.getClassName().equals(className)) {
					return true;
				}
			}
		}
		return false;
	}
}
