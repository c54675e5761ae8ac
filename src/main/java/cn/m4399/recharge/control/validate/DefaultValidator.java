package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

public class DefaultValidator implements PayValidator {
    @Override
    public boolean validateAmount(Context context, String amountRange, String money) {
        // Money must be non-empty, since charAt(0) throws on an empty string. A leading '0', as in
        // "05" or "0", is rejected.
        if (money.charAt(0) == '0') {
            FtnnToast.showToast(context, FtnnRes.RStringStr("m4399_rec_amount_illegal"),
                    1000);
        } else {
            // Split the amount range string: "min-max".
            String[] rangeArr = amountRange.split("-");
            // Min amount.
            long minAmount = StringUtils.str2Long(rangeArr[0], 0L);
            // Max amount.
            long maxAmount = StringUtils.str2Long(rangeArr[1], 0L);
            // Input amount.
            long amount = StringUtils.str2Long(money, 0L);
            // Determine if the input amount is in range. If not in range, show
            // the error.
            if (amount >= minAmount && amount <= maxAmount) {
                return true;
            } else {
                FtnnToast.showToast(context,
                        String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"), amountRange),
                        1000);
            }
        }
        return false;
    }

    @Override
    public boolean validateOrder(Context context, Order order, int payType) {
        PayType type = OrderSession.getPayType(payType);
        if (type == null) {
            return false;
        }

        // Input money.
        long money = StringUtils.str2Long(order.getMoney(), 0L);
        // Amount range from server.
        String amountRange = type.config.amountRange;

        // Split amount range from server to [min, max].
        String[] rangeArr = amountRange.split("-");
        long minMoney = StringUtils.str2Long(rangeArr[0], 0L);
        long maxMoney = StringUtils.str2Long(rangeArr[1], 0L);
        String failedMessage = String.format(FtnnRes.RStringStr("m4399_rec_amount_exceed"), amountRange);

        // Check money if invalid.
        if (money <= 0L || money < minMoney || money > maxMoney) {
            // Amount out of range.
            FtnnToast.showToast(context, failedMessage, 1000);
            return false;
        }

        return true;
    }
}
