/*
 * Shows subject entities three to a row in a list: each adapter row stands for up to three
 * consecutive entries of the subject list. getCount turns the subject count into a row count, and
 * getView maps row position p to list indices 3p, 3p+1 and 3p+2, fills each cell that has a
 * subject and hides the rest. Each filled cell hands its image view to the activity through
 * addBroadcastView and, when tapped, opens SubjectDetailActivity with that subject as the
 * "extra_subject" extra. setSubjects swaps in a new list and makes the list redraw.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.SubjectEntity;
import com.selroza.market.ui.activity.SubjectActivity;
import com.selroza.market.ui.activity.SubjectDetailActivity;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class SubjectAdapter extends BaseAdapter {
	private SubjectActivity mSubjectActivity;
	private LayoutInflater mInflater;

	/**
	 * Starts empty so getCount returns 0 before setSubjects is called; a null list passed in later
	 * would make getCount throw.
	 */
	private List<SubjectEntity> mSubjects = new ArrayList<SubjectEntity>();

	/**
	 * Caches the views of all three cells so findViewById runs only when a row is first inflated,
	 * not on every bind of a recycled row.
	 */
	public static class ViewHolder {
		public LinearLayout llAll;
		public LinearLayout ll1;
		public DynamicImageView divPhoto1;
		public TextView tvCount1;
		public TextView tvName1;
		public LinearLayout ll2;
		public DynamicImageView divPhoto2;
		public TextView tvCount2;
		public TextView tvName2;
		public LinearLayout ll3;
		public DynamicImageView divPhoto3;
		public TextView tvCount3;
		public TextView tvName3;
	}

	public SubjectAdapter(SubjectActivity sa) {
		mSubjectActivity = sa;
		mInflater = (LayoutInflater) sa.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list reference itself, so changes the caller makes to it appear on the
	 * next redraw; notifyDataSetChanged makes the list ask getCount again and rebind its rows.
	 */
	public void setSubjects(List<SubjectEntity> sl) {
		mSubjects = sl;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Rounds up: 7 subjects give 7/3 = 2 plus 1 for the remainder, so 3 rows with the last
		// holding one subject, while 6 subjects give exactly 2 rows.
		return mSubjects.size() / 3 + (mSubjects.size() % 3 == 0 ? 0 : 1);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_subject, null);
			holder.llAll = (LinearLayout) convertView.findViewById(R.id.ll_all);
			holder.ll1 = (LinearLayout) convertView.findViewById(R.id.ll1);
			holder.divPhoto1 = (DynamicImageView) convertView
					.findViewById(R.id.div_photo1);
			holder.tvCount1 = (TextView) convertView
					.findViewById(R.id.tv_count1);
			holder.tvName1 = (TextView) convertView.findViewById(R.id.tv_name1);
			holder.ll2 = (LinearLayout) convertView.findViewById(R.id.ll2);
			holder.divPhoto2 = (DynamicImageView) convertView
					.findViewById(R.id.div_photo2);
			holder.tvCount2 = (TextView) convertView
					.findViewById(R.id.tv_count2);
			holder.tvName2 = (TextView) convertView.findViewById(R.id.tv_name2);
			holder.ll3 = (LinearLayout) convertView.findViewById(R.id.ll3);
			holder.divPhoto3 = (DynamicImageView) convertView
					.findViewById(R.id.div_photo3);
			holder.tvCount3 = (TextView) convertView
					.findViewById(R.id.tv_count3);
			holder.tvName3 = (TextView) convertView.findViewById(R.id.tv_name3);
			// The tag carries the holder with the view, so a recycled convertView skips the
			// inflate branch and reuses it.
			convertView.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();
		holder.llAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Cell photo height is a third of the screen width left after subtracting this dimension,
		// e.g. a 1080 px screen and a 90 px dimension give (1080 - 90) / 3 = 330 px.
		int photoHeight = mSubjectActivity.getResources()
				.getDimensionPixelSize(R.dimen.size66);
		int height = (NormalUtil.getScreenWidth(mSubjectActivity) - photoHeight) / 3;

		// 本行第一个专题
		final SubjectEntity item1 = mSubjects.get(position * 3);
		mSubjectActivity.addBroadcastView(holder.divPhoto1);
		// Writing the height straight into the layout params takes effect on the next layout pass,
		// which the list runs after getView returns.
		holder.divPhoto1.getLayoutParams().height = height;
		holder.divPhoto1.requestImage(item1.getIcon());
		holder.tvCount1.setText(item1.getTotal()
				+ mSubjectActivity.getString(R.string.subject_count));
		holder.tvName1.setText(item1.getTitle());
		// The listener is set again on every bind so a recycled row opens the subject it shows
		// now, captured in the final item1.
		holder.ll1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(mSubjectActivity,
						SubjectDetailActivity.class);
				// putExtra accepts the entity only because it is Serializable or Parcelable, so
				// SubjectDetailActivity gets its own copy of it.
				in.putExtra("extra_subject", item1);
				mSubjectActivity.startActivity(in);
			}
		});

		// 本行第二个专题
		if (mSubjects.size() <= position * 3 + 1) {
			// With 7 subjects, row 2 starts at index 6, so index 7 is out of range and this cell
			// is hidden; INVISIBLE keeps the cell's space in the row layout.
			holder.ll2.setVisibility(View.INVISIBLE);
		} else {
			// Must be set back to VISIBLE because a recycled row may have had this cell hidden for
			// a short last row.
			holder.ll2.setVisibility(View.VISIBLE);
			final SubjectEntity item2 = mSubjects.get(position * 3 + 1);
			mSubjectActivity.addBroadcastView(holder.divPhoto2);
			holder.divPhoto2.getLayoutParams().height = height;
			holder.divPhoto2.requestImage(item2.getIcon());
			holder.tvCount2.setText(item2.getTotal()
					+ mSubjectActivity.getString(R.string.subject_count));
			holder.tvName2.setText(item2.getTitle());
			holder.ll2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent in = new Intent(mSubjectActivity,
							SubjectDetailActivity.class);
					in.putExtra("extra_subject", item2);
					mSubjectActivity.startActivity(in);
				}
			});
		}

		// 本行第三个专题
		if (mSubjects.size() <= position * 3 + 2) {
			// For example, with 8 subjects row 2 shows indices 6 and 7, and index 8 fails this
			// check, hiding the third cell.
			holder.ll3.setVisibility(View.INVISIBLE);
		} else {
			// Reset for the same reason as the second cell: a reused row may come from a shorter
			// last row.
			holder.ll3.setVisibility(View.VISIBLE);
			final SubjectEntity item3 = mSubjects.get(position * 3 + 2);
			mSubjectActivity.addBroadcastView(holder.divPhoto3);
			holder.divPhoto3.getLayoutParams().height = height;
			holder.divPhoto3.requestImage(item3.getIcon());
			holder.tvCount3.setText(item3.getTotal()
					+ mSubjectActivity.getString(R.string.subject_count));
			holder.tvName3.setText(item3.getTitle());
			holder.ll3.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent in = new Intent(mSubjectActivity,
							SubjectDetailActivity.class);
					in.putExtra("extra_subject", item3);
					mSubjectActivity.startActivity(in);
				}
			});
		}
		return convertView;
	}
}
