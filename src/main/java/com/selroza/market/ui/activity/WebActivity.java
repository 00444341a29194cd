/*
 * Shows one web page under a title bar whose back button closes the screen. onCreate fills mTitle
 * and mUrl through initDatas, which subclasses may override, and only then builds the views that
 * read them. A loading indicator is shown once the first load starts and is dismissed by the
 * client when a page finishes.
 */
package com.selroza.market.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.util.ui.activity.BaseActivity;

/**
 * 网页：标题栏显示extra_title，WebView打开extra_url，链接在本页内打开。
 * Following a logout link ends the screen with RESULT_OK (HomeActivity reads it as a logout);
 * any other way out ends it without a result.
 */
public class WebActivity extends BaseActivity {
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_URL = "extra_url";
	protected String mTitle;
	protected String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		// Must come before initViews, because initViews passes mTitle to the title view and mUrl
		// to loadUrl.
		initDatas();
		initViews();
	}

	protected void initDatas() {
		mTitle = getIntent().getStringExtra(EXTRA_TITLE);
		mUrl = getIntent().getStringExtra(EXTRA_URL);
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
		TextView tv = (TextView) findViewById(R.id.tv_title);
		tv.setText(mTitle);
		WebView wv = (WebView) findViewById(R.id.wv);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(mWebViewClient);
		wv.loadUrl(mUrl);
		// Shown after loadUrl returns; the client's onPageFinished is the only place that
		// dismisses it.
		showLoadingView();
	}

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// 退出登录
			if (url.toLowerCase().contains("logout")) {
				setResult(RESULT_OK);
				finish();
				return true;
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Nothing checks whether the indicator is still showing, so this runs on every
			// finished page, including pages reached through links.
			dismissLoadingView();
		}
	};
}
