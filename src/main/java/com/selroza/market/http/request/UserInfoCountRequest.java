/*
 * Builds a request to Post.aspx that asks for a user's message total through action
 * GetMessageTotal.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 个人中心消息统计请求类
 */

public class UserInfoCountRequest extends HttpRequest {
	public UserInfoCountRequest(Class<? extends BaseEntity> classOfT, String userId) {
		mBaseEntityClass = classOfT;
		mUrl = "Post.aspx";
		mParams.put("Act", "GetMessageTotal");
		// A null user id becomes the text "null" here rather than throwing.
		mParams.put("UserId", userId + "");
	}

}
