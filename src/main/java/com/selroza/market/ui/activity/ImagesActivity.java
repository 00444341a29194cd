/*
 * Shows a swipeable pager of images whose URLs arrive as one pipe-separated string extra, starting
 * at the page given by the position extra. A radio group holds one button per URL and acts as a
 * page indicator. It is built with the starting button checked, and the page-change listener
 * checks the button matching each newly selected page. Data is read before views are built because
 * both the indicator and the adapter use the parsed URLs.
 */
package com.selroza.market.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.selroza.market.R;
import com.selroza.market.ui.adapter.BigImageAdapter;
import com.selroza.market.ui.widget.MyViewPager;
import com.selroza.market.util.ui.activity.BaseActivity;

public class ImagesActivity extends BaseActivity
{

	public static final String EXTRA_POSITION = "extra_position";
	public static final String EXTRA_URLS = "extra_urls";

	private MyViewPager mMyViewPager;

	private String[] mUrls = new String[0];

	private int mPosition;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_images);
		initDatas();
		initViews();
	}

	private void initDatas()
	{
		mPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
		// split takes a regex, so the pipe is escaped; "a|b|c" gives three URLs and three
		// indicator buttons.
		mUrls = getIntent().getStringExtra(EXTRA_URLS).split("\\|");
	}

	private void initViews()
	{
		initRadioGroup();
		mMyViewPager = (MyViewPager) findViewById(R.id.vp);
		mMyViewPager.setCannotY(true);
		BigImageAdapter adapter = new BigImageAdapter(mBaseActivity);
		adapter.setUrls(mUrls);
		mMyViewPager.setAdapter(adapter);
		mMyViewPager.setOnPageChangeListener(mOnPageChangeListener);
		mMyViewPager.setCurrentItem(mPosition);
	}

	private void initRadioGroup()
	{
		RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
		// Clearing first leaves exactly one button per URL, so child index i lines up with pager
		// page i in onPageSelected.
		rg.removeAllViews();
		for (int i = 0; i < mUrls.length; i++)
		{
			RadioButton rb = (RadioButton) mLayoutInflater.inflate(R.layout.item_radiobutton, null);
			rg.addView(rb);
			if (mPosition == i)
			{
				rb.setChecked(true);
			}
		}
	}

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener()
	{
		@Override
		public void onPageSelected(int position)
		{
			RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
			RadioButton rb = (RadioButton) rg.getChildAt(position);
			rb.setChecked(true);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2)
		{
		}

		@Override
		public void onPageScrollStateChanged(int arg0)
		{
		}
	};

}
