/*
 * Upgrade task for a full APK download: the downloaded file is the package itself, so install can
 * start immediately.
 */
package cn.m4399.operate.control.update.task;

import android.content.Context;
import android.os.Handler;

import java.io.File;

public class FullApkUpgradeTask extends UpgradeTask {

    public FullApkUpgradeTask(Context context, String storageDir, String patchFilePath, String downloadUrl,
            String metaContent, boolean localSrcAvailable) {
        super(context, storageDir, patchFilePath, downloadUrl, metaContent, localSrcAvailable);
    }

    @Override
    public void sendInstallMessage(Handler handler, String apkPath) {
        // The apkPath argument is unused; MSG_INSTALL is sent at once, since there is nothing to
        // build.
        handler.sendEmptyMessage(MSG_INSTALL);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // After the meta file, the downloaded APK itself is deleted.
        final File file = new File(patchFilePath);
        if (file.exists()) {
            file.delete();
        }
    }
}
