/*
 * Callbacks for a pay confirmation: retry, captcha request outcome, and the final pay result with
 * code and message.
 */
package cn.m4399.recharge.ui.fragment.concrete.confirm;

public interface PayCallback {
    void onRetry();

    void onCaptchaRequested(boolean success, String message);

    void onPayResult(boolean success, int code, String message);
}
