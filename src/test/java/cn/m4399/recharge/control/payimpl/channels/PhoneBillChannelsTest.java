package cn.m4399.recharge.control.payimpl.channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.RechargeTest;
import cn.m4399.recharge.service.smsm.SmsmRecord;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.SmsHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.LiandongCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WoCfmFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.standin.PayEndpoints;
import cn.m4399.standin.SmsEndpoints;
import cn.m4399.standin.StandinServer;

import com.arcsoft.hpay100.HPaySdkAPI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.concurrent.Callable;

/** The phone-bill channels through the pay screen: SMS, captcha SMS, carrier and HPay. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBillChannelsTest {

    @After
    public void signOut() {
        new RechargeTest().signOut();
    }

    static void click(RechargeActivity screen, String id) {
        ((View) RechargeTest.view(screen, id)).performClick();
    }

    static String text(RechargeActivity screen, String id) {
        return ((TextView) RechargeTest.view(screen, id)).getText().toString();
    }

    static void waitForPage(final RechargeActivity screen, final Class<?> page) throws Exception {
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isInstance(RechargeTest.page(screen));
            }
        });
    }

    /** The pay screen for the money, on the channel's icon, past its next-step page. */
    static RechargeActivity confirmPage(String player, int money, String icon, RechargeTest.Result result)
            throws Exception {
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn(player), money,
                player + "-" + money, result);
        RechargeTest.choose(screen, icon);
        assertTrue(RechargeTest.page(screen) instanceof SmsHitFragment);
        click(screen, "goto_pay");
        return screen;
    }

    /** Confirms the SMS pay and waits for the SMS the SDK sends. */
    static ShadowSmsManager.TextSmsParams sendSms(RechargeActivity screen) throws Exception {
        final ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        click(screen, "goto_pay");
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sms.getLastSentTextMessageParams() != null;
            }
        });
        return sms.getLastSentTextMessageParams();
    }

    static void paidAfterTheWaitPage(RechargeActivity screen, String mark, RechargeTest.Result result)
            throws Exception {
        waitForPage(screen, SmsTimerFragment.class);
        // the channel tells the pay server
        PayEndpoints.settle(RechargeTest.serverOrder(mark).porder, 1);
        RechargeTest.waitForResult(result);
        assertEquals(true, result.success);
        assertEquals(9000, result.code);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);
    }

    @Test
    public void smsSentWaitsForThePaidResult() throws Exception {
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = confirmPage("sms_player", 5, "短信支付", result);
        assertTrue(RechargeTest.page(screen) instanceof SmsCfmFragment);
        assertTrue(text(screen, "sms_tariff").startsWith("资费：5元"));

        ShadowSmsManager.TextSmsParams sent = sendSms(screen);
        String porder = RechargeTest.serverOrder("sms_player-5").porder;
        assertEquals("1065814399", sent.getDestinationAddress());
        assertEquals("4399#" + porder + "#5", sent.getText());
        // the radio sent it
        sent.getSentIntent().send(Activity.RESULT_OK);
        paidAfterTheWaitPage(screen, "sms_player-5", result);
    }

    @Test
    public void smsNotSentInTimeTimesOutAndASendErrorIsItsResult() throws Exception {
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = confirmPage("sms_unsent", 5, "短信支付", result);
        sendSms(screen);
        RechargeTest.waitForResult(result);
        assertEquals(false, result.success);
        assertEquals(5, result.code);
        assertEquals(FtnnRes.RStringStr("m4399_rec_result_send_sms_timeout"), result.message);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);

        result = new RechargeTest.Result();
        screen = confirmPage("sms_unsent", 2, "短信支付", result);
        sendSms(screen).getSentIntent().send(SmsManager.RESULT_ERROR_NO_SERVICE);
        RechargeTest.waitForResult(result);
        assertEquals(SmsManager.RESULT_ERROR_NO_SERVICE, result.code);
        assertEquals(FtnnRes.RStringStr("m4399_rec_sms_send_error"), result.message);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);
    }

    /** The player's SIM has a number, which the captcha is sent to. */
    static void phoneNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setLine1Number("13800138000");
    }

    static String getCaptcha(final RechargeActivity screen, String mark) throws Exception {
        click(screen, "get_captcha");
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((View) RechargeTest.view(screen, "get_captcha")).isEnabled()
                        && ((View) RechargeTest.view(screen, "captcha_tip")).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(FtnnRes.RStringStr("m4399_rec_sms_get_captcha_success"), text(screen, "captcha_tip"));
        return SmsEndpoints.captchas.get(RechargeTest.serverOrder(mark).porder);
    }

    static void confirmCaptcha(final RechargeActivity screen, String captcha, final String tip) throws Exception {
        ((EditText) RechargeTest.view(screen, "captcha")).setText(captcha);
        final String before = text(screen, "captcha_tip");
        click(screen, "goto_pay");
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = RechargeTest.page(screen);
                return !(page instanceof LiandongCfmFragment) || !tip.equals(before)
                        && tip.equals(((TextView) page.getView().findViewById(FtnnRes.RId("captcha_tip"))).getText().toString());
            }
        });
    }

    @Test
    public void captchaSmsAcceptedWaitsForThePaidResult() throws Exception {
        phoneNumber();
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = confirmPage("captcha_player", 5, "联动短信", result);
        assertTrue(RechargeTest.page(screen) instanceof LiandongCfmFragment);
        String captcha = getCaptcha(screen, "captcha_player-5");

        confirmCaptcha(screen, captcha, "");
        paidAfterTheWaitPage(screen, "captcha_player-5", result);
        assertFalse(StandinServer.get().servedPlain("pay.example/pay/sdk_pay_notify.php"));
    }

    @Test
    public void noNumberToSendToAWrongCaptchaOrANetworkErrorLetThePlayerTryAgain() throws Exception {
        final RechargeActivity noNumber = confirmPage("captcha_wrong", 10, "联动短信", new RechargeTest.Result());
        click(noNumber, "get_captcha");
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return FtnnRes.RStringStr("m4399_rec_sms_liandong_get_captcha_failed").equals(text(noNumber, "captcha_tip"));
            }
        });
        assertTrue(((View) RechargeTest.view(noNumber, "get_captcha")).isEnabled());

        phoneNumber();
        RechargeActivity screen = confirmPage("captcha_wrong", 10, "联动短信", new RechargeTest.Result());
        String captcha = getCaptcha(screen, "captcha_wrong-10");

        confirmCaptcha(screen, "000000", FtnnRes.RStringStr("m4399_rec_sms_captcha_error_tip"));
        assertEquals("", text(screen, "captcha"));
        assertTrue(((View) RechargeTest.view(screen, "goto_pay")).isEnabled());

        StandinServer.get().route("/pay/sdk_pay_notify.php?ac=umcode", new StandinServer.Endpoint() {
            @Override
            public StandinServer.Response answer(StandinServer.Request request) {
                return StandinServer.Response.status(503);
            }
        });
        try {
            confirmCaptcha(screen, captcha, FtnnRes.RStringStr("m4399_rec_sms_validate_captcha_network_error"));
        } finally {
            SmsEndpoints.register(StandinServer.get());
        }
        assertTrue(RechargeTest.page(screen) instanceof LiandongCfmFragment);

        confirmCaptcha(screen, captcha, "");
        waitForPage(screen, SmsTimerFragment.class);
    }

    @Test
    public void carrierOpensItsPayPageThenWaitsForThePaidResult() throws Exception {
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = confirmPage("wo_player", 5, "联通沃支付", result);
        assertTrue(RechargeTest.page(screen) instanceof WoCfmFragment);
        click(screen, "goto_pay");
        waitForPage(screen, SmsTimerFragment.class);

        String porder = RechargeTest.serverOrder("wo_player-5").porder;
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://m.paysdk.example/pay/wo_pay.html?order=" + porder, browser.getDataString());
        paidAfterTheWaitPage(screen, "wo_player-5", result);
    }

    @Test
    public void hpayCancelledClosesTheScreenAndAFailureIsItsResult() throws Exception {
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = confirmPage("hpay_unpaid", 15, "话费支付", result);
        RechargeTest.waitForResult(result);
        assertEquals(false, result.success);
        assertEquals(6001, result.code);
        assertTrue(screen.isFinishing());

        HPaySdkAPI.setPayStatus(2);
        try {
            result = new RechargeTest.Result();
            screen = confirmPage("hpay_unpaid", 20, "话费支付", result);
            RechargeTest.waitForResult(result);
        } finally {
            HPaySdkAPI.setPayStatus(3);
        }
        assertEquals(6002, result.code);
        assertEquals("stand-in: not paid", result.message);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);
        assertTrue(text(screen, "warm_tip").endsWith("请确认手机话费余额充足"));
    }

    @Test
    public void hpayPaidWaitsForThePaidResultAndRecordsThePayer() throws Exception {
        HPaySdkAPI.setPayStatus(1);
        try {
            RechargeTest.Result result = new RechargeTest.Result();
            RechargeActivity screen = confirmPage("hpay_paid", 15, "话费支付", result);
            paidAfterTheWaitPage(screen, "hpay_paid-15", result);
            assertEquals(RechargeTest.serverOrder("hpay_paid-15").uid,
                    new SmsmRecord(RuntimeEnvironment.getApplication()).getLastUid());
        } finally {
            HPaySdkAPI.setPayStatus(3);
        }
    }
}
