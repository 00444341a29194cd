/*
 * Binds installed-app rows showing a check box, icon, title, version and size, plus a panel that
 * can be expanded. getView reuses rows through a ViewHolder kept in the view tag and rebinds every
 * listener on each call, so handlers always act on the row's current item. Check and detail events
 * go to an optional CheckListener, while uninstall and launch start system intents directly. Check
 * and expand state are stored on the AppEntity itself, so they survive row recycling.
 */
package com.selroza.market.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.manager.AiquUtil;

import java.util.ArrayList;
import java.util.List;

public class AmInstalledAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private CheckListener mCheckListener;
	/**
	 * Starts empty so no rows show until setApps; the adapter keeps the caller's list itself, and
	 * it must not be null because getCount calls size on it.
	 */
	private List<AppEntity> mApps = new ArrayList<AppEntity>();

	public AmInstalledAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setApps(List<AppEntity> apps) {
		mApps = apps;
		notifyDataSetChanged();
	}

	public void setCheckListener(CheckListener checkListener) {
		mCheckListener = checkListener;
	}

	@Override
	public int getCount() {
		return mApps.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a fresh row is inflated and has its child views looked up; a recycled convertView
		// already carries its ViewHolder in the tag.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();

			convertView = mLayoutInflater.inflate(R.layout.item_am_installed, null);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.ivPhoto = (ImageView) convertView.findViewById(R.id.iv_photo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvVersion = (TextView) convertView.findViewById(R.id.tv_version);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.llOperation = (LinearLayout) convertView.findViewById(R.id.ll_operation);
			holder.llExpand = (LinearLayout) convertView.findViewById(R.id.ll_expand);
			holder.btnDetail = (Button) convertView.findViewById(R.id.btn_detail);
			holder.btnLaunch = (Button) convertView.findViewById(R.id.btn_launch);
			holder.rlCenter = (RelativeLayout) convertView.findViewById(R.id.rl_center);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		final AppEntity item = mApps.get(position);

		holder.ivPhoto.setImageDrawable(item.getIconDrawable());
		holder.tvTitle.setText(item.getTitle());
		holder.tvVersion.setText(item.getOldVersion());
		holder.tvSize.setText(AiquUtil.getSize(item.getSize()));
		// Visibility is set both ways because a recycled row may still show the previous item's
		// expanded panel.
		holder.llExpand.setVisibility(item.isExpand() ? View.VISIBLE : View.GONE);
		holder.ivDelete.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);


		holder.ivDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the flag on the entity and redraws only this icon instead of the whole
				// list, then notifies the listener if one is set.
				item.setChecked(!item.isChecked());
				ImageView iv = (ImageView) v;
				iv.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
				if (mCheckListener != null) {
					mCheckListener.onCheckDelete();
				}
			}
		});

		holder.llOperation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "package:" scheme plus the package name forms the URI that ACTION_DELETE
				// takes, which opens the system uninstall prompt for that app.
				Uri packageURI = Uri.parse("package:" + item.getPackageName());
				Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
				mContext.startActivity(uninstallIntent);
			}
		});

		holder.rlCenter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A full refresh is required because llExpand visibility is applied only inside
				// getView.
				item.setExpand(!item.isExpand());
				notifyDataSetChanged();
			}
		});

		holder.btnDetail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Detail handling is left entirely to the listener; with none set, the button does
				// nothing.
				if (mCheckListener != null) {
					mCheckListener.onClickDetail(item);
				}
			}
		});

		holder.btnLaunch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PackageManager packageManager = mContext.getPackageManager();
				Intent intent = packageManager.getLaunchIntentForPackage(item.getPackageName());
				// Packages without a launcher activity have no launch intent
				if (intent != null) {
					mContext.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	/**
	 * Holds the row's child views so a recycled row is rebound without repeating findViewById.
	 */
	public static class ViewHolder {
		public ImageView ivDelete;
		public ImageView ivPhoto;
		public TextView tvTitle;
		public TextView tvVersion;
		public TextView tvSize;
		public LinearLayout llOperation;
		public LinearLayout llExpand;
		public Button btnDetail;
		public Button btnLaunch;
		public RelativeLayout rlCenter;
	}

	/**
	 * onCheckDelete fires after every check-box toggle; onClickDetail receives the row's entity
	 * when its detail button is tapped.
	 */
	public interface CheckListener {

		public void onCheckDelete();

		public void onClickDetail(AppEntity app);
	}
}
