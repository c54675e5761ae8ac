/*
 * Stand-in for the guest sign-in service's callback (com.ssjjsy.tempaccount), which can't be had here.
 */
package com.ssjjsy.tempaccount;

public interface OnGetTempUserCallBack {
    void onSucceed(TempUser tempUser);

    void onFailed(int statusCode, String responseString);

    void onCancel();
}
