/*
 * Searches the app catalogue by keyword and loads further pages as the list nears its end. It also
 * keeps each visible row's download button label in step with download and install state. A typed
 * query requests page 1 behind a loading view; the scroll listener requests later pages with a
 * footer row shown. broadcastHttp merges each page into mAppListEntity and clears the in-flight
 * flag. Separately, message 1 on mHandler repeats every second from onCreate until onDestroy,
 * refreshing the download-count badge and the button labels.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.AppListRequest;
import com.selroza.market.http.response.AppListResponse;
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

public class SearchActivity extends BaseActivity
{

	/**
	 * Results gathered across pages; its page index and total size tell the scroll listener which
	 * page to ask for next and whether any remain.
	 */
	private AppListEntity mAppListEntity = new AppListEntity();
	private HomeListAdapter mHomeListAdapter;

	private ListView mListView;
	private View mFoot;

	/**
	 * Set while a search request is in flight so scrolling cannot start overlapping requests;
	 * broadcastHttp clears it for every search response.
	 */
	private boolean mRequestingSearchApp;

	/**
	 * Query of the last accepted page, reused when loading more, so later pages keep that query
	 * even if the text box has since been edited.
	 */
	private String mSearchString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initViews();
		mHandler.sendEmptyMessage(1);
	}

	private void initViews()
	{
		View v;

		v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.ib_search_clear);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.btn_search);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.btn_download);
		v.setOnClickListener(mOnClickListener);

		mListView = (ListView) findViewById(R.id.lv);
		mListView.setOnScrollListener(mOnScrollListener);

		ImageView iv = new ImageView(mBaseActivity);
		int size = getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);

		// Before API 19, ListView accepted footers only before setAdapter. Adding one here and
		// removing it at once lets searchApps add the footer again later.
		mFoot = mLayoutInflater.inflate(R.layout.item_list_head, null);
		mListView.addFooterView(mFoot);
		mHomeListAdapter = new HomeListAdapter(mBaseActivity);
		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mHandler.removeMessages(1);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.ib_search_clear:
			{
				clearSearchText();
				break;
			}
			case R.id.btn_search:
			{
				EditText et = (EditText) findViewById(R.id.et_search);
				String str = et.getText().toString().trim();
				if (StringUtil.isEmpty(str))
				{
					NormalUtil.showToast(mBaseActivity, R.string.search_prompt);
				}
				else
				{
					NormalUtil.hideSoftInput(mBaseActivity, et);
					searchApps(1, str);
				}
				break;
			}
			case R.id.btn_download:
			{
				Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
				startActivity(intent);
				break;
			}
			case R.id.btn_back:
			{
				finish();
				break;
			}
			}
		}
	};

	private void clearSearchText()
	{
		EditText et = (EditText) findViewById(R.id.et_search);
		et.setText("");
	}

	// 搜索界面
	private void searchApps(int index, String str)
	{
		if (mRequestingSearchApp == false)
		{
			mRequestingSearchApp = true;

			// Later pages show the footer row as a loading indicator; removing it first keeps it
			// from being added twice. Page 1 uses the full loading view instead.
			if (index > 1)
			{
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			}
			else
			{
				showLoadingView();
			}

			AppListRequest request = new AppListRequest(AppListEntity.class, ShareManager.getUserId(mBaseActivity), index, -1, -1, -1, "", "", str);
			AppListResponse response = new AppListResponse(AppListResponse.TYPE_SEARCH);
			response.setSearchString(str);

			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}

	// 搜索界面
	@Override
	public void broadcastHttp(HttpResponse response)
	{
		if (response instanceof AppListResponse)
		{
			AppListResponse appResponse = (AppListResponse) response;
			if (appResponse.getType() == AppListResponse.TYPE_SEARCH)
			{
				if (response.getTaskError() == AsyncTask.TaskError.NONE)
				{
					AppListEntity entity = (AppListEntity) response.getBaseEntity();
					if (entity.getCode() == 0)
					{
						// A page is kept if it has apps or is past page 1. An empty page 1 means
						// no match: it shows a toast and keeps the earlier results. Page 3 with 0
						// apps still updates the index and total.
						if (entity.getApps().size() > 0 || entity.getPageIndex() > 1)
						{
							mAppListEntity.setPageIndex(entity.getPageIndex());
							mAppListEntity.setTotalSize(entity.getTotalSize());
							// Page 1 replaces the list because it belongs to a new query; later
							// pages append.
							if (entity.getPageIndex() <= 1)
							{
								mAppListEntity.getApps().clear();
							}
							mAppListEntity.getApps().addAll(entity.getApps());
							mHomeListAdapter.setApps(mAppListEntity.getApps());
							mSearchString = appResponse.getSearchString();
						}
						else
						{
							NormalUtil.showToast(mBaseActivity, R.string.search_empty);
						}
					}
					else
					{
						NormalUtil.showToast(mBaseActivity, entity.getMessage());
					}
				}
				else
				{
					NormalUtil.showToast(mBaseActivity, response.getTaskErrorMessage());
				}

				// Runs for every search response so the footer, loading view and in-flight flag
				// are reset and the next page can be requested.
				mListView.removeFooterView(mFoot);
				dismissLoadingView();
				mRequestingSearchApp = false;
			}
		}
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
		case 1:
		{
			TextView tv = (TextView) findViewById(R.id.tv_download_count);
			int count = GlobalManager.getDownloadingCount(mBaseActivity);
			tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(count + "");

			refreshStatus();
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000);
			break;
		}
		}
	}

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Requests the next page when between 1 and 6 rows lie below the visible ones. With 30
			// rows, first 20 and 5 visible, 5 remain, so it fetches page index + 1 if fewer apps
			// are loaded than the total. When 0 remain, nothing is requested.
			final int ALREADY_REQUEST_EDGE = 7;
			if (totalItemCount - firstVisibleItem - visibleItemCount < ALREADY_REQUEST_EDGE)
			{
				if (totalItemCount - firstVisibleItem - visibleItemCount > 0)
				{
					if (mAppListEntity.getApps().size() < mAppListEntity.getTotalSize())
					{
						searchApps(mAppListEntity.getPageIndex() + 1, mSearchString);
					}
				}
			}
		}
	};

	public void refreshStatus()
	{
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			View v = mListView.getChildAt(i);
			Button btnDownload = (Button) v.findViewById(R.id.btn_download);
			if (btnDownload != null)
			{
				AppEntity item;
				{
					item = (AppEntity) btnDownload.getTag();
					// With no download record, the installed version picks the label. Equal shows
					// launch, lower shows update, higher shows download, and -1 from checkApkExist
					// is treated as no installed copy.
					DownloadEntity download = GlobalManager.getDownloadByAppid(mBaseActivity, item.getAppId());
					int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity, item.getPackageName());
					if (download == null)
					{
						if (localVersion != -1)
						{
							if (localVersion == item.getVersionCode())
							{
								btnDownload.setText(R.string.download_launch);
							}
							else if (localVersion < item.getVersionCode())
							{
								btnDownload.setText(R.string.am_do_update);
							}
							else
							{
								btnDownload.setText(R.string.download);
							}
						}
						else
						{
							btnDownload.setText(R.string.download);
						}
					}
					else if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING)
					{
						btnDownload.setText(R.string.pause);
					}
					else if (download.getStatus() == DownloadEntity.STATUS_PAUSE)
					{
						btnDownload.setText(R.string.resume);
					}
					else if (!StringUtil.isEmpty(download.getFileData()) && download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && download.isCancelZip() == false)
					{
						btnDownload.setText(R.string.zip_status);
					}
					else if (localVersion != -1)
					{
						if (localVersion == item.getVersionCode())
						{
							btnDownload.setText(R.string.download_launch);
						}
						else
						{
							btnDownload.setText(R.string.am_do_update);
						}
					}
					else
					{
						// In the last case the install status is used as an index into
						// download_next_status2, so it must stay within that array's length.
						btnDownload.setText(getResources().getStringArray(R.array.download_next_status2)[download.getInstallStatus()]);
					}
				}
			}
		}
	}

}
