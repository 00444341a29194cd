/*
 * Keeps one process-wide manager that starts HTTP request tasks and tracks them until they finish.
 * startRequest creates a HttpTask, starts it and records it. When a request-completed broadcast
 * arrives, notifyBroadcast drops the task whose response id matches the response in the message.
 * cancelAllRequest interrupts every tracked task, and destory also unregisters the broadcast
 * receiver and clears the singleton, so the next getInstance builds a new manager.
 */
package com.selroza.market.util.network.http;

import android.content.Context;
import android.os.Message;

import com.selroza.market.util.manager.BroadcastListener;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.thread.HttpTask;

import java.util.ArrayList;
import java.util.List;

public class HttpManager implements BroadcastListener {

	private static HttpManager mHttpManager;
	private BroadcastManager mBroadcastManager;
	private Context mContext;
	private List<HttpTask> mHttpTasks = new ArrayList<HttpTask>();

	private HttpManager(Context context) {
		// Keeps the application context, so the long-lived singleton holds no reference to the
		// activity that created it.
		this.mContext = context.getApplicationContext();
		initBroadcast();

	}

	/**
	 * Synchronized so that two threads calling at once cannot both build an instance.
	 */
	public synchronized static HttpManager getInstance(Context context) {
		if (null == mHttpManager) {
			mHttpManager = new HttpManager(context);
		}
		return mHttpManager;
	}

	private void initBroadcast() {
		if (null == mBroadcastManager) {
			// 注册广播，3为请求完成的广播
			mBroadcastManager = new BroadcastManager(mContext, new int[] { BroadcastManager.ACTION_HTTP_REQUEST });
			mBroadcastManager.setBroadcastListener(HttpManager.this);
		}
	}

	public static void startRequest(Context context, HttpRequest httpRequest, HttpResponse httpResponse) {
		if (null != context && null != httpRequest && null != httpResponse) {
			HttpTask httpTask = new HttpTask(context, httpRequest, httpResponse);
			httpTask.start();
			// Creates the manager on first use, so a request can be started before anyone calls
			// getInstance.
			getInstance(context).mHttpTasks.add(httpTask);
		}
	}

	public static void cancelAllRequest() {
		if (null != mHttpManager) {
			for (HttpTask httpTask : mHttpManager.mHttpTasks) {
				httpTask.interrupt();
			}
		}
	}

	public static void destory() {
		if (null != mHttpManager) {
			cancelAllRequest();
			// 注销广播
			if (null != mHttpManager.mBroadcastManager) {
				mHttpManager.mBroadcastManager.onDestory();
			}
			mHttpManager = null;
		}
	}

	@Override
	public void notifyBroadcast(Message msg) {
		// Only the request-completed action is handled; any other message is ignored.
		switch (msg.what) {
		case BroadcastManager.ACTION_HTTP_REQUEST: {

			// 请求完成后移除对应的任务
			HttpResponse httpResponse = (HttpResponse) msg.obj;
			for (HttpTask httpTask : mHttpTasks) {
				// Each response has its own id, so this picks out exactly the task that finished.
				if (httpTask.getHttpResponse().getId() == httpResponse.getId()) {
					mHttpTasks.remove(httpTask);
					// Leaving the loop right after the removal is required: continuing a for-each
					// loop over a list that has just changed throws
					// ConcurrentModificationException.
					break;
				}
			}
		}
			break;
		default:

			break;
		}

	}

}
