/*
 * Comment detail response type; it adds nothing beyond a serial version id to HttpResponse.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

/**
 * 加载评论详情返回
 */
public class DocommentResponse extends HttpResponse {

	private static final long serialVersionUID = 1L;

	public DocommentResponse() {
	}

}
