/*
 * Builds a paged album-list request to AlbumList.aspx, sending the sort key and page number as
 * string parameters.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 活动请求类
 */
public class SubjectRequest extends HttpRequest {
	public SubjectRequest(Class<? extends BaseEntity> classOfT, String sort, int page) {
		mBaseEntityClass = classOfT;
		mUrl = "AlbumList.aspx";
		// Concatenating with an empty string sends a null sort as the text "null" instead of
		// throwing.
		mParams.put("Sort", sort + "");
		mParams.put("Page", page + "");
	}
}
