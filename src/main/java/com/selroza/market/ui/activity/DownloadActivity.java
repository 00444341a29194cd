/*
 * Lists the download records from GlobalManager, lets the user check records to delete, and every
 * second redraws the status, progress, speed and size of the rows on screen. refreshDelete keeps
 * the delete bar, its count and the select-all box in step with how many records are checked. The
 * adapter's CheckListener, the check and delete buttons and back presses all run through
 * refreshDelete. While the delete bar is visible, Back clears every check instead of closing the
 * screen.
 */
package com.selroza.market.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.AiquUtil;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.adapter.DownloadAdapter;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.CustomProgressBar;

import java.util.List;

public class DownloadActivity extends BaseActivity {

	private DownloadAdapter mDownloadAdapter;

	/**
	 * The adapter calls this when a row's delete check changes, so the delete bar and select-all
	 * box follow it.
	 */
	private DownloadAdapter.CheckListener mCheckListener = new DownloadAdapter.CheckListener() {
		@Override
		public void onCheckDelete() {
			refreshDelete();
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_back:
					finish();
					break;
				case R.id.iv_check:
					// Works as a select-all toggle. If every record is already checked, all are
					// unchecked; otherwise all are checked. For example, 3 of 5 checked becomes 5
					// of 5.
					List<DownloadEntity> list = GlobalManager.getDownloads(mBaseActivity);
					int checkSize = GlobalManager.getCheckDeleteDownloadsSize(mBaseActivity);
					GlobalManager.setAllDownload(mBaseActivity, list.size() != checkSize);
					mDownloadAdapter.notifyDataSetChanged();
					refreshDelete();
					break;
				case R.id.iv_delete:
					// Deletes the checked records, then redraws the list and resets the delete bar
					// from the new counts.
					GlobalManager.deleteDownloads(mBaseActivity);
					mDownloadAdapter.notifyDataSetChanged();
					refreshDelete();
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		initViews();
		checkNetwort();
		// The first tick comes after one second. handleMessage re-posts it until onDestroy removes
		// it.
		mHandler.sendEmptyMessageDelayed(1, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(1);
	}

	@Override
	protected void clearDownload() {
		finish();
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			GlobalManager.getDownloads(mBaseActivity);
			refreshStatus();
			// Removing any pending message before re-posting keeps a single tick queued. The speed
			// values rely on this one-second interval.
			mHandler.removeMessages(1);
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	/**
	 * status is used directly as an index into the string array, so it must fall within the
	 * array's length.
	 */
	private String getStatus(int status, int resId) {
		String[] strs = mBaseActivity.getResources().getStringArray(resId);
		return strs[status];
	}

	@SuppressWarnings("deprecation")
	public void refreshStatus() {
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = mListView.getChildAt(i);
			TextView tvStatus = (TextView) v.findViewById(R.id.tv_status);
			if (tvStatus != null) {
				TextView tvSpeed = (TextView) v.findViewById(R.id.tv_speed);
				TextView tvSize = (TextView) v.findViewById(R.id.tv_size);
				ImageView ivStatus = (ImageView) v.findViewById(R.id.iv_status);
				TextView tvNextStatus = (TextView) v.findViewById(R.id.tv_next_status);
				CustomProgressBar cpb = (CustomProgressBar) v.findViewById(R.id.cpb);
				DownloadEntity item = (DownloadEntity) tvStatus.getTag();
				if (item.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
					tvStatus.setText(getStatus(DownloadEntity.STATUS_DOWNLOADING, R.array.download_status));
					cpb.setVisibility(View.VISIBLE);
					// Sizes are in bytes and getSize() is in KB, hence the 1024. For example,
					// 1,048,576 bytes of a 2048 KB item gives 50. A zero getSize() leaves the bar
					// as it is, as in DownloadAdapter.
					if (item.getSize() > 0)
						cpb.setProgress((int) (100L * item.getDataDownloadSize() / (item.getSize() * 1024L)), (int) (100L * item.getApkDownloadSize() / (item.getSize() * 1024L)));
					// Speed is the bytes gained since the previous one-second tick. For example,
					// 3,000,000 now and 2,500,000 before shows 500,000/s. The current size is
					// saved for the next tick. With no baseline, or a count that went down, it is 0.
					long size = item.getDownloadSize();
					long beforeSize = item.getDownloadBeforeSize();
					item.setDownloadBeforeSize(size);
					// A total of 0 means nothing has been received yet, so the speed field shows
					// the connecting text.
					if (size == 0) {
						tvSpeed.setText(R.string.download_connecting);
					} else if (beforeSize == 0 || size - beforeSize < 0) {
						tvSpeed.setText(AiquUtil.getSpeedSize(0l) + "/s");
					} else {
						tvSpeed.setText(AiquUtil.getSpeedSize(size - beforeSize) + "/s");
					}
					tvSize.setText(AiquUtil.getByteSize(size) + "/" + AiquUtil.getSize(item.getSize()));
					ivStatus.setBackgroundResource(R.drawable.ic_pause);
					tvNextStatus.setText(getStatus(DownloadEntity.STATUS_DOWNLOADING, R.array.download_next_status));
					// A record marked as downloading that is not actually transferring is shown as
					// waiting, with no speed.
					if (!item.isDownloading()) {
						tvStatus.setText(R.string.download_waiting);
						tvSpeed.setText("");
					}
				} else if (item.getStatus() == DownloadEntity.STATUS_PAUSE) {
					// Exception types 1 and 2 each show their own error text with retry as the
					// next action. Any other value shows the normal paused texts.
					if (item.getExceptionType() == 1) {
						tvStatus.setText(R.string.download_network_err);
						tvNextStatus.setText(R.string.download_retry);
					} else if (item.getExceptionType() == 2) {
						tvStatus.setText(R.string.download_network_file_err);
						tvNextStatus.setText(R.string.download_retry);
					} else {
						tvStatus.setText(getStatus(DownloadEntity.STATUS_PAUSE, R.array.download_status));
						tvNextStatus.setText(getStatus(DownloadEntity.STATUS_PAUSE, R.array.download_next_status));
					}
					cpb.setVisibility(View.VISIBLE);
					if (item.getSize() > 0)
						cpb.setProgress((int) (100L * item.getDataDownloadSize() / (item.getSize() * 1024L)), (int) (100L * item.getApkDownloadSize() / (item.getSize() * 1024L)));
					tvSpeed.setText("");
					long size = item.getDownloadSize();
					tvSize.setText(AiquUtil.getByteSize(size) + "/" + AiquUtil.getSize(item.getSize()));
					ivStatus.setBackgroundResource(R.drawable.ic_resume);
				} else {
					// Same check as the button labels in CPActivity. With no file data, a finished
					// zip or a cancelled zip, the install state is shown; otherwise the unzip
					// progress is shown.
					if (StringUtil.isEmpty(item.getFileData()) || item.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS || item.isCancelZip()) {
						int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity, item.getPackageName());
						// When the installed version matches, the shared record itself is updated
						// to installed, zip cancelled, success and zip status 2. Later ticks and
						// other screens then see the new state.
						if (localVersion != -1 && localVersion == item.getVersionCode()) {
							item.setInstalled(true);
							item.setCancelZip(true);
							item.setStatus(DownloadEntity.STATUS_SUCCESS);
							item.setZipStatus(2);
							tvStatus.setText(R.string.install_success);
							cpb.setVisibility(View.GONE);
							tvSpeed.setText(AiquUtil.getSize(item.getSize()));
							tvSize.setText("");
							ivStatus.setBackgroundResource(R.drawable.ic_start);
							tvNextStatus.setText(R.string.download_next_status);
						} else {
							// A zip exception takes priority over the install status text.
							if (item.isZipException()) {
								tvStatus.setText(R.string.zip_exception);
							} else {
								tvStatus.setText(getStatus(item.getInstallStatus(), R.array.install_status));
							}
							cpb.setVisibility(View.GONE);
							tvSpeed.setText(AiquUtil.getSize(item.getSize()));
							tvSize.setText("");
							ivStatus.setBackgroundResource(R.drawable.ic_install);
							tvNextStatus.setText(getStatus(item.getInstallStatus(), R.array.download_next_status2));
						}
					} else {
						tvStatus.setText(R.string.zip_status);
						cpb.setVisibility(View.VISIBLE);
						// Zip progress compares zipSize in bytes with dataSize in KB. A zero
						// getDataSize() leaves the bar as it is.
						if (item.getDataSize() > 0)
							cpb.setProgress((int) (100L * item.getZipSize() / (item.getDataSize() * 1024L)));
						// Unzip speed follows the same one-tick difference as download speed. It
						// has no connecting case, so 0 bytes just shows a speed of 0.
						long size = item.getZipSize();
						long beforeSize = item.getZipBeforeSize();
						item.setZipBeforeSize(size);
						if (beforeSize == 0 || size - beforeSize < 0) {
							tvSpeed.setText(AiquUtil.getSpeedSize(0l) + "/s");
						} else {
							tvSpeed.setText(AiquUtil.getSpeedSize(size - beforeSize) + "/s");
						}
						tvSize.setText(AiquUtil.getByteSize(item.getZipSize()) + "/" + AiquUtil.getSize(item.getDataSize()));
						ivStatus.setBackgroundResource(R.drawable.ic_cancel);
						tvNextStatus.setText(R.string.zip_cancel);
					}
				}
			}
		}
	}

	private ListView mListView;

	private void initViews() {
		View v;
		v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.iv_check);
		v.setOnClickListener(mOnClickListener);

		v = findViewById(R.id.iv_delete);
		v.setOnClickListener(mOnClickListener);

		mListView = (ListView) findViewById(R.id.lv);
		// tv_empty is shown in place of the list when there are no records.
		mListView.setEmptyView(findViewById(R.id.tv_empty));

		ImageView iv = new ImageView(mBaseActivity);
		int size = getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);

