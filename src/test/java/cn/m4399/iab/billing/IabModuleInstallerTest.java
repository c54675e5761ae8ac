package cn.m4399.iab.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import cn.m4399.operate.RechargeTest;
import cn.m4399.recharge.control.payimpl.IabPayImplTest;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.standin.IabEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Installing or upgrading the secure payment plugin from the pay-method page. */
@RunWith(RobolectricTestRunner.class)
public class IabModuleInstallerTest {

    @After
    public void signOut() {
        new RechargeTest().signOut();
        IabEndpoints.setPublished(true);
    }

    /** Taps WeChat pay on the pay-method page. */
    static RechargeActivity chooseWechatPay(String player) throws Exception {
        IabPayImplTest.install("com.tencent.mm", 1000);
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn(player), 10, player,
                new RechargeTest.Result());
        RechargeTest.choose(screen, "微信支付");
        return screen;
    }

    static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(id(dialog, id))).getText().toString();
    }

    static int id(Dialog dialog, String name) {
        return dialog.getContext().getResources().getIdentifier(name, "id", dialog.getContext().getPackageName());
    }

    /** Waits for the system installer opened on the downloaded plugin. */
    static void assertInstallerOpened(RechargeActivity screen, Dialog dialog) throws Exception {
        RechargeTest.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(IabEndpoints.pluginApk(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMissingPluginIsDownloadedAndHandedToTheInstaller() throws Exception {
        RechargeActivity screen = chooseWechatPay("iab_install");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof UpgradeDialog);
        assertEquals("安装安全支付插件", text(dialog, "tv_check_result_title"));

        dialog.findViewById(id(dialog, "btn_positive")).performClick();
        assertInstallerOpened(screen, dialog);
    }

    @Test
    public void aFailedDownloadOfAnUpgradeCanBeRetried() throws Exception {
        IabPayImplTest.install("cn.m4399.securepayment", 1);
        IabEndpoints.setPublished(false);
        RechargeActivity screen = chooseWechatPay("iab_upgrade");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("升级安全支付插件", text(dialog, "tv_check_result_title"));

        dialog.findViewById(id(dialog, "btn_positive")).performClick();
        RechargeTest.waitFor(() -> "出错了".equals(text(dialog, "tv_check_result_title")));
        assertEquals("安装失败：下载失败，请检查网络设置", text(dialog, "tv_check_result_message"));
        assertEquals("重新下载", text(dialog, "btn_positive"));

        IabEndpoints.setPublished(true);
        dialog.findViewById(id(dialog, "btn_positive")).performClick();
        assertInstallerOpened(screen, dialog);
    }
}
