/*
 * Builds an album hit-count request to Count.aspx. It fills the inherited URL, the action and
 * album id parameters, and the entity class used to parse the reply.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 活动点击统计接口类
 */
public class SubjectHotRequest extends HttpRequest {
	public SubjectHotRequest(Class<? extends BaseEntity> classOfT, long albumId) {
		mBaseEntityClass = classOfT;
		mUrl = "Count.aspx";
		mParams.put("Act", "AlbumHits");
		mParams.put("AlbumId", albumId + "");
	}
}
