/*
 * Response that carries the comment id given at construction, so the receiver can match the reply
 * to its comment.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

public class ReplyResponse extends HttpResponse {
	private static final long serialVersionUID = 1L;
	private long mCommentId;

	public long getCommentId() {
		return mCommentId;
	}

	public ReplyResponse(long commentId) {
		mCommentId = commentId;
	}
}
