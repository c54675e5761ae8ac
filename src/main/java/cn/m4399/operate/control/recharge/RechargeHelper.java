/*
 * Takes a game's recharge request, checks the amount and order id, obtains a payment token from
 * the server, and hands the token to RechargeCenter, which carries out the payment. If the helper
 * has not yet been configured, recharge first loads the online config, passes it to init, and then
 * requests the order. The per-call fields money, mark and subject are set by recharge and read
 * later by buildSign, requestRechargeOrder and payWithToken, including from the asynchronous HTTP
 * callbacks. Every outcome, whether a validation error, a network failure, a server code or the
 * final pay result, goes to the single rechargeListener.
 */
package cn.m4399.operate.control.recharge;

import android.content.Context;
import android.util.Base64;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.config.OnlineConfigLoader;
import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.config.StatusMessages;
import cn.m4399.recharge.RechargeCenter;
import cn.m4399.recharge.RechargeSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.widget.FtnnProgressDialog;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Description: 和充值中心的接口
 */
public class RechargeHelper {

    /**
     * The default is a no-op listener, so the checks and callbacks can call rechargeListener
     * without testing for null.
     */
    private OperateCenter.OnRechargeFinishedListener rechargeListener = new OperateCenter.OnRechargeFinishedListener() {
        @Override
        public void onRechargeFinished(boolean isSuccess, int status, String message) {
        }
    }; // 充值回调
    private RechargeCenter rechargeCenter;

    /**
     * Set only when init receives a non-null config; while it stays false, each recharge loads the
     * online config before ordering.
     */
    private boolean configured;
    private final SessionInfo sessionManager; // 会话实体
    /**
     * These are overwritten on every recharge call, so a pending asynchronous response uses the
     * values from the most recent call.
     */
    private int money; // 充值金额
    private String mark; // 充值订单号
    private String subject; // 充值商品描述
    /**
     * Flows into RechargeSettings, rechargeCenter.setSupportExcess and the order request's jelock
     * parameter ("1" or "0").
     */
    private boolean supportExcess; // 超额充值

    public RechargeHelper(Context context) {
        sessionManager = SessionInfo.getInstance();
        rechargeCenter = new RechargeCenter(context);
    }

    public void setSupportExcess(boolean isSupportExcess) {
        this.supportExcess = isSupportExcess;
    }

    /**
     * 充值中心参数初始化
     * @param sdkConfig 用到的配置项
     */
    public void init(JSONObject sdkConfig) {
        SessionInfo sessionInfo = SessionInfo.getInstance();
        String server = sessionInfo.getUserInfo().getServer();

        OperateCenterConfig config = OperateCenter.getInstance().getConfig();
        // The settings are built from the current session and config even when sdkConfig is null;
        // in that case configured stays false.
        new RechargeSettings.Builder().
                setDebugEnabled(config.isDebugEnabled()).
                setGameName(sessionInfo.getGameInfo().getName()).
                setGameUnion(sessionInfo.getGameInfo().getGameUnion()).
                setOrientation(config.getOrientation()).
                setSupportExcess(supportExcess).
                setServer(server).create();
        // A null config leaves configured false, so the next recharge will try loading the online
        // config again.
        if (sdkConfig != null) {
            rechargeCenter.init(sdkConfig);
            configured = true;
        }
    }

    /**
     * 充值
     *
     * @param activity               上下文
     * @param money                 充值金额
     * @param orderId               订单号
     * @param productName           游戏币描述
     * @param onRechargeFinishedListener 充值结果回调
     */
    public void recharge(Context activity, int money, String orderId, String productName, OperateCenter.OnRechargeFinishedListener onRechargeFinishedListener) {
        this.money = money;
        this.mark = orderId;
        this.subject = productName;
        // A null argument keeps whichever listener was set before, which is either the no-op
        // default or an earlier caller's listener.
        if (onRechargeFinishedListener != null) this.rechargeListener = onRechargeFinishedListener;

        // The && short-circuits, so a bad amount is reported on its own without checking the mark;
        // each check reports its own failure to the listener.
        if (checkMoney() && checkMark()) {
            if (configured) {
                requestRechargeOrder(activity);
            } else {
                prepareRecharge(activity);
            }
        }
    }

