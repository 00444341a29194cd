/*
 * Shows app categories two per row. setAppTypes swaps in a new list and asks the view to redraw,
 * getCount turns the entry count into a row count, and getView binds entries 2*position and
 * 2*position+1 to the left and right halves of a row. Each half registers its image view with
 * HomeActivity via addBroadcastView, requests the category icon, and sends taps to
 * HomeActivity.appTypeCheck. ViewHolder keeps the looked-up child views on the row's tag, so
 * recycled rows skip findViewById.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppTypeEntity;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class AppTypeAdapter extends BaseAdapter {
	private List<AppTypeEntity> mAppTypes = new ArrayList<AppTypeEntity>();
	private HomeActivity mHomeActivity;
	private LayoutInflater mInflater;

	public AppTypeAdapter(HomeActivity homeActivity) {
		mHomeActivity = homeActivity;
		mInflater = (LayoutInflater) homeActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the given list itself, so it must not be null because getCount reads its size.
	 */
	public void setAppTypes(List<AppTypeEntity> appTypes) {
		mAppTypes = appTypes;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Two entries fit in one row, so this is the size halved and rounded up: 5 types give 5/2
		// + 5%2 = 2 + 1 = 3 rows, 4 give 2, and an empty list gives 0.
		return mAppTypes.size() / 2 + mAppTypes.size() % 2;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		// Inflates and looks up the child views only for a brand-new row. A recycled convertView
		// already carries its holder in the tag set below.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_app_type, null);

			holder.ll1 = (LinearLayout) convertView.findViewById(R.id.ll1);
			holder.div1 = (DynamicImageView) convertView
					.findViewById(R.id.div_photo1);
			holder.tvTitle1 = (TextView) convertView
					.findViewById(R.id.tv_title1);
			holder.tvCount1 = (TextView) convertView
					.findViewById(R.id.tv_count1);

			holder.ll2 = (LinearLayout) convertView.findViewById(R.id.ll2);
			holder.div2 = (DynamicImageView) convertView
					.findViewById(R.id.div_photo2);
			holder.tvTitle2 = (TextView) convertView
					.findViewById(R.id.tv_title2);
			holder.tvCount2 = (TextView) convertView
					.findViewById(R.id.tv_count2);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();

		// The left entry always exists because getCount rounds up, which keeps 2*position below
		// the size.
		final AppTypeEntity item1 = mAppTypes.get(position * 2);

		mHomeActivity.addBroadcastView(holder.div1);
		holder.div1.requestImage(item1.getIcon());

		holder.tvTitle1.setText(item1.getTypeName());

		// Appending to a string literal turns the count into text. This makes setText show the
		// number instead of reading an int as a resource id.
		holder.tvCount1.setText(item1.getAppSum() + "");

		holder.ll1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mHomeActivity.appTypeCheck(item1);
			}
		});

		// The right slot is empty only in the last row of an odd-sized list. For example, with 5
		// types and position 2, 2*2+1 = 5 <= 5. INVISIBLE keeps the slot's space in the layout.
		if (mAppTypes.size() <= position * 2 + 1) {
			holder.ll2.setVisibility(View.INVISIBLE);
		} else {
			// Visibility is set again here because a recycled row may have been hidden as a short
			// last row.
			holder.ll2.setVisibility(View.VISIBLE);
			final AppTypeEntity item2 = mAppTypes.get(position * 2 + 1);

			mHomeActivity.addBroadcastView(holder.div2);
			holder.div2.requestImage(item2.getIcon());

			holder.tvTitle2.setText(item2.getTypeName());

			holder.tvCount2.setText(item2.getAppSum() + "");

			holder.ll2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mHomeActivity.appTypeCheck(item2);
				}
			});
		}

		return convertView;
	}

	public static class ViewHolder {
		public LinearLayout ll1;
		public DynamicImageView div1;
		public TextView tvTitle1;
		public TextView tvCount1;

		public LinearLayout ll2;
		public DynamicImageView div2;
		public TextView tvTitle2;
		public TextView tvCount2;
	}
}
