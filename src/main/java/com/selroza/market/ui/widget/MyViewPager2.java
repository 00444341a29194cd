/*
 * A ViewPager that drives the shared touch flags instead of obeying them. With mCannotY set, a
 * down sets MyViewPager.mOnInterceptTouchEvent so MyViewPager instances stop intercepting, and an
 * up or cancel clears it along with mHorizontalScroll. Its own onTouchEvent also clears both on up
 * or cancel, whatever mCannotY is. A gesture detector sets mHorizontalScroll for mainly horizontal
 * scrolls, and like MyViewPager this pager claims a gesture that moves over 10 pixels from its
 * down point.
 */
package com.selroza.market.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class MyViewPager2 extends ViewPager {
	public float mX = 0.0f;
	public float mY = 0.0f;

	public MyViewPager2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyViewPager2(Context context) {
		super(context);
	}

	private boolean mCannotY;

	/**
	 * 是否在触摸移动超过阈值时直接拦截触摸事件
	 * 
	 * @return true 表示拦截
	 */
	public boolean isCannotY() {
		return mCannotY;
	}

	/**
	 * 设定是否在触摸移动超过阈值时直接拦截触摸事件
	 * 
	 * @param cannotY
	 * 
	 */
	public void setCannotY(boolean cannotY) {
		mCannotY = cannotY;
	}

	/**
	 * Static, so one value is shared by all instances and can be read from other classes.
	 */
	public static boolean mHorizontalScroll = false;

	/**
	 * Gets every intercepted event; on a move, onTouchEvent returns the result of onScroll below.
	 */
	private GestureDetector mGestureDetector = new GestureDetector(
			new YScrollDetector());

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// A mainly horizontal scroll sets the static mHorizontalScroll; only up or cancel clears it.
		if (mGestureDetector.onTouchEvent(ev)) {
			mHorizontalScroll = true;
		}
		float x = ev.getX();
		float y = ev.getY();

		int action = ev.getAction();

		if (mCannotY) {
			if (action == MotionEvent.ACTION_DOWN) {
				mX = x;
				mY = y;
				// Raised before any movement is known, so MyViewPager holds off from the very
				// first event of the gesture.
				MyViewPager.mOnInterceptTouchEvent = true;
			} else {
				// A tap that a page consumes ends here too, so the flags are cleared at any distance
				if (ev.getAction() == MotionEvent.ACTION_UP
						|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
					MyViewPager.mOnInterceptTouchEvent = false;
					mHorizontalScroll = false;
				}
				// Measured from the stored down point, so (50,50) to (61,50) is 11 pixels in x and
				// the pager claims it.
				if (Math.abs(mX - x) > 10.0f || Math.abs(mY - y) > 10.0f) {
					super.onInterceptTouchEvent(ev);
					return true;
				}
			}
		}

		return super.onInterceptTouchEvent(ev);
	}

	class YScrollDetector extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// The distances are since the previous scroll event, so each step is judged alone: dx
			// 6 and dy 2 counts as horizontal.
			return Math.abs(distanceX) > Math.abs(distanceY);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Needed because once this pager has claimed a gesture, its later events come here rather
		// than through onInterceptTouchEvent.
		if (ev.getAction() == MotionEvent.ACTION_UP
				|| ev.getAction() == MotionEvent.ACTION_CANCEL) {
			MyViewPager.mOnInterceptTouchEvent = false;
			mHorizontalScroll = false;
		}
		return super.onTouchEvent(ev);
	}

}
