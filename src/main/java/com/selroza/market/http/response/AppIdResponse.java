/*
 * Response that holds a title string given at construction and returns it through getTitle. It
 * holds nothing else.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

public class AppIdResponse extends HttpResponse {

	private static final long serialVersionUID = 1L;
	private String mTitle;

	public String getTitle() {
		return mTitle;
	}

	public AppIdResponse(String title) {
		mTitle = title;
	}

}
