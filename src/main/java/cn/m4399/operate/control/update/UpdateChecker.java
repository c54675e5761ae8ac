/*
 * Runs a one-shot update check on a background thread and delivers the outcome as an UpgradeResult
 * on the thread of the Handler passed in. The worker first reads the installed APK path from the
 * application info, then hashes that file, then picks a storage directory, and finally sends the
 * device description, version code and hash to the upgrade endpoint. If any local step fails, the
 * check ends with result code 3 and no request is made. A null response gives code 17; otherwise
 * the JSON and the storage directory go into the result. apkPath is filled in during the check and
 * read later through getApkPath, so it stays null until loadAppInfo has succeeded.
 */
package cn.m4399.operate.control.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.os.Handler;

import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.UpgradeResult;
import cn.m4399.operate.util.ApkHelper;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;
import cn.m4399.recharge.utils.common.SystemUtils;
import cn.m4399.recharge.utils.common.network.HttpStack;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * 异步更新检测器 负责：检测是否有更新，并将检测结果回调到主线程
 */
public class UpdateChecker {

    /**
     * Always called through the executor, so it runs on the Handler's thread rather than on the
     * checking thread.
     */
    private CheckCallback callback;
    private final HttpStack httpStack;
    private final Executor executor;
    /** 存储空间 **/
    private String storageDir;

    public interface CheckCallback {
        void onResult(UpgradeResult result);
    }

    protected Context mContext;

    private String apkPath;
    private String apkMd5;

    public UpdateChecker(Context context, CheckCallback callback, Handler handler) {
        this.mContext = context;
        this.callback = callback;
        httpStack = HttpStack.newHttpStack();
        // Adapts the Handler to an Executor by posting each command to its looper; UpdateManager
        // passes a main-looper Handler, so results reach dialog code on the main thread.
        executor = new Executor() {
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }

    /**
     * Returns at once; the outcome arrives later through the callback.
     */
    public void start() {
        new CheckThread().start();
    }

    private class CheckThread extends Thread implements Runnable {

        @Override
        public void run() {
            super.run();
            checkUpdate();
        }
    }

    /**
     * The order is required: the MD5 needs apkPath from loadAppInfo, and the request needs apkMd5
     * and storageDir, so the short-circuit && stops at the first failure.
     */
    private void checkUpdate() {
        if (loadAppInfo(mContext) && loadApkMd5()) {
            if (!prepareStorageDir()) {
                notifyResult(new UpgradeResult(3, ""));
            } else {
                requestUpgradeInfo();
            }
        } else {
            notifyResult(new UpgradeResult(3, ""));
        }
    }

    /**
     * 获取apk信息
     * 
     * @param context
     * 
     */
    private boolean loadAppInfo(Context context) {
        // sourceDir is the path of the installed APK, which later serves as the hash input and the
        // base file for patching.
        boolean result = false;
        ApplicationInfo appInfo = SystemUtils.getAppInfo(context);
        if (appInfo != null) {
            apkPath = appInfo.sourceDir;
            result = true;
        }
        return result;
    }

    /** 计算当前已安装的apk MD5 **/
    private boolean loadApkMd5() {
        // Returns false and leaves apkMd5 unchanged when the path is empty or the file is missing
        // or unreadable.
        boolean result = false;
        if (!StringUtils.isEmpty(apkPath)) {
            File apkFile = new File(apkPath);
            if (apkFile != null && apkFile.exists() && apkFile.canRead()) {
                apkMd5 = ApkHelper.getFileMd5(apkFile);
                result = true;
            }
        }
        return result;
    }

    /**
     * 准备存放apk或补丁文件的目录 如果有外部存储设备 则存储到/sdcard下面，否则存储到应用缓存目录下面
     * 
     * @return
     */
    private boolean prepareStorageDir() {
        boolean result = true;
        // The external path gets a trailing slash and the cache path does not, so later code that
        // appends "/" yields a double slash on external storage, which File accepts.
        if (FtnnIOUtils.checkExternalStorage()) {
            String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            this.storageDir = sdCardPath + "/";
        } else {
            this.storageDir = mContext.getCacheDir().getAbsolutePath();
        }
        File cacheFile = new File(storageDir);
        // mkdir creates only the last path element, so a missing parent makes the method return
        // false; a directory that already exists returns true without logging.
        if (cacheFile != null && !cacheFile.exists()) {
            if (cacheFile.mkdir()) {
                SdkLog.v("Check Storage finished, patch or new apk storage at " + storageDir);
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * 发送检测更新请求
     */
    private void requestUpgradeInfo() {
        // The server receives the device JSON for the current user, the game's version code and
        // the installed APK's MD5.
        SessionInfo session = SessionInfo.getInstance();
        HashMap<String, String> extraParams = new HashMap<String, String>();
        extraParams.put("device", session.buildDeviceJsonForCurrentUser());
        extraParams.put("versioncode", String.valueOf(session.getGameInfo().getVersionCode()));
        extraParams.put("md5File", apkMd5);

        JSONObject json = httpStack.performRequest("https://m.sdk-api.example/openapi/check-upgrade.html", extraParams);
        SdkLog.v("check update context, params: " + extraParams + ", result: " + json);
        // A null response is reported as code 17 without reading anything else.
        if (json == null) {
            notifyResult(new UpgradeResult(17, ""));
        } else {
            // Any non-null JSON is passed on with storageDir, and UpgradeResult builds the result
            // code and config from it.
            notifyResult(new UpgradeResult(storageDir, json));
        }
    }

    private void notifyResult(final UpgradeResult result) {
        executor.execute(new Runnable() {
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public String getApkPath() {
        return apkPath;
    }

    /**
     * Reads the game config at each call, so it reflects the current session's setting.
     */
    public static boolean isAutoCheckEnabled() {
        return SessionInfo.getInstance().getGameInfo().isAutoUpgradeEnabled();
    }
}
