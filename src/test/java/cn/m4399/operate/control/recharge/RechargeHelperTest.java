package cn.m4399.operate.control.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import cn.m4399.operate.RechargeTest;
import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.PayEndpoints;
import cn.m4399.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks of the game's recharge call and the pay server's answers to it. */
@RunWith(RobolectricTestRunner.class)
public class RechargeHelperTest {

    @After
    public void signOut() {
        new RechargeTest().signOut();
    }

    static RechargeTest.Result call(Activity game, int money, String mark) throws Exception {
        RechargeTest.Result result = new RechargeTest.Result();
        assertNull(RechargeTest.recharge(game, money, mark, result));
        return result;
    }

    @Test
    public void amountAndMarkAreChecked() throws Exception {
        Activity game = RechargeTest.signedIn("checked_player");

        RechargeTest.Result result = call(game, 0, "m");
        assertEquals(67, result.code);
        assertEquals("充值失败，充值金额须在 1 到 50000 元之间", result.message);
        assertEquals(67, call(game, 50001, "m").code);

        result = call(game, 1, "123456789012345678901234567890123");
        assertEquals(68, result.code);
        assertEquals("充值失败，游戏订单号不能超过 32 个字符", result.message);
        result = call(game, 1, "a#b");
        assertEquals(false, result.success);
        assertEquals(68, result.code);
        assertEquals("充值失败，游戏订单号含有非法字符：'#'", result.message);
    }

    @Test
    public void payServerCodesArePassedOn() throws Exception {
        Activity game = RechargeTest.signedIn("paid_mark_player");
        PayEndpoints.PayOrder paid = new PayEndpoints.PayOrder();
        paid.porder = "P-paid-mark";
        paid.uid = "0";
        paid.mark = "paid-mark";
        paid.state = 1;
        PayEndpoints.orders.put(paid.porder, paid);

        RechargeTest.Result result = call(game, 10, "paid-mark");
        assertEquals(true, result.success);
        assertEquals(58, result.code);
        assertEquals("该订单已充值成功", result.message);
        assertFalse(StandinServer.get().servedPlain("api.example/openapi/pay.html"));

        AccountCenter.logout();
        result = call(game, 10, "no-login");
        assertEquals(false, result.success);
        assertEquals(95, result.code);
        assertEquals("登录已失效，请重新登录", result.message);
    }

    @Test
    public void aConfigReplyWithoutItsResultEndsTheRechargeWith66() throws Exception {
        AccountEndpoints.unconfigured.add("115716");
        try {
            RechargeTest.Result result = call(RechargeTest.signedIn("unconfigured_player"), 10, "no-config");
            assertEquals(false, result.success);
            assertEquals(66, result.code);
        } finally {
            AccountEndpoints.unconfigured.remove("115716");
        }
    }
}
