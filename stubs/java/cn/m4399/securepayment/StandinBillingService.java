/*
 * Stand-in for the billing service of 4399's secure payment plugin, the app cn.m4399.securepayment
 * (its service cn.m4399.iab.IabService, which pays through WeChat), which can't be had here. It
 * supports the channels it is made with and takes no payment: executeRequest answers the registered
 * callback, from a thread of its own as a call from the plugin's process comes in, unpaid (-2,
 * cancelled by the user) unless a test's own call of setPaid(true) has set it to answer paid (0).
 * Like the plugin, it signs its answer with the request's signature (see SdkSecurity).
 */
package cn.m4399.securepayment;

import android.os.Bundle;
import android.os.RemoteException;

import cn.m4399.iab.aidl.Im4399InAppBillingCallback;
import cn.m4399.iab.aidl.Im4399InAppBillingService;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

public class StandinBillingService extends Im4399InAppBillingService.Stub {

    private static volatile boolean paid = false;

    private final List<String> channels;
    private volatile Im4399InAppBillingCallback callback;

    public StandinBillingService(String... channels) {
        this.channels = Arrays.asList(channels);
    }

    /** Only a test calls this. */
    public static void setPaid(boolean paid) {
        StandinBillingService.paid = paid;
    }

    @Override
    public void registerCallback(Im4399InAppBillingCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(Im4399InAppBillingCallback callback) {
        if (this.callback == callback) {
            this.callback = null;
        }
    }

    @Override
    public int checkSupport(String callerPackage, String sdkVersion, String channel) {
        return channels.contains(channel) ? 0 : 1;
    }

    @Override
    public void executeRequest(String callerPackage, final Bundle request) {
        final Im4399InAppBillingCallback answerTo = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    answerTo.onResult(answer(request));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /** The result of a purchase request, signed with the request's signature. */
    protected Bundle answer(Bundle request) {
        int code = paid ? 0 : -2;
        String message = paid ? "支付成功" : "用户取消了支付";
        Bundle result = new Bundle();
        result.putInt("response_code", code);
        result.putString("response_message", message);
        result.putString("sdk_signature", md5("order=" + request.getString("order") + "&response_code=" + code
                + "&response_message=" + message + "&sdk_signature=" + request.getString("sdk_signature")));
        return result;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
