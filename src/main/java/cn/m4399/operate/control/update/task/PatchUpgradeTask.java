/*
 * Upgrade task for a binary patch: the downloaded .patch file is applied to the installed APK with
 * BSpatch, and the new APK is written next to it under the patch path with ".patch" removed.
 */
package cn.m4399.operate.control.update.task;

import android.content.Context;
import android.os.Handler;

import cn.m4399.operate.control.update.BSpatch;

import java.io.File;
import java.io.IOException;

public class PatchUpgradeTask extends UpgradeTask {

    public PatchUpgradeTask(Context context, String storageDir, String patchFilePath, String downloadUrl,
            String metaContent, boolean localSrcAvailable) {
        super(context, storageDir, patchFilePath, downloadUrl, metaContent, localSrcAvailable);
    }

    /**
     * 通知安装 如果本地已有可用安装包则直接通知安装，
     * 否则先在子线程里用补丁合成完整包再通知安装
     * 
     * @param handler
     *            接收安装消息
     * @param apkPath
     *            当前已安装的apk路径
     */

    @Override
    public void sendInstallMessage(Handler handler, final String apkPath) {
        if (localSrcAvailable) {
            handler.sendEmptyMessage(MSG_INSTALL);
        } else {
            Thread patchUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // String.replace drops every ".patch" occurrence, so a patch at dir/game.patch
                    // produces dir/game, the same path install later opens.
                    final String newApk = patchFilePath.replace(".patch", "");
                    File apk = new File(newApk);
                    // Any earlier output is deleted and an empty file is created; a createNewFile
                    // failure is only printed, and patching still goes ahead.
                    if (apk != null && apk.exists()) {
                        apk.delete();
                    }
                    try {
                        apk.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // MSG_INSTALL is sent after applyPatch returns; UpdateManager's handler then
                    // refreshes the config to decide whether the result can be installed.
                    new BSpatch().applyPatch(apkPath, patchFilePath, newApk);
                    handler.sendEmptyMessage(MSG_INSTALL);
                }
            });
            patchUpdateThread.start();
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Removes both the downloaded patch and the APK built from it, using the same name rule as
        // the patch step.
        final File patch = new File(patchFilePath);
        if (patch != null && patch.exists()) {
            patch.delete();
        }
        final File apk = new File(patchFilePath.replace(".patch", ""));
        if (apk != null && apk.exists()) {
            apk.delete();
        }
    }
}
