/*
 * Binds rows for apps with available updates, showing old and new version, size and one operation
 * button whose icon and label follow the app's download record from GlobalManager. getView
 * inflates rows once, keeps child views in a ViewHolder tag, and on every call registers the photo
 * view with the activity and rebinds all listeners to the current item. Tapping the operation area
 * reads the download record again and then starts a new download, restarts a download or unzip,
 * opens the download screen, or hands the APK to MessageService. Check-box toggles go to an
 * optional CheckListener, while detail, ignore and launch are handled here.
 */
package com.selroza.market.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.service.MessageService;
import com.selroza.market.ui.activity.AppDetailActivity;
import com.selroza.market.ui.activity.DownloadActivity;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

public class AmUpdateAdapter extends BaseAdapter {

	private BaseActivity mBaseActivity;
	private LayoutInflater mLayoutInflater;
	private CheckListener mCheckListener;
	/**
	 * Starts empty so no rows show until setApps; the adapter keeps the caller's list itself,
	 * which must not be null because getCount calls size on it.
	 */
	private List<AppEntity> mApps = new ArrayList<AppEntity>();

	public AmUpdateAdapter(BaseActivity baseActivity) {
		mBaseActivity = baseActivity;
		mLayoutInflater = (LayoutInflater) mBaseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		if (convertView == null) {
			ViewHolder holder = new ViewHolder();

			convertView = mLayoutInflater.inflate(R.layout.item_am_update, null);
			holder.ivDelete = (ImageView) convertView.findViewById(R.id.iv_delete);
			holder.divPhoto = (DynamicImageView) convertView.findViewById(R.id.div_photo);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tvVersion = (TextView) convertView.findViewById(R.id.tv_version);
			holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
			holder.llOperation = (LinearLayout) convertView.findViewById(R.id.ll_operation);
			holder.llExpand = (LinearLayout) convertView.findViewById(R.id.ll_expand);
			holder.btnDetail = (Button) convertView.findViewById(R.id.btn_detail);
			holder.btnLaunch = (Button) convertView.findViewById(R.id.btn_launch);
			holder.btnIgnore = (Button) convertView.findViewById(R.id.btn_ignore);
			holder.rlCenter = (RelativeLayout) convertView.findViewById(R.id.rl_center);
			holder.ivOperation = (ImageView) convertView.findViewById(R.id.iv_operation);
			holder.tvOperation = (TextView) convertView.findViewById(R.id.tv_operation);

			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();
		final AppEntity item = mApps.get(position);

		// Runs on every bind, recycled rows included, before the icon is requested.
		mBaseActivity.addBroadcastView(holder.divPhoto);
		holder.divPhoto.requestImage(item.getIcon());
		holder.tvTitle.setText(item.getTitle());
		// Old version, then the am_next string, then the new version: old "1.0" and new "1.2" show
		// "1.0", the separator, then "1.2".
		holder.tvVersion.setText(item.getOldVersion() + mBaseActivity.getString(R.string.am_next) + item.getVersion());
		holder.tvSize.setText(AiquUtil.getSize(item.getSize()));
		holder.llExpand.setVisibility(item.isExpand() ? View.VISIBLE : View.GONE);


		// 调整下载下载状态
		DownloadEntity download = GlobalManager.getDownloadByAppid(mBaseActivity, item.getAppId());
		// Each branch sets icon, animation and label together because a recycled row may still
		// carry a running animation or label from another item; downloading and paused records
		// render identically.
		if (download == null) {
			holder.ivOperation.setImageResource(R.drawable.ic_update);
			holder.ivOperation.clearAnimation();
			holder.tvOperation.setText(R.string.am_do_update);

		} else if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
			Animation animation = AnimationUtils.loadAnimation(mBaseActivity, R.anim.loading_anim);
			holder.ivOperation.setImageResource(R.drawable.ic_updating);
			holder.ivOperation.startAnimation(animation);
			holder.tvOperation.setText(R.string.am_do_updating);

		} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
			Animation animation = AnimationUtils.loadAnimation(mBaseActivity, R.anim.loading_anim);
			holder.ivOperation.setImageResource(R.drawable.ic_updating);
			holder.ivOperation.startAnimation(animation);
			holder.tvOperation.setText(R.string.am_do_updating);

		} else if (!StringUtil.isEmpty(download.getFileData()) && download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !download.isCancelZip()) {
			holder.ivOperation.setImageResource(R.drawable.ic_install);
			holder.ivOperation.clearAnimation();
			holder.tvOperation.setText(R.string.installing);

		} else {
			holder.ivOperation.setImageResource(R.drawable.ic_install);
			holder.ivOperation.clearAnimation();
			holder.tvOperation.setText(R.string.install);
		}

		holder.ivDelete.setImageResource(item.isChecked() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);


