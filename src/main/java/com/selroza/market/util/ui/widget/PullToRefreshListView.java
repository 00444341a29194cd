/*
 * Supplies a plain ListView as the refreshable child and reports it ready for a pull only when it
 * sits at its very top.
 */
package com.selroza.market.util.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 下拉刷新的ListView
 */
public class PullToRefreshListView extends PullToRefreshBaseView<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		return new ListView(context);
	}

	@Override
	protected boolean isReadyForPull() {
		// 列表为空，或第一项完整显示在顶部
		ListView lv = getRefreshableView();
		if (lv.getCount() == 0) {
			return true;
		}
		View first = lv.getChildAt(0);
		// The first child's top is compared with the list's top padding, so a list scrolled even a
		// few pixels into item 0 is not ready. A null first child covers items that are not laid
		// out yet.
		return lv.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= lv.getPaddingTop());
	}
}
