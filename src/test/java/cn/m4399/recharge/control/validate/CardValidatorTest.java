package cn.m4399.recharge.control.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.model.Order;
import cn.m4399.standin.PayEndpoints;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The card rules of each card channel: both fields given, the serial and password lengths of the card. */
@RunWith(RobolectricTestRunner.class)
public class CardValidatorTest {

    static boolean valid(int payType, String serial, String password) {
        Order order = Order.getInstance().copy();
        order.setSerial(serial);
        order.setPassword(password);
        return new CardValidator().validateOrder(RuntimeEnvironment.getApplication(), order, payType);
    }

    static String digits(int n) {
        return "1234567890123456789012".substring(0, n);
    }

    @Test
    public void eachCardChannelHasItsLengths() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new RechargeCenter(context).init(PayEndpoints.payConfig);

        assertFalse(valid(72, digits(16), ""));
        assertEquals("卡号和密码不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(valid(72, digits(15), digits(16)));
        assertEquals("卡号位数不对：骏网一卡通的卡号为 16 位，密码为 16 位", ShadowToast.getTextOfLatestToast());
        assertFalse(valid(74, digits(15), digits(18)));
        assertEquals("密码位数不对：联通充值卡的卡号为 15 位，密码为 19 位", ShadowToast.getTextOfLatestToast());
        assertTrue(valid(74, digits(15), digits(19)));
        // the QQ card has no fixed lengths
        assertTrue(valid(76, digits(9), digits(12)));
    }
}
