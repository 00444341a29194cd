/*
 * Response for app list queries, tagged with one of six list types. It also carries a page index
 * and a search text that callers set and read back. After a request with no task error and code 0,
 * saveDataToDB caches the raw response text through ShareManager, but only for the home list on
 * its first page.
 */
package com.selroza.market.http.response;

import android.content.Context;

import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;

/**
 * app列表分类返回类
 * 
 * 
 */
public class AppListResponse extends HttpResponse {
	public static final int TYPE_HOME = 0;
	public static final int TYPE_NEW = 1;
	public static final int TYPE_HOT = 2;
	public static final int TYPE_FINE = 3;
	public static final int TYPE_LOVE = 4;
	public static final int TYPE_SEARCH = 5;
	private static final long serialVersionUID = 1L;

	private int mType;
	private String mSearchString = "";
	/**
	 * Starts at 1, so a response that nobody updates reads as the first page.
	 */
	private int mIndex = 1;

	public int getType() {
		return mType;
	}

	public int getIndex() {
		return mIndex;
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public String getSearchString() {
		return mSearchString;
	}

	public void setSearchString(String searchString) {
		mSearchString = searchString;
	}

	public AppListResponse(int type) {
		mType = type;
	}

	/**
	 * A page index of 0 also passes the first-page test, so both 0 and 1 are cached. A home
	 * response for page 2 leaves the cache as it was.
	 */
	@Override
	public void saveDataToDB(Context context) throws Exception {
		AsyncTask.TaskError error = getTaskError();
		if (error == AsyncTask.TaskError.NONE) {
			BaseEntity baseEntity = getBaseEntity();
			int code = baseEntity.getCode();
			// 只缓存首页第一页的数据
			if (code == 0 && mType == TYPE_HOME && baseEntity.getPageIndex() <= 1) {
				ShareManager.setApp(context, getResponseString());
			}
		}
	}
}
