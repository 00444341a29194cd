/*
 * Shows the AppEntity passed under "extra_app" as a list through DTCheckAdapter. A click on the
 * close icon or the rl view finishes the screen, and ll has the same listener but no case in the
 * switch.
 */
package com.selroza.market.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.ui.adapter.DTCheckAdapter;
import com.selroza.market.util.ui.activity.BaseActivity;

public class DTCheckActivity extends BaseActivity{

	private AppEntity mAppEntity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dt_check);
		// The extra is cast to AppEntity and handed to the adapter in initViews, which must run
		// after this line.
		mAppEntity = (AppEntity) getIntent().getSerializableExtra("extra_app");
		initViews();
	};
	
	private void initViews(){
		View v;
		v = findViewById(R.id.iv_close);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.rl);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.ll);
		v.setOnClickListener(mOnClickListener);
		
		ListView lv = (ListView) findViewById(R.id.lv);
		DTCheckAdapter adapter = new DTCheckAdapter(this, mAppEntity);
		lv.setAdapter(adapter);
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rl:
					finish();
					break;
				case R.id.iv_close:
					finish();
					break;
			}
		}
	};
}
