/*
 * Response for comment lists of two kinds, new or good, chosen at construction. After a request
 * with no task error and code 0, saveDataToDB sets each comment's like flag. The flag is true when
 * SuggestSet holds that comment id under kind 2. The flags are written onto the very entities the
 * parsed CommentListEntity returns.
 */
package com.selroza.market.http.response;

import android.content.Context;

import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.CommentEntity;
import com.selroza.market.data.entity.CommentListEntity;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;

import java.util.List;

/**
 * 评论分类返回类
 * 
 * 
 */
public class CommentsResponse extends HttpResponse {
	public static final int TYPE_NEW = 1;
	public static final int TYPE_GOOD = 2;
	private static final long serialVersionUID = 1L;

	private int mType;

	public int getType() {
		return mType;
	}

	public CommentsResponse(int type) {
		mType = type;
	}

	@Override
	public void saveDataToDB(Context context) throws Exception {
		AsyncTask.TaskError error = getTaskError();
		if (error == AsyncTask.TaskError.NONE) {
			CommentListEntity commentListEntity = (CommentListEntity) getBaseEntity();
			int code = commentListEntity.getCode();
			if (code == 0) {
				List<CommentEntity> entities = commentListEntity.getComments();
				for (CommentEntity entity : entities) {
					// Thread.interrupted clears the interrupt flag. If it was set, the remaining
					// comments keep whatever like state they already had.
					if (Thread.interrupted()) {
						break;
					}
					boolean exsit = SuggestSet.isSuggestExsit(context,
							entity.getCommentId(), 2);
					entity.setHasZan(exsit);
				}
			}
		}
	}
}
