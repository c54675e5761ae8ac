/*
 * Appends to the order subject the pay money above the order's own money, in currency units. For
 * example, order money 10 and pay money 15 give the subject plus "+", 5 times the rate and the
 * currency name. Pay money of 10 or less returns the subject unchanged.
 */
package cn.m4399.recharge.control.subject;

import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.utils.common.StringUtils;

/** Add to the subject the excess amount, if any, in the currency. */
public class ExcessSubjectFormatter implements SubjectFormatters.SubjectFormatter {
    @Override
    public String format(String payMoney) {
        int pay = StringUtils.str2Int(payMoney, 0);
        int pre = StringUtils.str2Int(Order.getInstance().getMoney(), 0);
        Currency currency = RechargeConfig.getInstance().getCurrency();
        String subject = Order.getInstance().getSubject();

        return pre < pay ? subject + "+" + (pay - pre) * currency.getRate()
                + currency.getName() : subject;
    }
}
