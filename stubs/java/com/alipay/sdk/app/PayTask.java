/*
 * Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask), which can't be had here.
 * It takes no payment: pay() answers unpaid (resultStatus 6001, cancelled by the user) unless a
 * test's own call of setPaid(true) has set it to answer paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static boolean paid = false;

    public PayTask(Activity activity) {
    }

    /** Only a test calls this. */
    public static void setPaid(boolean paid) {
        PayTask.paid = paid;
    }

    public String getVersion() {
        return "stand-in";
    }

    public String pay(String orderInfo) {
        return paid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
                : "resultStatus={6001};memo={};result={}";
    }
}
