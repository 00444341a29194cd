/*
 * Shows a paged list of apps for one CP id passed in the intent and keeps each row's download
 * button label current. requestCPApp sends one page request through HttpManager, and broadcastHttp
 * merges the reply into mAppListEntity, replacing the list for page 1 and appending for later
 * pages. The scroll listener asks for the next page as the user nears the end, and
 * mRequestingCpApp allows only one request at a time. A handler message that re-posts itself every
 * second updates the downloading-count badge and, through refreshStatus, the labels of the rows on
 * screen.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.CpAppRequest;
import com.selroza.market.http.response.CpAppResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.adapter.HomeListAdapter;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.PullToRefreshBaseView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

public class CPActivity extends BaseActivity {

	public static final String EXTRA_CP_NAME = "extra_cp_name";

	public static final String EXTRA_CP_ID = "extra_cp_id";

	private PullToRefreshListView mP2rlv;

	private ListView mListView;

	private View mFoot;

	private View mRefreshView;

	/**
	 * Holds every app loaded so far. Its pageIndex and totalSize come from the latest successful
	 * reply and decide whether another page is fetched and which one.
	 */
	private AppListEntity mAppListEntity = new AppListEntity();

	private HomeListAdapter mHomeListAdapter;

	private String mCpName;

	/**
	 * Falls back to 0 when the extra is missing.
	 */
	private long mCPId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cp);
		mCpName = getIntent().getStringExtra(EXTRA_CP_NAME);
		mCPId = getIntent().getLongExtra(EXTRA_CP_ID, 0);
		initViews();
		// Starts the one-second tick at once. handleMessage re-posts it until onDestroy removes
		// it.
		mHandler.sendEmptyMessage(1);
		requestCPApp(1);
	}

	private void initViews() {
		TextView tv;
		View v;
		tv = (TextView) findViewById(R.id.btn_back);
		tv.setOnClickListener(mOnClickListener);
		tv.setText(mCpName);

		v = findViewById(R.id.btn_download);
		v.setOnClickListener(mOnClickListener);

		mP2rlv = (PullToRefreshListView) findViewById(R.id.p2rlv);
		mRefreshView = findViewById(R.id.iv_refresh);
		mRefreshView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestCPApp(1);
			}
		});
		mP2rlv.setOnRefreshListener(mOnRefreshListener);
		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(getResources().getColor(R.color.tran));
		mListView.setOnScrollListener(mOnScrollListener);

		// An empty ImageView, size4 pixels tall, is added as a header to leave a gap above the
		// first row.
		ImageView iv = new ImageView(mBaseActivity);
		int size = getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);

		// The footer is added before setAdapter and removed right after. This lets the later
		// addFooterView calls in requestCPApp work on platform versions that accept footers only
		// if one was added before the adapter was set.
		mFoot = mLayoutInflater.inflate(R.layout.item_list_head, null);
		mListView.addFooterView(mFoot);
		mHomeListAdapter = new HomeListAdapter(mBaseActivity);
		mHomeListAdapter.setFinish(true);
		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);
	}

	/**
	 * True from the moment a request is sent until its CpAppResponse reaches broadcastHttp. Calls
	 * made in between are dropped, so repeated onScroll events cannot send the same page twice.
	 */
	private boolean mRequestingCpApp;

	private void requestCPApp(int index) {
		if (!mRequestingCpApp) {
			mRequestingCpApp = true;
			// Later pages show the footer as a loading row, and it is removed first so it is never
			// added twice. Page 1 shows the pull-to-refresh indicator instead.
			if (index > 1) {
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			} else {
				mP2rlv.setRefreshingInternal(true);
			}
			// The retry icon is hidden while loading. broadcastHttp shows it again only when a
			// request fails and the list is empty.
			mRefreshView.setVisibility(View.INVISIBLE);
			CpAppRequest request = new CpAppRequest(AppListEntity.class, ShareManager.getUserId(this), mCPId, index);
			CpAppResponse response = new CpAppResponse();
			// The response carries the requested index. The result arrives asynchronously in
			// broadcastHttp.
			response.setIndex(index);
			HttpManager.startRequest(this, request, response);
		}
	}

	@Override
	public void broadcastHttp(HttpResponse response) {
		if (response instanceof CpAppResponse) {
			if (response.getTaskError() == AsyncTask.TaskError.NONE) {
				AppListEntity entity = (AppListEntity) response.getBaseEntity();
				if (entity.getCode() == 0) {
					mAppListEntity.setPageIndex(entity.getPageIndex());
					mAppListEntity.setTotalSize(entity.getTotalSize());
					// A reply for page 1 or lower replaces the list, so a pull-to-refresh or a
					// retry starts over. Any higher page is appended.
					if (entity.getPageIndex() <= 1) {
						mAppListEntity.getApps().clear();
					}
					mAppListEntity.getApps().addAll(entity.getApps());
					mHomeListAdapter.setApps(mAppListEntity.getApps());
				} else {
					NormalUtil.showToast(this, entity.getMessage());
				}
			} else {
				// The retry icon appears only when there is nothing on screen. A failed later page
				// just shows the toast.
				if (mAppListEntity.getApps().size() <= 0) {
					mRefreshView.setVisibility(View.VISIBLE);
				}
				NormalUtil.showToast(this, response.getTaskErrorMessage());
			}
			// These steps run on every outcome, success, server code or task error, so the loading
			// indicators are cleared and the next request is allowed.
			mListView.removeFooterView(mFoot);
			mP2rlv.onRefreshComplete();
			mRequestingCpApp = false;
		}
	}

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestCPApp(1);
		}
	};

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Loads more when between 1 and 6 items remain below the visible window. For example,
			// with 20 items, first visible 10 and 5 visible, 5 remain, so a request is made. A
			// count of 0 is excluded. totalItemCount includes the header and, while it is shown,
			// the footer.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7 && totalItemCount - firstVisibleItem - visibleItemCount > 0) {
				// Stops once the loaded count reaches the server's totalSize. The next page number
				// is the last received pageIndex plus one.
				if (mAppListEntity.getApps().size() < mAppListEntity.getTotalSize()) {
					requestCPApp(mAppListEntity.getPageIndex() + 1);
				}
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_download:
					Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
					startActivity(intent);
					break;
				case R.id.btn_back:
					finish();
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick so it no longer touches this screen's views after it is destroyed.
		mHandler.removeMessages(1);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			TextView tv = (TextView) findViewById(R.id.tv_download_count);
			int count = GlobalManager.getDownloadingCount(mBaseActivity);
			tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(count + "");
			refreshStatus();
			// Removing any pending message before re-posting keeps a single tick queued at a time.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	/**
	 * Only rows with a btn_download are handled, and that button's tag must hold its AppEntity.
	 * With no download record, the installed version decides the label: equal gives launch, lower
	 * gives update, and higher or not installed (-1) gives download. With a record, downloading
	 * gives pause and paused gives resume. When the file data is empty, the zip succeeded or the
	 * zip was cancelled, an installed version gives launch or update, and otherwise the label
	 * comes from download_next_status2. Any other case shows the zip status text.
	 */
	public void refreshStatus() {
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = mListView.getChildAt(i);
			Button btnDownload = (Button) v.findViewById(R.id.btn_download);
			if (btnDownload != null) {
				AppEntity item = (AppEntity) btnDownload.getTag();
				DownloadEntity download = GlobalManager.getDownloadByAppid(this, item.getAppId());
				int localVersion = SystemInfoUtil.checkApkExist(this, item.getPackageName());
				if (download == null) {
					if (localVersion != -1) {
						if (localVersion == item.getVersionCode()) {
							btnDownload.setText(R.string.download_launch);
						} else if (localVersion < item.getVersionCode()) {
							btnDownload.setText(R.string.am_do_update);
						} else {
							btnDownload.setText(R.string.download);
						}
					} else {
						btnDownload.setText(R.string.download);
					}
				} else {
					if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						btnDownload.setText(R.string.pause);
					} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
						btnDownload.setText(R.string.resume);
					} else {
						if (StringUtil.isEmpty(download.getFileData()) || download.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS || download.isCancelZip()) {
							if (localVersion != -1) {
								if (localVersion == item.getVersionCode()) {
									btnDownload.setText(R.string.download_launch);
								} else {
									btnDownload.setText(R.string.am_do_update);
								}
							} else {
								String[] strings = getResources().getStringArray(R.array.download_next_status2);
								// The install status is used as an index into the string array, so
								// it must fall within the array's length.
								String status = strings[download.getInstallStatus()];
								btnDownload.setText(status);
							}
						} else {
							btnDownload.setText(R.string.zip_status);
						}
					}
				}
			}
		}
	}
}
