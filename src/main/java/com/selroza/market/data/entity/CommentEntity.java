/*
 * Holds one comment parsed from a JSON object, including its nested replies, which are parsed one
 * by one into ReplyEntity objects and appended to mReplys. Keys are copied only when present and
 * not null, so absent ones leave the field defaults in place. mHasZan is never read from JSON and
 * changes only through its setter.
 */
package com.selroza.market.data.entity;

import com.selroza.market.util.network.http.BaseEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentEntity extends BaseEntity implements Serializable{

		
	private static final long serialVersionUID = 1L;
	
	private long mCommentId;
	private String mIcon = "";
	private String mNickname = "";
	private String mPostDate = "";
	/**
	 * Defaults to 1, not 0, when the JSON has no Star.
	 */
	private int mStar = 1;
	private String mContent = "";
	private String mComeFrom = "";
	private int mGood;
	private boolean mHasZan;
	
	private String mRank = "";
	private int mReplySurplus;
	/**
	 * getReplys returns this live list, and setReplys swaps in the caller's list, so later parsing
	 * appends to whichever list was set.
	 */
	private List<ReplyEntity> mReplys = new ArrayList<ReplyEntity>();

	public String getRank() {
		return mRank;
	}

	public void setRank(String rank) {
		mRank = rank;
	}

	public boolean isHasZan() {
		return mHasZan;
	}

	public void setHasZan(boolean hasZan) {
		mHasZan = hasZan;
	}

	public long getCommentId() {
		return mCommentId;
	}

	public void setCommentId(long commentId) {
		mCommentId = commentId;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getNickname() {
		return mNickname;
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public String getPostDate() {
		return mPostDate;
	}

	public void setPostDate(String postDate) {
		mPostDate = postDate;
	}

	public int getStar() {
		return mStar;
	}

	public void setStar(int star) {
		mStar = star;
	}

	public String getContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getComeFrom() {
		return mComeFrom;
	}

	public void setComeFrom(String comeFrom) {
		mComeFrom = comeFrom;
	}

	public int getGood() {
		return mGood;
	}

	public void setGood(int good) {
		mGood = good;
	}

	public List<ReplyEntity> getReplys() {
		return mReplys;
	}

	public void setReplys(List<ReplyEntity> replys) {
		mReplys = replys;
	}

	public int getReplySurplus() {
		return mReplySurplus;
	}

	public void setReplySurplus(int replySurplus) {
		mReplySurplus = replySurplus;
	}


    @Override
    public void parseEntity(String string) throws JSONException {
        JSONObject obj = new JSONObject(string);
        if (!obj.isNull("Id")) {
        	// The JSON key here is Id.
        	mCommentId = obj.getLong("Id");
        }
        
        if (!obj.isNull("Icon")) {
        	mIcon = obj.getString("Icon");
        }
        
        if (!obj.isNull("Nickname")) {
        	mNickname = obj.getString("Nickname");
        }
        
        if (!obj.isNull("Content")) {
        	mContent = obj.getString("Content");
        }
        
        if (!obj.isNull("PostDate")) {
        	mPostDate = obj.getString("PostDate");
        }
        
        // The value is stored as given; no range is enforced here.
        if (!obj.isNull("Star")) {
        	mStar = obj.getInt("Star");
        }
        
        if (!obj.isNull("ComeFrom")) {
        	mComeFrom = obj.getString("ComeFrom");
        }
        
        if (!obj.isNull("Good")) {
        	mGood = obj.getInt("Good");
        }
        
        if (!obj.isNull("Rank")) {
        	mRank = obj.getString("Rank");
        }
        
        // Read straight from ReplySurplus, independent of how many replies mReplys holds.
        if (!obj.isNull("ReplySurplus")) {
        	mReplySurplus = obj.getInt("ReplySurplus");
        }
        
        // A missing or null Reply leaves the list unchanged. Otherwise the text of each element
        // goes to ReplyEntity.parseEntity, and an exception there propagates after earlier replies
        // were already added.
        if (!obj.isNull("Reply")) {
        	JSONArray array = obj.getJSONArray("Reply");
            for (int i = 0; i < array.length(); i++) {
            	ReplyEntity reply = new ReplyEntity();
                String json = array.getString(i);
                reply.parseEntity(json);
                
                // Appends, so parsing into the same object twice duplicates the replies.
                mReplys.add(reply);
            }
        } else {
        	return;
        }
        
        
    }
	

}
