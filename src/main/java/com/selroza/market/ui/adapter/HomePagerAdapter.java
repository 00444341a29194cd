/*
 * Backs a pager with page views the caller has already built. instantiateItem adds the view at
 * that position to the container and returns the view itself as the page key. isViewFromObject
 * then matches that key by identity, and destroyItem removes the same view from the container.
 */
package com.selroza.market.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager over a fixed list of page views; the same instances are added again each time a page is
 * instantiated, so the callers' references to their views stay valid.
 */
public class HomePagerAdapter extends PagerAdapter {
	private List<View> mViews;

	public HomePagerAdapter(List<View> views) {
		// The caller's list is kept by reference, not copied, so later changes to it change what
		// getCount and instantiateItem see.
		mViews = views;
	}

	@Override
	public int getCount() {
		return mViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = mViews.get(position);
		container.addView(v);
		return v;
	}
}
