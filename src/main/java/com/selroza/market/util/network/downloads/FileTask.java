/*
 * Describes one file download: the tag identifies the source, the file name comes from the tag's
 * hash, and setProgress drives the status from progress. getFullPath joins the app file path, a
 * directory chosen by file type and the file name. Subclasses such as BRTask use the no-argument
 * constructor and set the tag and name themselves.
 */
package com.selroza.market.util.network.downloads;

import android.content.Context;

import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.io.FileUtil;

import java.io.Serializable;

/**
 * 下载图片任务类<br>
 * 或者是其他文件
 */
public class FileTask implements Serializable {

	/** 序列化版本号 */
	private static final long serialVersionUID = 1L;

	public enum FileType{IMAGE,AUDIO,APP}

	public enum ShowType{NONE,TEXT,BAR}
	
	public enum FileTaskStatus{NONE,WAITING,DOWNLOADING,SUCCESS,FAIL}

	protected String mTag;
	
	protected String mFileName;  

	private boolean mNeedToken = true;

	private ShowType mShowType = ShowType.NONE;

	private FileTaskStatus mFileTaskStatus = FileTaskStatus.NONE;

	private FileType mFileType = FileType.IMAGE;
	
	private int mProgress;

	/**
	 * Leaves the tag and file name null for subclasses to fill.
	 */
	public FileTask() {

	}

	public FileTask(String tag) {
		mTag = tag;
		// For example, tag "ab" gives file name 3105.
		mFileName = tag.hashCode() + "";
	}

	public boolean isNeedToken() {
		return mNeedToken;
	}

	public void setNeedToken(boolean needToken) {
		this.mNeedToken = needToken;
	}
	
	public ShowType getShowType() {
		return mShowType;
	}

	public void setShowType(ShowType showType) {
		this.mShowType = showType;
	}

	public FileTaskStatus getFileTaskStatus() {
		return mFileTaskStatus;
	}

	public void setFileTaskStatus(FileTaskStatus fileTaskStatus) {
		this.mFileTaskStatus = fileTaskStatus;
	}

	public FileType getFileType() {
		return mFileType;
	}

	public void setFileType(FileType fileType) {
		this.mFileType = fileType;
	}
	
	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		// Any value of 100 or more is stored as 100 and marks SUCCESS. Anything lower, negatives
		// included, marks DOWNLOADING, so WAITING and FAIL come only from setFileTaskStatus.
		if(progress >= 100){
			progress = 100;
			mFileTaskStatus = FileTaskStatus.SUCCESS;
		}else{
			mFileTaskStatus = FileTaskStatus.DOWNLOADING;
		}
		this.mProgress = progress;
	}
	
	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		this.mTag = tag;
	}

	public String getFileName() {
		return mFileName;
	}
	
	public String getFullPath(Context context) {
		StringBuilder filePath = new StringBuilder();
		filePath.append(AppInfoUtil.getAppFilePath(context)).append(getDirPath()).append(mFileName);
		String imagePath = filePath.toString();
		FileUtil.createFile(imagePath);
		return imagePath;
	}
	
	protected String getDirPath() {
		// Base directory, returned unchanged if no case matches.
		String dirPath = "/27az/";
		switch (mFileType) {
		case IMAGE:
			dirPath = "/27az/images/";
			break;
		case AUDIO:
			dirPath = "/27az/images/";
			break;
		case APP:
			dirPath = "/27az/apps/";
			break;
		}
		return dirPath;
	}

}
