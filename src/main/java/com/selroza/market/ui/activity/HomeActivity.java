/*
 * Runs the market's home screen: a sliding side panel of filters and shortcuts sits beside a
 * six-page ViewPager, and each page is inflated from one layout and driven by its own manager
 * object. The RadioGroup tabs and the ViewPager mirror each other: checking a tab selects its
 * page, and selecting a page checks its tab and tells that page's manager to load. The public
 * fields mClassId, mTypeId, mStyle and mLanguage hold the current filter, which side-panel clicks
 * and the public filter methods set before moveToNew clears the list managers and jumps to the
 * second page. HTTP results arrive in broadcastHttp, which updates the login, update-count and
 * message-count badges and then forwards every response to all six managers, while two
 * self-reposting handler messages rotate the ad and refresh download counts.
 */
package com.selroza.market.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selroza.market.R;
import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.data.entity.AppListEntity;
import com.selroza.market.data.entity.AppTypeEntity;
import com.selroza.market.data.entity.UserEntity;
import com.selroza.market.http.request.AppUpdateRequest;
import com.selroza.market.http.request.UserInfoCountRequest;
import com.selroza.market.http.response.AppUpdateResponse;
import com.selroza.market.http.response.LoginResponse;
import com.selroza.market.http.response.UserInfoCountResponse;
import com.selroza.market.manager.GlobalManager;
import com.selroza.market.manager.ShareManager;
import com.selroza.market.service.MessageService;
import com.selroza.market.ui.adapter.HomePagerAdapter;
import com.selroza.market.ui.manager.AppTypesManager;
import com.selroza.market.ui.manager.FineAppManager;
import com.selroza.market.ui.manager.HomePageManager;
import com.selroza.market.ui.manager.HotAppManager;
import com.selroza.market.ui.manager.LoveAppManager;
import com.selroza.market.ui.manager.NewAppManager;
import com.selroza.market.util.android.AppInfoUtil;
import com.selroza.market.util.android.NormalUtil;
import com.selroza.market.util.android.SystemInfoUtil;
import com.selroza.market.util.manager.BroadcastManager;
import com.selroza.market.util.network.http.BaseEntity;
import com.selroza.market.util.network.http.HttpManager;
import com.selroza.market.util.network.http.HttpResponse;
import com.selroza.market.util.normal.StringUtil;
import com.selroza.market.util.thread.AsyncTask;
import com.selroza.market.util.ui.activity.BaseActivity;
import com.selroza.market.util.ui.widget.SlidingDoorLayout;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses the inherited mBaseActivity, mLayoutInflater and mHandler, and overrides the appChanged,
 * notifyAppInstalledOk, broadcastHttp and handleMessage hooks.
 */
public class HomeActivity extends BaseActivity {

