/*
 * Lists comments with their avatar, rank, time, star rating, source, content and count. Under each
 * comment it rebuilds a block of reply rows on every bind. When getReplySurplus is positive, it
 * adds a line that opens ReplyActivity for that comment. Taps on the count area and on the whole
 * row go to an optional OnCommentOperationListener. Avatar image views, including those of
 * replies, are registered with the activity through addBroadcastView before their image is
 * requested.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.CommentEntity;
import com.selroza.market.data.entity.ReplyEntity;
import com.selroza.market.ui.activity.ReplyActivity;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
	private BaseActivity mBaseActivity;
	private List<CommentEntity> mComments = new ArrayList<CommentEntity>();
	private LayoutInflater mLayoutInflater;

	/**
	 * Optional; while it is null, both the count tap and the row tap do nothing.
	 */
	private OnCommentOperationListener mOnCommentOperationListener;

	public CommentAdapter(BaseActivity baseActivity) {
		mBaseActivity = baseActivity;
		mLayoutInflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOnCommentOperationListener(
			OnCommentOperationListener onCommentOperationListener) {
		mOnCommentOperationListener = onCommentOperationListener;
	}

	/**
	 * Expects a non-null list, since getCount and getView read it directly.
	 */
	public void setComments(List<CommentEntity> comments) {
		mComments = comments;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mComments.size();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			final ViewHolder holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.item_comment, null);

			holder.div = (DynamicImageView) convertView.findViewById(R.id.div);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tvRank = (TextView) convertView.findViewById(R.id.tv_rank);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			holder.ivStar = (ImageView) convertView.findViewById(R.id.iv_star);
			holder.tvContent = (TextView) convertView
					.findViewById(R.id.tv_content);
			holder.tvFrom = (TextView) convertView.findViewById(R.id.tv_from);
			holder.tvZanCount = (TextView) convertView
					.findViewById(R.id.tv_zan_count);
			holder.llReply = (LinearLayout) convertView
					.findViewById(R.id.ll_reply);
			holder.rlZan = (RelativeLayout) convertView
					.findViewById(R.id.rl_zan);
			holder.ivZan = (ImageView) convertView.findViewById(R.id.iv_zan);

			convertView.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();

		final CommentEntity item = mComments.get(position);

		mBaseActivity.addBroadcastView(holder.div);
		// An empty icon clears the image instead of requesting one. A recycled row would otherwise
		// keep showing the previous commenter's avatar.
		if (StringUtil.isEmpty(item.getIcon())) {
			holder.div.setImageBitmapNull();
		} else {
			holder.div.requestImage(item.getIcon());
		}
		holder.tvName.setText(item.getNickname());
		holder.tvRank.setText(item.getRank());
		holder.tvTime.setText(item.getPostDate());
		holder.ivStar.setBackgroundResource(getStarImageResid(item.getStar()));

		List<ReplyEntity> replys = item.getReplys();
		// Recycled rows still hold the previous comment's reply views. Without clearing them,
		// replies would pile up across binds.
		holder.llReply.removeAllViews();
		holder.llReply.setVisibility(replys.size() > 0 ? View.VISIBLE
				: View.GONE);
		// Each reply row is freshly inflated, not recycled. Its avatar follows the same empty-icon
		// rule as the comment's.
		for (ReplyEntity replyEntity : replys) {
			View v = mLayoutInflater.inflate(R.layout.item_reply, null);

			final DynamicImageView div = (DynamicImageView) v
					.findViewById(R.id.div);
			mBaseActivity.addBroadcastView(div);
			if (StringUtil.isEmpty(replyEntity.getIcon())) {
				div.setImageBitmapNull();
			} else {
				div.requestImage(replyEntity.getIcon());
			}

			TextView tvName = (TextView) v.findViewById(R.id.tv_name);
			tvName.setText(replyEntity.getNickname());
			TextView tvTime = (TextView) v.findViewById(R.id.tv_time);
			tvTime.setText(replyEntity.getPostDate());
			TextView tvContent = (TextView) v.findViewById(R.id.tv_content);
			tvContent.setText(replyEntity.getContent());

			// Each reply gets a bottom margin of R.dimen.size10, converted to pixels for this
			// display.
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			int size = mBaseActivity.getResources().getDimensionPixelSize(
					R.dimen.size10);
			lp.bottomMargin = size;
			holder.llReply.addView(v, lp);
		}

		// Only a positive surplus adds the "more replies" line. It shows the count through
		// R.string.reply_count and opens ReplyActivity with the comment as "extra_comment". That
		// extra requires CommentEntity to be Serializable or Parcelable.
		if (item.getReplySurplus() > 0) {
			int size = mBaseActivity.getResources().getDimensionPixelSize(
					R.dimen.size10);
			TextView tv = new TextView(mBaseActivity);
			tv.setBackgroundResource(R.drawable.bg_reply);
			tv.setTextColor(mBaseActivity.getResources()
					.getColor(R.color.black));
			// With no unit given, setTextSize uses scaled pixels, so this is 12sp.
			tv.setTextSize(12);
			tv.setGravity(Gravity.CENTER);
			tv.setText(mBaseActivity.getString(R.string.reply_count, item.getReplySurplus() + ""));
			tv.setPadding(0, size, 0, size);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mBaseActivity, ReplyActivity.class);
					intent.putExtra("extra_comment", item);
					mBaseActivity.startActivity(intent);
				}
			});
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = size;
			holder.llReply.addView(tv, lp);
		}

		holder.tvContent.setText(item.getContent());

		holder.tvFrom.setText(mBaseActivity.getString(R.string.detail_comment_form, item.getComeFrom()));
		holder.tvZanCount.setText(item.getGood() + "");
		// Text turns white once the user has given this comment a count tap, and black otherwise.
		holder.tvZanCount.setTextColor(mBaseActivity.getResources().getColor(
				item.isHasZan() ? R.color.white : R.color.black));

		// Disabling the area after a tap means the listener below no longer fires, so a comment
		// cannot be counted twice from this row.
		holder.rlZan.setEnabled(!item.isHasZan());
		holder.ivZan.setEnabled(!item.isHasZan());

		holder.rlZan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCommentOperationListener != null) {
					mOnCommentOperationListener.onCommentZan(item);
				}
			}
		});

		// A click listener on the whole row makes it clickable and sends the tap as a reply
		// request.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnCommentOperationListener != null) {
					mOnCommentOperationListener.onCommentReply(item);
				}
			}
		});

		return convertView;
	}

	public static class ViewHolder {
		public DynamicImageView div;
		public TextView tvName;
		public TextView tvRank;
		public TextView tvTime;
		public ImageView ivStar;
		public TextView tvContent;
		public TextView tvFrom;
		public TextView tvZanCount;
		public ImageView ivZan;

		public LinearLayout llReply;

		public RelativeLayout rlZan;
	}

	/**
	 * Callbacks for the two per-comment actions. The adapter passes the bound CommentEntity to
	 * each.
	 */
	public interface OnCommentOperationListener {
		public void onCommentZan(CommentEntity comment);

		public void onCommentReply(CommentEntity comment);
	}

	/**
	 * Values 1 to 4 map to their own drawable, and any other value falls through to ic_star_5. For
	 * example, 0, -1 and 7 all show ic_star_5.
	 */
	private int getStarImageResid(int star) {
		return star == 1 ? R.drawable.ic_star_1 : star == 2 ? R.drawable.ic_star_2
				: star == 3 ? R.drawable.ic_star_3 : star == 4 ? R.drawable.ic_star_4
						: R.drawable.ic_star_5;
	}
}
