/*
 * Queues downloaded data files for unpacking on one lazily created UnzipExecuteTask, started when
 * the manager is built. destory interrupts it and drops the instance, so the next request builds a
 * fresh one.
 */
package com.selroza.market.util.manager;

import android.content.Context;

import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.network.downloads.BRTask;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.UnzipExecuteTask;

public class UnzipManager {

	private static UnzipManager mUnzipManager;

	private UnzipExecuteTask mUnzipExecuteTask;

	private UnzipManager(Context context) {
		mUnzipExecuteTask = new UnzipExecuteTask(context);
		mUnzipExecuteTask.start();
	}

	private synchronized static UnzipManager getInstance(Context context) {
		if (mUnzipManager == null)
			mUnzipManager = new UnzipManager(context);
		return mUnzipManager;
	}

	public synchronized static void requestZipFile(Context context,
			DownloadEntity downloadEntity) {
		// A task is queued only when the entity names a data file and the file at its data path
		// has a size above zero.
		if (!StringUtil.isEmpty(downloadEntity.getFileData())) {
			BRTask brTask = new BRTask(downloadEntity);
			long length = FileUtil.getFileSize(brTask.getFullDataPath(context));
			if (length > 0) {
				getInstance(context).mUnzipExecuteTask.addTask(brTask);
			}
		}
	}

	public synchronized static void destory() {
		if (mUnzipManager != null) {
			if (mUnzipManager.mUnzipExecuteTask != null) {
				mUnzipManager.mUnzipExecuteTask.interrupt();
			}
			mUnzipManager = null;
		}
	}

}
