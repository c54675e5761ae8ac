/*
 * Stand-in for HPay's payment SDK result, which can't be had here (see HPaySdkAPI).
 * Pay status: 1 paid, 2 failed, 3 cancelled.
 */
package com.arcsoft.hpay100;

public class HPaySdkResult {

    private final int payStatus;
    private final String failedMsg;

    HPaySdkResult(int payStatus, String failedMsg) {
        this.payStatus = payStatus;
        this.failedMsg = failedMsg;
    }

    public int getPayStatus() {
        return payStatus;
    }

    /** Whether the result should be queried again later: never, for this stand-in. */
    public boolean getQuery() {
        return false;
    }

    public String getFailedMsg() {
        return failedMsg;
    }

    @Override
    public String toString() {
        return "HPaySdkResult[payStatus=" + payStatus + ", failedMsg=" + failedMsg + "]";
    }
}
