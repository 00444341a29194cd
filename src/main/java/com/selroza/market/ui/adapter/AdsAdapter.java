/*
 * Feeds a ViewPager with ad pages built from AppEntity items, each showing the entry's image and
 * title and opening a detail screen when tapped. instantiateItem inflates a page, registers its
 * DynamicImageView with the HomeActivity and adds the page to the container. destroyItem removes
 * the page and unregisters the same image view, so each registration is paired with a removal.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.SubjectEntity;
import com.selroza.market.ui.activity.AppDetailActivity;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.ui.activity.SubjectDetailActivity;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class AdsAdapter extends PagerAdapter {

	private HomeActivity mHomeActivity;
	private LayoutInflater mInflater;

	/**
	 * Starts empty so getCount returns 0 before setApps is called; setApps keeps the caller's list
	 * itself rather than a copy, and that list must not be null because getCount calls size on it.
	 */
	private List<AppEntity> mApps = new ArrayList<AppEntity>();

	public AdsAdapter(HomeActivity homeActivity) {
		mHomeActivity = homeActivity;
		mInflater = (LayoutInflater) homeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setApps(List<AppEntity> apps) {
		mApps = apps;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page View itself as the key object, so an identity
		// comparison is enough to match a page to its key.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);
		DynamicImageView div = (DynamicImageView) v.findViewById(R.id.div_image);
		mHomeActivity.removeBroadcactView(div);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View v = mInflater.inflate(R.layout.item_ad, null);
		DynamicImageView div = (DynamicImageView) v.findViewById(R.id.div_image);
		mHomeActivity.addBroadcastView(div);
		// Thumbnail bounds come from the screen width and height as NormalUtil reports them, and
		// they are set before the image is requested.
		div.setThumbnailWidth(NormalUtil.getScreenWidth(mHomeActivity));
		div.setThumbnailHeight(NormalUtil.getScreenHeight(mHomeActivity));
		div.requestImage(mApps.get(position).getIcon());

		div.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The entry is looked up by the captured position when the tap happens, so it
				// reflects whatever list setApps holds at that moment.
				AppEntity app = mApps.get(position);

				// Type 1 opens AppDetailActivity with the whole entity; any other type builds a
				// SubjectEntity whose album id is the entry's app id and opens
				// SubjectDetailActivity.
				if (app.getType() == 1) {
					Intent intent = new Intent(mHomeActivity, AppDetailActivity.class);
					intent.putExtra("extra_app", app);
					mHomeActivity.startActivity(intent);
				} else {
					Intent intent = new Intent(mHomeActivity, SubjectDetailActivity.class);
					SubjectEntity subject = new SubjectEntity();
					subject.setAlbumId(app.getAppId());
					intent.putExtra("extra_subject", subject);
					mHomeActivity.startActivity(intent);
				}
			}
		});

		TextView tv = (TextView) v.findViewById(R.id.tv_title);
		tv.setText(mApps.get(position).getTitle());

		container.addView(v);
		return v;
	}

}
