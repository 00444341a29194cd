/*
 * Runs the hot apps tab list. Page 1 is requested on pull-to-refresh, on a tap of the refresh
 * icon, or by checked() when the list is empty. Further pages are requested as the user scrolls
 * near the end. Each request carries the activity's current type, class, style and language along
 * with "hot". broadcastHttp merges each reply into mAppListEntity and clears mRequestingHotApp, so
 * only one request runs at a time. refreshStatus relabels the visible download buttons from
 * download records and installed versions.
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

public class HotAppManager {
	private HomeActivity mHomeActivity;
	private PullToRefreshListView mP2rlv;
	private ListView mListView;
	private HomeListAdapter mHomeListAdapter;
	/**
	 * Refresh icon: hidden when a request starts, and shown again only after a failed request
	 * leaves the list empty.
	 */
	private View mRefreshView;
	private View mFoot;

	private AppListEntity mAppListEntity = new AppListEntity();
	/**
	 * Set by requestHotApps and cleared by the matching reply; while it is set, new requests are
	 * ignored.
	 */
	private boolean mRequestingHotApp;

	public HotAppManager(HomeActivity homeActivity, View view) {
		mHomeActivity = homeActivity;

		mP2rlv = (PullToRefreshListView) view.findViewById(R.id.p2rlv);
		mRefreshView = view.findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestHotApps(1);
			}
		});
		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(homeActivity.getResources().getColor(R.color.tran));
		mListView.setOnScrollListener(mOnScrollListener);
		mP2rlv.setOnRefreshListener(mOnRefreshListener);

		// A thin spacer header, size4 high, above the first row.
		ImageView iv = new ImageView(homeActivity);
		int size = homeActivity.getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);

		LayoutInflater inflater = (LayoutInflater) homeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mFoot = inflater.inflate(R.layout.item_list_head, null);
		// Added before setAdapter and removed right after, because older ListView versions accept
		// footers only before an adapter is set.
		mListView.addFooterView(mFoot);

		mHomeListAdapter = new HomeListAdapter(mHomeActivity);

		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);
	}

	public void checked() {
		if (mAppListEntity.getApps() == null || mAppListEntity.getApps().size() <= 0) {
			requestHotApps(1);
		}
	}

	/**
	 * Empties the list and the adapter but keeps the page index and total size; a later checked()
	 * then sees an empty list and reloads page 1.
	 */
	public void clearData() {
		mAppListEntity.getApps().clear();
		mHomeListAdapter.setApps(mAppListEntity.getApps());
	}

	private void requestHotApps(int pageIndex) {
		if (!mRequestingHotApp) {
			mRequestingHotApp = true;

			// Later pages show the loading footer, removed first so it is attached only once; page
			// 1 shows the pull-to-refresh spinner instead.
			if (pageIndex > 1) {
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			} else {
				mP2rlv.setRefreshingInternal(true);
			}

			mRefreshView.setVisibility(View.INVISIBLE);

			AppListRequest request = new AppListRequest(AppListEntity.class,
					ShareManager.getUserId(mHomeActivity), pageIndex,
					mHomeActivity.mTypeId, mHomeActivity.mClassId, mHomeActivity.mStyle, "hot", mHomeActivity.mLanguage, "");

			AppListResponse response = new AppListResponse(AppListResponse.TYPE_HOT);
			response.setIndex(pageIndex);
			HttpManager.startRequest(mHomeActivity, request, response);
		}
	}

	public void broadcastHttp(HttpResponse response) {
		if (response instanceof AppListResponse) {
			AppListResponse appResponse = (AppListResponse) response;
			int type = appResponse.getType();
			if (type == AppListResponse.TYPE_HOT) {
				if (response.getTaskError() == AsyncTask.TaskError.NONE) {
					AppListEntity entity = (AppListEntity) response.getBaseEntity();

					if (entity.getCode() == 0) {
						mAppListEntity.setPageIndex(entity.getPageIndex());
						mAppListEntity.setTotalSize(entity.getTotalSize());

						// A reply for page 1 or lower replaces the list; higher pages are
						// appended.
						if (entity.getPageIndex() <= 1) {
							mAppListEntity.getApps().clear();
						}

						mAppListEntity.getApps().addAll(entity.getApps());

						mHomeListAdapter.setApps(mAppListEntity.getApps());// 设置列表
					} else {
						NormalUtil.showToast(mHomeActivity, entity.getMessage());
					}
				} else {
					// The refresh icon appears only when there is nothing to show.
					if (mAppListEntity.getApps().size() <= 0) {
						mRefreshView.setVisibility(View.VISIBLE);
					}

					NormalUtil.showToast(mHomeActivity, response.getTaskErrorMessage());
				}

				// Footer, spinner and flag are reset after every hot reply, whatever the outcome.
				mListView.removeFooterView(mFoot);

				mP2rlv.onRefreshComplete();

				mRequestingHotApp = false;
			}
		}
	}

	/**
	 * Each visible row's download button gets launch, update, download, pause, resume, compressing
	 * or an install-status label, from its download record and installed version code, where -1
	 * means not installed.
	 */
	public void refreshStatus() {
		int childCount = mListView.getChildCount();
		// childCount即为ListView当前显示的子项总数值
		for (int i = 0; i < childCount; i++) {
			// 获得子项的对象
			final View view = mListView.getChildAt(i);
			Button btnDownload = (Button) view.findViewById(R.id.btn_download);
			
			if (btnDownload != null) {
				AppEntity item = (AppEntity) btnDownload.getTag();
				DownloadEntity download = GlobalManager.getDownloadByAppid(mHomeActivity, item.getAppId());
				int localVersion = SystemInfoUtil.checkApkExist(mHomeActivity, item.getPackageName());

				if (download == null) {// 未下载
					// 判断本地是否安装或者是否要升级
					if (localVersion != -1) {
						if (localVersion == item.getVersionCode()) {
							btnDownload.setText(R.string.download_launch);
						} else {
							if (localVersion < item.getVersionCode()) {
								btnDownload.setText(R.string.am_do_update);
							} else {
								btnDownload.setText(R.string.download);
							}
						}
					} else {
						btnDownload.setText(R.string.download);
					}

				} else {// 已经开始下载
					if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						btnDownload.setText(R.string.pause);
					} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
						btnDownload.setText(R.string.resume);
					} else {
						// 判断本地是否安装或者补丁是否还在压缩
						if (!StringUtil.isEmpty(download.getFileData()) && download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !download.isCancelZip()) {
							btnDownload.setText(R.string.zip_status);
						} else {
							if (localVersion != -1) {
								if (localVersion == item.getVersionCode()) {
									btnDownload.setText(R.string.download_launch);
								} else {
									btnDownload.setText(R.string.am_do_update);
								}
							} else {
								btnDownload.setText(mHomeActivity.getResources().getStringArray(R.array.download_next_status2)[download
										.getInstallStatus()]);
							}
						}
						
					}
				}
			}
		}
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Requests the next page when 1 to 6 rows remain below the visible ones, counting the
			// header and footer, and fewer apps are held than the total size; with 0 rows
			// remaining nothing is requested.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7) {
				if (totalItemCount - firstVisibleItem - visibleItemCount > 0
						&& mAppListEntity.getApps().size() < mAppListEntity.getTotalSize()) {
					requestHotApps(mAppListEntity.getPageIndex() + 1);
				}
			}
		}
	};

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			requestHotApps(1);
		}
	};
}
