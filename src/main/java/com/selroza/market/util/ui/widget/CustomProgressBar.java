/*
 * Draws a two-part download as stacked bars. For example, passing 30 and 50 puts the first bar at
 * 30 and the secondary at 80, so the apk part shows as the band between them.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 横向进度条：一次下载的两部分（数据包和安装包）同时显示。
 * Progress is the first part, secondary progress the sum of both; ProgressBar keeps both within
 * 0..max.
 */
public class CustomProgressBar extends ProgressBar {

	public CustomProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	/**
	 * @param dataPercent 数据包已下载的百分比
	 * @param apkPercent 安装包已下载的百分比
	 */
	public synchronized void setProgress(int dataPercent, int apkPercent) {
		// Calling through super bypasses the one-argument override below, so the secondary
		// progress set next is not cleared.
		super.setProgress(dataPercent);
		setSecondaryProgress(dataPercent + apkPercent);
	}

	/**
	 * 单一进度（解压），清除第二部分
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		setSecondaryProgress(0);
	}
}
