/*
 * Drives a captcha-confirmed payment in two steps, working with a PayCallback view. pay creates
 * the order through the inherited startPay, with the phone number added to the params, and the
 * view learns whether order creation succeeded as the result of its captcha request.
 * validateCaptcha then posts the entered code with the order id and maps the server reply to a
 * status number passed to the view's onPayResult. The view feeds that status back through
 * notifyCaptchaResult, which either starts the waiting timer or reports a failed pay.
 * setCaptchaView must be called before pay, because every callback writes to that view.
 */
package cn.m4399.recharge.control.payimpl.channels;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.control.payimpl.BasePay;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.FragmentListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.fragment.concrete.confirm.PayCallback;
import cn.m4399.recharge.utils.common.SdkLog;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Sms pay implementation that creates an order, sends a captcha to the user
 * and then validates the captcha entered by the user.
 */
public class CaptchaPayImpl extends SmsBasePayImpl {

    /**
     * Receives all captcha and validation outcomes, and is never null-checked.
     */
    private PayCallback captchaView;

    public CaptchaPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);
    }

    public void setCaptchaView(PayCallback captchaView) {
        this.captchaView = captchaView;
    }

    @Override
    protected RequestParams buildParams(String channel, Order order) {
        RequestParams params = super.buildParams(channel, order);
        // Adds the phone number on top of the base params.
        params.put("phone", AppEnv.getTelNum());
        return params;
    }

    /**
     * Create the order, which requests the captcha.
     */
    public void pay(Order order, FragmentListener listener) {
        startPay(order, listener);
    }

    @Override
    protected void onOrderCreated(JSONObject data) {
        // A created order counts as a successful captcha request; the order data itself is not
        // used here.
        captchaView.onCaptchaRequested(true, RStringStr("m4399_rec_sms_get_captcha_success"));
    }

    @Override
    public void showOrderError(String msg) {
        // The base error handling runs first, then the view learns that the captcha request
        // failed.
        super.showOrderError(msg);
        captchaView.onCaptchaRequested(false,
                RStringStr("m4399_rec_sms_liandong_get_captcha_failed"));
    }

    /**
     * Commit captcha for validating.
     * 
     * @param captcha
     */
    public void validateCaptcha(String captcha) {
        String url = "https://pay.example/pay/sdk_pay_notify.php?ac=umcode";
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // payOrder is set only once an order has been created, so this call must follow a
        // successful pay.
        params.put("order", payOrder);
        params.put("token", order.getToken());
        params.put("uid", order.getUid());
        params.put("game_union", RechargeSettings.getSettings().getGameUnion());
        params.put("code", captcha);

        // The params carry the token and captcha, so only the url is logged.
        SdkLog.v(url);

        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SdkLog.v("validateCaptcha, onSuccess: [ statusCode=" + statusCode + ", response="
                        + response + "]");
                if (response == null) {
                    // Status numbers sent to the view: 4 means validated, 5 a rejected captcha for
                    // one specific server code, 6 a network error, and 7 any other server failure
                    // with its message.
                    captchaView.onPayResult(false, 6,
                            RStringStr("m4399_rec_sms_validate_captcha_network_error"));
                } else {
                    String stat = response.optString("stat", "");
                    if (stat.equals("success")) {
                        captchaView.onPayResult(true, 4,
                                RStringStr("m4399_rec_sms_validate_captcha_success"));
                    } else {
                        // A missing or JSON-null msg falls back to the local failure text.
                        String msg = response.isNull("msg") ? RStringStr("m4399_rec_sms_validate_captcha_failed")
                                : response.optString("msg", "");
                        // Captcah invalid, or expired.
                        if (response.optString("code", "").equals("86811323")) {
                            captchaView.onPayResult(false, 5,
                                    RStringStr("m4399_rec_sms_captcha_error_tip"));
                        } else {
                            captchaView.onPayResult(false, 7, msg);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error,
                    JSONObject response) {
                SdkLog.v("validateCaptcha, onFailure: [ statusCode=" + statusCode + ", response="
                        + response + "]");
                // Both failure overloads report the same network error, whichever body type the
                // library could parse.
                captchaView.onPayResult(false, 6,
                        RStringStr("m4399_rec_sms_validate_captcha_network_error"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                SdkLog.v("validateCaptcha, onFailure: [ statusCode=" + statusCode + ", response="
                        + responseString + "]");
                captchaView.onPayResult(false, 6,
                        RStringStr("m4399_rec_sms_validate_captcha_network_error"));
            }
        });
    }

    /**
     * Notify captcha result.
     */
    public void notifyCaptchaResult(boolean validated, int stat, String msg) {
        // Status 4 arrives here as validated and shows the waiting timer.
        if (validated) {
            showSmsTimer();
            return;
        }

        // Only status 7 ends the pay with a failure result carrying the channel hint; statuses 5
        // and 6 return without a pay result.
        if (stat == 7) {
            String hint = RStringStr("m4399_rec_sms_hint_prefix")
                    + OrderSession.getPayType(payType).config.hintSuffix;
            onPayResult(new PayResult(payType, 6002, msg, payOrder, hint));
        }
    }

    /**
     * CaptchaPayImpl factory.
     */
    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payId) {
            return createPay(activity, payId);
        }

        public CaptchaPayImpl createPay(FragmentActivity activity, int payId) {
            return new CaptchaPayImpl(activity, payId);
        }
    }
}
