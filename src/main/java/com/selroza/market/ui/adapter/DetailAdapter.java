/*
 * Passes the page list straight to HomePagerAdapter and overrides nothing, so paging, counting and
 * view reuse behave identically.
 */
package com.selroza.market.ui.adapter;

import android.view.View;

import java.util.List;

/**
 * Same pager as HomePagerAdapter, under the name the detail and app-manager screens use.
 */
public class DetailAdapter extends HomePagerAdapter {

	public DetailAdapter(List<View> views) {
		super(views);
	}
}
