/*
 * Holds the process-wide download list, installed-app list and update list in one lazily created
 * instance. It seeds the downloads from the download database and restarts any that were
 * mid-download. Every public method is static synchronized, so all reads and writes share the
 * class lock. The download list and its app-id map are changed together. The installed-app map
 * must be filled by setInstalledApps before setUpdateApps reads it, and setInstalledApps also
 * empties the update list.
 */
package com.selroza.market.manager;

import android.content.Context;

import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.DownloadStartRequest;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**   
 * 管理全局信息
 * 下载信息、设备已安装、需更新等应用
 */  
public class GlobalManager {
	
	/**
	 * 当前实例
	 */
	private static GlobalManager mInstance;
	
	/**
	 * 下载信息
	 */
	private List<DownloadEntity> mDownloads = new ArrayList<DownloadEntity>();
	/**
	 * Mirrors mDownloads keyed by appId + "" for lookups and duplicate checks. Every add and
	 * remove touches both, so they hold the same entries.
	 */
	private Map<String, DownloadEntity> mDownloadsMap = new HashMap<String, DownloadEntity>();
	
	/**
	 * 已安装apk信息
	 */
	private List<AppEntity> mInstalledApps = new ArrayList<AppEntity>();
	/**
	 * Keyed by package name. Rebuilt on each setInstalledApps and read by setUpdateApps to copy
	 * each update's old version.
	 */
	private Map<String, AppEntity> mInstalledAppsMap = new HashMap<String, AppEntity>();
	
	/**
	 * 需要更新apk信息
	 */
	private List<AppEntity> mUpdateApps = new ArrayList<AppEntity>();

	/**
	 * 初始化信息，查询下载信息
	 */
	private GlobalManager(Context context) {
		//获取所有下载信息，发现正在下载开始下载
		List<DownloadEntity> downloads = DownloadSet.getDownloads(context);
		for (DownloadEntity download : downloads) {
			// A second stored row with the same app id is skipped, so the first one read wins and
			// list and map stay one-to-one.
			if(mDownloadsMap.containsKey(download.getAppId() + ""))
				continue;
			mDownloads.add(download);
			mDownloadsMap.put(download.getAppId() + "",download);
			// Only rows saved as downloading are restarted; paused and other states are just
			// listed.
			if(download.getStatus() == DownloadEntity.STATUS_DOWNLOADING){
				BRDownloadManager.requestDownloadFile(context, download);
			}
		}
	}
	
	/**
	 * 获得当前实例
	 */
	public static synchronized GlobalManager getInstance(Context context) {
		// The context passed on the first call is the one the constructor uses to load and restart
		// downloads; later contexts are ignored here.
		if (mInstance == null) {
			mInstance = new GlobalManager(context);
		}
		return mInstance;
	}
	
	/**
	 * 获取下载信息
	 */
	public static synchronized List<DownloadEntity> getDownloads(Context context){
		GlobalManager manager = getInstance(context);
		// Sorts in place on every call using DownloadEntity's natural order, then returns the
		// internal list itself, so callers see later adds, removals and sorts.
		sortDownloads(context);
		return manager.mDownloads;
	}
	
	/**
	 * 获得下载信息
	 */
	public static synchronized DownloadEntity getDownloadByAppid(Context context, long appId) {
		GlobalManager manager = getInstance(context);
		return manager.mDownloadsMap.get(appId + "");
	}
	
	/**
	 * 获得需删除下载数量
	 */
	public static synchronized int getCheckDeleteDownloadsSize(Context context) {
		GlobalManager manager = getInstance(context);
		int size = 0;
		for (DownloadEntity download : manager.mDownloads) {
			if (download.isChecked()) {
				size++;
			}
		}
		return size;
	}
	
