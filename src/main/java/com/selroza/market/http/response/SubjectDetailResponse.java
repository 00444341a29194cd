/*
 * Album detail response that carries the album id given at construction, so the receiver can match
 * the reply to its album.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

/**
 * 活动详情返回类
 */
public class SubjectDetailResponse extends HttpResponse {
	private static final long serialVersionUID = 1L;
	private long mAlbumId;

	public long getAlbumId() {
		return mAlbumId;
	}

	public SubjectDetailResponse(long albumId) {
		mAlbumId = albumId;
	}
}
