package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

public class AppUpdateRequest extends HttpRequest {
	
	public AppUpdateRequest(Class<? extends BaseEntity> entity, String info) {
		mBaseEntityClass = entity;
		mUrl = "AppUpdate.aspx";
		mParams.put("UpdateInfo", info + "");
		// Uses POST, as AppListRequest does when a search key is given.
		mHttpMethod = HTTP_METHOD_POST;
	}
}
