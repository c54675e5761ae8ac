/*
 * Checks whether the session user is logged in, either locally or by posting the session state to
 * the server's oauth endpoint, and reports the outcome through a ValidateCallback. validate and
 * forceValidate store the context, the fallback flag and the callback in fields that the async
 * handlers read later. Server code 100 overlays the returned fields on a copy of the session user,
 * stores it and sets the login flag. Codes 98 and 99 log the user out and pass on the login URL
 * and backup URL. Any other code, a null body or a network failure goes to onRequestError, where
 * offline fallback may accept the cached session.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.AccountStore;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.AccountInfo;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用户登录验证辅助
 */
public class LoginValidator {

    private Context context;
    private boolean offlineFallback;

    /**
     * No-op default, so results can be delivered even when no callback was given.
     */
    private ValidateCallback callback = new ValidateCallback() {
        @Override
        public void validated(User user) {
        }

        @Override
        public void invalidated(int code, String url, String backup) {
        }
    };

    /**
     * Set to true only when validate finds no local uid or state; it controls the "fetching login
     * URL" progress dialog. forceValidate leaves it unchanged.
     */
    boolean needsLoginUrl;

    private FtnnProgressDialog progressDialog;

    /**
     * A missing uid or state fails at once with (-1, null, "") when offline fallback is on, and
     * otherwise asks the server for a login URL. An already logged-in session is accepted from
     * local data with no request. Anything else is checked by the server.
     */
    public void validate(final Context context, boolean offlineFallback, ValidateCallback callback) {
        this.context = context;
        this.offlineFallback = offlineFallback;
        if (callback != null) {
            this.callback = callback;
        }
        final AccountInfo info = SessionInfo.getInstance().getUserInfo();
        if (StringUtils.isEmpty(info.getUid()) || StringUtils.isEmpty(info.getState())) {
            if (offlineFallback) {
                this.callback.invalidated(-1, null, "");
            } else {
                needsLoginUrl = true;
                postValidation();
            }
        } else if (OperateCenter.getInstance().isLogin()) {
            this.callback.validated(info.toUser());
        } else {
            // Didn't pass local auth, validate it.
            needsLoginUrl = false;
            postValidation();
        }
    }

    /**
     * Always contacts the server, whatever the local session holds.
     */
    public void forceValidate(Context context, boolean offlineFallback, ValidateCallback callback) {
        this.context = context;
        this.offlineFallback = offlineFallback;
        if (callback != null) {
            this.callback = callback;
        }
        postValidation();
    }

    /**
     * 进行后台验证用户
     */
    private void postValidation() {
        AsyncHttpClient client = new AsyncHttpClient();
        AccountInfo info = SessionInfo.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        // Sends the device JSON, state, code and raw cached usernames, and sends the suid only
        // when the game enables it.
        params.put("device", SessionInfo.getInstance().buildDeviceJsonForCurrentUser());
        params.put("state", info.getState());
        params.put("code", info.getCode());
        params.put("usernames", AccountStore.getInstance().getAccountsRaw());
        if (SessionInfo.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid", SessionInfo.getInstance().getValidSuid());
        }
        params.put("topbar", "true");

        // Params carry the session state and code, so they are not logged
        SdkLog.v("validateOnServer: {" + offlineFallback + ", "
                + "https://api.example/openapi/oauth.html" + "}");

        client.post("https://api.example/openapi/oauth.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The dialog is stored in a field so onFinish can dismiss it after either outcome.
                if (needsLoginUrl) {
                    progressDialog = FtnnProgressDialog
                            .show(context, FtnnRes.RStringStr("m4399_ope_fetching_login_url"));
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("validateOnServer, onSuccess: [ statusCode=" + statusCode
                        + ", response=" + response + "]");
                // A successful HTTP reply with no JSON object is treated as a request error with
                // code -2.
                if (response == null) {
                    onRequestError(-2);
                    return;
                }

                handleResponse(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("validateOnServer, onFailure: [ statusCode=" + statusCode
                        + ", response=" + errorResponse + "]");
                // The HTTP status code is passed on as the error code.
                onRequestError(statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("validateOnServer, onFailure: [ statusCode="
                        + statusCode + ", responseString=" + responseString
                        + "]");
                onRequestError(statusCode);
            }

        });
    }

    private void handleResponse(JSONObject body) {
        // A missing or non-numeric code becomes 0, which falls to the request-error branch.
        int code = StringUtils.str2Int(body.optString("code"), 0);
        JSONObject result = body.optJSONObject("result");
        if (100 == code && result != null) {
            // Works on the result of copy(); onValidated installs it as the session user.
            final AccountInfo info = SessionInfo.getInstance().getUserInfo().copy();
            // When state or code is null or missing in the result, the earlier value is kept,
            // whereas nick and bindedphone become "". Example: {"uid":"7","state":null} keeps the
            // old state, sets the uid to "7" and the nick to "".
            info.setState(result.isNull("state") ?
                    info.getState() : result.optString("state"));
            info.setCode(result.isNull("code") ? info.getCode() : result.optString("code"));
            info.setNick(result.isNull("nick") ? "" : result.optString("nick"));

            info.setUid(result.optString("uid"));
            info.setSuid(result.optString("suid", ""));
            info.setBindedPhone(result.isNull("bindedphone") ? "" : result.optString("bindedphone"));
            info.setName(result.optString("username"));
            info.setAvatar(result.optString("avatar_middle"));
            info.setAccessToken(result.optString("access_token"));
            onValidated(info);
        } else if (99 == code
                || 98 == code) {
            // For codes 98 and 99, "result" holds the login URL string that LoginFlow checks for
            // "authorize.do".
            onValidationFailed(code, body.optString("result"),
                    body.optString("backup"));
        } else {
            SdkLog.v("Impossible to arive here!");
            // Reached for every code other than 98, 99 or 100, including 0, and also for code 100
            // without a result object.
            onRequestError(code);
        }
    }

    private void onValidated(AccountInfo info) {
        // Sets the flag and stores the user before the callback runs, so the callback sees a
        // logged-in session.
        AccountCenter.setLoggedIn(true);
        SessionInfo.getInstance().setUserInfo(info);
        callback.validated(new User(info.getUid(), info.getBindedPhone(), info
                .getName(), info.getNick(), info.getState()));
    }

    private void onValidationFailed(int code, String url, String backup) {
        SdkLog.d("Validate user info failed...");
        // Logout repeats setLoggedIn(false) after clearing the user info; because the flag is
        // already false, that second call posts no hide message.
        AccountCenter.setLoggedIn(false);
        AccountCenter.logout();
        // 非网络原因引起的失败回调时提示用户登录
        callback.invalidated(code, url, backup);
    }

    /**
     * 网络请求发生错误
     */
    private void onRequestError(int code) {
        // With fallback on, a cached session that has both state and code is accepted as valid.
        // Without them, a null URL is reported, which LoginFlow maps to code 25. With fallback
        // off, only the flag is cleared, and the session info is kept, unlike in
        // onValidationFailed.
        if (offlineFallback) {
            final AccountInfo info = SessionInfo.getInstance().getUserInfo();
            if (!StringUtils.isEmpty(info.getState()) && !StringUtils.isEmpty(info.getCode())) {
                onValidated(info);
            } else {
                callback.invalidated(code, null, null);
            }
        } else {
            AccountCenter.setLoggedIn(false);
            callback.invalidated(code, null, null);
        }
    }

    public interface ValidateCallback {
        void validated(User user);

        void invalidated(int code, String url, String backup);
    }
}
