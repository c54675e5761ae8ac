/*
 * Drives the in-app upgrade flow as a process-wide singleton: check, prompt, download, then
 * install. checkUpdate runs an UpdateChecker and, when the result code is 1, keeps the
 * UpgradeConfig and builds the matching UpgradeTask before handing the UpgradeInfo to the
 * listener. autoCheck uses the built-in listener, which shows the upgrade dialog for code 1, only
 * logs code 0 and shows an error dialog for other codes. Download callbacks drive the progress
 * dialog and retries, and a finished download sends MSG_INSTALL to a main-looper Handler that
 * either installs or cleans up and checks again. init must supply a Context first, since dialogs,
 * toasts and tasks all use it.
 */
package cn.m4399.operate.control.update;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter.OnCheckFinishedListener;
import cn.m4399.operate.OperateCenter.OnDownloadListener;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.control.update.task.UpgradeTask;
import cn.m4399.operate.model.UpgradeConfig;
import cn.m4399.operate.model.UpgradeResult;
import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.MessageDialog;
import cn.m4399.operate.ui.widget.UpdateCheckErrorDialog;
import cn.m4399.operate.ui.widget.UpdateDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

public class UpdateManager {

    /**
     * Created lazily under the class lock in getInstance and cleared by destroy.
     */
    private static UpdateManager instance = null;

    private UpdateChecker checker;
    private UpgradeTask upgradeTask;
    private UpgradeConfig upgradeConfig;
    private UpdateDialog upgradeDialog;
    private DownloadDialog downloadDialog;
    protected Context mContext;

    /**
     * Listener used by autoCheck; for code 1 the config and task are already set by the check
     * callback before this runs, so showUpgradeDialog can read upgradeConfig.
     */
    private OnCheckFinishedListener checkFinishedListener = new OnCheckFinishedListener() {
        @Override
        public void onCheckResponse(final UpgradeInfo upgradeInfo) {
            final int resultCode = upgradeInfo.getResultCode();
            if (resultCode == 1) {
                showUpgradeDialog();
            }else if (resultCode == 0) {
                SdkLog.i(upgradeInfo.getResultMsg());
            } else {
                // An error dialog needs a live window, so it is shown only when the context is an
                // Activity that is not finishing; otherwise the error is dropped silently.
                if (mContext != null && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
                    new UpdateCheckErrorDialog(mContext, resultCode, upgradeInfo.getResultMsg()).show();
                }
            }
        }
    };

