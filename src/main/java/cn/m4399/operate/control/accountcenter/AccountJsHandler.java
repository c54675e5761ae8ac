/*
 * Gives a WebView page a way to report authorization errors. The page passes a JSON string to
 * checkResponse. When that string has both "error" and "error_description" keys, the description
 * goes to both callbacks of the AuthListener set through setListener.
 */
package cn.m4399.operate.control.accountcenter;

import android.annotation.SuppressLint;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTML页面基本回调机制，添加错误信息的接口
 */
public class AccountJsHandler {

    public interface AuthListener {
        /**
         * 错误接口回调
         * @param errorname	错误信息
         */
        void onErrorReported(String errorname);
        void onErrorDescription(String errorDescription);
    }

    private AuthListener listener;

    @JavascriptInterface
    @SuppressLint("DefaultLocale")
    public void checkResponse(final String jsonString) {
        if (null == jsonString) {
            return;
        }
        JSONObject jsonObj = null;
        try {
            // The whole string is lowercased before parsing, so both keys and values are matched
            // case-insensitively. Example: {"Error":"x","Error_Description":"Bad Token"} passes
            // "bad token". Input that fails to parse leaves jsonObj null, and nothing is reported.
            jsonObj = new JSONObject(jsonString.toLowerCase());
        } catch (JSONException e) {
        }
        try {
            if (null != jsonObj && jsonObj.has("error") && jsonObj.has("error_description")) {
            	String errorDescription = jsonObj.getString("error_description");
            	// Both callbacks receive the description; the value of "error" is never passed on.
            	listener.onErrorReported(errorDescription);
            	listener.onErrorDescription(errorDescription);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设定接口回调错误信息
     * @param listener	接口方法
     */
    public void setListener(AuthListener listener) {
        this.listener = listener;
    }
}
