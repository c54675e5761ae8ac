/*
 * Logs the current user out. When the session has no state, it reports result 2 to the init
 * listener and stops. Otherwise it clears the local session and the login flag first, then posts
 * the device JSON and state to the logout endpoint. The reply is mapped to a result code for the
 * init listener, unless needPopPage suppresses it. Since local clearing comes before the request,
 * the user is logged out locally whatever the server answers.
 */
package cn.m4399.operate.control.accountcenter;

import cn.m4399.operate.config.InitListenerHolder;
import cn.m4399.operate.config.SessionInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 登出帮助类
 */
public class LogoutHelper {
    /**
     * 开始登出
     *
     * @param needPopPage 为false时通过监听器返回登出结果
     */
    public static void logout(final boolean calledByUser, final boolean needPopPage) {
        final SessionInfo session = SessionInfo.getInstance();
        // Read before clearIfNotLoggedIn, which calls AccountCenter.logout, so the request sends
        // the state held before the session is cleared.
        String state = session.getUserInfo().getState();
        // 先检查下本地是否已经登陆了某个账号，不用每次都请求接口
        if (clearIfNotLoggedIn(calledByUser)) {
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        final RequestParams params = new RequestParams();
        params.put("device", session.buildDeviceJsonForCurrentUser());
        params.put("state", state);
        // Params carry the session state, so they are not logged
        SdkLog.v("logout, sending request");
        client.post("https://api.example/openapi/oauth-out.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                if (response != null) {
                    String resultCode = response
                            .optString("code");
                    String result = response
                            .optString("result");
                    // Mapping: code "100" with result "true" gives 32, code "100" with any other
                    // result gives 33, code "95" gives 2, and any other code or a null body gives
                    // 35; network failures give -2.
                    if ("100".equals(resultCode)) {
                        if (result.equals("true")) {
                            notifyLogout(32);
                        } else {
                            notifyLogout(33);
                        }
                    } else if ("95"
                            .equals(resultCode)) {
                        notifyLogout(2);
                    } else {
                        notifyLogout(35);
                    }
                } else {
                    notifyLogout(35);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", responseString=" + responseString + "]");
                notifyLogout(-2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                notifyLogout(-2);
            }

            private void notifyLogout(int resultCode) {
                // When needPopPage is true, the server result is dropped and no listener is
                // called.
                if (!needPopPage) {
                    InitListenerHolder.getInstance().getListener().onUserAccountLogout(calledByUser, resultCode);
                }
            }
        });
    }

    /**
     * Returns true after reporting 2 directly to the init listener whenever the session has no
     * state, and does so even when needPopPage is true. Otherwise it clears the local session and
     * returns false so the server request goes ahead.
     */
    private static boolean clearIfNotLoggedIn(final boolean calledByUser) {
        final SessionInfo session = SessionInfo.getInstance();

        if (StringUtils.isEmpty(session.getUserInfo().getState())) {
            SdkLog.v("logout, not logging: " + session.getUserInfo());
            InitListenerHolder
                    .getInstance()
                    .getListener()
                    .onUserAccountLogout(calledByUser, 2);
            return true;
        } else {
            // Clear user's info.
            AccountCenter.logout();
            AccountCenter.setLoggedIn(false);
            return false;
        }
    }
}
