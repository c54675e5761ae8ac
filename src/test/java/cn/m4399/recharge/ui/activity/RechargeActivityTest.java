package cn.m4399.recharge.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RechargeTest;
import cn.m4399.recharge.config.store.OrderStore;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.ui.fragment.concrete.MultiCardUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.NormalSupFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardHitFragment;
import cn.m4399.recharge.ui.fragment.concrete.SingleCardMissFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.standin.GlobeEndpoints;
import cn.m4399.standin.PayEndpoints;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The pay screen's rules: the page of a channel for an amount, maintenance, repeated and refused orders. */
@RunWith(RobolectricTestRunner.class)
public class RechargeActivityTest {

    @After
    public void signOut() {
        new RechargeTest().signOut();
    }

    @Test
    public void theAmountDecidesTheChannelsPage() throws Exception {
        Activity game = RechargeTest.signedIn("page_player");
        RechargeActivity screen = RechargeTest.recharge(game, 20, "page-20", new RechargeTest.Result());
        // the card icon of three channels takes the first that accepts 20
        RechargeTest.choose(screen, "移动充值卡");
        assertTrue(RechargeTest.page(screen) instanceof MultiCardUnsupFragment);
        assertEquals(73, screen.getChannel());
        screen.onBackPressed();
        RechargeTest.choose(screen, "骏网一卡通");
        assertTrue(RechargeTest.page(screen) instanceof SingleCardHitFragment);

        // paying more is allowed: a card amount to choose, any amount for Alipay
        OperateCenter.getInstance().setSupportExcess(true);
        screen = RechargeTest.recharge(game, 12, "page-12", new RechargeTest.Result());
        RechargeTest.choose(screen, "骏网一卡通");
        assertTrue(RechargeTest.page(screen) instanceof SingleCardMissFragment);
        screen.onBackPressed();
        RechargeTest.choose(screen, "支付宝");
        assertTrue(RechargeTest.page(screen) instanceof NormalSupFragment);
    }

    @Test
    public void aChannelUnderMaintenanceShowsItsNoticeAndIsNotOpenedAsTheLastUsed() throws Exception {
        Activity game = RechargeTest.signedIn("maintenance_player");
        String uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        GlobeEndpoints.balances.put(uid, 100);
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = RechargeTest.recharge(game, 10, "mt-1", result);
        RechargeTest.choose(screen, "游币");
        RechargeTest.waitForBalance();
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        RechargeTest.waitForResult(result);
        assertEquals(9000, result.code);

        JSONObject youbi = PayEndpoints.payConfig.getJSONObject("pay_channels").getJSONObject("0");
        youbi.put("shutdown", "游币系统升级中");
        try {
            game = RechargeTest.signedIn("maintenance_player");
            screen = RechargeTest.recharge(game, 10, "mt-2", new RechargeTest.Result());
            assertTrue(RechargeTest.page(screen) instanceof MainFragment);
            RechargeTest.choose(screen, "游币");
            TextView notice = (TextView) ShadowDialog.getLatestDialog().findViewById(
                    screen.getResources().getIdentifier("instruction", "id", screen.getPackageName()));
            assertEquals("游币系统升级中", notice.getText().toString());
            assertTrue(RechargeTest.page(screen) instanceof MainFragment);
        } finally {
            youbi.put("shutdown", JSONObject.NULL);
        }
    }

    @Test
    public void aPaidMarkIsARepeatedOrderAndARefusedExchangeIsRecordedFailed() throws Exception {
        Activity game = RechargeTest.signedIn("repeat_player");
        String uid = OperateCenter.getInstance().getCurrentAccount().getUid();
        GlobeEndpoints.balances.put(uid, 100);
        RechargeTest.Result result = new RechargeTest.Result();
        RechargeActivity screen = RechargeTest.recharge(game, 10, "rp-1", result);
        // the game order gets paid elsewhere (another device) meanwhile
        PayEndpoints.PayOrder paid = new PayEndpoints.PayOrder();
        paid.porder = "P-elsewhere-" + uid;
        paid.uid = uid;
        paid.mark = "rp-1";
        paid.state = 1;
        PayEndpoints.orders.put(paid.porder, paid);
        RechargeTest.choose(screen, "游币");
        RechargeTest.waitForBalance();
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        RechargeTest.waitForResult(result);
        assertEquals(false, result.success);
        assertEquals(4002, result.code);
        assertTrue(RechargeTest.page(screen) instanceof PayResultFragment);

        // the balance went down elsewhere since the screen asked it
        RechargeTest.Result refused = new RechargeTest.Result();
        screen = RechargeTest.recharge(game, 50, "rp-2", refused);
        RechargeTest.choose(screen, "游币");
        RechargeTest.waitForBalance();
        GlobeEndpoints.balances.put(uid, 5);
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        RechargeTest.waitForResult(refused);
        assertEquals(7002, refused.code);
        assertEquals("游币余额不足", refused.message);
        String porder = null;
        for (PayEndpoints.PayOrder order : PayEndpoints.orders.values()) {
            porder = order.mark.equals("rp-2") ? order.porder : porder;
        }
        OrderRecord record = null;
        for (OrderRecord r : OrderStore.getInstance().getOrders()) {
            record = r.getOrderNumber().equals(porder) ? r : record;
        }
        assertEquals(OrderRecord.State.FAILED, record.getState());
    }
}
