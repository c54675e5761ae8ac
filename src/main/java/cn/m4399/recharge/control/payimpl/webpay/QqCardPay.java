package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.BasePay;

/**
 * QQ card pay. The QQ card is paid as the other prepaid cards; its serial and
 * password have no fixed lengths in the card rules, so they are only checked
 * not to be empty.
 */
public class QqCardPay extends CardPayControl {

    public QqCardPay(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    /**
     * QqCardPay factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payType) {
            return new QqCardPay(activity, payType);
        }
    }
}
