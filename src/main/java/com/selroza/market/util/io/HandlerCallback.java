/*
 * Receives the messages that NormalHandler passes on.
 */
package com.selroza.market.util.io;

import android.os.Message;

public interface HandlerCallback {
	void handleMessage(Message msg);
}
