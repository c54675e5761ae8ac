/*
 * Keeps the recharge history in a property store named rec_config/history: the launch count, the
 * recharge count, the last recharge type and the last phone number. Each value is saved as a
 * string and parsed back with a default. init, which AppEnv.init calls, must run before any getter
 * or setter, since each of them goes through the store. The pay-finished flag lives in memory
 * only.
 */
package cn.m4399.recharge.config;

import android.content.Context;

import cn.m4399.recharge.utils.common.PropertyUtils;
import cn.m4399.recharge.utils.common.StringUtils;

/**
 * 记录充值记录的工具类
 * 
 * 
 */
public class LaunchHistory {

	private static PropertyUtils store;
	private static boolean payFinished = false;

	public static void init(Context context) {
		store = new PropertyUtils(context, "rec_config", "history");
	}

	public static void setPayFinished(boolean payFinished) {
		LaunchHistory.payFinished = payFinished;
	}

	public static boolean isPayFinished() {
		return payFinished;
	}

	/**
	 * 判断是否第一次初始化
	 * 
	 * @return
	 */
	public static boolean isFirstLaunch() {
		// Reports a first launch when there is no stored value or the count is exactly 1. After
		// one increaseLaunchCount the value is "1" and this still returns true; after a second it
		// is "2" and it returns false.
		String v = getProperty("launch", null);
		return v == null || StringUtils.str2Int(v, 0) == 1;
	}

	/**
	 * 启动的次数
	 */
	public static void increaseLaunchCount() {
		String old = getProperty("launch", "0");
		String newV = String.valueOf(StringUtils.str2Int(old, 0) + 1);
		setProperty("launch", newV);
	}

	/**
	 * 充值次数增加
	 */
	public static void increaseTimes() {
		setProperty("times", String.valueOf(getTimes() + 1));
	}

	/**
	 * 获取充值的次数
	 * 
	 * @return
	 */
	public static int getTimes() {
		String v = getProperty("times", null);
		return v != null ? StringUtils.str2Int(v, 0) : 0;
	}

	/**
	 * 记录最后一次充值类型
	 * 
	 * @param type
	 */
	public static void setType(int type) {
		setProperty("type", String.valueOf(type));
	}

	/**
	 * 上一次充值的类型
	 * 
	 * @return
	 */
	public static int getType() {
		String v = getProperty("type", null);
		return v != null ? StringUtils.str2Int(v, 68) : 68;
	}

	/**
	 * 上一次充值的电话号码
	 * 
	 * @param phone
	 */
	public static void setPhone(String phone) {
		// String.valueOf(null) stores the text "null", which getPhone then returns as it is.
		setProperty("phone", String.valueOf(phone));
	}

	/**
	 * 获取上一次充值使用的电话号码
	 * 
	 * @return
	 */
	public static String getPhone() {
		String phone = getProperty("phone", "");
		return phone == null ? "" : phone;
	}

	private static String getProperty(String key, String defVal) {
		return store.getProperty(key, defVal);
	}

	private static void setProperty(String key, String val) {
		store.setProperty(key, val);
	}
}
