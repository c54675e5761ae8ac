/*
 * Reads facts about the device and the app through Android system services and the package
 * manager: subscriber and line numbers, network kind, screen metrics, a device identifier, package
 * and application info, manifest metadata, whether READ_SMS is requested, and whether a named
 * package is installed. Most lookups return an empty string, null or false in place of a missing
 * value or a NameNotFoundException, so they do not throw.
 */
package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class SystemUtils {

	protected static final double LEAST_CAPACITY = 1.0;

	/**
     * 获取 获取IMSI运营商
     * @param context 上下文
     * @return IMSI
     */
	public final static String getImsi(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		// A null subscriber id is returned as "" so that callers need no null check.
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}
	
	public final static String getTelNum(Context context) {
		String telNum ="";
		// Any exception from the telephony lookup is swallowed and a null number becomes "", so
		// the result is never null.
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			telNum = telephonyManager.getLine1Number();
		} catch (Exception e) {
		}
		if (telNum == null) {
			telNum = "";
		}
		return telNum;
	}


	/**
	 * 判断网络方式
	 * 
	 * @param context
	 */
	public static String getActiveNetworkType(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return "NO NETWORK";
		}
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info == null) {
			return "NO NETWORK";
		}
		// Mobile and every type other than Wi-Fi are reported as "3G"; "NO NETWORK" means there is
		// no connectivity service or no active network.
		switch (info.getType()) {
		case ConnectivityManager.TYPE_MOBILE:
			return "3G";
		case ConnectivityManager.TYPE_WIFI:
			return "WIFI";
		}
		return "3G";
	}

	/**
     * 获取 View 分辨率
     * 
	 * @param context 上下文
	 * @return DisplayMetrics 分辨率
	 */
	public static DisplayMetrics getResolution(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(dm);
		return dm;
	}
	
	/**
	 *  The best way:
	 *  imei < mac address < android id
	 * 
	 * @param context 上下文
	 * @return 获取唯一设备号技术
	 * 			imei < mac address < android id
	 */
	public static final String getUniqueID(Context context) {
		String ui;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		String androidID = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
		
		// The order of preference is device id, then MAC address, then Android ID, and the ""+
		// concatenation turns a null Android ID into the text "null". The device id is read twice:
		// once for the test and once for the return value.
		ui = ""+androidID;
		if (TextUtils.isEmpty(tm.getDeviceId())){
			if (TextUtils.isEmpty(mac)) {
				ui = ""+androidID;
			} else {
				ui = mac;
		    }
		} else {
			ui = tm.getDeviceId();
		}
		return ui;
	}

	public static final PackageInfo getPkgInfo(Context context) {
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return pkgInfo;
	}

	public static final ApplicationInfo getAppInfo(Context context) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo;
	}
	
	/**
	 * Returns null when the package is not found or the app info or its metadata bundle is
	 * missing; otherwise it returns whatever the bundle holds for key, which can itself be null.
	 */
	public static Object getMetadata(Context context, String key) {
		ApplicationInfo appInfo;
		String pkgName = context.getPackageName();
		Bundle metadata;
		try {
			appInfo = context.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			if (appInfo == null) {
				return null;
			}
			metadata = appInfo.metaData;
			if (metadata == null) {
				return null;
			}
		} catch (NameNotFoundException e) {
			return null;
		}
		return metadata.get(key);
	}
	
	 /**
     *  查看当前的SDK有无读取短信的权限
     * @return true or false
     */
    public static boolean hasReadSmsPermition(Context ctx) {
    	try {
        PackageManager pm = ctx.getPackageManager();
        String pkgName = ctx.getPackageName();
            // Only the permissions declared in the manifest are checked here, not whether they
            // were granted at run time.
            PackageInfo sysInfo = pm.getPackageInfo(pkgName,PackageManager.GET_PERMISSIONS); // 获取本应用申请的权限信息
            String[] permissions = sysInfo.requestedPermissions;
            for (int i = 0; i < permissions.length; i++) {
                if ("android.permission.READ_SMS".equals(permissions[i])) {
                    SdkLog.v("SDK has the permission: "
                            + "android.permission.READ_SMS");
                    return true;
                }
            }
        } catch (NameNotFoundException e) {
        	e.printStackTrace();
        }
    	return false;
    }
    
    public static boolean hasWeixin(Context context) {
    	return checkApkInstalled(context, "com.tencent.mm");
    }
    
    private static boolean checkApkInstalled(Context context, String packageName) {
		// A null or empty name gives false without a lookup, a found entry gives true, and
		// NameNotFoundException is swallowed to give false. GET_UNINSTALLED_PACKAGES also lets the
		// lookup find packages that were removed with their data kept.
		if (packageName != null && !"".equals(packageName)) {
			try {
				ApplicationInfo info = context
						.getPackageManager()
						.getApplicationInfo(packageName,
								PackageManager.GET_UNINSTALLED_PACKAGES);
				return info != null;
			} catch (NameNotFoundException e) {
			}
		}
		return false;
	}

}
