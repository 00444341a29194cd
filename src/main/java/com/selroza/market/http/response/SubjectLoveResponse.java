/*
 * Records the album id in SuggestSet under kind 5 after a like reply. This happens only when there
 * is no task error, no pending interrupt, and code 0. The album id stays readable through
 * getAlbumId.
 */
package com.selroza.market.http.response;

import android.content.Context;

import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;

/**
 * 活动点赞返回类
 */
public class SubjectLoveResponse extends HttpResponse {
	private static final long serialVersionUID = 1L;
	private long mAlbumId;

	public long getAlbumId() {
		return mAlbumId;
	}

	public SubjectLoveResponse(long albumId) {
		mAlbumId = albumId;
	}

	@Override
	public void saveDataToDB(Context context) throws Exception {
		AsyncTask.TaskError error = getTaskError();
		if (error == AsyncTask.TaskError.NONE) {
			// Thread.interrupted clears the interrupt flag. On interrupt, nothing is stored and no
			// exception is raised.
			if (! Thread.interrupted()) {
				BaseEntity baseEntity = getBaseEntity();
				int code = baseEntity.getCode();
				if (code == 0) {
					SuggestSet.insertSuggest(context, mAlbumId, 5);
				}
			}
		}
	}
}
