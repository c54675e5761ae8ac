package cn.m4399.iab.billing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Provide the method to install the remote IAB module, either by copying the
 * apk bundled in the assets to local storage, or by downloading it from the
 * server, and then launching the system installer.
 */
public class IabModuleInstaller {
    private final String apkName = "m4399SecurityIab.apk";
    private final String wechatPackage = "com.tencent.mm";
    private final int bufferSize = 1024;
    private final String downloadUrl;
    private final int minVersion;
    private final boolean securePaymentVersionOk;

    private Context mContext;
    private File apkFile;
    private AsyncHttpClient httpClient;
    private boolean copiedFromAssets;
    private IabCallbacks.InstallListener listener;
    private UpgradeDialog reporter;

    public IabModuleInstaller(Context context, int minVersion,
            String downloadUrl) {
        mContext = context;
        this.minVersion = minVersion;
        this.downloadUrl = downloadUrl;
        this.httpClient = new AsyncHttpClient();

        PackageInfo packageInfo = findPackageInfo("cn.m4399.securepayment");
        securePaymentVersionOk = (packageInfo != null && packageInfo.versionCode >= minVersion);
    }

    /**
     * Start to install the remote IAB module.
     * 
     * @param listener listen the operation of installer.
     */
    public void startInstall(IabCallbacks.InstallListener listener) {
        this.listener = listener;
        boolean isSecurePaymentInstalled = isSecurePaymentInstalled();
        boolean isInstalledVersionOk = isInstalledVersionOk();
        boolean isLocalApkUseable = isLocalApkUsable();
        if (!isLocalApkUseable && !copiedFromAssets) {
            copiedFromAssets = copyApkFromAssets();
            isLocalApkUseable = isLocalApkUsable();
        }
        // 7: usable local apk, 8: not installed and no local apk,
        // 9: installed version too old and no local apk.
        IabResult result = new IabResult(7, "");
        if (isSecurePaymentInstalled) {
            if (isInstalledVersionOk) {
                result = new IabResult(0, "");
                this.listener.onInstallFinished(result);
                return;
            } else {
                if (isLocalApkUseable) {
                    result = new IabResult(7, "");
                } else {
                    result = new IabResult(9, "");
                }
            }
        } else {
            if (!isLocalApkUseable) {
                result = new IabResult(8, "");
            }
        }
        // Show the dialog with downloading progress or requesting to install.
        reporter = new UpgradeDialog(mContext, this);
        reporter.showState(result);
    }

    /**
     * Start to download the latest apk from the remote server into the local
     * apk file, reporting the progress to the dialog.
     */
    public void downloadApk() {
        File file = getApkFile();
        if (file == null) {
            String msg = formatError("m4399_rec_iab_storage_error");
            listener.onInstallFinished(new IabResult(11, msg));
            reporter.onError(msg);
            return;
        }

        if (!recreateApkFile()) {
            String msg = formatError("m4399_rec_iab_recreate_error");
            listener.onInstallFinished(new IabResult(11, msg));
            reporter.onError(msg);
            return;
        }

        httpClient.get(mContext, downloadUrl,
                new RangeFileAsyncHttpResponseHandler(file) {
                    @Override
                    public void onStart() {
                        reporter.showDownloading();
                    }

                    @Override
                    public void onProgress(long progress, long total) {
                        reporter.updateProgress(progress, total);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                            Throwable throwable, File file) {
                        SdkLog.v("onFailure: %d, %s", statusCode,
                                throwable.getMessage());
                        String msg = formatError("m4399_rec_iab_network_error");
                        listener.onInstallFinished(new IabResult(11, msg));
                        reporter.onError(msg);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                            File file) {
                        SdkLog.v("onSuccess: %d, %s", statusCode,
                                file.getAbsolutePath());
                        if (statusCode == 200 || statusCode == 206 || statusCode == 416) {
                            reporter.confirmInstall();
                        } else {
                            String msg = formatError("m4399_rec_iab_network_error");
                            listener.onInstallFinished(new IabResult(11, msg));
                            reporter.onError(msg);
                        }
                    }
                });
    }

    /**
     * Cancel the downloading task.
     */
    public void cancel() {
        httpClient.cancelRequests(mContext, true);
    }

    /**
     * Retry the downloading task.
     */
    public void retryDownload() {
        downloadApk();
    }

    /**
     * Check whether Wechat is installed.
     * 
     * @return true if Wechat is installed.
     */
    public boolean isWechatInstalled() {
        return findPackageInfo(wechatPackage) != null;
    }

