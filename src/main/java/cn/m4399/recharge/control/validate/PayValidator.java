/*
 * Checks an order or an entered amount before paying; true means the pay may go on.
 */
package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.model.Order;

/** Order validator. */
public interface PayValidator {
    boolean validateOrder(Context context, Order order, int payType);

    boolean validateAmount(Context context, String amountRange, String money);
}
