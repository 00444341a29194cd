/*
 * Binds a list of AppEntity rows to list items, each showing a selection checkbox, icon, title
 * with version, size, a tag image, up to three text style tags and one action button. The button's
 * label and its click action come from the same two inputs: the download record looked up by app
 * id, and the installed version code of the package. The click handler reads both again at click
 * time, then launches the app, queues a download, pauses, resumes, restarts, unzips or installs.
 * Checkbox taps change the checked flag on the entity and then notify the CheckListener.
 */
package com.selroza.market.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.service.MessageService;
import com.selroza.market.ui.activity.AppDetailActivity;
import com.selroza.market.ui.activity.DownloadActivity;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class FavAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private BaseActivity mBaseActivity;
	/**
	 * Starts empty so getCount returns 0 before setApps is called; setApps keeps the caller's list
	 * reference, and a null list would make getCount throw.
	 */
	private List<AppEntity> mApps = new ArrayList<AppEntity>();
	private CheckListener mCheckListener;

	public FavAdapter(BaseActivity baseActivity) {
		mBaseActivity = baseActivity;
		mInflater = (LayoutInflater) baseActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setApps(List<AppEntity> apps) {
		mApps = apps;
		notifyDataSetChanged();
	}

	public void setCheckListener(CheckListener listener) {
		mCheckListener = listener;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Child views are looked up once per inflated row and cached in a ViewHolder tag; recycled
		// rows reuse that holder and skip findViewById.
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_fav, null);
			holder.ivDelete = (ImageView) convertView
					.findViewById(R.id.iv_delete);
			holder.div = (DynamicImageView) convertView
					.findViewById(R.id.div_photo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.llStyle = (LinearLayout) convertView
					.findViewById(R.id.ll_style);
			holder.btnDownload = (Button) convertView
					.findViewById(R.id.btn_download);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.ivTag = (ImageView) convertView.findViewById(R.id.iv_tag);
			holder.llFav = (LinearLayout) convertView.findViewById(R.id.ll_fav);
			convertView.setTag(holder);
		}
		final ViewHolder holder = (ViewHolder) convertView.getTag();
		final AppEntity item = mApps.get(position);

		// The checkbox image is reset on every bind because a recycled row still shows the
		// previous item's state; the flag lives on the entity, so it survives recycling.
		holder.ivDelete
				.setImageResource((item.isChecked() ? R.drawable.ic_checkbox_p
						: R.drawable.ic_checkbox_n));
		// A new listener is attached on each bind so it captures this position's item rather than
		// the item the recycled row last showed.
		holder.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				item.setChecked(!item.isChecked());
				ImageView iv = (ImageView) v;
				iv.setImageResource((item.isChecked() ? R.drawable.ic_checkbox_p
						: R.drawable.ic_checkbox_n));

				if (mCheckListener != null)
					mCheckListener.onCheckDelete();
			}
		});

		// A resource id of 0 is treated as no tag, and the bitmap is cleared so a recycled row
		// does not keep the previous app's tag.
		int resId = AiquUtil.getStyle(mBaseActivity, item.getStyle());
		if (resId != 0) {
			holder.ivTag.setImageResource(resId);
		} else {
			holder.ivTag.setImageBitmap(null);
		}

		mBaseActivity.addBroadcastView(holder.div);
		holder.div.requestImage(item.getIcon());

		holder.tvTitle.setText(item.getTitle() + item.getVersion());
		holder.tvSize.setText(AiquUtil.getSize(item.getSize()));

		holder.llFav.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mBaseActivity,
						AppDetailActivity.class);
				intent.putExtra("extra_app", item);
				mBaseActivity.startActivity(intent);
			}
		});

		holder.btnDownload.setTag(item);
		DownloadEntity download = GlobalManager.getDownloadByAppid(
				mBaseActivity, item.getAppId());
		// A result of -1 is treated as not installed; any other value is compared against the
		// item's version code.
		int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity,
				item.getPackageName());
		// Without a download record the label depends only on the installed version: for item
		// version 7, installed 7 shows launch, installed 5 shows update, installed 9 or not
		// installed shows download.
		if (download == null) {
			if (localVersion != -1) {
				if (localVersion == item.getVersionCode()) {
					holder.btnDownload.setText(R.string.download_launch);
				} else if (localVersion < item.getVersionCode()) {
					holder.btnDownload.setText(R.string.am_do_update);
				} else {
					holder.btnDownload.setText(R.string.download);
				}
			} else {
				holder.btnDownload.setText(R.string.download);
			}
		} else {
			if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
				holder.btnDownload.setText(R.string.pause);
			} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
				holder.btnDownload.setText(R.string.resume);
			} else {
				// An entry that is neither downloading nor paused counts as finished when it has
				// no data file, or when its unzip succeeded or was cancelled; otherwise the unzip
				// status label is shown.
				if (StringUtil.isEmpty(download.getFileData())
						|| download.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS
						|| download.isCancelZip()) {
					if (localVersion != -1
							&& localVersion == item.getVersionCode()) {
						holder.btnDownload.setText(R.string.download_launch);
					} else {
						// The install status is used directly as an index into the string array,
						// so it must lie within the array's bounds.
						holder.btnDownload
								.setText(getStatus(
										download.getInstallStatus(),
										R.array.download_next_status2));
					}
				} else {
					holder.btnDownload.setText(R.string.zip_status);
				}
			}
		}
		// Download and install state are queried again here instead of reusing the values from
		// bind time, so a tap acts on the current state even if the row has not been redrawn
		// since.
		holder.btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final DownloadEntity downloadEntity = GlobalManager
						.getDownloadByAppid(mBaseActivity, item.getAppId());
				int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity,
						item.getPackageName());
				if (downloadEntity == null) {
					if (localVersion != -1
							&& localVersion == item.getVersionCode()) {
						PackageManager packageManager = mBaseActivity
								.getPackageManager();
						// Launching uses the package manager's launch intent for the package name.
						Intent intent = packageManager
								.getLaunchIntentForPackage(item.getPackageName());
						// Packages without a launcher activity have no launch intent
						if (intent != null) {
							mBaseActivity.startActivity(intent);
						}
					} else {
						// If the app needs a newer SDK than the device runs, the download is
						// queued only after the user confirms; Cancel just closes the dialog.
						if (item.getSdkVersion() > Build.VERSION.SDK_INT) {
							DialogInterface.OnClickListener diClick = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppDetailActivity.addDownload(
											mBaseActivity, item);
								}
							};
							AlertDialog.Builder builder = new AlertDialog.Builder(
									mBaseActivity);
							builder.setTitle(R.string.prompt);
							builder.setMessage(R.string.download_sdk_version_prompt);
							builder.setNegativeButton(R.string.cancel, null);
							builder.setPositiveButton(R.string.confirm,
									diClick);
							builder.create().show();
						} else {
							AppDetailActivity.addDownload(mBaseActivity, item);
						}
					}
				} else {
					// Pausing only changes and saves the status, while resuming also asks
					// BRDownloadManager to restart the transfer before the record is saved.
					if (downloadEntity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						downloadEntity.setStatus(DownloadEntity.STATUS_PAUSE);
						DownloadSet.updateDownload(mBaseActivity,
								downloadEntity);
					} else if (downloadEntity.getStatus() == DownloadEntity.STATUS_PAUSE) {
						downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
						BRDownloadManager.requestDownloadFile(mBaseActivity,
								downloadEntity);
						DownloadSet.updateDownload(mBaseActivity,
								downloadEntity);
					} else {
						if (StringUtil.isEmpty(downloadEntity.getFileData())
								|| downloadEntity.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS
								|| downloadEntity.isCancelZip()) {
							if (localVersion != -1
									&& localVersion == item.getVersionCode()) {
								PackageManager packageManager = mBaseActivity
										.getPackageManager();
								Intent intent = packageManager
										.getLaunchIntentForPackage(item
												.getPackageName());
								// Packages without a launcher activity have no launch intent
								if (intent != null) {
									mBaseActivity.startActivity(intent);
								}
							} else {
								// The expected file locations are built from the app file path
								// plus the hash code of the file link or file data, so the same
								// link always maps to the same file name.
								String apkPath = AppInfoUtil
										.getAppFilePath(mBaseActivity)
										+ "/27az/apps/"
										+ downloadEntity.getFileLink()
												.hashCode() + ".apk";
								String datPath = AppInfoUtil
										.getAppFilePath(mBaseActivity)
										+ "/27az/datas/"
										+ downloadEntity.getFileData()
												.hashCode();
								// If any expected file is missing, the download restarts from
								// zero: every progress and zip counter is reset, the status is set
								// to downloading, the record is saved, and the list is refreshed
								// to show the new label.
								if ((!StringUtil.isEmpty(item.getFileLink()) && !FileUtil
										.isFileExist(apkPath))
										|| (!StringUtil.isEmpty(downloadEntity
												.getFileData()) && !FileUtil
												.isFileExist(datPath))) {
									downloadEntity.setCancelZip(false);
									downloadEntity.setDataDownloadSize(0);
									downloadEntity.setApkDownloadSize(0);
									downloadEntity.setDownloadBeforeSize(0);
									downloadEntity.setZipSize(0);
									downloadEntity.setZipStatus(0);
									downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
									BRDownloadManager.requestDownloadFile(
											mBaseActivity, downloadEntity);
									DownloadSet.updateDownload(mBaseActivity,
											downloadEntity);
									notifyDataSetChanged();
								} else {
									// When every expected file is present, an entry with a data
									// file has its unzip progress reset and is unzipped again; an
									// entry without one is sent straight to install.
									if (!StringUtil.isEmpty(downloadEntity
											.getFileData())) {
										downloadEntity.setCancelZip(false);
										downloadEntity.setZipSize(0);
										downloadEntity.setZipStatus(0);
										UnzipManager.requestZipFile(mBaseActivity, downloadEntity);
										DownloadSet.updateDownload(
												mBaseActivity, downloadEntity);
										notifyDataSetChanged();
									} else {
										MessageService.install(mBaseActivity,
												downloadEntity);
										// DownloadActivity is opened after the install request
										// only when ShareManager.getJingMoInstall returns true.
										if (ShareManager
												.getJingMoInstall(mBaseActivity)) {
											Intent intent = new Intent(
													mBaseActivity,
													DownloadActivity.class);
											mBaseActivity
													.startActivity(intent);
										}
									}
								}
							}
						}
					}
				}
			}
		});

		// Style tags are rebuilt on each bind; clearing the container first stops recycled rows
		// from piling up old tags.
		holder.llStyle.removeAllViews();
		if (!StringUtil.isEmpty(item.getStyle())) {
			// Style is split on '|' and at most three pieces are shown, so "A|B|C|D" shows A, B
			// and C.
			String[] strs = item.getStyle().split("\\|");
			// The size3 dimension is used both as the horizontal padding inside each tag and as
			// the gap to the next tag.
			int size = mBaseActivity.getResources().getDimensionPixelSize(
					R.dimen.size3);
			for (int i = 0; i < (strs.length > 3 ? 3 : strs.length); i++) {
				TextView tv = new TextView(mBaseActivity);
				tv.setBackgroundResource(R.drawable.bg_style);
				tv.setTextColor(mBaseActivity.getResources().getColor(
						R.color.white));
				tv.setTextSize(12);
				tv.setGravity(Gravity.CENTER);
				tv.setText(strs[i]);
				tv.setPadding(size, 0, size, 0);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.rightMargin = size;
				holder.llStyle.addView(tv, lp);
			}
		}

		return convertView;
	}

	/**
	 * Looks up a string array resource and returns the entry at the given index; an index outside
	 * the array throws.
	 */
	private String getStatus(int status, int resId) {
		String[] strs = mBaseActivity.getResources().getStringArray(resId);
		return strs[status];
	}

	/**
	 * Called after each checkbox tap, once the item's checked flag has already been flipped, so
	 * the listener sees the new state.
	 */
	public interface CheckListener {
		void onCheckDelete();
	}

	/**
	 * Caches a row's child views so they are looked up only when the row is first inflated.
	 */
	public static class ViewHolder {
		public ImageView ivDelete;
		public DynamicImageView div;
		public TextView tvTitle;
		public TextView tvSize;
		public LinearLayout llStyle;
		public LinearLayout llFav;
		public Button btnDownload;
		public ImageView ivTag;
	}
}
