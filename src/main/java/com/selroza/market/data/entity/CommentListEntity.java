/*
 * Parses a JSON array of comments into CommentEntity objects. It also carries the flag mHasGetAll,
 * which parsing never touches and only setHasGetAll changes.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CommentListEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private List<CommentEntity> mComments = new ArrayList<CommentEntity>();
	private boolean mHasGetAll;
	

	public List<CommentEntity> getComments() {
		return mComments;
	}

	public boolean isHasGetAll() {
		return mHasGetAll;
	}

	public void setHasGetAll(boolean hasGetAll) {
		mHasGetAll = hasGetAll;
	}

	@Override
	public void parseEntity(String string) throws JSONException {
        // Adds to the existing list, so each call appends another batch to mComments. An element
        // that fails to parse throws after the earlier ones were kept.
        JSONArray array = new JSONArray(string);
        for (int i = 0; i < array.length(); i++) {
        	CommentEntity comment = new CommentEntity();
            String json = array.getString(i);
            comment.parseEntity(json);
            mComments.add(comment);
        }
    }


}
