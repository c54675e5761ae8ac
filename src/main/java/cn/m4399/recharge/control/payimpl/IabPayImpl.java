/*
 * Runs a pay channel through an external in-app billing service. startPay first checks that the
 * required chat app and a recent enough billing module are present, then asks the server to create
 * an order. On success the order id is saved, and startIab connects the service client, checks
 * that the channel is supported, and launches the purchase flow with a signed bundle built from
 * the server's order data. The outcome comes back through onPurchaseFinished. onPayFinished
 * disconnects the client and drops the reference.
 */
package cn.m4399.recharge.control.payimpl;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.iab.billing.IabCallbacks;
import cn.m4399.iab.billing.IabModuleInstaller;
import cn.m4399.iab.billing.IabResult;
import cn.m4399.iab.billing.IabServiceClient;
import cn.m4399.recharge.config.OrderRequest;
import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.control.notify.RawPayNotify;
import cn.m4399.recharge.control.validate.DefaultValidator;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayResult;
import cn.m4399.recharge.model.listener.FragmentListener;
import com.loopj.android.http.RequestParams;
import cn.m4399.recharge.utils.SdkSecurity;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * IAB pay implementation.
 */
public class IabPayImpl extends BasePay implements IabCallbacks.PurchaseListener, IabCallbacks.InstallListener {
    /**
     * Built once from the application context, and set to null by onPayFinished after
     * disconnecting.
     */
    private IabServiceClient iabService;

    public IabPayImpl(FragmentActivity activity, int payId) {
        super(activity, payId);

        validator = new DefaultValidator();
        iabService = new IabServiceClient(activity.getApplicationContext());
    }