    /**
     * Launch the install wizard to install the local apk.
     */
    public void launchInstaller() {
        // Adjust the access permission for the apk file.
        File file = getApkFile();
        if (file != null && file.exists()) {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        }

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        install.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        mContext.startActivity(install);
        listener.onInstallFinished(new IabResult(0, ""));
    }

    /**
     * Check whether the secure payment package is installed.
     * 
     * @return true if it is installed, false otherwise.
     */
    private boolean isSecurePaymentInstalled() {
        return findPackageInfo("cn.m4399.securepayment") != null;
    }

    /**
     * Check whether the installed secure payment package is new enough.
     * 
     * @return true if it is new enough, false otherwise.
     */
    public boolean isInstalledVersionOk() {
        return securePaymentVersionOk;
    }

    /**
     * Check whether the local apk file is a valid package new enough.
     *
     * @return true if the local apk is usable, false otherwise.
     */
    private boolean isLocalApkUsable() {
        File file = getApkFile();
        if (file != null) {
            PackageManager packageMgr = mContext.getPackageManager();
            PackageInfo packageInfo = packageMgr.getPackageArchiveInfo(
                    file.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                SdkLog.v(
                        "Local apk version: %d, lowest available version: %d",
                        packageInfo.versionCode, minVersion);
                return packageInfo.versionCode >= minVersion;
            }
        }
        return false;
    }

    private PackageInfo findPackageInfo(String name) {
        PackageManager packageMgr = mContext.getPackageManager();
        try {
            final PackageInfo packageInfo = packageMgr.getPackageInfo(name, 0);
            if (packageInfo != null) {
                return packageInfo;
            }
        } catch (PackageManager.NameNotFoundException e) {
            SdkLog.d("The package %s inquired not exist", name);
        }
        return null;
    }

    private boolean copyApkFromAssets() {
        boolean success = true;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            input = mContext.getAssets().open(apkName);
            File file = getApkFile();
            output = new FileOutputStream(file);
            final byte[] buffer = new byte[bufferSize];
            int count = 0;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (IOException e) {
            success = false;
            SdkLog.v("Copy Iab module from assets failed: %s", e.getMessage());
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                success = false;
            }
        }
        SdkLog.v("Copy Iab apk form assets %s", success);
        return success;
    }

    /**
     * Create a local file to contain the apk. Prefer to locate the external
     * storage with the directory 'm4399SDK'.
     * 
     * @return the apk file.
     */
    private File getApkFile() {
        // Avoid creating file every time.
        if (apkFile != null) {
            return apkFile;
        }
        File storageDir = getStorageDir();
        if (storageDir != null) {
            storageDir.setReadable(true, false);
            storageDir.setExecutable(true, false);

            apkFile = new File(storageDir, apkName);
            if (!apkFile.exists()) {
                try {
                    if (!apkFile.createNewFile()) {
                        return null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            SdkLog.v("Local Iab apk absolute path: %s",
                    apkFile == null ? "" : apkFile.getAbsoluteFile());
            return apkFile;
        }
        return null;
    }

    private File getStorageDir() {
        File storageDir = null;
        boolean mounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (mounted) {
            File baseDir = Environment.getExternalStorageDirectory();
            if (baseDir != null && baseDir.exists() && baseDir.canWrite()) {
                File m4399Dir = new File(baseDir.getAbsoluteFile(), "m4399SDK");
                if (m4399Dir != null && (m4399Dir.exists() || m4399Dir.mkdirs())) {
                    storageDir = m4399Dir;
                }
            }
        }
        if (storageDir == null) {
            // Fall back to the app's internal files directory.
            File baseDir = mContext.getFilesDir();
            File m4399Dir = new File(baseDir.getAbsoluteFile(), "m4399SDK");
            if (m4399Dir != null && (m4399Dir.exists() || m4399Dir.mkdirs())) {
                storageDir = m4399Dir;
            }
        }
        return storageDir;
    }

    /*
     * Remove and recreate the local Apk file.
     * 
     * True if success.
     */
    private boolean recreateApkFile() {
        boolean success = false;
        File file = getApkFile();
        if (file != null) {
            file.delete();
            try {
                success = file.createNewFile();
            } catch (IOException e) {
                SdkLog.v("Recreate file failed: %s", e.getMessage());
            }
        }
        return success;
    }
    
    private String formatError(String reasonName) {
        return String.format(Locale.getDefault(),
                FtnnRes.RStringStr("m4399_rec_iab_upgrade_error"), FtnnRes.RStringStr(reasonName));
    }

}
