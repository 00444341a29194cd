/*
 * A horizontal scroll view that, on each touch it dispatches, sets the shared static
 * MyViewPager.mOnInterceptTouchEvent on down and clears it on up or cancel, so a MyViewPager stops
 * intercepting while a finger is on this view.
 */
package com.selroza.market.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MyHsv extends HorizontalScrollView {

	public MyHsv(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyHsv(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHsv(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			MyViewPager.mOnInterceptTouchEvent = true;
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			MyViewPager.mOnInterceptTouchEvent = false;
		}

		return super.dispatchTouchEvent(ev);
	}

}
