/*
 * Pays an order through the Alipay SDK. startPay validates through BasePay, posts the order
 * parameters to the pay server with a RawPayNotify, and on success keeps the server order number.
 * It then builds the signed pay string and runs the blocking PayTask on a worker thread. The SDK
 * result comes back to mHandler, where status 6001 clears the saved order and ends as CANCELED,
 * and any other status opens the SMS timer page that reports the final result.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.control.notify.RawPayNotify;
import cn.m4399.recharge.control.validate.DefaultValidator;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.FragmentListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import com.alipay.sdk.app.PayTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Alipay with original SDK */
public class AlipayPay extends BasePay {
    /**
     * Maps resultStatus codes to string resource names. parseResult uses this table only when the
     * SDK gives no memo, and it falls back to m4399_rec_result_failed_pay_online for codes not
     * listed here.
     */
    static SparseArray<String> RESULT_MESSAGES = new SparseArray<>();

    static {
        RESULT_MESSAGES.put(9000, "m4399_rec_result_success");
        RESULT_MESSAGES.put(8000, "m4399_rec_result_inquriying_result");
        RESULT_MESSAGES.put(4000, "m4399_rec_result_system_abnormal");
        RESULT_MESSAGES.put(4001, "m4399_rec_result_error_data");
        RESULT_MESSAGES.put(6001, "m4399_rec_result_user_canclled");
    }

    public AlipayPay(FragmentActivity activity, int payType) {
        super(activity, payType);
        this.validator = new DefaultValidator();
    }

    @Override
    protected RequestParams buildParams(String payType, Order order) {
        RequestParams params = super.buildParams(payType, order);
        params.put("body", RechargeSettings.getSettings().getGameName());
        return params;
    }

    @Override
    public boolean startPay(Order order, FragmentListener fragmentContainer) {
        // super.startPay returns false only when the channel is not under maintenance and the
        // order passed validation, so the server request is made only in that case.
        if (!super.startPay(order, fragmentContainer)) {
            // Build request.
            final RequestParams params = buildParams(String.valueOf(payType), this.order);
            // Notify pay data.
            new OrderRequest<>(activity, new RawPayNotify(params),
                    new OrderRequest.OrderCallback<JSONObject>() {
                        @Override
                        public void onResult(boolean ok, int code, String msg,
                                JSONObject result) {
                            if (ok) {
                                // payOrder must be set before saveOrder, because the stored record
                                // and the later clearOrder and status updates are keyed by it.
                                payOrder = result.optString("order");
                                saveOrder();
                                launchAlipay(result);
                            } else {
                                // Server code 4002 ends the flow with REPEAT_ORDER through
                                // onPayResult, and any other failure only shows a toast with the
                                // server message.
                                if (code == 4002) {
                                    onPayResult(PayResult.REPEAT_ORDER);
                                } else {
                                    showOrderError(msg);
                                }
                            }
                        }
                    }).requestWithMessage(RStringStr("m4399_rec_on_processing"));
        }
        return true;
    }

    protected void launchAlipay(JSONObject json) {
        String order = buildPayString(json);
        Runnable payRunnable = new PayTaskRunnable(order);
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private String buildPayString(JSONObject json) {
        String params = json.optString("params");
        String sign = json.optString("sign");

        // If encoding throws, the unencoded sign is kept.
        try {
            sign = URLEncoder.encode(sign, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // For example, params a=1 and sign x+y give a=1&sign="x%2By"&sign_type="RSA".
        return params + "&sign=\"" + sign + "\"&" + "sign_type=\"RSA\"";
    }

    /**
     * A handler to extract and send the result.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what == 1, the value PayTaskRunnable sends, is handled. Returning false also
            // lets the Handler's own empty handleMessage run. The Handler is bound to the looper
            // of the thread that constructed this object.
            switch (msg.what) {
                case 1: {
                    handleResult((String) msg.obj);
                    break;
                }
            }
            return false;
        }

        private synchronized void handleResult(String result) {
            PayResult payResult = parseResult(result);
            // Every status other than 6001, success included, goes to the SMS timer page, which
            // reports the final result later.
            if (payResult.getCode() != 6001) {
                showSmsTimer();
            } else {
                clearOrder();
                onPayResult(PayResult.CANCELED);
            }
        }
    });

    private PayResult parseResult(String result) {
        // To get the status.
        SdkLog.v(result);
        String status = StringUtils.extractSubstring(result, "resultStatus=\\{", "\\}");
        int resultStatus = StringUtils.str2Int(status, 7020);
        // To get the message.
        String memo = StringUtils.extractSubstring(result, "\\};memo=\\{", "\\}");
        // A non-empty SDK memo takes precedence over the table. For example, status 9000 with an
        // empty memo gives the m4399_rec_result_success string.
        String msg = StringUtils.isEmpty(memo)
                ? RStringStr(RESULT_MESSAGES.get(resultStatus, "m4399_rec_result_failed_pay_online"))
                : memo;
        // To build the pay result.
        return new PayResult(payType, resultStatus, msg, payOrder, null);
    }

    public static class AlipayPayFactory implements PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payType) {
            return new AlipayPay(activity, payType);
        }
    }

    /** Run in a new thread. */
    private class PayTaskRunnable implements Runnable {
        private String payInfo;

        public PayTaskRunnable(String info) {
            this.payInfo = info;
        }

        @Override
        public void run() {
            PayTask alipay = new PayTask(activity);
            SdkLog.v("Alipay SDK Version: " + alipay.getVersion());
            // Sends the raw result string to mHandler with what = 1, so it is handled on the
            // handler's thread.
            String result = alipay.pay(payInfo);
            mHandler.obtainMessage(1, result).sendToTarget();
        }
    }
}
