/*
 * Posts a reply to the comment with the given id through Post.aspx, with Act AddReply, using POST.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;
import com.selroza.market.util.normal.StringUtil;

/**
 * 回复评论
 *
 */
public class ReplyRequest extends HttpRequest {
	
	public ReplyRequest(Class<? extends BaseEntity> entity, long commentId, String user, String content) {
		mBaseEntityClass = entity;
		mUrl = "Post.aspx";
		mParams.put("Act", "AddReply");
		mParams.put("Id", commentId + "");
		// Login is 1 for a non-empty user string, otherwise 0, and is sent next to the raw UserId
		// text.
		int login = StringUtil.isEmpty(user) ? 0 : 1;
		mParams.put("Login", login + "");
		mParams.put("UserId", user + "");
		mParams.put("Content", content + "");
		mHttpMethod = HTTP_METHOD_POST;
	}
}
