/*
 * Holds one game subject, with its album id, icon, title and a count named Total, filled from a
 * JSON object by parseEntity.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏专题
 *
 */
public class SubjectEntity extends BaseEntity implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private long mAlbumId;
	private String mIcon = "";
	private String mTitle = "";
	private int mTotal;

	public long getAlbumId() {
		return mAlbumId;
	}

	public void setAlbumId(long albumId) {
		this.mAlbumId = albumId;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getTotal() {
		return mTotal;
	}

	public void setTotal(int total) {
		this.mTotal = total;
	}

	/**
	 * Each key is optional: a missing or null key keeps the field's current value, which is 0 for
	 * the numbers and empty for the strings. A value that getLong or getInt cannot turn into a
	 * number throws JSONException and stops the remaining reads.
	 */
	@Override
	public void parseEntity(String json) throws JSONException {
	    JSONObject jsonObject = new JSONObject(json);
	    if (!jsonObject.isNull("AlbumId")) {
	    	mAlbumId = jsonObject.getLong("AlbumId");
        }
	    if (!jsonObject.isNull("Icon")) {
	    	mIcon = jsonObject.getString("Icon");
        }
	    if (!jsonObject.isNull("Title")) {
	    	mTitle = jsonObject.getString("Title");
        }
	    if (!jsonObject.isNull("Total")) {
	    	mTotal = jsonObject.getInt("Total");
        }
	}
}
