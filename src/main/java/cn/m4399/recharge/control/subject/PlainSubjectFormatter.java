package cn.m4399.recharge.control.subject;

import cn.m4399.recharge.model.Order;

/** Plain format. Just return the subject. */
public class PlainSubjectFormatter implements SubjectFormatters.SubjectFormatter {
    @Override
    public String format(String subject) {
        // The argument is ignored; the subject always comes from the current order.
        return Order.getInstance().getSubject();
    }
}
