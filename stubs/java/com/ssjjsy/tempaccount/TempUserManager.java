/*
 * Stand-in for the guest sign-in service (com.ssjjsy.tempaccount), which can't be had here.
 * This device has no guest account: getTempUser() answers onSucceed(null).
 */
package com.ssjjsy.tempaccount;

import android.content.Context;

public class TempUserManager {

    public static void init(String gameKey) {
    }

    public static void openLog(boolean enabled) {
    }

    public static void getTempUser(Context context, long timeout, OnGetTempUserCallBack callback) {
        callback.onSucceed(null);
    }
}
