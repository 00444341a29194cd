/*
 * Shows the splash screen with a loading animation. After a 2000 ms delayed message 1, it opens
 * HomeActivity and finishes. onDestroy removes the pending message, so a splash closed early does
 * not start the home screen.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selroza.market.R;
import com.selroza.market.util.ui.activity.BaseActivity;

/**
 * 启动页
 */
public class SplashActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_splash);
		initViews();
		mHandler.sendEmptyMessageDelayed(1, 2000);
	}

	private void initViews() {
		ImageView iv = (ImageView) findViewById(R.id.iv_loading);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
				R.anim.loading_anim);
		iv.startAnimation(hyperspaceJumpAnimation);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing message 1 stops the delayed launch if the activity is destroyed before the 2000
		// ms pass.
		mHandler.removeMessages(1);
	}
	
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
}
