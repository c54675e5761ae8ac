/*
 * Asks the pay server's api endpoint for a pay URL and returns the "url" field of the reply;
 * onResult takes no action.
 */
package cn.m4399.recharge.control.notify;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/** Get the pay url from the server. */
public class PayUrlNotify extends PayNotify {
    public PayUrlNotify(RequestParams params) {
        super("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=api", params);
    }

    /**
     * A null reply gives null, while a reply without "url" gives the empty string from optString.
     */
    public String parseUrl(JSONObject json) {
        return json != null ? json.optString("url") : null;
    }

    @Override
    public void onResult(boolean ok, int code) {
        // Nothing to do.
    }

    @Override
    public Object parse(JSONObject json) {
        return parseUrl(json);
    }
}
