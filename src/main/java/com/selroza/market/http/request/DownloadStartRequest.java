/*
 * Reports the start of a download to Count.aspx with Act DownStart, sending the app id, user and
 * class id as text. Unlike the comment requests, it sends no Login flag.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 开始下载
 *
 */
public class DownloadStartRequest extends HttpRequest {
	
	public DownloadStartRequest(Class<? extends BaseEntity> entity, long appId, long classId, String user) {
		mBaseEntityClass = entity;
		mUrl = "Count.aspx";
		mParams.put("Act", "DownStart");
		mParams.put("AppId", appId + "");
		mParams.put("UserId", user + "");
		mParams.put("ClassId", classId + "");
	}
}
