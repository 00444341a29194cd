/*
 * Message count response type; it adds nothing beyond a serial version id to HttpResponse.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

/**
 * 个人中心消息统计返回类
 */

public class UserInfoCountResponse extends HttpResponse {
	private static final long serialVersionUID = 1L;

	public UserInfoCountResponse() {

	}

}
