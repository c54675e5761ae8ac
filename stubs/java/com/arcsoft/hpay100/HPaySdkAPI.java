/*
 * Stand-in for HPay's payment SDK (com.arcsoft.hpay100), which can't be had here.
 * It takes no payment: startHPaySdk() answers cancelled (status 3) unless a test's own call of
 * setPayStatus() has chosen another status (1 paid, 2 failed).
 */
package com.arcsoft.hpay100;

import android.app.Activity;
import android.content.Context;

public class HPaySdkAPI {

    private static int payStatus = 3;

    /** Only a test calls this. */
    public static void setPayStatus(int status) {
        payStatus = status;
    }

    public static void setLogDebug(boolean debug) {
    }

    public static void initHPaySdk(Context context, String merid, String appid, String cpname,
            String channelid, String kfphone) {
    }

    public static void setUserInfo(String uid, String phone, String extra) {
    }

    public static void startHPaySdk(Activity activity, int productType, String orderId, String payid,
            int price, String payname, HPaySdkCallback callback) {
        callback.payResult(new HPaySdkResult(payStatus, payStatus == 2 ? "stand-in: not paid" : ""));
    }
}
