/*
 * Requests the account balance from the pay server's amount endpoint and turns the reply into a
 * display string; onResult takes no action.
 */
package cn.m4399.recharge.control.notify;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/** The balance of the online account. */
public class BalanceNotify extends PayNotify {
    public BalanceNotify(RequestParams params) {
        super("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=amount", params);
    }

    /**
     * A missing "amount" object and a missing u_avallable_amount field both give "0.00".
     */
    public String parseBalance(JSONObject json) {
        JSONObject balanceObject = json.optJSONObject("amount");
        return balanceObject != null
                ? balanceObject.optString("u_avallable_amount", "0.00")
                : "0.00";
    }

    @Override
    public void onResult(boolean ok, int code) {
        // Do nothing.
    }

    @Override
    public Object parse(JSONObject json) {
        return parseBalance(json);
    }
}
