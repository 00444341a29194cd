/*
 * Keeps no checked state of its own; each setChecked call only swaps between the two drawables, so
 * the caller must hold the state and pass it in after every change.
 */
package com.selroza.market.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selroza.market.R;

/**
 * 开关图标：只由setChecked改变外观，点击不会自己切换。
 */
public class MyCheckBox extends ImageView {

	public MyCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChecked(boolean checked) {
		setImageResource(checked ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
	}
}
