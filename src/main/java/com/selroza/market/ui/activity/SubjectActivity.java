/*
 * Shows subject lists in three tabs: a RadioGroup and a ViewPager kept in step with each other.
 * Each page is a view inflated from item_p2rlv and driven by the new, hot and more subject
 * managers. Every HTTP response the base class passes to broadcastHttp is forwarded to all three
 * managers. Message 1 starts a once-per-second refresh of the downloading-task badge.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.adapter.HomePagerAdapter;
import com.selroza.market.ui.manager.HotSubjectManager;
import com.selroza.market.ui.manager.MoreSubjectManager;
import com.selroza.market.ui.manager.NewSubjectManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 专题列表
 *
 */
public class SubjectActivity extends BaseActivity {
	
	private ViewPager mViewPager;
	private NewSubjectManager mNewSubjectManager;
	private HotSubjectManager mHotSubjectManager;
	private MoreSubjectManager mMoreSubjectManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject);
		initViews();
		// This first message 1 starts the self-repeating badge refresh in handleMessage.
		mHandler.sendEmptyMessage(1);
	}
	
	private void initViews() {
		View v = findViewById(R.id.ll_pre);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_download);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_search);
		v.setOnClickListener(mOnClickListener);
		
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
		rg.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		List<View> lists = new ArrayList<View>();
		 
		// One page is inflated for each radio child. The three manager lines below need at least
		// three children, or lists.get throws.
		for (int i = 0; i < rg.getChildCount(); i++) {
			View p2rlv = mLayoutInflater.inflate(R.layout.item_p2rlv, null);
			lists.add(p2rlv);
		}
		
		mNewSubjectManager = new NewSubjectManager(this, lists.get(0));
		mHotSubjectManager = new HotSubjectManager(this, lists.get(1));
		mMoreSubjectManager = new MoreSubjectManager(this, lists.get(2));
		
		// Pages are in the same order as the radio buttons, so an index in one is the same index
		// in the other.
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mViewPager.setOnPageChangeListener(mOnPageChangeListener);
		HomePagerAdapter adapter = new HomePagerAdapter(lists);
		mViewPager.setAdapter(adapter);
		
		((RadioButton) rg.getChildAt(0)).setChecked(true);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(1);
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// 刷新下载中任务数，每秒一次
			TextView tv = (TextView) findViewById(R.id.tv_download_count);
			int count = GlobalManager.getDownloadingCount(mBaseActivity);
			// INVISIBLE rather than GONE, so the badge keeps its space when hidden.
			tv.setVisibility((count > 0) ? View.VISIBLE : View.INVISIBLE);
			tv.setText(String.valueOf(count));
			
			// Removing any pending message 1 before rescheduling keeps only one refresh pending at
			// a time. onDestroy removes it to end the cycle.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000L);
			
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void broadcastHttp(HttpResponse response) {
		// All three managers receive every response, in the order new, hot, more.
		mNewSubjectManager.broadcastHttp(response);
		mHotSubjectManager.broadcastHttp(response);
		mMoreSubjectManager.broadcastHttp(response);
	}
	
	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		// Swiping checks the matching radio button, and checking a button moves the pager in the
		// listener below. Once both show the same index, neither changes again.
		public void onPageSelected(int position) {
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			((RadioButton) rg.getChildAt(position)).setChecked(true);
			
			// checked() is called only for positions 0 to 2; any other position just updates the
			// radio button.
			switch(position) {
			case 0:
				
				mNewSubjectManager.checked();
				
				break;
			case 1:
				
				mHotSubjectManager.checked();
				
				break;
			case 2:
				
				mMoreSubjectManager.checked();
				
				break;
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}
	};
	
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the group with id rg is handled. The loop finds the index of the checked child
			// and moves the pager to that page.
			switch (group.getId()) {
			case R.id.rg:
				for (int i = 0; i < group.getChildCount(); i++) {
					if (group.getChildAt(i).getId() == checkedId) {
						mViewPager.setCurrentItem(i);
					}
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_pre:
				
				finish();
				
				break;
			case R.id.btn_download:
				
				Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
				startActivity(intent);
				
				break;
			case R.id.btn_search:
				
				intent = new Intent(mBaseActivity, SearchActivity.class);
				startActivity(intent);
				
				break;
			}
		}
	};
	
}