    /**
     * Bound to the main looper so the dialog and toast work stays on the UI thread even when
     * MSG_INSTALL is sent from the patch-building thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper(), new Callback() {

        @Override
        public boolean handleMessage(final Message msg) {
            if (msg.what == UpgradeTask.MSG_INSTALL) {
                if (downloadDialog != null) {
                    downloadDialog.dismiss();
                }
                // The config is refreshed before its local-source flag is read; if the flag is
                // false, the downloaded files and meta are deleted and a new automatic check is
                // started.
                upgradeConfig.refresh();
                if (!upgradeConfig.isLocalSrcAvailable()) {
                    Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_install_abnormal_apk"),
                            Toast.LENGTH_LONG).show();
                    cleanup();
                    autoCheck();
                } else {
                    showInstallDialog();
                    upgradeTask.install();
                }
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    private OnDownloadListener downloadListener = new OnDownloadListener() {

        @Override
        public void onDownloadStart() {
            // A fresh dialog is built on every download start, including each retry; its left
            // button cancels the request and, for a forced upgrade, reopens the upgrade dialog so
            // the user cannot leave the flow.
            downloadDialog = new DownloadDialog(mContext);
            downloadDialog.setLeftListener(new MessageDialog.LeftClickListener() {

                @Override
                public void onLeftClick() {
                    SdkLog.d("cancel request download ");
                    cancelDownload();
                    downloadDialog.dismissDialog();
                    if (upgradeConfig.isCompel()) {
                        upgradeDialog.show();
                    }
                }
            });
            downloadDialog.setUpdateInfo(upgradeConfig);
            // A forced upgrade makes the progress dialog non-cancelable, so back cannot dismiss
            // it.
            if (upgradeConfig.isCompel()) {
                downloadDialog.setCancelable(false);
            }
            downloadDialog.show();
            downloadDialog.reset();
        }

        @Override
        public void onDownloadProgress(final long written, final long totalSize) {
            // Only the written byte count is forwarded; totalSize is not passed to the dialog.
            downloadDialog.updateProgress(written);
        }

        @Override
        public void onDownloadSuccess() {
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.showPrepareApk();
                downloadDialog.setConfirmEnabled(false);
            }
            // The installed APK path from the checker is the base for applying a patch; the
            // full-APK task ignores it.
            upgradeTask.sendInstallMessage(mHandler, checker.getApkPath());
        }

        @Override
        public void onDownloadFail(final int errorCode, final String errorMsg) {
            Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_network_error_when_downloading"), Toast.LENGTH_SHORT)
                    .show();
            // retryCounter lives as long as the manager, so failures count across all downloads;
            // with the default cap of 20, the first 20 failures offer a retry and the 21st gives
            // up.
            if (retryCounter.canRetry()) {
                retryCounter.increaseRetry();
                downloadDialog.showRetry(new DownloadDialog.RetryListener() {
                    @Override
                    public void onRetry() {
                        // The old request is cancelled before startDownload, so its late callbacks
                        // find a null listener and are ignored.
                        cancelDownload();
                        downloadDialog.dismissDialog();
                        startDownload();
                    }
                });
            } else {
                Toast.makeText(mContext, FtnnRes.RStringStr("m4399_ope_retry_too_many_times"), Toast.LENGTH_SHORT)
                        .show();
                // Giving up closes both dialogs and deletes the meta file and downloaded files
                // through the task.
                downloadDialog.dismiss();
                upgradeDialog.dismiss();
                cleanup();
            }
        }
    };

    // Either check successes or shown error dialog or fails, should count here
    private boolean checked = false;
    /**
     * Set whenever download takes either branch; install only logs based on it and never refuses.
     */
    private boolean downloaded = false;
    /**
     * Never reset, so after the cap is reached, every later failure goes straight to cleanup.
     */
    private RetryCounter retryCounter = new RetryCounter();

    /**
     * The whole check-and-create runs under the class lock, so concurrent callers get the same
     * instance.
     */
    public static UpdateManager getInstance() {
        synchronized (UpdateManager.class) {
            if (instance == null) {
                instance = new UpdateManager();
            }
            return instance;
        }
    }

    private UpdateManager() {
    }

    /**
     * 初始化
     * 
     * @param ctx
     */
    public void init(Context ctx) {
        mContext = ctx;
    }

