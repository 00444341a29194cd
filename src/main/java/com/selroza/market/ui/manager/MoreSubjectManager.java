/*
 * Shows subjects from the "Love" category in a pull-to-refresh list, paging them in over HTTP with
 * responses tagged TYPE_MORE. The retry view, a pull-down refresh, checked() on an empty list and
 * scrolling near the bottom all go through requestMoreSubjects, which lets one request run at a
 * time. broadcastHttp accepts only TYPE_MORE answers, so it can receive the same responses as
 * other handlers and keep only its own; it merges them into mSubjectListEntity, updates the
 * adapter, and clears the busy flag.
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

public class MoreSubjectManager {

	private SubjectActivity mSubjectActivity;
	private PullToRefreshListView mP2rlv;
	private View mRefreshView;
	private ListView mListView;
	private View mFoot;
	private SubjectListEntity mSubjectListEntity = new SubjectListEntity();
	/**
	 * Blocks new requests from the moment one starts until broadcastHttp handles a TYPE_MORE
	 * response.
	 */
	private boolean mRequestingMoreSubject;
	private SubjectAdapter mSubjectAdapter;

	public MoreSubjectManager(SubjectActivity activity, View rootView) {
		mSubjectActivity = activity;
		mP2rlv = (PullToRefreshListView) rootView.findViewById(R.id.p2rlv);
		mRefreshView = rootView.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestMoreSubjects(1);
			}
		});
		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(activity.getResources().getColor(R.color.tran));
		mListView.setOnScrollListener(mOnScrollListener);
		mP2rlv.setOnRefreshListener(mOnRefreshListener);

		ImageView iv = new ImageView(activity);
		int size = activity.getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFoot = inflater.inflate(R.layout.item_list_head, null);
		// The footer goes in before setAdapter so ListView wraps the adapter for header and footer
		// support, as older platform versions need before a later addFooterView; it is then
		// removed until a next page loads.
		mListView.addFooterView(mFoot);

		mSubjectAdapter = new SubjectAdapter(activity);
		mListView.setAdapter(mSubjectAdapter);
		mListView.removeFooterView(mFoot);
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Items left below the screen are total minus first minus visible, header and footer
			// included; 1 to 6 left, with fewer subjects held than the total, asks for the next
			// page, e.g. total 25, first 15, visible 5 leaves 5.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7
					&& totalItemCount - firstVisibleItem - visibleItemCount > 0
					&& mSubjectListEntity.getSubjects().size() < mSubjectListEntity
							.getTotalSize()) {
				requestMoreSubjects(mSubjectListEntity.getPageIndex() + 1);
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};
	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestMoreSubjects(1);
		}
	};

	private void requestMoreSubjects(int pageIndex) {
		if (mRequestingMoreSubject) {
			return;
		}
		mRequestingMoreSubject = true;
		// Later pages show the footer, removed first to avoid a duplicate; page 1 drives the
		// pull-to-refresh indicator.
		if (pageIndex > 1) {
			mListView.removeFooterView(mFoot);
			mListView.addFooterView(mFoot);
		} else {
			mP2rlv.setRefreshingInternal(true);
		}
		mRefreshView.setVisibility(View.INVISIBLE);

		// The category string and the response type differ; broadcastHttp matches on the type
		// only.
		SubjectRequest request = new SubjectRequest(SubjectListEntity.class, "Love",
				pageIndex);
		SubjectResponse response = new SubjectResponse(SubjectResponse.TYPE_MORE);
		HttpManager.startRequest(mSubjectActivity, request, response);
	}

	public void checked() {
		if (mSubjectListEntity.getSubjects() == null
				|| mSubjectListEntity.getSubjects().size() <= 0) {
			requestMoreSubjects(1);
		}
	}

	public void broadcastHttp(HttpResponse response) {
		if (response instanceof SubjectResponse) {
			SubjectResponse subjectResponse = (SubjectResponse) response;
			if (subjectResponse.getType() == SubjectResponse.TYPE_MORE) {
				if (response.getTaskError() == AsyncTask.TaskError.NONE) {
					SubjectListEntity subjectListEntity = (SubjectListEntity) response
							.getBaseEntity();
					// Code 0 is success: page 1 or lower replaces the held subjects, later pages
					// append, and the page index and total steer the next scroll check.
					if (subjectListEntity.getCode() == 0) {
						mSubjectListEntity.setPageIndex(subjectListEntity.getPageIndex());
						mSubjectListEntity.setTotalSize(subjectListEntity.getTotalSize());
						if (subjectListEntity.getPageIndex() <= 1) {
							mSubjectListEntity.getSubjects().clear();
						}
						mSubjectListEntity.getSubjects().addAll(
								subjectListEntity.getSubjects());
						mSubjectAdapter.setSubjects(mSubjectListEntity
								.getSubjects());
					} else {
						NormalUtil.showToast(mSubjectActivity, subjectListEntity.getMessage());
					}
				} else {
					// After a transport error the retry view returns only if nothing is listed
					// yet.
					if (mSubjectListEntity.getSubjects().size() <= 0) {
						mRefreshView.setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mSubjectActivity, response.getTaskErrorMessage());
				}
				// Reached on every TYPE_MORE outcome, ending the loading state and reopening
				// requests.
				mListView.removeFooterView(mFoot);
				mP2rlv.onRefreshComplete();
				mRequestingMoreSubject = false;
			}
		}
	}
}
