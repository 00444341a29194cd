/*
 * Describes one image load as a file task with extra settings: where the image comes from (memory,
 * file or network), its shape, thumbnail bounds, corner angle, fixed width and a rotate flag. The
 * two-string constructor marks the task as local, and getFullPath then returns the tag itself as
 * the path instead of the one the parent class builds. Tasks count as equal when their tags match,
 * and copy() duplicates one field by field.
 */
package com.selroza.market.util.network.downloads.image;

import android.content.Context;

import com.selroza.market.util.UtilConstants;
import com.selroza.market.util.network.downloads.FileTask;

import java.io.Serializable;

public class ImageTask extends FileTask implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Where the image is fetched from. New tasks start at INTERNET, and the two-string constructor
     * switches them to FILE.
     */
    public static enum GetType {
        RAM, FILE, INTERNET;
    };

    /**
     * Shape to produce; tasks start as NORMAL.
     */
    public static enum ImageType {
        NORMAL, ROUND,FIXWIDTH;
    }

    /** 获取方式 */
    private GetType mGetType = GetType.INTERNET;

    /** 图片规格 */
    private ImageType mImageType = ImageType.NORMAL; 
    
    
    private int mFixWidth;
    
    /** 是否重新下载 */
    private boolean mReload = false;

    /** 是否从本地读取 */
    private boolean mLocal = false;

    /** 缩略图宽度 */
    private float mThumbnailWidth = UtilConstants.THUBNAILIMAGE_MAX_WIDTH;

    private float mThumbnailHeight = UtilConstants.THUBNAILIMAGE_MAX_HEIGHT;
    
    /** 图片变化角度 */
    private float mAngle = UtilConstants.CIRCULAR_BEAD_IMAGE_ANGLE;
    
    private boolean mRotate;
    
    public boolean isRotate() {
		return mRotate;
	}

	public void setRotate(boolean rotate) {
		this.mRotate = rotate;
	}

	public ImageTask() {
        super();
    }

    public ImageTask(String url) {
        super(url);
    }

    /**
     * Builds a task for an image already on the device: the tag holds its path, and the file name
     * comes from the tag rather than from the second argument.
     */
    public ImageTask(String tag, String fileName) {
        mTag = tag;
        // The tag's hash code as decimal text, so equal tags always give the same name; a negative
        // hash keeps its minus sign.
        mFileName = tag.hashCode() + "";
        mGetType = GetType.FILE;
        mLocal = true;
    }

    public GetType getGetType() {
        return mGetType;
    }

    public void setGetType(GetType getType) {
        mGetType = getType;
    }

	public int getFixWidth() {
		return mFixWidth;
	}

	public void setFixWidth(int fixWidth) {
		this.mFixWidth = fixWidth;
	}

    public ImageType getImageType() {
        return mImageType;
    }

    public void setImageType(ImageType imageType) {
        mImageType = imageType;
    }

    public boolean isReload() {
        return mReload;
    }

    public void setReload(boolean reload) {
        mReload = reload;
    }

    public float getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public void setThumbnailWidth(float thumbnailWidth) {
        mThumbnailWidth = thumbnailWidth;
    }

    public float getThumbnailHeight() {
        return mThumbnailHeight;
    }

    public void setThumbnailHeight(float thumbnailHeight) {
        mThumbnailHeight = thumbnailHeight;
    }

    public float getAngle() {
        return mAngle;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    @Override
    public String getFullPath(Context context) {
        // A local task's tag is already a full path, so the parent's path building is skipped.
        return mLocal ? mTag : super.getFullPath(context);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (null != o && o instanceof ImageTask) {
            ImageTask task = (ImageTask) o;
            // Only tags are compared, so two tasks for the same tag but a different shape, size or
            // angle still count as equal, for example in List.contains or List.remove.
            equal = task.getTag().equals(mTag);
        }
        return equal;
    }

    /**
     * Builds a new task through the no-argument constructor and copies the listed fields through
     * their setters, with the file name and local flag that its full path is built from. The
     * status is copied after the progress, which would otherwise reset it.
     */
    public ImageTask copy() {
        ImageTask task = new ImageTask();
        task.setTag(getTag());
        task.mFileName = mFileName;
        task.mLocal = mLocal;
        task.setAngle(getAngle());
        task.setProgress(getProgress());
        task.setFileTaskStatus(getFileTaskStatus());
        task.setFileType(getFileType());
        task.setGetType(getGetType());
        task.setReload(isReload());
        task.setThumbnailHeight(getThumbnailHeight());
        task.setThumbnailWidth(getThumbnailWidth());
        task.setImageType(getImageType());
        task.setNeedToken(isNeedToken());
        task.setShowType(getShowType());
        task.setFixWidth(getFixWidth());
        task.setRotate(isRotate());
        return task;
    }
}
