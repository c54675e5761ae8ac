package cn.m4399.recharge.service.smsm;

import android.content.Context;

import cn.m4399.recharge.utils.common.SharedPrefUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * The record of the refund sms: the number the refund notices come from, the
 * target to report them to, the uid of the last player who paid, and the time
 * of the last notice reported.
 */
public class SmsmRecord {
    private static final String KEY_NUMBER = "keynumber";
    private static final String TARGET = "target";
    private static final String LAST_UID = "last_uid";
    private static final String LAST_DATE = "last_date";

    private SharedPrefUtils store;

    public SmsmRecord(Context context) {
        store = new SharedPrefUtils(context, "rec_smsm");
    }

    /**
     * Record the route of the refund sms, given by the pay config.
     * 
     * @param keyNumber the number the refund sms come from
     * @param target where to report the refund sms
     */
    public void setRoute(String keyNumber, String target) {
        store.setProperty(KEY_NUMBER, keyNumber);
        store.setProperty(TARGET, target);
    }

    public String getKeyNumber() {
        return store.getProperty(KEY_NUMBER, "");
    }

    public String getTarget() {
        return store.getProperty(TARGET, "");
    }

    /**
     * Record the uid of the player who paid last.
     */
    public void setLastUid(String uid) {
        store.setProperty(LAST_UID, uid);
    }

    public String getLastUid() {
        return store.getProperty(LAST_UID, "");
    }

    /**
     * @return the time (ms) of the last refund sms reported, 0 if none.
     */
    public long getLastDate() {
        return StringUtils.str2Long(store.getProperty(LAST_DATE), 0L);
    }

    public void setLastDate(long date) {
        store.setProperty(LAST_DATE, String.valueOf(date));
    }
}
