/*
 * Request for one app's detail page, AppView.aspx, sending the app id as the AppId parameter in
 * decimal text.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

public class AppDetailRequest extends HttpRequest {
	
	public AppDetailRequest(Class<? extends BaseEntity> entity, long appId) {
		mBaseEntityClass = entity;
		mUrl = "AppView.aspx";
		mParams.put("AppId", appId + "");
	}
}
