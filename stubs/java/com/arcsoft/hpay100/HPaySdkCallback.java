/*
 * Stand-in for HPay's payment SDK callback, which can't be had here (see HPaySdkAPI).
 */
package com.arcsoft.hpay100;

public interface HPaySdkCallback {
    void payResult(HPaySdkResult result);
}
