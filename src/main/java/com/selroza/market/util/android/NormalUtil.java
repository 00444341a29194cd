/*
 * Thin wrappers over Toast, DisplayMetrics and InputMethodManager used across the screens. Each
 * toast call shows a new toast at once.
 */
package com.selroza.market.util.android;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.selroza.market.util.normal.StringUtil;

/**
 * 常用工具类：提示、屏幕尺寸、软键盘
 */
public class NormalUtil {

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 服务器返回的信息可能为null，为空时不提示
	 */
	public static void showToast(Context context, String text) {
		if (!StringUtil.isEmpty(text)) {
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Toast只有长短两种时长，超过短时长(2秒)的用长时长
	 */
	public static void showToast(Context context, int resId, int duration) {
		// For example, 3000 gives LENGTH_LONG, while exactly 2000 or less gives LENGTH_SHORT.
		Toast.makeText(context, resId,
				duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	/**
	 * 屏幕宽度，单位像素
	 */
	public static int getScreenWidth(Context context) {
		// DisplayMetrics follows the current orientation, so width and height swap when the screen
		// rotates.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 屏幕高度，单位像素
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 0 hides the keyboard even if it was shown explicitly. The view only supplies the
		// window token, so any view attached to that window will do.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
