/*
 * Describes one app download: the package file comes from the entity's link and a separate data
 * file from its data URL, both named by string hash codes. The task is typed APP, so the inherited
 * full path falls in the apps directory, while getFullDataPath builds the data file's path.
 */
package com.selroza.market.util.network.downloads;

import android.content.Context;

import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.normal.StringUtil;

import java.io.Serializable;

/**
 * 下载任务类
 * 
 */
public class BRTask extends FileTask implements Serializable {

	/** 序列化版本号 */
	private static final long serialVersionUID = 1L;

	private String mDataUrl = ""; //压缩文件下载链接
	
	private String mDataFileName = ""; //压缩文件名称
	
	private DownloadEntity mDownloadEntity;
	
	public BRTask(DownloadEntity downloadEntity) {
		super();
		mDownloadEntity = downloadEntity;
		mTag = downloadEntity.getFileLink();
		// getFileData must be non-null, since its hash names the data file in both branches. For
		// example, a link of "ab" hashes to 3105 and gives 3105.apk, and a negative hash gives a
		// name starting with a minus sign.
		if (StringUtil.isEmpty(downloadEntity.getFileLink())) {
			mFileName = downloadEntity.getFileData().hashCode() + ".apk";
		} else {
			mFileName = downloadEntity.getFileLink().hashCode() + ".apk";
		}
		mDataUrl = downloadEntity.getFileData();
		mDataFileName = downloadEntity.getFileData().hashCode() + "";
		setFileType(FileType.APP);
	}

	public String getDataUrl() {
		return mDataUrl;
	}

	public void setDataUrl(String dataUrl) {
		this.mDataUrl = dataUrl;
	}

	public String getDataFileName() {
		return mDataFileName;
	}

	public void setDataFileName(String dataFileName) {
		this.mDataFileName = dataFileName;
	}
	
	public DownloadEntity getDownloadEntity() {
		return mDownloadEntity;
	}

	public void setDownloadEntity(DownloadEntity downloadEntity) {
		this.mDownloadEntity = downloadEntity;
	}
	
	public String getFullDataPath(Context context){
		StringBuilder filePath = new StringBuilder();
		filePath.append(AppInfoUtil.getAppFilePath(context)).append("/27az/datas/").append(mDataFileName);
		String dataFilePath = filePath.toString();
		FileUtil.createFile(dataFilePath);
		return dataFilePath;
	}
	
}
