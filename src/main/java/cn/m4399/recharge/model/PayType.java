package cn.m4399.recharge.model;

import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import org.json.JSONObject;

/**
 * A pay channel of the pay config (an entry of "pay_channels").
 */
public class PayType {
    public final Config config;

    /** If the channel accepts the money of the current order. */
    public boolean enabled = true;

    private final String allowMoney; // "a,b,c" or "min-max"

    /** The texts and the amounts of a channel. */
    public static class Config {
        public String name;
        public String title;
        public String unit;
        public String amountRange; // "min-max"
        public String amounts; // Amounts to choose, "a,b,c"
        public String instruction; // Why the channel is shut down, null if open.
        public String insTitle;
        public String insContent;
        public String insLabel;
        public String hintSuffix; // Warm tip after a failed sms pay.
        public String servicePhone;
    }

    public PayType(JSONObject json) {
        this.allowMoney = json.optString("sdk_allow_money");

        config = new Config();
        config.name = json.optString("name");
        config.title = config.name;
        config.unit = FtnnRes.RStringStr("m4399_rec_unit_yuan");
        config.amountRange = rangeOf(allowMoney);
        // Amounts to offer; a channel of a range sends them, else its allowed amounts.
        config.amounts = json.optString("amounts", allowMoney.replace('-', ','));
        config.instruction = json.isNull("shutdown") ? null : json.optString("shutdown");
        config.insTitle = json.optString("ins_title");
        config.insContent = json.optString("ins_content");
        config.insLabel = json.optString("ins_label");
        config.hintSuffix = json.optString("hint_suffix");
        config.servicePhone = json.optString("service_phone");
    }

    /**
     * @return the "min-max" range of the allowed money.
     */
    private static String rangeOf(String allowMoney) {
        if (allowMoney.indexOf('-') != -1) {
            return allowMoney;
        }

        int min = Integer.MAX_VALUE;
        int max = 0;
        String[] amounts = allowMoney.split(",");
        for (int i = 0; i < amounts.length; i++) {
            int amount = StringUtils.str2Int(amounts[i], -1);
            if (amount >= 0) {
                min = Math.min(min, amount);
                max = Math.max(max, amount);
            }
        }
        return min <= max ? min + "-" + max : "0-0";
    }

    /** The channel is shut down for maintenance. */
    public boolean isUnderMaintenance() {
        return !StringUtils.isEmpty(config.instruction);
    }

    /** The money is one of the allowed amounts, or in the allowed range. */
    public boolean matchesRule(String money) {
        return StringUtils.match(money, allowMoney);
    }

    /** The money is not over the largest allowed amount. */
    public boolean isBelowMaxLimit(String money) {
        String[] limits = allowMoney.split(",|-");
        int max = -1;
        for (int i = 0; i < limits.length; i++) {
            max = Math.max(max, StringUtils.str2Int(limits[i], -1));
        }
        return StringUtils.str2Int(money, 0) <= max;
    }
}
