/*
 * Static helpers that read device state from Android system services: storage mount state and free
 * space, network availability and type, installed packages and their versions, mounted volume
 * paths, and a device identifier. Each method queries the system afresh on every call. Only
 * getDeviceId keeps state, through the ShareUtil store, and it only stores an id it generated
 * itself.
 */
package com.selroza.market.util.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import com.selroza.market.data.entity.AppEntity;
import com.selroza.market.util.io.FileUtil;
import com.selroza.market.util.manager.ShareUtil;
import com.selroza.market.util.normal.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 系统信息工具类
 */
public class SystemInfoUtil {
    /**
     * 判断SD卡是否挂载
     *
     * @return true 表示SD卡存在，否则不在
     */
    public static boolean isSDCardMounted() {
        // Calling equals on the returned state with the constant on the right; any state other
        // than mounted, such as read-only, gives false.
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * 获得系统剩余空间
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public static long getSystemSize() {
        // Measures the partition holding the system directory, not the SD card.
        File root = Environment.getRootDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Free bytes are free blocks times block size, e.g. 1000 blocks of 4096 bytes gives
        // 4096000; both are long so the product does not overflow int.
        return availCount * blockSize;
    }

    /**
     * 获得SD剩余容量
     *
     * @return
     */
    @SuppressWarnings("deprecation")
    public static long getSDAvailaleSize(Context context) {
        // Stays 0 when no SD card is mounted, so callers cannot tell an absent card from a full
        // one.
        long size = 0;
        if (isSDCardMounted()) {
            // 取得sdcard文件路径
            String sdPath = AppInfoUtil.getAppFilePath(context);
            // Going through FileUtil.createFile lets StatFs measure the filesystem that will
            // actually hold the app's files.
            File path = FileUtil.createFile(sdPath);
            StatFs stat = new StatFs(path.getPath());
            // 获取单个数据块的大小（Byte）
            long blockSize = stat.getBlockSize();
            // 空闲的数据块的数量
            long availableBlocks = stat.getAvailableBlocks();
            // 返回SD卡空闲大小
            size = availableBlocks * blockSize; // 单位Byte
        }
        return size;
    }

    /**
     * 判断当前网络是否可以使用
     *
     * @param context
     * @return
     */
    public static boolean isNetworkAvailable(Context context) {
        // A null context or missing service yields false rather than an exception.
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                NetworkInfo netWorkInfo = connectivityManager.getActiveNetworkInfo();
                if (netWorkInfo != null) {
                    return netWorkInfo.isAvailable();
                }
            }
        }
        return false;
    }

    /**
     * 获取设备唯一id
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String myIMEI = null;

        // A stored id wins, so a previously saved value stays stable across calls.
        myIMEI = ShareUtil.getDeviceID(context);

        // Tries SIM serial, subscriber id and device id in that order and returns the first
        // non-empty one without storing it, so these are read again on every call.
        if (StringUtil.isEmpty(myIMEI)) {
            myIMEI = tm.getSimSerialNumber();
            if (!StringUtil.isEmpty(myIMEI)) {
                return myIMEI;
            }

            myIMEI = tm.getSubscriberId();
            if (!StringUtil.isEmpty(myIMEI)) {
                return myIMEI;
            }

            myIMEI = tm.getDeviceId();
            if (!StringUtil.isEmpty(myIMEI)) {
                return myIMEI;
            }

            // Removing the four hyphens leaves a 32-character hex string; only this generated id
            // is saved, so later calls return it from the store.
            myIMEI = UUID.randomUUID().toString().replace("-", "");
            ShareUtil.setDeviceID(context, myIMEI);
        }
        return myIMEI;
    }

    /**
     * 判断是不是无线网络
     *
     * @param context
     * @return
     */
    public static boolean isWifiNetWork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
            // No active network, or one that is not available, counts as not Wi-Fi.
            if (networkinfo == null || !networkinfo.isAvailable()) {
                return false;
            } else {
                if (networkinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * 判断某个软件当前手机是否已经安装
     *
     * @param ctx
     * @param pckName
     * @return
     */
    public static String checkApkExist_versionName(Context ctx, String pckName) {
        // An empty string doubles as the answer for a blank package name and for a package that is
        // not found.
        String versionName = "";
        if (pckName == null || "".equals(pckName)) {
            return versionName;
        }
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pckName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            versionName = info.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
    }

    /**
     * 判断某个软件当前手机是否已经安装
     *
     * @param ctx
     * @param pckName
     * @return
     */
    public static int checkApkExist(Context ctx, String pckName) {
        // -1 marks not installed or a blank name, since real version codes are not negative.
        int versionCode = -1;
        if (pckName == null || "".equals(pckName)) {
            return versionCode;
        }
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(pckName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            versionCode = info.versionCode;
            return versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return versionCode;
        }
    }

    /**
     * 使用PackageManager查询这个应用程序类别
     *
     * @param context 上下文
     * @return 用户应用列表
     */
	public static List<AppEntity> getUserApps(
            Context context) {
        List<PackageInfo> allPackages = null;
        PackageManager packageManager = context.getPackageManager();

        allPackages = packageManager.getInstalledPackages(0);
        List<AppEntity> userAppInfos = new ArrayList<AppEntity>();

        for (int i = 0; i < allPackages.size(); i++) {
            PackageInfo packageInfo = allPackages.get(i);
            AppEntity userAppInfo;

            // Keeps only packages whose FLAG_SYSTEM bit is clear and skips this app itself.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                    && !packageInfo.packageName.equals(context.getPackageName())) {
            	userAppInfo = new AppEntity();
                userAppInfo.setTitle(packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                userAppInfo.setPackageName(packageInfo.packageName);
                userAppInfo.setVersionCode(packageInfo.versionCode);
                userAppInfo.setOldVersion(packageInfo.versionName);
                String source = packageInfo.applicationInfo.publicSourceDir;
                // Divides the APK file size by 1024, so 2048000 bytes is stored as 2000.
                userAppInfo.setSize(FileUtil.getFileSize(source) / 1024);
                userAppInfo.setIconDrawable(packageInfo.applicationInfo.loadIcon(context.getPackageManager()));
                userAppInfos.add(userAppInfo);
            }
        }
        return userAppInfos;
    }

    /**
     *
     * 返回所有挂载的存储设备路径，路径中含有 /usb 的除外
     *
     * @param context 上下文
     * @return 返回如[ /storage/emulated/0, /storage/C2C5-14F2 ]
     * @throws Exception
     */
    @SuppressLint("InlinedApi")
	public static String[] getSDsPath(Context context) throws Exception {
        StorageManager mStorageManager = (StorageManager) context
                .getSystemService(Context.STORAGE_SERVICE);
        // getVolumePaths is looked up by reflection; if the platform lacks it, the reflection
        // exception propagates to the caller.
        Method getVolumePaths = mStorageManager.getClass().getMethod(
                "getVolumePaths");
        String[] paths = (String[]) getVolumePaths.invoke(mStorageManager);
        List<String> strs = new ArrayList<String>();
        for (int i = 0; i < paths.length; i++) {
            // Any path containing /usb anywhere is dropped, so a path such as /storage/usbdisk is
            // excluded along with USB mounts.
            if (!paths[i].contains("/usb")) {
                strs.add(paths[i]);
            }
        }
        String[] pathss = new String[strs.size()];
        // Copies the kept paths into an array in the same order the system reported them.
        for (int i = 0; i < strs.size(); i++) {
            pathss[i] = strs.get(i);
        }
        return pathss;
    }
}
