/*
 * Background service that drives download and unzip notifications, download retries, hourly update
 * and new-game checks, and install handling. In onCreate its handler starts three loops, and each
 * one reschedules itself. Every second, showProgress refreshes the download and unzip notices.
 * Every two seconds, retryDownload re-requests active downloads. Every hour, while the app is not
 * in the foreground, the server is queried. Server replies and unzip or install events come back
 * as notifyBroadcast calls, which turn them into notifications, toasts or an install. The static
 * install method reports silent-install results as an ACTION_INSTALL_RESULT broadcast, which
 * notifyBroadcast then handles.
 */
package com.selroza.market.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;

import com.selroza.market.R;
import com.selroza.market.data.database.DownloadSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.AppUpdateRequest;
import com.selroza.market.http.request.DownloadEndRequest;
import com.selroza.market.http.request.NewGameRequest;
import com.selroza.market.http.response.AppUpdateResponse;
import com.selroza.market.http.response.NewGameResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.ui.activity.HomeActivity;
import com.selroza.market.util.UtilConstants;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.PackageUtils;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.io.HandlerCallback;
import com.selroza.market.util.io.NormalHandler;
import com.selroza.market.util.manager.BroadcastListener;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.network.downloads.FileTask;
import com.selroza.market.util.network.downloads.image.ImageManager;
import com.selroza.market.util.network.downloads.image.ImageTask;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息服务
 *
 */
