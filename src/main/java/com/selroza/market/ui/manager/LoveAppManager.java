/*
 * Shows the "love" app list for the home screen in a pull-to-refresh list, loading pages over HTTP
 * and keeping each row's download button in step with downloads and installed packages. Requests
 * start from the retry view, a pull-down refresh, checked() on an empty list, or a scroll near the
 * bottom; each builds an AppListRequest from the user id and the activity's current filter fields.
 * broadcastHttp merges TYPE_LOVE answers into the shared mAppListEntity and the adapter and clears
 * the busy flag. refreshStatus only relabels rows already on screen and sends no request.
 */
package com.selroza.market.ui.manager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.AppListRequest;
import com.selroza.market.http.response.AppListResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.ui.adapter.HomeListAdapter;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.widget.PullToRefreshBaseView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

public class LoveAppManager {

	private HomeActivity mHomeActivity;
	private PullToRefreshListView mP2rlv;
	private View mRefreshView;
	private ListView mListView;
	private View mFoot;
	private AppListEntity mAppListEntity = new AppListEntity();
	/**
	 * Set while a request is in flight; cleared only when broadcastHttp handles a TYPE_LOVE
	 * response, so overlapping page loads are dropped.
	 */
	private boolean mRequestingLoveApp;
	private HomeListAdapter mHomeListAdapter;

