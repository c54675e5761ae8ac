/*
 * Builds the subject from the pay money alone. The money is parsed as an integer, with 0 if it
 * cannot be parsed, then multiplied by the configured currency rate and followed by the currency
 * name.
 */
package cn.m4399.recharge.control.subject;

import cn.m4399.recharge.config.RechargeConfig;
import cn.m4399.recharge.model.Currency;
import cn.m4399.recharge.utils.common.StringUtils;

/** Subject format the coin. Ignore the subject of the order. */
public class CoinSubjectFormatter implements SubjectFormatters.SubjectFormatter {
    @Override
    public String format(String payMoney) {
        int money = StringUtils.str2Int(payMoney, 0);
        Currency currency = RechargeConfig.getInstance().getCurrency();

        return "" + money * currency.getRate() + currency.getName();
    }
}
