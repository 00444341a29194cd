/*
 * Fetches the replies to one comment from Post.aspx with Act GetReply; the comment id goes in as
 * ReId.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 获取某条评论的回复
 *
 */
public class ReplysRequest extends HttpRequest {
	
	public ReplysRequest(Class<? extends BaseEntity> entity, long reId) {
		mBaseEntityClass = entity;
		mUrl = "Post.aspx";
		mParams.put("Act", "GetReply");
		mParams.put("ReId", reId + "");
	}
}
