/*
 * Posts a new comment to Post.aspx with Act AddComment. The star level, the text, the app version
 * name and the device model go along with the app, class, view and user ids.
 */
package com.selroza.market.http.request;

import android.os.Build;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;
import com.selroza.market.util.normal.StringUtil;

/**
 * 添加游戏评论
 *
 */
public class DocommentRequest extends HttpRequest {
	
	public DocommentRequest(Class<? extends BaseEntity> entity, long appId, long classId, String user, String content, int level, String versionName, long viewId) {
		mBaseEntityClass = entity;
		mUrl = "Post.aspx";
		mParams.put("Act", "AddComment");
		mParams.put("AppId", appId + "");
		mParams.put("ClassId", classId + "");
		// Login is 1 when StringUtil.isEmpty reports content in user, otherwise 0.
		int login = StringUtil.isEmpty(user) ? 0 : 1;
		mParams.put("Login", login + "");
		mParams.put("UserId", user + "");
		mParams.put("Star", level + "");
		mParams.put("Content", content + "");
		mParams.put("Version", versionName + "");
		// Build.MODEL is the device model name that Android reports.
		mParams.put("Phone", Build.MODEL + "");
		mParams.put("ViewId", viewId + "");
		// POST, shared with the other requests that submit user text.
		mHttpMethod = HTTP_METHOD_POST;
	}
}
