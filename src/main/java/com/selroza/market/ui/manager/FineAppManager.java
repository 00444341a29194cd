/*
 * Loads the paged "fine" app list into the home screen's pull-to-refresh list and keeps its
 * download buttons current. Page 1 is requested by a pull, the retry icon or checked(); later
 * pages are requested when scrolling comes near the end and fewer apps are loaded than the
 * server's total. mRequestingFineApp allows one request at a time: it is set when a request is
 * sent and cleared in broadcastHttp, which merges or replaces the loaded apps. A loading footer is
 * shown only while a later page is loading. refreshStatus relabels the visible download buttons
 * from each app's download record and installed version.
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

public class FineAppManager {
	/**
	 * Holds every page loaded so far, plus the page index and total size from the last success,
	 * which drive paging.
	 */
	private AppListEntity mAppListEntity = new AppListEntity();

	private HomeActivity mHomeActivity;
	private PullToRefreshListView mP2rlv;
	private ListView mListView;
	private HomeListAdapter mHomeListAdapter;

	private View mFoot;
	private View mRefreshView;

	/**
	 * While true, requestFineApps does nothing, so the many onScroll calls near the end send only
	 * one request.
	 */
	private boolean mRequestingFineApp;

	public FineAppManager(HomeActivity activity, View rootView) {
		mHomeActivity = activity;

		mP2rlv = (PullToRefreshListView) rootView.findViewById(R.id.p2rlv);

		mRefreshView = rootView.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestFineApps(1);
			}
		});

		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(activity.getResources().getColor(R.color.tran));
		mListView.setOnScrollListener(mOnScrollListener);
		mP2rlv.setOnRefreshListener(mOnRefreshListener);

		ImageView iv = new ImageView(activity);
		int height = activity.getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Footer row shown while a later page loads.
		mFoot = inflater.inflate(R.layout.item_list_head, null);
		// Adding the footer before setAdapter lets it be added again later on older Android
		// releases; it is then removed so it stays hidden until a page after the first is
		// requested.
		mListView.addFooterView(mFoot);

		mHomeListAdapter = new HomeListAdapter(mHomeActivity);
		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);
	}

	/**
	 * Requests page 1 only when no apps are loaded.
	 */
	public void checked() {
		if (mAppListEntity.getApps() == null || mAppListEntity.getApps().size() <= 0) {
			requestFineApps(1);
		}
	}

	/**
	 * Empties the list in place; the page index and total size stay as they were.
	 */
	public void clearData() {
		mAppListEntity.getApps().clear();
		mHomeListAdapter.setApps(mAppListEntity.getApps());
	}

	private void requestFineApps(final int pageIndex) {
		if (!mRequestingFineApp) {
			mRequestingFineApp = true;
			// Later pages show the footer; removing it first keeps it from being added twice. Page
			// 1 uses the pull indicator instead.
			if (pageIndex > 1) {
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			} else {
				mP2rlv.setRefreshingInternal(true);
			}
			mRefreshView.setVisibility(View.INVISIBLE);
			AppListRequest request = new AppListRequest(AppListEntity.class, ShareManager.getUserId(mHomeActivity),
					pageIndex, mHomeActivity.mTypeId, mHomeActivity.mClassId, mHomeActivity.mStyle,
					"fine", mHomeActivity.mLanguage, "");
			AppListResponse response = new AppListResponse(AppListResponse.TYPE_FINE);
			response.setIndex(pageIndex);
			HttpManager.startRequest(mHomeActivity, request, response);
		}
	}

	public void broadcastHttp(HttpResponse response) {
		if (response instanceof AppListResponse) {
			AppListResponse appListResponse = (AppListResponse) response;
			// Only TYPE_FINE responses are handled here, so other AppListResponse types are
			// ignored.
			if (appListResponse.getType() == AppListResponse.TYPE_FINE) {
				if (response.getTaskError() == AsyncTask.TaskError.NONE) {
					AppListEntity result = (AppListEntity) response.getBaseEntity();
					if (result.getCode() == 0) {
						// Stores the page the server answered, so after page 2 the next scroll
						// asks for page 3.
						mAppListEntity.setPageIndex(result.getPageIndex());
						mAppListEntity.setTotalSize(result.getTotalSize());
						// Page 1 replaces the list, later pages append: 20 apps from page 1 and
						// then 20 from page 2 give 40.
						if (result.getPageIndex() <= 1) {
							mAppListEntity.getApps().clear();
						}
						mAppListEntity.getApps().addAll(result.getApps());
						mHomeListAdapter.setApps(mAppListEntity.getApps());

					} else {
						NormalUtil.showToast(mHomeActivity, result.getMessage());
					}

				} else {
					// The retry icon appears only when the list is empty; loaded pages stay
					// visible on failure.
					if (mAppListEntity.getApps().size() <= 0) {
						mRefreshView.setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mHomeActivity, response.getTaskErrorMessage());
				}
				// Runs after both outcomes; clearing the flag last lets the next request go out.
				mListView.removeFooterView(mFoot);
				mP2rlv.onRefreshComplete();
				mRequestingFineApp = false;
			}
		}
	}

	/**
	 * Only the rows on screen are visited; rows without a btn_download view, such as the header
	 * and footer, are skipped by the null check.
	 */
	public void refreshStatus() {
		int count = mListView.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = mListView.getChildAt(i);
			Button btn = (Button) v.findViewById(R.id.btn_download);
			if (btn != null) {
				AppEntity appEntity = (AppEntity) btn.getTag();
				DownloadEntity download = GlobalManager.getDownloadByAppid(mHomeActivity, appEntity.getAppId());
				// A result of -1 is handled as the package not being installed; any other value is
				// compared with the app's version code.
				int version = SystemInfoUtil.checkApkExist(mHomeActivity, appEntity.getPackageName());
				// With no download record: the same installed version offers launch, an older one
				// offers update, and a newer one or none offers download.
				if (download == null) {
					if (version != -1) {
						if (version == appEntity.getVersionCode()) {
							btn.setText(R.string.download_launch);
						} else if (version < appEntity.getVersionCode()) {
							btn.setText(R.string.am_do_update);
						} else {
							btn.setText(R.string.download);
						}
					} else {
						btn.setText(R.string.download);
					}

				} else if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
					btn.setText(R.string.pause);

				} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
					btn.setText(R.string.resume);

				} else if (!StringUtil.isEmpty(download.getFileData())
						&& download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !download.isCancelZip()) {
					btn.setText(R.string.zip_status);

				} else {
					// A finished record with the app installed offers launch for the same version
					// and update for any other version, newer included; if not installed, the
					// label is chosen from the string array by install status.
					if (version != -1) {
						if (version == appEntity.getVersionCode()) {
							btn.setText(R.string.download_launch);

						} else {
							btn.setText(R.string.am_do_update);
						}
					} else {
						btn.setText(mHomeActivity.getResources().getStringArray(R.array.download_next_status2)[download
								.getInstallStatus()]);
					}
				}
			}
		}
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScroll(AbsListView view, int scrollFirst, int scrollVisible, int scrollTotal) {
			// Remaining = total minus first visible minus visible count, and the total includes
			// the header and footer: with 30, 20 and 5 the remaining count is 5, which is inside
			// (0, 7), so the next page is asked for if more apps exist.
			if (scrollTotal - scrollFirst - scrollVisible < 7 && scrollTotal - scrollFirst - scrollVisible > 0) {
				if (mAppListEntity.getApps().size() < mAppListEntity.getTotalSize()) {
					requestFineApps(mAppListEntity.getPageIndex() + 1);
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	};

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// A pull always reloads from page 1, which replaces the loaded list on success.
			requestFineApps(1);
		}
	};
}
