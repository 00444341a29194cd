/*
 * Shows one app's detail screen as a three-page pager (details, comments, other versions) that
 * stays in step with the radio group rg, and drives download, favourite, suggest, share, comment
 * and reply actions from it. The starting AppEntity comes from the launching intent. Every network
 * call goes out through HttpManager.startRequest, and its result comes back in broadcastHttp,
 * which branches on the response class and updates the shared fields mAppEntity, mApps and the two
 * comment caches. onCreate must call initDatas, then initViews, then refreshViews, because each
 * step reads what the one before it set. A self-reposting handler message 1 repaints the download
 * buttons once a second until onDestroy removes it.
 */
package com.selroza.market.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.database.FavSet;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.CommentEntity;
import com.selroza.market.data.entity.CommentListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.data.entity.ReplyEntity;
import com.selroza.market.http.request.AppDetailRequest;
import com.selroza.market.http.request.CommentsRequest;
import com.selroza.market.http.request.DocommentRequest;
import com.selroza.market.http.request.LoveRequest;
import com.selroza.market.http.request.OtherVersionRequest;
import com.selroza.market.http.request.ReplyRequest;
import com.selroza.market.http.request.SuggestRequest;
import com.selroza.market.http.response.AppDetailResponse;
import com.selroza.market.http.response.CommentsResponse;
import com.selroza.market.http.response.DocommentResponse;
import com.selroza.market.http.response.LoveResponse;
import com.selroza.market.http.response.OtherVersionResponse;
import com.selroza.market.http.response.ReplyResponse;
import com.selroza.market.http.response.SuggestResponse;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.service.MessageService;
import com.selroza.market.ui.adapter.CommentAdapter;
import com.selroza.market.ui.adapter.CommentAdapter.OnCommentOperationListener;
import com.selroza.market.ui.adapter.DetailAdapter;
import com.selroza.market.ui.adapter.HomeListAdapter;
import com.selroza.market.ui.widget.MyViewPager;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask.TaskError;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;
import com.selroza.market.util.ui.widget.PullToRefreshBaseView.OnRefreshListener;
import com.selroza.market.util.ui.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of BaseActivity. It overrides clearDetail, broadcastHttp and handleMessage, and it uses
 * the base class's mHandler, mLayoutInflater, mBaseActivity and loading-view helpers.
 */
public class AppDetailActivity extends BaseActivity {

	// extra
	public static final String EXTRA_APP = "extra_app";

	// request
	private static final int REQUEST_COMMENT = 1;
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult: 1 opens the comment
	 * composer, 2 the reply composer, and 3 the CP screen, whose OK result closes this screen too.
	 */
	private static final int REQUEST_REPLY = 2;
	private static final int REQUEST_CP = 3;

	// data
	private AppEntity mAppEntity;
	/**
	 * List of other versions shown on the third page. broadcastHttp replaces this reference with
	 * the server's list and passes the new list to mAppAdapter again, so size checks read the
	 * field rather than a copy.
	 */
	private List<AppEntity> mApps = new ArrayList<AppEntity>();
	/**
	 * One page cache per comment sort. Both feed the single mCommentAdapterNew, and the sort radio
	 * group decides which one it shows; pageIndex and hasGetAll in each cache drive loading more
	 * on scroll.
	 */
	private CommentListEntity mNewCommentListEntity = new CommentListEntity();
	private CommentListEntity mGoodCommentListEntity = new CommentListEntity();
	/**
	 * In-flight guards, one per sort. requestCommentsNew/Good set them, and only the matching
	 * CommentsResponse in broadcastHttp clears them, so repeated scroll events cannot stack
	 * duplicate page requests for the same sort.
	 */
	private boolean mRequestingNewComments;
	private boolean mRequestingGoodComments;

	// view
	private MyViewPager mViewPager;
	/**
	 * Pager pages, added to the pager in this order: detail, comments, versions. The pager index
	 * therefore equals the child index of the radio buttons in rg, which both listeners rely on.
	 */
	private View mLayoutDetail;
	private View mViewComments;
	private View mViewVerion;
	/**
	 * Comment list inside mP2rlvCommentNew. Its header mHeadNew holds the New/Good sort radios,
	 * and mFootNew is a loading footer that is attached only while a later page is being fetched.
	 */
	private ListView mLvCommentNew;
	private View mHeadNew;
	private View mFootNew;
	/**
	 * Other-versions list; refreshStatus walks its currently visible rows.
	 */
	private ListView mListView;
	private PullToRefreshListView mP2rlvCommentNew;
	private PullToRefreshListView mP2rlvVersion;

