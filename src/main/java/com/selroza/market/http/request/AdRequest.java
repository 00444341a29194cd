/*
 * Request for the Ad.aspx page with no parameters; the caller chooses the entity class stored in
 * mBaseEntityClass.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

public class AdRequest extends HttpRequest {
	
	public AdRequest(Class<? extends BaseEntity> entity) {
		mBaseEntityClass = entity;
		mUrl = "Ad.aspx";
	}
}
