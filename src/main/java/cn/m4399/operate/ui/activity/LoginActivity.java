/*
 * Runs the login step, first through an external app that answers the OAUTH intent action and
 * otherwise through a web login page in a CustomWebFragment. In the app path, onActivityResult
 * reads a refresh token and uid, and loginWithRefreshToken exchanges them over HTTP for an
 * AccountInfo. In the web path, setupWebView registers a JavaScript bridge and page callbacks.
 * When the callback page loads, its body is pushed into that bridge. Outcomes are reported to
 * LoginFlow before the activity finishes.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.control.accountcenter.LoginFlow;
import cn.m4399.operate.control.accountcenter.LoginUrlHandler;
import cn.m4399.operate.model.AccountInfo;
import cn.m4399.operate.model.OauthConfig;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.WebViewCallback;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginActivity extends FragmentActivity {

    /**
     * Set only in the web path; it stays null when the external app handles login, which onKeyDown
     * checks.
     */
    private CustomWebFragment webFragment;
    private FtnnProgressDialog progressDialog;
    /**
     * Page currently loaded; it is replaced by backupUrl after the first load error, so the switch
     * happens at most once.
     */
    private String loginUrl;
    private String backupUrl;

    private WebViewCallback webListener = new WebViewCallback() {
        @Override
        public void onPageStarted(final CustomWebFragment fragment, final WebView view,
                final String url, final Bitmap favicon) {
            // Hides the activity as soon as the callback page starts, so its raw response is not
            // shown while it is parsed.
            if (url.contains("http://m.sdkapi.example/openapi/oauth-callback.html")) {
                LoginActivity.this.setVisible(false);
            }
            super.onPageStarted(fragment, view, url, favicon);
        }

        @Override
        public void onPageFinished(final CustomWebFragment fragment, final WebView view,
                final String url) {
            if (url.contains("http://m.sdkapi.example/openapi/oauth-callback.html")) {
                SdkLog.d("onPageFinished:Finish URL=" + url);
                // Runs script in the page that hands the body's HTML to the "LoginNativeInterface"
                // bridge registered in setupWebView, which ends in parseLoginResponse.
                view.loadUrl("javascript:window.LoginNativeInterface.parseLoginResponse(document"
                        + ".body.innerHTML);");
            }
            super.onPageFinished(fragment, view, url);
        }

        @Override
        public void onReceivedError(final CustomWebFragment fragment, final WebView view,
                final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(fragment, view, errorCode, description, failingUrl);
            // 当前的 url 是主 url,主 url 打不开就再打开 backupurl 避免重复打开相同页面
            if (!LoginActivity.this.loginUrl.equals(LoginActivity.this.backupUrl)) {
                view.loadUrl(LoginActivity.this.backupUrl);
                LoginActivity.this.loginUrl = LoginActivity.this.backupUrl;
            }
        }

        @Override
        public void onCloseWebView(final CustomWebFragment webFragment) {
            // Closing the web view counts as a failed login with event code 18, the same code
            // onActivityResult uses when no token arrives.
            onLoginFinished(false, 18, null);
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        // Must run before setContentView, which is called only in the web branch below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 生成 intent，尝试启动游戏盒进行授权
        final Intent it = new Intent("com.m4399.gamecenter.action.OAUTH");
        final PackageManager pm = getPackageManager();
        List<ResolveInfo> info = pm.queryIntentActivities(it, PackageManager.GET_INTENT_FILTERS);
        final OauthConfig config = SessionInfo.getInstance().getGameInfo();

        // The external app is used only when SSO is enabled in the game config and at least one
        // activity resolves the intent; otherwise the web login page is shown.
        if (config.isSsoEnabled() && info.size() != 0) {
            SdkLog.d("CLIENT_ID:" + config.getClientId());
            it.setPackage("com.m4399.gamecenter");
            it.putExtra("client_id", config.getClientId());
            // Game id is sent as an int, with 0 passed as the fallback to str2Int.
            it.putExtra("game_id", StringUtils.str2Int(config.getGameId(), 0));
            it.putExtra("device_id", SessionInfo.getInstance().getDeviceInfo().getId());
            startActivityForResult(it, 0);
        } else {
            // 没有游戏盒时启动webview授权
            setContentView(FtnnRes.RLayout("m4399_ope_activity_login"));

            loginUrl = getIntent().getStringExtra("login_url");
            backupUrl = getIntent().getStringExtra("backup_url");
            setupWebView();
        }
    }

    /**
     * 拉取游戏盒授权返回结果
     *
     * @param requestCode  发起请求的 code
     * @param resultCode   请求结果的 code
     * @param data         返回的数据
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every path without a usable token ends with event code 18; only RESULT_OK with data goes
        // on to the token exchange.
        if (resultCode == RESULT_CANCELED) {
            onLoginFinished(false, 18, null);
        } else if (resultCode == RESULT_OK) {
            SdkLog.d("RESULT_CODE:RESULT_OK");
            if (data != null) {
                SdkLog.d("REFRESH_TOKEN received:" + data.hasExtra("refresh_token"));
                SdkLog.d("ACCOUNT_TYPE:" + data.getStringExtra("account_type"));
                final String refreshToken = data.getStringExtra("refresh_token");
                final String accountType = data.getStringExtra("account_type");
                String uid = "";
                if (data.hasExtra("uid")) {
                    // The uid extra may arrive as a String or as a number. A failed cast falls
                    // back to reading a long, so a long 12345 becomes "12345". Without the extra,
                    // uid stays empty.
                    try {
                        uid = (String) data.getExtras().get("uid");
                    } catch (final Exception e) {
                        uid = String.valueOf(data.getLongExtra("uid", 0L));
                    }
                }
                loginWithRefreshToken(refreshToken, uid, accountType);
            } else {
                SdkLog.d("RESULT_DATA:NULL");
                onLoginFinished(false, 18, null);
            }
        } else {
            SdkLog.d("RESULT_CODE:OTHER");
            onLoginFinished(false, 18, null);
        }
    }

    /**
     * 使用 refreshToken 进行登录
     */
    private void loginWithRefreshToken(final String refreshToken, final String uid,
            final String accountType) {

        // The activity is hidden while the request runs, leaving only the progress dialog visible.
        LoginActivity.this.setVisible(false);
        progressDialog = new FtnnProgressDialog(this, FtnnRes.RStringStr("m4399_ope_loading_page"));
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        params.add("device", SessionInfo.getInstance().buildDeviceJsonForUid(uid));
        // The suid parameter is sent only when the game config enables it.
        if (SessionInfo.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid", SessionInfo.getInstance().getValidSuid());
        }
        SdkLog.v("SSO Login: " + "https://m.sdkapi.example/openapi/oauth-getInfoByRefresh.html");
        client.post("https://m.sdkapi.example/openapi/oauth-getInfoByRefresh.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers,
                    final JSONObject response) {
                SdkLog.d("SSO LOGIN SUCCESS RESULT: " + response);

                String code = response.optString("code");

                // Only code "100" counts as success. The "result" object and the current server
                // from the user info build the AccountInfo, which is tagged with the account type
                // the app returned. Any other code, including a missing one, gives event code 17.
                if (code.equals("100")) {
                    final AccountInfo accountInfo = new AccountInfo(response.optJSONObject("result"),
                        SessionInfo.getInstance().getUserInfo().getServer());
                    accountInfo.setAccountType(accountType);
                    onLoginFinished(true, 16, accountInfo);
                } else {
                    onLoginFinished(false, 17, null);
                }
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers,
                    final String responseString, final Throwable throwable) {
                SdkLog.d("SSO LOGIN FAILURE RESULT: " + responseString);
                // Transport failures report the same code 17 as a rejected token.
                onLoginFinished(false, 17, null);
            }

            @Override
            public void onStart() {
                // onStart shows the dialog and onFinish dismisses it, so the dialog covers the
                // whole request whichever result arrives.
                progressDialog.show();
                super.onStart();
            }

            @Override
            public void onFinish() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                super.onFinish();
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back moves through the web history only in the web path; in the app path webFragment is
        // null and the key does nothing here.
        if (keyCode == KeyEvent.KEYCODE_BACK && webFragment != null) {
            webFragment.goBack();
        }
        return false;
    }

    private void setupWebView() {
        // The fragment is declared in the login layout, so this lookup relies on setContentView
        // having already run in onCreate.
        webFragment = (CustomWebFragment)getSupportFragmentManager().findFragmentById(
                FtnnRes.RId("login_webview"));

        // fragment 设置相关
        webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_login_title"));
        webFragment.setBackText(FtnnRes.RStringStr("m4399_ope_back"));

        // 页面把登录结果交给 LoginFlow 之后再关闭
        final LoginUrlHandler loginUrlHandler = new LoginUrlHandler() {
            // Annotated so the page script can call it through the bridge; the activity closes
            // after the base handler has processed the response.
            @JavascriptInterface
            @Override
            public void parseLoginResponse(String response) {
                super.parseLoginResponse(response);
                LoginActivity.this.finish();
            }
        };
        loginUrlHandler.setListener(new LoginUrlHandler.LoginUrlListener() {

            @Override
            public void onLoginError(String msg) {
                // Errors close the activity and show the message as a long toast.
                LoginActivity.this.finish();
                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
        // 给 webview 设置一个处理url的类
        webFragment.addJavascriptInterface(loginUrlHandler,
                "LoginNativeInterface");
        // 设置 webview 的页面监听
        webFragment.setWebViewCallback(webListener);
        // 设置 webview 要加载的页面
        webFragment.loadUrl(loginUrl);
    }

    /**
     * Single exit for the app path and for a closed web view: LoginFlow is told the outcome before
     * the activity goes away.
     */
    private void onLoginFinished(boolean isSuccess, int eventCode, AccountInfo accountInfo) {
        LoginFlow.onLoginFinished(isSuccess, eventCode, accountInfo);
        finish();
    }
}
