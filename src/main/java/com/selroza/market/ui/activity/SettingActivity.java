/*
 * Builds the settings screen. Each preference checkbox is loaded from ShareManager and writes its
 * changes back through one shared change listener. A single click listener sends the buttons to
 * closing the screen, toggling the jingmo install flag, the path and cache dialogs, the update
 * check, or the feedback and web pages. The update check shows the loading view and asks
 * UmengUpdateAgent for a forced update, and the update listener registered in initViews hides it
 * again. Cache clearing deletes files on a background thread and returns to the UI thread for the
 * toast. The listener fields are initialised when the object is constructed, so they are already
 * set when onCreate calls initViews.
 */
package com.selroza.market.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.constants.Constants;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.widget.MyCheckBox;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.ShellUtils;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/**
 * 系统设置
 */
public class SettingActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();
	}

	/**
	 * Every button and row shares mOnClickListener, which tells them apart by view id, so a new
	 * button needs both a registration here and a case in that switch.
	 */
	private void initViews() {
		View v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.rl_apps_path);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_update);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_feedback);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_clear);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_help);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_about);
		v.setOnClickListener(mOnClickListener);
		
		v = findViewById(R.id.btn_jingmo_install);
		v.setOnClickListener(mOnClickListener);
		
		// 是否显示图片
		CheckBox cbDisplayImage = (CheckBox) findViewById(R.id.cb_display_image);
		// The stored value is applied before the listener is attached, so the initial setChecked
		// is not written back to ShareManager.
		cbDisplayImage.setChecked(ShareManager.getNDisplayImage(mBaseActivity));
		cbDisplayImage.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 是否下载失败自动重试
		CheckBox cbDownloadRetry = (CheckBox) findViewById(R.id.cb_download_retry);
		cbDownloadRetry.setChecked(ShareManager.getDownloadRetry(mBaseActivity));
		cbDownloadRetry.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 多任务同时下载
		CheckBox cbDownloadMultasks = (CheckBox) findViewById(R.id.cb_download_multasks);
		// The same ordering matters most here: attaching the listener first would restart
		// BRDownloadManager every time the screen opens.
		cbDownloadMultasks.setChecked(ShareManager.getDownloadMultasks(mBaseActivity));
		cbDownloadMultasks.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 下载完成后是否自动安装
		CheckBox cbAutoInstall = (CheckBox) findViewById(R.id.cb_auto_install);
		cbAutoInstall.setChecked(ShareManager.getAutoInstall(mBaseActivity));
		cbAutoInstall.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 安装完成后删除安装包文件
		CheckBox cbDeleteApk = (CheckBox) findViewById(R.id.cb_delete_apk);
		cbDeleteApk.setChecked(ShareManager.getDelApk(mBaseActivity));
		cbDeleteApk.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 应用升级通知
		CheckBox cbNotifyAppUpdate = (CheckBox) findViewById(R.id.cb_notify_app_update);
		cbNotifyAppUpdate.setChecked(ShareManager.getAppUpdate(mBaseActivity));
		cbNotifyAppUpdate.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 新游戏通知
		CheckBox cbNewGame = (CheckBox) findViewById(R.id.cb_new_game);
		cbNewGame.setChecked(ShareManager.getNewGame(mBaseActivity));
		cbNewGame.setOnCheckedChangeListener(mOnCheckedChangeListener);
		
		// 升级回调
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				dismissLoadingView();
				
				if (updateStatus == 1) { // 已是最新版本
					NormalUtil.showToast(mBaseActivity, R.string.setting_lastest_version);
				} else if(updateStatus == 3) { // 服务异常
					NormalUtil.showToast(mBaseActivity, R.string.service_exception);
				}
			}
		});
		
		// Both refreshes read stored values, so the screen shows them before any user action.
		refreshSdPath();
		refreshJingmoInstall();
	}
	
	/**
	 * 更新静默安装开关状态
	 */
	private void refreshJingmoInstall() {
		// The jingmo control is not bound to a change listener. Its shown state is always reloaded
		// from ShareManager after the click handler updates the stored flag.
		MyCheckBox v = (MyCheckBox) findViewById(R.id.btn_jingmo_install);
		boolean jingmo = ShareManager.getJingMoInstall(mBaseActivity);
		v.setChecked(jingmo);
	}
	
	/**
	 * 更新安装包存放路径
	 */
	private void refreshSdPath() {
		TextView tv = (TextView) findViewById(R.id.tv_apps_path);
		// The directory shown is the app file path with "/27az/" appended, the same directory that
		// showClearDialog deletes.
		tv.setText(AppInfoUtil.getAppFilePath(mBaseActivity) + "/27az/");
	}
	
	/**
	 * Each case only saves isChecked under its own ShareManager key, except the multi-task case,
	 * which also restarts the download manager.
	 */
	private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
			case R.id.cb_display_image: // 是否显示图片
				
				ShareManager.setNDisplayImage(mBaseActivity, isChecked);
				
				break;
			case R.id.cb_download_retry: // 是否下载失败自动重试
				
				ShareManager.setDownloadRetry(mBaseActivity, isChecked);
				
				break;
			case R.id.cb_download_multasks: // 多任务同时下载
				
				ShareManager.setDownloadMultasks(mBaseActivity, isChecked);
				// The restart comes after the new flag is saved. This is the only checkbox that
				// triggers a restart.
				BRDownloadManager.restart(mBaseActivity);
				break;
			case R.id.cb_auto_install: // 下载完成后是否自动安装
				
				ShareManager.setAutoInstall(mBaseActivity, isChecked);
				
				break;
			case R.id.cb_delete_apk: // 安装完成后删除安装包文件
				
				ShareManager.setDelApk(mBaseActivity, isChecked);
				
				break;
			case R.id.cb_notify_app_update: // 应用升级通知
				
				ShareManager.setAppUpdate(mBaseActivity, isChecked);
				
				break;
			case R.id.cb_new_game: // 新游戏通知
				
				ShareManager.setNewGame(mBaseActivity, isChecked);
				
				break;
				
			default:
				break;
			}
		}
	};
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.btn_back:
				
				finish();
				
				break;
			case R.id.btn_jingmo_install:
				
				// Turning the flag off needs no check and returns at once. Turning it on requires
				// ShellUtils.checkRootPermission to succeed; otherwise a toast is shown and the
				// flag stays false.
				boolean isJingmo = ShareManager.getJingMoInstall(mBaseActivity);
				if (isJingmo) {
					ShareManager.setJingMoInstall(mBaseActivity, false);
					refreshJingmoInstall();
					return;
				}
				
				if (ShellUtils.checkRootPermission()) {
					ShareManager.setJingMoInstall(mBaseActivity, true);
					refreshJingmoInstall();
				} else {
					NormalUtil.showToast(mBaseActivity, R.string.jingmo_prompt1);
				}
				
				break;
			case R.id.rl_apps_path: // 安装包 所存放的目录
				
				showPathDialog();
				
				break;
			case R.id.btn_update: // 检查更新
				
				update();
				
				break;
			case R.id.btn_clear: // 清空缓存
				
				showClearDialog();
				
				break;
			case R.id.btn_feedback: // 反馈意见
				
				// The intent variable declared in this case is reused by the help and about cases,
				// because all cases share the switch's scope.
				Intent intent = new Intent(mBaseActivity, FeedbackActivity.class);
				startActivity(intent);
				
				break;
			case R.id.btn_help: // 帮助中心
				intent = new Intent(mBaseActivity, WebActivity.class);
				intent.putExtra("extra_title", getString(R.string.setting_help));
				intent.putExtra("extra_url", Constants.HELP_URL);
				startActivity(intent);
				
				break;
			case R.id.btn_about: // 关于我们
				
				intent = new Intent(mBaseActivity, WebActivity.class);
				intent.putExtra("extra_title", getString(R.string.setting_about));
				// The about page URL is ABOUT_URL with the app's version name appended to it.
				intent.putExtra("extra_url", Constants.ABOUT_URL + AppInfoUtil.getVersionName(mBaseActivity));
				startActivity(intent);
				
				break;
			}
		}
	};

	/**
	 * 选择安装包存放目录对话框
	 */
	private void showPathDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The stored value is the index chosen in the paths list, not the path string
				// itself.
				ShareManager.setSDPath(mBaseActivity, which);
				refreshSdPath();
				dialog.dismiss();
			}
		};
		
		try {
			String[] paths = SystemInfoUtil.getSDsPath(this);
			int path = ShareManager.getSDPath(mBaseActivity);
			// A saved index that is out of range for the current list falls back to 0 for the
			// pre-selection only. For example, index 2 with two paths selects item 0. The saved
			// value changes only when the user picks an item.
			if (path >= paths.length) path = 0;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
			builder.setTitle(R.string.setting_apk_path_select);
			builder.setSingleChoiceItems(paths, path, listener);
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 清除缓存对话框
	 */
	private void showClearDialog() {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The loading view is shown on the UI thread before the deletion thread starts.
				showLoadingView();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							FileUtil.deleteFile(AppInfoUtil.getAppFilePath(mBaseActivity) + "/27az/");
							// Toasts and view changes must happen on the UI thread, so the result
							// is posted back from the worker thread.
							runOnUiThread(new Runnable() {
								public void run() {
									NormalUtil.showToast(mBaseActivity, R.string.setting_clear_success);
									dismissLoadingView();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(mBaseActivity);
		builder.setTitle(R.string.prompt);
		builder.setMessage(getString(R.string.setting_clear_msg));
		builder.setPositiveButton(R.string.confirm, listener);
		// A null listener means Cancel only closes the dialog.
		builder.setNegativeButton(R.string.cancel, null);
		builder.create().show();
	}
	
	/**
	 * 检查更新
	 */
	private void update() {
		// Only the update listener registered in initViews hides this loading view.
		showLoadingView();
		UmengUpdateAgent.forceUpdate(mBaseActivity);
	}
	
}
