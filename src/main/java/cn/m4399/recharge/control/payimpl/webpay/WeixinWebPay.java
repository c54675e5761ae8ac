package cn.m4399.recharge.control.payimpl.webpay;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.control.notify.PayUrlNotify;
import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.control.validate.DefaultValidator;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.FragmentListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;

import org.json.JSONObject;

/**
 * Online bank pay: the order, with the bank chosen, is answered with the
 * bank's pay page, which is opened in the browser; the wait page follows.
 */
public class WeixinWebPay extends BasePay {

    public WeixinWebPay(FragmentActivity activity, int payType) {
        super(activity, payType);
        validator = new DefaultValidator();
    }

    @Override
    protected RequestParams buildParams(String payType, Order order) {
        RequestParams params = super.buildParams(payType, order);
        params.put("bank_code", order.getBankCode());
        return params;
    }

    @Override
    public boolean startPay(Order order, FragmentListener fragmentContainer) {
        if (super.startPay(order, fragmentContainer)) {
            return true;
        }

        RequestParams params = buildParams(String.valueOf(payType), this.order);
        PayUrlNotify notify = new PayUrlNotify(params) {
            @Override
            public Object parse(JSONObject json) {
                payOrder = json.optString("order");
                return super.parse(json);
            }
        };
        new OrderRequest<String>(activity, notify, new OrderRequest.OrderCallback<String>() {
            @Override
            public void onResult(boolean success, int webCode, String msg, String url) {
                if (success) {
                    saveOrder();
                    openPayPage(url);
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

    private void openPayPage(String url) {
        SdkLog.v("Open the bank's pay page: %s", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);

        showSmsTimer();
    }

    /**
     * WeixinWebPay factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payType) {
            return new WeixinWebPay(activity, payType);
        }
    }
}
