/*
 * Runs the SDK login. It first asks LoginValidator whether the session user is already valid, with
 * offline fallback off. If validation succeeds, the result goes straight to the listener. If it
 * fails with an authorize URL, a HEAD probe chooses between the login URL and the backup URL
 * before LoginActivity opens. Results of the web login come back later through the static
 * onLoginFinished, which LoginUrlHandler calls. That method stores the account and notifies the
 * same static listener, so the listener from the latest login call gets the result.
 */
package cn.m4399.operate.control.accountcenter;

import android.content.Context;
import android.content.Intent;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.config.AccountStore;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.model.AccountInfo;
import cn.m4399.operate.ui.activity.LoginActivity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import org.apache.http.Header;

/**
 * 登陆流
 */
public class LoginFlow {
    /**
     * Static no-op default, so callbacks can always be invoked; login replaces it when given a
     * listener, and the replacement is shared by every instance.
     */
    private static OperateCenter.OnLoginFinishedListener loginListener = new
            OperateCenter.OnLoginFinishedListener() {
                @Override
                public void onLoginFinished(boolean success, int resultCode, User userInfo) {

                }
            };
    private LoginValidator mLoginValidator = new LoginValidator();

    /**
     * On success it stores the account as the session user, adds its name to the cached accounts
     * and sets the login flag, which shows the globe. It then reports code 16 with a User built
     * from the account. On failure it passes resultCode through with an empty User and never reads
     * info, so LoginUrlHandler can pass null.
     */
    public static void onLoginFinished(boolean success, int resultCode, AccountInfo info) {
        if (success) {
            SessionInfo.getInstance().setUserInfo(info);
            AccountStore.getInstance().addAccount(info.getName());
            AccountCenter.setLoggedIn(true);
            loginListener.onLoginFinished(success, 16, new User(info.getUid(), info
                    .getBindedPhone(), info
                    .getName(), info.getNick(), info.getState()));
        } else {
            loginListener.onLoginFinished(false, resultCode, new User());
        }
    }

    /**
     * 进行用户登录操作
     *
     * @param context  告诉用户正在验证账户
     * @param listener 登陆执行结果监听
     */
    public void login(final Context context, OperateCenter.OnLoginFinishedListener listener) {
        // A null listener keeps whichever listener was set before.
        if (null != listener) {
            loginListener = listener;
        }

        // With offline fallback off, a session that lacks a uid or state is sent to the server to
        // fetch a login URL, instead of failing locally.
        mLoginValidator.validate(context, false, new LoginValidator
                .ValidateCallback() {
            @Override
            public void validated(User user) {
                // Reports code 16 with the user from the validator, then sets the login flag.
                loginListener.onLoginFinished(true, 16, user);
                AccountCenter.setLoggedIn(true);
            }

            @Override
            public void invalidated(int code, String url, String backup) {
                // Auth failed, login needed.
                if (url != null) {
                    // The URL decides the outcome: a URL containing "authorize.do" opens the login
                    // page, a URL containing "false" reports code 19 with a null user, and any
                    // other URL or a null one reports code 25 with an empty User.
                    if (url.contains("authorize.do")) {
                        openLoginPage(context, url, backup);
                    } else if (url.contains("false")) {
                        loginListener.onLoginFinished(false, 19, null);
                    } else {
                        loginListener.onLoginFinished(false, 25, new User());
                    }
                } else {
                    loginListener.onLoginFinished(false, 25, new User());
                }
            }
        });
    }

    /**
     * 跳转到oauth接口拿到的url页面
     */
    private void openLoginPage(final Context context, final String loginUrl, final String backupUrl) {
        SdkLog.v("loginUrl=%s\n, backup=%s", loginUrl, backupUrl);
        final FtnnProgressDialog progressDialog = FtnnProgressDialog.show(context,
                FtnnRes.RStringStr("m4399_ope_loading_page"));
        // A HEAD request checks the main login URL before LoginActivity opens. On success the main
        // URL is passed as login_url; on failure the backup URL is passed in both extras. The
        // progress dialog shown above is dismissed in onFinish, which runs after either outcome.
        AsyncHttpClient httpClient = new AsyncHttpClient();
        httpClient.head(loginUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responseBody) {
                SdkLog.v("oauth2Login: " + loginUrl);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("login_url", loginUrl);
                intent.putExtra("backup_url", backupUrl);
                context.startActivity(intent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                SdkLog.v("oauth2Login: " + loginUrl);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("login_url", backupUrl);
                intent.putExtra("backup_url", backupUrl);
                context.startActivity(intent);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

    }
}
