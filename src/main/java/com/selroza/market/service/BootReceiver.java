/*
 * Starts MessageService when any broadcast arrives, unless a service named by
 * Constants.MESSAGE_SERVICE_NAME is already running.
 */
package com.selroza.market.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selroza.market.constants.Constants;
import com.selroza.market.util.android.AppInfoUtil;

/**
 * 开机监听器
 *
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean running = AppInfoUtil.isServiceRunning(context,
				Constants.MESSAGE_SERVICE_NAME);
		if (!running) {
			Intent service = new Intent(context, MessageService.class);
			// 启动服务
			context.startService(service);
		}
	}
}
