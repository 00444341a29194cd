/*
 * Holds one reply to a comment and fills itself from a JSON object string through parseEntity,
 * which overrides the BaseEntity hook. String fields start as empty strings rather than null.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论的回复
 *
 */
public class ReplyEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String mIcon = "";
	private String mNickname = "";
	private String mPostDate = "";
	private String mContent = "";
	private int mStar = 0;
	private String mRank = "";

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	public String getPostDate() {
		return mPostDate;
	}

	public void setPostDate(String postDate) {
		this.mPostDate = postDate;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		this.mContent = content;
	}

	public int getStar() {
		return mStar;
	}

	public void setStar(int star) {
		this.mStar = star;
	}

	public String getRank() {
		return mRank;
	}

	public void setRank(String rank) {
		this.mRank = rank;
	}

	/**
	 * Reads only Icon, Nickname, Content and PostDate, so mStar and mRank keep 0 and empty unless
	 * their setters are used. A key that is missing or JSON null leaves the field's current value.
	 * A malformed string makes the JSONObject constructor throw JSONException.
	 */
	@Override
	public void parseEntity(String json) throws JSONException {
		JSONObject jsonObject = new JSONObject(json);
		if (!jsonObject.isNull("Icon")) {
			mIcon = jsonObject.getString("Icon");
		}
		if (!jsonObject.isNull("Nickname")) {
			mNickname = jsonObject.getString("Nickname");
		}
		if (!jsonObject.isNull("Content")) {
			mContent = jsonObject.getString("Content");
		}
		if (!jsonObject.isNull("PostDate")) {
			mPostDate = jsonObject.getString("PostDate");
		}
	}
}