    /**
     * Only the static reference is dropped; the next getInstance builds a new manager that needs
     * init again.
     */
    public void destroy() {
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * 检测更新 主动调用检测api check update
     * 
     * @param onCheckFinished
     *            监听回调
     */
    public void checkUpdate(final OnCheckFinishedListener onCheckFinished) {

        // upgradeConfig and upgradeTask are replaced only for code 1, so other codes keep any
        // earlier values; checked is set after the listener returns, so a download call made
        // inside onCheckResponse is refused.
        UpdateChecker.CheckCallback callback = new UpdateChecker.CheckCallback() {
            @Override
            public void onResult(UpgradeResult result) {
                SdkLog.d("Check update context finished, " + result);
                if (result.getResultCode() == 1) {
                    upgradeConfig = result.getUpgradeConfig();
                    upgradeTask = UpgradeTask.create(mContext, upgradeConfig);
                }
                onCheckFinished.onCheckResponse(result.getUpgradeInfo());
                checked = true;
            }
        };
        // A new checker is created per call, with a main-looper Handler so the callback above runs
        // on the UI thread.
        checker = new UpdateChecker(mContext, callback, new Handler(Looper.getMainLooper()));
        checker.start();
    }

    /**
     * 自动检测更新 根据配置确定是否启用
     */
    public void autoCheck() {

        // Nothing is checked when the game config disables automatic upgrade.
        boolean autoCheck = UpdateChecker.isAutoCheckEnabled();
        SdkLog.i("Auto check and update APK enabled? : " + autoCheck);
        if (autoCheck) {
            checkUpdate(checkFinishedListener);
        }

    }

    /**
     * 检测到有更新后默认显示新版本信息窗口
     * 
     */
    private synchronized void showUpgradeDialog() {

        // The right button always dismisses and starts a download; a forced upgrade gets no left
        // listener, so there is no way to decline.
        upgradeDialog = new UpdateDialog(mContext);
        upgradeDialog.showUpdateInfo(upgradeConfig);
        upgradeDialog.setRightListener(new MessageDialog.RightClickListener() {
            @Override
            public void onRightClick() {
                upgradeDialog.dismiss();
                startDownload();
            }
        });
        if (upgradeConfig.isCompel()) {
            upgradeDialog.showForced();
        } else {
            upgradeDialog.setLeftListener(new MessageDialog.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    upgradeDialog.dismiss();
                }
            });
            upgradeDialog.showOptional();
        }
    }

    /**
     * 下载更新文件
     * 
     * @param listener
     *            下载状态回调入口 如果是补丁包 则先下载patch文件，在合成安装包
     */
    public void download(final OnDownloadListener listener) {
        // Requires a completed check that yielded a task, in practice one with code 1; a local
        // source skips the network and installs directly.
        if (checked && upgradeTask != null) {
            final boolean hasLocalSrc = upgradeTask.haveLocalSrc();
            if (checked && hasLocalSrc) {
                upgradeTask.install();
                showInstallDialog();
            } else {
                upgradeTask.download(listener);
            }
            downloaded = true;
        } else {
            SdkLog.i("Have you checked if new version available or have local available source?");
        }
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // Routes downloads through the manager's own listener, which owns the progress dialog and
        // retry logic.
        download(downloadListener);
    }

    /** 取消下载 **/
    private void cancelDownload() {
        // Cancels the HTTP request and detaches the task's listener, so further callbacks from
        // that request are dropped.
        upgradeTask.cancelDownload();
    }

    /** 安装 **/
    public void install() {
        // The two checks below only log and never stop the call.
        if (!checked) {
            SdkLog.d("You have not check apk upgrade information...");
        }
        if ((upgradeTask == null || !upgradeTask.haveLocalSrc()) && !downloaded) {
            SdkLog.d("You have no downloaded source or local source to install...");
        }
        // A patch config goes through sendInstallMessage only when the config's local-source flag
        // is false; all other cases launch the installer directly on the existing file.
        if (upgradeTask != null && upgradeConfig.isPatch() && !upgradeConfig.isLocalSrcAvailable()) {
            // 游戏自己下载的补丁：先合成新 apk，校验后由 MSG_INSTALL 安装
            upgradeTask.sendInstallMessage(mHandler, checker.getApkPath());
        } else if (upgradeTask != null) {
            upgradeTask.install();
        }
    }

    /** 清理 **/
    private void cleanup() {
        // Deletes the meta file and the task's downloaded or built files; does nothing before a
        // task exists.
        if (upgradeTask != null) {
            upgradeTask.cleanup();
        }
    }

    /** 显示安装新版本窗口 **/
    private void showInstallDialog() {
        // Any previous dialog is dismissed and replaced so only one upgrade dialog is on screen.
        if (upgradeDialog != null) {
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
        upgradeDialog = new UpdateDialog(mContext);
        upgradeDialog.showUpdateInfo(upgradeConfig);
        if (upgradeConfig.isCompel()) {
            upgradeDialog.showForced();
        } else {
            upgradeDialog.setLeftListener(new MessageDialog.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    upgradeDialog.dismiss();
                }
            });
            upgradeDialog.showOptional();
        }
        // The right button calls install again, so the user can relaunch the system installer
        // after backing out of it.
        upgradeDialog.setRightListener(new MessageDialog.RightClickListener() {

            @Override
            public void onRightClick() {
                install();
            }
        });
    }

}
