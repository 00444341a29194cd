/*
 * Offers one button per download type of a single app, using the strings from getDownloadTypes,
 * which are read once in the constructor. The first getDownloadTypeSize positions open
 * DownloadTypeActivity with that type's URL and the app. Later positions build a DownloadEntity
 * from the app's fields and queue it through GlobalManager.addDownload. Either choice then
 * finishes the hosting activity.
 */
package com.selroza.market.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.activity.DownloadTypeActivity;

public class DTCheckAdapter extends BaseAdapter {
	private Activity mContext;
	private LayoutInflater mInflater;
	private AppEntity mAppEntity;

	private String[] mTypesStr;

	public DTCheckAdapter(Activity context, AppEntity appEntity) {
		mContext = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAppEntity = appEntity;
		// Captured once, so later changes to the entity's types are not reflected in getCount.
		mTypesStr = mAppEntity.getDownloadTypes();
	}

	@Override
	public int getCount() {
		return mTypesStr.length;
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

		if (convertView == null) {
			final ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_dt_check, null);

			holder.btnDownload = (Button) convertView.findViewById(R.id.btn);

			convertView.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) convertView.getTag();

		final String name = mTypesStr[position];

		holder.btnDownload.setText(name);
		holder.btnDownload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Positions at or past getDownloadTypeSize index file links or data by their
				// offset. For example, with 2 types, position 3 uses index 3 - 2 = 1.
				if (position >= mAppEntity.getDownloadTypeSize()) {
					DownloadEntity download = new DownloadEntity();
					download.setAppId(mAppEntity.getAppId());
					download.setIcon(mAppEntity.getIcon());
					// Title and version are joined with no separator.
					download.setTitle(mAppEntity.getTitle()
							+ mAppEntity.getVersion());
					download.setSize(mAppEntity.getSize());
					// With a positive data size, a random link is paired with the file data at the
					// offset. Otherwise the link comes from the offset and the file data stays
					// empty.
					if (mAppEntity.getDataSize() > 0) {
						download.setFileLink(mAppEntity.getFileLinkRandom());
						download.setFileData(mAppEntity
								.getFileData(position
										- mAppEntity
												.getDownloadTypeSize()));
					} else {
						download.setFileLink(mAppEntity.getFileLink(position
								- mAppEntity.getDownloadTypeSize()));
						download.setFileData("");
					}
					download.setDataSize(mAppEntity.getDataSize());
					download.setCN(mAppEntity.getCN());
					download.setClassId(mAppEntity.getClassId());
					download.setVersionCode(mAppEntity.getVersionCode());
					download.setClassesId(mAppEntity.getClassesId());
					download.setPackageName(mAppEntity.getPackageName());
					download.setTimestamp(System.currentTimeMillis());
					GlobalManager.addDownload(mContext, download);
				} else {
					Intent intent = new Intent(mContext,
							DownloadTypeActivity.class);
					intent.putExtra("extra_url",
							mAppEntity.getDownloadUrl(position));
					// Passing the entity as an extra requires AppEntity to be Serializable or
					// Parcelable.
					intent.putExtra("extra_app", mAppEntity);
					mContext.startActivity(intent);
				}

				// Runs after either branch, so this activity closes whether a download was queued
				// or a type page was opened.
				mContext.finish();
			}
		});

		return convertView;
	}

	public static class ViewHolder {
		public Button btnDownload;
	}
}
