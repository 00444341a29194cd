/*
 * Binds a list of AppEntity rows into recycled item views, each showing icon, title, size, style
 * labels and one action button whose label and click action depend on the app's download record
 * and its installed version. getView makes the same status decision twice: once to choose the
 * button label when the row is drawn, and again inside the button's click listener, which re-reads
 * the download record and installed version so the action matches the state at click time. Data
 * arrives through setApps. setShowPrompt and setFinish change group headers and row-click
 * broadcasting, but they do not refresh the list, so they only take effect the next time rows are
 * rebound.
 */
package com.selroza.market.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.manager.UnzipManager;
import com.selroza.market.util.network.downloads.BRDownloadManager;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.DynamicImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页列表(游戏列表)适配器
 */
public class HomeListAdapter extends BaseAdapter {
    /**
     * Activity对象
     */
    private BaseActivity mHomeActivity;
    /**
     * 游戏列表数据
     */
    private List<AppEntity> mApps = new ArrayList<AppEntity>();
    /**
     * LayoutInflater
     */
    private LayoutInflater mInflater;
    /**
     * 是否显示推荐或者版本
     */
    private boolean mShowPrompt;
    /**
     * 版本列表结束标识
     */
    private boolean mFinish;

    /**
     * 构造函数
     *
     * @param homeActivity Activity对象
     */
    public HomeListAdapter(BaseActivity homeActivity) {
        this.mHomeActivity = homeActivity;
        // Taken from the activity, so inflated rows use that activity's theme.
        this.mInflater = (LayoutInflater) mHomeActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * 设置列表数据
     *
     * @param apps 列表数据
     */
    public void setApps(List<AppEntity> apps) {
        // The caller's list is kept by reference, not copied, so later changes the caller makes to
        // it show up after the next notifyDataSetChanged.
        this.mApps = apps;
        notifyDataSetChanged();
    }

    /**
     * 设置是否显示推荐或者版本标题
     *
     * @param showPrompt boolean
     */
    public void setShowPrompt(boolean showPrompt) {
        // No refresh is triggered here; header visibility changes only when rows are next bound.
        this.mShowPrompt = showPrompt;
    }

    /**
     * 版本列表结束标识
     *
     * @param finish boolean
     */
    public void setFinish(boolean finish) {
        // Read only inside the row click listener, so a change applies to the next click without
        // any redraw.
        this.mFinish = finish;
    }

    public int getCount() {
        // One row per entry; group titles live inside item rows, so no extra header rows are
        // counted.
        return mApps.size();
    }

    public Object getItem(int position) {
        // Rows are bound by position straight from mApps, so getItem and getItemId are not relied
        // on.
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
        // 第一次初始化界面
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            // Inflated without a parent, so the row gets default list layout params instead of the
            // ones declared on the layout root.
            convertView = mInflater.inflate(R.layout.item_app, null);
            // 初始化界面控件
            holder.div = (DynamicImageView) convertView.findViewById(R.id.div_photo);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.llStyle = (LinearLayout) convertView.findViewById(R.id.ll_style);
            holder.btnDownload = (Button) convertView.findViewById(R.id.btn_download);
            holder.tvSize = (TextView) convertView.findViewById(R.id.tv_size);
            holder.tvPrompt = (TextView) convertView.findViewById(R.id.tv_prompt);
            holder.ivTag = (ImageView) convertView.findViewById(R.id.iv_tag);
            holder.rlList = (RelativeLayout) convertView.findViewById(R.id.rl_list);
            // The holder is kept in the view's tag, so recycled rows skip the findViewById
            // lookups.
            convertView.setTag(holder);
        }
        // 获取UI组件
        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final AppEntity item = mApps.get(position);
        // 开始设置值
        holder.tvPrompt.setVisibility(View.GONE);
        // A header appears on the first row and wherever the type differs from the previous row,
        // so mApps must be grouped by type to get one header per group. For example, types
        // [1,1,0,0] show "version" at position 0 and "suggest" at position 2.
        if (mShowPrompt && (position == 0 || mApps.get(position - 1).getType() != item.getType())) {
            holder.tvPrompt.setVisibility(View.VISIBLE);
            if (item.getType() == 1) {
                holder.tvPrompt.setText(R.string.detail_version);
            } else {
                holder.tvPrompt.setText(R.string.detail_suggest);
            }

        }
        // An id of 0 means no tag image for this style; the bitmap is then cleared so a recycled
        // row does not keep the previous app's tag.
        int resId = AiquUtil.getStyle(mHomeActivity, item.getStyle());
        if (resId != 0) {
            holder.ivTag.setImageResource(resId);
        } else {
            holder.ivTag.setImageBitmap(null);
        }
        mHomeActivity.addBroadcastView(holder.div);
        holder.div.requestImage(item.getIcon());
        holder.tvTitle.setText(item.getTitle());
        // The size text is formatted by AiquUtil.getSize from the raw size value.
        holder.tvSize.setText(AiquUtil.getSize(item.getSize()));
        // 事件设置
        holder.rlList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 显示分组提示或列表已结束时发送广播
                if (mShowPrompt || mFinish) {
                    // Sent before the detail screen starts, and only when headers are shown or the
                    // list is marked finished.
                    Intent intent = new Intent(BroadcastManager.getFullAction(mHomeActivity, BroadcastManager.ACTION_CLEAR_DETAIL));
                    mHomeActivity.sendBroadcast(intent);
                }
                Intent intent = new Intent(mHomeActivity, AppDetailActivity.class);
                intent.putExtra("extra_app", item);
                mHomeActivity.startActivity(intent);
            }
        });
        // 初始化按钮状态
        holder.btnDownload.setTag(item);
        // The download record is looked up by app id. A localVersion of -1 means the package is
        // not installed; any other value is the installed version code.
        DownloadEntity download = GlobalManager.getDownloadByAppid(mHomeActivity, item.getAppId());
        int localVersion = SystemInfoUtil.checkApkExist(mHomeActivity, item.getPackageName());
        // 如果不存在下载记录
        if (download == null) {
            if (localVersion != -1) {// 如果本地版本号不为-1，即存在已安装的应用
                // Example with server version 5: installed 5 shows launch, installed 3 shows
                // update, and installed 7 falls through to download.
                if (localVersion == item.getVersionCode()) { // 当本地版本与服务器版本一致，设置按钮显示为“打开”
                    holder.btnDownload.setText(R.string.download_launch);
                } else if (localVersion < item.getVersionCode()) { // 当本地版本小于服务器版本，
                    // 设置按钮显示为“更新”
                    holder.btnDownload.setText(R.string.am_do_update);
                } else { // 当本地版本大于服务器版本，设置按钮显示为“下载"
                    holder.btnDownload.setText(R.string.download);
                }
            } else { // 当本地版本等于-1,即不存在已安装的应用
                // 设置按钮显示为“下载”
                holder.btnDownload.setText(R.string.download);
            }
        } else {// 存在下载记录情况
            // 下载记录下载中状态，按钮显示“暂停”
            if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
                // While a record exists, its download status decides the label before any
                // installed-version check.
                holder.btnDownload.setText(R.string.pause);
            }
            // 下载记录暂停状态，按钮显示“继续”
            else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
                holder.btnDownload.setText(R.string.resume);
            }
            // 下载记录其他状态
            else {
                // 是否有数据包
                // 是否有数据包待解压
                // 是否有解压过程
                if (StringUtil.isEmpty(download.getFileData()) || download.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS || download.isCancelZip()) {
                    // The data side counts as settled when there is no data package, unzipping
                    // succeeded, or unzipping was cancelled; only then does the label depend on
                    // install state. Otherwise the unzip label is shown.
                    if (localVersion != -1 && localVersion == item.getVersionCode()) {
                        holder.btnDownload.setText(R.string.download_launch);
                    } else {
                        int index = download.getInstallStatus();
                        // getInstallStatus is used directly as an index into the
                        // download_next_status2 string array, so it must fall within that array's
                        // bounds.
                        holder.btnDownload.setText(getStatus(index, R.array.download_next_status2));
                    }
                } else {
                    holder.btnDownload.setText(R.string.zip_status);
                }
            }
        }
        holder.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // State is read again at click time, because the download or the install may have
                // changed since the row was drawn.
                final DownloadEntity downloadEntity = GlobalManager.getDownloadByAppid(mHomeActivity, item.getAppId());
                int localVersion = SystemInfoUtil.checkApkExist(mHomeActivity, item.getPackageName());
                if (downloadEntity == null) {
                    // 已安装，点击打开
                    if (localVersion != -1 && localVersion == item.getVersionCode()) {
                        // Used when the installed version equals the server version; a match is
                        // required, so an older or newer install takes the download branch.
                        PackageManager pm = mHomeActivity.getPackageManager();
                        Intent intent = pm.getLaunchIntentForPackage(item.getPackageName());
                        // Packages without a launcher activity have no launch intent
                        if (intent != null) {
                            mHomeActivity.startActivity(intent);
                        }
                    } else {// 未安装
                        // When the app needs a higher SDK than the device runs, the user must
                        // confirm first; cancelling adds nothing to the download table.
                        if (item.getSdkVersion() > Build.VERSION.SDK_INT) {
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 添加到下载表
                                    AppDetailActivity.addDownload(mHomeActivity, item);
                                }
                            };
                            AlertDialog.Builder builder = new AlertDialog.Builder(mHomeActivity);
                            builder.setTitle(R.string.prompt);
                            builder.setMessage(R.string.download_sdk_version_prompt);
                            builder.setNegativeButton(R.string.cancel, null);
                            builder.setPositiveButton(R.string.confirm, onClickListener);
                            builder.create().show();
                        } else {
                            // 添加到下载表
                            AppDetailActivity.addDownload(mHomeActivity, item);
                        }
                    }
                } else {
                    // 下载记录下载中状态
                    if (downloadEntity.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
                        // 数据库，置为暂停状态
                        downloadEntity.setStatus(DownloadEntity.STATUS_PAUSE);
                        // Pausing only writes the new status to the database; no download-manager
                        // call is made on this path.
                        DownloadSet.updateDownload(mHomeActivity, downloadEntity);
                    }
                    // 下载记录暂停状态
                    else if (downloadEntity.getStatus() == DownloadEntity.STATUS_PAUSE) {
                        // 数据库置为下载中
                        downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
                        // 开启下载队列
                        BRDownloadManager.requestDownloadFile(mHomeActivity, downloadEntity);
                        // The status is set to downloading before the request, so the entity
                        // handed to the download queue already carries it; the database is updated
                        // afterwards.
                        DownloadSet.updateDownload(mHomeActivity, downloadEntity);
                    } else {
                        // 是否有数据包
                        // 是否有数据包待解压
                        // 是否有解压过程
                        if (StringUtil.isEmpty(downloadEntity.getFileData()) || downloadEntity.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS
                                || downloadEntity.isCancelZip()) {
                            // 已安装，点击打开
                            if (localVersion != -1 && localVersion == item.getVersionCode()) {
                                PackageManager pm = mHomeActivity.getPackageManager();
                                Intent intent = pm.getLaunchIntentForPackage(item.getPackageName());
                                // Packages without a launcher activity have no launch intent
                                if (intent != null) {
                                    mHomeActivity.startActivity(intent);
                                }
                            } else {// 未安装
                                // Local file names come from String.hashCode of the link and the
                                // data string. The apk gets ".apk" and the data file has no
                                // extension; for example, a link hashing to -12345 maps to
                                // .../apps/-12345.apk.
                                String filePath = AppInfoUtil.getAppFilePath(mHomeActivity) + "/27az/apps/" + downloadEntity.getFileLink().hashCode() + ".apk";
                                // Because && binds tighter than ||, the check below reads: (the
                                // item has an apk link and the apk file is missing) or (there is a
                                // data package and its file is missing).
                                String fileData = AppInfoUtil.getAppFilePath(mHomeActivity) + "/27az/datas/" + downloadEntity.getFileData().hashCode();
                                // 如果apk文件或者数据包不存在
                                if (!StringUtil.isEmpty(item.getFileLink()) && !FileUtil.isFileExist(filePath) || !StringUtil.isEmpty(downloadEntity.getFileData())
                                        && !FileUtil.isFileExist(fileData)) {
                                    // 下载表和數據庫復原
                                    downloadEntity.setCancelZip(false);
                                    // Every progress and unzip counter goes back to zero, so the
                                    // download starts over rather than resuming from stale sizes.
                                    downloadEntity.setDataDownloadSize(0);
                                    downloadEntity.setApkDownloadSize(0);
                                    downloadEntity.setDownloadBeforeSize(0);
                                    downloadEntity.setZipSize(0);
                                    downloadEntity.setZipStatus(0);
                                    downloadEntity.setStatus(DownloadEntity.STATUS_DOWNLOADING);
                                    // 开启下载队列
                                    BRDownloadManager.requestDownloadFile(mHomeActivity, downloadEntity);
                                    // The list refreshes after the database write so this row's
                                    // button picks up the downloading label.
                                    DownloadSet.updateDownload(mHomeActivity, downloadEntity);
                                    // 刷新界面
                                    notifyDataSetChanged();
                                } else { // 確定併已下載apk文件後，要進行是否解壓的判斷
                                    // The apk is present. If there is a data package, unzipping
                                    // restarts from zero instead of installing right away.
                                    if (!StringUtil.isEmpty(downloadEntity.getFileData())) {
                                        // 下载表
                                        downloadEntity.setCancelZip(false);
                                        downloadEntity.setZipSize(0);
                                        downloadEntity.setZipStatus(0);
                                        // 开启解包进程，更新数据库
                                        UnzipManager.requestZipFile(mHomeActivity, downloadEntity);
                                        DownloadSet.updateDownload(mHomeActivity, downloadEntity);
                                        notifyDataSetChanged();
                                    } else {// 不解压就直接安装
                                        // When ShareManager.getJingMoInstall returns true, the
                                        // download screen is opened after the install request.
                                        MessageService.install(mHomeActivity, downloadEntity);
                                        if (ShareManager.getJingMoInstall(mHomeActivity)) {
                                            Intent intent = new Intent(mHomeActivity, DownloadActivity.class);
                                            mHomeActivity.startActivity(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        // 设置样式标签内容
        holder.llStyle.removeAllViews();
        // Recycled rows keep old labels, so they are removed first. The style string is split on a
        // literal pipe, escaped because split takes a regex; for example, "hot|new" gives two
        // labels.
        if (!StringUtil.isEmpty(item.getStyle())) {
            String[] strs = item.getStyle().split("\\|");
            // This one dimension serves as both the side padding inside each label and the gap to
            // the next label.
            int size3 = mHomeActivity.getResources().getDimensionPixelSize(R.dimen.size3);
            for (int i = 0; i < strs.length; i++) {
                TextView tv = new TextView(mHomeActivity);
                tv.setBackgroundResource(R.drawable.bg_style);
                tv.setTextColor(mHomeActivity.getResources().getColor(R.color.white));
                // setTextSize(float) is in sp, so labels scale with the user's font setting.
                tv.setTextSize(12);
                tv.setGravity(Gravity.CENTER);
                tv.setText(strs[i]);
                tv.setPadding(size3, 0, size3, 0);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = size3;
                holder.llStyle.addView(tv, lp);
            }
        }
        return convertView;
    }

    /**
     * @param index index
     * @param resId resId
     * @return 返回STRING
     */
    private String getStatus(int index, int resId) {
        Resources resources = mHomeActivity.getResources();
        String[] status = resources.getStringArray(resId);
        // The index is not bounds-checked; a value outside the array length throws.
        return status[index];
    }

    /**
     * 如果LIST项很多，快速回收UI
     *
     */
    public static class ViewHolder {
        /**
         * 游戏LOGO
         */
        public DynamicImageView div;
        /**
         * 游戏名称
         */
        public TextView tvTitle;
        /**
         * 游戏样式标签
         */
        public LinearLayout llStyle;
        /**
         * 下载安装按钮
         */
        public Button btnDownload;
        /**
         * 游戏大小
         */
        public TextView tvSize;
        /**
         * 分组提示标题（版本或推荐）
         */
        public TextView tvPrompt;
        /**
         * 游戏标签
         */
        public ImageView ivTag;
        /**
         * 列表项布局
         */
        public RelativeLayout rlList;
    }
}
