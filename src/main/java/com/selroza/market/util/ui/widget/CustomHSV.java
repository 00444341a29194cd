/*
 * Horizontal scroll view that, on each scroll change, tells a registered listener whether there is
 * content to the left and to the right of the visible window.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class CustomHSV extends HorizontalScrollView {
	private OnCustomScrollListener mOnCustomScrollListener;

	public CustomHSV(Context context) {
		super(context);
	}

	public CustomHSV(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CustomHSV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCustomScrollListener(OnCustomScrollListener onCustomScrollListener) {
		mOnCustomScrollListener = onCustomScrollListener;
	}

	public static interface OnCustomScrollListener {
		public void scrollLeft(boolean canLeft);

		public void scrollRight(boolean canRight);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// With no listener set, the edge checks are skipped entirely.
		if (mOnCustomScrollListener != null) {
			mOnCustomScrollListener.scrollLeft(l > 0);
			// Content width is the first child's width times the child count; for example, one 300
			// px child gives 300.
			int width = getChildAt(0).getWidth() * getChildCount();
			// Right scrolling is reported as possible only while l is below content width minus
			// view width; with 300 content and a 200 view, any l of 100 or more reports false.
			mOnCustomScrollListener.scrollRight(l >= (width - getWidth()) ? false : true);
		}
	}
}
