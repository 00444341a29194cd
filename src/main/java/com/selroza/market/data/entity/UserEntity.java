/*
 * Turns the login response's JSON text into a user id that getUserId returns. Until a parse finds
 * a usable value, the id stays at its initial empty string, and a later parse that lacks the key
 * keeps the earlier value.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录返回的用户信息
 *
 */
public class UserEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mUserId = "";

	public String getUserId() {
		return mUserId;
	}

	@Override
	public void parseEntity(String json) throws JSONException {
		// The key is the one the requests send the id under. A missing or null key keeps "".
		JSONObject jsonObject = new JSONObject(json);
		if (!jsonObject.isNull("UserId")) {
			mUserId = jsonObject.getString("UserId");
		}
	}
}
