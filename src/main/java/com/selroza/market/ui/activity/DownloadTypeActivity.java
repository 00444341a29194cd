/*
 * Hosts a web page for an app's download source and turns the first matching file download started
 * from it into a queued download. onCreate reads the target URL and AppEntity from the intent,
 * then loads the URL in a WebView whose client keeps every navigation inside the view and shows a
 * prompt once, when a page first finishes. The download listener compares each offered file
 * against the AppEntity by name or by size. On a match it builds a DownloadEntity, hands it to
 * GlobalManager and closes the screen.
 */
package com.selroza.market.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.ui.activity.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DownloadTypeActivity extends BaseActivity {
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_APP = "extra_app";
	private String mUrl;
	private AppEntity mAppEntity;
	/**
	 * Set after the first finished page, so the prompt toast appears once per activity instance
	 * and not again on later redirects or links.
	 */
	private boolean mNotFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_type);
		initDatas();
		initViews();
	}

	private void initDatas() {
		mUrl = getIntent().getStringExtra(EXTRA_URL);
		mAppEntity = (AppEntity) getIntent().getSerializableExtra(EXTRA_APP);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		View v = findViewById(R.id.btn_back);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(mWebViewClient);
		wv.setDownloadListener(mDownloadListener);
		wv.loadUrl(mUrl);
		// The loading view is dismissed in onPageFinished, so it covers the page until its first
		// load completes.
		showLoadingView();
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			// Returning true after loading the URL into this same view keeps navigation inside the
			// WebView instead of handing it to another app.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!mNotFirst) {
				// The prompt is chosen by whether the original URL contains a fixed substring, not
				// by the URL of the page that just finished.
				if (mUrl.contains("baidu")) {
					NormalUtil.showToast(DownloadTypeActivity.this,
							R.string.baidu_prompt);
				} else {
					NormalUtil.showToast(DownloadTypeActivity.this,
							R.string.other_prompt);
				}
				mNotFirst = true;
			}
			super.onPageFinished(view, url);
			dismissLoadingView();
		}
	};

	private DownloadListener mDownloadListener = new DownloadListener() {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// A reply without a content-disposition header is matched by its size alone
			String disposition = contentDisposition == null ? "" : contentDisposition;
			try {
				disposition = URLDecoder.decode(disposition,
						"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			// When neither test passes, nothing is queued and the page stays open, so the user can
			// try another link.
			boolean downLoad = false;
			// Accept the file by name, or by a size within 5% of the expected one
			if (disposition.contains(mAppEntity.getFileName())) {
				downLoad = true;
			} else if (contentLength > (mAppEntity.getNetSize() * 1024L
					* 0.95)
					&& contentLength < (mAppEntity.getNetSize() * 1024L * 1.05)) {
				downLoad = true;
			}
			if (downLoad) {
				DownloadEntity download = new DownloadEntity();
				download.setAppId(mAppEntity.getAppId());
				download.setIcon(mAppEntity.getIcon());
				download.setTitle(mAppEntity.getTitle() + mAppEntity.getVersion());
				download.setSize(mAppEntity.getSize());
				// With a positive data size, the page's URL is kept as the file data and the file
				// link comes from the entity; FavActivity shows the zip status label for downloads
				// whose file data is non-empty.
				if (mAppEntity.getDataSize() > 0) {
					download.setFileLink(mAppEntity.getFileLinkRandom());
					download.setFileData(url);
				} else {
					download.setFileLink(url);
					download.setFileData("");
				}
				download.setDataSize(mAppEntity.getDataSize());
				download.setCN(mAppEntity.getCN());
				download.setClassId(mAppEntity.getClassId());
				download.setVersionCode(mAppEntity.getVersionCode());
				download.setClassesId(mAppEntity.getClassesId());
				download.setPackageName(mAppEntity.getPackageName());
				download.setTimestamp(System.currentTimeMillis());
				GlobalManager.addDownload(mBaseActivity, download);
				finish();
			}
		}
	};
}