	public LoveAppManager(HomeActivity activity, View rootView) {
		mHomeActivity = activity;
		mP2rlv = (PullToRefreshListView) rootView.findViewById(R.id.p2rlv);
		mRefreshView = rootView.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestLoveApps(1);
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
		// Adding the footer before setAdapter makes ListView wrap the adapter with header and
		// footer support, which older platform versions need before a footer can be added later;
		// it is removed right after until a later page is requested.
		mListView.addFooterView(mFoot);

		mHomeListAdapter = new HomeListAdapter(mHomeActivity);
		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Items left below the screen are total minus first minus visible, header and footer
			// included; with total 40, first 30, visible 7 that is 3, so while fewer apps are held
			// than the server's total, page pageIndex + 1 is requested.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7
					&& totalItemCount - firstVisibleItem - visibleItemCount > 0
					&& mAppListEntity.getApps().size() < mAppListEntity
							.getTotalSize()) {
				requestLoveApps(mAppListEntity.getPageIndex() + 1);
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};
	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestLoveApps(1);
		}
	};

	public void checked() {
		if (mAppListEntity.getApps() == null
				|| mAppListEntity.getApps().size() <= 0) {
			requestLoveApps(1);
		}
	}

	/**
	 * Empties the held list and the adapter, so the next checked() call reloads page 1, for
	 * example after the activity's filters change.
	 */
	public void clearData() {
		mAppListEntity.getApps().clear();
		mHomeListAdapter.setApps(mAppListEntity.getApps());
	}

	private void requestLoveApps(int pagerIndex) {
		if (mRequestingLoveApp) {
			return;
		}
		mRequestingLoveApp = true;
		// Later pages show the footer, removed first so it is not added twice; page 1 uses the
		// pull-to-refresh indicator instead.
		if (pagerIndex > 1) {
			mListView.removeFooterView(mFoot);
			mListView.addFooterView(mFoot);
		} else {
			mP2rlv.setRefreshingInternal(true);
		}
		mRefreshView.setVisibility(View.INVISIBLE);

		// Filters are read from the activity's fields at request time, so a change there takes
		// effect from the next page or refresh.
		AppListRequest appListRequest = new AppListRequest(AppListEntity.class,
				ShareManager.getUserId(mHomeActivity), pagerIndex,
				mHomeActivity.mTypeId, mHomeActivity.mClassId,
				mHomeActivity.mStyle, "love",
				mHomeActivity.mLanguage, "");
		AppListResponse appListResponse = new AppListResponse(AppListResponse.TYPE_LOVE);
		// The page number is also stored on the response object.
		appListResponse.setIndex(pagerIndex);
		HttpManager.startRequest(mHomeActivity, appListRequest,
				appListResponse);
	}

	public void broadcastHttp(HttpResponse response) {
		if (response instanceof AppListResponse) {
			AppListResponse appListResponse = (AppListResponse) response;
			if (appListResponse.getType() == AppListResponse.TYPE_LOVE) {
				if (appListResponse.getTaskError() == AsyncTask.TaskError.NONE) {
					AppListEntity appListEntity = (AppListEntity) appListResponse
							.getBaseEntity();
					// Code 0 is success: page 1 or lower replaces the held apps, later pages
					// append, and the stored page index and total drive the next scroll check.
					if (appListEntity.getCode() == 0) {
						mAppListEntity.setPageIndex(appListEntity.getPageIndex());
						mAppListEntity.setTotalSize(appListEntity.getTotalSize());
						if (appListEntity.getPageIndex() <= 1) {
							mAppListEntity.getApps().clear();
						}
						mAppListEntity.getApps().addAll(appListEntity.getApps());
						mHomeListAdapter.setApps(mAppListEntity.getApps());
					} else {
						NormalUtil.showToast(mHomeActivity, appListEntity.getMessage());
					}
				} else {
					if (mAppListEntity.getApps().size() <= 0) {
						mRefreshView.setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mHomeActivity, appListResponse.getTaskErrorMessage());
				}
				// Runs after every TYPE_LOVE outcome so the footer and indicator go away and
				// requests can start again.
				mListView.removeFooterView(mFoot);
				mP2rlv.onRefreshComplete();
				mRequestingLoveApp = false;
			}
		}
	}

	public void refreshStatus() {
		int count = mListView.getChildCount();
		for (int i = 0; i < count; i++) {
			Button btnDownload = (Button) (mListView.getChildAt(i))
					.findViewById(R.id.btn_download);
			// Rows without a download button, such as the header and footer, are skipped.
			if (btnDownload == null) {
				continue;
			}
			AppEntity appEntity = (AppEntity) btnDownload.getTag();
			DownloadEntity downloadEntity = GlobalManager
					.getDownloadByAppid(mHomeActivity, appEntity.getAppId());
			// A result of -1 is taken as not installed; any other value is compared with the
			// listed version code.
			int existVersion = SystemInfoUtil.checkApkExist(mHomeActivity,
					appEntity.getPackageName());
			// With no download record the label comes from the installed version alone: equal
			// gives launch, lower (installed 5, listed 7) gives update, higher or not installed
			// gives download.
			if (downloadEntity == null) {
				if (existVersion != -1) {
					if (existVersion == appEntity.getVersionCode()) {
						btnDownload.setText(R.string.download_launch);
					} else if (existVersion < appEntity.getVersionCode()) {
						btnDownload.setText(R.string.am_do_update);
					} else {
						btnDownload.setText(R.string.download);
					}
				} else {
					btnDownload.setText(R.string.download);
				}
			} else {
				if (downloadEntity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
					btnDownload.setText(R.string.pause);
				} else if (downloadEntity.getStatus() == DownloadEntity.STATUS_PAUSE) {
					btnDownload.setText(R.string.resume);
				} else if (!StringUtil.isEmpty(downloadEntity.getFileData())
						&& downloadEntity.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS
						&& !downloadEntity.isCancelZip()) {
					btnDownload.setText(R.string.zip_status);
				} else if (existVersion != -1) {
					if (existVersion == appEntity.getVersionCode()) {
						btnDownload.setText(R.string.download_launch);
					} else {
						btnDownload.setText(R.string.am_do_update);
					}
				} else {
					// Otherwise the label is picked from a string array by the record's install
					// status, so that status must be a valid index into the array.
					btnDownload.setText(mHomeActivity.getResources()
							.getStringArray(R.array.download_next_status2)[downloadEntity
							.getInstallStatus()]);
				}
			}
		}
	}
}
