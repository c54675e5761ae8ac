package cn.m4399.recharge.ui.fragment.concrete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RechargeTest;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.ui.fragment.concrete.confirm.SmsCfmFragment;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.standin.AccountEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/** The SMS channels' next-step pages: the tariff amount to pay, and the channel that confirms it. */
@RunWith(RobolectricTestRunner.class)
public class SmsPagesTest {

    @After
    public void signOut() {
        new RechargeTest().signOut();
    }

    static String text(RechargeActivity screen, String id) {
        return ((TextView) RechargeTest.view(screen, id)).getText().toString();
    }

    static View item(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(FtnnRes.RId("rmd_item"));
    }

    @Test
    public void moneyNotInTheTariffChoosesATariffAmountThenConfirmsIt() throws Exception {
        Activity game = RechargeTest.signedIn("sms_miss");
        OperateCenter.getInstance().setSupportExcess(true);
        RechargeActivity screen = RechargeTest.recharge(game, 3, "miss-3",
                new RechargeTest.Result());
        RechargeTest.choose(screen, "短信支付");
        assertTrue(RechargeTest.page(screen) instanceof SmsMissFragment);
        GridView amounts = RechargeTest.view(screen, "rmd_gridview");
        // the least tariff amount that pays the 3 asked; those that do not are disabled
        assertEquals("5", text(screen, "sum"));
        assertFalse(item(amounts, 1).isEnabled());
        assertTrue(item(amounts, 2).isSelected());

        item(amounts, 3).performClick();
        assertEquals("10", text(screen, "sum"));
        ((View) RechargeTest.view(screen, "goto_pay")).performClick();
        assertTrue(RechargeTest.page(screen) instanceof SmsCfmFragment);
        assertEquals("10", text(screen, "sum"));
        assertTrue(text(screen, "sms_tariff").startsWith("资费：10元"));
    }

    @Test
    public void theConfigsPrimarySmsChannelIsTheOneShownAndPaid() throws Exception {
        AccountEndpoints.config.put("primary_sms", 79);
        try {
            RechargeActivity screen = RechargeTest.recharge(RechargeTest.signedIn("sms_79"), 5, "sms79-5",
                    new RechargeTest.Result());
            AdapterView<?> icons = RechargeTest.view(screen, "payment_gridview");
            for (int i = 0; i < icons.getAdapter().getCount(); i++) {
                assertFalse(icons.getAdapter().getItem(i).toString().contains("name=短信支付,"));
            }
            RechargeTest.choose(screen, "手机短信");
            assertEquals(79, screen.getChannel());
            ((View) RechargeTest.view(screen, "goto_pay")).performClick();
            assertTrue(RechargeTest.page(screen) instanceof SmsCfmFragment);
            ((View) RechargeTest.view(screen, "goto_pay")).performClick();
            RechargeTest.waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null;
                }
            });
            assertEquals("1065794399", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()
                    .getDestinationAddress());
        } finally {
            AccountEndpoints.config.put("primary_sms", 81);
        }
    }
}
