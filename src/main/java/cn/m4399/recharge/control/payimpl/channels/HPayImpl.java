/*
 * Pays through the HPay SDK once the server has created the order. onOrderCreated initialises the
 * SDK with merchant and app ids from the order data, sets the user info, and starts the SDK pay
 * with the order id and price. The SDK calls back into payResult, which maps its status to a
 * PayResult and then shows the waiting timer, reports a cancel, or reports the result directly.
 */
package cn.m4399.recharge.control.payimpl.channels;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.utils.common.SdkLog;

import com.arcsoft.hpay100.HPaySdkAPI;
import com.arcsoft.hpay100.HPaySdkCallback;
import com.arcsoft.hpay100.HPaySdkResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pay implementation based on the HPay SDK.
 */
public class HPayImpl extends SmsBasePayImpl implements HPaySdkCallback {

    public HPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);

        // Turns on SDK debug logging for every instance created.
        HPaySdkAPI.setLogDebug(true);
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        // Start the pay flow.
        String merid = data.optString("merid", "");
        String appid = data.optString("appid", "");
        // getChannelId falls back to "acme" when the network params lack a UDID or cannot be
        // parsed as JSON.
        String channelid = getChannelId();
        String cpname = RStringStr("m4399_rec_corporation_name");
        String kfphone = OrderSession.getPayType(payType).config.servicePhone;

        SdkLog.v(
                "Hpay init args: [merid=%s, appid=%s, channelid=%s, cpname=%s, kfphone=%s]",
                merid, appid, channelid, cpname, kfphone);

        HPaySdkAPI.initHPaySdk(activity.getApplicationContext(), merid, appid,
                cpname, channelid, kfphone);
        HPaySdkAPI.setUserInfo(order.getUid(), AppEnv.getTelNum(), "");

        String payid = data.optString("payid", "");
        // The integer amount is multiplied by 100, e.g. an order of 6 becomes a price of 600.
        int price = order.getIntMoney() * 100;
        String payName = order.getSubject();
        // codeType arrives as a string in the order data and defaults to 0 when absent.
        int productType = Integer.valueOf(data.optString("codeType", "0"));

        SdkLog.v("Hpay pay args: [payid=%s, orderId=%s, price=%d, payname=%s, codeType=%d]",
                payid, payOrder, price, payName, productType);

        HPaySdkAPI.startHPaySdk(activity, productType, payOrder, payid, price,
                payName, this);
    }

    @Override
    public void payResult(HPaySdkResult result) {
        SdkLog.v(result);

        PayResult payResult = null;
        String hint = RStringStr("m4399_rec_sms_hint_prefix")
                + OrderSession.getPayType(payType).config.hintSuffix;
        // Status 1 is success (9000) and 3 is a cancel. Status 2 is a failure that becomes 9001
        // when the SDK says the result must be queried. Any other status maps to 7020. The
        // non-success codes carry the channel hint.
        switch (result.getPayStatus()) {
            case 1:
                payResult = new PayResult(payType, 9000,
                        PayResult.messageOf(9000), payOrder, null);
                break;
            case 2:
                if (result.getQuery()) {
                    payResult = new PayResult(payType, 9001,
                            PayResult.messageOf(9001), payOrder, hint);
                } else {
                    payResult = new PayResult(payType, 6002,
                            result.getFailedMsg(), payOrder, hint);
                }
                break;
            case 3:
                payResult = PayResult.CANCELED;
                break;
            default:
                payResult = new PayResult(payType, 7020,
                        PayResult.messageOf(7020), payOrder, hint);
                break;
        }

        // Code 6001 drops the saved order before reporting the cancel. Results counted as accepted
        // wait on the timer instead of finishing here.
        if (payResult.getCode() == 6001) {
            clearOrder();
            onPayResult(PayResult.CANCELED);
        } else if (payResult.isAccepted()) {
            // show delay pay timer.
            showSmsTimer();
        } else {
            onPayResult(payResult);
        }
    }

    private String getChannelId() {
        String channelId = "acme";
        try {
            JSONObject ud = new JSONObject(AppEnv.getInstance().getNetworkParams());
            if (ud != null) {
                channelId = ud.optString("UDID", "acme");
            }
        } catch (JSONException e) {
        }

        return channelId;
    }

    /**
     * HPayImpl factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payId) {
            return createPay(activity, payId);
        }

        public HPayImpl createPay(FragmentActivity activity, int payId) {
            return new HPayImpl(activity, payId);
        }
    }
}
