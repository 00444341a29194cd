/*
 * Reads and writes app settings and cached home-page data as typed values in the SharedPreferences
 * that ShareUtil provides. Each getter supplies its own default for a missing key. Each setter
 * opens an editor, writes one key and commits. The two time entries are stamped with the current
 * clock instead of taking a value.
 */
package com.selroza.market.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.selroza.market.util.manager.ShareUtil;
import com.selroza.market.util.normal.TimeUtil;

/**   
 * 设置信息共享工具类
 * 设置等等
 */  
public class ShareManager extends ShareUtil{

	/**
	 * 值
	 */
	private static final String USER_ID = "user_id";
	/**
	 * The key strings are the persisted names. Renaming one makes earlier saved values
	 * unreachable, and readers fall back to their defaults.
	 */
	private static final String DOWNLOAD_RETRY = "download_retry";
	private static final String DOWNLOAD_MULTASKS = "download_multasks";
	private static final String AUTO_INSTALL = "auto_install";
	private static final String JINGMO_INSTALL = "jingmo_install";
	private static final String NDISPLAY_IMAGE = "ndisplay_image";
	/**
	 * Stored as an int. Writing another type under this key would make getInt throw
	 * ClassCastException.
	 */
	private static final String SDS_PATH = "sds_path";
	private static final String DEL_APK = "del_apk";
	private static final String APP_UPDATE = "app_update";
	private static final String NEW_GAME = "new_game";
	private static final String NEW_GAME_TIME = "new_game_time";
	private static final String HOME_AD = "home_ad";
	private static final String HOME_APP = "home_app";
	private static final String LAST_CHECK_UPDATE = "last_check_update";

	/**
	 * 获得用户ID
	 */
	public static String getUserId(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// Returns "" when no id has been saved. GlobalManager.addDownload sends this value with
		// its download statistics request.
		return share.getString(USER_ID, "");
	}
	
	/**
	 * 设置用户ID
	 */
	public static void setUserId(Context context, String value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putString(USER_ID, value);
		// commit writes to disk synchronously on the calling thread; the success flag it returns
		// is dropped.
		share.commit();
	}
	
	/**
	 * 获得显示图片设置
	 * false显示；true不显示
	 */
	public static boolean getNDisplayImage(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// Inverted flag: the default false means images are shown.
		return share.getBoolean(NDISPLAY_IMAGE, false);
	}
	
	/**
	 * 设置显示图片设置
	 * false显示；true不显示
	 */
	public static void setNDisplayImage(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(NDISPLAY_IMAGE, value);
		share.commit();
	}
	
	/**
	 * 获得下载重试设置
	 * true开启；false关闭
	 */
	public static boolean getDownloadRetry(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// Defaults to true, as do multitasking, auto-install, app update and new-game prompts;
		// silent install and apk deletion default to false.
		return share.getBoolean(DOWNLOAD_RETRY, true);
	}
	
	/**
	 * 设置下载重试设置
	 * true开启；false关闭
	 */
	public static void setDownloadRetry(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(DOWNLOAD_RETRY, value);
		share.commit();
	}
	
	/**
	 * 获得多任务下载设置
	 */
	public static boolean getDownloadMultasks(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getBoolean(DOWNLOAD_MULTASKS, true);
	}
	
	/**
	 * 设置多任务下载设置
	 */
	public static void setDownloadMultasks(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(DOWNLOAD_MULTASKS, value);
		share.commit();
	}
	
	/**
	 * 获得自动安装设置
	 * true开启；false关闭
	 */
	public static boolean getAutoInstall(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getBoolean(AUTO_INSTALL, true);
	}
	
	/**
	 * 设置自动安装设置
	 * true开启；false关闭
	 */
	public static void setAutoInstall(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(AUTO_INSTALL, value);
		share.commit();
	}
	
	/**
	 * 获得静默安装设置
	 * true开启；false关闭
	 */
	public static boolean getJingMoInstall(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getBoolean(JINGMO_INSTALL, false);
	}
	
	/**
	 * 设置静默安装设置
	 * true开启；false关闭
	 */
	public static void setJingMoInstall(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(JINGMO_INSTALL, value);
		share.commit();
	}
	
	/**
	 * 获得SD资源盘
	 */
	public static int getSDPath(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// Unset reads as 0.
		return share.getInt(SDS_PATH, 0);
	}
	
	/**
	 * 设置SD资源盘
	 */
	public static void setSDPath(Context context, int value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putInt(SDS_PATH, value);
		share.commit();
	}
	
	/**
	 * 获得删除安装包
	 * true开启；false关闭
	 */
	public static boolean getDelApk(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getBoolean(DEL_APK, false);
	}
	
	/**
	 * 设置删除安装包
	 * true开启；false关闭
	 */
	public static void setDelApk(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(DEL_APK, value);
		share.commit();
	}
	
	/**
	 * 获取更新应用
	 */
	public static boolean getAppUpdate(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getBoolean(APP_UPDATE, true);
	}
	
	/**
	 * 设置更新应用
	 */
	public static void setAppUpdate(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(APP_UPDATE, value);
		share.commit();
	}
	
	/**
	 * 获得开新游戏提示
	 */
	public static boolean getNewGame(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getBoolean(NEW_GAME, true);
	}
	
	/**
	 * 设置开新游戏提示
	 */
	public static void setNewGame(Context context, boolean value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putBoolean(NEW_GAME, value);
		share.commit();
	}
	
	/**
	 * 获得首页广告信息
	 */
	public static String getAds(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// Stored as one opaque string; parsing is left to callers, and unset reads as "".
		return share.getString(HOME_AD, "");
	}
	
	/**
	 * 设置首页广告信息
	 */
	public static void setAds(Context context, String value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putString(HOME_AD, value);
		share.commit();
	}
	
	/**
	 * 获得开新游戏时间
	 */
	public static String getNewGameTime(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// The default is computed at read time, so an unset value reads as the current minute, not
		// as empty. It uses the same "yyyy-MM-dd HH:mm" layout the setter writes.
		return share.getString(NEW_GAME_TIME, TimeUtil.getFormatTimeByTimeMillis(
				System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
	}
	
	/**
	 * 设置开新游戏时间
	 */
	public static void setNewGameTime(Context context) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		// Takes no value and always stores the current time, formatted with the same pattern as
		// the getter's default.
		share.putString(NEW_GAME_TIME, TimeUtil.getFormatTimeByTimeMillis(
				System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
		share.commit();
	}
	
	/**
	 * 获得首页应用信息
	 */
	public static String getApp(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		return share.getString(HOME_APP, "");
	}
	
	/**
	 * 设置首页应用信息
	 */
	public static void setApp(Context context, String value) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		share.putString(HOME_APP, value);
		share.commit();
	}
	
	/**
	 * 获得最近检查更新时间
	 */
	public static long getLastCheckUpdate(Context context) {
		SharedPreferences share = getSharedPreferences(context);
		// Unset reads as 0, so a difference from the current time equals the full epoch
		// milliseconds.
		return share.getLong(LAST_CHECK_UPDATE, 0);
	}
	
	/**
	 * 设置最近检查更新时间
	 */
	public static void setLastCheckUpdate(Context context) {
		SharedPreferences.Editor share = getSharedPreferences(context).edit();
		// Stores raw epoch milliseconds, unlike the new-game time, which is kept as a formatted
		// string.
		share.putLong(LAST_CHECK_UPDATE, System.currentTimeMillis());
		share.commit();
	}
}
