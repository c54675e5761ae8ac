package cn.m4399.recharge.control.payimpl.channels;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Carrier (Unicom "Wo") pay implementation. The order answer directs the
 * carrier's payment: either the carrier's pay page ("url"), opened in the
 * browser, or the sms to send ("phone_num", "order_msg"), sent as
 * {@link SmsPayImpl} does. Either way the wait page follows.
 */
public class CarrierPayImpl extends SmsPayImpl {

    public CarrierPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        String url = data.optString("url");
        if (StringUtils.isEmpty(url)) {
            super.onOrderCreated(data);
            return;
        }

        SdkLog.v("Open the carrier's pay page: %s", url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);

        showSmsTimer();
    }

    /**
     * CarrierPayImpl factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payId) {
            return new CarrierPayImpl(activity, payId);
        }
    }
}
