package cn.m4399.recharge.control.subject;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.utils.common.StringUtils;

/** Formatters(factory) of the subject. */
public class SubjectFormatters {
    /** Subject formatter. */
    public interface SubjectFormatter {
        /**
         * Input is the pay money for the coin and excess formatters; PlainSubjectFormatter ignores
         * it.
         */
        String format(String in);
    }

    /**
     * The choice depends on the current order when called, so call again after the order's subject
     * changes.
     */
    public static SubjectFormatter create() {
        // With a subject in the current order, keep it (adding the excess if
        // supported); otherwise format the coin amount.
        if (hasSubject()) {
            return RechargeSettings.getSettings().isSupportExcess()
                    ? new ExcessSubjectFormatter()
                    : new PlainSubjectFormatter();
        } else {
            return new CoinSubjectFormatter();
        }
    }

    private static boolean hasSubject() {
        // Whether the current order carries a non-empty subject.
        return !StringUtils.isEmpty(Order.getInstance().getSubject());
    }
}
