/*
 * Stand-in for the update SDK's UmengUpdateAgent, which no registry here serves. There is no update
 * server behind it: forceUpdate answers the listener, once and on the main thread, with status 1
 * (already the latest version), and does nothing when no listener is set.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * setUpdateOnlyWifi ignores its flag here, whereas the real agent uses it to limit update checks
 * to Wi-Fi.
 */
public class UmengUpdateAgent {

	private static UmengUpdateListener sListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void forceUpdate(Context context) {
		final UmengUpdateListener listener = sListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(1, null);
			}
		});
	}
}
