/*
 * Fetches one page of an app's comments from Comment.aspx, sorted by the given key and scoped by
 * class and view ids.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;
import com.selroza.market.util.normal.StringUtil;

/**
 * 获取游戏评论
 *
 */
public class CommentsRequest extends HttpRequest {
	
	public CommentsRequest(Class<? extends BaseEntity> entity, long appId, long ViewId, long classId, String user, int page, String sort) {
		mBaseEntityClass = entity;
		mUrl = "Comment.aspx";
		mParams.put("AppId", appId + "");
		mParams.put("ClassId", classId + "");
		mParams.put("ViewId", ViewId + "");
		// Login comes from the same user string that is sent as UserId: 1 when StringUtil.isEmpty
		// says it has content, otherwise 0.
		int login = StringUtil.isEmpty(user) ? 0 : 1;
		mParams.put("Login", login + "");
		mParams.put("Sort", sort + "");
		mParams.put("UserId", user + "");
		mParams.put("Page", page + "");
	}
}
