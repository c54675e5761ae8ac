package cn.m4399.recharge.utils.common;

import android.util.Log;

/**
 * SDK 的日志，可整体开关
 */
public class SdkLog {

	private static final String TAG = "m4399SDK";
	private static boolean logEnabled = true;

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void v(Object msg, Object... args) {
		if (logEnabled) {
			Log.v(TAG, format(msg, args));
		}
	}

	public static void d(Object msg, Object... args) {
		if (logEnabled) {
			Log.d(TAG, format(msg, args));
		}
	}

	public static void i(Object msg, Object... args) {
		if (logEnabled) {
			Log.i(TAG, format(msg, args));
		}
	}

	public static void e(Object msg, Object... args) {
		if (logEnabled) {
			Log.e(TAG, format(msg, args));
		}
	}

	public static void wtf(Object msg, Object... args) {
		if (logEnabled) {
			Log.wtf(TAG, format(msg, args));
		}
	}

	private static String format(Object msg, Object... args) {
		return args.length == 0 ? String.valueOf(msg) : String.format(String.valueOf(msg), args);
	}
}
