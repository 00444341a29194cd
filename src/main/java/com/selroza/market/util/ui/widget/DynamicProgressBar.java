/*
 * Progress bar that starts hidden and reacts only to file-download broadcasts carrying an
 * ImageTask whose tag equals the one set through setImageTag. It is shown while that task is
 * waiting or downloading, and hidden for any other status.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.selroza.market.util.manager.BroadcastListener;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.FileTask;
import com.selroza.market.util.network.downloads.image.ImageTask;

public class DynamicProgressBar extends ProgressBar implements BroadcastListener {
	/**
	 * The tag starts empty, so the bar matches only tasks whose getTag() returns an empty string
	 * until a tag is set; a null task tag never matches.
	 */
	private String mTag = "";

	public DynamicProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setVisibility(View.GONE);
	}

	public DynamicProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
	}

	public DynamicProgressBar(Context context) {
		super(context);
		setVisibility(View.GONE);
	}

	public void setImageTag(String tag) {
		mTag = tag;
	}

	@Override
	public void notifyBroadcast(Message msg) {
		switch (msg.what) {
		case BroadcastManager.ACTION_FILE_DOWNLOAD:
			if (msg.obj instanceof ImageTask) {
				ImageTask progressTask = (ImageTask) msg.obj;
				if (mTag.equals(progressTask.getTag())) {
					// Both WAITING and DOWNLOADING count as in progress.
					if (progressTask.getFileTaskStatus() == FileTask.FileTaskStatus.WAITING || progressTask.getFileTaskStatus() == FileTask.FileTaskStatus.DOWNLOADING) {
						Log.e("WAITING", "WAITING");
						setVisibility(View.VISIBLE);
					} else {
						setVisibility(View.GONE);
					}
				}
			}
			break;

		default:
			break;
		}
	}

}
