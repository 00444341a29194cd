/*
 * A Handler that reaches its callback only through a weak reference, so holding the handler does
 * not keep the callback alive. It uses the no-argument Handler constructor, so it binds to the
 * creating thread's looper, and once the callback is collected any further messages are silently
 * dropped.
 */
package com.selroza.market.util.io;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class NormalHandler<T extends HandlerCallback> extends Handler {
	private WeakReference<T> mCallObect;
	
	public NormalHandler(T callObect) {
		mCallObect=new WeakReference<T>(callObect);
	}
	
    @Override
    public void handleMessage(Message msg) {
    	HandlerCallback callback=mCallObect.get();
    	if (null!=callback&&null!=msg) {
    		callback.handleMessage(msg);
        }
    }
}
