/*
 * Serves bitmaps to screens along one path. requestImage first checks the memory cache and, on a
 * miss, queues the task on a file-reading thread. When that thread decodes a bitmap,
 * onBitmapComplete caches it and sends broadcast 1, and the screen then asks again with RAM. If
 * the file yields no bitmap, an internet task goes to FileDownloadManager. The file-download
 * broadcast then sends successful image downloads to a second reader, which only reads the file.
 */
package com.selroza.market.util.network.downloads.image;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;

import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.manager.BroadcastListener;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.FileDownloadManager;
import com.selroza.market.util.network.downloads.FileTask;
import com.selroza.market.util.thread.ImageFileTask;

/**
 * 图片管理：内存缓存、读取缓存文件、下载。
 * 单例，在主线程创建（广播的Handler绑定创建它的线程）。
 */
public class ImageManager implements BroadcastListener, ImageFileTask.BitmapCallback {

	private static ImageManager mImageManager;

	private Context mContext;

	/** 以任务的tag（图片地址）为键 */
	private BitmapCache<String> mBitmapCache;

	/** 读取缓存文件，文件为空时下载 */
	private ImageFileTask mImageFileTask;

	/** 下载成功后再读取一次，不再下载 */
	private ImageFileTask mDownloadedFileTask;

	private BroadcastManager mBroadcastManager;

	private ImageManager(Context context) {
		// The application context is used because the singleton outlives whichever activity first
		// calls it.
		mContext = context.getApplicationContext();
		mBitmapCache = new BitmapCache<String>(mContext);
		mImageFileTask = new ImageFileTask(mContext);
		// The callback is set before start, so every decode the thread finishes reaches
		// onBitmapComplete.
		mImageFileTask.setBitmapCallback(this);
		mImageFileTask.start();
		mDownloadedFileTask = new ImageFileTask(mContext);
		mDownloadedFileTask.setDownload(false);
		mDownloadedFileTask.setBitmapCallback(this);
		mDownloadedFileTask.start();
		// 2为文件下载的广播
		mBroadcastManager = new BroadcastManager(mContext, new int[] { BroadcastManager.ACTION_FILE_DOWNLOAD });
		mBroadcastManager.setBroadcastListener(this);
	}

	/**
	 * Synchronized so that two first calls on different threads cannot each build an instance and
	 * start two more reader threads.
	 */
	private synchronized static ImageManager getInstance(Context context) {
		if (mImageManager == null)
			mImageManager = new ImageManager(context);
		return mImageManager;
	}

	/**
	 * RAM只从内存缓存取。其他方式：缓存中有就返回；没有则交给读文件线程并返回null，
	 * 读到图片后发广播1，界面再以RAM方式取
	 */
	public static Bitmap requestImage(Context context, ImageTask task) {
		ImageManager manager = getInstance(context);
		// The tag is the cache key, so tasks for the same address share one cached bitmap.
		Bitmap bitmap = manager.mBitmapCache.getValue(task.getTag());
		// A RAM request that misses returns null without queuing, so the re-request made after
		// broadcast 1 never queues the file read again.
		if (bitmap == null && task.getGetType() != ImageTask.GetType.RAM) {
			manager.mImageFileTask.addTask(task);
		}
		return bitmap;
	}

	/**
	 * 在读文件线程中调用
	 */
	@Override
	public void onBitmapComplete(boolean download, ImageTask imageTask, Bitmap bitmap) {
		if (bitmap != null) {
			putBitmap(imageTask.getTag(), bitmap);
			Intent action = new Intent(BroadcastManager.getFullAction(mContext, BroadcastManager.ACTION_IMAGE_REQUEST));
			action.putExtra(BroadcastManager.EXTRA_OBJECT, imageTask);
			// Sent from the reader thread. The task rides along as the extra so a receiver can
			// tell which image is now cached.
			mContext.sendBroadcast(action);
		} else if (download && imageTask.getGetType() == ImageTask.GetType.INTERNET
				&& !ShareManager.getNDisplayImage(mContext)) {
			// 不显示图片的设置打开时不从网络下载。传入任务本身，进度广播才能对应到界面
			FileDownloadManager.requestDownloadFile(mContext, imageTask);
		}
	}

	/**
	 * BitmapCache's budget is two bytes a screen pixel, and an entry larger than that is evicted as
	 * soon as it is put. Such a bitmap is scaled down until it stays for the RAM read that follows
	 * broadcast 1.
	 */
	private synchronized void putBitmap(String tag, Bitmap bitmap) {
		// Synchronized because both reader threads call onBitmapComplete; without it, one thread's
		// put could land between the other's put and its containKey check.
		Bitmap cached = bitmap;
		float scale = 1f;
		mBitmapCache.put(tag, cached);
		while (!mBitmapCache.containKey(tag) && cached.getWidth() > 1 && cached.getHeight() > 1) {
			// Each pass rescales from the original, not from the previous copy. For example,
			// 1000×1000 tries 700×700, then 490×490, with each step keeping about half the bytes.
			// The loop stops at a width or height of 1 even if the copy is still rejected.
			scale *= 0.7f;
			cached = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
					Math.max(1, (int) (bitmap.getHeight() * scale)), true);
			mBitmapCache.put(tag, cached);
		}
	}

	/**
	 * 下载成功的图片再读取一次
	 */
	@Override
	public void notifyBroadcast(Message msg) {
		switch (msg.what) {
		case BroadcastManager.ACTION_FILE_DOWNLOAD:
			// Other file downloads share this action; the instanceof test skips them, and only
			// image tasks that reached SUCCESS are read again.
			if (msg.obj instanceof ImageTask) {
				ImageTask imageTask = (ImageTask) msg.obj;
				if (imageTask.getFileTaskStatus() == FileTask.FileTaskStatus.SUCCESS) {
					mDownloadedFileTask.addTask(imageTask);
				}
			}
			break;
		}
	}
}
