/*
 * Entry point for a payment: it holds the parsed pay-channel configuration and starts the recharge
 * screen once that configuration is usable. pay stores the listener and order parameters. It then
 * either goes straight to payImp, or first loads the configuration from the web through the
 * private init and continues from its callback. payImp starts a balance inquiry and opens the
 * recharge activity, either on the main page or on a pay type deduced from the last launch.
 * Configuration can also be supplied up front through the public init.
 */
package cn.m4399.recharge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.m4399.recharge.config.AppEnv;
import cn.m4399.recharge.config.LaunchHistory;
import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.config.PayCodes;
import cn.m4399.recharge.config.PayIconVector;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.control.notify.BalanceNotify;
import cn.m4399.recharge.control.payimpl.YoubiPayImpl;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.service.smsm.SmsmRecord;
import cn.m4399.recharge.service.smsm.SmsmService;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.ui.activity.RechargeActivity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import java.util.HashMap;

import org.json.JSONObject;

public class RechargeCenter {

    private OrderSession channelRegistry;
    private PayIconVector payIconVector;
    private RechargeConfig rechargeConfig;

    /**
     * Static and reassigned on each pay call, so results from the config retry reach the listener
     * of the latest call.
     */
    public static OnPayFinishedListener sOnPayFinishedListener;
    public static Bitmap mBgBitmap = null;

    /**
     * True only when the most recently parsed channels and icons both succeeded; pay uses it to
     * decide whether a web reload is needed first.
     */
    private boolean configReady = false;
    public RechargeCenter(Context context) {
        AppEnv.getInstance().init(context);

        channelRegistry = new OrderSession();
        payIconVector = new PayIconVector();
        rechargeConfig = RechargeConfig.getInstance();
    }

    public void init(JSONObject configJson) {
        SdkLog.d("Get rec config from outside...");
        if (configJson != null) {
            // optString returns an empty string for a missing key, so absent refund keys make
            // setupRefundSms skip starting the service.
            rechargeConfig.applyConfigJson(configJson);
            applyChannels(configJson.optJSONObject("pay_channels"));
            setupRefundSms(configJson.optString("refund_sms_keynumber"), configJson.optString("refund_notify_target"));
        }
    }

    private void init(final Context context) {
        SdkLog.v("Retry to get rec config from web...");
        rechargeConfig.load(context, false, new RechargeConfig.ConfigCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (response != null) {
                    applyChannels(response.optJSONObject("pay_channels"));
                    setupRefundSms(response.optString("refund_sms_keynumber"), response.optString("refund_notify_target"));

                    // The flag is read right after applyChannels has updated it from this
                    // response; a failed parse ends the pay with status 3008.
                    if (configReady) {
                        payImp(context);
                    } else {
                        sOnPayFinishedListener.onPayFinished(false, 3008,
                                FtnnRes.RStringStr("m4399_rec_result_access_rec_config_error"));
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                sOnPayFinishedListener.onPayFinished(false, code, message);
                // Also sets the finished mark in LaunchHistory that pay had cleared.
                LaunchHistory.setPayFinished(true);
            }
        });
    }

    /**
     * Parses the pay channels and marks whether the config is ready.
     */
    private void applyChannels(JSONObject payChannels) {
        if (payChannels != null) {
            // Use the primary sms channel when it is configured and not an sdk code.
            int sms = RechargeConfig.getInstance().getPrimarySms();
            // The primary sms code is only taken when it is positive, is not an sdk code, and has
            // a non-null entry keyed by its decimal string, for example key "5" for code 5.
            if (sms > 0 && !PayCodes.sdkCodes.contains(sms) && !payChannels.isNull(String.valueOf(sms))) {
                PayCodes.primarySmsCode = sms;
            }

            // Both parsers run on every call, so icons are parsed even if the channels fail, and
            // the ready flag needs both to succeed. A null object leaves the flag as it was.
            boolean success = channelRegistry.parseChannels(payChannels);
            boolean iconsParsed = payIconVector.parsePayIcons(payChannels);

            configReady = success && iconsParsed;
        }
    }

