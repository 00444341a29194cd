/*
 * Binds download records to list rows showing icon, title, status text, speed, size and a two-part
 * progress bar, and turns row taps into state changes. getView picks a display by the record's
 * status: downloading, paused, or anything else, which splits into unzipping, installed, or ready
 * to install. The status button's handler moves a record between these states, persists it through
 * DownloadSet, hands work to BRDownloadManager, UnzipManager or MessageService, and calls
 * notifyDataSetChanged so the row is drawn again. Speed comes from the last byte count stored on
 * the record, so each bind compares against the previous one.
 */
package com.selroza.market.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.service.MessageService;
import com.selroza.market.ui.activity.AppDetailActivity;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.CustomProgressBar;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class DownloadAdapter extends BaseAdapter {

	private BaseActivity mBaseActivity;
	private LayoutInflater mInflater;
	/**
	 * Starts empty so getCount returns 0 before setDownloads is called; setDownloads stores the
	 * caller's list itself, not a copy.
	 */
	private List<DownloadEntity> mDownloads = new ArrayList<DownloadEntity>();
	private CheckListener mCheckListener;

	public DownloadAdapter(BaseActivity baseActivity) {
		mBaseActivity = baseActivity;
		mInflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setCheckListener(CheckListener listener) {
		mCheckListener = listener;
	}

	public void setDownloads(List<DownloadEntity> downloads) {
		mDownloads = downloads;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDownloads.size();
	}

	/**
	 * Always null, and getItemId always 0; rows read mDownloads directly in getView instead.
	 */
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
		// Views are looked up once per inflated row and kept in the tag; a recycled row reuses its
		// holder and only rebinds data below.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_download, null);
			holder.ivDelete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			holder.div = (DynamicImageView) convertView
					.findViewById(R.id.div_photo);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.tvStatus = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.tvSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.ivStatus = (ImageView) convertView
					.findViewById(R.id.iv_status);
			holder.tvNextStatus = (TextView) convertView
					.findViewById(R.id.tv_next_status);
			holder.cpb = (CustomProgressBar) convertView.findViewById(R.id.cpb);
			holder.llStatus = (LinearLayout) convertView
					.findViewById(R.id.ll_status);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		final DownloadEntity item = mDownloads.get(position);

		// 复选框
		holder.ivDelete.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
		// Set again on every bind so the listener acts on the record now shown, not one from an
		// earlier use of a recycled row.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setChecked(!item.isChecked());
				ImageView iv = (ImageView) v;
				iv.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);
				if (mCheckListener != null) {
					mCheckListener.onCheckDelete();
				}
			}
		});

		// 图标
		mBaseActivity.addBroadcastView(holder.div);
		holder.div.requestImage(item.getIcon());
		holder.tvTitle.setText(item.getTitle());

		// Tags the status view with the record it currently shows.
		holder.tvStatus.setTag(item);
		
		//设置安装标志位
		item.setInstalled(false);
		
		if (item.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
			// 文字提示
			holder.tvStatus.setText(getStatus(DownloadEntity.STATUS_DOWNLOADING,
					R.array.download_status));
			// The bar takes two percents, data part and apk part, with getSize() in kilobytes:
			// size 2048 and 1,048,576 data bytes gives 1048576*100/2097152 = 50. The size > 0
			// guard avoids dividing by zero.
			holder.cpb.setVisibility(View.VISIBLE);
			
			//进度条
			if (item.getSize() > 0)
				holder.cpb.setProgress((int) (item.getDataDownloadSize() * 100 / (item.getSize() * 1024)),(int) (item.getApkDownloadSize() * 100 / (item.getSize() * 1024)));

			// 速度 & 文件下载大小
			long size = item.getDownloadSize();
			long beforeSize = item.getDownloadBeforeSize();
			Log.e("size",size+"");
			Log.e("beforeSize",beforeSize+"");
			// The baseline is replaced before the speed is shown, so the next bind measures from
			// this count: 300000 then 420000 shows getSpeedSize(120000) + "/s".
			item.setDownloadBeforeSize(size);
			// A zero byte count means nothing has arrived yet, so a "connecting" text is shown
			// instead of a speed. With no baseline yet, or a count that went down, the speed is 0.
			if (size == 0)
				holder.tvSpeed.setText(R.string.download_connecting);
			else if (beforeSize == 0 || size - beforeSize < 0)
				holder.tvSpeed.setText(AiquUtil.getSpeedSize(0) + "/s");
			else
				holder.tvSpeed.setText(AiquUtil.getSpeedSize(size - beforeSize)
						+ "/s");
			holder.tvSize.setText(AiquUtil.getByteSize(size) + "/"
					+ AiquUtil.getSize(item.getSize()));
			holder.ivStatus.setBackgroundResource(R.drawable.ic_pause);
			holder.tvNextStatus.setText(getStatus(DownloadEntity.STATUS_DOWNLOADING,
					R.array.download_next_status));
			
			//判断是否是在下载状态
			if(!item.isDownloading()){
				// A record marked downloading that isDownloading() reports as not running shows
				// the waiting text and a blank speed, overriding what was set above.
				holder.tvStatus.setText(R.string.download_waiting);
				holder.tvSpeed.setText("");
			}
		} else if (item.getStatus() == DownloadEntity.STATUS_PAUSE) {
			// Exception type 1 shows a network error and type 2 a file error, both offering retry;
			// any other value shows the normal pause texts from the arrays.
			if (item.getExceptionType() == 1) {
				holder.tvStatus.setText(R.string.download_network_err);
				holder.tvNextStatus.setText(R.string.download_retry);
			} else if (item.getExceptionType() == 2) {
				holder.tvStatus.setText(R.string.download_network_file_err);
				holder.tvNextStatus.setText(R.string.download_retry);
			} else {
				holder.tvStatus.setText(getStatus(DownloadEntity.STATUS_PAUSE,
						R.array.download_status));
				holder.tvNextStatus.setText(getStatus(DownloadEntity.STATUS_PAUSE,
						R.array.download_next_status));
			}
			holder.cpb.setVisibility(View.VISIBLE);
			if (item.getSize() > 0)
				holder.cpb.setProgress((int) (item.getDataDownloadSize() * 100 / (item.getSize() * 1024)),(int) (item.getApkDownloadSize() * 100 / (item.getSize() * 1024)));
			// No speed while paused, and the download baseline is not touched here.
			holder.tvSpeed.setText("");
			long size = item.getDownloadSize();
			holder.tvSize.setText(AiquUtil.getByteSize(size) + "/"
					+ AiquUtil.getSize(item.getSize()));
			holder.ivStatus.setBackgroundResource(R.drawable.ic_resume);
		} else {
			//如果有解压包，且解压包不为解压状态，且不是取消状态
			if(!StringUtil.isEmpty(item.getFileData()) && item.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !item.isCancelZip()){
				holder.tvStatus.setText(R.string.zip_status);
				holder.cpb.setVisibility(View.VISIBLE);
				// Same percent rule and guard as the download bar, with getDataSize() taken as kilobytes.
				if (item.getDataSize() > 0)
					holder.cpb.setProgress((int) (item.getZipSize() * 100 / (item.getDataSize() * 1024)));
				// Same baseline scheme as the download speed, using the zip counters, but with no
				// connecting text for a zero count.
				long size = item.getZipSize();
				long beforeSize = item.getZipBeforeSize();
				item.setZipBeforeSize(size);
				if(beforeSize == 0 || size - beforeSize < 0)
					holder.tvSpeed.setText(AiquUtil.getSpeedSize(0) + "/s");
				else
					holder.tvSpeed.setText(AiquUtil.getSpeedSize(size - beforeSize)+ "/s");
				holder.tvSize.setText(AiquUtil.getByteSize(item.getZipSize()) + "/"
						+ AiquUtil.getSize(item.getDataSize()));
				holder.ivStatus.setBackgroundResource(R.drawable.ic_cancel);
				holder.tvNextStatus.setText(R.string.zip_cancel);
			} else {
				// checkApkExist gives -1 when the package is absent; the record counts as
				// installed only when the installed version equals the record's version exactly.
				int versionCode = SystemInfoUtil.checkApkExist(mBaseActivity,
						item.getPackageName());
				if (versionCode != -1
						&& versionCode == item.getVersionCode()) {
					// Marks the record as successful with unzip cancelled and zip status 2, so
					// later binds fall into this branch rather than the unzip one.
					item.setInstalled(true);
					item.setCancelZip(true);
					item.setStatus(DownloadEntity.STATUS_SUCCESS);
					item.setZipStatus(2);
					holder.tvStatus.setText(R.string.install_success);
					holder.cpb.setVisibility(View.GONE);
					holder.tvSpeed.setText(AiquUtil.getSize(item.getSize()));
					holder.tvSize.setText("");
					holder.ivStatus.setBackgroundResource(R.drawable.ic_start);
					holder.tvNextStatus.setText(R.string.download_next_status);
				} else {
					//解压异常
					if(item.isZipException()){
						holder.tvStatus.setText(R.string.zip_exception);
					}else{
						// The install status indexes the install_status array, so it must stay
						// within that array's bounds.
						holder.tvStatus.setText(getStatus(
								item.getInstallStatus(), R.array.install_status));
					}
					holder.cpb.setVisibility(View.GONE);
					holder.tvSpeed.setText(AiquUtil.getSize(item.getSize()));
					holder.tvSize.setText("");
					holder.ivStatus.setBackgroundResource(R.drawable.ic_install);
					holder.tvNextStatus.setText(getStatus(
							item.getInstallStatus(),
							R.array.download_next_status2));
				}
			}
		}
		// Branches on the record's status at click time, which may differ from the status used
		// when the row was bound.
		holder.llStatus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (item.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
					// Pausing only changes the stored status and persists it; no download manager
					// call is made here.
					item.setStatus(DownloadEntity.STATUS_PAUSE);
					DownloadSet.updateDownload(mBaseActivity, item);
					notifyDataSetChanged();
				} else if (item.getStatus() == DownloadEntity.STATUS_PAUSE) {
					// The status is set before the request so the download manager receives the
					// record already marked downloading.
					item.setStatus(DownloadEntity.STATUS_DOWNLOADING);
					BRDownloadManager.requestDownloadFile(mBaseActivity, item);
					DownloadSet.updateDownload(mBaseActivity, item);
					notifyDataSetChanged();
				} else {
					//如果有解压包，且解压包不为解压状态，且不是取消状态
					if(!StringUtil.isEmpty(item.getFileData()) && item.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !item.isCancelZip()){
						// A tap during a pending unzip cancels it, and the return keeps the
						// install or launch steps from running.
						item.setCancelZip(true);
						DownloadSet.updateDownload(mBaseActivity, item);
						notifyDataSetChanged();
						return;
					}
					int versionCode = SystemInfoUtil.checkApkExist(
							mBaseActivity, item.getPackageName());
					if (versionCode != -1
							&& versionCode == item.getVersionCode()) {
						// An installed matching version is launched; packages with no launch
						// intent are ignored.
						PackageManager packageManager = mBaseActivity
								.getPackageManager();
						Intent intent = packageManager
								.getLaunchIntentForPackage(item.getPackageName());
						// Packages without a launcher activity have no launch intent
						if (intent != null) {
							mBaseActivity.startActivity(intent);
						}
					} else {
						// Expected file locations come from the hashCode of the link and data
						// strings, so they must match the names the download and unzip code write.
						String apkPath = AppInfoUtil
								.getAppFilePath(mBaseActivity) + "/27az/apps/"
								+ item.getFileLink().hashCode() + ".apk";
						String datasPath = AppInfoUtil
								.getAppFilePath(mBaseActivity) + "/27az/datas/"
								+ item.getFileData().hashCode();
						// apk 或解压包丢失时重新下载
						if ((!StringUtil.isEmpty(item.getFileLink()) && !FileUtil.isFileExist(apkPath)) || (!StringUtil.isEmpty(item.getFileData()) && !FileUtil.isFileExist(datasPath))) {
							// All counters, the baseline and zip state are reset so a fresh
							// download starts from zero instead of showing stale progress or a
							// false speed.
							item.setCancelZip(false);
							item.setDataDownloadSize(0);
							item.setApkDownloadSize(0);
							item.setDownloadBeforeSize(0);
							item.setZipSize(0);
							item.setZipStatus(0);
							item.setStatus(DownloadEntity.STATUS_DOWNLOADING);
							BRDownloadManager.requestDownloadFile(mBaseActivity,item);
							DownloadSet.updateDownload(mBaseActivity, item);
							notifyDataSetChanged();
						} else {
							//判断是否有解压包
							if(!StringUtil.isEmpty(item.getFileData())){
								// Files are present and a data package exists, so unzipping
								// restarts from zero before installing.
								item.setCancelZip(false);
								item.setZipSize(0);
								item.setZipStatus(0);
								UnzipManager.requestZipFile(mBaseActivity, item);
								DownloadSet.updateDownload(mBaseActivity, item);
								notifyDataSetChanged();
							}else{
								// No data package: the apk is handed straight to MessageService
								// for install.
								MessageService.install(mBaseActivity, item);
							}
						}
					}
				}
			}
		});
		// item点击事件
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A clear-detail broadcast is sent first, then the detail screen opens with the
				// record as the "extra_app" extra, which requires DownloadEntity to be
				// Serializable or Parcelable.
				Intent intent = new Intent(BroadcastManager.getFullAction(
						mBaseActivity, BroadcastManager.ACTION_CLEAR_DETAIL));
				mBaseActivity.sendBroadcast(intent);
				intent = new Intent(mBaseActivity, AppDetailActivity.class);
				intent.putExtra("extra_app", item);
				mBaseActivity.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * Uses the status value as an index into the string array; a value outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getStatus(int status, int resId) {
		String[] strs = mBaseActivity.getResources().getStringArray(resId);
		return strs[status];
	}

	/**
	 * Holds one row's views so getView skips findViewById on recycled rows.
	 */
	public static class ViewHolder {
		public ImageView ivDelete;
		public DynamicImageView div;
		public TextView tvTitle;
		public TextView tvStatus;
		public TextView tvSpeed;
		public TextView tvSize;
		public ImageView ivStatus;
		public TextView tvNextStatus;
		public CustomProgressBar cpb;
		public LinearLayout llStatus;
	}

	/**
	 * Called after each checkbox toggle with no arguments, so a listener has to read the records'
	 * checked flags itself.
	 */
	public interface CheckListener {
		public void onCheckDelete();
	}
}
