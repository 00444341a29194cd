/*
 * Contract for views that take an empty-state view through both a public setter and an internal
 * one.
 */
package com.selroza.market.util.ui.widget;

import android.view.View;

public interface EmptyViewMethodAccessor {
	/**
	 * 设置一个空View，该方法是公共方法，可以被其他对象调用。
	 */
	public void setEmptyView(View emptyView);

	/**
	 * 设置一个空View， 该方法是内部调用的，如果重写了{@link #setEmptyView}的行为，请重写它。
	 */
	public void setEmptyViewInternal(View emptyView);
}
