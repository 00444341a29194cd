/*
 * Receives each broadcast that BroadcastManager has turned into a Message.
 */
package com.selroza.market.util.manager;

import android.os.Message;

public interface BroadcastListener {
	
	public void notifyBroadcast(Message message);
}
