/*
 * Runs a paged, pull-to-refresh list of "new" apps inside HomeActivity. The constructor sets up
 * the list with a spacer header, a loading footer and the adapter. Page 1 is requested by pulling
 * down, by tapping the retry icon, or by checked() when nothing is loaded yet; scrolling near the
 * end requests the next page. requestNewApps sends the request through HttpManager, and the
 * activity must pass the results to broadcastHttp, which merges the page into mAppListEntity and
 * re-arms the single-request flag. refreshStatus relabels the download buttons of visible rows
 * from download and install state.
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

public class NewAppManager {
	private HomeActivity mHomeActivity;
	/**
	 * Holds every app loaded so far, plus the last page index and the server's total count;
	 * onScroll uses these to decide whether another page exists.
	 */
	private AppListEntity mAppListEntity = new AppListEntity();
	private PullToRefreshListView mP2rlv;
	private ListView mListView;
	private HomeListAdapter mHomeListAdapter;
	// 是否请求中
	private boolean mRequestingNewApp;
	/** 分页加载listview的footerview */
	private View mFoot;
	private View mRefreshView;

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Loads more when 1 to 6 items lie below the visible window and fewer apps are held
			// than the server reports. Example: total 30, first 20, visible 5 gives 5 remaining,
			// so the next page is requested. A remainder of 0, as on a list that fits the screen,
			// never triggers paging. The counts include the header and any footer.
			if ((totalItemCount - firstVisibleItem) - visibleItemCount < 7
				&& (totalItemCount - firstVisibleItem) - visibleItemCount > 0
				&& mAppListEntity.getApps().size() < mAppListEntity.getTotalSize()) {
				// The next page is the last page returned plus one. Repeated scroll events while a
				// page is loading are dropped by the busy check in requestNewApps.
				requestNewApps(mAppListEntity.getPageIndex() + 1);
			}
		}
	};

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Page 1 replaces the whole list in broadcastHttp, so pulling down discards any later
			// pages.
			requestNewApps(1);
		}
	};

	public NewAppManager(HomeActivity context, View layout) {
		this.mHomeActivity = context;
		mP2rlv = (PullToRefreshListView) layout.findViewById(R.id.p2rlv);
		// The retry icon becomes visible only after a failed request while no apps are held.
		mRefreshView = layout.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestNewApps(1);
			}
		});
		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setOnScrollListener(mOnScrollListener);
		mListView.setCacheColorHint(context.getResources().getColor(R.color.tran));
		mP2rlv.setOnRefreshListener(mOnRefreshListener);
		// A blank view of height size4 is added as a header to leave a gap above the first row.
		ImageView iv = new ImageView(context);
		int itemOffset = context.getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemOffset);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// 分页加载的footer
		mFoot = inflater.inflate(R.layout.item_list_head, null);
		// The footer is added before setAdapter so the ListView wraps the adapter to allow footers
		// later. It is then removed at once and shown again only while a next page loads.
		mListView.addFooterView(mFoot);
		mHomeListAdapter = new HomeListAdapter(mHomeActivity);
		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);
	}

	/**
	 * Requests page 1 only when no apps are held, and does nothing once data is loaded.
	 */
	public void checked() {
		if (mAppListEntity.getApps() == null || mAppListEntity.getApps().size() <= 0) {
			requestNewApps(1);
		}
	}

	public void clearData() {
		mAppListEntity.getApps().clear();
		mHomeListAdapter.setApps(mAppListEntity.getApps());
	}

	/**
	 * 请求apps数据集，分页
	 * 
	 * @param index 页码
	 */
	private void requestNewApps(int index) {
		// Only one request can run at a time, so calls made meanwhile, including a
		// pull-to-refresh, are dropped. The flag is cleared only when broadcastHttp handles a
		// TYPE_NEW response.
		if (!mRequestingNewApp) {
			mRequestingNewApp = true;
			// A later page shows the loading footer at the end of the list; removing it first
			// keeps it from being added twice. Page 1 shows the pull-to-refresh header instead.
			if (index > 1) {
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			} else {
				mP2rlv.setRefreshingInternal(true);
			}
			mRefreshView.setVisibility(View.INVISIBLE);
			// Combines the stored user id, the "new" list kind and the activity's current type,
			// class, style and language filters with the page number.
			AppListRequest request = new AppListRequest(AppListEntity.class, ShareManager.getUserId(mHomeActivity), index, mHomeActivity.mTypeId, 
					mHomeActivity.mClassId, mHomeActivity.mStyle, "new", mHomeActivity.mLanguage, "");
			AppListResponse response = new AppListResponse(AppListResponse.TYPE_NEW);
			response.setIndex(index);
			HttpManager.startRequest(mHomeActivity, request, response);
		}
	}

	/**
	 * 服务器请求回调函数
	 * 
	 * @param result 请求结果
	 */
	public void broadcastHttp(HttpResponse result) {
		// Any other response, or another AppListResponse type, is ignored and leaves the busy flag
		// unchanged.
		if (result instanceof AppListResponse) {
			AppListResponse response = (AppListResponse) result;
			if (response.getType() == AppListResponse.TYPE_NEW) {
				if (result.getTaskError() == AsyncTask.TaskError.NONE) {
					AppListEntity baseEntity = (AppListEntity) result.getBaseEntity();
					if (baseEntity.getCode() == 0) {
						ShareManager.setNewGameTime(mHomeActivity);
						mAppListEntity.setPageIndex(baseEntity.getPageIndex()); // 记录当前页数，供分页使用
						mAppListEntity.setTotalSize(baseEntity.getTotalSize()); // 记录后台有多少项记录，供分页使用
						// A page of 1 or less replaces the held list; later pages append to it.
						// Example: page 1 with 20 apps, then page 2 with 20 more, gives 40 rows.
						if (baseEntity.getPageIndex() <= 1) {
							mAppListEntity.getApps().clear();
						}
						mAppListEntity.getApps().addAll(baseEntity.getApps());
						mHomeListAdapter.setApps(mAppListEntity.getApps());
					} else {
						NormalUtil.showToast(mHomeActivity, baseEntity.getMessage());
					}
				} else {
					// If apps are already held they stay on screen and only the toast is shown.
					if (mAppListEntity.getApps().size() <= 0) {
						mRefreshView.setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mHomeActivity, result.getTaskErrorMessage());
				}
				// These run on every TYPE_NEW outcome, including a nonzero server code, so the
				// list never stays stuck in its loading state.
				mListView.removeFooterView(mFoot);
				mP2rlv.onRefreshComplete();
				mRequestingNewApp = false;
			}
		}
	}

	/**
	 * Visits only the row views currently laid out. Views without a download button, such as the
	 * spacer header, are skipped by the null check.
	 */
	public void refreshStatus() {
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = mListView.getChildAt(i);
			Button downloadBtn = (Button) child.findViewById(R.id.btn_download);
			if (downloadBtn != null) {
				AppEntity app = (AppEntity) downloadBtn.getTag();
				DownloadEntity download = GlobalManager.getDownloadByAppid(mHomeActivity, app.getAppId());
				// A value of -1 is treated as not installed; any other value is compared with the
				// app's version code.
				int localVersion = SystemInfoUtil.checkApkExist(mHomeActivity, app.getPackageName());
				// With no download record, the label is launch if the installed version matches
				// and update if it is older. If the app is not installed, or a newer version is
				// installed, the label is download.
				if (download == null) {
					if (localVersion != -1) {
						if (localVersion == app.getVersionCode()) {
							downloadBtn.setText(R.string.download_launch);
						} else if (localVersion < app.getVersionCode()) {
							downloadBtn.setText(R.string.am_do_update);
						} else {
							downloadBtn.setText(R.string.download);
						}
					} else {
						downloadBtn.setText(R.string.download);
					}
				} else {
					if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						downloadBtn.setText(R.string.pause);
					} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
						downloadBtn.setText(R.string.resume);
					} else {
						// A finished download that has file data, a zip status that is not success
						// and no zip cancel shows the zip label. Otherwise the label is chosen
						// from the installed version.
						if (!StringUtil.isEmpty(download.getFileData()) && download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !download.isCancelZip()) {
							downloadBtn.setText(R.string.zip_status);
						} else {
							if (localVersion != -1) {
								if (localVersion == app.getVersionCode()) {
									downloadBtn.setText(R.string.download_launch);
								} else {
									downloadBtn.setText(R.string.am_do_update);
								}
							} else {
								// The install status is used directly as an index into
								// download_next_status2, so it must lie within that array.
								downloadBtn.setText(mHomeActivity.getResources()
										.getStringArray(R.array.download_next_status2)[download.getInstallStatus()]);
							}
						}
					}
				}
			}
		}
	}

}
