package cn.m4399.recharge.control.payimpl;

import android.support.v4.app.FragmentActivity;

import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.control.notify.RawPayNotify;
import cn.m4399.recharge.control.validate.DefaultValidator;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.FragmentListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * Youbi pay implementation, which exchanges the order with youbi.
 */
public class YoubiPayImpl extends BasePay {
    /**
     * Static, so every instance shares one balance. The sentinel "UninquiryYoubi" marks a balance
     * that has not been inquired yet.
     */
    protected static String balance = "UninquiryYoubi";

    public YoubiPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);

        validator = new DefaultValidator();
    }

    @Override
    protected boolean validateOrder() {
        // Check order valid, recharge amount.
        return super.validateOrder() && checkYoubiSufficient(order.getMoney());
    }

    private boolean checkYoubiSufficient(String price) {
        // Youbi balance.
        double youbiBalance = StringUtils.str2Double(getBalance(), 0);
        double youbiPrice = StringUtils.str2Double(price, 0);
        // An equal amount is allowed: a balance of "10" covers a price of "10".
        if (youbiPrice > youbiBalance) {
            // Bad exchange, stop to continue.
            FtnnToast.showToast(activity, FtnnRes.RString("m4399_rec_youbi_not_sufficient"),
                    2000);

            return false;
        }

        return true;
    }

    @Override
    public boolean startPay(Order order, FragmentListener listener) {
        if (super.startPay(order, listener)) {
            return true;
        }

        // Create parameters for exchanging api.
        RequestParams params = buildParams(String.valueOf(payType), order);
        // Unlike the default notify request, this posts to a dedicated exchange action URL.
        String url = "https://pay.example/pay/sdk_pay_notify.php?ac=exchange";

        new OrderRequest<JSONObject>(activity, new RawPayNotify(url, params),
                new OrderRequest.OrderCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int webCode, String msg,
                            JSONObject result) {
                        SdkLog.v(success + ": " + webCode + ": " + result);
                        if (success) {
                            // Get created order.
                            payOrder = result.optString("ordernum", "");
                            saveOrder();

                            // Handle the result of exchanging.
                            handleExchangeResult(result);
                        } else {
                            // Web code 4002 is reported as PayResult.REPEAT_ORDER. Any other
                            // failure shows the server message.
                            if (webCode == 4002) {
                                onPayResult(PayResult.REPEAT_ORDER);
                            } else {
                                showOrderError(msg);
                            }
                        }

                    }
                }).requestWithMessage(RStringStr("m4399_rec_exchanging_youbi"));

        return true;
    }

    /**
     * Handle the result of exchanging.
     * 
     * @param result the exchange response
     */
    private void handleExchangeResult(JSONObject result) {
        int returnCode;
        String exchangeMsg = null; // null is to get msg based on code.

        // A null response gives code 7003 and clears the order number.
        if (result == null) {
            returnCode = 7003;
            payOrder = "";
        } else {
            String orderstat = result.optString("order_stat");
            String stat = result.optString("stat");

            // Both "order_stat" == "1" and "stat" == "success" are required for code 9000;
            // anything else is 7002.
            if (orderstat.equals("1") && stat.equals("success")) {
                returnCode = 9000;
                payOrder = result.optString("ordernum");
            } else {
                returnCode = 7002;
                payOrder = result.optString("ordernum");
                // optString never returns null, so on 7002 the message is never looked up by code.
                // A missing "msg" is sent as "".
                exchangeMsg = result.optString("msg");
            }
        }

        if (exchangeMsg == null) {
            exchangeMsg = getResultMessage(returnCode);
        }

        onPayResult(new PayResult(payType, returnCode, exchangeMsg, payOrder,
                null));
    }

    /**
     * The stored value is read as the youbi balance when an order is checked.
     * 
     * @return the youbi balance, "UninquiryYoubi" until it is inquired.
     */
    public static String getBalance() {
        return balance;
    }

    /**
     * Set the youbi balance.
     * 
     * @param balance to set.
     */
    public static void setBalance(String balance) {
        YoubiPayImpl.balance = balance;
    }

    /**
     * Reset the youbi balance to default, not inquired.
     */
    public static void resetBalance() {
        balance = "UninquiryYoubi";
    }

    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payId) {
            return new YoubiPayImpl(activity, payId);
        }
    }
}
