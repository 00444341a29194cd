/*
 * Runs a paged, pull-to-refresh list of "New" subjects inside SubjectActivity, in the same way as
 * the app list manager. Unlike that manager, its constructor requests page 1 at once. Pulling
 * down, tapping the retry icon or calling checked() with nothing loaded reloads page 1, and
 * scrolling near the end loads the next page. The activity must pass HTTP results to
 * broadcastHttp, which merges each page and clears mRequestingNewSubject so the next request can
 * run.
 */
package com.selroza.market.ui.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selroza.market.R;
import com.selroza.market.data.entity.SubjectListEntity;
import com.selroza.market.http.request.SubjectRequest;
import com.selroza.market.http.response.SubjectResponse;
import com.selroza.market.ui.activity.SubjectActivity;
import com.selroza.market.ui.adapter.SubjectAdapter;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.widget.PullToRefreshBaseView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

public class NewSubjectManager {
	private SubjectActivity mSubjectActivity;
	/**
	 * Holds the subjects gathered across pages, plus the page index and total count that drive
	 * paging.
	 */
	private SubjectListEntity mSubjectListEntity = new SubjectListEntity();

	/** 是否请求中 */
	private boolean mRequestingNewSubject;
	private PullToRefreshListView mP2rlv;
	private View mRefreshView;
	/** 分页加载listview的foot */
	private View mFoot;

	private ListView mListView;

	private SubjectAdapter mSubjectAdapter;

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			requestNewSubjects(1);
		}
	};

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Loads the next page when 1 to 6 items remain below the visible window and fewer
			// subjects are held than the server total. Example: total 25, first 15, visible 6
			// gives 4 remaining, so a request is made.
			if ((totalItemCount - firstVisibleItem) - visibleItemCount < 7
				&& (totalItemCount - firstVisibleItem) - visibleItemCount > 0
				&& mSubjectListEntity.getSubjects().size() < mSubjectListEntity.getTotalSize()) {
				requestNewSubjects(mSubjectListEntity.getPageIndex() + 1);
			}
		}
	};

	public NewSubjectManager(SubjectActivity subjectActivity, View layout) {
		mSubjectActivity = subjectActivity;
		mP2rlv = (PullToRefreshListView) layout.findViewById(R.id.p2rlv);
		mRefreshView = layout.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestNewSubjects(1);
			}
		});
		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(subjectActivity.getResources().getColor(R.color.tran));
		mListView.setOnScrollListener(mOnScrollListener);
		mP2rlv.setOnRefreshListener(mOnRefreshListener);
		ImageView iv = new ImageView(subjectActivity);
		int itemOffset = subjectActivity.getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemOffset);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);
		LayoutInflater inflater = (LayoutInflater) subjectActivity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 分页加载的footer
		mFoot = inflater.inflate(R.layout.item_list_head, null);
		// The footer is added before setAdapter so the ListView can add and remove it later; it is
		// removed at once and shown only during next-page loads.
		mListView.addFooterView(mFoot);
		mSubjectAdapter = new SubjectAdapter(mSubjectActivity);
		mListView.setAdapter(mSubjectAdapter);
		mListView.removeFooterView(mFoot);
		// The first page loads as soon as the manager is built.
		requestNewSubjects(1);
	}

	/**
	 * 分页请求服务器
	 * 
	 * @param page
	 *            分页的页
	 */
	private void requestNewSubjects(int page) {
		// Calls made while a request is pending are dropped until broadcastHttp handles a TYPE_NEW
		// response.
		if (! mRequestingNewSubject) {
			mRequestingNewSubject = true;
			if (page > 1) {
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			} else {
				mP2rlv.setRefreshingInternal(true);
			}
			mRefreshView.setVisibility(View.INVISIBLE);
			// Only the fixed "New" kind and the page number are sent.
			SubjectRequest request = new SubjectRequest(SubjectListEntity.class, "New", page);
			SubjectResponse response = new SubjectResponse(SubjectResponse.TYPE_NEW);
			HttpManager.startRequest(mSubjectActivity, request, response);
		}
	}

	/**
	 * 检查是否有数据，没有则重新请求
	 */
	public void checked() {
		if (mSubjectListEntity.getSubjects() == null
			|| mSubjectListEntity.getSubjects().size() <= 0) {
			requestNewSubjects(1);
		}
	}

	/**
	 * 服务器请求回调方法
	 * 
	 * @param result 请求结果
	 */
	public void broadcastHttp(HttpResponse result) {

		// Any other response, or another SubjectResponse type, is ignored and leaves the busy flag
		// set.
		if (result instanceof SubjectResponse) {
			SubjectResponse response = (SubjectResponse) result;
			if (response.getType() == SubjectResponse.TYPE_NEW) {

				if (result.getTaskError() == AsyncTask.TaskError.NONE) {
					SubjectListEntity baseEntity = (SubjectListEntity) result.getBaseEntity();
					// Only code 0 updates the list; any other code shows the server's message and
					// keeps the current rows.
					if (baseEntity.getCode() == 0) {
						mSubjectListEntity.setPageIndex(baseEntity.getPageIndex()); // 记录当前页数，供分页使用
						mSubjectListEntity.setTotalSize(baseEntity.getTotalSize()); // 记录后台有多少项记录，供分页使用
						// Page 1 replaces the held subjects, and later pages append to them.
						if (baseEntity.getPageIndex() <= 1) {
							mSubjectListEntity.getSubjects().clear();
						}
						mSubjectListEntity.getSubjects().addAll(baseEntity.getSubjects());
						mSubjectAdapter.setSubjects(mSubjectListEntity.getSubjects());
					} else {
						NormalUtil.showToast(mSubjectActivity, baseEntity.getMessage());
					}
				} else {
					// The retry icon appears only when the request fails and no subjects are held.
					if (mSubjectListEntity.getSubjects().size() <= 0) {
						mRefreshView.setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mSubjectActivity, result.getTaskErrorMessage());
				}

				// Runs for every TYPE_NEW outcome, so the footer and refresh header are always
				// cleared and paging can continue.
				mListView.removeFooterView(mFoot);
				mP2rlv.onRefreshComplete();
				mRequestingNewSubject = false;
			}
		}
	}
}
