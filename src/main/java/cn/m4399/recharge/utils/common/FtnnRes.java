package cn.m4399.recharge.utils.common;

import android.content.Context;

/**
 * 按名称查找资源：SDK 的资源合并进游戏的包里，所以不能用 R 类，只能在运行时按名称取 id
 */
public class FtnnRes {

	private static Context context;

	public static void init(Context context) {
		FtnnRes.context = context.getApplicationContext();
	}

	/**
	 * @param name 资源名
	 * @param type 资源类型，如 "string"、"layout"
	 * @return 资源 id，找不到时为 0
	 */
	public static int R(String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int RString(String name) {
		return R(name, "string");
	}

	public static String RStringStr(String name) {
		return context.getString(RString(name));
	}

	public static int RId(String name) {
		return R(name, "id");
	}

	public static int RLayout(String name) {
		return R(name, "layout");
	}

	public static int RDrawable(String name) {
		return R(name, "drawable");
	}

	public static int RStyle(String name) {
		return R(name, "style");
	}

	public static int RDimen(String name) {
		return R(name, "dimen");
	}

	public static int dip2px(float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
}
