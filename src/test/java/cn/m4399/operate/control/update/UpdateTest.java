package cn.m4399.operate.control.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.Jobs;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UpgradeInfo;
import cn.m4399.operate.User;
import cn.m4399.operate.ui.widget.DownloadDialog;
import cn.m4399.operate.ui.widget.UpdateCheckErrorDialog;
import cn.m4399.operate.ui.widget.UpdateDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.StandinServer;
import cn.m4399.standin.UpdateEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /** The game's download listener: what it was told, in order. */
    static class Download implements OperateCenter.OnDownloadListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        long written;

        public void onDownloadStart() {
            events.add("start");
        }

        public void onDownloadProgress(long written, long totalSize) {
            this.written = written;
        }

        public void onDownloadSuccess() {
            events.add("success");
        }

        public void onDownloadFail(int errorCode, String errorMsg) {
            events.add("fail " + errorCode);
        }
    }

    @After
    public void restore() throws Exception {
        autoUpdate(false);
        UpdateEndpoints.withdraw();
    }

    @Test
    public void autoUpdateAtInitDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        Activity game = Jobs.startGame();
        install(game, apk("1.0"));
        byte[] newApk = apk("2.0");
        UpdateEndpoints.offer("2.0", 2, true, newApk);
        autoUpdate(true);
        init(game);

        UpdateDialog update = waitForDialog(UpdateDialog.class);
        // 强制更新：没有“下次再说”，也不能取消
        assertEquals(View.GONE, button(update, "btn_dialog_left").getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        button(update, "btn_dialog_right").performClick();

        Intent installer = waitForInstaller();
        assertArrayEquals(newApk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
        assertTrue(shown(DownloadDialog.class));
    }

    @Test
    public void gamesOwnUpdateChecksDownloadsAndInstallsTheApk() throws Exception {
        Activity game = Jobs.startGame();
        install(game, apk("1.0"));
        byte[] newApk = apk("2.1");
        UpdateEndpoints.offer("2.1", 2, false, newApk);
        init(game);

        assertEquals(1, check(game).getResultCode());
        assertFalse(StandinServer.get().servedPlain("m.sdk-api.example/openapi/check-upgrade.html"));
        Download download = download(game);
        assertEquals("[start, success]", download.events.toString());
        assertEquals(newApk.length, download.written);
        OperateCenter.getInstance().doInstall(game);

        Intent installer = waitForInstaller();
        assertArrayEquals(newApk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    @Test
    public void interruptedDownloadGoesOnFromWhereItStopped() throws Exception {
        Activity game = Jobs.startGame();
        install(game, apk("1.0"));
        byte[] newApk = apk("2.6");
        UpdateEndpoints.offer("2.6", 2, false, newApk);
        init(game);
        check(game);
        download(game);
        OperateCenter.getInstance().doInstall(game);
        File downloaded = new File(waitForInstaller().getData().getPath());
        // 下载中断，只留下前一半
        RandomAccessFile half = new RandomAccessFile(downloaded, "rw");
        half.setLength(newApk.length / 2);
        half.close();

        assertEquals(1, check(game).getResultCode());
        assertEquals("[start, success]", download(game).events.toString());
        assertArrayEquals(newApk, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void patchUpdateMakesFromTheInstalledApkTheNewApkWhoseMd5Matches() throws Exception {
        Activity game = Jobs.startGame();
        byte[] installed = apk("1.0");
        install(game, installed);
        byte[] newApk = apk("2.2");
        UpdateEndpoints.offer("2.2", 2, false, newApk);
        byte[] patch = UpdateEndpoints.offerPatch(installed);
        init(game);

        assertEquals(1, check(game).getResultCode());
        Download download = download(game);
        assertEquals(patch.length, download.written);
        OperateCenter.getInstance().doInstall(game);

        Intent installer = waitForInstaller();
        assertEquals(md5(newApk), md5(Files.readAllBytes(new File(installer.getData().getPath()).toPath())));
    }

    @Test
    public void patchWhoseResultDoesNotMatchIsNotInstalled() throws Exception {
        Activity game = Jobs.startGame();
        byte[] installed = apk("1.0");
        install(game, installed);
        UpdateEndpoints.offer("2.3", 2, false, apk("2.3"));
        UpdateEndpoints.offerPatch(installed);
        init(game);

        assertEquals(1, check(game).getResultCode());
        download(game);
        // 补丁不是对着现在装着的 apk 做的
        install(game, apk("1.1"));
        OperateCenter.getInstance().doInstall(game);

        final String abnormal = FtnnRes.RStringStr("m4399_ope_install_abnormal_apk");
        Jobs.waitFor(() -> abnormal.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void noUpdateAnswersZeroAndTheAutoCheckShowsNothing() throws Exception {
        Activity game = Jobs.startGame();
        install(game, apk("1.0"));
        int checks = UpdateEndpoints.checks.size();
        autoUpdate(true);
        init(game);
        Jobs.waitFor(() -> UpdateEndpoints.checks.size() > checks);

        UpgradeInfo info = check(game);
        assertEquals(0, info.getResultCode());
        assertEquals("已是最新版本", info.getResultMsg());
        assertFalse(shown(UpdateDialog.class) || shown(UpdateCheckErrorDialog.class));
    }

    @Test
    public void failedCheckShowsTheErrorDialogWhoseRetryChecksAgain() throws Exception {
        Activity game = Jobs.startGame();
        // 读不到已安装的 apk：检测失败，结果码 3
        File installed = install(game, apk("1.0"));
        installed.delete();
        UpdateEndpoints.offer("2.4", 2, false, apk("2.4"));
        autoUpdate(true);
        init(game);

        UpdateCheckErrorDialog error = waitForDialog(UpdateCheckErrorDialog.class);
        assertTrue(((TextView) error.findViewById(FtnnRes.RId("tv_dialog_msg"))).getText().toString()
                .contains(String.format(FtnnRes.RStringStr("m4399_ope_result_code"), 3)));
        install(game, apk("1.0"));
        button(error, "btn_dialog_right").performClick();

        UpdateDialog update = waitForDialog(UpdateDialog.class);
        assertEquals(View.VISIBLE, button(update, "btn_dialog_left").getVisibility());
    }

    @Test
    public void failedDownloadShowsRetryWhichDownloadsAgain() throws Exception {
        Activity game = Jobs.startGame();
        install(game, apk("1.0"));
        byte[] newApk = apk("2.5");
        UpdateEndpoints.offer("2.5", 2, false, newApk);
        autoUpdate(true);
        init(game);

        UpdateDialog update = waitForDialog(UpdateDialog.class);
        UpdateEndpoints.withdraw();
        button(update, "btn_dialog_right").performClick();

        final String networkError = FtnnRes.RStringStr("m4399_ope_network_error_when_downloading");
        Jobs.waitFor(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
        DownloadDialog downloading = (DownloadDialog) ShadowDialog.getLatestDialog();
        TextView retry = button(downloading, "btn_dialog_right");
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(FtnnRes.RStringStr("m4399_ope_retry"), retry.getText().toString());
        UpdateEndpoints.offer("2.5", 2, false, newApk);
        retry.performClick();

        Intent installer = waitForInstaller();
        assertArrayEquals(newApk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
    }

    /** An APK as the device stores it: a zip. */
    static byte[] apk(String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("classes.dex"));
        for (int i = 0; i < 2000; i++) {
            zip.write(("game " + version + " line " + i + "\n").getBytes("UTF-8"));
        }
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    /** The device's part: the game's installed APK, where the package manager says it is. */
    static File install(Context game, byte[] apk) throws Exception {
        File dir = new File(game.getFilesDir(), "installed");
        dir.mkdirs();
        File file = new File(dir, "base.apk");
        FileOutputStream out = new FileOutputStream(file);
        out.write(apk);
        out.close();
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName())
                .applicationInfo.sourceDir = file.getPath();
        return file;
    }

    static void autoUpdate(boolean on) throws Exception {
        AccountEndpoints.config.getJSONObject("operate_config").put("switch_auto_update", on ? 1 : 0);
    }

    static void init(Activity game) throws Exception {
        final boolean[] done = new boolean[1];
        OperateCenter.getInstance().init(game, new OperateCenter.OnInitGloabListener() {
            public void onInitFinished(boolean isLogin, User userInfo) {
                done[0] = true;
            }

            public void onUserAccountLogout(boolean fromUserCenter, int resultCode) {
            }

            public void onSwitchUserAccountFinished(User userInfo) {
            }
        });
        Jobs.waitFor(() -> done[0]);
    }

    static UpgradeInfo check(Activity game) throws Exception {
        final UpgradeInfo[] info = new UpgradeInfo[1];
        OperateCenter.getInstance().doCheck(game, upgradeInfo -> info[0] = upgradeInfo);
        Jobs.waitFor(() -> info[0] != null);
        return info[0];
    }

    static Download download(Activity game) throws Exception {
        final Download download = new Download();
        OperateCenter.getInstance().doDownload(game, download);
        Jobs.waitFor(() -> download.events.size() > 1);
        return download;
    }

    @SuppressWarnings("unchecked")
    static <T extends Dialog> T waitForDialog(final Class<T> type) throws Exception {
        Jobs.waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog())
                && ShadowDialog.getLatestDialog().isShowing());
        return (T) ShadowDialog.getLatestDialog();
    }

    static boolean shown(Class<? extends Dialog> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog)) {
                return true;
            }
        }
        return false;
    }

    static TextView button(Dialog dialog, String id) {
        return (TextView) dialog.findViewById(FtnnRes.RId(id));
    }

    /** Waits for the system installer to be asked to install an APK. */
    static Intent waitForInstaller() throws Exception {
        final Intent[] installer = new Intent[1];
        Jobs.waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction())) {
                installer[0] = started;
            }
            return installer[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        return installer[0];
    }

    static String md5(byte[] bytes) throws Exception {
        return new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)).toString(16);
    }
}
