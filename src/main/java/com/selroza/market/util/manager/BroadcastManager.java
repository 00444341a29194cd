/*
 * Turns app-scoped broadcasts into Messages for one listener. The constructor registers a receiver
 * for the given action codes, each turned into an action string by getFullAction. onReceive
 * reverses that mapping and packs the code and extras into a Message. The Message goes to mHandler
 * and then back to handleMessage, which passes it to the listener. Each instance stays registered
 * until onDestory is called.
 */
package com.selroza.market.util.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import com.selroza.market.util.io.HandlerCallback;
import com.selroza.market.util.io.NormalHandler;

public class BroadcastManager implements HandlerCallback {

	public final static int ACTION_IMAGE_REQUEST = 1;

	public final static int ACTION_FILE_DOWNLOAD = 2;

	public final static int ACTION_HTTP_REQUEST = 3;

	public final static int ACTION_START_UNZIP = 4;

	public final static int ACTION_UNZIP_SUCCESS = 5;

	public final static int ACTION_DOWNLOAD_PROMPT = 6;

	public final static int ACTION_APP_CHANGE = 7;

	public final static int ACTION_APP_INSTALLED_OK = 8;

	public final static int ACTION_INSTALL_RESULT = 9;

	public final static int ACTION_CLEAR_DETAIL = 10;

	public final static int ACTION_CLEAR_DOWNLOAD = 11;

	public final static String EXTRA_ARG1 = "extra_arg1";

	public final static String EXTRA_ARG2 = "extra_arg2";

	public final static String EXTRA_OBJECT = "extra_object";

	private Context mContext;

	private NormalHandler<HandlerCallback> mHandler;

	private BroadcastListener mBroadcastListener;
	
	
	public void setBroadcastListener(BroadcastListener broadcastListener) {
		mBroadcastListener = broadcastListener;
	}
	
	/**
	 * 构造函数初始化
	 * @param context
	 * @param actions
	 */
	public BroadcastManager(Context context, int[] actions) {
		mContext = context;
		mHandler = new NormalHandler<HandlerCallback>(this);
		IntentFilter intentFilter = new IntentFilter();
		// Only actions listed here reach onReceive, so the suffix it parses is one of these codes;
		// an empty array registers a filter that matches nothing.
		for (int i = 0; i < actions.length; i++) {
			intentFilter.addAction(getFullAction(context, actions[i]));
		}
		context.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Stripping the package prefix leaves the decimal code. For example, package a.b with
			// ACTION_HTTP_REQUEST gives action a.b3, which becomes 3 here.
			String type = action.replaceFirst(context.getPackageName(), "");
			int t = Integer.parseInt(type);
			Message message = new Message();
			message.what = t;
			// Missing int extras read as 0 and a missing object as null.
			message.arg1 = intent.getIntExtra(EXTRA_ARG1, 0);
			message.arg2 = intent.getIntExtra(EXTRA_ARG2, 0);
			message.obj = intent.getSerializableExtra(EXTRA_OBJECT);
			mHandler.sendMessage(message);
		}

	};

	/**
	 * 销毁
	 */
	public void onDestory() {
		// Nulling the listener after unregistering makes handleMessage drop any message that
		// reaches it later.
		mContext.unregisterReceiver(mBroadcastReceiver);
		mBroadcastListener = null;
	}

	/**
	 * 获取完整的广播Action
	 * @param context
	 * @param type
	 * @return
	 */
	public static String getFullAction(Context context, int type) {
		return context.getPackageName() + type;
	}

	@Override
	public void handleMessage(Message message) {
		if (mBroadcastListener!=null) mBroadcastListener.notifyBroadcast(message);
	}

}
