/*
 * Requests other version listings of an app from OtherList.aspx, keyed by app id, view id and type
 * id, all sent as decimal text.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 其他版本的app
 *
 */
public class OtherVersionRequest extends HttpRequest {
	
	public OtherVersionRequest(Class<? extends BaseEntity> entity, long appId, long viewId, long typeId) {
		mBaseEntityClass = entity;
		mUrl = "OtherList.aspx";
		mParams.put("AppId", appId + "");
		mParams.put("ViewId", viewId + "");
		mParams.put("TypeId", typeId + "");
	}
}
