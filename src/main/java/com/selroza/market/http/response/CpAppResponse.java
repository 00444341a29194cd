/*
 * Response that only holds a mutable page index, starting at 1, which callers set and read back.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

public class CpAppResponse extends HttpResponse {

	private static final long serialVersionUID = 1L;
	private int mIndex = 1;

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}
}
