/*
 * Builds the app list request for AppList.aspx. Every filter goes in as a string parameter along
 * with the device's SDK level, and a non-empty search key switches the method to POST.
 */
package com.selroza.market.http.request;

import android.os.Build;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;
import com.selroza.market.util.normal.StringUtil;

/**
 * 获取分类中显示的列表
 *
 */
public class AppListRequest extends HttpRequest {
	
	public AppListRequest(Class<? extends BaseEntity> entity, String userId, int page, long typeId, long classId, long style, String sort, String language, String key) {
		mBaseEntityClass = entity;
		mUrl = "AppList.aspx";
		// A null userId is sent as the text "null". The same holds for sort, language and key.
		mParams.put("UserId", userId + "");
		// Login is 1 when StringUtil.isEmpty reports content in userId, otherwise 0, so the server
		// gets both the raw id text and a 0/1 flag.
		int login = StringUtil.isEmpty(userId) ? 0 : 1;
		mParams.put("Login", login + "");
		mParams.put("Page", page + "");
		mParams.put("TypeId", typeId + "");
		mParams.put("ClassId", classId + "");
		mParams.put("Style", style + "");
		mParams.put("Sort", sort + "");
		mParams.put("Language", language + "");
		mParams.put("Key", key + "");
		// Build.VERSION.SDK_INT is the running device's API level; for example, level 19 is sent
		// as "19".
		mParams.put("SdkVersion", Build.VERSION.SDK_INT + "");
		if (!StringUtil.isEmpty(key)) {
			// 有搜索关键字时切换请求方式
			mHttpMethod = HTTP_METHOD_POST;
		}
	}
}
