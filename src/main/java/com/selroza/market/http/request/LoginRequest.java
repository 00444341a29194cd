package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 登录
 *
 */
public class LoginRequest extends HttpRequest {
	
	public LoginRequest(Class<? extends BaseEntity> entity, String userName, String passWord) {
		mBaseEntityClass = entity;
		mUrl = "Login.aspx";
		mParams.put("UserName", userName + "");
		mParams.put("PassWord", passWord + "");
		// Uses POST. A null user name or password is sent as the text "null".
		mHttpMethod = HTTP_METHOD_POST;
	}
}
