package cn.m4399.recharge.model.listener;

import cn.m4399.recharge.model.PayResult;

/**
 * Receives the final result of a pay order.
 */
public interface PayResultListener {
    void onPayResult(PayResult result);
}
