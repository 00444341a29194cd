/*
 * Builds a request to Post.aspx with action LoveAlbum for one album id. The given entity class is
 * kept for parsing the reply.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 活动点赞接口类
 */
public class SubjectLoveRequest extends HttpRequest {
	public SubjectLoveRequest(Class<? extends BaseEntity> classOfT, long albumId) {
		mBaseEntityClass = classOfT;
		mUrl = "Post.aspx";
		mParams.put("Act", "LoveAlbum");
		mParams.put("AlbumId", albumId + "");
	}
}
