/*
 * Converts a login token left in the old SDK's shared preferences into the current account
 * structure. migrateToken reads the stored value, Base64-decodes it and keeps its last 32
 * characters as the token. It then posts that token with the device JSON through AsyncHttpClient.
 * The stored preferences are cleared right after the request is started, so each stored token is
 * sent at most once. When the response carries code "100" and a result with non-empty state and
 * uid, that result becomes the session's user info and the account center is marked logged in.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.AccountInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 旧版本存留的 token 进行转换
 * 
 */
public class TokenMigrator {
    private Context appContext;

    public TokenMigrator(Context context) {
        appContext = OperateCenter.getInstance().getConfig().getAppContext();
    }

    /**
     * 转换老用户 token，转成新的用户信息结构
     */
    public void migrateToken() {
        String token = null;
        SharedPreferences sp = null;
        try {
            sp = appContext.getSharedPreferences("yj_sdk_config", Context.MODE_PRIVATE);

            // A missing "userinfo" entry makes getString return null, so this call throws. That
            // and any decode error land in the catch, which leaves token null so no request is
            // sent.
            byte[] sdkToken = Base64.decode(sp.getString("userinfo", null).getBytes(),
                    Base64.URL_SAFE);
            String tokenStr = new String(sdkToken);
            int len = tokenStr.length();
            int tokenLen = 32;
            // Keeps the trailing 32 characters: a decoded string of 40 characters yields
            // substring(8, 40). A decoded string shorter than 32 gives a negative start index,
            // which throws and is caught.
            token = tokenStr.substring(len - tokenLen, len);
        } catch (Exception e) {
            SdkLog.wtf("Unable to read old sdk token");
        }

        if (token != null) {
            exchangeToken(token);
        }
        // Clearing runs whether or not a token was found, and it does not wait for the exchange
        // reply. The old entry is therefore gone even when the server call later fails.
        if (sp != null) {
            sp.edit().clear().commit();
        }
    }

    /**
     * 向服务器请求更新的 token 信息
     * 
     * @param token 旧版本的用户 token
     */
    private void exchangeToken(String token) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", SessionInfo.getInstance().buildDeviceJsonForCurrentUser());
        params.put("accessToken", token);

        SdkLog.v("exchangeToken requested");

        client.post("https://api.example/openapi/oauth-migrate.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                // optString returns an empty string when "code" is missing, so any reply without
                // code "100" is only logged.
                if (response != null && response.optString("code").equals("100")) {
                    handleExchangeResult(response.optJSONObject("result"));
                } else {
                    SdkLog.v("onSuccess: [ statusCode=" + statusCode + ", response=" + response + "]");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("onSuccess: [ statusCode=" + statusCode + ", errorResponse="
                        + errorResponse + "]");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                    Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("onSuccess: [ statusCode=" + statusCode + ", responseString="
                        + responseString + "]");
            }
        });
    }

    /**
     * 处理请求 token 的返回信息
     * 
     * @param result 请求返回的 JSON 数据
     */
    private void handleExchangeResult(JSONObject result) {
        // Both state and uid must be non-empty; otherwise the session user is left unchanged.
        if (StringUtils.isEmpty(result.optString("state"))
                || StringUtils.isEmpty(result.optString("uid"))) {
            return;
        }
        // The new AccountInfo keeps the server value of the user info currently in the session,
        // and then replaces that user info.
        saveAccount(new AccountInfo(result, SessionInfo.getInstance().getUserInfo().getServer()));
        AccountCenter.setLoggedIn(true);
    }

    private void saveAccount(AccountInfo accountInfo) {
        SessionInfo.getInstance().setUserInfo(accountInfo);
    }
}
