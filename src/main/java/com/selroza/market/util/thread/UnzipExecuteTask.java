/*
 * A worker thread takes download tasks from a queue and extracts each one's data archive under the
 * storage root, tracking progress on the task's DownloadEntity. addTask appends a task and wakes
 * the worker, and poll blocks while the queue is empty. Success saves the entity and broadcasts
 * it. Failure marks the entity as errored and cancelled, then saves it. A cancel or interrupt
 * stops mid-archive and keeps the files already written.
 */
package com.selroza.market.util.thread;

import android.content.Context;
import android.content.Intent;

import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.BRTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * 解压数据包的线程，按加入的顺序逐个解压到存储盘根目录（数据包里带有自己的目录）。
 * 数据包文件保留。
 */
public class UnzipExecuteTask extends AsyncTask {

	private Context mContext;
	/** 先进先出；无安装包的任务tag都为空，不能按tag排队 */
	private LinkedList<BRTask> mTasks = new LinkedList<BRTask>();

	public UnzipExecuteTask(Context context) {
		mContext = context;
	}

	@Override
	protected void taskExecute() {
		while (!isInterrupted()) {
			// poll returns null after any wake that finds the queue empty, and the loop then
			// re-checks the interrupt flag; interruption is the only way out.
			BRTask task = poll();
			if (task != null) {
				unzip(task);
			}
		}
	}

	private void unzip(BRTask task) {
		final DownloadEntity entity = task.getDownloadEntity();
		// All three values are reset, so a retry after an error starts with zero progress and no
		// error mark. The cancel flag is not reset here.
		entity.setZipStatus(DownloadEntity.ZIP_STATUS_ZIPING);
		entity.setZipException(false);
		entity.setZipSize(0);
		// getAppFilePath ends without a slash, and entry names are appended as they are, so
		// "dir/a.dat" becomes root + "/dir/a.dat".
		String dirPath = AppInfoUtil.getAppFilePath(mContext) + "/";
		InputStream in = null;
		ZipInputStream zipIn = null;
		try {
			// 解压进度按读过的压缩字节计，读完整个文件即为100%
			in = new FilterInputStream(new FileInputStream(task.getFullDataPath(mContext))) {
				@Override
				public int read() throws IOException {
					int b = super.read();
					if (b != -1) {
						entity.addZipSize(1);
					}
					return b;
				}

				@Override
				public int read(byte[] buffer, int offset, int count) throws IOException {
					int length = super.read(buffer, offset, count);
					if (length > 0) {
						entity.addZipSize(length);
					}
					return length;
				}
			};
			zipIn = new ZipInputStream(in);
			byte[] buf = new byte[8 * 1024];
			boolean empty = true;
			ZipEntry zipEntry;
			while ((zipEntry = zipIn.getNextEntry()) != null) {
				empty = false;
				// Cancel is checked between entries and between buffer writes, so it takes effect
				// within one 8 KB chunk.
				if (isCancel(entity)) {
					// Returns without saving or broadcasting; the finally block still closes the
					// streams.
					return;
				}
				String path = dirPath + zipEntry.getName();
				if (zipEntry.isDirectory()) {
					new File(path).mkdirs();
					continue;
				}
				// createFile makes the parent directories, so archives without directory entries
				// still extract. A file that already exists at the path is overwritten.
				OutputStream out = new FileOutputStream(FileUtil.createFile(path));
				try {
					int length;
					while ((length = zipIn.read(buf)) != -1) {
						if (isCancel(entity)) {
							return;
						}
						out.write(buf, 0, length);
					}
				} finally {
					// Closes the output even when a cancel returns in the middle of the copy.
					out.close();
				}
			}
			// ZipInputStream returns no entry at all for a file that is not a zip archive
			if (empty) {
				throw new ZipException();
			}
			// the central directory at the end is read too, so the count reaches the file size
			while (in.read(buf) != -1) {
			}
			entity.setZipStatus(DownloadEntity.ZIP_STATUS_SUCCESS);
			DownloadSet.updateDownload(mContext, entity);
			Intent action = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_UNZIP_SUCCESS));
			action.putExtra(BroadcastManager.EXTRA_OBJECT, entity);
			mContext.sendBroadcast(action);
		} catch (Exception e) {
			e.printStackTrace();
			// 解压异常：显示异常，点击可重新解压
			entity.setZipException(true);
			// Because unzip never clears the cancel flag, a retry must clear it before queuing
			// again; otherwise extraction would stop at the first entry.
			entity.setCancelZip(true);
			DownloadSet.updateDownload(mContext, entity);
		} finally {
			try {
				// Closing the ZipInputStream also closes the counting stream it wraps, so in is
				// closed directly only when the ZipInputStream was never built.
				if (zipIn != null) {
					zipIn.close();
				} else if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 取消解压或线程被中断时停止，不改变状态
	 */
	private boolean isCancel(DownloadEntity entity) {
		return entity.isCancelZip() || isInterrupted();
	}

	/**
	 * Waits at most once and returns what was polled before waiting, so a wake returns null and
	 * the caller polls again. This also absorbs spurious wakeups.
	 */
	private synchronized BRTask poll() {
		BRTask task = mTasks.poll();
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

	public synchronized void addTask(BRTask task) {
		mTasks.offer(task);
		// Called under the same lock that poll waits on, as Object.notifyAll requires.
		notifyAll();
	}
}
