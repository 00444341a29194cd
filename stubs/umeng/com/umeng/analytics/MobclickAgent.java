/*
 * Stand-in for the analytics SDK's MobclickAgent, which no registry here serves. It keeps only the
 * members the app calls; nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

/**
 * Both calls do nothing here, whereas the real agent uses them to time sessions.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
