/*
 * Login response type; it adds nothing to HttpResponse but a serial version id.
 */
package com.selroza.market.http.response;

import com.selroza.market.util.network.http.HttpResponse;

public class LoginResponse extends HttpResponse {

	private static final long serialVersionUID = 1L;

	public LoginResponse() {
	}

}
