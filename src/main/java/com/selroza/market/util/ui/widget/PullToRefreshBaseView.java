/*
 * Turns a downward drag at the top of the child view into a refresh. onInterceptTouchEvent runs
 * checkDrag on every event and takes the gesture once it qualifies. onTouchEvent then grows the
 * header with the finger and, when released at full height, enters the refreshing state and calls
 * the listener. mState moves from IDLE to PULL when the gesture is taken, to REFRESHING on a long
 * enough release, and back to IDLE through reset, which onRefreshComplete triggers. Subclasses
 * supply the child view and the at-top test.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selroza.market.R;

/**
 * 下拉刷新的基类：一个竖直的LinearLayout，上面是提示头，下面是可刷新的View。
 * The header sits outside the refreshable view and is hidden (GONE) while idle; a pull only
 * starts at the top of the refreshable view with a mainly vertical, downward drag, so horizontal
 * drags stay with the pagers.
 */
public abstract class PullToRefreshBaseView<T extends View> extends LinearLayout {

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_REFRESHING = 2;

	private T mRefreshableView;
	private LinearLayout mHeader;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	private int mHeaderHeight;
	private int mTouchSlop;
	private int mState = STATE_IDLE;
	private OnRefreshListener mOnRefreshListener;

	private float mInitialX, mInitialY;
	// 本次手势是否已判定（拖动或放弃）
	private boolean mDecided;
	private boolean mIsBeingDragged;

	public PullToRefreshBaseView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The header is 50 dp tall, for example 75 px at density 1.5, and this height is also the
		// release threshold. The text padding is a fifth of it, here 15 px.
		mHeaderHeight = (int) (50 * context.getResources().getDisplayMetrics().density);

		mHeader = new LinearLayout(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mHeader.addView(mHeaderProgress);
		mHeaderText = new TextView(context);
		mHeaderText.setPadding(mHeaderHeight / 5, 0, 0, 0);
		mHeader.addView(mHeaderText);
		// Hidden with GONE rather than given zero height, so it takes no space while idle.
		mHeader.setVisibility(View.GONE);
		addView(mHeader, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mHeaderHeight));

		// 不带attrs创建，XML中的id只属于外层
		mRefreshableView = createRefreshableView(context);
		// Height 0 with weight 1 makes the child fill whatever the header leaves, so the child
		// shrinks as the header grows instead of moving off screen.
		addView(mRefreshableView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context);

	/**
	 * @return 可刷新的View是否已在顶部
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 显示刷新状态，不回调OnRefreshListener；可在布局前调用，重复调用无副作用。
	 */
	public void setRefreshingInternal(boolean doScroll) {
		mState = STATE_REFRESHING;
		// Clearing the drag flag makes onTouchEvent stop consuming the rest of the current
		// gesture.
		mIsBeingDragged = false;
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderText.setText(R.string.p2r_refreshing);
		// With doScroll false, the header's size and visibility are left as they are; for example,
		// it stays GONE if no pull has happened yet.
		if (doScroll) {
			setHeaderHeight(mHeaderHeight);
		}
	}

	/**
	 * 刷新结束，隐藏提示头；不在刷新状态时什么也不做。
	 */
	public void onRefreshComplete() {
		// Does nothing while the user is pulling, so it cannot hide a header that is still under
		// the finger, and a second call changes nothing.
		if (mState == STATE_REFRESHING) {
			reset();
		}
	}

	private void reset() {
		mState = STATE_IDLE;
		mIsBeingDragged = false;
		mHeader.setVisibility(View.GONE);
	}

	private void setHeaderHeight(int height) {
		mHeader.getLayoutParams().height = height;
		mHeader.setVisibility(View.VISIBLE);
		mHeader.requestLayout();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		checkDrag(ev);
		// Returning true takes the gesture from the child, which receives a cancel; the remaining
		// events go to onTouchEvent.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 只处理onInterceptTouchEvent拦截下来的下拉
		if (!mIsBeingDragged) {
			// Declines events when no drag was captured, such as a down that no child consumed.
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// 阻尼：头部高度为手指移动距离的一半
			int height = (int) Math.max(0, ev.getY() - mInitialY) / 2;
			setHeaderHeight(height);
			mHeaderText.setText(height >= mHeaderHeight ? R.string.p2r_release : R.string.p2r_pull);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			// Only an up with the header at full height starts a refresh. A cancel always resets,
			// even past the threshold.
			if (ev.getAction() == MotionEvent.ACTION_UP && mHeader.getLayoutParams().height >= mHeaderHeight) {
				// Passing true sets the header to exactly mHeaderHeight, which snaps it back from
				// the height it was pulled to.
				setRefreshingInternal(true);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else {
				reset();
			}
			break;
		}
		return true;
	}

	/**
	 * 判断本次手势是否为下拉：在顶部、非刷新中、竖直向下超过mTouchSlop。只在首次越过mTouchSlop时判定一次。
	 */
	private void checkDrag(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mDecided = false;
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mInitialX);
			float dy = ev.getY() - mInitialY;
			// Each touch is judged once, at the first move past the slop on either axis. For
			// example, with a slop of 16, a move of dx 20 and dy 5 settles the touch as not a
			// pull, even if it turns downward later.
			if (!mDecided && (dx > mTouchSlop || Math.abs(dy) > mTouchSlop)) {
				mDecided = true;
				// dy > dx, both measured from the down point, means a drag steeper than 45°
				// downward; an upward move makes dy negative and never qualifies. No new pull
				// starts while a refresh is running.
				if (dy > dx && mState == STATE_IDLE && isReadyForPull()) {
					mIsBeingDragged = true;
					mState = STATE_PULL;
					// The spinner stays hidden during the pull until setRefreshingInternal shows
					// it again.
					mHeaderProgress.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	public static interface OnRefreshListener {
		/**
		 * Called once per qualifying release. The view stays in the refreshing state, blocking new
		 * pulls, until onRefreshComplete is called.
		 */
		public void onRefresh();
	}
}
