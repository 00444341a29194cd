/*
 * Reacts to package broadcasts: when a package is added, it finds the matching entry in the
 * download list and, if the delete-apk setting is on, deletes that entry's cached apk and data
 * files and shows a toast. For every intent it receives, whatever the action, it then sends the
 * app's own ACTION_APP_CHANGE broadcast.
 */
package com.selroza.market.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selroza.market.R;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.normal.StringUtil;

import java.util.List;

/**
 * 安卓应用改变状态监视
 * 
 */
public class AppStatusReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// 安装应用
		if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			// 获得应用的包名
			String packageName = intent.getDataString();

			List<DownloadEntity> downloads = GlobalManager
					.getDownloads(context);
			// 搜索安装的文件
			for (DownloadEntity entity : downloads) {
				// getDataString for an added package has the form "package:<name>", so the prefix
				// is added to the entity's package name before comparing.
				if (("package:" + entity.getPackageName()).equals(packageName)) {
					boolean delete = ShareManager.getDelApk(context);
					if (delete) {
						// 删除apk
						if (StringUtil.isEmpty(entity.getFileLink())) {
							// The apk name is the hash of the file link, or of the data string
							// when the link is empty. This matches the path that
							// MessageService.install builds.
							FileUtil.deleteFile(AppInfoUtil
									.getAppFilePath(context)
									+ "/27az/apps/"
									+ entity.getFileData().hashCode()
									+ ".apk");
						} else {
							FileUtil.deleteFile(AppInfoUtil
									.getAppFilePath(context)
									+ "/27az/apps/"
									+ entity.getFileLink().hashCode() + ".apk");
						}

						// 删除data文件
						if (!StringUtil.isEmpty(entity.getFileData())) {
							FileUtil.deleteFile(AppInfoUtil
									.getAppFilePath(context)
									+ "/27az/datas/"
									+ entity.getFileData().hashCode());
						}

						// 弹出提示
						NormalUtil.showToast(context,
								R.string.download_delete_apk_prompt);
					}
					// Only the first matching download entry is handled.
					break;
				}
			}
		}

		// 通知更新
		Intent updateApp = new Intent(BroadcastManager.getFullAction(context,
				BroadcastManager.ACTION_APP_CHANGE));
		// Sent for every received action, not only ACTION_PACKAGE_ADDED.
		context.sendBroadcast(updateApp);
	}
}
