/*
 * Shows one album's app list under a header with its cover, text, author, date, love count and hit
 * count, and loads further pages as the user scrolls near the end. Requests go through HttpManager
 * and their results come back in broadcastHttp, matched by album id. A page-1 result builds the
 * list view and header, and later pages are appended to mAppListEntity. Handler message 1 repeats
 * every second to update the downloading-count badge and each visible row's download button label.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.data.entity.SubjectEntity;
import com.selroza.market.http.request.SubjectDetailRequest;
import com.selroza.market.http.request.SubjectHotRequest;
import com.selroza.market.http.request.SubjectLoveRequest;
import com.selroza.market.http.response.SubjectDetailResponse;
import com.selroza.market.http.response.SubjectHotResponse;
import com.selroza.market.http.response.SubjectLoveResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.adapter.HomeListAdapter;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

public class SubjectDetailActivity extends BaseActivity {
	public static final String EXTRA_SUBJECT = "extra_subject";

	/**
	 * Collects the apps from every page received; its page index and total size drive the scroll
	 * paging.
	 */
	private AppListEntity mAppListEntity = new AppListEntity();
	private ListView mListView;
	private View mFoot;
	private View mHeader;
	private HomeListAdapter mHomeListAdapter;

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Loads the next page when 1 to 6 rows remain below the visible window and fewer apps
			// are loaded than the total. For example, with 30 items, the first at 20 and 6
			// visible, 4 remain, so page index + 1 is requested. The rows counted include the
			// header. mRequestingSubjectDetail stops repeated scroll events from sending
			// duplicates.
			if (totalItemCount - firstVisibleItem - visibleItemCount < 7 && (totalItemCount - firstVisibleItem - visibleItemCount) > 0 &&
					mAppListEntity.getApps().size() < mAppListEntity.getTotalSize()) {
				requestSubjectDetail(mAppListEntity.getPageIndex() + 1);
			}
		}
	};

	/**
	 * Each flag is set before its request is sent and cleared in broadcastHttp only when a
	 * response for this album arrives.
	 */
	private boolean mRequestingSubjectDetail;
	private boolean mRequestingSubjectLove;
	private SubjectEntity mSubjectEntity;
	/**
	 * Holds the page-1 response; refreshLove reads its love count, so it must be set before the
	 * header is drawn.
	 */
	private AppListEntity mEntity;
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_download:
				Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
				startActivity(intent);
				break;
			// Refresh always reloads from page 1, which resets the list.
			case R.id.iv_refresh:
				requestSubjectDetail(1);
				break;
			case R.id.tv_love:
				requestSubjectLove();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject_detail);
		initDatas();
		initViews();
		// initDatas must run first because initViews and every request read mSubjectEntity. The
		// page-1 request does not touch mListView, which is still null at this point. Message 1
		// starts the one-second status loop.
		requestSubjectDetail(1);
		mHandler.sendEmptyMessage(1);
		requestHot();
	}

	private void requestHot() {
		// The hot request is skipped when SuggestSet already has a kind-4 record for this album;
		// broadcastHttp handles no hot response.
		boolean exsit = SuggestSet.isSuggestExsit(mBaseActivity, mSubjectEntity.getAlbumId(), 4);
		if (!exsit) {
			SubjectHotRequest request = new SubjectHotRequest(BaseEntity.class, mSubjectEntity.getAlbumId());
			SubjectHotResponse response = new SubjectHotResponse(mSubjectEntity.getAlbumId());
			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}

	private void requestSubjectLove() {
		// showLoadingView here is paired with dismissLoadingView in the love branch of
		// broadcastHttp.
		if (!mRequestingSubjectLove) {
			mRequestingSubjectLove = true;
			showLoadingView();
			SubjectLoveRequest request = new SubjectLoveRequest(BaseEntity.class, mSubjectEntity.getAlbumId());
			SubjectLoveResponse response = new SubjectLoveResponse(mSubjectEntity.getAlbumId());
			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}

	private void initDatas() {
		// mSubjectEntity must be present in the intent, because it is dereferenced without a null
		// check.
		mSubjectEntity = (SubjectEntity) getIntent().getSerializableExtra(EXTRA_SUBJECT);
	}

	private void initViews() {
		Button btn = (Button) findViewById(R.id.btn_back);
		btn.setText(mSubjectEntity.getTitle() + "");
		btn.setOnClickListener(mOnClickListener);
		View downloadView = findViewById(R.id.btn_download);
		downloadView.setOnClickListener(mOnClickListener);
		View refreshView = findViewById(R.id.iv_refresh);
		refreshView.setOnClickListener(mOnClickListener);
	}

	/**
	 * Runs for every successful page-1 response, including refreshes, and builds a new header and
	 * adapter each time.
	 */
	private void initListView(AppListEntity entity) {
		mListView = (ListView) findViewById(R.id.lv);
		mListView.setOnScrollListener(mOnScrollListener);

		mHeader = mLayoutInflater.inflate(R.layout.item_subject_head, null);
		mListView.addHeaderView(mHeader);
		mFoot = mLayoutInflater.inflate(R.layout.item_list_head, null);
		// Adding the footer before setAdapter and removing it straight after lets
		// requestSubjectDetail add it again later. Older Android versions allowed footers only
		// before an adapter was set.
		mListView.addFooterView(mFoot);
		mHomeListAdapter = new HomeListAdapter(this);
		mListView.setAdapter(mHomeListAdapter);
		mListView.removeFooterView(mFoot);

		DynamicImageView div = (DynamicImageView) mHeader.findViewById(R.id.div_photo);
		addBroadcastView(div);
		div.setThumbnailWidth(NormalUtil.getScreenWidth(this));
		div.setThumbnailHeight(NormalUtil.getScreenHeight(this));
		div.requestImage(entity.getSubjectCover());
		TextView tv = (TextView) mHeader.findViewById(R.id.tv_content);
		tv.setText(entity.getSubjectContent());

		TextView postdateView = (TextView) mHeader.findViewById(R.id.tv_postdate);
		postdateView.setText(getString(R.string.subject_postdate) + entity.getSubjectPostdate());
		TextView authorView = (TextView) mHeader.findViewById(R.id.tv_author);
		authorView.setText(getString(R.string.subject_author) + entity.getSubjectAuthor());

		TextView titleView = (TextView) mHeader.findViewById(R.id.tv_title);
		titleView.setText(entity.getSubjectTitle());
		refreshLove();

		TextView loveView = (TextView) mHeader.findViewById(R.id.tv_love);
		loveView.setOnClickListener(mOnClickListener);

		TextView hotView = (TextView) mHeader.findViewById(R.id.tv_hot);
		// Hits are shown as at least 1: 0 displays 1, and 57 displays 57.
		hotView.setText(getString(R.string.subject_hots) + (entity.getSubjectHits() > 0 ? entity.getSubjectHits() : 1));

	}

	private void refreshLove() {
		// Needs mEntity, so this is valid only after a page-1 result. The button is disabled once
		// SuggestSet holds a kind-5 record for this album.
		TextView tv = (TextView) mHeader.findViewById(R.id.tv_love);
		tv.setText(getString(R.string.subject_love) + mEntity.getSubjectLove());
		boolean love = SuggestSet.isSuggestExsit(mBaseActivity, mSubjectEntity.getAlbumId(), 5);
		tv.setEnabled(!love);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the self-rescheduling status message so it does not keep running after the
		// activity is gone.
		mHandler.removeMessages(1);
	}

	private void requestSubjectDetail(int index) {
		if (!mRequestingSubjectDetail) {
			mRequestingSubjectDetail = true;
			// Later pages show the footer as a loading row at the bottom. Removing it before
			// adding keeps a single copy. Page 1 shows the full-screen spinner instead.
			if (index > 1) {
				mListView.removeFooterView(mFoot);
				mListView.addFooterView(mFoot);
			} else {
				View v = findViewById(R.id.iv_loading);
				Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
				v.startAnimation(hyperspaceJumpAnimation);
				v.setVisibility(View.VISIBLE);
			}
			// Refresh stays hidden while the request runs and comes back only after a failure with
			// no apps loaded.
			findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);
			SubjectDetailRequest request = new SubjectDetailRequest(AppListEntity.class, mSubjectEntity.getAlbumId(), index);
			SubjectDetailResponse response = new SubjectDetailResponse(mSubjectEntity.getAlbumId());
			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}

	@Override
	protected void broadcastHttp(HttpResponse response) {
		if (response instanceof SubjectDetailResponse) {
			SubjectDetailResponse subjectDetailResponse = (SubjectDetailResponse) response;
			// Responses for other albums are ignored, and they leave this screen's flag and
			// spinner unchanged.
			if (subjectDetailResponse.getAlbumId() == mSubjectEntity.getAlbumId()) {
				if (response.getTaskError() == AsyncTask.TaskError.NONE) {
					AppListEntity entity = (AppListEntity) response.getBaseEntity();
					if (entity.getCode() == 0) {
						mAppListEntity.setPageIndex(entity.getPageIndex());
						mAppListEntity.setTotalSize(entity.getTotalSize());
						// A page-1 result rebuilds the header and clears the list before adding.
						// For example, refreshing after three pages of 20 leaves 20 apps.
						if (entity.getPageIndex() <= 1) {
							mEntity = entity;
							initListView(entity);
							mAppListEntity.getApps().clear();
						}
						mAppListEntity.getApps().addAll(entity.getApps());
						mHomeListAdapter.setApps(mAppListEntity.getApps());
					} else {
						NormalUtil.showToast(this, entity.getMessage());
					}
				} else {
					// A failed later page only shows a toast; scrolling near the end again retries
					// it.
					if (mAppListEntity.getApps().size() <= 0) {
						View refreshView = findViewById(R.id.iv_refresh);
						refreshView.setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(this, response.getTaskErrorMessage());
				}
				// mListView is null if page 1 has never succeeded.
				if (mListView != null) {
					mListView.removeFooterView(mFoot);
				}
				View loadingView = findViewById(R.id.iv_loading);
				loadingView.clearAnimation();
				loadingView.setVisibility(View.INVISIBLE);
				// Cleared on success, server error and network error alike, so the next request
				// can go out.
				mRequestingSubjectDetail = false;
			}
		} else if (response instanceof SubjectLoveResponse) {
			SubjectLoveResponse subjectLoveResponse = (SubjectLoveResponse) response;
			if (subjectLoveResponse.getAlbumId() == mSubjectEntity.getAlbumId()) {
				if (response.getTaskError() == AsyncTask.TaskError.NONE) {
					BaseEntity entity = response.getBaseEntity();
					if (entity.getCode() == 0) {
						// The count is raised locally rather than fetched again. refreshLove then
						// disables the button if SuggestSet now records the love.
						mEntity.setSubjectLove(mEntity.getSubjectLove() + 1);
						refreshLove();
					} else {
						NormalUtil.showToast(this, entity.getMessage());
					}
				} else {
					NormalUtil.showToast(this, response.getTaskErrorMessage());
				}
				dismissLoadingView();
				mRequestingSubjectLove = false;
			}
		}
	}

	@Override
	public void handleMessage(Message msg) {
		// removeMessages before re-posting keeps a single one-second chain even if message 1 was
		// also posted elsewhere.
		if (msg.what == 1) {
			TextView tv = (TextView) findViewById(R.id.tv_download_count);
			int count = GlobalManager.getDownloadingCount(mBaseActivity);
			tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(count + "");
			refreshStatus();
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	/**
	 * Relabels only the rows currently on screen, reading each row's AppEntity from its button
	 * tag. With no download record, the label comes from the installed version, where -1 is
	 * treated as not installed. For example, installed 5 and offered 7 gives update, an equal
	 * version gives launch, and a higher installed version gives download. Rows without a
	 * btn_download, such as the header, are skipped.
	 */
	public void refreshStatus() {
		if (mListView != null) {
			int childCount = mListView.getChildCount();
			for (int i = 0; i < childCount; i++) {
				Button btnDownload = (Button) mListView.getChildAt(i).findViewById(R.id.btn_download);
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
							// A finished download with file data, whose zip step has neither
							// succeeded nor been cancelled, shows the zip status.
							if (!StringUtil.isEmpty(download.getFileData()) && download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS
									&& !download.isCancelZip()) {
								btnDownload.setText(R.string.zip_status);
							} else {
								if (localVersion != -1) {
									if (localVersion == item.getVersionCode()) {
										btnDownload.setText(R.string.download_launch);
									} else {
										btnDownload.setText(R.string.am_do_update);
									}
								} else {
									// When not installed, the label is indexed by install status,
									// which must lie within the bounds of download_next_status2.
									btnDownload
											.setText(getResources().getStringArray(R.array.download_next_status2)[download.getInstallStatus()]);
								}
							}
						}
					}
				}
			}
		}
	}

}
