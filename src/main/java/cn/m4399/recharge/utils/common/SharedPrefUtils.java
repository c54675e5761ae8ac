package cn.m4399.recharge.utils.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.m4399.recharge.utils.StringCipher;

import java.util.HashMap;

/**
 * 
 * 对共享参数进行的操作
 * 
 */
public class SharedPrefUtils {

	private SharedPreferences mSharedreferences;

	/**
	 * 构造函数
	 * 
	 * @param context
	 * @param name
	 */
	public SharedPrefUtils(Context context, String name) {
		// MODE_PRIVATE keeps the file readable only by this app's own uid.
		mSharedreferences = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
	}

	/**
	 * 获取SharedPreferences里各参数
	 * 
	 * @param key
	 *            参数名
	 * @return
	 */
	public String getProperty(String key) {
		String value = null;
		// Keys are stored encoded as well, so a lookup has to encode the key the same way
		// setProperty does or it will never find the entry.
		String mKey = StringCipher.encode(key);
		if (mSharedreferences.contains(mKey)) {
			String part = mSharedreferences.getString(mKey, null);
			if (part != null) {
				value = StringCipher.decode(part);
			}
		}

		return value;
	}

	/**
	 * 获取SharedPreferences里各参数
	 * 
	 * @param key
	 *            参数名
	 * @param defaultValue
	 *            默认值
	 * @return
	 */
	public String getProperty(String key, String defaultValue) {

		String value = getProperty(key);
		// Falls back to defaultValue only when the key is absent or its stored value decodes to
		// null.
		return value != null ? value : defaultValue;

	}

	/**
	 * 设置SharedPreferences里各参
	 * 
	 * @param key
	 *            参数名
	 * @param properties
	 *            参数值
	 */
	public void setProperty(String key, String properties) {
		SharedPreferences.Editor editor = mSharedreferences.edit();
		// Both key and value go through StringCipher; plain values written by other code are not
		// readable here.
		editor.putString(StringCipher.encode(key),
				StringCipher.encode(properties));
		// commit() writes synchronously. Each call commits on its own, so setProperties writes
		// once per map entry.
		editor.commit();
	}

	/**
	 * 设置SharedPreferences里各参数
	 * 
	 * @param ps
	 *            多个参数，Map结构。
	 */
	public void setProperties(HashMap<String, String> ps) {
		for (String key : ps.keySet()) {
			setProperty(key, ps.get(key));
		}
	}

	/**
	 * 清除SharedPreferences中的一个参数
	 * 
	 * @param key
	 *            参数名
	 */
	public void clearProperty(String key) {
		// The entry is overwritten, not removed, so contains() still finds this key afterwards.
		setProperty(key, "");
	}
}
