/*
 * Shows the phone's installed apps and the apps with updates on two swipeable pages, kept in step
 * with a radio group used as tabs. onCreate fills the installed page, loads any cached update list
 * and requests a fresh one, then starts a message loop that repaints the update buttons every 1500
 * ms. Both pages share one selection bar: checking rows, toggling all or pressing delete reads the
 * current page index and acts on the matching list from GlobalManager. Server replies arrive in
 * broadcastHttp, which stores the update list or opens an app's detail page.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.database.SuggestSet;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.DownloadEntity;
import com.selroza.market.http.request.AppIdRequest;
import com.selroza.market.http.request.AppUpdateRequest;
import com.selroza.market.http.response.AppIdResponse;
import com.selroza.market.http.response.AppUpdateResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.ui.adapter.AmInstalledAdapter;
import com.selroza.market.ui.adapter.AmUpdateAdapter;
import com.selroza.market.ui.adapter.DetailAdapter;
import com.selroza.market.ui.widget.MyViewPager;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AppManagerActivity extends BaseActivity {

    /**
     * Value of EXTRA_TYPE that opens the activity on the updates page; any other value, including
     * a missing extra (read as 0), opens the installed page.
     */
    public final static int TYPE_UPDATE = 0x01;
    public final static String EXTRA_TYPE = "extra_type";

    /**
     * List on the updates page; refreshStatus walks its visible rows.
     */
    private ListView mListView;
    private View mViewUpdate;
    private AmInstalledAdapter mAmInstalledAdapter;
    private AmUpdateAdapter mAmUpdateAdapter;
    private MyViewPager mViewPager;
    private View mViewInstalled;
    /**
     * Starting page requested by the launching intent, read once in onCreate.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_manager);
        // Read before initViews because initViews uses it to pick the first checked tab.
        mType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        initViews();
        // The installed page is filled before requestAppUpdate so the tab titles and the ignore
        // label reflect the stored lists at once.
        notifyAppInstalledOk();
        requestAppUpdate();
        // Starts the repeating status refresh handled in handleMessage; onDestroy stops it.
        mHandler.sendEmptyMessage(1);
    }

    /**
     * Builds the two pager pages in order: index 0 installed, index 1 updates. That order must
     * match the radio buttons' child order, because both listeners map positions and child indices
     * directly to each other.
     */
    private void initViews() {
        View v = findViewById(R.id.btn_back);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.iv_check);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.iv_delete);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.tv_clear_ignore);
        v.setOnClickListener(mOnClickListener);

        mViewPager = (MyViewPager) findViewById(R.id.vp);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        List<View> views = new ArrayList<View>();

        // Inflated with a null parent because the pager adapter attaches the page later.
        mViewInstalled = mLayoutInflater.inflate(R.layout.item_am_paper_install, null);
        ListView lvInstalled = (ListView) mViewInstalled.findViewById(R.id.lv);
        // Empty header row of height size4 gives each list a top gap; it has no ll_operation view,
        // so refreshStatus skips it.
        ImageView iv = new ImageView(mBaseActivity);
        int size = mBaseActivity.getResources().getDimensionPixelSize(R.dimen.size4);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, size);
        iv.setLayoutParams(lp);
        lvInstalled.addHeaderView(iv);

        mAmInstalledAdapter = new AmInstalledAdapter(mBaseActivity);
        mAmInstalledAdapter.setCheckListener(mCheckListener);
        lvInstalled.setAdapter(mAmInstalledAdapter);
        views.add(mViewInstalled);

        mViewUpdate = mLayoutInflater.inflate(R.layout.item_am_pager, null);
        mListView = (ListView) mViewUpdate.findViewById(R.id.lv);
        iv = new ImageView(mBaseActivity);
        lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size);
        iv.setLayoutParams(lp);
        mListView.addHeaderView(iv);

        mAmUpdateAdapter = new AmUpdateAdapter(mBaseActivity);
        // The update adapter reports check changes here, so the delete bar is recounted from the
        // stored update list.
        mAmUpdateAdapter.setCheckListener(new AmUpdateAdapter.CheckListener() {

            @Override
            public void onCheckDelete() {
                List<AppEntity> list = GlobalManager.getUpdateApps(mBaseActivity);
                refreshDelete(list);
            }
        });
        mListView.setAdapter(mAmUpdateAdapter);

        views.add(mViewUpdate);
        DetailAdapter adapter = new DetailAdapter(views);
        mViewPager.setAdapter(adapter);

        RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
        // The listener is set before a button is checked below, so checking a tab that changes the
        // selection also runs it, moving the pager and refreshing the bars.
        rg.setOnCheckedChangeListener(mOnCheckedChangeListener);

        if (mType == TYPE_UPDATE) {
            RadioButton rb = (RadioButton) findViewById(R.id.rb_update);
            rb.setChecked(true);
        } else {
            RadioButton rb = (RadioButton) findViewById(R.id.rb_installed);
            rb.setChecked(true);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the pending refresh so the 1500 ms loop stops once the activity is destroyed.
        mHandler.removeMessages(1);
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
            RadioButton rb = (RadioButton) rg.getChildAt(position);
            rb.setChecked(true);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        // Finds the index of the checked button among the group's children. Index 1 (updates)
        // triggers a fresh update request, then the pager moves to that index and the delete bar
        // and ignore label are recomputed for that page's list.
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == checkedId) {
                    if (i == 1) {
                        requestAppUpdate();
                    }
                    mViewPager.setCurrentItem(i);

                    List<AppEntity> apps = null;
                    if (i == 0) {
                        apps = GlobalManager.getInstalledApps(mBaseActivity);
                    } else {
                        apps = GlobalManager.getUpdateApps(mBaseActivity);
                    }
                    refreshDelete(apps);
                    refreshClearIgnore();
                }
            }
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each list action first picks the installed list for page 0 or the update list for
            // any other page, then notifies only that page's adapter.
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.tv_clear_ignore:
                    // Deletes the stored suggestions of kind 3, which are counted by
                    // refreshClearIgnore, then asks the server again for updates without showing
                    // the loading view.
                    SuggestSet.deleteSuggest(mBaseActivity, 3);
                    refreshClearIgnore();
                    {
                        //刷新数据
                        AppUpdateRequest request = new AppUpdateRequest(
                                AppListEntity.class,
                                GlobalManager.getUpdateInfo(mBaseActivity));
                        AppUpdateResponse response = new AppUpdateResponse();
                        HttpManager.startRequest(mBaseActivity, request, response);
                    }
                    break;
                case R.id.iv_check:
                    List<AppEntity> apps = null;
                    if (mViewPager.getCurrentItem() == 0) {
                        apps = GlobalManager.getInstalledApps(mBaseActivity);
                    } else {
                        apps = GlobalManager.getUpdateApps(mBaseActivity);
                    }
                    // Toggle all: if any row is unchecked everything becomes checked, otherwise
                    // everything is cleared. With 5 apps and 2 checked, 5 != 2 checks all five;
                    // with 5 of 5 checked they are all cleared. An empty list gives 0 == 0 and
                    // changes nothing.
                    int checkSize = getCheckSize(apps);
                    setAllChecked(apps.size() != checkSize, apps);
                    if (mViewPager.getCurrentItem() == 0) {
                        mAmInstalledAdapter.notifyDataSetChanged();
                    } else {
                        mAmUpdateAdapter.notifyDataSetChanged();
                    }
                    refreshDelete(apps);
                    break;
                case R.id.iv_delete:
                    apps = null;
                    if (mViewPager.getCurrentItem() == 0) {
                        apps = GlobalManager.getInstalledApps(mBaseActivity);
                    } else {
                        apps = GlobalManager.getUpdateApps(mBaseActivity);
                    }
                    // Acts on the checked rows and clears every check, so the following
                    // refreshDelete hides the delete bar.
                    delete(apps);
                    if (mViewPager.getCurrentItem() == 0) {
                        mAmInstalledAdapter.notifyDataSetChanged();
                    } else {
                        mAmUpdateAdapter.notifyDataSetChanged();
                    }
                    refreshDelete(apps);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void handleMessage(Message msg) {
        // Removing pending messages before posting keeps a single refresh queued even if message 1
        // was sent more than once.
        if (msg.what == 1) {
            refreshStatus();
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, 1500);
        }
    }

    /**
     * 请求APP更新
     */
    private void requestAppUpdate() {
        List<AppEntity> apps = GlobalManager.getUpdateApps(mBaseActivity);
        if (apps.size() > 0) {
            mAmUpdateAdapter.setApps(apps);
            refreshUpdateTitle(apps.size());
            mViewUpdate.findViewById(R.id.tv_empty).setVisibility(View.INVISIBLE);
        }

        Log.e("showLoadingView","showLoadingView");
        if (apps.size() <= 0) {
            showLoadingView();
        }
        // 请求数据
        AppUpdateRequest request = new AppUpdateRequest(
                AppListEntity.class,
                GlobalManager.getUpdateInfo(mBaseActivity));
        AppUpdateResponse response = new AppUpdateResponse();
        HttpManager.startRequest(mBaseActivity, request, response);
    }

    /**
     * Hidden by default and never shown on the installed page. On the updates page it shows the
     * count of kind-3 suggestions, and only when that count is above zero.
     */
    private void refreshClearIgnore() {
        TextView tv = (TextView) findViewById(R.id.tv_clear_ignore);
        tv.setVisibility(View.INVISIBLE);
        if (mViewPager.getCurrentItem() == 0) {
            return;
        }
        int count = SuggestSet.getSuggestCount(mBaseActivity, 3);
        if (count > 0) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.am_clear_ignore, count + ""));
        }
    }

    /**
     * Updates the shared selection bar for the given list: the bar shows while any row is checked,
     * the check-all icon looks pressed when every row is checked, and the text shows the count.
     * The delete icon is visible only on the installed page.
     */
    private void refreshDelete(List<AppEntity> apps) {
        int checkSize = getCheckSize(apps);
        View v = findViewById(R.id.rl_delete);
        v.setVisibility(checkSize > 0 ? View.VISIBLE : View.INVISIBLE);

        ImageView iv = (ImageView) findViewById(R.id.iv_check);
        // An empty list also reads as all checked (0 == 0), but the bar stays hidden because
        // checkSize is 0.
        iv.setImageResource(checkSize == apps.size() ? R.drawable.ic_checkbox_p
                : R.drawable.ic_checkbox_n);
        TextView tv = (TextView) findViewById(R.id.tv_delete);
        tv.setText(getString(R.string.delete_size, checkSize + ""));

        ImageView ivDelete = (ImageView) findViewById(R.id.iv_delete);
        ivDelete.setVisibility(mViewPager.getCurrentItem() == 0 ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * Counts the rows whose checked flag is set; returns 0 for an empty list.
     */
    private int getCheckSize(List<AppEntity> apps) {
        int checkSize = 0;
        for (AppEntity item : apps) {
            if (item.isChecked()) {
                ++checkSize;
            }
        }
        return checkSize;
    }

    /**
     * Sets the same flag on every entry in the list and leaves the list itself unchanged.
     */
    private void setAllChecked(boolean checked, List<AppEntity> apps) {
        for (AppEntity item : apps) {
            item.setChecked(checked);
        }
    }

    /**
     * 卸载已安装的选中APP，或将选中的待更新APP加入下载
     */
    private void delete(List<AppEntity> apps) {
        // The page is read for each checked item. Page 0 starts one system uninstall screen per
        // checked app; any other page queues each checked app for download.
        for (int i = 0; i < apps.size(); ++i) {
            AppEntity item = apps.get(i);
            if (item.isChecked()) {
                if (mViewPager.getCurrentItem() == 0) {
                    uninstallApp(item.getPackageName());
                } else {
                    addDownload(item);
                }
            }
            // Runs for every item, checked or not, so all checks are cleared after the loop.
            item.setChecked(false);
        }
    }

    /**
     * Copies the update entry into a new download record stamped with the current time and hands
     * it to GlobalManager.
     */
    private void addDownload(AppEntity item) {
        DownloadEntity download = new DownloadEntity();
        download.setAppId(item.getAppId());
        download.setIcon(item.getIcon());
        download.setTitle(item.getTitle());
        download.setClassId(item.getClassId());
        download.setSize(item.getSize());
        // Empty links are copied as they are. Otherwise only the second '#'-separated segment is
        // kept, so "x#y#z" becomes "y".
        if (StringUtil.isEmpty(item.getFileLink())) {
            download.setFileLink(item.getFileLink());
        } else {
            download.setFileLink(item.getFileLink().split("\\#")[1]);
        }
        // Same rule as the file link: "x#y#z" stores "y".
        if (StringUtil.isEmpty(item.getFileData())) {
            download.setFileData(item.getFileData());
        } else {
            download.setFileData(item.getFileData().split("\\#")[1]);
        }
        download.setDataSize(item.getDataSize());
        download.setVersionCode(item.getVersionCode());
        download.setClassesId(item.getClassesId());
        download.setCN(item.getCN());
        download.setPackageName(item.getPackageName());
        download.setTimestamp(System.currentTimeMillis());
        GlobalManager.addDownload(mBaseActivity, download);
    }

    /**
     * 卸载APP
     */
    private void uninstallApp(String packname) {
        // A package: URI with ACTION_DELETE opens the system uninstall prompt for that package;
        // the activity itself removes nothing.
        Uri packageURI = Uri.parse("package:" + packname);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        startActivity(uninstallIntent);
    }

    @Override
    public void onBackPressed() {
        View v = findViewById(R.id.rl_delete);
        if (v.getVisibility() == View.VISIBLE) {
            List<AppEntity> apps = null;
            if (mViewPager.getCurrentItem() == 0) {
                apps = GlobalManager.getInstalledApps(mBaseActivity);
            } else {
                apps = GlobalManager.getUpdateApps(mBaseActivity);
            }
            setAllChecked(false, apps);
            if (mViewPager.getCurrentItem() == 0) {
                mAmInstalledAdapter.notifyDataSetChanged();
            } else {
                mAmUpdateAdapter.notifyDataSetChanged();
            }
            refreshDelete(apps);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A size of 0 or less shows the plain tab title; a positive size is formatted into the title,
     * for example 3 gives am_update1 filled with "3".
     */
    private void refreshUpdateTitle(int size) {
        // 刷新导航
        RadioButton rb = (RadioButton) findViewById(R.id.rb_update);
        if (size <= 0) {
            rb.setText(R.string.am_update);
        } else {
            rb.setText(getString(R.string.am_update1, size + ""));
        }
    }

    /**
     * Repaints only the update rows currently attached to the list, using the AppEntity stored as
     * the tag of each row's ll_operation view and the matching download record found by app id.
     */
    public void refreshStatus() {
        int childCount = mListView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View v = mListView.getChildAt(i);
            LinearLayout llOperation = (LinearLayout) v
                    .findViewById(R.id.ll_operation);
            // Rows without ll_operation, such as the header spacer, are skipped.
            if (llOperation != null) {
                ImageView iv = (ImageView) v.findViewById(R.id.iv_operation);
                TextView tv = (TextView) v.findViewById(R.id.tv_operation);
                AppEntity item = (AppEntity) llOperation.getTag();
                DownloadEntity download = GlobalManager.getDownloadByAppid(mBaseActivity, item.getAppId());
                Animation animation = null;
                iv.clearAnimation();
                // No download record means the app has not been queued, so the row offers an
                // update.
                if (download == null) {
                    iv.setImageResource(R.drawable.ic_update);
                    iv.clearAnimation();
                    tv.setText(R.string.am_do_update);
                } else {
                    // Downloading and paused records look the same: spinning updating icon and
                    // updating text.
                    if (download.getStatus() == DownloadEntity.STATUS_DOWNLOADING) {
                        animation = AnimationUtils.loadAnimation(mBaseActivity,
                                R.anim.loading_anim);
                        iv.setImageResource(R.drawable.ic_updating);
                        iv.startAnimation(animation);
                        tv.setText(R.string.am_do_updating);
                    } else if (download.getStatus() == DownloadEntity.STATUS_PAUSE) {
                        animation = AnimationUtils.loadAnimation(mBaseActivity,
                                R.anim.loading_anim);
                        iv.setImageResource(R.drawable.ic_updating);
                        iv.startAnimation(animation);
                        tv.setText(R.string.am_do_updating);
                    } else {
                        // A finished record shows the install icon. The text reads install when
                        // there is no file data, the unzip has succeeded, or the unzip was
                        // cancelled; otherwise it reads installing.
                        if (StringUtil.isEmpty(download.getFileData()) || download.getZipStatus() == DownloadEntity.ZIP_STATUS_SUCCESS || download.isCancelZip()) {
                            iv.setImageResource(R.drawable.ic_install);
                            iv.clearAnimation();
                            tv.setText(R.string.install);

                        } else {
                            iv.setImageResource(R.drawable.ic_install);
                            iv.clearAnimation();
                            tv.setText(R.string.installing);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void broadcastHttp(HttpResponse response) {
        // Handles both request types this activity sends. For either, a transport error or a
        // non-zero code shows a toast, and the loading view is dismissed in every case.
        if (response instanceof AppUpdateResponse) {
            if (response.getTaskError() == AsyncTask.TaskError.NONE) {
                AppListEntity entity = (AppListEntity) response.getBaseEntity();
                if (entity.getCode() == 0) {
                    List<AppEntity> apps = entity.getApps();
                    View v = mViewUpdate.findViewById(R.id.tv_empty);
                    // The empty text shows only when the server returns no updates.
                    v.setVisibility(apps.size() > 0 ? View.INVISIBLE
                            : View.VISIBLE);
                    // The list is stored first and the adapter is then given the stored list back,
                    // so the page and GlobalManager show the same entries.
                    GlobalManager.setUpdateApps(mBaseActivity, apps);
                    mAmUpdateAdapter.setApps(GlobalManager
                            .getUpdateApps(mBaseActivity));
                    refreshUpdateTitle(apps.size());
                } else {
                    NormalUtil.showToast(mBaseActivity, entity.getMessage());
                }
            } else {
                NormalUtil.showToast(mBaseActivity,
                        response.getTaskErrorMessage());
            }
            Log.e("dismissLoadingView","dismissLoadingView");
            dismissLoadingView();
        } else if (response instanceof AppIdResponse) {
            if (response.getTaskError() == AsyncTask.TaskError.NONE) {
                BaseEntity entity = response.getBaseEntity();
                if (entity.getCode() == 0) {
                    // The title comes from the response, which was built with it in onClickDetail,
                    // and the app id comes from the server entity; together they are passed to
                    // AppDetailActivity as extra_app.
                    String title = ((AppIdResponse) response).getTitle();
                    AppEntity item = new AppEntity();
                    item.setAppId(entity.getAppId());
                    item.setTitle(title);
                    Intent intent = new Intent(mBaseActivity,
                            AppDetailActivity.class);
                    intent.putExtra("extra_app", item);
                    startActivity(intent);
                } else {
                    NormalUtil.showToast(mBaseActivity, entity.getMessage());
                }
            } else {
                NormalUtil.showToast(mBaseActivity,
                        response.getTaskErrorMessage());
            }
            dismissLoadingView();
        }
    }

    @Override
    protected void notifyAppInstalledOk() {
        List<AppEntity> apps = GlobalManager.getInstalledApps(mBaseActivity);
        mAmInstalledAdapter.setApps(apps);
        refreshClearIgnore();

        RadioButton rb = (RadioButton) findViewById(R.id.rb_installed);
        if (apps.size() <= 0) {
            rb.setText(R.string.am_installed);
        } else {
            rb.setText(getString(R.string.am_installed1, apps.size() + ""));
        }
    }

    private AmInstalledAdapter.CheckListener mCheckListener = new AmInstalledAdapter.CheckListener() {

        @Override
        public void onCheckDelete() {
            List<AppEntity> apps = GlobalManager.getInstalledApps(mBaseActivity);
            refreshDelete(apps);
        }

        @Override
        public void onClickDetail(AppEntity item) {
            showLoadingView();
            AppIdRequest request = new AppIdRequest(BaseEntity.class,
                    item.getPackageName());
            AppIdResponse response = new AppIdResponse(item.getTitle());
            HttpManager.startRequest(mBaseActivity, request, response);
        }
    };
}
