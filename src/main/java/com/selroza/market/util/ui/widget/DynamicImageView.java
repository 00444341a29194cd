/*
 * Image view that loads its bitmap through ImageManager using an ImageTask built from the view's
 * stored settings, and refreshes when broadcasts report on that same task. The setters only store
 * options, which take effect on the next requestImage call, where they are all copied onto a new
 * task. The last task is kept so onDraw can fetch the image again from memory when the shown
 * bitmap has been recycled, and so notifyBroadcast can match incoming tasks with equals.
 * Broadcasts reach it only through the BroadcastListener interface, and the view never registers
 * itself.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selroza.market.R;
import com.selroza.market.util.UtilConstants;
import com.selroza.market.util.manager.BroadcastListener;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.FileTask;
import com.selroza.market.util.network.downloads.image.ImageManager;
import com.selroza.market.util.network.downloads.image.ImageTask;
import com.selroza.market.util.normal.StringUtil;

public class DynamicImageView extends ImageView implements BroadcastListener {
    /**
     * Static, so this bitmap is shared by every instance; recycling it on detach affects all of
     * them.
     */
    private static Bitmap mBitmapProgress;
    private Paint mPaint = new Paint();
    private Context mContext;
    /**
     * Last task requested. It is null until the first request and again after setImageBitmapNull,
     * which turns off both the recycled-bitmap refetch and broadcast matching.
     */
    private ImageTask mImageTask;
    // 原始大图
    private Bitmap mSrcBitmap;
    private float mProgressTextSize;
    private boolean mNeedToken = true;
    // 封面的绘制方式
    private FileTask.ShowType mShowType = FileTask.ShowType.NONE;
    private ImageTask.GetType mGetType = ImageTask.GetType.INTERNET;
    private ImageTask.ImageType mImageType = ImageTask.ImageType.NORMAL;
    /**
     * Defaults to false and is copied onto each new task; getImage always forces false on its
     * copy.
     */
    private boolean mReload = false;
    private float mAngle = UtilConstants.CIRCULAR_BEAD_IMAGE_ANGLE;
    private float mThumbnailWidth = UtilConstants.THUBNAILIMAGE_MAX_WIDTH;
    private float mThumbnailHeight = UtilConstants.THUBNAILIMAGE_MAX_HEIGHT;
    private int mFixWidth;
    private boolean mRotate;

    public Bitmap getSrcBitmap() {
        return mSrcBitmap;
    }

    public boolean isNeedToken() {
        return mNeedToken;
    }

    public void setNeedToken(boolean needToken) {
        this.mNeedToken = needToken;
    }

    public int getFixWidth() {
        return mFixWidth;
    }

    public void setFixWidth(int fixWidth) {
        mFixWidth = fixWidth;
    }

    public void setShowType(FileTask.ShowType showType) {
        this.mShowType = showType;
    }

    public void setGetType(ImageTask.GetType getType) {
        this.mGetType = getType;
    }

    public void setImageType(ImageTask.ImageType imageType) {
        this.mImageType = imageType;
    }

    public void setReload(boolean reload) {
        this.mReload = reload;
    }

    public void setAngle(float angle) {
        this.mAngle = angle;
    }

    public void setThumbnailWidth(float thumbnailWidth) {
        this.mThumbnailWidth = thumbnailWidth;
    }

    public void setThumbnailHeight(float thumbnailHeight) {
        this.mThumbnailHeight = thumbnailHeight;
    }

    public void setRotate(boolean rotate) {
        this.mRotate = rotate;
    }

    public DynamicImageView(Context context) {
        this(context, null);
    }

    public DynamicImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        // The dimension resource is read once, in pixels, and used as the paint's text size.
        mProgressTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.size10);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mPaint.setTextSize(mProgressTextSize);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mBitmapProgress != null && !mBitmapProgress.isRecycled()) {
            mBitmapProgress.recycle();
        }
    }

    /**
     * 更新图片
     */
    public void requestImage(String url) {
        // A null or empty url is ignored, leaving the current bitmap and task untouched.
        if (!StringUtil.isEmpty(url)) {
            ImageTask task = new ImageTask(url);
            requestImage(task);
        }
    }

    public void requestImage(String path, String imageName) {
        if (!StringUtil.isEmpty(path)) {
            ImageTask task = new ImageTask(path, imageName);
            // FILE is stored in mGetType, so a later requestImage(url) on this view also uses FILE
            // unless setGetType is called again.
            mGetType = ImageTask.GetType.FILE;
            requestImage(task);
        }
    }

    /**
     * Copies every stored option onto the task, shows whatever bitmap ImageManager returns at
     * once, and keeps the task for later broadcast matching.
     */
    private void requestImage(ImageTask task) {
        if (task != null) {
            task.setGetType(mGetType);
            task.setReload(mReload);
            task.setAngle(mAngle);
            task.setThumbnailWidth(mThumbnailWidth);
            task.setThumbnailHeight(mThumbnailHeight);
            task.setImageType(mImageType);
            task.setShowType(mShowType);
            task.setNeedToken(mNeedToken);
            task.setFixWidth(mFixWidth);
            task.setRotate(mRotate);
            mImageTask = task;
            mSrcBitmap = ImageManager.requestImage(mContext, task);
            setImageBitmap(mSrcBitmap);
        }
    }

    /**
     * Clears the task as well, so later broadcasts for the old task no longer reload or update
     * this view.
     */
    public void setImageBitmapNull() {
        mImageTask = null;
        mSrcBitmap = null;
        setImageBitmap(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn. If a task is known, the image is fetched again from
        // RAM, and drawing is skipped when the result is still recycled or when there is no task.
        if (mSrcBitmap != null && mSrcBitmap.isRecycled()) {
            if (mImageTask != null) {
                getImage();
                if (mSrcBitmap != null && mSrcBitmap.isRecycled()) {
                    return;
                }
            } else {
                return;
            }
        }
        // Exceptions from ImageView drawing are printed and swallowed, so the rest of onDraw still
        // runs.
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mShowType == FileTask.ShowType.NONE) {

        }
    }


    /**
     * Requires mImageTask to be non-null. It works on a copy so the stored task keeps its own
     * GetType and reload flag, while the copy asks only for the in-memory image without reloading.
     */
    private void getImage() {
        ImageTask task = mImageTask.copy();
        task.setGetType(ImageTask.GetType.RAM);
        task.setReload(false);
        mSrcBitmap = ImageManager.requestImage(mContext, task);
        setImageBitmap(mSrcBitmap);
    }

    @Override
    public void notifyBroadcast(Message msg) {
        switch (msg.what) {
            // Completion broadcast: reloads from RAM only when the finished task equals the one
            // this view last requested.
            case BroadcastManager.ACTION_IMAGE_REQUEST:
                ImageTask imageTask = (ImageTask) msg.obj;
                if (mImageTask != null && mImageTask.equals(imageTask)) {
                    getImage();
                }
                break;
            case BroadcastManager.ACTION_FILE_DOWNLOAD:
                // Progress broadcast: non-image payloads are ignored, and a matching task gets its
                // progress and status copied onto the stored task before a redraw.
                if (msg.obj instanceof ImageTask) {
                    ImageTask progressTask = (ImageTask) msg.obj;
                    if (mImageTask != null && mImageTask.equals(progressTask)) {
                        mImageTask.setProgress(progressTask.getProgress());
                        mImageTask.setFileTaskStatus(progressTask.getFileTaskStatus());
                        invalidate();
                    }
                }
                break;
        }
    }

}
