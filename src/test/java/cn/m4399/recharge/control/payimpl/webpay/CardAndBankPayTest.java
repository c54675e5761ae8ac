package cn.m4399.recharge.control.payimpl.webpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RechargeTest;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardMissFragment;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.MultiCardCfmFragment;
import cn.m4399.recharge.ui.fragment.concrete.confirm.WyCfmFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.standin.CardEndpoints;
import cn.m4399.standin.PayEndpoints;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Paying by a prepaid card (single and multi-card channels) and by online bank, each to its result. */
@RunWith(RobolectricTestRunner.class)
public class CardAndBankPayTest {

    @After
    public void signOut() {
        new RechargeTest().signOut();
    }

    /** Enters the card on the page shown and pays. */
    static void payByCard(RechargeActivity screen, String serial, String password) {
        ((EditText) RechargeTest.view(screen, "serial")).setText(serial);
        ((EditText) RechargeTest.view(screen, "passwd")).setText(password);
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
    }

    /** Taps the item of a grid (card types, banks). */
    static void tap(RechargeActivity screen, String grid, int position) {
        ViewGroup item = (ViewGroup) ((ViewGroup) RechargeTest.view(screen, grid)).getChildAt(position);
        item.getChildAt(0).performClick();
    }

    static void waitForPage(final RechargeActivity screen, final Class<?> page) throws Exception {
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.isInstance(RechargeTest.page(screen));
            }
        });
    }

    @Test
    public void aCardIsChargedAndTheWaitPageGivesThePaidResult() throws Exception {
        CardEndpoints.cards.put("7200000000000001", "7211111111111111");
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("card_player"), 10, "card-1", result);
        RechargeTest.choose(screen, "骏网一卡通");
        payByCard(screen, "7200000000000001", "7211111111111111");
        waitForPage(screen, SmsTimerFragment.class);
        RechargeTest.waitForResult(result);

        assertEquals(true, result.success);
        assertEquals(9000, result.code);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);
        assertEquals(72, RechargeTest.serverOrder("card-1").payType);
    }

    @Test
    public void anotherCardTypeChosenIsPaidAndOpensNextTime() throws Exception {
        CardEndpoints.cards.put("7500000000000000001", "751111111111111111");
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("multi_card_player"), 20, "mc-1",
                result);
        RechargeTest.choose(screen, "移动充值卡");
        // the types that take 20: 移动, 联通, 电信
        tap(screen, "card_type_gridview", 2);
        assertEquals(75, screen.getChannel());
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        assertTrue(RechargeTest.page(screen) instanceof MultiCardCfmFragment);
        payByCard(screen, "7500000000000000001", "751111111111111111");
        RechargeTest.waitForResult(result);

        assertEquals(9000, result.code);
        assertEquals(75, RechargeTest.serverOrder("mc-1").payType);
        // the card type used last opens at once, chosen
        screen = RechargeTest.recharge(RechargeTest.signedIn("multi_card_player"), 20, "mc-2", new RechargeTest.Result());
        assertTrue(RechargeTest.page(screen) instanceof MultiCardUnsupFragment);
        ViewGroup types = RechargeTest.view(screen, "card_type_gridview");
        assertTrue(((ViewGroup) types.getChildAt(2)).getChildAt(0).isSelected());
    }

    @Test
    public void anAmountTappedWhileTheChosenOneIsScrolledOffIsChosen() throws Exception {
        Activity game = RechargeTest.signedIn("scrolled_amounts_player");
        OperateCenter.getInstance().setSupportExcess(true);
        RechargeActivity screen = RechargeTest.recharge(game, 45, "mc-45", new RechargeTest.Result());
        RechargeTest.choose(screen, "移动充值卡");
        assertTrue(RechargeTest.page(screen) instanceof MultiCardMissFragment);
        // 50 is chosen, in the first row; the player scrolls to the last row and taps 300
        ((GridView) RechargeTest.view(screen, "rmd_gridview")).setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        tap(screen, "rmd_gridview", 1);
        assertEquals("300", ((TextView) RechargeTest.view(screen, "sum")).getText().toString());
    }

    @Test
    public void theBankChosenOpensItsPayPageWhereThePlayerPays() throws Exception {
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("bank_player"), 100, "wy-1", result);
        RechargeTest.choose(screen, "网银");
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        assertTrue(RechargeTest.page(screen) instanceof WyCfmFragment);
        // 工商银行 is chosen first; the player takes 建设银行
        tap(screen, "rmd_gridview", 1);
        // a new layout of the page asks the grid's first item again
        ((View) RechargeTest.view(screen, "rmd_gridview")).requestLayout();
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        waitForPage(screen, SmsTimerFragment.class);

        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String page = fetch(browser.getDataString(), null);
        assertTrue(page, page.contains("建设银行") && page.contains("100 元"));
        // the player pays on the bank's page
        assertTrue(fetch(browser.getDataString(), "").contains("支付成功"));
        RechargeTest.waitForResult(result);
        assertEquals(9000, result.code);
    }

    @Test
    public void aBankChannelWithoutItsBankListOpensItsPageWithNoBanks() throws Exception {
        JSONObject bank = PayEndpoints.payConfig.getJSONObject("pay_channels").getJSONObject("710");
        Object banks = bank.remove("bank");
        try {
            RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("no_banks_player"), 100, "wy-2",
                    new RechargeTest.Result());
            RechargeTest.choose(screen, "网银");
            ((View) RechargeTest.view(screen, "goto_pay")).performClick();
            assertTrue(RechargeTest.page(screen) instanceof WyCfmFragment);
            assertEquals(0, ((GridView) RechargeTest.view(screen, "rmd_gridview")).getAdapter().getCount());
        } finally {
            bank.put("bank", banks);
        }
    }

    @Test
    public void aCardThatPaidBeforeIsRefusedAndThePageStays() throws Exception {
        CardEndpoints.used.add("2220000000000001");
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("used_card_player"), 10, "used-1", result);
        RechargeTest.choose(screen, "盛大卡");
        payByCard(screen, "2220000000000001", "2221111111111111");
        RechargeTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });

        assertEquals("下单失败（该充值卡已使用）", ShadowToast.getTextOfLatestToast());
        assertTrue(RechargeTest.page(screen) instanceof SingleCardHitFragment);
        assertNull(result.success);
        assertNull(RechargeTest.serverOrder("used-1"));
    }

    /** The page at the address: got, or posted with the body given. */
    public static String fetch(String address, String post) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (post != null) {
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(post.getBytes("UTF-8"));
            out.close();
        }
        InputStream in = connection.getInputStream();
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
