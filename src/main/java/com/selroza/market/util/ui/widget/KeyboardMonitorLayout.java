/*
 * Relative layout that infers soft-keyboard visibility from changes in its own height and reports
 * each show or hide transition once to a listener.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyboardMonitorLayout extends RelativeLayout {
	private OnKeyboardChangedListener mOnKeyboardChangedListener = null;
	private boolean mKeyboardShow = false;
	/**
	 * The first size change is the initial layout rather than a keyboard event, so it is skipped.
	 */
	private boolean mFirst = true;

	public KeyboardMonitorLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyboardMonitorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyboardMonitorLayout(Context context) {
		super(context);
	}

	public static interface OnKeyboardChangedListener {
		public void onKeyboardChanged(boolean show);
	}

	public void setOnKeyboardChangedListener(OnKeyboardChangedListener onKeyboardChangedListener) {
		mOnKeyboardChangedListener = onKeyboardChangedListener;
	}

	public boolean getKeyboardShow() {
		return mKeyboardShow;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mFirst) {
			mFirst = false;
		} else {
			// Thresholds scale with density. At density 2, a change must be over 200 px and under
			// 760 px to count, so smaller or larger height changes are ignored.
			float dValue = getResources().getDisplayMetrics().density * 100;
			float dMax = getResources().getDisplayMetrics().density * 380;// 增加一个最大值
			// With no listener set, mKeyboardShow is not updated either.
			if (mOnKeyboardChangedListener != null) {
				if (oldh - h > dValue && oldh - h < dMax) // 说明键盘是弹出状态
				{
					// Only transitions are reported; a further shrink while the keyboard is
					// already marked shown does nothing.
					if (!mKeyboardShow) {
						mKeyboardShow = true;
						mOnKeyboardChangedListener.onKeyboardChanged(true);
					}
				} else if (h - oldh > dValue && h - oldh < dMax) // 说明键盘是隐藏状态
				{
					// A hide is reported only after a show has been recorded.
					if (mKeyboardShow) {
						mKeyboardShow = false;
						mOnKeyboardChangedListener.onKeyboardChanged(false);
					}
				}
			}
		}

	}
}
