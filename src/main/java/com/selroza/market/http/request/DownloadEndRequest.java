/*
 * Reports a finished download to Count.aspx with Act DownEnd. It differs from DownloadStartRequest
 * only in that Act value and carries the same app, user and class ids.
 */
package com.selroza.market.http.request;

import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpRequest;

/**
 * 下载完成
 *
 */
public class DownloadEndRequest extends HttpRequest {
	
	public DownloadEndRequest(Class<? extends BaseEntity> entity, long appId, long classId, String user) {
		mBaseEntityClass = entity;
		mUrl = "Count.aspx";
		mParams.put("Act", "DownEnd");
		mParams.put("AppId", appId + "");
		mParams.put("UserId", user + "");
		mParams.put("ClassId", classId + "");
	}
}
