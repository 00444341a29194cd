/*
 * Sends an upvote for a comment to Post.aspx with Act Good and the comment id as Id. No user id is
 * sent.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 顶
 *
 */
public class LoveRequest extends HttpRequest {
	
	public LoveRequest(Class<? extends BaseEntity> entity, long commentId) {
		mBaseEntityClass = entity;
		mUrl = "Post.aspx";
		mParams.put("Act", "Good");
		mParams.put("Id", commentId + "");
	}
}
