/*
 * Holds the replies under one comment, built from a JSON array whose elements each become a
 * ReplyEntity through its own parseEntity.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 回复列表
 *
 */
public class ReplysEntity extends BaseEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private List<ReplyEntity> mReplys = new ArrayList<ReplyEntity>();

	public List<ReplyEntity> getReplys() {
		return mReplys;
	}

	public void setReplys(List<ReplyEntity> replys) {
		this.mReplys = replys;
	}

	/**
	 * Appends to mReplys instead of replacing it, so parsing twice doubles the list. An empty
	 * array leaves the list as it was, and a failing element stops the loop with JSONException.
	 */
	@Override
	public void parseEntity(String json) throws JSONException {
		JSONArray jsonArray = new JSONArray(json);
		for (int i = 0; i < jsonArray.length(); i++) {
			ReplyEntity replyEntity = new ReplyEntity();
			String item = jsonArray.getString(i);
			replyEntity.parseEntity(item);
			mReplys.add(replyEntity);
		}
	}
}
