/*
 * Hosts the account center screen: a fragment from the layout shows the account, and its callbacks
 * open web pages (phone binding, password change, complaints, information list), confirm logout,
 * or switch account. Each web page replaces the layout's fragment slot and is added to the back
 * stack. popWebFragment undoes that and clears webFragment, whose non-null value also routes the
 * Back key to the page. Switching account starts an external activity for a result.
 * onActivityResult reads the refresh token and uid, and switchAccount posts them to get the new
 * account info, stores it in the session singleton and notifies the init listener.
 */
package cn.m4399.operate.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.List;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.User;
import cn.m4399.operate.model.AccountInfo;
import cn.m4399.operate.config.InitListenerHolder;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.control.accountcenter.AccountJsHandler;
import cn.m4399.operate.control.accountcenter.ComplaintsJSHandler;
import cn.m4399.operate.control.accountcenter.LoginValidator;
import cn.m4399.operate.control.accountcenter.LogoutHelper;
import cn.m4399.operate.ui.fragment.CustomWebFragment;
import cn.m4399.operate.ui.fragment.UserCenterFragment;
import cn.m4399.operate.ui.fragment.WebViewCallback;
import cn.m4399.operate.ui.widget.MessageDialog;
import cn.m4399.operate.ui.widget.PictureDialogs;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import org.apache.http.Header;
import org.json.JSONObject;

public class UserCenterActivity extends FragmentActivity {
    /**
     * Looked up from the layout in onCreate; it must be set before any callback below calls
     * refresh on it.
     */
    private UserCenterFragment userCenterFragment = null;
    /**
     * The web page currently pushed over the account center, or null when none is shown. Each
     * opening callback sets it, popWebFragment clears it, and onKeyDown checks it to decide what
     * Back does.
     */
    private CustomWebFragment webFragment = null;
    /**
     * Created in the request's onStart. It is also dismissed on a cancelled switch result, where
     * it may still be null, hence the null checks.
     */
    private FtnnProgressDialog progressDialog = null;

    /**
     * Handles the result of the switch-user activity started with request code 0; the request code
     * itself isn't checked. A cancel, an unknown result code, or OK without data all end in
     * onSwitchAccountIgnored. OK with data switches only when the returned uid differs from the
     * session's.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            if(progressDialog != null)
                progressDialog.dismiss();
            onSwitchAccountIgnored();
        } else if (resultCode == RESULT_OK) {
            if (data != null) {
                String refreshToken = data.getStringExtra("refresh_token");
                String accountType = data.getStringExtra("account_type");
                // Stays empty when no uid extra is sent, which skips the same-account check below
                // and always goes on to switch.
                String uid = "";
                if(data.hasExtra("uid")) {
                    try{
                        // The uid may arrive as a String or as a number. A non-String value makes
                        // the cast throw, and the catch reads it as a long, e.g. 12345L becomes
                        // "12345". A value of any other type reads as the default, giving "0".
                        uid = (String) data.getExtras().get("uid");
                    }catch (Exception e){
                        uid = String.valueOf(data.getLongExtra("uid",0));
                    }
                }
                SdkLog.v("After account changed: [" + accountType + ", " + uid + "]");

                // Comparing with the session's current uid avoids a network request when the same
                // account is picked again.
                if(!StringUtils.isEmpty(uid)
                        && uid.equals(SessionInfo.getInstance().getUserInfo().getUid())) {
                    SdkLog.i("Switch the same account, cancel other action.");
                    return;
                }

                switchAccount(refreshToken, uid, accountType);

            } else // User parameter is invalid or an error occurred
            {
                onSwitchAccountIgnored();
            }
        } else {// Cancel or an error occurred
            onSwitchAccountIgnored();
        }
    }

    /**
     * Exchanges the refresh token for the new account's info with one POST. The handler shows the
     * progress dialog around the request and updates the session only on a success code.
     */
    private void switchAccount(final String refreshToken,
                               final String uid,
                               final String accountType) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("refresh_token", refreshToken);
        // Device info is built for the new uid, not for the account currently in the session.
        params.add("device", SessionInfo.getInstance().buildDeviceJsonForUid(uid));
        // suid is added only when the game info enables it.
        if (SessionInfo.getInstance().getGameInfo().isSuidEnabled()) {
            params.put("suid", SessionInfo.getInstance().getValidSuid());
        }
        client.post("https://m.sdkapi.example/openapi/oauth-getInfoByRefresh.html", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                SdkLog.v("onSuccess: [ statusCode=" + statusCode + "]");

                // Only code "100" counts as success. Any other code shows the server's message, or
                // the generic failure text when that message is empty.
                if (response.optString("code").equals("100")) {
                    // The session's user is replaced before any listener runs, so later reads of
                    // SessionInfo already see the new account.
                    AccountInfo newAccount = new AccountInfo(response.optJSONObject("result"), "0");
                    newAccount.setAccountType(accountType);
                    SessionInfo.getInstance().setUserInfo(newAccount);

                    // With a registered init listener, the game gets the new User and the account
                    // view redraws in place. Without one, the app's own launch intent is started
                    // with CLEAR_TOP, which closes activities above it in the task.
                    final OperateCenter.OnInitGloabListener initListener = InitListenerHolder.getInstance().getListener();
                    if (initListener != null) {
                        initListener.onSwitchUserAccountFinished(newAccount.toUser());
                        userCenterFragment.refresh();
                    } else// 尝试自启动
                    {
                        Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }

                } else {
                    String msg = response.optString("message");
                    if (StringUtils.isEmpty(msg)) {
                        Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(UserCenterActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // Transport and HTTP failures show the same generic text as an empty server
                // message; the error body is only logged.
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", errorResponse=" + errorResponse + "]");
                Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_switch_user_failed_error_known"), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onStart() {
                // Kept in the field so onFinish, which the handler runs after success or failure,
                // can dismiss it.
                progressDialog = FtnnProgressDialog.show(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_loading_page"));
                super.onStart();
            }

            @Override
            public void onFinish() {
                if(progressDialog != null)
                    progressDialog.dismiss();
                super.onFinish();
            }
        });
    }

