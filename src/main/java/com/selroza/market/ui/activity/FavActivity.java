/*
 * Lists the user's saved favourite apps, with multi-select deletion and a live action label on
 * each row's download button. onResume reloads the list from FavSet and passes it to FavAdapter.
 * The check-all and delete controls and the adapter's check callback all change the AppEntity
 * checked flags and then call refreshDelete to bring the delete bar in line. Separately, message 1
 * on mHandler drives a once-per-second refreshStatus loop, started in onCreate and stopped in
 * onDestroy, which relabels the visible rows from download records and installed versions.
 */
package com.selroza.market.ui.activity;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.FavSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.adapter.FavAdapter;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;

import java.util.List;

public class FavActivity extends BaseActivity {
	private ListView mListView;
	private FavAdapter mFavAdapter;
	private List<AppEntity> mApps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fav);
		initViews();
		mHandler.sendEmptyMessage(1);
	}

	private void initViews() {
		View v = findViewById(R.id.btn_back);
		v.setOnClickListener(mOnClickListener);
		v = findViewById(R.id.iv_check);
		v.setOnClickListener(mOnClickListener);
		v = findViewById(R.id.iv_delete);
		v.setOnClickListener(mOnClickListener);

		mListView = (ListView) findViewById(R.id.lv);
		mListView.setEmptyView(findViewById(R.id.tv_empty));
		// A blank view of size4 height is added as a list header to give top spacing; it has no
		// download button, so refreshStatus skips it.
		ImageView iv = new ImageView(mBaseActivity);
		int size = getResources().getDimensionPixelSize(R.dimen.size4);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, size);
		iv.setLayoutParams(lp);
		mListView.addHeaderView(iv);
		mFavAdapter = new FavAdapter(mBaseActivity);
		mFavAdapter.setCheckListener(mCheckListener);
		mListView.setAdapter(mFavAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so favourites changed on other screens appear when the user
		// returns.
		mApps = FavSet.getFavs(mBaseActivity);
		mFavAdapter.setApps(mApps);
		refreshDelete();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(1);
	}

	private void refreshDelete() {
		int checkSize = getCheckSize();
		View v = findViewById(R.id.rl_delete);
		v.setVisibility(checkSize > 0 ? View.VISIBLE : View.INVISIBLE);
		ImageView iv = (ImageView) findViewById(R.id.iv_check);
		// The checked icon shows only when every item is checked; with an empty list 0 equals 0,
		// so the checked icon is shown.
		iv.setImageResource(checkSize == mApps.size() ? R.drawable.ic_checkbox_p
				: R.drawable.ic_checkbox_n);
		TextView tv = (TextView) findViewById(R.id.tv_delete);
		tv.setText(getString(R.string.delete_size, checkSize + ""));
	}

	private int getCheckSize() {
		int checkSize = 0;
		for (AppEntity item : mApps) {
			if (item.isChecked()) {
				checkSize++;
			}
		}
		return checkSize;
	}

	private void setAllChecked(boolean checked) {
		for (AppEntity item : mApps) {
			item.setChecked(checked);
		}
	}

	private void deleteFav() {
		for (int i = 0; i < mApps.size(); i++) {
			AppEntity item = mApps.get(i);
			if (item.isChecked()) {
				mApps.remove(i);
				FavSet.deleteFav(mBaseActivity, item.getAppId());
				// Removing an item shifts later items down, so i steps back to examine the item
				// that moved into this index. For example, with items 0 and 1 checked, removing 0
				// moves the old item 1 to index 0, which is then tested.
				i--;
			}
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.iv_check:
				int checkSize = getCheckSize();
				// Toggles the selection: if any item is unchecked, all become checked, otherwise
				// all are cleared; for example, 2 of 5 checked makes all 5 checked.
				setAllChecked(mApps.size() != checkSize);
				mFavAdapter.notifyDataSetChanged();
				refreshDelete();
				break;
			case R.id.iv_delete:
				deleteFav();
				mFavAdapter.notifyDataSetChanged();
				refreshDelete();
				break;
			default:
				break;
			}
		}
	};

	private FavAdapter.CheckListener mCheckListener = new FavAdapter.CheckListener() {
		@Override
		public void onCheckDelete() {
			refreshDelete();
		}
	};

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			refreshStatus();
			mHandler.removeMessages(1);
			// Clearing pending copies before rescheduling keeps a single one-second chain, even if
			// message 1 was sent more than once.
			mHandler.sendEmptyMessageDelayed(1, 1000);
		}
	}

	public void refreshStatus() {
		// Only rows attached to the list are visited, so an off-screen item gets its label on the
		// first tick after its row is shown.
		int childCount = mListView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = mListView.getChildAt(i);
			Button btnDownload = (Button) view.findViewById(R.id.btn_download);
			if (btnDownload != null) {
				AppEntity item = (AppEntity) btnDownload.getTag();
				DownloadEntity download = GlobalManager.getDownloadByAppid(
						mBaseActivity, item.getAppId());
				// A result of -1 is treated as not installed; any other value is compared with the
				// entity's version code.
				int localVersion = SystemInfoUtil.checkApkExist(mBaseActivity,
						item.getPackageName());
				// Without a download record, the same version installed offers launch, an older
				// one offers update, and a newer or missing install offers download.
				if (download == null) {
					if (localVersion != -1) {
						if (localVersion == item.getVersionCode()) {
							btnDownload.setText(R.string.download_launch);
						} else if (localVersion < item.getVersionCode()) {
							btnDownload.setText(R.string.am_do_update);
						} else {
							btnDownload.setText(R.string.download);
						}
					} else {
						btnDownload.setText(R.string.download);
					}
				} else {
					if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
						btnDownload.setText(R.string.pause);
					} else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
						btnDownload.setText(R.string.resume);
					} else {
						// Finished downloads whose file data is set and whose zip step has neither
						// succeeded nor been cancelled show the zip status. Otherwise an installed
						// copy gives launch or update, and a missing one takes its label from
						// download_next_status2, indexed by install status.
						if (!StringUtil.isEmpty(download.getFileData())
								&& (download.getZipStatus() != DownloadEntity.ZIP_STATUS_SUCCESS)
								&& (!download.isCancelZip())) {
							btnDownload.setText(R.string.zip_status);
						} else {
							if (localVersion != -1) {
								if (localVersion == item.getVersionCode()) {
									btnDownload.setText(R.string.download_launch);
								} else {
									btnDownload.setText(R.string.am_do_update);
								}
							} else {
								btnDownload.setText(getResources().getStringArray(
										R.array.download_next_status2)[download.getInstallStatus()]);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		View v = findViewById(R.id.rl_delete);
		// While the delete bar is visible, meaning something is checked, back clears the selection
		// instead of leaving the screen.
		if (v.getVisibility() == View.VISIBLE) {
			setAllChecked(false);
			mFavAdapter.notifyDataSetChanged();
			refreshDelete();
		} else {
			super.onBackPressed();
		}
	}
}
