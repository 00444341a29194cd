/*
 * Requests the top-level app categories from AppType.aspx, sending user id, class, style, language
 * and the device SDK level as strings. No method is set here, so the inherited mHttpMethod value
 * applies.
 */
package com.selroza.market.http.request;

import android.os.Build;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 获取大的应用分类
 *
 */
public class AppTypeRequest extends HttpRequest {
	
	public AppTypeRequest(Class<? extends BaseEntity> entity, String userId, int classId, int style, String language) {
		mBaseEntityClass = entity;
		mUrl = "AppType.aspx";
		mParams.put("UserId", userId + "");
		mParams.put("ClassId", classId + "");
		mParams.put("Style", style + "");
		mParams.put("Language", language + "");
		mParams.put("SdkVersion", Build.VERSION.SDK_INT + "");
	}
}
