/*
 * Holds the common envelope of a JSON server reply: a status code, a message, paging data, class
 * and app ids, and a subject's title, cover, content, date, author and counters. parseResult reads
 * each known key that is present and not null into its field and leaves the fields of absent keys
 * as they were. It then passes the Data value as text to parseEntity, which does nothing here, so
 * a subclass overrides it to read its own payload. HttpResponse creates that subclass by
 * reflection and calls parseResult.
 */
package com.selroza.market.util.network.http;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseEntity implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 when the reply has no Code key.
	 */
	private int mCode;
	private int mPageIndex;
	private String mMessage;
	/**
	 * Filled from the "Titles" key, which is separate from the "Title" key that fills
	 * mSubjectTitle.
	 */
	private String mTitles;
	/**
	 * Filled from the "RowCount" key.
	 */
	private int mTotalSize;
	/**
	 * Filled from the "ClassId" key.
	 */
	private long mClassesId;
	private long mAppId;


	private String mSubjectTitle;
	private String mSubjectCover;
	private String mSubjectPostdate;
	private String mSubjectContent;
	/**
	 * Starts as an empty string, so getSubjectAuthor returns "" rather than null when the reply
	 * has no Author; the other string fields stay null in that case.
	 */
	private String mSubjectAuthor = "";
	private int mSubjectLove;
	private int mSubjectHits;
	private int mMessageTotal;

	public String getSubjectTitle() {
		return mSubjectTitle;
	}

	public String getSubjectCover() {
		return mSubjectCover;
	}

	public int getSubjectLove() {
		return mSubjectLove;
	}

	public void setSubjectLove(int loves) {
		this.mSubjectLove = loves;
	}

	public int getSubjectHits() {
		return mSubjectHits;
	}

	public String getSubjectContent() {
		return mSubjectContent;
	}

	public String getSubjectPostdate() {
		return mSubjectPostdate;
	}

	public BaseEntity() {
		super();
	}

	public long getAppId() {
		return mAppId;
	}

	public void setAppId(long mAppId) {
		this.mAppId = mAppId;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		this.mCode = code;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public int getPageIndex() {
		return mPageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.mPageIndex = pageIndex;
	}

	public int getTotalSize() {
		return mTotalSize;
	}

	public void setTotalSize(int totalSize) {
		this.mTotalSize = totalSize;
	}

	public long getClassesId() {
		return mClassesId;
	}

	public void setClassesId(long classesId) {
		this.mClassesId = classesId;
	}

	public String getTitles() {
		return mTitles;
	}

	public void setTitles(String Titles) {
		this.mTitles = Titles;
	}

	public String getSubjectAuthor() {
		return mSubjectAuthor;
	}

	public void setSubjectAuthor(String subjectAuthor) {
		this.mSubjectAuthor = subjectAuthor;
	}

	public int getMessageTotal() {
		return mMessageTotal;
	}

	public void setMessageTotal(int messageTotal) {
		this.mMessageTotal = messageTotal;
	}

	/** 解析Data字段的Json数据，由子类实现 */
	public void parseEntity(String string) throws JSONException {

	}

	public void parseResult(String jsonString) throws JSONException {
		// A reply that is not a JSON object throws JSONException here, before any field is set.
		JSONObject jsonObject = new JSONObject(jsonString);
		// 代码
		if (!jsonObject.isNull("Code")) {
			// getInt also accepts a numeric string such as "200", and throws JSONException for a
			// value that cannot be read as a number.
			mCode = jsonObject.getInt("Code");
		}
		// 信息
		if (!jsonObject.isNull("Message")) {
			mMessage = jsonObject.getString("Message");
		}

		// 页索引
		if (!jsonObject.isNull("PageIndex")) {
			mPageIndex = jsonObject.getInt("PageIndex");
		}

		// 数据总条数
		if (!jsonObject.isNull("RowCount")) {
			mTotalSize = jsonObject.getInt("RowCount");
		}
		// 标签id
		if (!jsonObject.isNull("ClassId")) {
			mClassesId = jsonObject.getLong("ClassId");
		}
		// 标签名称
		if (!jsonObject.isNull("Titles")) {
			mTitles = jsonObject.getString("Titles");
		}

		// 应用的id
		if (!jsonObject.isNull("AppId")) {
			mAppId = jsonObject.getLong("AppId");
		}

		// 应用名称
		if (!jsonObject.isNull("Title")) {
			mSubjectTitle = jsonObject.getString("Title");
		}
		// 应用封面
		if (!jsonObject.isNull("Cover")) {
			mSubjectCover = jsonObject.getString("Cover");
		}
		// 应用内容
		if (!jsonObject.isNull("Content")) {
			mSubjectContent = jsonObject.getString("Content");
		}

		if (!jsonObject.isNull("PostDate")) {
			mSubjectPostdate = jsonObject.getString("PostDate");
		}
		// 喜欢
		if (!jsonObject.isNull("Love")) {
			mSubjectLove = jsonObject.getInt("Love");
		}
		// 点击数
		if (!jsonObject.isNull("Hits")) {
			mSubjectHits = jsonObject.getInt("Hits");
		}

		if (!jsonObject.isNull("Author")) {
			mSubjectAuthor = jsonObject.getString("Author");
		}

		if (!jsonObject.isNull("MessageTotal")) {
			mMessageTotal = jsonObject.getInt("MessageTotal");
		}
		if (!jsonObject.isNull("Data")) {
			// getString returns an array or object value as its JSON text, so [{"a":1}] arrives at
			// parseEntity as a string that has to be parsed again.
			String dataArrayString = jsonObject.getString("Data");
			// Runs last, so a subclass's parseEntity can already read the code, paging and subject
			// fields set above.
			parseEntity(dataArrayString);
		}
	}
}