    /**
     * 检查金额
     *
     */
    private boolean checkMoney() {
        // The accepted range is 1 to 50000 inclusive; for example, 0 or 50001 fails with code 67.
        if (money < 1 || money > 50000) {
            rechargeListener.onRechargeFinished(false, 67,
                    FtnnRes.RStringStr("m4399_ope_pay_failed_je_error"));
            return false;
        }
        return true;
    }

    /**
     * 检查游戏订单号
     *
     */
    private boolean checkMark(){
        // A mark longer than 32 characters fails with code 68; an empty mark passes, because the
        // character loop below never runs.
        int len = mark.length();
        if (len > 32) {
            rechargeListener.onRechargeFinished(false, 68, FtnnRes.RStringStr("m4399_ope_pay_failed_mark_length_error"));
            return false;
        }

        for(int i = 0 ; i < len ; i++){
            // Allows only ASCII digits, ASCII letters, '_', '|' and '-'. The first character
            // outside this set is quoted in the message, so "ab.c" reports '.'.
            if("1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM_|-".indexOf(mark.charAt(i)) == -1){
                rechargeListener.onRechargeFinished(false, 68, FtnnRes.RStringStr("m4399_ope_pay_failed_mark_char_error") + "'" + mark.charAt(i) + "'");
                return false;
            }
        }
        return true;
    }

    /**
     * 获取充值所需配置后发起充值
     */
    private void prepareRecharge(final Context context) {
        // On success the loaded config goes to init and the order is requested even if that config
        // was null; on failure the listener gets code 66.
        new OnlineConfigLoader(context.getApplicationContext()).loadConfig(false, new OnlineConfigLoader.ConfigCallback() {
            @Override
            public void onSuccess(JSONObject config) {
                init(config);

                requestRechargeOrder(context);
            }

            @Override
            public void onFailure() {
                rechargeListener.onRechargeFinished(false, 66, getErrorMessage(66));
            }
        });
    }

    /**
     * 请求充值订单号，调用充值中心拉起支付
     */
    private void requestRechargeOrder(final Context context) {
        // The current flag is pushed to the center on every request, because setSupportExcess may
        // have been called after init.
        rechargeCenter.setSupportExcess(supportExcess);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("device", sessionManager.buildDeviceJsonForCurrentUser());
        params.put("state", sessionManager.getUserInfo().getState());
        params.put("mark", mark);
        params.put("pay_type", "77");
        params.put("token", sessionManager.getUserInfo().getToken());
        params.put("subject", subject);
        params.put("pay_money", String.valueOf(money));
        params.put("jelock", supportExcess ? "1" : "0");
        // The signature is derived from the money and mark just validated plus the session user's
        // data.
        params.put("sdk_sign", buildSign());
        // suid is sent only when the game info enables it; payWithToken applies the same
        // condition.
        if (sessionManager.getGameInfo().isSuidEnabled()) {
            params.put("suid", sessionManager.getUserInfo().getSuid());
        }
        params.put("rtnType", "info");
        SdkLog.v("rechargeImp,:{https://api.example/openapi/pay.html, " + params);
        // The dialog is created before the post, shown in onStart and dismissed in onFinish, so it
        // covers both success and failure.
        final FtnnProgressDialog progressDialog = new FtnnProgressDialog(context, FtnnRes.RStringStr("m4399_ope_requesting_recharge"));
        client.post("https://api.example/openapi/pay.html", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                progressDialog.show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                SdkLog.v("onSuccess: [ statusCode=" + statusCode + ", response=" + response
                        + "]");
                if (response == null) {
                    notifyFailure();
                    return;
                }
                // Code 100 continues to payment with result.token. Code 58 is reported as success
                // without calling the recharge center. Any other code is reported as failure with
                // the server's own code and message.
                if (response.optInt("code") == 100) {
                    JSONObject result = response.optJSONObject("result");
                    String token = result.optString("token");
                    payWithToken(context, token);
                } else if (response.optInt("code") == 58) {
                    rechargeListener.onRechargeFinished(true, response.optInt("code"), response.optString("message"));
                } else {
                    rechargeListener.onRechargeFinished(false, response.optInt("code"), response.optString("message"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", errorResponse="
                        + errorResponse + "]");
                // This overload handles a failure with a JSON body and the next handles a
                // plain-text body; both map to code -2.
                notifyFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                SdkLog.v("onFailure: [ statusCode=" + statusCode + ", responseString="
                        + responseString + "]");
                notifyFailure();
            }

            // Also used when a successful response has a null body, so every failure seen by this
            // handler reports -2.
            private void notifyFailure() {
                rechargeListener.onRechargeFinished(false, -2,
                        getErrorMessage(-2));
            }
        });
    }

