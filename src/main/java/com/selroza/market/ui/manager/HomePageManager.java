/*
 * Runs the home tab: a pull-to-refresh app list with an ad carousel header and four category
 * buttons. The constructor first shows cached apps and ads from ShareManager, then requests ads.
 * In broadcastHttp, the ad reply, whether it succeeded or failed, starts the request for page 1 of
 * the home list, so the two requests run in sequence. Later pages load as the list nears its end,
 * and mAppListEntity gathers every page received. refreshStatus relabels the visible download
 * buttons from download records and installed versions.
 */
package com.selroza.market.ui.manager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.AdRequest;
import com.selroza.market.http.request.AppListRequest;
import com.selroza.market.http.response.AdResponse;
import com.selroza.market.http.response.AppListResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.ui.adapter.AdsAdapter;
import com.selroza.market.ui.adapter.HomeListAdapter;
import com.selroza.market.ui.widget.MyViewPager2;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.widget.PullToRefreshBaseView;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class HomePageManager {
	private HomeActivity mHomeActivity;
	private PullToRefreshListView mP2rlv;
	private ListView mListView;
	private MyViewPager2 mViewPager;
	private RadioGroup mRadioGroup;
	private HomeListAdapter mHomeListAdapter;
	private AdsAdapter mAdsAdapter;

	/**
	 * Loading footer; it is attached only while a list page request is pending.
	 */
	private View mFoot;

	/**
	 * Pages received from the network, merged in order; its page index and total size drive scroll
	 * paging. Cached apps never go here, so checked() still sees an empty list until a network
	 * reply arrives.
	 */
	private AppListEntity mAppListEntity = new AppListEntity();
	/**
	 * Set when a list request starts and cleared by the matching reply; while it is set, further
	 * page requests are ignored.
	 */
	private boolean mRequestingHomeApp;

	/**
	 * Ads currently in the pager; the radio group holds one button per entry, at the same index.
	 */
	private List<AppEntity> mAds = new ArrayList<AppEntity>();

	public HomePageManager(HomeActivity homeActivity, View view) {
		mHomeActivity = homeActivity;

		mP2rlv = (PullToRefreshListView) view.findViewById(R.id.p2rlv);
		mListView = mP2rlv.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(homeActivity.getResources().getColor(R.color.tran));
		mListView.setOnScrollListener(mOnScrollListener);
		mP2rlv.setOnRefreshListener(mOnRefreshListener);

		LayoutInflater inflater = (LayoutInflater) homeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View adHeadView = inflater.inflate(R.layout.item_ad_head, null);
		mViewPager = (MyViewPager2) adHeadView.findViewById(R.id.vp2);

		mViewPager.setCannotY(true);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);

		mRadioGroup = (RadioGroup) adHeadView.findViewById(R.id.rg_ad);

		int height = homeActivity.getResources().getDimensionPixelSize(R.dimen.size160);
		int padding = homeActivity.getResources().getDimensionPixelSize(R.dimen.size4);
		// The header's total height is size160 minus twice size4, with the padding inside it; for
		// example, 160 px and 4 px give a 152 px row.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height - padding * 2);
		adHeadView.setPadding(padding, padding, padding, padding);

		adHeadView.setLayoutParams(lp);
		mListView.addHeaderView(adHeadView);

		View typesView = inflater.inflate(R.layout.item_home_types, null);

		View btn = typesView.findViewById(R.id.btn_aiqu_game);
		btn.setOnClickListener(mOnClickListener);
		btn = typesView.findViewById(R.id.btn_china_game);
		btn.setOnClickListener(mOnClickListener);
		btn = typesView.findViewById(R.id.btn_pojie_game);
		btn.setOnClickListener(mOnClickListener);
		btn = typesView.findViewById(R.id.btn_modify_game);
		btn.setOnClickListener(mOnClickListener);

		mListView.addHeaderView(typesView);

		// Older ListView versions accept footers only before setAdapter, so the footer is added
		// here and removed right after the adapter is set; requestHomeApp adds it back later.
		mFoot = inflater.inflate(R.layout.item_list_head, null);

		mListView.addFooterView(mFoot);

		mHomeListAdapter = new HomeListAdapter(mHomeActivity);
		
		// Cached apps are shown at once. If parsing throws, the stack trace is printed and
		// whatever the entity holds is shown.
		String apps = ShareManager.getApp(homeActivity);
		AppListEntity appsEntity = new AppListEntity();
		try {
			appsEntity.parseResult(apps);
		} catch (JSONException e) {
			e.printStackTrace();
		};

		mListView.setAdapter(mHomeListAdapter);
		mHomeListAdapter.setApps(appsEntity.getApps());
		
		mListView.removeFooterView(mFoot);

		// The cached ads are shown next; a successful ad reply calls refreshAd again with the
		// fresh list.
		requestAd();
		
		String adsJson = ShareManager.getAds(homeActivity);
		AppListEntity ads = new AppListEntity();
		try {
			ads.parseResult(adsJson);
		} catch (JSONException e) {
			e.printStackTrace();
		};
		refreshAd(ads.getApps());
	}

	/**
	 * Builds one radio button per ad and checks the first, so that onPageSelected can check the
	 * child at the page position.
	 */
	private void initRadioGroup() {
		mRadioGroup.removeAllViews();

		for (int i = 0; i < mAds.size(); i++) {
			LayoutInflater inflater = (LayoutInflater) mHomeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RadioButton rb = (RadioButton) inflater.inflate(R.layout.item_radiobutton, null);
			mRadioGroup.addView(rb);

			if (i == 0) {
				rb.setChecked(true);
			}
		}
	}

	/**
	 * Advances the carousel and wraps to the start: with 3 ads, current page 2 gives 3, which is
	 * at least 3, so it goes to 0.
	 */
	public void nextAd() {
		int index = mViewPager.getCurrentItem() + 1;
		if (index >= mAds.size()) {
			index = 0;
		}

		mViewPager.setCurrentItem(index, true);
	}

	/**
	 * Reloads when either the ads or the list is empty; requestAd alone is enough, because its
	 * reply also requests list page 1.
	 */
	public void checked() {
		if (mAds == null || mAds.size() <= 0 || mAppListEntity.getApps() == null
				|| mAppListEntity.getApps().size() <= 0) {
			requestAd();
		}
	}

	private void requestAd() {
		mP2rlv.setRefreshingInternal(true);

		AdRequest request = new AdRequest(AppListEntity.class);

		AdResponse response = new AdResponse();
		HttpManager.startRequest(mHomeActivity, request, response);
	}

	private void requestHomeApp(int pageIndex) {
		if (!mRequestingHomeApp) {
			mRequestingHomeApp = true;

			mListView.removeFooterView(mFoot);
			mListView.addFooterView(mFoot);

			// Sends the user id and the page, with the remaining filters left at -1 and empty
			// strings.
			AppListRequest request = new AppListRequest(AppListEntity.class,
					ShareManager.getUserId(mHomeActivity), pageIndex, -1L, -1L, -1L, "", "", "");

			AppListResponse response = new AppListResponse(AppListResponse.TYPE_HOME);
			HttpManager.startRequest(mHomeActivity, request, response);
		}
	}

	/**
	 * A new adapter is set on each call, and the radio group is rebuilt first so its buttons match
	 * the pages before page 0 is selected.
	 */
	private void refreshAd(List<AppEntity> ads) {
		mAdsAdapter = new AdsAdapter(mHomeActivity);

		mAds = ads;
		initRadioGroup();
		mAdsAdapter.setApps(mAds);
		mViewPager.setAdapter(mAdsAdapter);
		mViewPager.setCurrentItem(0, false);
	}

	/**
	 * 接收http信息
	 * @param response
	 */
	public void broadcastHttp(HttpResponse response) {
		if (response instanceof AdResponse) {
			if (response.getTaskError() == AsyncTask.TaskError.NONE) {
				AppListEntity entity = (AppListEntity) response.getBaseEntity();

				if (entity.getCode() == 0) {
					refreshAd(entity.getApps());
				} else {
					NormalUtil.showToast(mHomeActivity, entity.getMessage());
				}
			} else {
				NormalUtil.showToast(mHomeActivity, response.getTaskErrorMessage());
			}

			// 请求主页列表
			requestHomeApp(1);
		} else if (response instanceof AppListResponse) {
			final AppListResponse appResponse = (AppListResponse) response;
			int type = appResponse.getType();
			if (type == AppListResponse.TYPE_HOME) {
				if (response.getTaskError() == AsyncTask.TaskError.NONE) {
					AppListEntity entity = (AppListEntity) response.getBaseEntity();

					if (entity.getCode() == 0) {
						mAppListEntity.setPageIndex(entity.getPageIndex());
						mAppListEntity.setTotalSize(entity.getTotalSize());

						// Page 1 or lower replaces the list, which is how a pull-to-refresh resets
						// it; a page 2 reply is appended after page 1.
						if (entity.getPageIndex() <= 1) {
							mAppListEntity.getApps().clear();
						}

						mAppListEntity.getApps().addAll(entity.getApps());

						mHomeListAdapter.setApps(mAppListEntity.getApps());// 设置列表
					} else {
						NormalUtil.showToast(mHomeActivity, entity.getMessage());
					}
				} else {
					NormalUtil.showToast(mHomeActivity, response.getTaskErrorMessage());
				}

				// Spinner, footer and flag are cleared after every home reply, error or not, so
				// that paging can start again.
				mP2rlv.onRefreshComplete();

				mListView.removeFooterView(mFoot);

				mRequestingHomeApp = false;
			}
		}
	}

	/**
	 * Recomputes the label of each visible download button from the app's download record and its
	 * installed version code.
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
				// A value of -1 is treated as not installed.
				int localVersion = SystemInfoUtil.checkApkExist(mHomeActivity, item.getPackageName());

				if (download == null) {// 未下载
					// 判断本地是否安装或者是否要升级
					if (localVersion != -1) {
						// With no download record: same version gives launch, older installed
						// version gives update, and newer installed version or not installed gives
						// download.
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
								// Not installed: the install status selects the label from
								// download_next_status2.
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
			// Remaining rows are the total minus the first visible minus the visible count, and
			// the total includes header and footer views. For example, a total of 30, first 20 and
			// 6 visible leaves 4, which is between 1 and 6, so the next page is requested if the
			// server has more apps.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7) {
				if (totalItemCount - firstVisibleItem - visibleItemCount > 0
						&& mAppListEntity.getApps().size() < mAppListEntity.getTotalSize()) {
					requestHomeApp(mAppListEntity.getPageIndex() + 1);
				}
			}
		}
	};

	private PullToRefreshBaseView.OnRefreshListener mOnRefreshListener = new PullToRefreshBaseView.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Reloads the ads; their reply then reloads list page 1.
			requestAd();
		}
	};

	/**
	 * Keeps the radio button at the selected page checked.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Each category button passes its own fixed pair of values to homeStyleCheck.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.btn_aiqu_game:
				mHomeActivity.homeStyleCheck(0, "");
				break;
			case R.id.btn_china_game:
				mHomeActivity.homeStyleCheck(-1, "cn");
				break;
			case R.id.btn_pojie_game:
				mHomeActivity.homeStyleCheck(1, "");
				break;
			case R.id.btn_modify_game:
				mHomeActivity.homeStyleCheck(3, "");
				break;
			default:
				break;
			}

		}
	};
}
