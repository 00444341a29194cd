/*
 * Requests one page of a subject's contents from AlbumView.aspx, sending the album id and the page
 * number as text.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

public class SubjectDetailRequest extends HttpRequest {
	
	public SubjectDetailRequest(Class<? extends BaseEntity> entity, long albumId, int page) {
		mBaseEntityClass = entity;
		mUrl = "AlbumView.aspx";
		mParams.put("AlbumId", albumId + "");
		mParams.put("Page", page + "");
	}
}