	/**
	 * 获得下载中数量
	 */
	public static synchronized int getDownloadingCount(Context context) {
		GlobalManager manager = getInstance(context);
		int size = 0;
		for (DownloadEntity download : manager.mDownloads) {
			// Paused tasks are counted too, so the number covers unfinished tasks, not only active
			// ones.
			if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING || download.getStatus() == DownloadEntity.STATUS_PAUSE) {
				size++;
			}
		}
		return size;
	}
	
	/**
	 * 设置所有下载选项
	 */
	public static synchronized void setAllDownload(Context context, boolean checked) {
		GlobalManager manager = getInstance(context);
		for (DownloadEntity download : manager.mDownloads) {
			download.setChecked(checked);
		}
	}
	
	/**
	 * 删除下载
	 */
	public static synchronized void deleteDownloads(Context context) {
		GlobalManager manager = getInstance(context);
		for (int i = 0; i < manager.mDownloads.size(); i++) {
			DownloadEntity download = manager.mDownloads.get(i);
			if (download.isChecked()) {
				// List.remove(Object) drops the first element equal to download. The map entry
				// under the same app id goes with it, keeping the two in step.
				manager.mDownloads.remove(download);
				manager.mDownloadsMap.remove(download.getAppId() + "");
				download.setStatus(DownloadEntity.STATUS_PAUSE);
				download.setCancelZip(true);
				// The apk name is the hash code of the file link, or of the file data when the
				// link is empty. The data directory always uses the file-data hash.
				String apkPath = AppInfoUtil.getAppFilePath(context) + "/27az/apps" + "/" + download.getFileLink().hashCode() + ".apk";
				if(StringUtil.isEmpty(download.getFileLink())){
					apkPath = AppInfoUtil.getAppFilePath(context) + "/27az/apps" + "/" + download.getFileData().hashCode() + ".apk";
				}
				String dataPath = AppInfoUtil.getAppFilePath(context) + "/27az/datas" + "/" + download.getFileData().hashCode();
				FileUtil.deleteFile(apkPath);
				FileUtil.deleteFile(dataPath);
				DownloadSet.deleteDownload(context,download);
				// Steps back because the next element has shifted into index i. With two checked
				// entries, removing index 0 moves the second to 0; i becomes -1, then 0 after the
				// loop increment.
				i--;
			}
		}
	}
	
	/**
	 * 排序下载
	 */
	public static synchronized void sortDownloads(Context context) {
		GlobalManager manager = getInstance(context);
		Collections.sort(manager.mDownloads);
	}
	
	/**
	 * 添加下载
	 */
	public static synchronized void addDownload(Context context, DownloadEntity download) {
		GlobalManager manager = getInstance(context);
		//判断不重复添加下载
		if(!manager.mDownloadsMap.containsKey(download.getAppId() + "")){
			//添加下载统计
			DownloadStartRequest request = new DownloadStartRequest(BaseEntity.class, 
					download.getAppId(),download.getClassId(),ShareManager.getUserId(context));
			HttpResponse response = new HttpResponse();
			// The request's outcome is not checked here, so the download is recorded whatever it
			// returns.
			HttpManager.startRequest(context, request, response);
				
			manager.mDownloads.add(download);
			manager.mDownloadsMap.put(download.getAppId() + "", download);
			// Memory is updated first, then the database row, then the transfer is started.
			DownloadSet.insertDownload(context, download);
			BRDownloadManager.requestDownloadFile(context, download);
		}
	}
	
	/**
	 * 初始化应用信息
	 */
	private static synchronized void clearAppManagerInfo(Context context) {
		GlobalManager manager = getInstance(context);
		// New lists replace the old ones, so a list that a screen still shows keeps its rows.
		manager.mInstalledApps = new ArrayList<AppEntity>();
		// The map is cleared in place, unlike the lists.
		manager.mInstalledAppsMap.clear();
		manager.mUpdateApps = new ArrayList<AppEntity>();
	}

	/**
	 * 设置已安装应用
	 */
	public static synchronized void setInstalledApps(Context context, List<AppEntity> apps) {
		// This also empties the update list, so setUpdateApps has to be called after each
		// setInstalledApps.
		clearAppManagerInfo(context);
		GlobalManager manager = getInstance(context);
		// The caller's list object itself is stored and returned by getInstalledApps.
		manager.mInstalledApps = apps;
		for (AppEntity app : manager.mInstalledApps) {
			manager.mInstalledAppsMap.put(app.getPackageName() + "", app);
		}
	}
	
	/**
	 * 获取已安装应用
	 */
	public static synchronized List<AppEntity> getInstalledApps(Context context) {
		GlobalManager manager = getInstance(context);
		return manager.mInstalledApps;
	}
	
	/**
	 * 获取已安装应用的更新检查信息
	 * 格式：包名,版本号|包名,版本号
	 */
	public static synchronized String getUpdateInfo(Context context) {
		GlobalManager manager = getInstance(context);
		String update_info = "";
		for (AppEntity app : manager.mInstalledApps) {
			update_info = update_info + app.getPackageName() + "," + app.getVersionCode() + "|";
		}
		if(!StringUtil.isEmpty(update_info)){
			// Strips the trailing bar: apps "a" v3 and "b" v5 build "a,3|b,5|" and return
			// "a,3|b,5". An empty list returns "".
			update_info = update_info.substring(0, update_info.length() - 1);
		}
		return update_info;
	}
	
	/**
	 * 设置更新应用
	 */
	public static synchronized void setUpdateApps(Context context, List<AppEntity> apps) {
		GlobalManager manager = getInstance(context);
		manager.mUpdateApps = apps;
		for (AppEntity app : manager.mUpdateApps) {
			// Expects every update's package to be present in the installed map, i.e.
			// setInstalledApps ran with that package first.
			AppEntity installApp = manager.mInstalledAppsMap.get(app.getPackageName());
			app.setOldVersion(installApp.getOldVersion());
		}
	}
	
	/**
	 * 获取更新应用
	 */
	public static synchronized List<AppEntity> getUpdateApps(Context context) {
		GlobalManager manager = getInstance(context);
		return manager.mUpdateApps;
	}
}
