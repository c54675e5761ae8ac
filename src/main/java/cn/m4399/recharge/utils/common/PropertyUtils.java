package cn.m4399.recharge.utils.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * 保存在应用私有目录下的键值对文件：&lt;filesDir&gt;/group/name
 */
public class PropertyUtils {

	private File file;
	private Properties properties = new Properties();

	public PropertyUtils(Context context, String group, String name) {
		File dir = new File(context.getFilesDir(), group);
		dir.mkdirs();
		file = new File(dir, name);
		if (file.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				properties.load(in);
			} catch (IOException e) {
				SdkLog.e("Load properties error: %s", e.getMessage());
			} finally {
				FtnnIOUtils.close(in);
			}
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			properties.store(out, null);
		} catch (IOException e) {
			SdkLog.e("Store properties error: %s", e.getMessage());
		} finally {
			FtnnIOUtils.close(out);
		}
	}
}
