package cn.m4399.recharge.model;

import cn.m4399.recharge.config.OrderSession;
import cn.m4399.recharge.utils.common.FtnnRes;
import cn.m4399.recharge.utils.common.StringUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * An icon of the pay grid. The channels of the same rank share one icon.
 */
public class PayIcon {
    public boolean visible = true;
    public String allowMoney; // "a,b,c" or "min-max", of all the channels
    public String iconUrl;
    public String name;
    public String instruction; // Shown when the icon is under maintenance.
    public boolean hideOnFirstLaunch;
    public ArrayList<Integer> payTypes = new ArrayList<Integer>();

    public PayIcon(int type, JSONObject ch) {
        payTypes.add(type);
        allowMoney = ch.optString("sdk_allow_money");
        iconUrl = ch.optString("ico_url");
        name = ch.optString("name");
        hideOnFirstLaunch = ch.optBoolean("hide_on_first_launch", false);
        if (!ch.isNull("shutdown")) {
            instruction = ch.optString("shutdown");
        } else {
            instruction = String.format(FtnnRes.RStringStr("m4399_rec_mt_title"), name);
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Add a channel of the same rank: the icon then also shows for its money.
     * The instruction only shows when all the channels are shut down, so the
     * message of any of them will do.
     */
    public void addChannel(int type, String allowMoney, String shutdownMsg) {
        payTypes.add(type);
        this.allowMoney = mergeAllowMoney(this.allowMoney, allowMoney);
        instruction = shutdownMsg;
    }

    /**
     * Two lists are joined; otherwise the result is the range from the least
     * to the largest amount of both.
     */
    private static String mergeAllowMoney(String a, String b) {
        if (StringUtils.isEmpty(a)) {
            return b;
        } else if (StringUtils.isEmpty(b)) {
            return a;
        } else if (a.indexOf('-') == -1 && b.indexOf('-') == -1) {
            return a + "," + b;
        }

        int min = Integer.MAX_VALUE;
        int max = -1;
        String[] amounts = (a + "," + b).split(",|-");
        for (int i = 0; i < amounts.length; i++) {
            int amount = StringUtils.str2Int(amounts[i], -1);
            if (amount >= 0) {
                min = Math.min(min, amount);
                max = Math.max(max, amount);
            }
        }
        return max < 0 ? a : min + "-" + max;
    }

    /**
     * The icon is under maintenance when none of its channels can be used.
     */
    public boolean isUnderMaintenance() {
        for (Integer type : payTypes) {
            PayType payType = OrderSession.getPayType(type);
            if (payType != null && !payType.isUnderMaintenance()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "PayIcon[name=" + name + ", payTypes=" + payTypes + ", allowMoney=" + allowMoney
                + ", visible=" + visible + "]";
    }
}