    /**
     * Values for EXTRA_TYPE that tell onCreate where the activity was opened from; any other
     * value, including 0 when the extra is absent, just shows the home page.
     */
    public static final int TYPE_DOWNLOAD = 1;
    public static final int TYPE_APP_UPDATE = 2;
    public static final int TYPE_NEW_GAME = 3;
    public static final String EXTRA_TYPE = "extra_type";
    /**
     * Request code for the user-center web page, whose result is handled in onActivityResult.
     */
    private static final int REQUEST_USER_CENTER = 1;
    private HomePageManager mHomePageManager;
    private NewAppManager mNewAppManager;
    private HotAppManager mHotAppManager;
    private FineAppManager mFineAppManager;
    private LoveAppManager mLoveAppManager;
    private AppTypesManager mAppTypesManager;
    private ViewPager mViewPager;
    public int mClassId = 2;// 2 game 3 webgame
    /**
     * A value of -1 here and in mStyle, together with an empty mLanguage, means no filter;
     * isInitAppListRequestData treats exactly that combination with mClassId 2 as the unfiltered
     * state.
     */
    public long mTypeId = -1;
    public int mStyle = -1;
    public String mLanguage = "";
    /**
     * Time of the last back press that only showed the exit hint; a second press within 2000 ms of
     * it exits.
     */
    private long mPerBackTimestamp;
    /**
     * Unread message total from the last successful UserInfoCountResponse; it is zeroed after a
     * RESULT_OK from the user center and feeds the icon choice in refreshGameIcon.
     */
    private int mUserInfoCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Runs before anything else in this method reads GlobalManager state.
        GlobalManager.getInstance(mBaseActivity);
        startService();
        // 判断打开来源
        int type = getIntent().getIntExtra(EXTRA_TYPE, 0);
        // The redirects only start another activity on top, so the setup below still runs and the
        // home screen is ready when the user comes back.
        if (type == TYPE_DOWNLOAD) {// 如果是下载完打开，跳转到下载页面
            Intent intent = new Intent(this, DownloadActivity.class);
            startActivity(intent);
        } else if (type == TYPE_APP_UPDATE) {
            Intent intent = new Intent(this, AppManagerActivity.class);
            // The literal key matches EXTRA_TYPE's value.
            intent.putExtra("extra_type", AppManagerActivity.TYPE_UPDATE);
            startActivity(intent);
        }
        // Must precede the page jump below, because mViewPager and all the managers are created in
        // initViews.
        initViews();
        refreshLogin();
        // 开启广告轮动定时器
        mHandler.sendEmptyMessageDelayed(1, 5000);
        // 开启下载个数定时器
        mHandler.sendEmptyMessage(2);
        // 检测网路设置
        checkNetwort();
        // 获取已安装程序信息
        getInstalledInfo();
        // Sends a request only when a user id is stored; the reply is handled in broadcastHttp.
        getUserInfoCount();
        if (type == TYPE_NEW_GAME) {// 如果是新游，跳到新游
            // Index 1 is the second tab; changing the current item fires onPageSelected, which
            // checks the matching radio button and loads that page.
            mViewPager.setCurrentItem(1);
        } else if (type == TYPE_APP_UPDATE) {// 如果是更新，跳到左侧
            SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
            sdl.moveToLeft();
        }
        // 检查更新，间隔两天
        if (System.currentTimeMillis() - ShareManager.getLastCheckUpdate(mBaseActivity) > 172800000L) {
            // Reached only when more than 172800000 ms (48 hours) have passed since the saved
            // time; updates are allowed off Wi-Fi, and the time is saved right after, so
            // reopenings inside the window skip the check.
            UmengUpdateAgent.setUpdateOnlyWifi(false);
            UmengUpdateAgent.forceUpdate(this);
            // 保存最后一次检查时间
            ShareManager.setLastCheckUpdate(mBaseActivity);
        }
    }

    /**
     * Asks for the unread-message count of the stored user; with no stored id nothing is sent, and
     * mUserInfoCount and its badge stay as they are.
     */
    private void getUserInfoCount() {
        String userId = ShareManager.getUserId(this);
        if (!StringUtil.isEmpty(userId)) {
            // The reply is parsed into a BaseEntity, whose getMessageTotal is read in
            // broadcastHttp.
            UserInfoCountRequest request = new UserInfoCountRequest(
                    BaseEntity.class, userId);
            UserInfoCountResponse response = new UserInfoCountResponse();
            HttpManager.startRequest(mBaseActivity, request, response);
        }
    }

    @Override
    protected void appChanged() {
        // Rescans the installed apps in the background whenever this hook runs.
        getInstalledInfo();
    }

    @Override
    protected void notifyAppInstalledOk() {
        // Requests update information built from GlobalManager's installed-app data; the reply is
        // handled in broadcastHttp.
        requestUpdateInfo();
    }

    /**
     * 已安装执行文件信息
     */
    private void getInstalledInfo() {
        // Scans user apps on a plain background thread so the main thread is not blocked; the
        // broadcast is sent only after setInstalledApps has stored the new list.
        new Thread(new Runnable() {

            @Override
            public void run() {
                GlobalManager
                        .setInstalledApps(mBaseActivity, SystemInfoUtil.getUserApps(mBaseActivity));
                Intent intent = new Intent(BroadcastManager.getFullAction(mBaseActivity, BroadcastManager.ACTION_APP_INSTALLED_OK));
                mBaseActivity.sendBroadcast(intent);
            }
        }).start();
    }

    /**
     * 请求可更新应用信息
     */
    private void requestUpdateInfo() {
        // Parses the reply as AppListEntity; on success broadcastHttp stores the list and shows
        // its size in tv_update_count.
        AppUpdateRequest request = new AppUpdateRequest(AppListEntity.class,
                GlobalManager.getUpdateInfo(mBaseActivity));
        AppUpdateResponse response = new AppUpdateResponse();
        HttpManager.startRequest(this, request, response);
    }

    /**
     * 启动消息服务
     */
    private void startService() {
        // 推送消息服务
        boolean isRunning = AppInfoUtil
                .isServiceRunning(this, MessageService.class.getName());
        // Starts MessageService only when isServiceRunning reports no running instance, so a
        // running service gets no extra start command.
        if (!isRunning) {
            Intent intent = new Intent(this, MessageService.class);
            startService(intent);
        }
    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        // 上一页按钮注册点击事件
        View v = findViewById(R.id.ll_pre);
        // Every clickable control shares mOnClickListener, which tells them apart by view id.
        v.setOnClickListener(mOnClickListener);
        // 设置按钮注册点击事件
        v = findViewById(R.id.btn_setting);
        v.setOnClickListener(mOnClickListener);
        // 应用管理按钮注册点击事件
        v = findViewById(R.id.btn_app_manager);
        v.setOnClickListener(mOnClickListener);
        // 登陆按钮注册点击事件
        v = findViewById(R.id.btn_login);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.btn_fav);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.btn_dianbo);
        v.setOnClickListener(mOnClickListener);
        // 初始化设置游戏分类默认为游戏
        v = findViewById(R.id.rb_all_game);
        // rb_all_game and rb_web_game use the selected flag to mark the current class; starting
        // with all-games selected matches mClassId's default of 2.
        v.setSelected(true);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.rb_web_game);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.btn_subject);
        v.setOnClickListener(mOnClickListener);
        v = findViewById(R.id.btn_download);
        v.setOnClickListener(mOnClickListener);
        // search
        v = findViewById(R.id.btn_search);
        v.setOnClickListener(mOnClickListener);
        // 通过rg把相应的功能页面生成出来
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(mOnCheckedChangeListener);
        // page
        List<View> lists = new ArrayList<View>();
        // One page is inflated per RadioGroup child, so the group needs at least six children for
        // the lists.get(0) to get(5) calls below, or get throws IndexOutOfBoundsException.
        for (int i = 0; i < rg.getChildCount(); i++) {
            // Every page starts from the same item_p2rlv layout, and each manager receives its own
            // page view.
            View p2rlv = mLayoutInflater.inflate(R.layout.item_p2rlv, null);
            lists.add(p2rlv);
        }
        // 首页
        mHomePageManager = new HomePageManager(this, lists.get(0));
        // 最新
        mNewAppManager = new NewAppManager(this, lists.get(1));
        // 热门
        mHotAppManager = new HotAppManager(this, lists.get(2));
        // 精品
        mFineAppManager = new FineAppManager(this, lists.get(3));
        // 专辑
        mLoveAppManager = new LoveAppManager(this, lists.get(4));
        // 分类
        mAppTypesManager = new AppTypesManager(this, lists.get(5));
        // ViewPager
        mViewPager = (ViewPager) findViewById(R.id.vp);
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        // install adapter
        HomePagerAdapter adapter = new HomePagerAdapter(lists);
        // The adapter keeps the list order, so page i belongs to manager i and to RadioGroup child
        // i; the default tab is checked only after this, so onCheckedChanged finds a ready pager.
        mViewPager.setAdapter(adapter);
        // set default page
        ((RadioButton) rg.getChildAt(0)).setChecked(true);
    }

    /**
     * 刷新登陆状态
     */
    private void refreshLogin() {
        // The button text is the only login indicator here: a missing or empty stored id shows the
        // login label, and any other id shows the user-center label.
        Button btn = (Button) findViewById(R.id.btn_login);
        String userId = ShareManager.getUserId(mBaseActivity);
        if (StringUtil.isEmpty(userId)) {
            btn.setText(R.string.home_login);
        } else {
            btn.setText(R.string.home_user_center);
        }
    }

    /**
     * Resets all four filters to their unfiltered defaults; callers that want web games set
     * mClassId to 3 afterwards.
     */
    private void initAppListRequestData() {
        mClassId = 2;// 默认游戏
        mTypeId = -1;// 默认全部
        mStyle = -1;// 默认所有工作室
        mLanguage = "";// 默认所有语言
    }

    /**
     * True only for the exact default combination; for example, mClassId 3 with no other filter
     * returns false, so going back to page 0 resets it.
     */
    private boolean isInitAppListRequestData() {
        return mClassId == 2 && mTypeId == -1 && mStyle == -1
                && StringUtil.isEmpty(mLanguage);
    }

    /**
     * Clears the five list managers but not mHomePageManager, so the home page keeps its data
     * across filter changes.
     */
    private void clearDatas() {
        mNewAppManager.clearData();
        mHotAppManager.clearData();
        mFineAppManager.clearData();
        mLoveAppManager.clearData();
        mAppTypesManager.clearData();
    }

    /**
     * 跳转到新游页面
     */
    private void moveToNew() {
        // Clears the cached lists so the new-games page reloads under the current filter;
        // setChecked on a tab that is already checked fires no change, so in that case the manager
        // is told directly, and otherwise checking the tab leads through onCheckedChanged and
        // onPageSelected to checked().
        clearDatas();
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
        RadioButton rb = (RadioButton) rg.getChildAt(1);
        if (rb.isChecked()) {
            mNewAppManager.checked();
        } else {
            rb.setChecked(true);
        }
    }

    /**
     * 根据工作室或者语言过滤游戏
     *
     * @param style
     * @param language
     */
    public void homeStyleCheck(int style, String language) {
        // The filter is stored before moveToNew so the reload uses it, and mClassId and mTypeId
        // stay as they were, so the filters combine; a non-empty language overrides style in the
        // title, and a style other than 0, 1 or 3 with no language, such as 2, leaves the title
        // empty.
        mStyle = style;
        mLanguage = language;
        moveToNew();
        String title = "";
        if (StringUtil.isEmpty(language)) {
            if (style == 0) {
                title = getString(R.string.home_aiqu);
            } else if (style == 1) {
                title = getString(R.string.home_pojie);
            } else if (style == 3) {
                title = getString(R.string.home_modify);
            }
        } else {
            title = getString(R.string.home_china);
        }
        refreshTitle(title);
    }

    /**
     * 根据游戏分类过滤游戏
     *
     * @param item
     */
    public void appTypeCheck(AppTypeEntity item) {
        // Only mTypeId changes; class, style and language keep their values, and the title becomes
        // the type's name.
        mTypeId = item.getTypeId();
        moveToNew();
        refreshTitle(item.getTypeName());
    }

    /**
     * 默认切换页面方法
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            // 根据ViewPager当前的View选择相应的RadioButton选中
            RadioGroup rg = (RadioGroup) findViewById(R.id.rg);
            // Keeps the tabs in step with swipes; checking the button also fires onCheckedChanged,
            // which sets the same item again (no change) and scrolls the tab strip.
            RadioButton rb = (RadioButton) rg.getChildAt(arg0);
            rb.setChecked(true);
            switch (arg0) {
                case 0:
                    // Returning to the home page drops any active filter by restoring the
                    // defaults, clearing the lists, and resetting the title, icon and class
                    // selectors; when no filter is active, nothing is reset.
                    if (!isInitAppListRequestData()) {
                        initAppListRequestData();
                        clearDatas();
                        refreshTitle(getString(R.string.home_game));
                        refreshGameIcon();
                        View rbAll = findViewById(R.id.rb_all_game);
                        rbAll.setSelected(true);
                        View rbWeb = findViewById(R.id.rb_web_game);
                        rbWeb.setSelected(false);
                    }
                    mHomePageManager.checked();
                    break;
                case 1:
                    mNewAppManager.checked();
                    break;
                case 2:
                    mHotAppManager.checked();
                    break;
                case 3:
                    mFineAppManager.checked();
                    break;
                case 4:
                    mLoveAppManager.checked();
                    break;
                case 5:
                    mAppTypesManager.check();
                    break;
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };
    /**
     * 默认页面选择选择后
     */
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Ignores any other RadioGroup that may share this listener.
            if (group.getId() != R.id.rg) {// 如果操作不是在默认RadioGroup下，不处理
                return;
            }
            HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.hsv);
            // Resets the strip first; it scrolls again only if a child matches checkedId.
            hsv.scrollTo(0, 0);
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == checkedId) {
                    // 如果RaidoButton可以被找到，通过position选择ViewPager页面
                    mViewPager.setCurrentItem(i);
                    // Assumes tabs of equal width: with 120 px tabs on a 720 px screen, index 2
                    // gives 240, which is under 360, so the strip stays at 0, while index 4 gives
                    // 480 and scrolls there.
                    int width = i * group.getChildAt(i).getWidth();
                    // 小于半屏时不滚动
                    if (width < NormalUtil.getScreenWidth(mBaseActivity) / 2) {
                        hsv.scrollTo(0, 0);
                    } else {
                        hsv.scrollTo(width, 0);
                    }
                }
            }
        }
    };
    /**
     * 侧栏点击事件
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            SlidingDoorLayout sdl;
            // Most side-panel actions run only when isStatusCenter is false; ll_pre, search and
            // download act in every panel state.
            switch (v.getId()) {
                case R.id.ll_pre:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    sdl.moveToLeft();
                    break;
                case R.id.btn_search:
                    intent = new Intent(mBaseActivity, SearchActivity.class);
                    startActivity(intent);
                    break;
                case R.id.btn_setting:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        intent = new Intent(mBaseActivity, SettingActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.btn_app_manager:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        intent = new Intent(mBaseActivity, AppManagerActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.btn_login:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    // With no stored id this opens LoginActivity; otherwise it opens the
                    // user-center page in WebActivity for a result, with the id appended as a
                    // query parameter, and onActivityResult handles RESULT_OK.
                    if (!sdl.isStatusCenter()) {
                        String userId = ShareManager.getUserId(mBaseActivity);
                        if (StringUtil.isEmpty(userId)) {
                            intent = new Intent(mBaseActivity, LoginActivity.class);
                            startActivity(intent);
                        } else {
                            intent = new Intent(mBaseActivity, WebActivity.class);
                            intent.putExtra("extra_title",
                                    getString(R.string.home_user_center));
                            intent.putExtra("extra_url",
                                    "http://m.market.example/User/Home/?UserId=" + userId);
                            startActivityForResult(intent, REQUEST_USER_CENTER);
                        }
                    }
                    break;
                case R.id.btn_fav:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        intent = new Intent(mBaseActivity, FavActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.btn_dianbo:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        // Unlike btn_login, this opens the page whether or not an id is stored,
                        // appending whatever getUserId returns.
                        String userId = ShareManager.getUserId(mBaseActivity);
                        intent = new Intent(mBaseActivity, WebActivity.class);
                        intent.putExtra("extra_title", getString(R.string.home_planting));
                        intent.putExtra("extra_url", "http://m.market.example/?UserId=" + userId);
                        startActivity(intent);
                    }
                    break;
                case R.id.rb_all_game:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        // A click on the already selected class does nothing; otherwise the
                        // filters reset, the panel moves right and the new-games page reloads.
                        if (!v.isSelected()) {
                            v.setSelected(true);
                            View rbWeb = findViewById(R.id.rb_web_game);
                            rbWeb.setSelected(false);
                            initAppListRequestData();
                            refreshTitle(getString(R.string.home_game));
                            refreshGameIcon();
                            sdl.moveToRight();
                            moveToNew();
                        }
                    }
                    break;
                case R.id.rb_web_game:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        if (!v.isSelected()) {
                            v.setSelected(true);
                            View rbAll = findViewById(R.id.rb_all_game);
                            rbAll.setSelected(false);
                            initAppListRequestData();
                            // Set after initAppListRequestData, which would put it back to 2; this
                            // makes isInitAppListRequestData false, so returning to the home page
                            // switches back to games.
                            mClassId = 3;
                            refreshTitle(getString(R.string.home_webgame));
                            refreshGameIcon();
                            sdl.moveToRight();
                            moveToNew();
                        }
                    }
                    break;
                case R.id.btn_subject:
                    sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
                    if (!sdl.isStatusCenter()) {
                        intent = new Intent(mBaseActivity, SubjectActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.btn_download:
                    intent = new Intent(mBaseActivity, DownloadActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Each handler pass reposts its own message, so removing both what codes stops the 5 s ad
        // loop and the 1 s count loop after destruction.
        super.onDestroy();
        // 取消广告轮播定时器
        mHandler.removeMessages(1);
        // 取消下载个数显示定时器
        mHandler.removeMessages(2);
    }

    @Override
    public void handleMessage(Message msg) {
        // Advances the home ad every 5000 ms; removing before reposting keeps at most one message
        // 1 queued, even if onCreate's first post is still pending.
        if (msg.what == 1) {
            mHomePageManager.nextAd();
            // 循环显示广告
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, 5000);
        } else if (msg.what == 2) {
            // 下载个数显示
            TextView tv = (TextView) findViewById(R.id.tv_download_count);
            // The badge is hidden at zero; the five list managers, but not the categories manager,
            // refresh their status once a second.
            int count = GlobalManager.getDownloadingCount(mBaseActivity);
            tv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
            tv.setText(count + "");
            // 刷新Adapter状态
            mHomePageManager.refreshStatus();
            mNewAppManager.refreshStatus();
            mHotAppManager.refreshStatus();
            mFineAppManager.refreshStatus();
            mLoveAppManager.refreshStatus();

            // Remove then repost keeps a single 1000 ms tick in the queue.
            mHandler.removeMessages(2);
            mHandler.sendEmptyMessageDelayed(2, 1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK from the user center clears the stored id and resets the login text,
        // message count, icon and message badge; other result codes leave the login untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_USER_CENTER:
                    ShareManager.setUserId(mBaseActivity, "");
                    refreshLogin();
                    mUserInfoCount = 0;
                    refreshGameIcon();
                    ((TextView) findViewById(R.id.tv_info_count)).setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    protected void broadcastHttp(HttpResponse response) {
        // Each response type is acted on only when the task reports no error and the server code
        // is 0; whatever the type or outcome, the response is then passed to all six managers.
        if (response instanceof LoginResponse) {
            if (response.getTaskError() == AsyncTask.TaskError.NONE) {
                UserEntity entity = (UserEntity) response.getBaseEntity();
                if (entity.getCode() == 0) {
                    // The id is stored before refreshLogin reads it back and before
                    // getUserInfoCount, which sends nothing without it.
                    ShareManager.setUserId(mBaseActivity, entity.getUserId());
                    refreshLogin();
                    // 提示登录成功
                    NormalUtil.showToast(mBaseActivity, R.string.login_login_success);
                    getUserInfoCount();
                }
            }
        } else if (response instanceof AppUpdateResponse) {
            if (response.getTaskError() == AsyncTask.TaskError.NONE) {
                AppListEntity entity = (AppListEntity) response.getBaseEntity();
                if (entity.getCode() == 0) {
                    List<AppEntity> apps = entity.getApps();
                    // The update list is stored first because refreshGameIcon reads its size back
                    // from GlobalManager.
                    GlobalManager.setUpdateApps(mBaseActivity, apps);
                    refreshGameIcon();
                    TextView tv = (TextView) findViewById(R.id.tv_update_count);
                    tv.setVisibility(apps.size() > 0 ? View.VISIBLE : View.INVISIBLE);
                    tv.setText(apps.size() + "");
                }
            }
        } else if (response instanceof UserInfoCountResponse) {
            if (response.getTaskError() == AsyncTask.TaskError.NONE) {
                BaseEntity entity = response.getBaseEntity();
                if (entity.getCode() == 0) {
                    // Set before refreshGameIcon, which reads it to choose the icon.
                    mUserInfoCount = entity.getMessageTotal();
                    refreshGameIcon();
                    TextView tv = (TextView) findViewById(R.id.tv_info_count);
                    tv.setVisibility(mUserInfoCount > 0 ? View.VISIBLE : View.INVISIBLE);
                    tv.setText(mUserInfoCount + "");
                }
            }
        }
        mHomePageManager.broadcastHttp(response);
        mNewAppManager.broadcastHttp(response);
        mHotAppManager.broadcastHttp(response);
        mFineAppManager.broadcastHttp(response);
        mLoveAppManager.broadcastHttp(response);
        mAppTypesManager.broadcastHttp(response);
    }

    private void refreshTitle(String title) {
        TextView tv = (TextView) findViewById(R.id.tv_class);
        tv.setText(title);
    }

    /**
     * Picks the 'new' variant when there are pending updates or unread messages; for example, 0
     * updates and 3 messages give ic_game_new for class 2, and a class other than 2 or 3 leaves
     * the icon unchanged.
     */
    private void refreshGameIcon() {
        ImageView iv = (ImageView) findViewById(R.id.iv_game_ic);
        int size = GlobalManager.getUpdateApps(mBaseActivity).size();
        if (mClassId == 2) {
            iv.setBackgroundResource(size <= 0 && mUserInfoCount <= 0 ? R.drawable.ic_game
                    : R.drawable.ic_game_new);
        } else if (mClassId == 3) {
            iv.setBackgroundResource(size <= 0 && mUserInfoCount <= 0 ? R.drawable.ic_webgame
                    : R.drawable.ic_webgame_new);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first moves the side panel right when it is not centred; otherwise presses at t=0
        // and t=1500 ms exit, while presses at t=0 and t=2500 ms only show the hint twice, since
        // the first press is compared with an initial timestamp of 0.
        SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
        if (!sdl.isStatusCenter()) {
            sdl.moveToRight();
            return;
        }
        if (System.currentTimeMillis() - mPerBackTimestamp > 2000) {
            mPerBackTimestamp = System.currentTimeMillis();
            NormalUtil.showToast(mBaseActivity, R.string.back_again);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the panel between moveToRight and moveToLeft according to
        // isStatusCenter and returns true so the key goes no further; other keys get the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            SlidingDoorLayout sdl = (SlidingDoorLayout) findViewById(R.id.sdl);
            if (!sdl.isStatusCenter()) {
                sdl.moveToRight();
            } else {
                sdl.moveToLeft();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
