/*
 * Resumable download queue for app packages and their data packs. addTask queues a BRTask by tag
 * and wakes the workers that start creates. Each worker polls a task, checks the network and free
 * space, fetches the data pack and then the package with HTTP range requests, and records progress
 * and status on the task's DownloadEntity. The queue, the in-progress tags and the waiting all
 * share this object's monitor. A finished download broadcasts a prompt and, with auto-install on,
 * either an unzip request or an install notice.
 */
package com.selroza.market.util.thread;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.UtilConstants;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.collection.OrderSet;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRTask;
import com.selroza.market.util.normal.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BRNetworkTask {

	private OrderSet<String, BRTask> mOrderSet = new OrderSet<String, BRTask>();
	private Context mContext;
	/**
	 * Tasks a worker has taken and not yet finished, keyed by tag; offer skips a tag found here,
	 * so one download never runs twice at once.
	 */
	private Map<String, BRTask> mTaskings = new HashMap<String, BRTask>();

	public BRNetworkTask(Context context) {
		mContext = context;
	}

	private List<BRNetworkItemTask> mTasks = new ArrayList<BRNetworkItemTask>();

	/**
	 * Three workers run in parallel when the multi-task setting is on, otherwise one; clear first
	 * stops any earlier workers, so a restart does not add to them.
	 */
	public void start() {
		clear();
		int taskCount;
		if (ShareManager.getDownloadMultasks(mContext)) {
			taskCount = 3;
		} else {
			taskCount = 1;
		}
		for (int i = 0; i < taskCount; i++) {
			BRNetworkItemTask brNetworkItemTask = new BRNetworkItemTask();
			brNetworkItemTask.start();
			mTasks.add(brNetworkItemTask);
		}
	}

	public void clear() {
		// Each worker's own interrupt sets its stop flag and breaks a wait in poll.
		for (AsyncTask asyncTask : mTasks) {
			asyncTask.interrupt();
		}
		mTasks.clear();
	}

	private void setDownloadPause(BRTask task) {
		task.getDownloadEntity().setDownloading(false);
		task.getDownloadEntity().setStatus(DownloadEntity.STATUS_PAUSE);
		DownloadSet.updateDownload(mContext, task.getDownloadEntity());
	}

	/**
	 * Saves the entity as successful and broadcasts the prompt with its title. Under auto-install,
	 * a task with a data URL goes to UnzipManager; otherwise the entity is broadcast as unzipped,
	 * so the package goes straight to install.
	 */
	private void setDownloadSuccess(BRTask task) {
		/* 下载完成 */
		task.getDownloadEntity().setDownloading(false);
		task.getDownloadEntity().setStatus(DownloadEntity.STATUS_SUCCESS);
		DownloadSet.updateDownload(mContext, task.getDownloadEntity());
		/* 成功的通知 */
		Intent action = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_DOWNLOAD_PROMPT));
		action.putExtra(BroadcastManager.EXTRA_OBJECT, mContext.getString(
				R.string.download_success, task.getDownloadEntity().getTitle()));
		mContext.sendBroadcast(action);
		/* 是否自动安装 */
		if (ShareManager.getAutoInstall(mContext)) {
			/* 是安装还是解压缩 */
			if (!StringUtil.isEmpty(task.getDataUrl())) {
				/* 解压 */
				UnzipManager.requestZipFile(mContext,
						task.getDownloadEntity());
				action = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_START_UNZIP));
				mContext.sendBroadcast(action);
			} else {
				/* 安装 */
				action = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_UNZIP_SUCCESS));
				action.putExtra(BroadcastManager.EXTRA_OBJECT,
						task.getDownloadEntity());
				mContext.sendBroadcast(action);
			}
		}
	}

	/**
	 * A tag already in progress reports true without being queued, so re-adding a running download
	 * is ignored; a refusal by the queue itself is only logged.
	 */
	private synchronized boolean offer(BRTask task) {
		boolean result = false;
		if(!mTaskings.containsKey(task.getTag())) {
			result = mOrderSet.offer(task.getTag(), task);
			if(!result) {
				Log.e("offer", task.getTag() + "");
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * On an empty queue the caller waits on this monitor until addTask notifies or an interrupt
	 * arrives, then gets null and must poll again. A task handed out is marked downloading, has
	 * its exception type cleared, and stays in progress until removeTasking.
	 */
	private synchronized BRTask poll() {
		BRTask task = mOrderSet.poll();
		if (task == null) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("poll", task.getTag() + "");
			task.getDownloadEntity().setDownloading(true);
			task.getDownloadEntity().setExceptionType(0);
			mTaskings.put(task.getTag(), task);
		}
		return task;
	}
	
	private synchronized void removeTasking(BRTask task) {
		Log.e("remove", task.getTag() + "");
		mTaskings.remove(task.getTag());
	}

	private synchronized boolean isEmpty() {
		return mOrderSet.size() <= 0;
	}

	public synchronized void addTask(BRTask task) {
		offer(task);
		if (!isEmpty()) {
			this.notifyAll();
		}
	}

	public class BRNetworkItemTask extends AsyncTask {

		/**
		 * Stop flag kept apart from the thread's interrupt flag, which the catch in poll clears;
		 * isInterrupted reads this flag, so a stop request survives that catch.
		 */
		private boolean mInterrupt = false;

		@Override
		public void interrupt() {
			mInterrupt = true;
			super.interrupt();
		}

		@Override
		public boolean isInterrupted() {
			return mInterrupt;
		}

		@Override
		protected void taskExecute() {
			// Every path through one pass ends in removeTasking, so the tag can be queued again.
			while (!isInterrupted()) {
				final BRTask task = poll();
				if (task == null) {
					continue;
				}

				// 首先判断网络连接
				if (!SystemInfoUtil.isNetworkAvailable(mContext)) {
					task.getDownloadEntity().setExceptionType(1);
					setDownloadPause(task);
					removeTasking(task);
					continue;
				}

				/* 判断空间是否满足 */
				long downloadSize = task.getDownloadEntity().getSize() * 1024L;
				// Bytes still needed are the size times 1024 minus what both files hold on disk; a
				// size of 2048 with 1048576 bytes present leaves 2097152 - 1048576 = 1048576.
				downloadSize = downloadSize
						- FileUtil.getFileSize(task.getFullPath(mContext));
				downloadSize = downloadSize
						- FileUtil.getFileSize(task.getFullDataPath(mContext));
				// With a data path, only SD space counts; without one, the task pauses only when
				// SD and system space both fall short.
				if (!StringUtil.isEmpty(task.getFullDataPath(mContext))) {
					/* 如果数据包存在 */
					if (SystemInfoUtil.getSDAvailaleSize(mContext) < downloadSize) {
						/* 表示sd卡空间不足，停止下载 */
						setDownloadPause(task);
						Intent action = new Intent(
								BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_DOWNLOAD_PROMPT));
						action.putExtra(BroadcastManager.EXTRA_OBJECT,
								mContext.getString(R.string.sd_download_prompt1));
						mContext.sendBroadcast(action);
						removeTasking(task);
						continue;
					}
				} else {
					/* 如果数据包不存在 */
					if (SystemInfoUtil.getSDAvailaleSize(mContext) < downloadSize) {
						/* 下载可能失败，表示sd卡空间不足 */
						if ((SystemInfoUtil.getSystemSize() < downloadSize)) {
							/* 空间不足，停止下载 */
							setDownloadPause(task);
							Intent action = new Intent(
									BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_DOWNLOAD_PROMPT));
							action.putExtra(BroadcastManager.EXTRA_OBJECT,
									mContext.getString(R.string.sd_download_prompt));
							mContext.sendBroadcast(action);
							removeTasking(task);
							continue;
						}
					}
				}

				// 下载数据包
				boolean dataIsComplete = true;
				// The data pack comes first; if it fails or stops, the package is not fetched, so
				// it is never installed without its data.
				if (!StringUtil.isEmpty(task.getDataUrl())) {
					dataIsComplete = downloadData(task.getDataUrl(),
							task.getFullDataPath(mContext), true, task);
				}
				if (dataIsComplete) {
					// The tag doubles as the package URL; an empty tag means the data pack alone
					// completes the task.
					if (StringUtil.isEmpty(task.getTag())) {
						/* 无安装包 */
						setDownloadSuccess(task);
					} else {
						downloadData(task.getTag(),
								task.getFullPath(mContext), false, task);
					}
				}
				removeTasking(task);
			}
		}

		/**
		 * Returns true when the file at path is complete, resuming from its current length; only
		 * the package download reports success through setDownloadSuccess. A status other than
		 * STATUS_DOWNLOADING, set by a pause elsewhere, stops it before connecting and between
		 * reads.
		 */
		private boolean downloadData(String url, String path, boolean isDataPack,
				BRTask task) {
			if (task.getDownloadEntity().getStatus() != DownloadEntity.STATUS_DOWNLOADING) {
				return false;
			}

			boolean result = false;
			HttpURLConnection httpURLConnection = null;
			InputStream inputStream = null;
			RandomAccessFile randomAccessFile = null;
			try {
				URL u = new URL(encodeURL(url, "UTF-8"));
				httpURLConnection = (HttpURLConnection) u.openConnection();
				httpURLConnection.setConnectTimeout(UtilConstants.HTTP_CONNECT_TIMEOUT_INTERVAL);
				httpURLConnection.setReadTimeout(UtilConstants.HTTP_READ_TIMEOUT_INTERVAL);

				long index = 0;
				index = FileUtil.getFileSize(path);
				if (isDataPack) {
					task.getDownloadEntity().setDataDownloadSize(index);
				} else {
					task.getDownloadEntity().setApkDownloadSize(index);
				}
				httpURLConnection.setRequestProperty("RANGE", "bytes=" + index
						+ "-");
				httpURLConnection.setInstanceFollowRedirects(false);
				httpURLConnection.connect();
				if (HttpURLConnection.HTTP_OK != httpURLConnection
						.getResponseCode()
						&& HttpURLConnection.HTTP_PARTIAL != httpURLConnection
								.getResponseCode()) {
					// A 416 means the range starts at or past the file's end, so the part on disk
					// counts as complete; a 404 pauses with exception type 2, and other codes go
					// to the catch.
					if (httpURLConnection.getResponseCode() == 416) {
						if (!isDataPack) {
							setDownloadSuccess(task);
						}
						result = true;
						return true;
					} else if (httpURLConnection.getResponseCode() == 404) {
						task.getDownloadEntity().setExceptionType(2);
						setDownloadPause(task);
					} else {
						throw new IOException();
					}
					return result;
				}
				randomAccessFile = new RandomAccessFile(path, "rw");
				randomAccessFile.seek(index);
				int length = -1;
				length = httpURLConnection.getContentLength();
				Log.e("index", "index:"+index);
				Log.e("length", "length:"+length);
				String flag = httpURLConnection.getHeaderField("Content-Range");
				// Without a Content-Range the reply is the whole file: complete when it is as long
				// as the part on disk, and read from its start when nothing is on disk yet and its
				// length is known.
				if (StringUtil.isEmpty(flag) || !flag.contains("/")) {
					if (index == length) {
						if (!isDataPack) {
							setDownloadSuccess(task);
						}
						result = true;
						return true;
					} else if (index != 0 || length < 0) {
						throw new IOException();
					}
				} else {
					// Content-Range ends in the full size, which must equal the offset plus the
					// body length: resuming at 1000 with a 4000-byte body needs "bytes
					// 1000-4999/5000", as 1000 + 4000 = 5000.
					if (length + index != Integer.parseInt((flag
							.split("\\/"))[1])) {
						throw new IOException();
					}
				}
				inputStream = httpURLConnection.getInputStream();
				byte[] buf = new byte[1 * 1024];
				int offset = -1;
				int total = 0;
				while (length > 0 && !isInterrupted()) {
					if (task.getDownloadEntity().getStatus() != DownloadEntity.STATUS_DOWNLOADING) {
						break;
					}
					offset = inputStream.read(buf);
					if (offset == -1) {
						break;
					}
					randomAccessFile.write(buf, 0, offset);
					total += offset;
					if (isDataPack) {
						task.getDownloadEntity().setDataDownloadSize(
								task.getDownloadEntity().getDataDownloadSize()
										+ offset);
					} else {
						task.getDownloadEntity().setApkDownloadSize(
								task.getDownloadEntity().getApkDownloadSize()
										+ offset);
					}
				}
				// Success needs the stream to end after exactly the announced bytes; a break for a
				// status change or an interrupt returns false and keeps the partial file for the
				// next resume.
				if (offset == -1) {
					if (total == length && total > 0) {
						/* 下载完成 */
						if (!isDataPack) {
							setDownloadSuccess(task);
						}
						result = true;
						return true;
					}
				}
			} catch (Exception e) {
				// A failure pauses the task only when retry is off and the network is not Wi-Fi;
				// otherwise the entity is left as it was.
				if (!ShareManager.getDownloadRetry(mContext)
						&& !SystemInfoUtil.isWifiNetWork(mContext)) {
					task.getDownloadEntity().setExceptionType(1);
					setDownloadPause(task);
				}
				e.printStackTrace();
			} finally {
				// 关闭
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}
			return result;
		}
	}

	/**
	 * Percent-encodes only runs of characters above 255 and copies the rest unchanged, so
	 * separators and existing escapes stay as they are; in "a/中文.apk" only the two-character run
	 * is encoded.
	 */
	public static String encodeURL(String path, String enc)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		StringBuilder waitEncodes = new StringBuilder();
		for (int i = 0; i < path.length(); i++) {
			char ch = path.charAt(i);
			if (ch > 255) {
				waitEncodes.append(ch);
			} else {
				if (waitEncodes.length() != 0) {
					sb.append(URLEncoder.encode(waitEncodes.toString(), enc));
					waitEncodes.delete(0, waitEncodes.length());
				}
				sb.append(ch);
			}
		}
		if (waitEncodes.length() != 0) {
			sb.append(URLEncoder.encode(waitEncodes.toString(), enc));
		}
		return sb.toString();
	}
}
