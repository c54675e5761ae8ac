package cn.m4399.recharge.control.notify;

import com.loopj.android.http.RequestParams;

import org.json.JSONObject;

/**
 * To extract the parse and responding strategy for the response bodies from
 * pay server.
 *
 * @param <Type>
 *         The type of the result of parsing the response
 *         {@link JSONObject}
 */
public abstract class PayNotify<Type> {
    /**
     * Endpoint and request params for the call; subclasses fix the endpoint, while RawPayNotify
     * can also take any url.
     */
    protected String url;
    protected RequestParams params;

    public String getUrl() {
        return url;
    }

    public RequestParams getParams() {
        return params;
    }

    /**
     * Parse the response of the request to pay server.
     *
     * @param json
     *         the {@link JSONObject}
     * @return The parse result of the other type
     */
    public abstract Type parse(JSONObject json);

    /**
     * The callback of the pay request.
     *
     * @param ok
     *         Notify result. {@code true } if success
     * @param code
     *         Pay server code.
     */
    public abstract void onResult(boolean ok, int code);

    /**
     * Both references are stored as passed, with no null check.
     */
    public PayNotify(String url, RequestParams params) {
        this.url = url;
        this.params = params;
    }
}
