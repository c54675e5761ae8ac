/*
 * Maps pay channel ids to factories in a table filled once when the class loads. create turns an
 * id into a new pay object for the given activity. Several ids share one implementation: for
 * example, 72 to 75 and 222 all build card pays, and 116 to 118 all build HPay.
 */
package cn.m4399.recharge.control.payimpl.registry;

import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.control.payimpl.AlipayPay;
import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.control.payimpl.IabPayImpl;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.control.payimpl.channels.CaptchaPayImpl;
import cn.m4399.recharge.control.payimpl.channels.CarrierPayImpl;
import cn.m4399.recharge.control.payimpl.channels.HPayImpl;
import cn.m4399.recharge.control.payimpl.channels.SmsPayImpl;
import cn.m4399.recharge.control.payimpl.webpay.CardPayControl;
import cn.m4399.recharge.control.payimpl.webpay.QqCardPay;
import cn.m4399.recharge.control.payimpl.webpay.WeixinWebPay;
import cn.m4399.recharge.utils.common.SdkLog;

public class PayImplRegistry {
    /**
     * Keyed by channel id, and each id holds its own factory instance.
     */
    private static SparseArray<BasePay.PayFactory> factories;

    static {
        factories = new SparseArray<BasePay.PayFactory>();

        // Id 0 builds the youbi exchange pay.
        factories.put(0, new YoubiPayImpl.Factory());

        factories.put(72, new CardPayControl.Factory());
        factories.put(73, new CardPayControl.Factory());
        factories.put(74, new CardPayControl.Factory());
        factories.put(75, new CardPayControl.Factory());
        factories.put(76, new QqCardPay.Factory());

        factories.put(77, new AlipayPay.AlipayPayFactory());

        factories.put(89,
                new IabPayImpl.Factory());

        // Id 79 is the SMS channel in the table. create, however, uses SmsPayImpl for whatever id
        // equals PayCodes.primarySmsCode, even one mapped here to something else.
        factories.put(79, new SmsPayImpl.Factory());
        factories.put(117, new HPayImpl.Factory());
        factories.put(80, new CarrierPayImpl.Factory());

        factories.put(118, new HPayImpl.Factory());
        factories.put(86, new CaptchaPayImpl.Factory());

        factories.put(116, new HPayImpl.Factory());
        
        factories.put(222, new CardPayControl.Factory());
        
        factories.put(710, new WeixinWebPay.Factory());
        
    }

    /**
     * New instance of PayImpl specified by channel id.
     * 
     * @param activity
     * @param payId
     * @return null when invalid id, or else, will return a pay implement.
     */
    public static BasePay create(FragmentActivity activity, int payId) {
        // The primary sms channel is set by the pay config, after this class is loaded.
        BasePay.PayFactory factory = payId == PayCodes.primarySmsCode ? new SmsPayImpl.Factory()
                : factories.get(payId);
        // An unknown id gets null from the sparse array, so callers must handle a null pay.
        if (null == factory) {
            SdkLog.v("Impossible to crate PayImpl with id: %d", payId);
            return null;
        }

        // Each call builds a fresh pay object; nothing is cached.
        return factory.create(activity, payId);
    }
}
