/*
 * Loads the list of app types into the home screen's pull-to-refresh list and shows it through
 * AppTypeAdapter. The constructor wires the list, a spacer header, the adapter and two triggers,
 * the pull gesture and a retry icon, both calling requestAppType. That method starts an
 * AppTypeRequest through HttpManager using the user id and the activity's current filter fields.
 * The result comes back only through broadcastHttp, which replaces the list on success, or shows a
 * toast and re-shows the retry icon when nothing has loaded, and then always ends the refresh
 * indicator.
 */
package com.selroza.market.ui.manager;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppTypeEntity;
import com.selroza.market.data.entity.AppTypeListEntity;
import com.selroza.market.http.request.AppTypeRequest;
import com.selroza.market.http.response.AppTypeResponse;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.ui.adapter.AppTypeAdapter;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.widget.PullToRefreshBaseView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class AppTypesManager {
	/**
	 * Replaced as a whole by the server's list on each success; clearData empties it in place and
	 * the adapter keeps the same reference.
	 */
	private List<AppTypeEntity> mAppTypes = new ArrayList<AppTypeEntity>();

	private HomeActivity mHomeActivity;
	private PullToRefreshListView mP2rlv;
	private ListView mListView;
	private AppTypeAdapter mAppTypeAdapter;

	private View mRefreshView;

	public AppTypesManager(HomeActivity activity, View rootView) {
		mHomeActivity = activity;

		mP2rlv = (PullToRefreshListView) rootView.findViewById(R.id.p2rlv);

		// Retry icon, hidden while a request runs and shown again only when a request fails with
		// no data on screen.
		mRefreshView = rootView.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestAppType();
			}
		});

		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(activity.getResources().getColor(R.color.tran));
		mP2rlv.setOnRefreshListener(mOnRefreshListener);

		// Added before setAdapter, which older Android releases require for header views.
		ImageView iv = new ImageView(activity);
		int height = activity.getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		iv.setLayoutParams(lp);
		// This is a spacer header of size4 height.
		mListView.addHeaderView(iv);

		mAppTypeAdapter = new AppTypeAdapter(mHomeActivity);
		mListView.setAdapter(mAppTypeAdapter);
	}

	/**
	 * Fetches only when nothing is loaded, so calling it on every visit does not refetch; the null
	 * check covers a success whose list came back null.
	 */
	public void check() {
		if (mAppTypes == null || mAppTypes.size() <= 0) {
			requestAppType();
		}
	}

	public void clearData() {
		mAppTypes.clear();
		mAppTypeAdapter.setAppTypes(mAppTypes);
	}

	private void requestAppType() {
		// Shows the refresh indicator as though the user had pulled, so the pull and retry paths
		// look the same.
		mP2rlv.setRefreshingInternal(true);
		mRefreshView.setVisibility(View.INVISIBLE);
		// Class id, style and language are read from the activity at send time, so changing them
		// takes effect on the next request.
		AppTypeRequest request = new AppTypeRequest(AppTypeListEntity.class, ShareManager.getUserId(mHomeActivity),
				mHomeActivity.mClassId, mHomeActivity.mStyle, mHomeActivity.mLanguage);
		AppTypeResponse response = new AppTypeResponse();
		HttpManager.startRequest(mHomeActivity, request, response);
	}

	/**
	 * Returns without doing anything for any response that is not an AppTypeResponse, so every
	 * HTTP response can be passed in.
	 */
	public void broadcastHttp(HttpResponse response) {
		if (response instanceof AppTypeResponse) {
			if (response.getTaskError() == AsyncTask.TaskError.NONE) {
				AppTypeListEntity result = (AppTypeListEntity) response.getBaseEntity();
				// A code of 0 counts as success; any other code shows the server message and
				// leaves the current list on screen.
				if (result.getCode() == 0) {
					mAppTypes = result.getAppTypes();
					mAppTypeAdapter.setAppTypes(mAppTypes);

				} else {
					NormalUtil.showToast(mHomeActivity, result.getMessage());
				}

			} else {
				// A failed request keeps old data visible and shows the retry icon only when the
				// list is empty.
				if (mAppTypes.size() <= 0) {
					mRefreshView.setVisibility(View.VISIBLE);
				}

				NormalUtil.showToast(mHomeActivity, response.getTaskErrorMessage());
			}
			// Runs after both outcomes, so the refresh indicator always stops once a response
			// arrives.
			mP2rlv.onRefreshComplete();
		}
	}

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestAppType();
		}
	};
}