    @Override
    public boolean startPay(Order order, FragmentListener listener) {
        // When the base class handles the request itself (it returns true), no order is created
        // here.
        if (super.startPay(order, listener)) {
            return true;
        }

        // A missing app or an outdated module stops the flow before any order exists. True is
        // still returned, and the pay does not resume by itself when an install finishes.
        if (!checkIabInstalled()) {
            return true;
        }

        // The pay type number doubles as the channel string. It is used here for the order params
        // and later for the billing-support check and the bundle.
        String channel = String.valueOf(payType);
        RequestParams params = buildParams(channel, order);

        // Create an order.
        new OrderRequest<JSONObject>(activity, new RawPayNotify(params),
                new OrderRequest.OrderCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, int webCode, String msg,
                            JSONObject data) {
                        if (success) {
                            // The order id must be stored before saveOrder and startIab, because
                            // both the saved order and the purchase bundle read payOrder.
                            payOrder = data.optString("order");

                            saveOrder();

                            startIab(data);
                        } else {
                            // Server code 4002 maps to the repeat-order result; any other failure
                            // shows the server message.
                            if (webCode == 4002) {
                                onPayResult(PayResult.REPEAT_ORDER);
                            } else {
                                showOrderError(msg);
                            }
                        }
                    }
                }).requestWithMessage(RStringStr("m4399_rec_on_processing"));

        return true;
    }

    /**
     * Check if the IAB module installed, and if returns true when it had been
     * installed, or else, we can check if wchat app installed, then start
     * install it, then returns false.
     * 
     * @return true when iab is installed, or else false.
     */
    private boolean checkIabInstalled() {
        int iabVersion = RechargeConfig.getInstance().getIabAvailableVersion();
        String downloadUrl = RechargeConfig.getInstance().getIabDownloadUrl();
        IabModuleInstaller installer = new IabModuleInstaller(activity, iabVersion, downloadUrl);

        // Checked first: without the chat app only a tip is shown, and no module install is
        // attempted.
        if (!installer.isWechatInstalled()) {
            Toast.makeText(activity, FtnnRes.RString("m4399_rec_wx_install_tips"), Toast.LENGTH_LONG)
                    .show();
            return false;
        } else if (!installer.isInstalledVersionOk()) {
            // The install reports back through onInstallFinished on this object.
            installer.startInstall(this);
            return false;
        }
        return true;
    }

    @Override
    public void onInstallFinished(IabResult result) {
        // A non-zero code means the install failed, and its message is shown to the user. On
        // success nothing else happens, so the user has to start paying again.
        if (result.getCode() != 0) {
            // Install failed.
            SdkLog.v("Update iab module failed: %s", result.getMessage());
            Toast.makeText(activity, result.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        SdkLog.v("Update iab module success: " + result.getMessage());
        // Install succeed.
    }

    /**
     * Start the flow of iab.
     * 
     * @param data
     */
    protected void startIab(final JSONObject data) {
        iabService.connect(new IabCallbacks.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                SdkLog.v(result.toString());
                // Prepared up front as the failure result for both error branches below. It
                // carries the order id that was already created.
                PayResult payResult = new PayResult(payType, 6002,
                        FtnnRes.RStringStr("m4399_rec_wx_pay_failed"), payOrder, null);

                if (result.isSuccess()) {
                    SdkLog.v("Start IabService success.");
                    // Billing support is checked per channel, using the same payType string as the
                    // bundle's "channel" key.
                    IabResult supportResult = iabService.isBillingSupported(String
                            .valueOf(payType));
                    if (supportResult.isSuccess()) {
                        // Launch the purchase flow.
                        SdkLog.v("If Iab support this channel? YES");
                        // The result arrives later in onPurchaseFinished, because this object is
                        // the purchase listener.
                        iabService.launchPurchaseFlow(activity, buildIabBundle(data), IabPayImpl.this);
                        SdkLog.v("Launch purchasing flow and waiting for result...");
                    } else {
                        // Iab doesn't support identified channel.
                        payResult.setMessage(RStringStr("m4399_rec_iab_support_error"));
                        onPayResult(payResult);
                    }
                } else {
                    payResult
                            .setMessage(FtnnRes.RStringStr("m4399_rec_wx_pay_failed_start_error"));
                    onPayResult(payResult);
                }
            }
        });
    }

    @Override
    public void onPurchaseFinished(IabResult result) {
        // Code 0 means the purchase was handed off, so the waiting timer is shown instead of a
        // final result. Code -2 is a user cancel and also drops the saved order. Any other code is
        // a failure.
        switch (result.getCode()) {
            case 0:
                showSmsTimer();
                break;
            case -2:
                clearOrder();
                onPayResult(PayResult.CANCELED);
                break;
            default:
                String message = result.getMessage();
                // An empty service message falls back to the generic failure text. The warm tips
                // shown with it are always the fixed prefix plus the failure tips.
                if (TextUtils.isEmpty(message)) {
                    message = FtnnRes.RStringStr("m4399_rec_wx_pay_failed");
                }
                String warmTips = RStringStr("m4399_rec_sms_hint_prefix")
                        + RStringStr("m4399_rec_wx_pay_failed_warmtips");
                onPayResult(new PayResult(payType, 6002,
                        message, payOrder, warmTips));
                break;
        }
    }

    private Bundle buildIabBundle(JSONObject data) {
        Bundle iabBundle = new Bundle();

        iabBundle.putString("channel", String.valueOf(payType));
        // Missing server fields become empty strings and a missing timestamp becomes "0", so each
        // of these keys is always present.
        iabBundle.putString("sign", data.optString("sign", ""));
        iabBundle.putString("timestamp", String.valueOf(data.optLong("timestamp", 0)));

        iabBundle.putString("partnerid", data.optString("partnerid", ""));
        iabBundle.putString("noncestr", data.optString("noncestr", ""));
        iabBundle.putString("order", payOrder);
        iabBundle.putString("prepayid", data.optString("prepayid", ""));
        iabBundle.putString("package", data.optString("package", ""));
        iabBundle.putString("appid", data.optString("appid", ""));
        // money and product come from the local order, not from the server data.
        iabBundle.putString("money", order.getMoney());
        
        try {
            // The subject is URL-encoded, e.g. "Gold Pack" becomes "Gold+Pack". If encoding
            // throws, the product key is left out.
            iabBundle.putString("product",
                    URLEncoder.encode(order.getSubject(), "utf-8"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Called after every field is in place, so whatever it writes sees the complete bundle.
        SdkSecurity.signPurchase(iabBundle);

        return iabBundle;
    }

    @Override
    public void onPayFinished() {
        // The null check lets this run more than once; only the first call disconnects.
        if (iabService != null) {
            iabService.disconnect();
            iabService = null;
        }
    }

    public static class Factory implements BasePay.PayFactory {
        @Override
        public BasePay create(FragmentActivity activity, int payId) {
            return new IabPayImpl(activity, payId);
        }
    }
}
