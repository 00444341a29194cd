/*
 * Holds one app record parsed from a JSON object, plus helpers that read download choices out of
 * delimited lists. mFileLink, mFileData and mNetDisk use the form name#url|name#url. The name-list
 * methods keep the part before '#', and the position methods return the part after it.
 * getLocalDownloadTypes picks mFileData or mFileLink by the sign of mDataSize, and
 * getDownloadTypes joins its result with the mNetDisk names. The checked, expand, icon drawable
 * and old-version fields are never read from JSON and change only through their setters.
 */
package com.selroza.market.data.entity;

import android.graphics.drawable.Drawable;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.normal.StringUtil;

import java.io.Serializable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEntity extends BaseEntity implements Serializable{

		
	private static final long serialVersionUID = 1L;
	
	public static final int CHANA = 1; // 国产
	public static final int FANWEN = 2; // 繁文
	public static final int ENGLISH = 3;
	public static final int JAPAN = 4;
	public static final int HANWEN = 5;
	public static final int OTHER = 6;
	
	
	private long mAppId;
	private String mIcon = "";
	private String mTitle = "";
	private String mStyle = "";
	private long mSize;
	private String mLanguage = "";
	/**
	 * Read by getFileLink(int) and getFileLinkRandom, and by getLocalDownloadTypes when mDataSize
	 * is zero or negative.
	 */
	private String mFileLink = "";
	/**
	 * getLocalDownloadTypes reads this only when mDataSize is positive.
	 */
	private String mFileData = "";
	private String mPackageName = "";
	private long mDataSize;
	private int mSdkVersion;
	private int mCN = 0;
	
	
	private String mFileName = "";
	/**
	 * Split on '|' and '#' by getDownloadUrl, getDownloadTypeSize and getDownloadTypes.
	 */
	private String mNetDisk = ""; //apk download links
	private long mNetSize = 0;
	/**
	 * Filled from the Title_E key.
	 */
	private String mTitleE = "";
	private String mTypeName = "";
	/**
	 * Filled from the Author key.
	 */
	private String mAunthor = "";
	private String mCP = "";
	private long mCPId;
	private String mVersion = "";
	private String mScreenshot = "";
	private String mThumbnail = "";
	private int mLove;
	private String mExplain = "";
	private String mDataPackageInfo = "";
	private String mFileInfo = "";
	private String mContent = "";
	/**
	 * Filled from the JSON key UpateInfo.
	 */
	private String mUpdateInfo = "";
	private int mCommentSum;
	private int mOtherVersionSum;
	private int mDownSum;
	private int mVersionCode;
	
	private long mViewId;
	private long mTypeId;
	/**
	 * Starts at -1 and stays there unless the JSON carries a non-null ClassId, so a record without
	 * it reads -1 rather than 0.
	 */
	private long mClassId = -1;
	private int mType;
	/**
	 * Filled from the PostDate key.
	 */
	private String mDate = "";

	private String mOldVersion = "";

	private boolean mChecked;
	private boolean mExpand;

	private Drawable mIconDrawable;

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		this.mFileName = fileName;
	}

	public long getNetSize() {
		return mNetSize;
	}

	public void setNetSize(long netSize) {
		this.mNetSize = netSize;
	}

	public String getNetDisk() {
		return mNetDisk;
	}

	public void setNetDisk(String netDisk) {
		this.mNetDisk = netDisk;
	}

	public boolean isExpand() {
		return mExpand;
	}

	public void setExpand(boolean expand) {
		this.mExpand = expand;
	}

	public String getOldVersion() {
		return mOldVersion;
	}

	public void setOldVersion(String oldVersion) {
		mOldVersion = oldVersion;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersionCode(int versionCode) {
		mVersionCode = versionCode;
	}

	public Drawable getIconDrawable() {
		return mIconDrawable;
	}

	public void setIconDrawable(Drawable iconDrawable) {
		mIconDrawable = iconDrawable;
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
	}

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}

	/**
	 * Overrides the BaseEntity accessor, so code holding a BaseEntity reads mAppId.
	 */
	@Override
	public long getAppId() {
		return mAppId;
	}

	@Override
	public void setAppId(long appId) {
		mAppId = appId;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getStyle() {
		return mStyle;
	}

	public void setStyle(String style) {
		mStyle = style;
	}

	public long getSize() {
		// Zero or negative sizes read as 1024, and positive values pass through unchanged: 0 gives
		// 1024, -5 gives 1024, 500 gives 500.
		return mSize > 0 ? mSize : 1024; // 设置一个最小值
	}

	public void setSize(long size) {
		mSize = size;
	}

	public String getLanguage() {
		return mLanguage;
	}

	public void setLanguage(String language) {
		mLanguage = language;
	}

	public String getFileLink() {
		return mFileLink;
	}

	/**
	 * Returns the url half of the chosen segment. For "A#u1|B#u2", position 1 picks "B#u2" and
	 * returns "u2". position must be below the segment count and that segment must contain '#', or
	 * the array index throws.
	 */
	public String getFileLink(int position) {
		String[] ratio = mFileLink.split("\\|");
		String[] res = ratio[position].split("\\#");
		return res[1];
	}

	/**
	 * Picks one segment with a fresh Random and returns its url half. When
	 * StringUtil.isEmpty(mFileLink) holds, it returns "" without splitting.
	 */
	public String getFileLinkRandom() {
		if (StringUtil.isEmpty(mFileLink)) {
			return "";
		}
		String[] ratio = mFileLink.split("\\|");
		Random ra = new Random();
		// The bound is the segment count, so the index stays in 0..length-1, and a single segment
		// always gives index 0.
		int index = ra.nextInt(ratio.length);
		String[] res = ratio[index].split("\\#");
		return res[1];
	}


	public void setFileLink(String fileLink) {
		mFileLink = fileLink;
	}

	public String getFileData() {
		return mFileData;
	}

	/**
	 * Same lookup as getFileLink(int), applied to mFileData.
	 */
	public String getFileData(int position) {
		String[] ratio = mFileData.split("\\|");
		String[] res = ratio[position].split("\\#");
		return res[1];
	}


	public void setFileData(String fileData) {
		mFileData = fileData;
	}

	public long getDataSize() {
		return mDataSize;
	}

	public void setDataSize(long dataSize) {
		mDataSize = dataSize;
	}

	public int getSdkVersion() {
		return mSdkVersion;
	}

	public void setSdkVersion(int sdkVersion) {
		mSdkVersion = sdkVersion;
	}

    public int getCN() {
        return mCN;
    }

    public void setCN(int cn) {
        this.mCN = cn;
    }

	public String getTitleE() {
		return mTitleE;
	}

	public void setTitleE(String titleE) {
		mTitleE = titleE;
	}

	public String getTypeName() {
		return mTypeName;
	}

	public void setTypeName(String typeName) {
		mTypeName = typeName;
	}

	public String getAunthor() {
		return mAunthor;
	}

	public void setAunthor(String aunthor) {
		mAunthor = aunthor;
	}

	public String getCP() {
		return mCP;
	}

	public void setCP(String cp) {
		mCP = cp;
	}

	public long getCPId() {
		return mCPId;
	}

	public void setCPId(long cpid) {
		mCPId = cpid;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}

	public String getScreenshot() {
		return mScreenshot;
	}

	public void setScreenshot(String screenshot) {
		mScreenshot = screenshot;
	}

	public int getLove() {
		return mLove;
	}

	public void setLove(int love) {
		mLove = love;
	}

	public String getExplain() {
		return mExplain;
	}

	public void setExplain(String explain) {
		mExplain = explain;
	}

	public String getDataPackageInfo() {
		return mDataPackageInfo;
	}

	public void setDataPackageInfo(String dataPackageInfo) {
		mDataPackageInfo = dataPackageInfo;
	}

	public String getFileInfo() {
		return mFileInfo;
	}

	public void setFileInfo(String fileInfo) {
		mFileInfo = fileInfo;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getUpdateInfo() {
		return mUpdateInfo;
	}

	public void setUpdateInfo(String updateInfo) {
		mUpdateInfo = updateInfo;
	}

	public int getCommentSum() {
		return mCommentSum;
	}

	public void setCommentSum(int commentSum) {
		mCommentSum = commentSum;
	}

	public int getOtherVersionSum() {
		return mOtherVersionSum;
	}

	public void setOtherVersionSum(int otherVersionSum) {
		mOtherVersionSum = otherVersionSum;
	}

	public int getDownSum() {
		return mDownSum;
	}

	public void setDownSum(int downSum) {
		mDownSum = downSum;
	}

	public long getViewId() {
		return mViewId;
	}

	public void setViewId(long viewId) {
		mViewId = viewId;
	}

	public long getTypeId() {
		return mTypeId;
	}

	public void setTypeId(long typeId) {
		mTypeId = typeId;
	}

	public long getClassId() {
		return mClassId;
	}

	public void setClassId(long classId) {
		mClassId = classId;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}



    @Override
    public void parseEntity(String string) throws JSONException {
        JSONObject obj = new JSONObject(string);
        if (!obj.isNull("AppId")) {
            mAppId = obj.getLong("AppId");
        }

        if (!obj.isNull("Icon")) {
            mIcon = obj.getString("Icon");
        }

        if (!obj.isNull("Title")) {
            mTitle = obj.getString("Title");
        }

        if (!obj.isNull("Style")) {
            mStyle = obj.getString("Style");
        }

        if (!obj.isNull("Size")) {
            mSize = obj.getLong("Size");
        }

        if (!obj.isNull("Language")) {
            mLanguage = obj.getString("Language");
        }

        if (!obj.isNull("FileLink")) {
            mFileLink = obj.getString("FileLink");
        }

        if (!obj.isNull("FileData")) {
            mFileData = obj.getString("FileData");
        }

        if (!obj.isNull("DataSize")) {
            mDataSize = obj.getLong("DataSize");
        }

        if (!obj.isNull("SdkVersion")) {
            mSdkVersion = obj.getInt("SdkVersion");
        }

        if (!obj.isNull("PackageName")) {
            mPackageName = obj.getString("PackageName");
        }

		if (!obj.isNull("Thumbnail")) {
			// Uses setThumbnail, which only assigns mThumbnail.
			setThumbnail(obj.getString("Thumbnail"));
		}

		if (!obj.isNull("Title_E")) {
			mTitleE = obj.getString("Title_E");
		}

		if (!obj.isNull("TypeName")) {
			mTypeName = obj.getString("TypeName");
		}

		if (!obj.isNull("Author")) {
			mAunthor = obj.getString("Author");
		}

		if (!obj.isNull("Version")) {
			mVersion = obj.getString("Version");
		}

		if (!obj.isNull("Screenshot")) {
			mScreenshot = obj.getString("Screenshot");
		}

		if (!obj.isNull("Love")) {
			mLove = obj.getInt("Love");
		}

		if (!obj.isNull("DataPackageInfo")) {
			mDataPackageInfo = obj.getString("DataPackageInfo");
		}

		if (!obj.isNull("Explain")) {
			mExplain = obj.getString("Explain");
		}

		if (!obj.isNull("FileInfo")) {
			mFileInfo = obj.getString("FileInfo");
		}

		if (!obj.isNull("UpateInfo")) {
			mUpdateInfo = obj.getString("UpateInfo");
		}

		if (!obj.isNull("CommentSum")) {
			mCommentSum = obj.getInt("CommentSum");
		}

		if (!obj.isNull("OtherVersionSum")) {
			mOtherVersionSum = obj.getInt("OtherVersionSum");
		}

		if (!obj.isNull("Content")) {
			mContent = obj.getString("Content");
		}

		if (!obj.isNull("DownSum")) {
			mDownSum = obj.getInt("DownSum");
		}
		
		if (!obj.isNull("CP")) {
			mCP = obj.getString("CP");
		}
		
		if (!obj.isNull("CPId")) {
			mCPId = obj.getLong("CPId");
		}
		
		if (!obj.isNull("VersionCode")) {
			mVersionCode = obj.getInt("VersionCode");
		}
		
		if (!obj.isNull("ViewId")) {
			mViewId = obj.getLong("ViewId");
		}
		
		if (!obj.isNull("TypeId")) {
			mTypeId = obj.getLong("TypeId");
		}
		
		if (!obj.isNull("ClassId")) {
			// Replaces the -1 default.
			mClassId = obj.getLong("ClassId");
		}
		
		if (!obj.isNull("Type")) {
			mType = obj.getInt("Type");
		}

        if (!obj.isNull("CN")) {
            mCN = obj.getInt("CN");
        }
		
		if (!obj.isNull("PostDate")) {
			mDate = obj.getString("PostDate");
		}

		if (!obj.isNull("FileName")) {
			mFileName = obj.getString("FileName");
		}

		if (!obj.isNull("NetDisk")) {
			mNetDisk = obj.getString("NetDisk");
		}

		if (!obj.isNull("NetSize")) {
			mNetSize = obj.getLong("NetSize");
		}

    }

	/**
	 * Returns the url half of the position-th mNetDisk segment: "X#a|Y#b" with position 0 gives
	 * "a". These positions match the first getDownloadTypeSize() names returned by
	 * getDownloadTypes.
	 */
	public String getDownloadUrl(int position) {
		String[] ratio = mNetDisk.split("\\|");
		String[] res = ratio[position].split("\\#");
		return res[1];
	}

	/**
	 * Counts only mNetDisk segments, not the local names that getDownloadTypes appends: "X#a|Y#b"
	 * gives 2.
	 */
	public int getDownloadTypeSize() {
		if (StringUtil.isEmpty(mNetDisk)) {
			return 0;
		}
		String[] ratio = mNetDisk.split("\\|");
		return ratio.length;
	}

	/**
	 * With mNetDisk "X#a|Y#b" and local names ["L"], the result is ["X","Y","L"]. With an empty
	 * mNetDisk, the local array is returned as is, and it may be null.
	 */
	public String[] getDownloadTypes() {
		String[] names;
		if (!StringUtil.isEmpty(mNetDisk)) {
			String[] local = getLocalDownloadTypes();
			String[] ratio = mNetDisk.split("\\|");
			// The array is sized for both lists only when local names exist, so no null slots
			// remain at the end.
			if (local != null) {
				names = new String[ratio.length + local.length];
			} else {
				names = new String[ratio.length];
			}
			for (int i = 0; i < ratio.length; i++) {
				String[] res = ratio[i].split("\\#");
				names[i] = res[0];
			}
			if (local != null) {
				for (int i = 0; i < local.length; i++) {
					// Local names start right after the net-disk names, at index ratio.length.
					names[ratio.length + i] = local[i];
				}
			}
		} else {
			names = getLocalDownloadTypes();
		}
		return names;
    }

	/**
	 * A positive mDataSize with a non-empty mFileData selects mFileData, and a non-positive
	 * mDataSize with a non-empty mFileLink selects mFileLink. With mDataSize 10 and an empty
	 * mFileData, it does not fall back to mFileLink; it goes to the third check on string as first
	 * initialized.
	 */
	public String[] getLocalDownloadTypes() {
		String string = "";
		if (mDataSize > 0 && !StringUtil.isEmpty(mFileData)) {
			string = mFileData;
		} else if (mDataSize <= 0 && !StringUtil.isEmpty(mFileLink)) {
			string = mFileLink;
		} else if (StringUtil.isEmpty(string)) {
			return null;
		}

		String[] ratio = string.split("\\|");
		String[] names = new String[ratio.length];
		for (int i = 0; i < ratio.length; i++) {
			String[] res = ratio[i].split("\\#");
			// Keeps the part before '#': "A#u1|B#u2" gives ["A","B"].
			names[i] = res[0];
		}
		return names;
	}


}