public class MessageService extends Service implements HandlerCallback,
		BroadcastListener {
	/**
	 * Handler message ids. Each loop reschedules itself, so only one message per id is pending.
	 * MSG_2_SECOND repeats every 2 s, and MSG_HOUR every hour.
	 */
	private static final int MSG_2_SECOND = 1;
	private static final int MSG_SECOND = 2;// 1秒刷新
	private static final int MSG_HOUR = 3;// 1小时刷新
	/**
	 * One-shot message, sent by getInstalledInfo's worker thread after the installed-app scan.
	 * Unlike the other three, it is not rescheduled.
	 */
	private static final int MSG_REQUEST_UPDATE_INFO = 4;

	/** handler */
	protected NormalHandler<HandlerCallback> mHandler;
	/** 广播 */
	private BroadcastManager mBroadcastManager;

	/** 所有安装过的应用信息 */
	private List<AppEntity> mInstalledApps = new ArrayList<AppEntity>();

	/**
	 * 构造方法
	 */
	public MessageService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service only runs when started, as
		// BootReceiver does.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化handler
		mHandler = new NormalHandler<HandlerCallback>(this);
		// 初始化广播
		initBroadcast();
		// 暂停所有下载文件
		DownloadSet.pauseAllDownloads(this);
		// 发送任务
		mHandler.removeMessages(MSG_2_SECOND);
		// The loops fire at once. Each handleMessage case then schedules its own next run, so
		// these sends are the only place the loops begin.
		mHandler.sendEmptyMessage(MSG_2_SECOND);
		// 计时
		mHandler.removeMessages(MSG_SECOND);
		mHandler.sendEmptyMessage(MSG_SECOND);
		// 消息
		mHandler.removeMessages(MSG_HOUR);
		mHandler.sendEmptyMessage(MSG_HOUR);
	}

	@Override
	public void onDestroy() {
		// Removing the looping messages stops the loops, because each one continues only by
		// rescheduling itself from handleMessage.
		mHandler.removeMessages(MSG_SECOND);
		mHandler.removeMessages(MSG_2_SECOND);
		mHandler.removeMessages(MSG_HOUR);
		// Releases the BroadcastManager created in initBroadcast, if there is one.
		destoryBroadcast();
		super.onDestroy();
	}

	/**
	 * 初始化广播
	 */
	private void initBroadcast() {
		// The null check keeps a single BroadcastManager per service instance. The five actions
		// listed are the ones notifyBroadcast switches on.
		if (mBroadcastManager == null) {
			// 网络、解压、提示、解压完成、静默安装结果
			mBroadcastManager = new BroadcastManager(this, new int[] {
					BroadcastManager.ACTION_HTTP_REQUEST, BroadcastManager.ACTION_START_UNZIP,
					BroadcastManager.ACTION_DOWNLOAD_PROMPT, BroadcastManager.ACTION_UNZIP_SUCCESS,
					BroadcastManager.ACTION_INSTALL_RESULT });
			// Events for these actions reach this service as notifyBroadcast calls.
			mBroadcastManager.setBroadcastListener(this);
		}
	}

	/**
	 * 销毁广播
	 */
	private void destoryBroadcast() {
		if (mBroadcastManager != null) {
			mBroadcastManager.onDestory();
		}
	}

	/**
	 * 显示下载进度通知
	 * 
	 * @param entity
	 *            下载实体类
	 */
	private void showDownloadProgress(DownloadEntity entity) {
		// Notification id 1 is posted only for an entity with a positive size and is cancelled
		// otherwise, so showProgress passing null removes it once no download is active.
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 有数据显示数据
		if (entity != null && entity.getSize() > 0) {
			// 启动intent
			Notification notice = new Notification();
			notice.icon = R.drawable.notice_down_icon;
			notice.tickerText = this.getResources().getString(
					R.string.download_start, entity.getTitle());
			notice.when = System.currentTimeMillis();
			// FLAG_NO_CLEAR keeps the user from dismissing the progress notice, so it goes away
			// only through cancel(1).
			notice.flags = Notification.FLAG_NO_CLEAR;

			// 点击跳转
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(HomeActivity.EXTRA_TYPE, HomeActivity.TYPE_DOWNLOAD);
			// Each notice uses a request code equal to its notification id (1 to 4), so
			// FLAG_UPDATE_CURRENT refreshes the extras of its own PendingIntent only.
			PendingIntent clickIntent = PendingIntent.getActivity(this, 1, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notice.contentIntent = clickIntent;

			// 布局
			RemoteViews contentViews = new RemoteViews(getPackageName(),
					R.layout.item_notification);

			// 获得图片
			Bitmap bitmap = null;
			ImageTask task = new ImageTask(entity.getIcon());
			task.setAngle(UtilConstants.CIRCULAR_BEAD_IMAGE_ANGLE);
			task.setThumbnailWidth(UtilConstants.THUBNAILIMAGE_MAX_WIDTH);
			task.setThumbnailHeight(UtilConstants.THUBNAILIMAGE_MAX_HEIGHT);
			task.setImageType(ImageTask.ImageType.NORMAL);
			task.setShowType(FileTask.ShowType.NONE);
			task.setNeedToken(false);
			task.setGetType(ImageTask.GetType.RAM);
			task.setReload(false);
			// The icon is fetched with GetType.RAM and set only when a bitmap comes back, so the
			// notice can appear without an icon.
			bitmap = ImageManager.requestImage(this, task);
			if (bitmap != null) {
				contentViews.setBitmap(R.id.iv_notification, "setImageBitmap",
						bitmap);
			}

			// 显示进度
			int progress = (int) ((entity.getDownloadSize() * 100L / entity
					.getSize()) / 1024L);
			// The progress above is downloadSize*100/size, then divided by 1024, truncating. For
			// example, downloadSize 512000 and size 1000 give 51200, then 50, so the bar reaches
			// 100 only when downloadSize is 1024 times size.
			contentViews.setTextViewText(R.id.tv_notification, getString(
					R.string.download_ing, entity.getTitle(), progress + "%"));
			contentViews.setProgressBar(R.id.pb_notification, 100, progress,
					false);

			notice.contentView = contentViews;

			// Posting id 1 again each second replaces the existing notice rather than adding
			// another.
			manager.notify(1, notice);
		} else {
			manager.cancel(1);
		}
	}

	/**
	 * 显示解压进度通知
	 * 
	 * @param entity
	 *            下载实体类
	 */
	private void showUnzipProgress(DownloadEntity entity) {
		// Mirrors showDownloadProgress under id 2, using zip size over data size, so download and
		// unzip progress can be shown at the same time.
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 有数据显示数据
		if (entity != null && entity.getDataSize() > 0) {
			// 启动intent
			Notification notice = new Notification();
			notice.icon = R.drawable.ic_unzip_n_start;
			notice.tickerText = this.getResources().getString(
					R.string.download_unzip_start, entity.getTitle());
			notice.when = System.currentTimeMillis();
			notice.flags = Notification.FLAG_NO_CLEAR;

			// 点击跳转
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(HomeActivity.EXTRA_TYPE, HomeActivity.TYPE_DOWNLOAD);
			PendingIntent clickIntent = PendingIntent.getActivity(this, 2, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notice.contentIntent = clickIntent;

			// 布局
			RemoteViews contentViews = new RemoteViews(getPackageName(),
					R.layout.item_notification);

			// 获得图片
			Bitmap bitmap = null;
			ImageTask task = new ImageTask(entity.getIcon());
			task.setAngle(UtilConstants.CIRCULAR_BEAD_IMAGE_ANGLE);
			task.setThumbnailWidth(UtilConstants.THUBNAILIMAGE_MAX_WIDTH);
			task.setThumbnailHeight(UtilConstants.THUBNAILIMAGE_MAX_HEIGHT);
			task.setImageType(ImageTask.ImageType.NORMAL);
			task.setShowType(FileTask.ShowType.NONE);
			task.setNeedToken(false);
			task.setGetType(ImageTask.GetType.RAM);
			task.setReload(false);
			bitmap = ImageManager.requestImage(this, task);
			if (bitmap != null) {
				contentViews.setBitmap(R.id.iv_notification, "setImageBitmap",
						bitmap);
			}

			// 显示进度
			int progress = (int) ((entity.getZipSize() * 100L / entity
					.getDataSize()) / 1024L);
			// Same formula as the download notice: zipSize 2048000 over dataSize 20000 gives
			// 10240, then divided by 1024 gives 10%.
			contentViews.setTextViewText(R.id.tv_notification, getString(
					R.string.download_unzip_ing, entity.getTitle(), progress
							+ "%"));
			contentViews.setProgressBar(R.id.pb_notification, 100, progress,
					false);

			notice.contentView = contentViews;

			manager.notify(2, notice);
		} else {
			manager.cancel(2);
		}
	}

	/**
	 * 显示应用更新通知
	 * 
	 * @param response
	 *            网络处理消息
	 */
	private void showUpdateNotification(AppListEntity response) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 有数据显示数据
		if (response != null && response.getApps().size() > 0) {
			// The title carries the total count, and the content lists at most the first three
			// titles. With apps A, B, C and D, the loop builds "A,B,C," and the total 4 is still
			// passed separately.
			String title = this.getResources().getString(
					R.string.am_update_prompt1,
					response.getApps().size() + "");
			String content = "";
			for (int i = 0; i < response.getApps().size(); i++) {
				if (i == 3) {
					break;
				}
				content += response.getApps().get(i).getTitle() + ",";
			}
			// The size check above guarantees at least one title, so there is always a trailing
			// comma to cut here.
			content = content.substring(0, content.length() - 1);
			content = getString(R.string.am_update_prompt2, content,
					response.getApps().size() + "");

			// 启动intent
			Notification notice = new Notification();
			notice.icon = R.drawable.ic_launcher;
			notice.tickerText = title;
			notice.when = System.currentTimeMillis();
			// FLAG_AUTO_CANCEL removes this notice when it is tapped, unlike the progress notices.
			notice.flags = Notification.FLAG_AUTO_CANCEL;

			// 点击跳转
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(HomeActivity.EXTRA_TYPE, HomeActivity.TYPE_APP_UPDATE);
			PendingIntent clickIntent = PendingIntent.getActivity(this, 3, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Uses the standard title and text layout with the click intent, instead of a custom
			// RemoteViews.
			notice.setLatestEventInfo(this, title, content, clickIntent);

			manager.notify(3, notice);
		} else {
			manager.cancel(3);
		}
	}

	/**
	 * 显示新游戏通知
	 * 
	 * @param response
	 *            网络处理消息
	 */
	private void showNewGameNotification(BaseEntity response) {
		// Cancels id 4 when the reported total is zero or less; otherwise the title and content
		// both show the total.
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 有数据显示数据
		if (response.getTotalSize() <= 0) {
			manager.cancel(4);
		} else {
			String title = this.getString(R.string.new_game_prompt,
					response.getTotalSize() + "");
			// String.valueOf turns a null titles value into the text "null" instead of throwing.
			String content = getString(R.string.am_update_prompt2,
					String.valueOf(response.getTitles()), response.getTotalSize() + "");

			// 启动intent
			Notification notice = new Notification();
			notice.icon = R.drawable.ic_launcher;
			notice.tickerText = title;
			notice.when = System.currentTimeMillis();
			notice.flags = Notification.FLAG_AUTO_CANCEL;

			// 点击跳转
			Intent i = new Intent(this, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra(HomeActivity.EXTRA_TYPE, HomeActivity.TYPE_NEW_GAME);
			PendingIntent clickIntent = PendingIntent.getActivity(this, 4, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notice.setLatestEventInfo(this, title, content, clickIntent);

			manager.notify(4, notice);
		}
	}

	/**
	 * 显示进度通知
	 */
	private void showProgress() {
		// 获得下载列表
		List<DownloadEntity> downloads = GlobalManager.getDownloads(this);

		// 搜索下载数据
		DownloadEntity dEntity = null;
		DownloadEntity uEntity = null;
		// Only the first entry with STATUS_DOWNLOADING gets a notice, even if several are
		// downloading; when none is found, null is passed.
		for (DownloadEntity entity : downloads) {
			// 显示下载
			if (entity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
				dEntity = entity;
				break;
			}
		}

		this.showDownloadProgress(dEntity);

		// 搜索解压数据
		for (DownloadEntity entity : downloads) {
			// 显示解压
			String path = AppInfoUtil.getAppFilePath(this) + "/27az/datas/"
					+ entity.getFileData().hashCode();
			// An entry qualifies for the unzip notice only if all of these hold: it has a data
			// string, it is still unzipping, the unzip was not cancelled, its data file exists at
			// the path named by the data string's hash, and some bytes have been unzipped.
			if (!StringUtil.isEmpty(entity.getFileData())
					&& entity.getZipStatus() == DownloadEntity.ZIP_STATUS_ZIPING
					&& !entity.isCancelZip()
					&& FileUtil.isFileExist(path)
					&& entity.getZipSize() > 0) {
				uEntity = entity;
				break;
			}
		}

		// Receives null when no entry qualified, which cancels notice 2.
		this.showUnzipProgress(uEntity);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// 1秒刷新一次
		case MSG_SECOND:
			showProgress();
			// 发送mhandler1秒
			mHandler.removeMessages(MSG_SECOND);
			mHandler.sendEmptyMessageDelayed(MSG_SECOND, 1 * 1000);
			break;
		case MSG_2_SECOND:
			retryDownload();
			// 发送mhandler2秒
			mHandler.removeMessages(MSG_2_SECOND);
			mHandler.sendEmptyMessageDelayed(MSG_2_SECOND, 2000L);
			break;
		case MSG_HOUR:
			// The hourly checks run only while the app is in the background. Both preferences are
			// read each time, so changing them takes effect on the next hour.
			if (!AppInfoUtil.isAppRunOnForeground(this)) {
				if (ShareManager.getAppUpdate(this)) {
					// 获取安装的应用列表并更新通知
					getInstalledInfo();
				}

				if (ShareManager.getNewGame(this)) {
					getNewGame();
				}
			}

			// 发送mhandler1小时
			mHandler.removeMessages(MSG_HOUR);
			// The hour loop reschedules even when the checks were skipped, so they run again on a
			// later hour once the app leaves the foreground.
			mHandler.sendEmptyMessageDelayed(MSG_HOUR, 3600000L);
			break;
		case MSG_REQUEST_UPDATE_INFO:
			// Runs on the handler thread, after the worker thread has replaced mInstalledApps, so
			// the request is built from the new list.
			requestUpdateInfo();
			mHandler.removeMessages(MSG_REQUEST_UPDATE_INFO);
			break;
		}
	}

	/**
	 * 获取更新信息
	 * 
	 * @return 更新信息
	 */
	private String getUpdateInfo() {
		// Encodes mInstalledApps as package,versionCode pairs joined by "|". For example, apps a
		// (version 3) and b (version 7) give "a,3|b,7", and an empty list gives an empty string.
		String str = "";
		for (AppEntity entity : mInstalledApps) {
			str += entity.getPackageName() + "," + entity.getVersionCode()
					+ "|";
		}

		// 去掉分隔符
		if (!StringUtil.isEmpty(str)) {
			// Drops the final "|" added by the loop.
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * 请求更新信息
	 */
	private void requestUpdateInfo() {
		// 获取字符串形式的数据
		String str = getUpdateInfo();

		// 向服务器上传安装的应用列表
		AppUpdateRequest request = new AppUpdateRequest(AppListEntity.class,
				str);
		// The reply is recognised in broadcastHttp by its AppUpdateResponse type when it arrives
		// through notifyBroadcast.
		AppUpdateResponse response = new AppUpdateResponse();
		// 开启请求
		HttpManager.startRequest(this, request, response);
	}

	/**
	 * 请求新游戏信息
	 */
	private void getNewGame() {
		// 向服务器请求新游戏信息
		NewGameRequest request = new NewGameRequest(BaseEntity.class,
				ShareManager.getNewGameTime(this));
		// The request carries the stored new-game time. broadcastHttp calls setNewGameTime only
		// after a successful result that also shows a notice.
		NewGameResponse response = new NewGameResponse();
		// 开启请求
		HttpManager.startRequest(this, request, response);
	}

	/**
	 * 获取安装应用的信息
	 */
	private void getInstalledInfo() {
		// The installed-app scan runs off the handler thread. It assigns mInstalledApps before
		// posting MSG_REQUEST_UPDATE_INFO, so the request reads the fresh list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mInstalledApps = SystemInfoUtil.getUserApps(MessageService.this);
				mHandler.sendEmptyMessage(MSG_REQUEST_UPDATE_INFO);
			}
		}).start();
	}

	/**
	 * 网络处理广播
	 * 
	 * @param response
	 *            网络处理消息
	 */
	private void broadcastHttp(HttpResponse response) {
		// Update and new-game replies are told apart by response type. Any other response, such as
		// the plain HttpResponse of the download-end report, falls through both branches.
		if (response instanceof AppUpdateResponse) {
			if (response.getTaskError() == AsyncTask.TaskError.NONE) {
				AppListEntity entity = (AppListEntity) response
						.getBaseEntity();
				// A notice needs code 0, the app still in the background and the preference still
				// on; the last two are checked again because they can change while the request
				// runs.
				if (entity.getCode() == 0
						&& !AppInfoUtil.isAppRunOnForeground(MessageService.this)
						&& ShareManager.getAppUpdate(this)) {
					showUpdateNotification(entity);
				}
			}
		} else if (response instanceof NewGameResponse) {
			if (response.getTaskError() == AsyncTask.TaskError.NONE) {
				BaseEntity entity = response.getBaseEntity();
				if (entity.getCode() == 0
						&& !AppInfoUtil.isAppRunOnForeground(MessageService.this)
						&& ShareManager.getNewGame(this)) {
					// The new-game time is saved before the notice is shown, and only on this
					// path.
					ShareManager.setNewGameTime(this);
					showNewGameNotification(entity);
				}
			}
		}
	}

	/**
	 * 重新下载
	 */
	private void retryDownload() {
		List<DownloadEntity> downloads = GlobalManager.getDownloads(this);
		for (DownloadEntity downloadEntity : downloads) {
			// Every downloading entry is passed to BRDownloadManager again on each two-second
			// tick, not just the first one.
			if (downloadEntity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
				BRDownloadManager
						.requestDownloadFile(this, downloadEntity);
			}
		}
	}

	/**
	 * 安装应用
	 * 
	 * @param context
	 *            上下文
	 * @param item
	 *            下载实体类
	 */
	static public void install(final Context context,
			final DownloadEntity item) {
		// 判断是否正在安装
		if (item.getInstallStatus() != 1) {
			// Install status 1 marks a silent install in progress, so a second call during one
			// does nothing. Statuses 0 and 2 both allow a new attempt.
			final String path;
			String apkPath = AppInfoUtil.getAppFilePath(context) + "/27az/apps/"
					+ item.getFileLink().hashCode() + ".apk";
			// The apk name is the hash of the file link, or of the data string when the link is
			// empty. This matches the name AppStatusReceiver deletes after installation.
			if (StringUtil.isEmpty(item.getFileLink())) {
				apkPath = AppInfoUtil.getAppFilePath(context) + "/27az/apps/"
						+ item.getFileData().hashCode() + ".apk";
			}
			path = apkPath;
			// 判断是否静默安装
			boolean jingmo = ShareManager.getJingMoInstall(context);

			// 静默安装
			if (jingmo) {
				// The silent install runs on a new thread, and the item's status stays 1 until the
				// result is known.
				new Thread(new Runnable() {
					@Override
					public void run() {
						item.setInstallStatus(1);
						// 静默安装
						int result = PackageUtils
								.installSilent(context, path);
						// 发送安装结果广播
						Intent broadcast = new Intent(
								BroadcastManager.getFullAction(context, BroadcastManager.ACTION_INSTALL_RESULT));
						// The result code and apk path go into the broadcast, so notifyBroadcast
						// can show the matching error or fall back to a normal install with that
						// same path.
						broadcast.putExtra(BroadcastManager.EXTRA_ARG1, result);
						broadcast.putExtra(BroadcastManager.EXTRA_OBJECT, path);
						context.sendBroadcast(broadcast);

						// 设置安装状态
						switch (result) {
						// Results 1 and -1000000 reset the status to 0; any other code is stored
						// as 2.
						case 1:
							item.setInstallStatus(0);
							break;
						// 需要普通安装
						case -1000000:
							item.setInstallStatus(0);
							break;
						// 安装错误
						default:
							item.setInstallStatus(2);
						}
					}
				}).start();
			}
			// 普通安装
			else {
				// A normal install hands the apk to the installer and leaves the status at 0.
				item.setInstallStatus(0);
				PackageUtils.installNormal(context, path);
			}
		}
	}

	/**
	 * 发送广播
	 * 
	 * @param msg
	 *            消息
	 */
	@Override
	public void notifyBroadcast(Message msg) {
		// msg.obj's type depends on the action: an HttpResponse, a DownloadEntity, or a prompt
		// object turned into text.
		switch (msg.what) {
		case BroadcastManager.ACTION_HTTP_REQUEST:
			HttpResponse response = (HttpResponse) msg.obj;
			broadcastHttp(response);
			break;
		case BroadcastManager.ACTION_START_UNZIP: {
			NormalUtil.showToast(this, R.string.download_unzip_prompt);
			break;
		}
		case BroadcastManager.ACTION_UNZIP_SUCCESS: {
			DownloadEntity entity = (DownloadEntity) msg.obj;
			// The entity is swapped for the GlobalManager entry with the same app id, so install
			// sets the status on that listed entry rather than on the object carried by the
			// message.
			entity = GlobalManager.getDownloadByAppid(this, entity
					.getAppId());
			// Reports the finished download with app id, class id and user id. Its plain
			// HttpResponse matches neither branch of broadcastHttp, so the reply gets no further
			// handling.
			DownloadEndRequest request = new DownloadEndRequest(
					BaseEntity.class, entity.getAppId(),
					entity.getClassId(),
					ShareManager.getUserId(this));
			HttpResponse endResponse = new HttpResponse();
			// 开启请求
			HttpManager.startRequest(this, request, endResponse);

			// The unzip-success toast is shown only for entries that have a data string.
			if (!StringUtil.isEmpty(entity.getFileData())) {
				NormalUtil.showToast(this, this.getResources().getString(
						R.string.download_unzip_success, entity.getTitle()));
			}

			// 安装应用
			install(this, entity);
			break;
		}
		case BroadcastManager.ACTION_DOWNLOAD_PROMPT:
			// 弹出提示
			String toast = msg.obj.toString();
			NormalUtil.showToast(this, toast);
			break;
		case BroadcastManager.ACTION_INSTALL_RESULT:
			// 显示错误信息，提示时长5000
			switch (msg.arg1) {
			case 1:
				break;
			// 需要普通安装
			case -1000000:
				NormalUtil.showToast(this, R.string.jingmo_prompt);
				// Falls back to the normal installer with the apk path that install put in the
				// broadcast.
				PackageUtils.installNormal(this, msg.obj.toString());
				break;
			case -110:
				NormalUtil.showToast(this, R.string.install_err110, 5000);
				break;
			case -109:
				NormalUtil.showToast(this, R.string.install_err109, 5000);
				break;
			case -108:
				NormalUtil.showToast(this, R.string.install_err108, 5000);
				break;
			case -107:
				NormalUtil.showToast(this, R.string.install_err107, 5000);
				break;
			case -106:
				NormalUtil.showToast(this, R.string.install_err106, 5000);
				break;
			case -105:
				NormalUtil.showToast(this, R.string.install_err105, 5000);
				break;
			case -104:
				NormalUtil.showToast(this, R.string.install_err104, 5000);
				break;
			case -103:
				NormalUtil.showToast(this, R.string.install_err103, 5000);
				break;
			case -102:
				NormalUtil.showToast(this, R.string.install_err102, 5000);
				break;
			case -101:
				NormalUtil.showToast(this, R.string.install_err101, 5000);
				break;
			case -100:
				NormalUtil.showToast(this, R.string.install_err100, 5000);
				break;
			case -24:
				NormalUtil.showToast(this, R.string.install_err24, 5000);
				break;
			case -23:
				NormalUtil.showToast(this, R.string.install_err23, 5000);
				break;
			case -22:
				NormalUtil.showToast(this, R.string.install_err22, 5000);
				break;
			case -21:
				NormalUtil.showToast(this, R.string.install_err21, 5000);
				break;
			case -20:
				NormalUtil.showToast(this, R.string.install_err20, 5000);
				break;
			case -19:
				NormalUtil.showToast(this, R.string.install_err19, 5000);
				break;
			case -18:
				NormalUtil.showToast(this, R.string.install_err18, 5000);
				break;
			case -17:
				NormalUtil.showToast(this, R.string.install_err17, 5000);
				break;
			case -16:
				NormalUtil.showToast(this, R.string.install_err16, 5000);
				break;
			case -15:
				NormalUtil.showToast(this, R.string.install_err15, 5000);
				break;
			case -14:
				NormalUtil.showToast(this, R.string.install_err14, 5000);
				break;
			case -13:
				NormalUtil.showToast(this, R.string.install_err13, 5000);
				break;
			case -12:
				NormalUtil.showToast(this, R.string.install_err12, 5000);
				break;
			case -11:
				NormalUtil.showToast(this, R.string.install_err11, 5000);
				break;
			case -10:
				NormalUtil.showToast(this, R.string.install_err10, 5000);
				break;
			case -9:
				NormalUtil.showToast(this, R.string.install_err9, 5000);
				break;
			case -8:
				NormalUtil.showToast(this, R.string.install_err8, 5000);
				break;
			case -7:
				NormalUtil.showToast(this, R.string.install_err7, 5000);
				break;
			case -6:
				NormalUtil.showToast(this, R.string.install_err6, 5000);
				break;
			case -5:
				NormalUtil.showToast(this, R.string.install_err5, 5000);
				break;
			case -4:
				NormalUtil.showToast(this, R.string.install_err4, 5000);
				break;
			case -3:
				NormalUtil.showToast(this, R.string.install_err3, 5000);
				break;
			case -2:
				NormalUtil.showToast(this, R.string.install_err2, 5000);
				break;
			case -1:
				NormalUtil.showToast(this, R.string.install_err1, 5000);
				break;
			}
			break;
		}
	}
}
