/*
 * Builds a request to Post.aspx with action Love for one app id. The id is converted to text with
 * plain string concatenation.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 应用点赞接口类
 */
public class SuggestRequest extends HttpRequest {
	public SuggestRequest(Class<? extends BaseEntity> classOfT, long appId) {
		mBaseEntityClass = classOfT;
		mUrl = "Post.aspx";
		mParams.put("Act", "Love");
		mParams.put("AppId", appId + "");
	}
}
