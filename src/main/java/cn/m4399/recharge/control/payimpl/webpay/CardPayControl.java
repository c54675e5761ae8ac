package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.control.payimpl.channels.SmsBasePayImpl;
import cn.m4399.recharge.model.Order;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Prepaid card pay: the serial and password of the card, checked by the
 * CardValidator rules of the channel, go with the order to the pay
 * server, which charges the card; the wait page follows.
 */
public class CardPayControl extends SmsBasePayImpl {

    public CardPayControl(FragmentActivity activity, int payType) {
        super(activity, payType);
    }

    @Override
    protected RequestParams buildParams(String payType, Order order) {
        RequestParams params = super.buildParams(payType, order);
        params.put("card_serial", order.getSerial());
        params.put("card_password", order.getPassword());
        return params;
    }

    @Override
    protected boolean validateOrder() {
        return validator.validateOrder(activity, order, payType);
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        // The card is charged by the pay server.
        showSmsTimer();
    }

    /**
     * CardPayControl factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payType) {
            return new CardPayControl(activity, payType);
        }
    }
}
