/*
 * Response that carries the app id given at construction and returns it through getAppId, for
 * matching the reply to its app.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

/**
 * 点赞返回类
 * 
 */
public class SuggestResponse extends HttpResponse {
	private static final long serialVersionUID = 1L;
	private long mAppId;

	public long getAppId() {
		return mAppId;
	}

	public SuggestResponse(long appId) {
		mAppId = appId;
	}
}
