/*
 * Pages through full-size images, one page per URL in mUrls. instantiateItem inflates a page and
 * registers its image view and progress bar with the activity. It ties the progress bar to the
 * page's URL, starts the image request and adds the page to the container. destroyItem removes the
 * page and unregisters the same two views. The page view itself is the key object, and tapping any
 * page finishes the activity.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selroza.market.R;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.downloads.FileTask;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;
import com.selroza.market.util.ui.widget.DynamicProgressBar;

public class BigImageAdapter extends PagerAdapter {
	private BaseActivity mBaseActivity;
	private String[] mUrls = new String[0];

	public BigImageAdapter(BaseActivity baseActivity) {
		mBaseActivity = baseActivity;
	}

	public void setUrls(String[] urls) {
		mUrls = urls;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mUrls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view as its key, so identity is the match.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);
		final DynamicImageView div = (DynamicImageView) v.findViewById(R.id.div);
		// Balances the addBroadcastView calls made in instantiateItem for this page's two views.
		mBaseActivity.removeBroadcactView(div);
		final DynamicProgressBar dpb = (DynamicProgressBar) v.findViewById(R.id.dpb);
		mBaseActivity.removeBroadcactView(dpb);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		LayoutInflater inflater = (LayoutInflater) mBaseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.item_big_img, null);

		final DynamicImageView div = (DynamicImageView) v
				.findViewById(R.id.div);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBaseActivity.finish();
			}
		});
		div.setShowType(FileTask.ShowType.BAR);
		div.setRotate(true);
		mBaseActivity.addBroadcastView(div);
		// Bounds the decoded image at twice the screen size, so a 720x1280 screen gives 1440x2560.
		div.setThumbnailWidth(NormalUtil.getScreenWidth(mBaseActivity) * 2);
		div.setThumbnailHeight(NormalUtil.getScreenHeight(mBaseActivity) * 2);

		final DynamicProgressBar dpb = (DynamicProgressBar) v
				.findViewById(R.id.dpb);
		mBaseActivity.addBroadcastView(dpb);
		// The progress bar is tagged with the same URL the image view requests below.
		dpb.setImageTag(mUrls[position]);
		div.requestImage(mUrls[position]);

		container.addView(v);
		return v;
	}
}