		mDownloadAdapter = new DownloadAdapter(mBaseActivity);
		mDownloadAdapter.setCheckListener(mCheckListener);
		// The adapter gets the same list that GlobalManager returns, so the check and delete calls
		// there show up after notifyDataSetChanged.
		mDownloadAdapter.setDownloads(GlobalManager.getDownloads(mBaseActivity));
		mListView.setAdapter(mDownloadAdapter);
	}

	private void refreshDelete() {
		List<DownloadEntity> list = GlobalManager.getDownloads(mBaseActivity);
		int checkSize = GlobalManager.getCheckDeleteDownloadsSize(mBaseActivity);
		View v = findViewById(R.id.rl_delete);
		// The delete bar is visible only while at least one record is checked.
		v.setVisibility(checkSize > 0 ? View.VISIBLE : View.INVISIBLE);

		ImageView iv = (ImageView) findViewById(R.id.iv_check);
		// The select-all box shows as checked when the checked count equals the record count, for
		// example 4 of 4.
		iv.setImageResource(checkSize == list.size() ? R.drawable.ic_checkbox_p : R.drawable.ic_checkbox_n);

		TextView tv = (TextView) findViewById(R.id.tv_delete);
		tv.setText(getString(R.string.delete_size, checkSize + ""));
	}

	@Override
	public void onBackPressed() {
		View v = findViewById(R.id.rl_delete);
		// A visible delete bar means delete mode. Back then unchecks everything and hides the bar
		// instead of leaving the screen.
		if (v.getVisibility() == View.VISIBLE) {
			GlobalManager.setAllDownload(mBaseActivity, false);
			mDownloadAdapter.notifyDataSetChanged();
			refreshDelete();
		} else {
			super.onBackPressed();
		}
	}
}
