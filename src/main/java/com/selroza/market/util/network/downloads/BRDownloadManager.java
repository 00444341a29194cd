/*
 * Sends download entities, each wrapped in a BRTask, to one BRNetworkTask that is created and
 * started with the first request. All entry points lock the class, so instance creation, queuing
 * and teardown do not interleave.
 */
package com.selroza.market.util.network.downloads;

import android.content.Context;

import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.util.thread.BRNetworkTask;

/**
 * 下载管理器
 *
 */
public class BRDownloadManager {

    private static BRDownloadManager mBRDownloadManager;

    private BRNetworkTask mBRNetworkTask;

    private BRDownloadManager(Context context) {
        mBRNetworkTask = new BRNetworkTask(context);
        mBRNetworkTask.start();
    }

    private synchronized static BRDownloadManager getInstance(Context context) {
        if (mBRDownloadManager == null)
            mBRDownloadManager = new BRDownloadManager(context);
        return mBRDownloadManager;
    }

    public synchronized static void requestDownloadFile(Context context, DownloadEntity item) {
        if (context != null) {
            BRTask brTask = new BRTask(item);
            getInstance(context).mBRNetworkTask.addTask(brTask);
        }
    }

    /**
     * Calls start again on the current task, building the manager first if none exists.
     */
    public synchronized static void restart(Context context) {
        getInstance(context).mBRNetworkTask.start();
    }

    /** 清空任务并释放实例 **/
    public synchronized static void destory() {
        // The task is cleared, not interrupted, before the instance is dropped; a later request
        // builds a new manager and task.
        if (mBRDownloadManager != null) {
            if (mBRDownloadManager.mBRNetworkTask != null) {
                mBRDownloadManager.mBRNetworkTask.clear();
            }
            mBRDownloadManager = null;
        }
    }

}
