package cn.m4399.recharge.control.payimpl.webpay;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.control.notify.RawPayNotify;
import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.control.validate.CardValidator;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.FragmentListener;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * Prepaid card pay: the serial and password of the card, checked by the
 * {@link CardValidator} rules of the channel, go with the order to the pay
 * server, which charges the card; the wait page follows.
 */
public class CardPayControl extends BasePay {

    public CardPayControl(FragmentActivity activity, int payType) {
        super(activity, payType);
        validator = new CardValidator();
    }

    @Override
    protected RequestParams buildParams(String payType, Order order) {
        RequestParams params = super.buildParams(payType, order);
        params.put("card_serial", order.getSerial());
        params.put("card_password", order.getPassword());
        return params;
    }

    @Override
    public boolean startPay(Order order, FragmentListener fragmentContainer) {
        if (super.startPay(order, fragmentContainer)) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(payType), this.order);
        new OrderRequest<JSONObject>(activity, new RawPayNotify(params),
                new OrderRequest.OrderCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int webCode, String msg,
                            JSONObject data) {
                        if (success) {
                            payOrder = data.optString("order");
                            saveOrder();
                            // The card is charged by the pay server.
                            showSmsTimer();
                        } else {
                            if (webCode == 4002) {
                                onPayResult(PayResult.REPEAT_ORDER);
                            } else {
                                showOrderError(msg);
                            }
                        }
                    }
                }).requestWithMessage(RStringStr("m4399_rec_on_processing"));

        return true;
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
