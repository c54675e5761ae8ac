package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m4399.operate.control.accountcenter.AccountCenter;
import cn.m4399.recharge.config.store.OrderStore;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.model.OrderRecord;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.NormalUnsupFragment;
import cn.m4399.recharge.ui.fragment.concrete.YbSupFragment;
import cn.m4399.recharge.ui.fragment.other.HistoryRecordFragment;
import cn.m4399.recharge.ui.fragment.other.MainFragment;
import cn.m4399.recharge.ui.fragment.other.PayResultFragment;
import cn.m4399.recharge.ui.fragment.other.SmsTimerFragment;
import cn.m4399.recharge.ui.widget.FtnnHelpWebDialog;
import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.standin.AccountEndpoints;
import cn.m4399.standin.GlobeEndpoints;
import cn.m4399.standin.PayEndpoints;
import cn.m4399.standin.StandinServer;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.Callable;

/** The game's recharge call and the jobs of the pay screen, each to its result. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

    /** What the game's recharge listener got. */
    public static class Result implements OperateCenter.OnRechargeFinishedListener {
        public Boolean success;
        public int code;
        public String message;

        @Override
        public void onRechargeFinished(boolean isSuccess, int status, String message) {
            this.success = isSuccess;
            this.code = status;
            this.message = message;
        }
    }

    /** A game with the player signed in, init done. */
    public static Activity signedIn(String player) throws Exception {
        if (AccountCenter.isLogin()) {
            // the sign-in of an earlier test in this JVM
            AccountCenter.logout();
        }
        Activity game = Jobs.startGame();
        JSONObject saved = AccountEndpoints.login(player, "secret").getJSONObject("result");
        SharedPrefUtils device = new SharedPrefUtils(game, "device");
        device.setProperty("UID", saved.getString("uid"));
        device.setProperty("state", saved.getString("state"));
        device.setProperty("code", saved.getString("code"));
        InitTest.init(game);
        return game;
    }

    /** Signs the player out: the sign-in state is static and other tests expect none. */
    @After
    public void signOut() {
        if (AccountCenter.isLogin()) {
            AccountCenter.logout();
        }
    }

    /** The game's recharge call, up to the pay screen shown; null when the result came first. */
    public static RechargeActivity recharge(final Activity game, int money, String mark, final Result result)
            throws Exception {
        OperateCenter.getInstance().recharge(game, money, mark, "元宝", result);
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).peekNextStartedActivity() != null || result.success != null;
            }
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        RechargeActivity screen = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    public static Fragment page(RechargeActivity screen) {
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(id(screen, "fragment_container"));
    }

    public static <T extends View> T view(RechargeActivity screen, String name) {
        return (T) page(screen).getView().findViewById(id(screen, name));
    }

    static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** Taps the pay-method icon of the channel's name on the pay-method page. */
    public static void choose(RechargeActivity screen, String name) {
        AdapterView<?> grid = view(screen, "payment_gridview");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i).toString().contains("name=" + name + ",")) {
                grid.getOnItemClickListener().onItemClick(grid, null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " not shown");
    }

    /** Runs the main looper, time going on, until the condition holds. */
    public static void waitFor(final Callable<Boolean> condition) throws Exception {
        Jobs.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        });
    }

    public static void waitForResult(final Result result) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.success != null;
            }
        });
    }

    /** Waits for the pay screen's own inquiry of the youbi balance. */
    public static void waitForBalance() throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"UninquiryYoubi".equals(YoubiPayImpl.getBalance());
            }
        });
    }

    static String uid() {
        return OperateCenter.getInstance().getCurrentAccount().getUid();
    }

    public static PayEndpoints.PayOrder serverOrder(String mark) {
        for (PayEndpoints.PayOrder order : PayEndpoints.orders.values()) {
            if (order.mark.equals(mark)) {
                return order;
            }
        }
        return null;
    }

    public static OrderRecord record(String porder) {
        for (OrderRecord record : OrderStore.getInstance().getOrders()) {
            if (record.getOrderNumber().equals(porder)) {
                return record;
            }
        }
        return null;
    }

    @Test
    public void rechargeShowsThePayMethodsForTheAmount() throws Exception {
        Result result = new Result();
        RechargeActivity screen = recharge(signedIn("pay_methods"), 15, "main-15", result);

        assertTrue(page(screen) instanceof MainFragment);
        AdapterView<?> grid = view(screen, "payment_gridview");
        // 15 yuan: youbi, Alipay, WeChat, bank, the Junwang and QQ cards and the HPay that takes 15
        assertEquals(7, grid.getAdapter().getCount());

        choose(screen, "支付宝");
        assertTrue(page(screen) instanceof NormalUnsupFragment);
        assertEquals("15", ((TextView) view(screen, "sum")).getText().toString());
        screen.onBackPressed();
        assertTrue(page(screen) instanceof MainFragment);
        assertNull(result.success);
    }

    @Test
    public void payConfigComesFromThePayServerWhenTheOnlineConfigHasNone() throws Exception {
        StandinServer.start();
        Object channels = AccountEndpoints.config.remove("pay_channels");
        JSONObject saved = new JSONObject(PayEndpoints.payConfig.toString());
        try {
            Result result = new Result();
            RechargeActivity screen = recharge(signedIn("pay_server_config"), 10, "conf-10", result);
            assertTrue(page(screen) instanceof MainFragment);

            PayEndpoints.payConfig.remove("pay_channels");
            result = new Result();
            assertNull(recharge(signedIn("pay_server_config"), 10, "conf-10", result));
            assertEquals(false, result.success);
            assertEquals(3008, result.code);

            // a pay server with no pay config for the game answers an error, which ends the recharge as well
            for (Iterator<String> keys = saved.keys(); keys.hasNext();) {
                PayEndpoints.payConfig.remove(keys.next());
            }
            result = new Result();
            assertNull(recharge(signedIn("pay_server_config"), 10, "conf-10", result));
            assertEquals(3008, result.code);
            assertFalse(StandinServer.get().servedPlain("api.paysdk.example/openapi/game-conf.html"));
        } finally {
            for (Iterator<String> keys = saved.keys(); keys.hasNext();) {
                String key = keys.next();
                PayEndpoints.payConfig.put(key, saved.get(key));
            }
            AccountEndpoints.config.put("pay_channels", channels);
            PayEndpoints.payConfig.put("pay_channels", channels);
        }
    }

    @Test
    public void youbiShowsTheBalanceRefusesTooLittleAndExchanges() throws Exception {
        Activity game = signedIn("youbi_player");
        GlobeEndpoints.balances.put(uid(), 100);
        OperateCenter.getInstance().setSupportExcess(true);
        Result result = new Result();
        RechargeActivity screen = recharge(game, 120, "yb-1", result);
        choose(screen, "游币");
        final TextView balance = view(screen, "inquiry_bar");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return balance.getText().toString().contains("100.00");
            }
        });
        View pay = view(screen, "goto_pay");
        pay.performClick();
        assertEquals("游币余额不足，请选择其他支付方式", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isEnabled());

        result = new Result();
        screen = recharge(game, 30, "yb-2", result);
        // youbi was not used yet: the pay-method page first
        choose(screen, "游币");
        waitForBalance();
        ((View) view(screen, "goto_pay")).performClick();
        waitForResult(result);
        assertEquals(true, result.success);
        assertEquals(9000, result.code);
        assertTrue(page(screen) instanceof PayResultFragment);
        assertEquals(Integer.valueOf(70), GlobeEndpoints.balances.get(uid()));
        assertFalse(StandinServer.get().servedPlain("pay.example/pay/sdk_pay_notify.php"));

        // the last channel used opens at once
        screen = recharge(game, 30, "yb-3", new Result());
        assertTrue(page(screen) instanceof YbSupFragment);
    }

    @Test
    public void alipayUnpaidIsReportedCancelled() throws Exception {
        Result result = new Result();
        RechargeActivity screen = recharge(signedIn("alipay_unpaid"), 10, "ali-unpaid", result);
        choose(screen, "支付宝");
        ((View) view(screen, "goto_pay")).performClick();
        waitForResult(result);

        assertEquals(false, result.success);
        assertEquals(6001, result.code);
        assertTrue(screen.isFinishing());
        assertNull(record(serverOrder("ali-unpaid").porder));
    }

    @Test
    public void alipayPaidWaitsForThePayServersResult() throws Exception {
        PayTask.setPaid(true);
        try {
            final Result result = new Result();
            final RechargeActivity screen = recharge(signedIn("alipay_paid"), 10, "ali-paid", result);
            choose(screen, "支付宝");
            ((View) view(screen, "goto_pay")).performClick();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return page(screen) instanceof SmsTimerFragment;
                }
            });
            // Alipay tells the pay server
            PayEndpoints.settle(serverOrder("ali-paid").porder, 1);
            waitForResult(result);

            assertEquals(true, result.success);
            assertEquals(9000, result.code);
            assertTrue(page(screen) instanceof PayResultFragment);
            assertEquals(OrderRecord.State.SUCCESS, record(serverOrder("ali-paid").porder).getState());
        } finally {
            PayTask.setPaid(false);
        }
    }

    @Test
    public void resultPageShowsTheMessageTipOrderNumberAndHelp() throws Exception {
        PayTask.setPaid(true);
        try {
            Result result = new Result();
            RechargeActivity screen = recharge(signedIn("result_page"), 10, "ali-waiting", result);
            choose(screen, "支付宝");
            ((View) view(screen, "goto_pay")).performClick();
            // the pay server hears nothing before the wait ends
            waitForResult(result);

            assertEquals(false, result.success);
            assertEquals(9001, result.code);
            assertTrue(page(screen) instanceof PayResultFragment);
            String porder = serverOrder("ali-waiting").porder;
            assertTrue(((TextView) view(screen, "pay_result")).getText().toString().endsWith(result.message));
            assertEquals(View.VISIBLE, ((View) view(screen, "warm_tip")).getVisibility());
            assertEquals(porder, ((TextView) view(screen, "pay_eorder")).getText().toString());
            assertEquals(OrderRecord.State.PENDING, record(porder).getState());

            ((View) view(screen, "sdk_help_link")).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.getSupportFragmentManager().findFragmentByTag("HelpWebDialog") instanceof FtnnHelpWebDialog);
        } finally {
            PayTask.setPaid(false);
        }
    }

    @Test
    public void historyListsTheOrdersRefreshingPendingOnesFirst() throws Exception {
        Activity game = signedIn("history_player");
        final RechargeActivity screen = recharge(game, 10, "hist-1", new Result());
        // an order paid after its wait page ended, and a failed one
        PayEndpoints.PayOrder paid = new PayEndpoints.PayOrder();
        paid.porder = "P-hist-" + uid();
        paid.uid = uid();
        paid.mark = "hist-0";
        paid.state = 1;
        PayEndpoints.orders.put(paid.porder, paid);
        OrderStore.getInstance().save(new OrderRecord(paid.porder, 77, "10", "元宝", System.currentTimeMillis(),
                OrderRecord.State.PENDING));
        OrderStore.getInstance().save(new OrderRecord("P-failed-" + uid(), 0, "20", "元宝",
                System.currentTimeMillis(), OrderRecord.State.FAILED));

        // the records entry of the pay-method page
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        assertTrue(page(screen) instanceof HistoryRecordFragment);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) view(screen, "lv_order_list")).getAdapter() != null;
            }
        });
        ListView list = view(screen, "lv_order_list");
        String rows = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows += ((TextView) row.findViewById(id(screen, "tv_order_number"))).getText() + ":"
                    + ((TextView) row.findViewById(id(screen, "tv_order_state"))).getText() + "\n";
        }
        assertTrue(rows, rows.contains(paid.porder + ":充值成功"));
        assertTrue(rows, rows.contains("P-failed-" + uid() + ":充值失败"));
        assertEquals(OrderRecord.State.SUCCESS, record(paid.porder).getState());
    }

    @Test
    public void ordersKeptWithoutEndTheRecordsEntryStillGoesWithThePayMethodPage() throws Exception {
        AccountEndpoints.config.put("pay_order_lifetime", 0);
        try {
            RechargeActivity screen = recharge(signedIn("lifetime_player"), 10, "life-1", new Result());
            PopupWindow entry = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            entry.getContentView().performClick();
            assertTrue(page(screen) instanceof HistoryRecordFragment);
            assertFalse(entry.isShowing());
        } finally {
            AccountEndpoints.config.put("pay_order_lifetime", PayEndpoints.payConfig.get("pay_order_lifetime"));
        }
    }

    @Test
    public void closingThePayScreenReportsCancelled() throws Exception {
        Result result = new Result();
        RechargeActivity screen = recharge(signedIn("closer"), 10, "close-1", result);
        ((View) view(screen, "sdk_cancel")).performClick();

        assertEquals(false, result.success);
        assertEquals(6001, result.code);
        assertEquals("用户取消了充值", result.message);
        assertTrue(screen.isFinishing());
    }
}
