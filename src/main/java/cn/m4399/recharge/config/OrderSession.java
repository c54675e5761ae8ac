package cn.m4399.recharge.config;

import android.util.SparseArray;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.model.PayType;
import cn.m4399.recharge.utils.common.SdkLog;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The pay channels of the pay config, keyed by channel id.
 */
public class OrderSession {

    private static SparseArray<PayType> payTypes = new SparseArray<PayType>();

    /**
     * Replace the channels with those of the pay config.
     *
     * @param pay_channels the "pay_channels" of the pay config
     * @return false if a channel can not be parsed
     */
    public boolean parseChannels(JSONObject pay_channels) {
        SparseArray<PayType> parsed = new SparseArray<PayType>();
        try {
            Iterator<String> keys = pay_channels.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                parsed.put(Integer.parseInt(key), new PayType(pay_channels.getJSONObject(key)));
            }
        } catch (Exception e) {
            SdkLog.e("Parse pay channels error: " + e.getMessage());
            return false;
        }

        payTypes = parsed;
        return true;
    }

    /**
     * @return the channel, or null if it is not in the pay config.
     */
    public static PayType getPayType(int id) {
        return payTypes.get(id);
    }

    /**
     * Enable the channels which accept the money.
     */
    public static void prepare(String money) {
        boolean supportExcess = RechargeSettings.getSettings().isSupportExcess();
        for (int i = 0; i < payTypes.size(); i++) {
            PayType payType = payTypes.valueAt(i);
            payType.enabled = supportExcess ? payType.isBelowMaxLimit(money)
                    : payType.matchesRule(money);
        }
    }
}