		holder.ivDelete.setOnClickListener(new OnClickListener() {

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


		holder.llOperation.setTag(item);
		holder.llOperation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The record is read again at click time instead of reusing the bind-time one,
				// since the download may have changed after the row was drawn.
				DownloadEntity downloadEntity = GlobalManager.getDownloadByAppid(mBaseActivity, item.getAppId());
				if (downloadEntity == null) {
					// An item SDK version above the device's API level brings up a confirmation
					// first; confirm still adds the download, and cancel has no listener, so it
					// only closes the dialog.
					if (item.getSdkVersion() > Build.VERSION.SDK_INT) {
						// 版本不适合
						DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppDetailActivity.addDownload(mBaseActivity, item);
							}
						};

						AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
						builder.setTitle(R.string.prompt);
						builder.setMessage(R.string.download_sdk_version_prompt);
						builder.setNegativeButton(R.string.cancel, null);
						builder.setPositiveButton(R.string.confirm, okClick);
						builder.create().show();

					} else {
						AppDetailActivity.addDownload(mBaseActivity, item);
					}

				} else if (downloadEntity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
					Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
					mBaseActivity.startActivity(intent);

				} else if (downloadEntity.getStatus() == DownloadEntity.STATUS_PAUSE) {
					Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
					mBaseActivity.startActivity(intent);

				} else if (!StringUtil.isEmpty(downloadEntity.getFileData()) && downloadEntity.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS && !downloadEntity.isCancelZip()) {
					Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
					mBaseActivity.startActivity(intent);

				} else {
					// 看本地是否有文件
					String apkPath = AppInfoUtil.getAppFilePath(mBaseActivity) + "/27az/apps/" + downloadEntity.getFileLink().hashCode() + ".apk";
					String dataPath = AppInfoUtil.getAppFilePath(mBaseActivity) + "/27az/datas/" + downloadEntity.getFileData().hashCode();
					// A fresh download is needed when the item has a link but the APK is missing,
					// or when the record has data but the data file is missing.
					if ((!StringUtil.isEmpty(item.getFileLink()) && !FileUtil.isFileExist(apkPath)) || (!StringUtil.isEmpty(downloadEntity.getFileData()) && !FileUtil.isFileExist(dataPath))) {
						// 都没有
						downloadEntity.setCancelZip(false);
						downloadEntity.setDataDownloadSize(0);
						downloadEntity.setApkDownloadSize(0);
						downloadEntity.setDownloadBeforeSize(0);
						downloadEntity.setZipSize(0);
						downloadEntity.setZipStatus(0);
						downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
						BRDownloadManager.requestDownloadFile(mBaseActivity, downloadEntity);
						// 保存下载
						DownloadSet.updateDownload(mBaseActivity, downloadEntity);
						notifyDataSetChanged();

					} else if (!StringUtil.isEmpty(downloadEntity.getFileData())) {
						// 有数据
						downloadEntity.setCancelZip(false);
						downloadEntity.setZipSize(0);
						downloadEntity.setZipStatus(0);
						UnzipManager.requestZipFile(mBaseActivity, downloadEntity);
						// 更新解压
						DownloadSet.updateDownload(mBaseActivity, downloadEntity);
						notifyDataSetChanged();
						Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
						mBaseActivity.startActivity(intent);

					} else {
						// 有APK
						MessageService.install(mBaseActivity, downloadEntity);

						if (ShareManager.getJingMoInstall(mBaseActivity)) {
							Intent intent = new Intent(mBaseActivity, DownloadActivity.class);
							mBaseActivity.startActivity(intent);
						}
					}
				}
			}

		});

		holder.rlCenter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				item.setExpand(!item.isExpand());
				// A full refresh is required because llExpand visibility is applied only inside
				// getView.
				notifyDataSetChanged();
			}
		});

		holder.btnDetail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mBaseActivity, AppDetailActivity.class);
				// Opens AppDetailActivity directly with the entity under "extra_app", whereas the
				// installed-apps adapter hands this tap to its listener.
				intent.putExtra("extra_app", item);
				mBaseActivity.startActivity(intent);
			}
		});

		holder.btnIgnore.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Records the ignore in SuggestSet with 3, drops the row from the list, and sends
				// the ACTION_APP_INSTALLED_OK broadcast.
				SuggestSet.insertSuggest(mBaseActivity, item.getAppId(), 3);
				// remove matches by equals and changes the list passed to setApps itself, so the
				// caller's list loses the entry too.
				mApps.remove(item);
				notifyDataSetChanged();
				Intent intent = new Intent(BroadcastManager.getFullAction(mBaseActivity, BroadcastManager.ACTION_APP_INSTALLED_OK));
				mBaseActivity.sendBroadcast(intent);
			}
		});

		holder.btnLaunch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PackageManager packageManager = mBaseActivity.getPackageManager();
				Intent intent = packageManager.getLaunchIntentForPackage(item.getPackageName());
				// Packages without a launcher activity have no launch intent
				if (intent != null) {
					mBaseActivity.startActivity(intent);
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
		public DynamicImageView divPhoto;
		public TextView tvTitle;
		public TextView tvVersion;
		public TextView tvSize;
		public LinearLayout llOperation;
		public LinearLayout llExpand;
		public Button btnDetail;
		public Button btnLaunch;
		public Button btnIgnore;
		public RelativeLayout rlCenter;
		public ImageView ivOperation;
		public TextView tvOperation;
	}

	/**
	 * Only check-box toggles are reported; every other row action is handled inside the adapter.
	 */
	public interface CheckListener {

		public void onCheckDelete();
	}
}
