/*
 * Asks Post.aspx, with Act set to GetAppId, for an app id by package name. A null package name
 * goes out as the text "null".
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

public class AppIdRequest extends HttpRequest {
	
	public AppIdRequest(Class<? extends BaseEntity> entity, String packageName) {
		mBaseEntityClass = entity;
		mUrl = "Post.aspx";
		mParams.put("Act", "GetAppId");
		mParams.put("PackageName", packageName);
	}
}
