/*
 * Single worker thread that downloads whole files queued with addTask and reports them by
 * broadcast. poll blocks on this object's monitor while the queue is empty, and addTask wakes it.
 * Each task is fetched with one plain request, written from the start over task.getFullPath, and
 * given a progress percentage. Failures delete the partial file and broadcast the task as FAIL.
 */
package com.selroza.market.util.thread;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selroza.market.util.UtilConstants;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.collection.OrderSet;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.FileTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载
 */
public class FileNetworkTask extends AsyncTask {

	private OrderSet<String, FileTask> mOrderSet = new OrderSet<String, FileTask>();
	private Context mContext;

	public FileNetworkTask(Context context) {
		mContext = context;
	}

	@Override
	protected void taskExecute() {
		// Thread.interrupted clears the flag as it reads it; poll restores the flag when wait is
		// interrupted, so this check sees it.
		while (!Thread.interrupted()) {
			FileTask task = poll();
			if (task == null) {
				continue;
			}

			/* 首先判断网络连接 */
			if (!SystemInfoUtil.isNetworkAvailable(mContext)) {
				task.setFileTaskStatus(FileTask.FileTaskStatus.FAIL);
				sendBroadcast(task);
				continue;
			}

			HttpURLConnection httpURLConnection = null;
			InputStream inputStream = null;
			OutputStream fileOutputStream = null;
			boolean failed = false;
			try {
				String url = task.getTag();
				URL u = new URL(url);
				Log.e("file_url", u.toString());
				httpURLConnection = (HttpURLConnection) u.openConnection();
				httpURLConnection.setConnectTimeout(UtilConstants.HTTP_CONNECT_TIMEOUT_INTERVAL);
				httpURLConnection.setReadTimeout(UtilConstants.HTTP_READ_TIMEOUT_INTERVAL);
				httpURLConnection.setInstanceFollowRedirects(false);
				httpURLConnection.connect();
				if (HttpURLConnection.HTTP_OK != httpURLConnection
						.getResponseCode()) {
					throw new IOException();
				}
				int length = -1;
				length = httpURLConnection.getContentLength();

				// A reply without a length fails and is not read
				if (length <= 0) {
					task.setFileTaskStatus(FileTask.FileTaskStatus.FAIL);
					sendBroadcast(task);
					// A continue inside try still runs the finally block, which closes and
					// disconnects; failed stays false, so FAIL is not broadcast twice.
					continue;
				}

				inputStream = httpURLConnection.getInputStream();
				fileOutputStream = new FileOutputStream(
						task.getFullPath(mContext));

				byte[] buf = new byte[1 * 1024];
				int offset = -1;
				int currentAmount = 0;
				while ((!isInterrupted())) {
					offset = inputStream.read(buf);
					if (offset == -1) {
						break;
					}
					currentAmount += offset;
					fileOutputStream.write(buf, 0, offset);
					// The product is taken as a long so that large files do not overflow int: 512
					// of 2048 bytes gives 51200 / 2048 = 25.
					task.setProgress((int) (currentAmount * 100L / length));
				}
				// Interrupted before the end: the part read is deleted and the task fails
				if (isInterrupted()) {
					throw new IOException();
				}

				sendBroadcast(task);
			} catch (Exception e) {
				FileUtil.deleteFile(task.getFullPath(mContext));
				e.printStackTrace();
				failed = true;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fileOutputStream != null) {
					try {
						fileOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			// 失败通知在释放连接之后发送
			if (failed) {
				task.setFileTaskStatus(FileTask.FileTaskStatus.FAIL);
				sendBroadcast(task);
			}
		}
	}

	/**
	 * Broadcasts when the task asks to be shown, and always for SUCCESS or FAIL, so hidden tasks
	 * still report their outcome.
	 */
	private void sendBroadcast(FileTask task) {
		if (task.getShowType() != FileTask.ShowType.NONE
				|| task.getFileTaskStatus() == FileTask.FileTaskStatus.SUCCESS
				|| task.getFileTaskStatus() == FileTask.FileTaskStatus.FAIL) {
			Intent action = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_FILE_DOWNLOAD));
			action.putExtra(BroadcastManager.EXTRA_OBJECT, task);
			mContext.sendBroadcast(action);
		}
	}

	private synchronized boolean offer(FileTask task) {
		return mOrderSet.offer(task.getTag(), task);
	}

	/**
	 * Returns null after a wait, so the caller checks for an interrupt again before polling.
	 */
	private synchronized FileTask poll() {
		FileTask task = mOrderSet.poll();
		if (task == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the flag so the loop in taskExecute sees it and stops.
				Thread.currentThread().interrupt();
			}
		}
		return task;
	}

	private synchronized boolean isEmpty() {
		return mOrderSet.size() <= 0;
	}

	/**
	 * When the set refuses the task, it is marked WAITING and broadcast instead of queued; the
	 * worker is woken whenever anything is queued.
	 */
	public synchronized void addTask(FileTask task) {
		if(!offer(task)){
			task.setFileTaskStatus(FileTask.FileTaskStatus.WAITING);
			sendBroadcast(task);
		}
		if (!isEmpty()) {
			this.notifyAll();
		}
	}

}
