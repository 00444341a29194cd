/*
 * Reuses AppList.aspx to list the apps for the given cpId page by page. Type, class and style are
 * fixed at -1 and sort at "new", so only CPId, the user and the page vary.
 */
package com.selroza.market.http.request;

import android.os.Build;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;
import com.selroza.market.util.normal.StringUtil;

public class CpAppRequest extends HttpRequest {

	public CpAppRequest(Class<? extends BaseEntity> entity, String userId, long cpId, int page) {
		mBaseEntityClass = entity;
		mUrl = "AppList.aspx";
		mParams.put("UserId", userId + "");
		// Login is 1 for a non-empty userId, otherwise 0, as in AppListRequest.
		int login = StringUtil.isEmpty(userId) ? 0 : 1;
		mParams.put("Login", login + "");
		mParams.put("Page", page + "");
		mParams.put("TypeId", -1 + "");
		mParams.put("ClassId", -1 + "");
		mParams.put("Style", -1 + "");
		mParams.put("Sort", "new");
		mParams.put("CPId", cpId + "");
		mParams.put("SdkVersion", Build.VERSION.SDK_INT + "");
	}
}
