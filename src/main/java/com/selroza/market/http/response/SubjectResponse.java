/*
 * Album list response tagged with one of three list types, new, hot or more, which the caller
 * reads back through getType.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

/**
 * 活动列表分类返回类
 */
public class SubjectResponse extends HttpResponse {
	public static final int TYPE_NEW = 0;
	public static final int TYPE_HOT = 1;
	public static final int TYPE_MORE = 2;
	private static final long serialVersionUID = 1L;

	private int mType;

	public int getType() {
		return mType;
	}

	public SubjectResponse(int type) {
		mType = type;
	}
}
