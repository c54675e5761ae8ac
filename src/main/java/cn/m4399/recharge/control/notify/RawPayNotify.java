/*
 * Hands the pay server's JSON reply back unchanged, so the caller reads the fields it needs
 * itself.
 */
package cn.m4399.recharge.control.notify;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/** Notify to pay only with JSON object. */
public class RawPayNotify extends PayNotify {
    public JSONObject parseRaw(JSONObject json) {
        return json;
    }

    @Override
    public void onResult(boolean ok, int code) {
        // Do nothing.
    }

    @Override
    public Object parse(JSONObject json) {
        return parseRaw(json);
    }

    /**
     * Takes any endpoint, while the single-argument constructor defaults to the api endpoint.
     */
    public RawPayNotify(String url, RequestParams params) {
        super(url, params);
    }

    public RawPayNotify(RequestParams params) {
        super("https://m.paysdk.example/pay/sdk_pay_notify.php?ac=api", params);
    }
}