    /**
     * Unlike the order request, jelock is fixed at "1" here, and the amount is sent as je; the
     * center's result is passed to the listener unchanged.
     */
    private void payWithToken(Context context, String token) {
        HashMap<String, String> payParams = new HashMap<String, String>();
        payParams.put("token", token);
        payParams.put("uid", sessionManager.getUserInfo().getUid());
        payParams.put("uname", sessionManager.getUserInfo().getName());
        payParams.put("server", sessionManager.getUserInfo().getServer());
        payParams.put("mark", mark);
        payParams.put("subject", subject);
        payParams.put("je", String.valueOf(money));
        payParams.put("jelock", "1");
        if (sessionManager.getGameInfo().isSuidEnabled()) {
            payParams.put("suid", sessionManager.getUserInfo().getSuid());
        }
        payParams.put("device_info", SessionInfo.getInstance().buildDeviceJsonForCurrentUser());
        SdkLog.v("RechargeHelper, pay params: " + payParams);

        rechargeCenter.pay(context, payParams, new RechargeCenter.OnPayFinishedListener() {
            @Override
            public void onPayFinished(boolean isPaySuccess, int errorCode, String message) {
                rechargeListener.onRechargeFinished(isPaySuccess, errorCode, message);
            }
        });
    }

    /**
     * Codes with no entry in StatusMessages fall back to the generic unknown-error string.
     */
    private String getErrorMessage(int errorCode) {
        return StatusMessages.messages.get(errorCode,
                FtnnRes.RStringStr("m4399_ope_pay_failed_unknown_error"));
    }

    /**
     * 将游戏联运编号、支付类型、充值金额、充值订单号与用户信息拼接后做 base64 编码
     *
     * @return base64 结果的 md5 中间 16 位
     */
    private String buildSign() {
        // This local variable shadows the field of the same name; both come from
        // SessionInfo.getInstance().
        SessionInfo sessionManager = SessionInfo.getInstance();
        String name = sessionManager.getUserInfo().getName();
        try {
            // If encoding fails, the raw name is used. UTF-8 URL encoding turns a space into '+'
            // and a non-ASCII character into %XX sequences.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            SdkLog.wtf("URLEncode error: %s", e.getMessage());
        }

        StringBuffer buffer = new StringBuffer();
        // The values are joined with no separators, so with money 10 and mark "A1" the string
        // reads gameUnion + "7710A1" + uid + name + token.
        buffer.append(sessionManager.getGameInfo().getGameUnion())
                .append("77")
                .append(String.valueOf(money))
                .append(mark)
                .append(sessionManager.getUserInfo().getUid())
                .append(name)
                .append(sessionManager.getUserInfo().getToken());

        // NO_WRAP keeps the output on one line, and URL_SAFE uses '-' and '_' in place of '+' and
        // '/'. getBytes uses the platform's default charset.
        String base64Str = Base64.encodeToString(buffer.toString().getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
        String md5Str = StringUtils.strToMd5(base64Str).substring(8, 24);

        return md5Str;
    }
}
