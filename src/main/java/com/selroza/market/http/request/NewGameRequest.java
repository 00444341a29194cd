/*
 * Asks Post.aspx, with Act GetNewApp, for apps newer than the given time text, which is passed
 * unchanged as LastDateTime.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 获取指定时间之后的新游戏
 *
 */
public class NewGameRequest extends HttpRequest {
	
	public NewGameRequest(Class<? extends BaseEntity> entity, String times) {
		mBaseEntityClass = entity;
		mUrl = "Post.aspx";
		mParams.put("Act", "GetNewApp");
		mParams.put("LastDateTime", times + "");
	}
}
