package cn.m4399.recharge.control.payimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.RechargeTest;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.securepayment.StandinBillingService;
import cn.m4399.standin.PayEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** WeChat pay (89) through the secure payment plugin: paid, cancelled and the paths that fail. */
@RunWith(RobolectricTestRunner.class)
public class IabPayImplTest {

    static final ComponentName PLUGIN = new ComponentName("cn.m4399.securepayment", "cn.m4399.iab.IabService");

    @After
    public void signOut() {
        new RechargeTest().signOut();
        StandinBillingService.setPaid(false);
    }

    /** The device's part: an installed package of the version given. */
    public static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The device's part: the plugin's service, the stand-in bound in its place. */
    public static void pluginService(StandinBillingService service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(PLUGIN);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(PLUGIN), PLUGIN,
                service);
    }

    /** WeChat and the plugin of the config's version (2) installed, its service supporting 89. */
    static void device(StandinBillingService service) {
        install("com.tencent.mm", 1000);
        install(PLUGIN.getPackageName(), 2);
        pluginService(service);
    }

    /** Recharges 10 with WeChat pay up to the result or the wait page. */
    static RechargeActivity pay(String player, RechargeTest.Result result) throws Exception {
        final RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn(player), 10, player, result);
        RechargeTest.choose(screen, "微信支付");
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        RechargeTest.waitFor(() -> result.success != null || RechargeTest.page(screen) instanceof SmsTimerFragment);
        return screen;
    }

    @Test
    public void paidThroughThePluginWaitsForThePayServersResult() throws Exception {
        device(new StandinBillingService("89"));
        StandinBillingService.setPaid(true);
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = pay("iab_paid", result);

        assertTrue(RechargeTest.page(screen) instanceof SmsTimerFragment);
        // WeChat pay tells the pay server
        PayEndpoints.settle(RechargeTest.serverOrder("iab_paid").porder, 1);
        RechargeTest.waitForResult(result);
        assertEquals(true, result.success);
        assertEquals(9000, result.code);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);
    }

    @Test
    public void unpaidIsReportedCancelled() throws Exception {
        device(new StandinBillingService("89"));
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = pay("iab_unpaid", result);

        assertEquals(false, result.success);
        assertEquals(6001, result.code);
        assertTrue(screen.isFinishing());
        assertNull(RechargeTest.record(RechargeTest.serverOrder("iab_unpaid").porder));
    }

    @Test
    public void withoutWechatOnlyItsTipIsShown() throws Exception {
        install(PLUGIN.getPackageName(), 2);
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("iab_no_wechat"), 10, "iab-nw",
                new RechargeTest.Result());
        RechargeTest.choose(screen, "微信支付");

        assertEquals("请先安装微信再使用微信支付", ShadowToast.getTextOfLatestToast());
        assertTrue(RechargeTest.page(screen) instanceof MainFragment);
    }

    @Test
    public void aPluginWithoutTheServiceOrTheChannelFails() throws Exception {
        install("com.tencent.mm", 1000);
        install(PLUGIN.getPackageName(), 2);
        RechargeTest.Result result = new RechargeTest.Result();
        pay("iab_no_service", result);
        assertEquals(false, result.success);
        assertEquals(6002, result.code);
        assertEquals("无法启动微信支付，请稍后重试", result.message);

        // a plugin that does not support 89
        pluginService(new StandinBillingService());
        result = new RechargeTest.Result();
        pay("iab_no_support", result);
        assertEquals(6002, result.code);
        assertEquals("安全支付插件不支持该支付方式，请升级插件", result.message);
    }

    @Test
    public void aResultChangedAfterThePluginSignedItIsRefused() throws Exception {
        device(new StandinBillingService("89") {
            @Override
            protected Bundle answer(Bundle request) {
                // the plugin's unpaid answer, made to read paid
                Bundle result = super.answer(request);
                result.putInt("response_code", 0);
                return result;
            }
        });
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = pay("iab_forged", result);

        assertEquals(false, result.success);
        assertEquals(6002, result.code);
        assertEquals("支付结果校验失败", result.message);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);
    }
}