	// adapter
	private CommentAdapter mCommentAdapterNew;
	private HomeListAdapter mAppAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_app_detail);
		// Only queues message 1. handleMessage reads mAppEntity and mLayoutDetail, so it relies on
		// the message being handled after initDatas and initViews below have run.
		mHandler.sendEmptyMessage(1);
		// 初始化数据
		this.initDatas();
		// 初始化控件
		this.initViews();
		// 刷新控件
		this.refreshViews();
		// Must come after initViews, because it looks up the ib_fav button inside mLayoutDetail.
		refreshFav();
	}

	/** 初始化数据 */
	private void initDatas() {
		// mAppEntity is set only from the EXTRA_APP serializable extra, and almost every method
		// dereferences it; the caller must supply it.
		Intent intent = this.getIntent();
		mAppEntity = (AppEntity) intent.getSerializableExtra(EXTRA_APP);
	}

	/**
	 * Inflates the three pages without a parent and lets DetailAdapter own them. Most buttons
	 * share mOnClickListener, which tells them apart by view id. The method ends by checking
	 * rb_detail, which fires mOnCheckedChangeListener and may start the first network request.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	private void initViews() {
		View v = this.findViewById(R.id.ll_back);
		v.setOnClickListener(mOnClickListener);
		v = this.findViewById(R.id.btn_download);
		v.setOnClickListener(mOnClickListener);

		// viewpager
		mViewPager = (MyViewPager) this.findViewById(R.id.vp);
		// Swiping the pager re-checks the matching tab radio, so swipes and taps end up in the
		// same lazy-load logic.
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		List<View> views = new ArrayList<View>();

		// detail
		mLayoutDetail = mLayoutInflater.inflate(R.layout.layout_detail, null);
		views.add(mLayoutDetail);
		v = mLayoutDetail.findViewById(R.id.iv_refresh);
		v.setOnClickListener(mOnClickListener);
		v = mLayoutDetail.findViewById(R.id.btn_suggest);
		v.setOnClickListener(mOnClickListener);
		v = mLayoutDetail.findViewById(R.id.ib_fav);
		v.setOnClickListener(mOnClickListener);
		v = mLayoutDetail.findViewById(R.id.ll_free_download);
		v.setOnClickListener(mOnClickListener);
		v = mLayoutDetail.findViewById(R.id.ib_share);
		v.setOnClickListener(mOnClickListener);

		// comment
		mViewComments = mLayoutInflater.inflate(R.layout.layout_comment, null);
		v = mViewComments.findViewById(R.id.rl_docomment);
		v.setOnClickListener(mOnClickListener);
		views.add(mViewComments);
		mP2rlvCommentNew = (PullToRefreshListView) mViewComments
				.findViewById(R.id.p2rlv_new);
		// Pull-to-refresh always reloads page 1 of whichever sort is checked in the header.
		mP2rlvCommentNew
				.setOnRefreshListener(new OnRefreshListener() {
					@Override
					public void onRefresh() {
						RadioButton rb = (RadioButton) mHeadNew
								.findViewById(R.id.rb_new);
						if (rb.isChecked()) {
							requestCommentsNew(1);
						} else {
							requestCommentsGood(1);
						}
					}
				});
		// The retry icon reloads page 1 of the checked sort. broadcastHttp makes it visible only
		// after a failed load that left the list empty.
		v = mViewComments.findViewById(R.id.iv_refresh_new);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RadioButton rb = (RadioButton) mHeadNew
						.findViewById(R.id.rb_new);
				if (rb.isChecked()) {
					requestCommentsNew(1);
				} else {
					requestCommentsGood(1);
				}
			}
		});
		mLvCommentNew = mP2rlvCommentNew.getRefreshableView();
		mLvCommentNew.setDividerHeight(0);
		mLvCommentNew.setCacheColorHint(getResources().getColor(R.color.tran));
		// Triggers loading the next page when the list nears its end; see mOnScrollListenerNew.
		mLvCommentNew.setOnScrollListener(mOnScrollListenerNew);

		// Added as a list header, so the sort radios scroll with the comments and count toward
		// totalItemCount in the scroll listener.
		mHeadNew = mLayoutInflater.inflate(R.layout.item_comment_head, null);
		mLvCommentNew.addHeaderView(mHeadNew);
		RadioGroup rgComments = (RadioGroup) mHeadNew.findViewById(R.id.rg_comment_sort);
		rgComments.setOnCheckedChangeListener(mOnCheckedChangeListener);

		// foot
		mFootNew = mLayoutInflater.inflate(R.layout.item_list_head, null);
		// The footer is added before setAdapter so the list wraps its adapter for header and
		// footer support. This matters because older Android versions only accept footers added
		// before setAdapter, and requestCommentsNew/Good add it again later.
		mLvCommentNew.addFooterView(mFootNew);

		mCommentAdapterNew = new CommentAdapter(mBaseActivity);
		mCommentAdapterNew.setOnCommentOperationListener(mOnCommentOperationListener);
		mLvCommentNew.setAdapter(mCommentAdapterNew);
		
		// Removed right away so no loading footer shows until a later page is actually requested.
		mLvCommentNew.removeFooterView(mFootNew);

		// version
		mViewVerion = mLayoutInflater.inflate(R.layout.item_p2rlv, null);
		mP2rlvVersion = (PullToRefreshListView) mViewVerion
				.findViewById(R.id.p2rlv);
		mP2rlvVersion.setOnRefreshListener(mOnRefreshListener);

		v = mViewVerion.findViewById(R.id.iv_refresh);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestOtherVersion();
			}
		});

		views.add(mViewVerion);
		mListView = mP2rlvVersion.getRefreshableView();
		mListView.setDividerHeight(0);
		mListView.setCacheColorHint(getResources().getColor(R.color.tran));

		mAppAdapter = new HomeListAdapter(this);
		mAppAdapter.setShowPrompt(true);
		// The adapter starts on the same empty list that mApps points to; broadcastHttp hands it
		// the new list once data arrives.
		mAppAdapter.setApps(mApps);
		mListView.setAdapter(mAppAdapter);

		// set adapter
		DetailAdapter adapter = new DetailAdapter(views);
		mViewPager.setAdapter(adapter);

		RadioGroup rg = (RadioGroup) this.findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(mOnCheckedChangeListener);
		RadioButton rb = (RadioButton) this.findViewById(R.id.rb_detail);
		// Checked last, after the pager adapter is set, so the resulting listener call can switch
		// pages and fetch the full entity when thumbnails are missing.
		rb.setChecked(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the one-second refresh loop, which handleMessage would otherwise keep reposting
		// after the screen is gone.
		mHandler.removeMessages(1);
	}

	@Override
	protected void clearDetail() {
		// The base class calls this hook; for this screen it simply closes.
		finish();
	}

	/**
	 * Shows the filled or empty favourite icon depending on whether FavSet holds this app id.
	 */
	private void refreshFav() {
		boolean fav = FavSet.isFavExsit(mBaseActivity, mAppEntity.getAppId());
		ImageButton ib = (ImageButton) mLayoutDetail.findViewById(R.id.ib_fav);
		ib.setImageResource(fav ? R.drawable.ic_fav : R.drawable.ic_unfav);
	}

	/**
	 * Shows the love count. It disables the suggest button once SuggestSet holds a type-1 record
	 * for this app; broadcastHttp inserts that record after a successful suggest, while type 2 is
	 * used for comment likes.
	 */
	private void refreshSuggest() {
		TextView tv = (TextView) mLayoutDetail.findViewById(R.id.tv_suggest);
		tv.setText(getString(R.string.detail_suggest_count,
				mAppEntity.getLove()));

		boolean exsit = SuggestSet.isSuggestExsit(mBaseActivity,
				mAppEntity.getAppId(), 1);
		View v = mLayoutDetail.findViewById(R.id.btn_suggest);
		v.setEnabled(!exsit);
	}

	/**
	 * Fills the whole detail page from mAppEntity. It runs once from onCreate and again after each
	 * successful AppDetailResponse, so every dynamic container is emptied before it is rebuilt.
	 */
	private void refreshViews() {
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(mAppEntity.getTitle());
		TextView tvTitleE = (TextView) findViewById(R.id.tv_title_e);
		tvTitleE
				.setVisibility(StringUtil.isEmpty(mAppEntity.getTitleE()) ? View.GONE
						: View.VISIBLE);
		tvTitleE.setText(mAppEntity.getTitleE());
		RadioButton rb = (RadioButton) findViewById(R.id.rb_comment);
		rb.setText(getString(R.string.detail_comment,
				mAppEntity.getCommentSum() + ""));
		RadioButton rbOtherVersion = (RadioButton) findViewById(R.id.rb_other_version);
		// With zero other versions, the third tab shows a different label but still opens the
		// versions page.
		if (mAppEntity.getOtherVersionSum() > 0) {
			rbOtherVersion.setText(getString(R.string.detail_version1,
					mAppEntity.getOtherVersionSum() + ""));
		} else {
			rbOtherVersion.setText(R.string.detail_suggest);
		}

		// detail
		DynamicImageView div = (DynamicImageView) mLayoutDetail
				.findViewById(R.id.div_photo);
		// Registers the image view with the base class before requestImage; the thumbnails below
		// do the same.
		addBroadcastView(div);
		div.requestImage(mAppEntity.getIcon());
		ImageView iv = (ImageView) mLayoutDetail.findViewById(R.id.iv_tag);
		int resId = AiquUtil.getStyle(mBaseActivity, mAppEntity.getStyle());
		// A zero resource id means no tag image. Clearing the bitmap removes any tag left over
		// from an earlier refreshViews call.
		if (resId != 0) {
			iv.setImageResource(resId);
		} else {
			iv.setImageBitmap(null);
		}

		TextView tvType = (TextView) mLayoutDetail.findViewById(R.id.tv_type);
		tvType.setText(getString(R.string.detail_type, mAppEntity.getTypeName()));

		TextView tvLanguage = (TextView) mLayoutDetail
				.findViewById(R.id.tv_language);
		tvLanguage.setText(getString(R.string.detail_language,
				mAppEntity.getLanguage()));

		TextView tvAuthor = (TextView) mLayoutDetail
				.findViewById(R.id.tv_aunthor);
		tvAuthor.setText(getString(R.string.detail_author,
				mAppEntity.getAunthor()));

		TextView tvSize = (TextView) mLayoutDetail.findViewById(R.id.tv_size);
		tvSize.setText(getString(R.string.detail_size,
				AiquUtil.getSize(mAppEntity.getSize())));

		TextView tvVersion = (TextView) mLayoutDetail
				.findViewById(R.id.tv_version);
		tvVersion.setText(getString(R.string.detail_app_version,
				mAppEntity.getVersion()));

		TextView tvCp = (TextView) mLayoutDetail.findViewById(R.id.tv_cp);
		// A CP id of 0 gives plain, non-clickable text. Any other id underlines the name through
		// Html.fromHtml and routes clicks to CPActivity through the tv_cp case.
		if (mAppEntity.getCPId() == 0) {
			tvCp.setText(getString(R.string.detail_cp, mAppEntity.getCP()));
			tvCp.setOnClickListener(null);
		} else {
			tvCp.setOnClickListener(mOnClickListener);
			tvCp.setText(Html.fromHtml(getString(R.string.detail_cp,
					"<u>" + mAppEntity.getCP() + "</u>")));
		}

		TextView tvDownloadedSum = (TextView) mLayoutDetail
				.findViewById(R.id.tv_downloaded_sum);
		// Shows the minimum SDK as a release name from getSdkVersionName, for example level 8
		// becomes "2.2".
		tvDownloadedSum.setText(getString(R.string.detail_APILevel, getSdkVersionName(mAppEntity.getSdkVersion()) + ""));

		TextView tvDate = (TextView) mLayoutDetail.findViewById(R.id.tv_date);
		tvDate.setText(getString(R.string.detail_date, mAppEntity.getDate()));
		View v = mLayoutDetail.findViewById(R.id.ll_style_all);
		LinearLayout llStyle = (LinearLayout) mLayoutDetail
				.findViewById(R.id.ll_style);
		// Emptied first, because refreshViews runs again after a detail response and would
		// otherwise duplicate the chips.
		llStyle.removeAllViews();
		if (!StringUtil.isEmpty(mAppEntity.getStyle())) {
			v.setVisibility(View.VISIBLE);
			// Style is a '|'-separated string, so "A|B" yields two chip TextViews, each with size3
			// padding on the sides and a size3 right margin.
			String[] strs = mAppEntity.getStyle().split("\\|");
			int size = getResources().getDimensionPixelSize(R.dimen.size3);
			for (int i = 0; i < strs.length; i++) {
				TextView styleView = new TextView(this);
				styleView.setBackgroundResource(R.drawable.bg_style);
				styleView.setTextColor(getResources().getColor(R.color.white));
				styleView.setTextSize(12);
				styleView.setGravity(Gravity.CENTER);
				styleView.setText(strs[i]);
				styleView.setPadding(size, 0, size, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.rightMargin = size;
				llStyle.addView(styleView, lp);
			}
		} else {
			v.setVisibility(View.GONE);
		}

		LinearLayout llThumb = (LinearLayout) mLayoutDetail
				.findViewById(R.id.ll_thumb);
		// The thumbnail row is rebuilt the same way. An empty thumbnail string also marks a
		// partial entity in mOnCheckedChangeListener.
		llThumb.removeAllViews();
		if (!StringUtil.isEmpty(mAppEntity.getThumbnail())) {
			String[] strs = mAppEntity.getThumbnail().split("\\|");
			for (int i = 0; i < strs.length; i++) {
				DynamicImageView thumbView = new DynamicImageView(mBaseActivity);
				thumbView.setBackgroundResource(R.drawable.bg_detail_shot_thumb);
				thumbView.setScaleType(ScaleType.CENTER_CROP);
				thumbView.setThumbnailWidth(NormalUtil
						.getScreenWidth(mBaseActivity));
				thumbView.setThumbnailHeight(NormalUtil
						.getScreenHeight(mBaseActivity));
				// The tag stores the loop index as a string; the click handler parses it back to
				// tell ImagesActivity which image to open first.
				thumbView.setTag(i + "");
				thumbView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int postion = Integer.parseInt(v.getTag().toString());

						Intent intent = new Intent(mBaseActivity,
								ImagesActivity.class);
						intent.putExtra("extra_position", postion);
						// Passes the screenshot list rather than the thumbnail string, so the
						// index assumes both lists are in the same order.
						intent.putExtra("extra_urls",
								mAppEntity.getScreenshot());
						startActivity(intent);
					}
				});
				int size = getResources().getDimensionPixelSize(R.dimen.size3);
				int spacing = getResources()
						.getDimensionPixelSize(R.dimen.size8);
				addBroadcastView(thumbView);
				// Fits three thumbnails across the screen: each one has size3 margins on both
				// sides, which is six margins in total, plus the size8 spacing. Example: a
				// 1080-pixel width with spacing 24 and size 6 gives (1080-24-36)/3-1 = 339, with
				// the -1 absorbing rounding.
				int width = (NormalUtil.getScreenWidth(mBaseActivity) - spacing - size * 6) / 3 - 1;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						width, LinearLayout.LayoutParams.MATCH_PARENT);
				lp.leftMargin = size;
				lp.rightMargin = size;
				lp.topMargin = size;
				lp.bottomMargin = size;
				llThumb.addView(thumbView, lp);
				// The image is requested only after the view is attached with its final layout
				// params.
				thumbView.requestImage(strs[i]);
			}
		}

		// refresh zan
		this.refreshSuggest();

		// Each optional text section hides its container and text together when its text is empty.
		this.setAppText(R.id.ll_data_package_info, R.id.tv_data_package_info,
				mAppEntity.getDataPackageInfo());
		this.setAppText(R.id.ll_explain, R.id.tv_explain,
				mAppEntity.getExplain());
		this.setAppText(R.id.ll_fileinfo, R.id.tv_fileinfo,
				mAppEntity.getFileInfo());
		this.setAppText(R.id.ll_content, R.id.tv_content,
				mAppEntity.getContent());
		this.setAppText(R.id.ll_updateinfo, R.id.tv_updateinfo,
				mAppEntity.getUpdateInfo());
	}

	/**
	 * resId1 is the section container and resId2 is its TextView, both looked up in mLayoutDetail.
	 */
	private void setAppText(int resId1, int resId2, String text) {
		View vExplain = mLayoutDetail.findViewById(resId1);
		TextView tvExplain = (TextView) mLayoutDetail.findViewById(resId2);
		if (StringUtil.isEmpty(text)) {
			vExplain.setVisibility(View.GONE);
			tvExplain.setVisibility(View.GONE);
		} else {
			vExplain.setVisibility(View.VISIBLE);
			tvExplain.setVisibility(View.VISIBLE);
			tvExplain.setText(text);
		}
	}

	private OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageSelected(int position) {
			// Relies on page index equals rg child index. Checking the radio fires
			// mOnCheckedChangeListener, which may lazy-load that page.
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			((RadioButton) rg.getChildAt(position)).setChecked(true);
		}
	};

	/**
	 * Shared by the tab group rg and the comment sort group rg_comment_sort, told apart by group
	 * id. The position of the checked child decides the action.
	 */
	private OnCheckedChangeListener mOnCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group.getId() == R.id.rg) {
				for (int i = 0; i < group.getChildCount(); i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						switch (i) {
						case 0: // detail
							// An empty thumbnail means the entity from the intent is partial, so
							// the full detail is fetched once.
							if (StringUtil.isEmpty(mAppEntity.getThumbnail())) {
								// not full entity
								requestDetail();
							}
							break;
						case 1: // comment
							RadioGroup rgComment = (RadioGroup) mHeadNew
									.findViewById(R.id.rg_comment_sort);
							// Comments load only when the selected sort's cache is empty, so
							// returning to the tab keeps already loaded pages.
							if (rgComment.getCheckedRadioButtonId() == R.id.rb_new) {
								if (mNewCommentListEntity.getComments().size() <= 0) {
									requestCommentsNew(1);
								}
							} else if (rgComment.getCheckedRadioButtonId() == R.id.rb_good) {
								if (mGoodCommentListEntity.getComments().size() <= 0) {
									requestCommentsGood(1);
								}
							} else {
								// With no sort checked, checking rb_new fires the sort branch
								// below, which loads page 1.
								RadioButton rb = (RadioButton) mHeadNew.findViewById(R.id.rb_new);
								if (rb != null) {
									rb.setChecked(true);
								}
							}
							break;
						case 2: // version
							// Other versions are fetched only while the list is still empty; after
							// that, only pull-to-refresh or the retry icon refetches.
							if (mApps.size() <= 0) {
								requestOtherVersion();
							}
							break;
						default:
							break;
						}
						// Switches the pager after any lazy-load request has started.
						mViewPager.setCurrentItem(i);
					}
				}
			}

			// Every sort change clears that sort's cache, points the shared adapter at it, and
			// reloads page 1, so the old sort's rows never show under the new sort.
			if (group.getId() == R.id.rg_comment_sort) {
				for (int i = 0; i < group.getChildCount(); i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						switch (i) {
						case 0:
							mNewCommentListEntity.getComments().clear();
							mCommentAdapterNew.setComments(mNewCommentListEntity.getComments());
							requestCommentsNew(1);
							break;
						case 1:
							mGoodCommentListEntity.getComments().clear();
							mCommentAdapterNew.setComments(mGoodCommentListEntity.getComments());
							requestCommentsGood(1);
							break;
						}
					}
				}
			}
		}
	};

	private OnRefreshListener mOnRefreshListener = new OnRefreshListener() {
		@Override
		public void onRefresh() {
			requestOtherVersion();
		}
	};
	
	private OnScrollListener mOnScrollListenerNew = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Remaining rows = total - first visible - visible count, with the header and footer
			// included in the total. A request starts when 1 to 6 remain; for example, with total
			// 30, first 20 and visible 8, 2 remain, so page pageIndex+1 of the checked sort is
			// requested.
			if ((totalItemCount - firstVisibleItem - visibleItemCount < 7)
					&& (totalItemCount - firstVisibleItem - visibleItemCount > 0)) {
				RadioButton rb = (RadioButton) mHeadNew.findViewById(R.id.rb_new);
				if (rb.isChecked()) {
					// hasGetAll becomes true once a page comes back empty, which stops further
					// scroll requests for that sort.
					if (!mNewCommentListEntity.isHasGetAll()) {
						requestCommentsNew(mNewCommentListEntity.getPageIndex() + 1);
					}
				} else {
					if (!mGoodCommentListEntity.isHasGetAll()) {
						requestCommentsGood(mGoodCommentListEntity.getPageIndex() + 1);
					}
				}
			}
		}
	};
	
	private OnCommentOperationListener mOnCommentOperationListener = new OnCommentOperationListener() {
		@Override
		public void onCommentZan(CommentEntity comment) {
			// The loading view stays until broadcastHttp handles the LoveResponse.
			showLoadingView();
			LoveRequest request = new LoveRequest(BaseEntity.class,
					comment.getCommentId());
			// The response carries the comment id so that broadcastHttp can mark that comment as
			// liked in both caches.
			LoveResponse response = new LoveResponse(comment.getCommentId());
			HttpManager.startRequest(mBaseActivity, request, response);
		}

		@Override
		public void onCommentReply(CommentEntity comment) {
			String userId = ShareManager.getUserId(mBaseActivity);
			// An empty stored user id means no login: a toast is shown and LoginActivity opens
			// instead of the reply composer.
			if (StringUtil.isEmpty(userId)) {
				NormalUtil.showToast(mBaseActivity, R.string.detail_login2);
				login();
			} else {
				Intent intent = new Intent(mBaseActivity, CommentActivity.class);
				intent.putExtra("extra_comment_id",
						comment.getCommentId());
				startActivityForResult(intent, REQUEST_REPLY);
			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_back:
				finish();
				break;
			// Sends the clear-download broadcast, then opens DownloadActivity.
			case R.id.btn_download:
				// 跳转到下载
				Intent intent = new Intent(BroadcastManager.getFullAction(
						mBaseActivity, BroadcastManager.ACTION_CLEAR_DOWNLOAD));
				mBaseActivity.sendBroadcast(intent);

				Intent intent2 = new Intent(mBaseActivity,
						DownloadActivity.class);
				startActivity(intent2);
				break;
			case R.id.iv_refresh:
				requestDetail();
				break;
			case R.id.rl_docomment:
				String userId = ShareManager.getUserId(mBaseActivity);
				// Writing a comment needs a logged-in user and this app installed on the device;
				// checkApkExist returning -1 is treated as not installed.
				if (StringUtil.isEmpty(userId)) {
					NormalUtil.showToast(mBaseActivity, R.string.detail_login1);
					login();
				} else {
					int verCode = SystemInfoUtil.checkApkExist(mBaseActivity,
							mAppEntity.getPackageName());
					if (verCode == -1) {
						NormalUtil.showToast(mBaseActivity,
								R.string.detail_uninstall1);
					} else {
						Intent intentComment = new Intent(mBaseActivity,
								CommentActivity.class);
						startActivityForResult(intentComment, REQUEST_COMMENT);
					}
				}
				break;
			case R.id.ib_fav:
				// An empty type name makes the click return before refreshFav; otherwise the click
				// toggles the FavSet record and redraws the icon.
				if (StringUtil.isEmpty(mAppEntity.getTypeName())) {
					return;
				} else {
					boolean fav = FavSet.isFavExsit(mBaseActivity,
							mAppEntity.getAppId());
					if (fav) { // 已收藏,再次点击取消收藏
						FavSet.deleteFav(mBaseActivity, mAppEntity.getAppId());
						NormalUtil.showToast(mBaseActivity,
								R.string.detail_unfav_success);
					} else {
						FavSet.insertFav(mBaseActivity, mAppEntity);
						NormalUtil.showToast(mBaseActivity,
								R.string.detail_fav_success);
					}
				}
				refreshFav();
				break;
			// The action follows the same state order that handleMessage uses for the button
			// label: no download record means launch or start a download, a downloading record
			// pauses, a paused record resumes, and anything else finishes by launching, unzipping,
			// reinstalling, or restarting a download whose files are gone.
			case R.id.ll_free_download:
				DownloadEntity downloadEntity = GlobalManager
						.getDownloadByAppid(mBaseActivity, mAppEntity.getAppId());
				int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity,
						mAppEntity.getPackageName());
				if (downloadEntity == null) {
					// An installed copy with exactly the listed versionCode is launched instead of
					// downloaded again.
					if (localVersion != -1
							&& localVersion == mAppEntity.getVersionCode()) {
						PackageManager packageManager = mBaseActivity
								.getPackageManager();
						Intent packageintent = packageManager
								.getLaunchIntentForPackage(mAppEntity
										.getPackageName());
						// Packages without a launcher activity have no launch intent
						if (packageintent != null) {
							mBaseActivity.startActivity(packageintent);
						}
					} else {
						// When the app needs a newer SDK than this device has, a confirm dialog
						// asks first, and the download starts only from its positive button.
						if (mAppEntity.getSdkVersion() > Build.VERSION.SDK_INT) {
							OnClickListener listener = new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									addDownload(mBaseActivity, mAppEntity);
								}
							};

							AlertDialog.Builder builder = new AlertDialog.Builder(
									mBaseActivity);
							builder.setTitle(R.string.prompt);
							builder.setMessage(R.string.download_sdk_version_prompt);
							builder.setNegativeButton(R.string.cancel, null);
							builder.setPositiveButton(R.string.confirm,
									listener);
							builder.create().show();
							return;
						} else {
							addDownload(mBaseActivity, mAppEntity);
						}
					}
				} else {
					// Pausing only saves the new status. Resuming re-requests the file from
					// BRDownloadManager before saving.
					if (downloadEntity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						downloadEntity.setStatus(DownloadEntity.STATUS_PAUSE);
						DownloadSet.updateDownload(mBaseActivity,
								downloadEntity);
					} else if (downloadEntity.getStatus() == DownloadEntity.STATUS_PAUSE) {
						downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
						BRDownloadManager.requestDownloadFile(mBaseActivity,
								downloadEntity);
						DownloadSet.updateDownload(mBaseActivity,
								downloadEntity);
					} else {
						// install status
						if (StringUtil.isEmpty(downloadEntity.getFileData())
								|| downloadEntity.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS
								|| downloadEntity.isCancelZip()) {
							// A finished install of the listed version is launched; any other
							// state checks the files on disk.
							if (localVersion != -1
									&& localVersion == mAppEntity
											.getVersionCode()) {
								PackageManager packageManager = mBaseActivity
										.getPackageManager();
								Intent packageintent = packageManager
										.getLaunchIntentForPackage(mAppEntity
												.getPackageName());
								// Packages without a launcher activity have no launch intent
								if (packageintent != null) {
									mBaseActivity.startActivity(packageintent);
								}
							} else {
								// 如果文件已删除,重新下载
								String path = AppInfoUtil
										.getAppFilePath(mBaseActivity)
										+ "/27az/apps/"
										+ downloadEntity.getFileLink()
												.hashCode() + ".apk";
								// The expected local files are named by the hashCode of the file
								// link (apk) and of the data link (data).
								String dataPath = AppInfoUtil
										.getAppFilePath(mBaseActivity)
										+ "/27az/datas/"
										+ downloadEntity.getFileData()
												.hashCode();
								// If an expected apk or data file is missing, every progress and
								// zip counter is reset and the download restarts from zero.
								if ((!StringUtil.isEmpty(downloadEntity
										.getFileLink()) && !FileUtil
										.isFileExist(path))
										|| (!StringUtil.isEmpty(downloadEntity
												.getFileData()) && !FileUtil
												.isFileExist(dataPath))) {
									downloadEntity.setCancelZip(false);
									downloadEntity.setDataDownloadSize(0);
									downloadEntity.setApkDownloadSize(0);
									downloadEntity.setDownloadBeforeSize(0);
									downloadEntity.setZipSize(0);
									downloadEntity.setZipStatus(0);
									downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
									BRDownloadManager.requestDownloadFile(
											mBaseActivity, downloadEntity);
									DownloadSet.updateDownload(mBaseActivity,
											downloadEntity);
								} else {
									// When the files are present, a data package is unzipped
									// again; without one, the apk is installed again.
									if (!StringUtil.isEmpty(downloadEntity
											.getFileData())) {
										// 重新解压
										downloadEntity.setCancelZip(false);
										downloadEntity.setZipSize(0);
										downloadEntity.setZipStatus(0);
										UnzipManager.requestZipFile(
												mBaseActivity, downloadEntity);
										DownloadSet.updateDownload(
												mBaseActivity, downloadEntity);
									} else {
										// 重新安装
										MessageService.install(mBaseActivity,
												downloadEntity);
										// After installing, the download screen opens only when
										// the getJingMoInstall setting is on.
										if (ShareManager
												.getJingMoInstall(mBaseActivity)) {
											// 跳转到下载
											Intent intentDownload = new Intent(
													BroadcastManager
															.getFullAction(
																	mBaseActivity,
																	BroadcastManager.ACTION_CLEAR_DOWNLOAD));
											mBaseActivity
													.sendBroadcast(intentDownload);

											Intent intentDownload2 = new Intent(
													mBaseActivity,
													DownloadActivity.class);
											mBaseActivity
													.startActivity(intentDownload2);
										}
									}
								}
							}
						}
					}
				}
				break;
			case R.id.ib_share: // share
				// The subject is the title plus the secondary title when there is one; the share
				// body also includes the type name and app id.
				String subject = mAppEntity.getTitle();
				if (!StringUtil.isEmpty(mAppEntity.getTitleE())) {
					subject += mAppEntity.getTitleE();
				}

				String content = getString(R.string.detail_share_content,
						mAppEntity.getTypeName(), subject,
						mAppEntity.getAppId() + "");

				Intent intentShare = new Intent(Intent.ACTION_SEND);
				intentShare.setType("text/plain");
				intentShare.putExtra(Intent.EXTRA_SUBJECT, subject);
				intentShare.putExtra(Intent.EXTRA_TEXT, content);
				intentShare.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intentShare,
						getString(R.string.detail_share_choose)));
				break;
			case R.id.tv_cp:
				Intent intentCP = new Intent(mBaseActivity, CPActivity.class);
				intentCP.putExtra("extra_cp_name", mAppEntity.getCP());
				intentCP.putExtra("extra_cp_id", mAppEntity.getCPId());
				// Opened for a result, so an OK result finishes this screen through
				// onActivityResult.
				startActivityForResult(intentCP, REQUEST_CP);
				break;
			case R.id.btn_suggest:
				requestSuggest();
				break;
			}
		}
	};

	/**
	 * Static, so other screens can reuse it. With more than one download type it opens
	 * DTCheckActivity. With one type and a nonzero type size it opens DownloadTypeActivity with
	 * URL 0. Otherwise it builds a DownloadEntity and hands it to GlobalManager.addDownload.
	 */
	public static void addDownload(Context context, AppEntity item) {
		String[] typesStr = item.getDownloadTypes();
		if (typesStr.length <= 1) {
			if (item.getDownloadTypeSize() == 0) {
				DownloadEntity download = new DownloadEntity();
				download.setAppId(item.getAppId());
				download.setIcon(item.getIcon());
				download.setTitle(item.getTitle() + item.getVersion());
				download.setSize(item.getSize());
				
				// A non-empty link keeps only the segment after the first '#' (and before any
				// second one), so "x#y" stores "y"; an empty link is copied unchanged.
				if (StringUtil.isEmpty(item.getFileLink())) {
					download.setFileLink(item.getFileLink());
				} else {
					download.setFileLink(item.getFileLink().split("\\#")[1]);
				}

				if (StringUtil.isEmpty(item.getFileData())) {
					download.setFileData(item.getFileData());
				} else {
					download.setFileData(item.getFileData().split("\\#")[1]);
				}
				
				download.setDataSize(item.getDataSize());
				download.setCN(item.getCN());
				download.setClassId(item.getClassId());
				download.setVersionCode(item.getVersionCode());
				download.setClassesId(item.getClassesId());
				download.setPackageName(item.getPackageName());
				// The timestamp is taken at queue time.
				download.setTimestamp(System.currentTimeMillis());
				GlobalManager.addDownload(context, download);
			} else {
				Intent intent = new Intent(context,
						DownloadTypeActivity.class);
				intent.putExtra("extra_url",
						item.getDownloadUrl(0));
				intent.putExtra("extra_app", item);
				context.startActivity(intent);
			}
		} else {
			Intent intent = new Intent(context,
					DTCheckActivity.class);
			intent.putExtra("extra_app", item);
			context.startActivity(intent);
		}
	}

	/**
	 * Relabels the download buttons in the versions rows currently on screen. It reads the
	 * AppEntity from each button's tag and uses the same state order as handleMessage; rows
	 * without btn_download are skipped.
	 */
	public void refreshStatus() {
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			Button btnDownload = (Button) mListView.getChildAt(i)
					.findViewById(R.id.btn_download);
			if (btnDownload != null) {
				AppEntity item = (AppEntity) btnDownload.getTag();

				DownloadEntity download = GlobalManager.getDownloadByAppid(
						mBaseActivity, item.getAppId());
				int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity,
						item.getPackageName());
				if (download == null) {
					if (localVersion != -1) {
						if (localVersion == item.getVersionCode()) {
							btnDownload
									.setText(R.string.download_launch);
						} else if (localVersion < item.getVersionCode()) {
							btnDownload
									.setText(R.string.am_do_update);
						} else {
							btnDownload
									.setText(R.string.download);
						}
					} else {
						btnDownload
								.setText(R.string.download);
					}
				} else {
					if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						btnDownload.setText(R.string.pause);
					} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
						btnDownload.setText(R.string.resume);
					} else {
						// A data package that is not unzipped yet and not cancelled shows the
						// unzip label ahead of any install label.
						if (!StringUtil.isEmpty(download.getFileData())
								&& download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS
								&& !download.isCancelZip()) {
							btnDownload
									.setText(R.string.zip_status);
						} else {
							if (localVersion != -1) {
								if (localVersion == item.getVersionCode()) {
									btnDownload
											.setText(R.string.download_launch);
								} else {
									btnDownload
											.setText(R.string.am_do_update);
								}
							} else {
								// Without an installed copy, the label comes from
								// download_next_status3 at index getInstallStatus.
								btnDownload
										.setText(getStatus(
												download.getInstallStatus(),
												R.array.download_next_status3));
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; cancelled composers change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_COMMENT) {
				// The star rating defaults to 3 when the composer sends none.
				int star = data.getIntExtra("extra_star", 3);
				String content = data
						.getStringExtra("extra_content");

				showLoadingView();
				// The installed app's version name is sent along with the comment; the
				// DocommentResponse is handled in broadcastHttp.
				DocommentRequest request = new DocommentRequest(
						CommentEntity.class, mAppEntity.getAppId(),
						mAppEntity.getClassId(),
						ShareManager.getUserId(mBaseActivity), content, star,
						SystemInfoUtil.checkApkExist_versionName(
								mBaseActivity, mAppEntity.getPackageName()),
						mAppEntity.getViewId());
				DocommentResponse response = new DocommentResponse();
				HttpManager.startRequest(mBaseActivity, request, response);
			}

			if (requestCode == REQUEST_REPLY) {
				// The composer returns the comment id it was started with; the response keeps it
				// so the reply is attached to the right comment.
				long commentId = data.getLongExtra(
						"extra_comment_id", 0);
				String content = data
						.getStringExtra("extra_content");

				showLoadingView();
				ReplyRequest request = new ReplyRequest(ReplyEntity.class,
						commentId, ShareManager.getUserId(mBaseActivity),
						content);
				ReplyResponse response = new ReplyResponse(commentId);
				HttpManager.startRequest(mBaseActivity, request, response);
			}

			if (requestCode == REQUEST_CP) {
				// The CP screen returning OK closes this detail screen as well.
				finish();
			}
		}
	}

	/**
	 * Hides the retry icon and spins the loading icon; broadcastHttp stops the spinner on both
	 * success and failure.
	 */
	private void requestDetail() {
		View v = mLayoutDetail.findViewById(R.id.iv_loading);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_anim);
		v.startAnimation(hyperspaceJumpAnimation);
		v.setVisibility(View.VISIBLE);
		mLayoutDetail.findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);

		AppDetailRequest request = new AppDetailRequest(AppEntity.class,
				mAppEntity.getAppId());
		AppDetailResponse response = new AppDetailResponse();
		HttpManager.startRequest(mBaseActivity, request, response);
	}

	private void requestOtherVersion() {
		// Shows the pull-to-refresh spinner; broadcastHttp calls onRefreshComplete however the
		// request ends.
		mP2rlvVersion.setRefreshingInternal(true);
		mViewVerion.findViewById(R.id.iv_refresh).setVisibility(View.INVISIBLE);
		OtherVersionRequest request = new OtherVersionRequest(
				AppListEntity.class, mAppEntity.getAppId(),
				mAppEntity.getViewId(), mAppEntity.getTypeId());
		OtherVersionResponse response = new OtherVersionResponse();
		HttpManager.startRequest(mBaseActivity, request, response);
	}

	/**
	 * Does nothing while a New-sort request is in flight. Page 1 uses the pull-to-refresh spinner,
	 * while later pages use the footer, which is removed before being added so it is never
	 * attached twice.
	 */
	private void requestCommentsNew(int index) {
		if (!mRequestingNewComments) {
			mRequestingNewComments = true;

			if (index > 1) {
				mLvCommentNew.removeFooterView(mFootNew);
				mLvCommentNew.addFooterView(mFootNew);
			} else {
				mP2rlvCommentNew.setRefreshingInternal(true);
			}
			mViewComments.findViewById(R.id.iv_refresh_new).setVisibility(View.INVISIBLE);

			CommentsRequest request = new CommentsRequest(
					CommentListEntity.class, mAppEntity.getAppId(),
					mAppEntity.getViewId(), mAppEntity.getClassId(),
					ShareManager.getUserId(mBaseActivity), index, "New");
			// The response type tells broadcastHttp which cache and flag this result belongs to.
			CommentsResponse response = new CommentsResponse(CommentsResponse.TYPE_NEW);
			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}
	
	/**
	 * Same as requestCommentsNew, but for the Good sort, with its own in-flight flag and response
	 * type.
	 */
	private void requestCommentsGood(int index) {
		if (!mRequestingGoodComments) {
			mRequestingGoodComments = true;

			if (index > 1) {
				mLvCommentNew.removeFooterView(mFootNew);
				mLvCommentNew.addFooterView(mFootNew);
			} else {
				mP2rlvCommentNew.setRefreshingInternal(true);
			}
			mViewComments.findViewById(R.id.iv_refresh_new).setVisibility(View.INVISIBLE);

			CommentsRequest request = new CommentsRequest(
					CommentListEntity.class, mAppEntity.getAppId(),
					mAppEntity.getViewId(), mAppEntity.getClassId(),
					ShareManager.getUserId(mBaseActivity), index, "Good");
			CommentsResponse response = new CommentsResponse(CommentsResponse.TYPE_GOOD);
			HttpManager.startRequest(mBaseActivity, request, response);
		}
	}

	/**
	 * A successful SuggestResponse increases the love count locally and disables the button
	 * through refreshSuggest.
	 */
	private void requestSuggest() {
		showLoadingView();

		SuggestRequest request = new SuggestRequest(BaseEntity.class,
				mAppEntity.getAppId());
		SuggestResponse response = new SuggestResponse(mAppEntity.getAppId());
		HttpManager.startRequest(mBaseActivity, request, response);
	}

	/**
	 * Single entry point for all HTTP results, branching on the response class. Each branch
	 * reports a server error code or a task error with a toast, then ends any loading indicator.
	 */
	@Override
	protected void broadcastHttp(HttpResponse response) {
		if (response instanceof AppDetailResponse) { // 详情
			if (response.getTaskError() == TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				if (entity.getCode() == 0) {
					AppEntity app = (AppEntity) entity;
					// Copies the current app id onto the new entity before replacing mAppEntity,
					// so later requests keep the id this screen was opened with.
					app.setAppId(mAppEntity.getAppId());
					mAppEntity = app;

					// show sv
					mLayoutDetail.findViewById(R.id.sv)
							.setVisibility(View.VISIBLE);

					refreshViews();
				} else {
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			} else {
				mLayoutDetail.findViewById(R.id.iv_refresh).setVisibility(
						View.VISIBLE);
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			View v = mLayoutDetail.findViewById(R.id.iv_loading);
			v.clearAnimation();
			v.setVisibility(View.INVISIBLE);
		} else if (response instanceof OtherVersionResponse) { // 版本
			if (response.getTaskError() == TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				if (entity.getCode() == 0) {
					AppListEntity appListEntity = (AppListEntity) entity;
					// Replaces the list reference and gives the adapter the new list.
					mApps = appListEntity.getApps();
					mAppAdapter.setApps(mApps);
				} else {
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			} else {
				// The retry icon appears only when nothing is shown yet; a failed refresh over an
				// existing list just shows a toast.
				if (mApps.size() <= 0) {
					mViewVerion.findViewById(R.id.iv_refresh).setVisibility(
							View.VISIBLE);
				}
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			mP2rlvVersion.onRefreshComplete();
		} else if (response instanceof SuggestResponse) { // 赞
			if (response.getTaskError() == TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				if (entity.getCode() == 0) {
					// The love count is increased locally instead of being fetched again.
					mAppEntity.setLove(mAppEntity.getLove() + 1);
					SuggestSet.insertSuggest(mBaseActivity,
							mAppEntity.getAppId(), 1);
					refreshSuggest();
				} else {
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			} else {
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			dismissLoadingView();
		} else if (response instanceof CommentsResponse) { // 评论
			RadioButton rb = (RadioButton) mHeadNew.findViewById(R.id.rb_new);
			// A response whose sort is no longer checked is dropped, but the footer, spinner and
			// in-flight flag are still reset below so that sort can request again.
			if (((CommentsResponse) response).getType() == CommentsResponse.TYPE_NEW) {
				if (response.getTaskError() == TaskError.NONE) {
					CommentListEntity commentListEntity = (CommentListEntity) response
							.getBaseEntity();
					if (commentListEntity.getCode() == 0) {
						if (rb.isChecked()) {
							mNewCommentListEntity.setPageIndex(commentListEntity.getPageIndex());
							mNewCommentListEntity.setTotalSize(commentListEntity.getTotalSize());
							// A page with no comments marks the sort as fully loaded.
							mNewCommentListEntity.setHasGetAll(commentListEntity.getComments().size() <= 0);
							
							// Page 1 replaces the cache and also updates the entity's class id
							// from the response, which later comment requests send.
							if (commentListEntity.getPageIndex() <= 1) {
								mAppEntity.setClassId(commentListEntity.getClassesId());
								mNewCommentListEntity.getComments().clear();
							}
							
							mNewCommentListEntity.getComments().addAll(commentListEntity.getComments());
							mCommentAdapterNew.setComments(mNewCommentListEntity.getComments());

							View v = mViewComments.findViewById(R.id.tv_empty_new);
							v.setVisibility(mNewCommentListEntity.getComments().size() > 0 ? View.INVISIBLE
											: View.VISIBLE);
						}
					} else {
						NormalUtil.showToast(mBaseActivity, commentListEntity.getMessage());
					}
				} else {
					if (mNewCommentListEntity.getComments().size() <= 0) {
						mViewComments.findViewById(R.id.iv_refresh_new).setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mBaseActivity, response.getTaskErrorMessage());
				}
				mP2rlvCommentNew.onRefreshComplete();
				mLvCommentNew.removeFooterView(mFootNew);
				// Cleared only here, which lets the next New-sort page request through.
				mRequestingNewComments = false;
			} else {
				if (response.getTaskError() == TaskError.NONE) {
					CommentListEntity commentListEntity = (CommentListEntity) response.getBaseEntity();
					if (commentListEntity.getCode() == 0) {
						// The Good-sort branch mirrors the New branch, but applies only while
						// rb_new is unchecked.
						if (!rb.isChecked()) {
							mGoodCommentListEntity.setPageIndex(commentListEntity.getPageIndex());
							mGoodCommentListEntity.setTotalSize(commentListEntity.getTotalSize());
							mGoodCommentListEntity.setHasGetAll(commentListEntity.getComments().size() <= 0);
							
							if (commentListEntity.getPageIndex() <= 1) {
								mAppEntity.setClassId(commentListEntity.getClassesId());
								mGoodCommentListEntity.getComments().clear();
							}
							
							mGoodCommentListEntity.getComments().addAll(commentListEntity.getComments());
							mCommentAdapterNew.setComments(mGoodCommentListEntity.getComments());

							View v = mViewComments.findViewById(R.id.tv_empty_new);
							v.setVisibility(mGoodCommentListEntity.getComments().size() > 0 ? View.INVISIBLE : View.VISIBLE);
						}
					} else {
						NormalUtil.showToast(mBaseActivity, commentListEntity.getMessage());
					}
				} else {
					if (mGoodCommentListEntity.getComments().size() <= 0) {
						mViewComments.findViewById(R.id.iv_refresh_new).setVisibility(View.VISIBLE);
					}
					NormalUtil.showToast(mBaseActivity, response.getTaskErrorMessage());
				}
				mP2rlvCommentNew.onRefreshComplete();
				mLvCommentNew.removeFooterView(mFootNew);
				mRequestingGoodComments = false;
			}
		} else if (response instanceof LoveResponse) { // 评论赞
			if (response.getTaskError() == TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				if (entity.getCode() == 0) {
					LoveResponse loveResponse = (LoveResponse) response;
					long id = loveResponse.getCommentId();
					setHasZanByCommentId(id);
				} else {
					NormalUtil.showToast(mBaseActivity, entity.getMessage());
				}
			} else {
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			dismissLoadingView();
		} else if (response instanceof DocommentResponse) { // 发表评论
			if (response.getTaskError() == TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				if (entity.getCode() == 0) {
					// Posting the comment inserts it locally at the head of the New cache and
					// raises the tab count.
					mNewCommentListEntity.getComments().add(0,
							(CommentEntity) entity);
					mAppEntity.setCommentSum(mAppEntity.getCommentSum() + 1);

					RadioButton rb = (RadioButton) this
							.findViewById(R.id.rb_comment);
					rb.setText(getString(R.string.detail_comment,
							mAppEntity.getCommentSum() + ""));

					RadioButton rbNew = (RadioButton) mHeadNew.findViewById(R.id.rb_new);
					// Checking rb_new fires the sort branch, which clears the New cache and
					// reloads page 1 from the server; when it is already checked, the local insert
					// is shown directly.
					if (!rbNew.isChecked()) {
						rbNew.setChecked(true);
					} else {
						mCommentAdapterNew.notifyDataSetChanged();
					}
				}
				// The server message is shown whether the code is 0 or not.
				NormalUtil.showToast(mBaseActivity, entity.getMessage());
			} else {
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			dismissLoadingView();
		} else if (response instanceof ReplyResponse) { // 发表回复
			if (response.getTaskError() == TaskError.NONE) {
				ReplyEntity entity = (ReplyEntity) response.getBaseEntity();
				if (entity.getCode() == 0) {
					ReplyResponse replyResponse = (ReplyResponse) response;
					// The reply is added to every matching comment in both caches, since one
					// comment can appear under both sorts.
					for (int i = 0; i < mNewCommentListEntity.getComments()
							.size(); i++) {
						if (mNewCommentListEntity.getComments().get(i)
								.getCommentId() == replyResponse.getCommentId()) {
							mNewCommentListEntity.getComments().get(i)
									.getReplys().add(entity);
						}
					}
					for (int i = 0; i < mGoodCommentListEntity.getComments()
							.size(); i++) {
						if (mGoodCommentListEntity.getComments().get(i)
								.getCommentId() == replyResponse.getCommentId()) {
							mGoodCommentListEntity.getComments().get(i)
									.getReplys().add(entity);
						}
					}
					mCommentAdapterNew.notifyDataSetChanged();
				}
				NormalUtil.showToast(mBaseActivity, entity.getMessage());
			} else {
				NormalUtil.showToast(mBaseActivity,
						response.getTaskErrorMessage());
			}
			dismissLoadingView();
		}
	}

	/**
	 * Marks the comment as liked and adds one to its good count in both caches, then records the
	 * like in SuggestSet as type 2.
	 */
	private void setHasZanByCommentId(long commentId) {
		for (CommentEntity item : mNewCommentListEntity.getComments()) {
			if (item.getCommentId() == commentId) {
				item.setHasZan(true);
				item.setGood(item.getGood() + 1);
			}
		}
		
		for (CommentEntity item : mGoodCommentListEntity.getComments()) {
			if (item.getCommentId() == commentId) {
				item.setHasZan(true);
				item.setGood(item.getGood() + 1);
			}
		}
		SuggestSet.insertSuggest(mBaseActivity, commentId, 2);
		
		mCommentAdapterNew.notifyDataSetChanged();
	}

	@Override
	public void handleMessage(Message msg) {
		// Message 1 repaints the download counter and the detail download button, then relabels
		// the version rows.
		if (msg.what == 1) {
			TextView tv = (TextView) findViewById(R.id.tv_download_count);
			int count = GlobalManager.getDownloadingCount(mBaseActivity);
			// The badge hides at zero downloads but keeps its space.
			tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
			tv.setText(count + "");

			Button btn = (Button) mLayoutDetail
					.findViewById(R.id.btn_free_download);
			ImageView iv = (ImageView) mLayoutDetail
					.findViewById(R.id.iv_free_download);

			DownloadEntity download = GlobalManager.getDownloadByAppid(
					mBaseActivity, mAppEntity.getAppId());
			int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity,
					mAppEntity.getPackageName());
			// With no download record, the button offers launch when the installed copy matches,
			// update when it is older, and free download otherwise.
			if (download == null) { // 无下载信息
				if (localVersion != -1) {
					if (localVersion == mAppEntity.getVersionCode()) {
						btn.setText(R.string.detail_launch);
						iv.setBackgroundResource(R.drawable.ic_detail_launch);
					} else if (localVersion < mAppEntity.getVersionCode()) {
						btn.setText(R.string.detail_do_update);
						iv.setBackgroundResource(R.drawable.ic_detail_download);
					} else {
						btn.setText(R.string.detail_free_download);
						iv.setBackgroundResource(R.drawable.ic_detail_download);
					}
				} else {
					btn.setText(R.string.detail_free_download);
					iv.setBackgroundResource(R.drawable.ic_detail_download);
				}
			} else { // 有下载信息
				if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
					btn.setText(R.string.detail_pause);
					iv.setBackgroundResource(R.drawable.ic_detail_pause);
				} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
					btn.setText(R.string.detail_resume);
					iv.setBackgroundResource(R.drawable.ic_detail_resume);
				} else {
					// A finished download with an unzipped data package shows the unzip label
					// before any install label.
					if (!StringUtil.isEmpty(download.getFileData())
							&& download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS
							&& !download.isCancelZip()) {
						btn.setText(R.string.detail_unzip);
						iv.setBackgroundResource(R.drawable.ic_detail_download);
					} else {
						if (localVersion != -1) {
							if (localVersion == mAppEntity.getVersionCode()) {
								btn.setText(R.string.detail_launch);
								iv.setBackgroundResource(R.drawable.ic_detail_launch);
							} else {
								btn.setText(getStatus(
										download.getInstallStatus(),
										R.array.download_next_status3));
								iv.setBackgroundResource(R.drawable.ic_detail_install);
							}
						} else {
							btn.setText(getStatus(download.getInstallStatus(),
									R.array.download_next_status3));
							iv.setBackgroundResource(R.drawable.ic_detail_install);
						}
					}
				}
			}

			refreshStatus();
			// Removing before reposting keeps at most one pending message 1, so the loop runs once
			// a second however often it is started.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	private void login() {
		// Login opens as a plain activity; this screen does not wait for a result from it.
		Intent intent = new Intent(mBaseActivity, LoginActivity.class);
		startActivity(intent);
	}

	/** 获取状态对应的字符串. */
	private String getStatus(int status, int resId) {
		// status is used directly as an index into the string array resId, so it must fall within
		// that array's range.
		String[] strs = getResources().getStringArray(resId);
		return strs[status];
	}

	/** 获取SDK版本名. */
	private String getSdkVersionName(int SdkVersion) {
		// Maps API levels 1 to 19 to their release names, for example 15 becomes "4.0.3"; any
		// other level keeps this fixed default label.
		String SdkVersionName = "通用";
		if (SdkVersion == 1) {
			SdkVersionName = "1.0";
		} else if (SdkVersion == 2) {
			SdkVersionName = "1.1";
		} else if (SdkVersion == 3) {
			SdkVersionName = "1.5";
		} else if (SdkVersion == 4) {
			SdkVersionName = "1.6";
		} else if (SdkVersion == 5) {
			SdkVersionName = "2.0";
		} else if (SdkVersion == 6) {
			SdkVersionName = "2.0.1";
		} else if (SdkVersion == 7) {
			SdkVersionName = "2.1";
		} else if (SdkVersion == 8) {
			SdkVersionName = "2.2";
		} else if (SdkVersion == 9) {
			SdkVersionName = "2.3";
		} else if (SdkVersion == 10) {
			SdkVersionName = "2.3.3";
		} else if (SdkVersion == 11) {
			SdkVersionName = "3.0";
		} else if (SdkVersion == 12) {
			SdkVersionName = "3.1";
		} else if (SdkVersion == 13) {
			SdkVersionName = "3.2";
		} else if (SdkVersion == 14) {
			SdkVersionName = "4.0";
		} else if (SdkVersion == 15) {
			SdkVersionName = "4.0.3";
		} else if (SdkVersion == 16) {
			SdkVersionName = "4.1";
		} else if (SdkVersion == 17) {
			SdkVersionName = "4.2";
		} else if (SdkVersion == 18) {
			SdkVersionName = "4.3";
		} else if (SdkVersion == 19) {
			SdkVersionName = "4.4";
		}
		return SdkVersionName;
	}
}
