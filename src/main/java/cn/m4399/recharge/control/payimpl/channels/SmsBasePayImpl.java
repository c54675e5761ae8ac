package cn.m4399.recharge.control.payimpl.channels;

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
 * Base implementation for channels that pay with an order directly, not a
 * web pay implementation.
 * 
 * <p>
 * Template. The onOrderCreated will call after creating order, and onPayResult
 * should be called by subclasses of SmsBasePayImpl.
 * 
 */
public abstract class SmsBasePayImpl extends BasePay {

    public SmsBasePayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);

        // The card validator is set, but validateOrder below returns true without using it.
        validator = new CardValidator();
    }

    @Override
    public boolean startPay(Order order, FragmentListener listener) {
        if (super.startPay(order, listener)) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(payType), order);
        new OrderRequest<JSONObject>(activity, new RawPayNotify(params),
                new OrderRequest.OrderCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int webCode, String msg,
                            JSONObject data) {
                        if (success) {
                            // The order number is saved before onOrderCreated, so subclasses can
                            // read payOrder there.
                            payOrder = data.optString("order");

                            saveOrder();

                            onOrderCreated(data);
                        } else {
                            // Web code 4002 is reported as PayResult.REPEAT_ORDER. Any other
                            // failure goes through showOrderError, which subclasses may extend.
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

    @Override
    protected boolean validateOrder() {
        // Every order passes here, so the base validation is skipped for all SMS channels.
        return true;
    }

    /**
     * Order created, prepare to start the final pay flow.
     * 
     * @param data
     *            the created order returned by the web.
     */
    protected abstract void onOrderCreated(JSONObject data);
}
