/*
 * Keeps one app's download, unzip and install state on top of AppEntity: flags, status codes and
 * byte counters for the apk part and the data part. Most members only store and return values.
 * getDownloadSize sums the two download counters, and addZipSize grows the unzip counter.
 * compareTo gives the natural sort order: uninstalled before installed, then a successful download
 * ahead of an unfinished one, then the newest timestamp first.
 */
package com.selroza.market.data.entity;

import java.io.Serializable;

/**
 * 游戏下载信息
 *
 */
public class DownloadEntity extends AppEntity implements Serializable, Comparable<DownloadEntity> {

	private static final long serialVersionUID = 1L;

	// 下载中
	public static final int STATUS_DOWNLOADING = 0;
	// 暂停
	public static final int STATUS_PAUSE = 1;
	// 下载成功
	public static final int STATUS_SUCCESS = 2;

	private boolean mInstalled = false;
	private boolean mDownloading = false;
	private long mTimestamp = 0;
	private boolean mCancelZip = false;
	private long mApkDownloadSize;
	
	/**
	 * Holds a STATUS_ value. The int default 0 equals STATUS_DOWNLOADING, so a new record reads as
	 * downloading until setStatus is called.
	 */
	private int mStatus;
	private boolean mZipException;
	private long mZipSize;
	// 本次下载开始的时候已经下载的大小
	private long mDownloadBeforeSize;
	// 本次解压开始的时候已经解压的大小
	private long mZipBeforeSize;
	
	private long mDataDownloadSize;
	private int mExceptionType;

	public static final int ZIP_STATUS_ZIPING = 0;
	public static final int ZIP_STATUS_SUCCESS = 1;
	private int mZipStatus;
	private int mInstallStatus;

	public int getInstallStatus() {
		return mInstallStatus;
	}

	public void setInstallStatus(int installStatus) {
		this.mInstallStatus = installStatus;
	}

	public int getExceptionType() {
		return mExceptionType;
	}

	public void setExceptionType(int exceptionType) {
		this.mExceptionType = exceptionType;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	public void setDownloading(boolean downloading) {
		this.mDownloading = downloading;
	}

	public boolean isInstalled() {
		return mInstalled;
	}

	public void setInstalled(boolean installed) {
		this.mInstalled = installed;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(long timestamp) {
		this.mTimestamp = timestamp;
	}

	public boolean isCancelZip() {
		return mCancelZip;
	}

	public void setCancelZip(boolean cancelZip) {
		this.mCancelZip = cancelZip;
	}

	public int getStatus() {
		return mStatus;
	}

	public void setStatus(int status) {
		this.mStatus = status;
	}

	public long getDataDownloadSize() {
		return mDataDownloadSize;
	}

	public void setDataDownloadSize(long dataDownloadSize) {
		this.mDataDownloadSize = dataDownloadSize;
	}

	public long getApkDownloadSize() {
		return mApkDownloadSize;
	}

	public void setApkDownloadSize(long apkDownloadSize) {
		this.mApkDownloadSize = apkDownloadSize;
	}

	/**
	 * Example: 3,000,000 apk bytes plus 12,000,000 data bytes gives 15,000,000.
	 */
	public long getDownloadSize() {
		return mApkDownloadSize + mDataDownloadSize;
	}
	
	public boolean isZipException() {
		return mZipException;
	}

	public void setZipException(boolean zipException) {
		this.mZipException = zipException;
	}

	public int getZipStatus() {
		return mZipStatus;
	}

	public void setZipStatus(int zipStatus) {
		this.mZipStatus = zipStatus;
	}

	public long getZipSize() {
		return mZipSize;
	}

	/**
	 * Adds to the running total instead of replacing it; use setZipSize to reset it.
	 */
	public void addZipSize(long size) {
		this.mZipSize += size;
	}

	public void setZipSize(long zipSize) {
		this.mZipSize = zipSize;
	}

	public long getDownloadBeforeSize() {
		return mDownloadBeforeSize;
	}

	public void setDownloadBeforeSize(long downloadBeforeSize) {
		this.mDownloadBeforeSize = downloadBeforeSize;
	}

	public long getZipBeforeSize() {
		return mZipBeforeSize;
	}

	public void setZipBeforeSize(long zipBeforeSize) {
		this.mZipBeforeSize = zipBeforeSize;
	}

	/**
	 * A negative result puts this record first. Tests run in priority order, so installation
	 * outranks status and status outranks time. The success branches fire only when the two
	 * statuses differ and the higher one is STATUS_SUCCESS, so downloading against paused falls
	 * through to the timestamps.
	 */
	@Override
	public int compareTo(DownloadEntity another) {
		int result = -1;
		// Example: both records are uninstalled, this status is 2 and the other is 0, so 2 - 0 > 0
		// with status success gives -1 and this record sorts first.
		if (!mInstalled && another.isInstalled()) {
			// 未安装的排在已安装的前面
			result = -1;
		} else if (mInstalled && !another.isInstalled()) {
			// 已安装的排在未安装的后面
			result = 1;
		} else if (mStatus - another.getStatus() > 0 && mStatus == DownloadEntity.STATUS_SUCCESS) {
			// 下载成功的排在前面
			result = -1;
		} else if (mStatus - another.getStatus() < 0 && another.getStatus() == DownloadEntity.STATUS_SUCCESS) {
			// 下载成功的排在前面
			result = 1;
		} else if (mTimestamp - another.getTimestamp() > 0) {
			// 时间较新的排在前面
			result = -1;
		} else if (mTimestamp - another.getTimestamp() < 0) {
			// 时间较新的排在前面
			result = 1;
		} else {
			result = 0;
		}
		return result;
	}
}
