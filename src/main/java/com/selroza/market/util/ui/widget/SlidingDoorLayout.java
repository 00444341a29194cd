/*
 * Slides the second child sideways over the first by shifting its left and right edges, animated
 * by a Scroller that a posted runnable steps every 16 ms. mOffset is the state the methods share:
 * it holds how far the content currently sits from its laid-out place. onLayout applies it again
 * after the frame puts children back, and the runnable moves the content only by the change from
 * it.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * 侧栏布局：第一个子View是侧栏，第二个是主内容。
 * Centre state: the content covers the layout and the panel is INVISIBLE, so it takes no taps.
 * moveToLeft() slides the content right to show the panel on the left; moveToRight() slides it
 * back. The state changes at once; before the first layout it is applied in onLayout.
 */
public class SlidingDoorLayout extends FrameLayout {
	private Scroller mScroller;
	private boolean mCenter = true;
	// 主内容当前的水平偏移
	private int mOffset;

	public SlidingDoorLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		getChildAt(0).setVisibility(View.INVISIBLE);
	}

	public boolean isStatusCenter() {
		return mCenter;
	}

	/**
	 * 显示左侧栏
	 */
	public void moveToLeft() {
		mCenter = false;
		getChildAt(0).setVisibility(View.VISIBLE);
		move();
	}

	/**
	 * 回到主内容
	 */
	public void moveToRight() {
		mCenter = true;
		move();
	}

	private void move() {
		// Stops any slide in progress first, so a reversed call starts from the current mOffset
		// and never leaves two runnables moving the content.
		removeCallbacks(mSlide);
		mScroller.abortAnimation();
		if (getWidth() == 0) {
			// 尚未布局，由onLayout直接放到目标位置
			if (mCenter) {
				getChildAt(0).setVisibility(View.INVISIBLE);
			}
			requestLayout();
			return;
		}
		mScroller.startScroll(mOffset, 0, getTargetOffset() - mOffset, 0);
		postDelayed(mSlide, 16);
	}

	/**
	 * 打开时主内容移动侧栏的宽度，最多布局宽度的4/5
	 */
	private int getTargetOffset() {
		// Example: a 300-wide panel in a 320-wide layout gives min(300, 256) = 256.
		return mCenter ? 0 : Math.min(getChildAt(0).getWidth(), getWidth() * 4 / 5);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// While a slide runs, mOffset keeps the value the runnable gave it, so a relayout partway
		// through leaves the content where the animation has it.
		if (mScroller.isFinished()) {
			mOffset = getTargetOffset();
		}
		getChildAt(1).offsetLeftAndRight(mOffset);
	}

	// 滑动动画，每16ms移动一次
	private Runnable mSlide = new Runnable() {
		@Override
		public void run() {
			mScroller.computeScrollOffset();
			// offsetLeftAndRight is relative, so the content moves by the step since the last
			// frame, not by the whole position.
			getChildAt(1).offsetLeftAndRight(mScroller.getCurrX() - mOffset);
			mOffset = mScroller.getCurrX();
			invalidate();
			if (!mScroller.isFinished()) {
				postDelayed(this, 16);
			} else if (mCenter) {
				// The panel is hidden only once the slide back has ended, so it stays drawn while
				// the content covers it again.
				getChildAt(0).setVisibility(View.INVISIBLE);
			}
		}
	};
}