    private void onSwitchAccountIgnored() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation follows the SDK config. The layout must contain the usercenter_fragment
        // slot, which holds the account fragment and is later replaced by web pages.
        super.onCreate(savedInstanceState);
        setRequestedOrientation(OperateCenter.getInstance().getConfig().getOrientation());

        setContentView(FtnnRes.RLayout("m4399_ope_activity_usercenter"));

        userCenterFragment = (UserCenterFragment) getSupportFragmentManager().findFragmentById(FtnnRes.RId("usercenter_fragment"));
        userCenterFragment.setListener(this.userCenterListener);
    }

    /**
     * Receives the account fragment's actions. Each web action builds a CustomWebFragment, wires
     * its JavaScript bridge and callbacks, and pushes it with showWebFragment.
     */
    private UserCenterFragment.UserCenterCallback userCenterListener = new UserCenterFragment.UserCenterCallback() {
        @Override
        public void onBindPhone(final String url, final String backupUrl) {

            // When CustomWebFragment reports busy, the request is dropped and nothing is pushed.
            if (CustomWebFragment.isBusy()) {
                return;
            }

            webFragment = new CustomWebFragment();
            webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone"));
            webFragment.setUrl(url);
            showWebFragment();

            // The handler is exposed to page JavaScript as TimeoutCheck. Either error callback
            // closes the page and shows the text it received.
            AccountJsHandler jsHandler = new AccountJsHandler();
            jsHandler.setListener(new AccountJsHandler.AuthListener() {
                @Override
                public void onErrorReported(String reason) {
                    popWebFragment();
                    Toast.makeText(UserCenterActivity.this, reason, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onErrorDescription(String description) {
                    popWebFragment();
                    Toast.makeText(UserCenterActivity.this, description, Toast.LENGTH_LONG).show();
                }
            });
            webFragment.addJavascriptInterface(jsHandler, "TimeoutCheck");
            webFragment.setWebViewCallback(new WebViewCallback() {

                @Override
                public void onCloseWebView(CustomWebFragment fragment) {
                    super.onCloseWebView(fragment);
                    popWebFragment();
                }

                @Override
                public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
                    // After every page load, the body HTML is handed to the TimeoutCheck bridge,
                    // which may report back through the error listener above.
                    view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
                    super.onPageFinished(fragment, view, url);
                    // 绑定完成
                    if (url.indexOf("result=success") > 0) {
                        popWebFragment();
                        new LoginValidator().forceValidate(UserCenterActivity.this, true, new LoginValidator.ValidateCallback() {
                            @Override
                            public void validated(User user) {
                                Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_usercenter_action_bind_phone_success"),
                                        Toast.LENGTH_LONG).show();
                                userCenterFragment.refresh();
                            }

                            @Override
                            public void invalidated(int code, String url, String backup) {
                                Toast.makeText(UserCenterActivity.this, FtnnRes.RStringStr("m4399_ope_error_unlogin"),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }

                @Override
                public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(fragment, view, errorCode, description, failingUrl);

                    // Here url is the captured primary address, not a page parameter. The backup
                    // is tried only when the primary failed and a different, non-empty backup
                    // exists, so a failing backup doesn't reload itself.
                    if (failingUrl.equals(url)
                            && !TextUtils.isEmpty(backupUrl)
                            && !backupUrl.equals(url)) {
                        view.loadUrl(backupUrl);
                    }
                }

            });
        }

        @Override
        public void onChangePassword(final String url, final String backupUrl) {

            if (CustomWebFragment.isBusy()) {
                return;
            }
            webFragment = new CustomWebFragment();
            webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_action_change_pwd"));
            webFragment.setUrl(url);
            AccountJsHandler jsHandler = new AccountJsHandler();
            jsHandler.setListener(new AccountJsHandler.AuthListener() {
                @Override
                public void onErrorReported(String message) {
                    popWebFragment();
                    Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onErrorDescription(String message) {
                    popWebFragment();
                    Toast.makeText(UserCenterActivity.this, message, Toast.LENGTH_LONG).show();
                }
            });
            webFragment.addJavascriptInterface(jsHandler, "TimeoutCheck");
            showWebFragment();
            webFragment.setWebViewCallback(new WebViewCallback() {

                @Override
                public void onCloseWebView(CustomWebFragment fragment) {
                    super.onCloseWebView(fragment);
                    popWebFragment();
                }

                @Override
                public void onPageFinished(CustomWebFragment fragment, WebView view, String url) {
                    view.loadUrl("javascript:window.TimeoutCheck.checkResponse(document.body.innerHTML);");
                    super.onPageFinished(fragment, view, url);
                    // On success the dialog can't be closed by Back or by an outside touch, so
                    // confirming is the only way out and it always logs out.
                    if (url.indexOf("result=success") > 0) {
                        popWebFragment();
                        final MessageDialog dialog = new MessageDialog(UserCenterActivity.this);
                        MessageDialog.DialogData data = new MessageDialog.DialogData();
                        data.title = FtnnRes.RStringStr("m4399_ope_warnning");
                        data.message = FtnnRes.RStringStr("m4399_ope_usercenter_change_pwd_warnning_msg");
                        // A single button is given, with a right-click listener and a null left
                        // one.
                        data.buttons = new String[]{FtnnRes.RStringStr("m4399_ope_confirm"),};
                        dialog.setDialogData(data, new MessageDialog.RightClickListener() {
                            @Override
                            public void onRightClick() {
                                dialog.dismiss();
                                exitUserCenter();
                            }
                        }, null);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                }

                @Override
                public void onReceivedError(CustomWebFragment fragment, WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(fragment, view, errorCode, description, failingUrl);

                    if (failingUrl.equals(url)
                            && !TextUtils.isEmpty(backupUrl)
                            && !backupUrl.equals(url)) {
                        view.loadUrl(backupUrl);
                    }
                }

            });
        }

        @Override
        public void onComplaintAdded(String url) {

            if (CustomWebFragment.isBusy()) {
                return;
            }

            webFragment = new CustomWebFragment();
            webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_complains_center"));
            webFragment.setUrl(url);

            webFragment.enablePageLoadedNotify();

            ComplaintsJSHandler jsHandler = new ComplaintsJSHandler();
            webFragment.addJavascriptInterface(jsHandler, "CommitComplaintsSuccess");
            jsHandler.setListener(new ComplaintsJSHandler.CommitListener() {
                @Override
                public void onCommitSuccess() {
                    // 提交成功后移除页面
                    UserCenterActivity.this.popWebFragment();
                }
            });
            showWebFragment();
            webFragment.setWebViewCallback(new WebViewCallback() {
                @Override
                public void onCloseWebView(CustomWebFragment fragment) {
                    super.onCloseWebView(fragment);
                    popWebFragment();
                }
            });
        }

        @Override
        public void onComplaintListLoaded(String url) {
            if (CustomWebFragment.isBusy()) {
                return;
            }

            webFragment = new CustomWebFragment();
            webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_usercenter_information_center"));
            webFragment.setUrl(url);

            webFragment.enablePageLoadedNotify();

            showWebFragment();
            webFragment.setWebViewCallback(new WebViewCallback() {
                @Override
                public void onCloseWebView(CustomWebFragment fragment) {
                    super.onCloseWebView(fragment);
                    popWebFragment();
                }
            });

        }

        @Override
        public void onLogout() {
            final MessageDialog dialog = new MessageDialog(UserCenterActivity.this);
            MessageDialog.DialogData data = new MessageDialog.DialogData();
            data.title = FtnnRes.RStringStr("m4399_ope_warnning");
            data.message = FtnnRes.RStringStr("m4399_ope_usercenter_logout_warnning_msg");
            data.buttons = new String[]{FtnnRes.RStringStr("m4399_ope_cancel"), FtnnRes.RStringStr("m4399_ope_confirm"),};
            dialog.setDialogData(data, new MessageDialog.RightClickListener() {
                @Override
                public void onRightClick() {
                    dialog.dismiss();
                    exitUserCenter();
                }
            }, new MessageDialog.LeftClickListener() {
                @Override
                public void onLeftClick() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        // Shared by the logout dialog and the password-change success dialog. The activity is
        // finished, then logout runs with fixed flags.
        private void exitUserCenter() {
            UserCenterActivity.this.finish();
            LogoutHelper.logout(true, false);
        }

        @Override
        public void onUserInfoClick() {
            // Switch account
            Intent switchUserIntent = new Intent("com.m4399.gamecenter.action.SWITCH_USER").setPackage("com.m4399.gamecenter");
            List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(switchUserIntent,
                    PackageManager.GET_INTENT_FILTERS);
            // An empty query result means no installed app handles the switch-user action.
            if (resolveInfoList.size() == 0) {// Do not have a switch user plugin in system
                showSwitchAccountDialog();

            } else {
                String clientId = SessionInfo.getInstance().getGameInfo().getClientId();
                switchUserIntent.putExtra("client_id", clientId);
                String gameId = SessionInfo.getInstance().getGameInfo().getGameId();
                // game_id is sent as an int, with 0 passed to str2Int as the fallback value.
                switchUserIntent.putExtra("game_id", StringUtils.str2Int(gameId, 0));
                String uid = SessionInfo.getInstance().getUserInfo().getUid();
                switchUserIntent.putExtra("uid", uid);
                SdkLog.v("Will change account, [" + clientId + ", " + gameId + ", " + uid + "]");
                // The outcome of this request arrives in onActivityResult.
                startActivityForResult(switchUserIntent, 0);
            }
        }

        // On confirmation, the store page replaces the account fragment directly, without the fade
        // used by showWebFragment. Closing it pops the back stack like the other pages.
        private void showSwitchAccountDialog() {
            PictureDialogs.showDownloadDialog(UserCenterActivity.this,
                    FtnnRes.RDrawable("m4399_ope_dialog_img_user_account"),
                    FtnnRes.RStringStr("m4399_ope_pop_user_center_msg"),
                    new PictureDialogs.ChoiceListener() {
                        @Override
                        public void onChoice(boolean confirmed) {
                            if (confirmed) {
                                webFragment = new CustomWebFragment();
                                webFragment.setTitle(FtnnRes.RStringStr("m4399_ope_game_store"));
                                webFragment.setUrl(SessionInfo.getInstance().getGameStoreUrl());

                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                // The timestamp only names the entry; popWebFragment pops the top
                                // entry whatever its name.
                                transaction.addToBackStack(String.valueOf(System.currentTimeMillis()));
                                transaction.replace(FtnnRes.RId("usercenter_fragment"), webFragment).commit();

                                webFragment.setWebViewCallback(new WebViewCallback() {
                                    @Override
                                    public void onCloseWebView(CustomWebFragment fragment) {
                                        super.onCloseWebView(fragment);
                                        popWebFragment();
                                    }
                                });
                            }
                        }
                    });
        }

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (null != webFragment) {
                webFragment.goBack();
                return false;
            } else {
                finish();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the content of the usercenter_fragment slot with webFragment and records the change
     * on the back stack, so one pop restores the account fragment. webFragment must be set before
     * calling.
     */
    private void showWebFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(FtnnRes.RId("usercenter_fragment"), webFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.addToBackStack(String.valueOf(System.currentTimeMillis()));
        transaction.commit();
    }

    /**
     * Pops only the top back-stack entry, so each push needs exactly one pop. The pop runs
     * asynchronously, while webFragment is cleared at once, which hands the Back key back to
     * finishing the activity.
     */
    private void popWebFragment() {
        getSupportFragmentManager().popBackStack();
        webFragment = null;
    }
}