    private void setupRefundSms(String keyNumber, String target) {
        Context context = AppEnv.getContext();

        // Record sms for refunding.
        SmsmRecord record = new SmsmRecord(context);
        // The route is recorded even when either value is empty; only the service start below
        // requires both values to be non-empty.
        record.setRoute(keyNumber, target);

        if (SmsmService.shouldStart(context) && !TextUtils.isEmpty(keyNumber)
                && !TextUtils.isEmpty(target)) {
            Intent intent = new Intent(context, SmsmService.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("keynumber", keyNumber);
            intent.putExtra("target", target);
            context.startService(intent);
        }
    }

    public void pay(Context context, HashMap<String, String> params, OnPayFinishedListener
            onPayFinishedListener) {
        sOnPayFinishedListener = onPayFinishedListener;

        AppEnv.getInstance().setNetworkParams(params.get("device_info"));
        Order.getInstance().setParams(params);
        // Cleared here so that a later config error callback can set it again.
        LaunchHistory.setPayFinished(false);

        if (configReady) {
            payImp(context);
        } else {
            init(context);
        }
    }

    public void payImp(Context context) {
        YoubiPayImpl.resetBalance();

        Order order = Order.getInstance();
        String uid = order.getUid();
        String token = order.getToken();
        String gameUnion = RechargeSettings.getSettings().getGameUnion();
        // Combines two mode bits; inquiryYoubi passes MODE_NO_DIALOG alone.
        int mode = OrderRequest.MODE_NO_DIALOG | OrderRequest.MODE_NO_CAPTCHA;
        fetchYoubiBalance(context, uid, token, gameUnion, mode, new YoubiInquiryCallback() {
            @Override
            public void onInquiryResult(boolean result, int status, String msg, String balance) {
                SdkLog.v("Pre-inquiry youbi: " + result + ", " + status + ", " + balance);
                // A failed inquiry leaves the balance as it was reset at the start of payImp.
                if (result) {
                    // Keep the youbi balance.
                    YoubiPayImpl.setBalance(balance);
                }
            }
        });

        // With no launch history the main page opens; otherwise deducePayId may reopen the last
        // used pay type.
        if (LaunchHistory.getTimes() == 0) {
            startRechargeActivity(context, RechargeActivity.MAIN_PAGE);
        } else {
            startRechargeActivity(context, deducePayId(context));
        }
    }

    public void setSupportExcess(boolean support) {
        RechargeSettings.getSettings().setSupportExcess(support);
    }

    public interface YoubiInquiryCallback {
        void onInquiryResult(boolean result, int statusCode, String msg, String balance);
    }

    public interface OnPayFinishedListener {
        void onPayFinished(boolean isPaySuccess, int statusCode, String msg);
    }

    public static void inquiryYoubi(Context context, String uid, String token, String gameUnion,
                                    YoubiInquiryCallback callback) {
        int mode = OrderRequest.MODE_NO_DIALOG;
        fetchYoubiBalance(context, uid, token, gameUnion, mode, callback);
    }

    /**
     * Shared by the public inquiry and by payImp's pre-inquiry. The request's data is cast to a
     * String balance before it reaches the callback.
     */
    private static void fetchYoubiBalance(Context context, String uid,
                                          String token, String gameUnion,
                                          int mode,
                                          final YoubiInquiryCallback callback) {
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("token", token);
        params.put("game_union", gameUnion);

        SdkLog.v("inquiryYoubiImpl params: " + params);

        OrderRequest<String> request = new OrderRequest<String>(
                context,
                new BalanceNotify(params),
                new OrderRequest.OrderCallback() {
                    @Override
                    public void onResult(boolean result, final int statusCode, final String message, Object data) {
                        final String balance = (String) data;
                        notifyInquiry(result, statusCode, message, balance);
                    }

                    public void notifyInquiry(final boolean result, final int statusCode,
                                              final String msg, final String balance) {
                        callback.onInquiryResult(result, statusCode, msg, balance);
                    }
                }
        );

        request.requestWithMode(mode, FtnnRes.RStringStr("m4399_rec_fetching_youbi_balance"));
    }

    private void startRechargeActivity(Context context, int dId) {
        Intent intent = new Intent(context, RechargeActivity.class);
        intent.putExtra("dId", dId);
        context.startActivity(intent);
    }

    /**
     * Falls back to the main page unless the last pay type meets all of these: it is not 68, it is
     * not an sdk code, OrderSession knows it, it is not under maintenance, and it fits the order
     * amount. With excess support only the maximum limit is checked; otherwise the full rule must
     * match.
     */
    private int deducePayId(Context context) {
        int type = RechargeActivity.MAIN_PAGE;
        int last = LaunchHistory.getType();
        if (last != 68 && !PayCodes.sdkCodes.contains(last)) {
            PayType lastPayType = OrderSession.getPayType(last);
            if (lastPayType != null && !lastPayType.isUnderMaintenance()) {
                boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();
                String money = Order.getInstance().getMoney();
                boolean ready = supportExcess ? lastPayType.isBelowMaxLimit(money)
                        : lastPayType.matchesRule(money);
                type = ready ? last : type;
            }
        }

        SdkLog.v("deducePayId: " + type);
        return type;
    }
}
