/*
 * A ViewPager whose interception can be switched off from outside through a static flag shared by
 * every instance. When mCannotY is set, it also claims a gesture once the gesture moves more than
 * 10 pixels on either axis from its down point.
 */
package com.selroza.market.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPager extends ViewPager {
	public float mX = 0.0f;
	public float mY = 0.0f;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The flag is static, so each new pager clears any hold left over for every pager.
		mOnInterceptTouchEvent = false;
	}

	public MyViewPager(Context context) {
		super(context);
		mOnInterceptTouchEvent = false;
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

	public static boolean mOnInterceptTouchEvent;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (mOnInterceptTouchEvent) {
			return false;
		} else {
			float x = ev.getX();
			float y = ev.getY();

			int action = ev.getAction();

			if (mCannotY) {
				if (action == MotionEvent.ACTION_DOWN) {
					mX = x;
					mY = y;
				} else {
					// A move from (100,100) to (105,112) differs by 12 in y, so the pager claims
					// it; super still runs so the drag tracking of ViewPager sees this event.
					if (Math.abs(mX - x) > 10.0f || Math.abs(mY - y) > 10.0f) {
						super.onInterceptTouchEvent(ev);
						return true;
					}
				}
			}

			return super.onInterceptTouchEvent(ev);
		}
	}
}
