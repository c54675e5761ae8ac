/*
 * Base for both upgrade variants: it holds the paths, URL and meta text taken from an
 * UpgradeConfig, downloads to patchFilePath with range support, and launches the system installer.
 * create picks PatchUpgradeTask or FullApkUpgradeTask by config.isPatch and passes the same file
 * path either way, so patchFilePath holds the patch for one subclass and the APK for the other.
 * download writes a .upgrade_meta file in storageDir and creates the target file before the
 * request starts. Its callbacks reach the listener until cancelDownload clears it. cleanup deletes
 * the meta file, and each subclass also deletes its own files.
 */
package cn.m4399.operate.control.update.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import cn.m4399.operate.OperateCenter.OnDownloadListener;
import cn.m4399.operate.model.UpgradeConfig;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import cn.m4399.recharge.utils.common.FtnnIOUtils;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;

public abstract class UpgradeTask {

    /**
     * The message code that both subclasses send and UpdateManager's handler matches on msg.what.
     */
    public static int MSG_INSTALL = 0;

    protected Context mContext;
    /** patch path or new apk path **/
    protected String patchFilePath;
    /** 存储空间 **/
    protected String storageDir;
    protected String downloadUrl;
    /** patch meta or full apk meta **/
    protected String metaContent;
    /** 是否有本地可用安装源 **/
    protected boolean localSrcAvailable;

    /**
     * The response handler reads this field at each callback rather than the download argument, so
     * nulling it in cancelDownload silences a cancelled request.
     */
    protected OnDownloadListener downloadListener;
    private AsyncHttpClient httpClient;

    /**
     * Only the URL and meta text differ between the branches; storage dir, file path and the
     * local-source flag come from the config unchanged.
     */
    public static UpgradeTask create(Context context, UpgradeConfig config) {
        final boolean localSrcAvailable = config.isLocalSrcAvailable();
        final String filePath = config.getApkFilePath();
        UpgradeTask task = null;
        if (config.isPatch()) {
            String metaContent = config.getPatchMeta();
            String downloadUrl = config.getPatchUrl();
            task = new PatchUpgradeTask(context, config.getStorageDir(), filePath, downloadUrl, metaContent, 
                    localSrcAvailable);
        } else {
            String metaContent = config.getFullMeta();
            String downloadUrl = config.getFullUrl();
            task = new FullApkUpgradeTask(context, config.getStorageDir(), filePath, downloadUrl, metaContent,
                    localSrcAvailable);
        }
        return task;
    }
    
    public UpgradeTask(Context context, String storageDir, String patchFilePath, String downloadUrl, String metaContent,
            boolean localSrcAvailable) {
        mContext = context;
        this.patchFilePath = patchFilePath;
        this.downloadUrl = downloadUrl;
        this.storageDir = storageDir;
        this.metaContent = metaContent;
        this.localSrcAvailable = localSrcAvailable;
        // Each task has its own client; requests are tagged with mContext, which cancelDownload
        // uses to cancel them.
        httpClient = new AsyncHttpClient();
    }

    public boolean haveLocalSrc() {
        return localSrcAvailable;
    }

    public abstract void sendInstallMessage(Handler handler, String apkPath); 

    /**
     * 写入元信息并创建下载目标文件
     */
    private boolean prepareFile() {
        // The meta file is written before the target file, and download ignores the boolean
        // result.
        writeMeta();

        // An existing file is not truncated, because createNewFile just returns false, so its
        // bytes stay in place for the range handler.
        final File file = new File(patchFilePath);
        if (file != null) {
            try {
                return file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Can be called again on retry; prepareFile rewrites the meta and keeps any partial file.
     */
    public void download(final OnDownloadListener listener) {
        prepareFile();
        this.downloadListener = listener;
        final File downloadFile = new File(patchFilePath);
        SdkLog.d("doDownload, " + this.downloadUrl);
        httpClient.get(mContext, this.downloadUrl, new RangeFileAsyncHttpResponseHandler(downloadFile) {
            
            @Override
            public void onStart() {
                super.onStart();
                SdkLog.v("doDownload, onStart...");
                if (downloadListener != null)
                    downloadListener.onDownloadStart();
            }

            @Override
            public void onProgress(long written, long totalSize) {
                super.onProgress(written, totalSize);
                SdkLog.v("doDownload, onProgress, written:total = " + written + ": " + totalSize);
                if (downloadListener != null)
                    downloadListener.onDownloadProgress(written, totalSize);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                SdkLog.v("doDownload, dowload onFailure: " + error.getMessage());
                if (downloadListener != null) {
                    downloadListener.onDownloadFail(statusCode, error.getLocalizedMessage());
                }
            }

            @Override
            public void onSuccess(int statusCode, Header headers[], File file) {
                SdkLog.d("doDownload, download patch(apk) onSuccess " + statusCode);
                if (downloadListener != null) {
                    // 200 is a full body and 206 a partial one; 416 means the requested range lies
                    // past the end, as when the file already holds the whole body, so it also
                    // counts as success. Any other code is reported as a failure with a null
                    // message.
                    if (statusCode == 200 || statusCode == 416 || statusCode == 206){
                        downloadListener.onDownloadSuccess();
                    }else{
                        SdkLog.v("doDownload, abnormal circumstance in download progress : {" + statusCode + "}");
                        downloadListener.onDownloadFail(statusCode, null);
                    }
                }
            }
        });
    }

    public void cancelDownload() {
        // Cancels every request tagged with this context, interrupting any in flight, then drops
        // the listener.
        httpClient.cancelRequests(mContext, true);
        downloadListener = null;
    }

    public void install() {
        // For a patch task this opens the APK built from the patch; for a full task the path has
        // no ".patch" and is used as is.
        installApk(patchFilePath.replace(".patch", ""));
    }

    public void cleanup() {
        deleteMeta();
    }

    /**
     * 调用系统安装器安装apk，成功返回0，文件不存在返回-1
     */
    public int installApk(String apkPath) {
        // Returns -1 when the path is missing or not a regular file and 0 once the installer
        // activity is started; FLAG_ACTIVITY_NEW_TASK is required because mContext need not be an
        // Activity.
        int state = -1;
        File file = new File(apkPath);
        if (file != null && file.exists() && file.isFile()) {
            // make file readable for android system
            makeReadable(apkPath);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            state = 0;
        }
        return state;
    }

    /**
     * The installer runs in another process, so the file is opened to all users: through File
     * permission methods above API level 9, otherwise through a chmod shell command whose failure
     * is only printed.
     */
    private void makeReadable(String apkPath) {
        final File file = new File(apkPath);
        if (Build.VERSION.SDK_INT > 9) {
            file.setReadable(true, false);
            file.setExecutable(true, false);
        } else {
            try {
                Runtime.getRuntime().exec("chmod 777 " + apkPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The meta file always sits at storageDir plus "/.upgrade_meta" and is overwritten on each
     * download; deleteMeta builds the same path.
     */
    private void writeMeta() {
        final File file = new File(storageDir + "/" + ".upgrade_meta");
        FtnnIOUtils.writeFile(file, metaContent);
    }

    private void deleteMeta() {
        final File file = new File(storageDir + "/" + ".upgrade_meta");
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
