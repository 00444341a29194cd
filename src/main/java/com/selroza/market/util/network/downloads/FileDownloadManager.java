/*
 * Queues file downloads on a single FileNetworkTask, created and started by the first request;
 * requests with a null context, a null task or an empty tag are ignored. destory interrupts the
 * task and drops the instance, so a later request starts a new one.
 */
package com.selroza.market.util.network.downloads;

import android.content.Context;

import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.FileNetworkTask;

public class FileDownloadManager {

	private static FileDownloadManager mFileDownloadManager;

	private FileNetworkTask mFileNetworkTask;

	private FileDownloadManager(Context context) {
		mFileNetworkTask = new FileNetworkTask(context);
		mFileNetworkTask.start();
	}

	private synchronized static FileDownloadManager getInstance(Context context) {
		if (mFileDownloadManager == null)
			mFileDownloadManager = new FileDownloadManager(context);
		return mFileDownloadManager;
	}
	

	public synchronized static void requestDownloadFile(Context context, String tag, FileTask.FileType fileType) {
		if (context != null && !StringUtil.isEmpty(tag)) {
			// The tag both identifies the source and, through its hash, names the local file.
			FileTask fileTask = new FileTask(tag);
			fileTask.setFileType(fileType);
			getInstance(context).mFileNetworkTask.addTask(fileTask);
		}
	}
	
	public synchronized static void requestDownloadFile(Context context, FileTask fileTask) {
		if (context != null && fileTask != null) {
			getInstance(context).mFileNetworkTask.addTask(fileTask);
		}
	}

	public synchronized static void destory() {
		if (mFileDownloadManager != null) {
			if (mFileDownloadManager.mFileNetworkTask != null) {
				mFileDownloadManager.mFileNetworkTask.interrupt();
			}
			mFileDownloadManager = null;
		}
	}

}
