/*
 * Caches the raw ad response text through ShareManager, but only after a request that ended
 * without a task error and whose parsed entity reports code 0.
 */
package com.selroza.market.http.response;

import android.content.Context;

import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;

public class AdResponse extends HttpResponse {

	private static final long serialVersionUID = 1L;

	/**
	 * Any other outcome keeps the previously cached ads. The entity must be non-null whenever the
	 * error is NONE, because it is read without a check.
	 */
	@Override
	public void saveDataToDB(Context context) throws Exception {
		AsyncTask.TaskError error = getTaskError();
		if (error == AsyncTask.TaskError.NONE) {
			BaseEntity baseEntity = getBaseEntity();
			int code = baseEntity.getCode();
			if (code == 0) {
				ShareManager.setAds(context, getResponseString());
			}
		}
	}
}
