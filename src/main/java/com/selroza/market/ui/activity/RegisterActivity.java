/*
 * Reuses WebActivity's screen, but takes its title and URL from fixed resources instead of from
 * the launching intent's extras.
 */
package com.selroza.market.ui.activity;

import com.selroza.market.R;
import com.selroza.market.constants.Constants;

/**
 * 注册：用户站的注册页
 */
public class RegisterActivity extends WebActivity {

	@Override
	protected void initDatas() {
		mTitle = getString(R.string.register_title);
		mUrl = Constants.URL_REGISTER;
	}
}
