/*
 * Sends feedback text to GuestBook.aspx as a single Content parameter; null content is sent as the
 * text "null".
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 添加意见反馈
 *
 */
public class FeedbackRequest extends HttpRequest {
	
	public FeedbackRequest(Class<? extends BaseEntity> entity, String content) {
		mBaseEntityClass = entity;
		mUrl = "GuestBook.aspx";
		mParams.put("Content", content + "");
		// POST, like the other requests carrying user-written content.
		mHttpMethod = HTTP_METHOD_POST;
	}
}
