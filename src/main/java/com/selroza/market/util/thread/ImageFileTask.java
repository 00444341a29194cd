/*
 * Worker loop that turns queued image files into thumbnails and hands each one to a callback.
 * addTask stores an ImageTask in an OrderSet keyed by its tag and wakes the worker; taskExecute
 * keeps polling until the thread is interrupted. The queue is only touched in synchronized methods
 * that lock the task instance, while decoding and the callback run outside the lock.
 */
package com.selroza.market.util.thread;

import android.content.Context;
import android.graphics.Bitmap;

import com.selroza.market.util.collection.OrderSet;
import com.selroza.market.util.io.BitmapUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.network.downloads.image.ImageTask;

public class ImageFileTask extends AsyncTask {
	
	private Context mContext;
	private OrderSet<String, ImageTask> mOrderSet = new OrderSet<String, ImageTask>();
	/**
	 * Passed to the callback unchanged, so the receiver can tell which mode the task ran in.
	 */
	private boolean mDownload = true;
	private BitmapCallback mBitmapCallback;
	
	public interface BitmapCallback {
		public void onBitmapComplete(boolean download,ImageTask imageTask, Bitmap bitmap);
	}
	
	
	
	public ImageFileTask(Context context){
		this.mContext = context;
	}
	
	public void setDownload(boolean download){
		mDownload = download;
	}
	
	public void setBitmapCallback(BitmapCallback bitmapCallback) {
		mBitmapCallback = bitmapCallback;
	}

	
	@Override
	protected void taskExecute(){
		while(!Thread.interrupted()){
			ImageTask  imageTask = poll();
			
			if(imageTask != null){
				
				
				Bitmap bm = null;
				
				// When FileUtil.isEmptyFile reports the file empty, bm stays null and the callback
				// still receives that null.
				if(!FileUtil.isEmptyFile(imageTask.getFullPath(mContext))){
					
					bm = BitmapUtil.getEqualRatioThumbnailBitmap(imageTask.getFullPath(mContext), imageTask.getThumbnailWidth(), imageTask.getThumbnailHeight());
					
					// landscape images are turned upright when the task asks for it
					if(bm!=null && imageTask.isRotate() && bm.getWidth()>bm.getHeight()){
						// Turning by -90 degrees makes an 800x600 thumbnail 600x800; the source
						// bitmap is recycled once the rotated copy exists.
						Bitmap rotateBitmap = BitmapUtil.rotateBitmap(bm, -90);
						bm.recycle();
						bm = rotateBitmap;
					}
				}
				
				// No callback is made once isInterrupted() reports true.
				if(mBitmapCallback != null && !isInterrupted()){
					mBitmapCallback.onBitmapComplete(mDownload,imageTask, bm);
				}
			}
			
		}
	}
	
	private synchronized void offer(ImageTask imageTask){
		mOrderSet.offer(imageTask.getTag(), imageTask);
	}
	
	// blocks until addTask() signals new work; returns null after waking up
	private synchronized ImageTask poll(){
		ImageTask imageTask = mOrderSet.poll();
		if(imageTask == null){
			try {
				this.wait();
			}catch (InterruptedException e) {
				e.printStackTrace();
				// Re-setting the flag makes the Thread.interrupted() check in taskExecute end the
				// loop.
				Thread.currentThread().interrupt();
			}
		}
		return imageTask;
	}
	
	private synchronized boolean isEmpty(){
		return mOrderSet.size() <= 0;
	}
	
	public synchronized void addTask(ImageTask imageTask){
		offer(imageTask);
		if(!isEmpty()){
			// Wakes a worker blocked in poll; the null it returns sends the loop round to poll
			// again and pick up the new task.
			this.notifyAll();
		}
	}
}
