package cn.m4399.recharge.control.validate;

import android.content.Context;

import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.model.Order;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.ui.widget.FtnnToast;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

/** Validate the serial and password of a card order. */
public class CardValidator implements PayValidator {
    /** Rows of {pay type, serial length, password length}. */
    public static final int[][] SERIAL_RULES = {
            {
                    72, 16, 16
            }, {
                    73, 17, 18
            }, {
                    74, 15, 19
            }, {
                    75, 19, 18
            }, {
                    222, 16, 16
            }
    };

    @Override
    public boolean validateAmount(Context context, String amountRange, String money) {
        // Card payments skip the amount check; any money passes.
        return true;
    }

    @Override
    public boolean validateOrder(Context context, Order order, int payType) {
        // A null order shows a generic error toast.
        if (order == null) {
            FtnnToast.showToast(context, FtnnRes.RStringStr("m4399_rec_error_order"),
                    2000);
            return false;
        }

        // Both the serial and password should not be empty. Otherwise, show
        // the error message.
        String serial = order.getSerial();
        String password = order.getPassword();
        if (StringUtils.isEmpty(serial) || StringUtils.isEmpty(password)) {
            FtnnToast.showToast(context, FtnnRes.RStringStr("m4399_rec_empty_serial_passwd"),
                    2000);
            return false;
        }

        // No pay type supported. Won't show the error message.
        PayType paytype = OrderSession.getPayType(payType);
        // An unknown pay type fails without a message.
        if (paytype == null) {
            return false;
        }

        // Determine if the input serial and password are available. If not
        // available, show the error message.
        for (int i = 0; i < SERIAL_RULES.length; i++) {
            if (SERIAL_RULES[i][0] == payType) {
                int serialLength = SERIAL_RULES[i][1];
                int passwordLength = SERIAL_RULES[i][2];
                // Example: type 73 needs a 17-character serial and an 18-character password.
                if (serialLength != serial.length()) {
                    // Both messages receive the channel name and both lengths, so the format
                    // string can show the full rule.
                    FtnnToast.showToast(context,
                            String.format(FtnnRes.RStringStr("m4399_rec_error_serial"),
                                    paytype.config.name, serialLength, passwordLength),
                            2000);
                    return false;
                }
                if (passwordLength != password.length()) {
                    FtnnToast.showToast(context,
                            String.format(FtnnRes.RStringStr("m4399_rec_error_psword"),
                                    paytype.config.name, serialLength, passwordLength),
                            2000);
                    return false;
                }
                break;
            }
        }
        return true;
    }
}
