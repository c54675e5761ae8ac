/*
 * Keeps a suid value and a per-package used flag in a properties file under the app's private
 * files directory. The constructor loads the file once into memory, getters read only that
 * in-memory copy, and every setter updates it and then rewrites the whole file. If the file cannot
 * be found or created, properties stays null, setters do nothing, and getters return their
 * defaults ("-1" and false). It needs OperateCenter's config to already hold an app context.
 */
package cn.m4399.operate.config;

import android.content.Context;

import cn.m4399.operate.OperateCenter;
import cn.m4399.recharge.utils.common.SystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/*
 * 保存 SUID 及是否使用过 SUID
 */
public class SuidStorage {
	/**
	 * Null only when getSuidFile returned null; a file that exists but fails to load leaves an
	 * empty, non-null set.
	 */
	private Properties properties;
	private File suidFile;
	/**
	 * Key for the used flag, so the flag is recorded per package name.
	 */
	private String pkgName;
	
	/**
	 * getSuidFile runs twice here, once inside loadProperties and once for suidFile; both resolve
	 * the same path.
	 */
	public SuidStorage() {
		loadProperties();
		suidFile = getSuidFile();
		pkgName = SystemUtils.getPkgInfo(
				OperateCenter.getInstance().getConfig().getAppContext()).packageName;
	}
	
	/**
	 * Stored as the text "true" or "false", which isUsedFlag compares against "true".
	 */
	public void setUsedFlag(boolean flag) {
		String status = flag 
				? "true"
				: "false";
		set(pkgName, status);
	}
	
	public void setSuid(String suid) {
		set("suid", suid);
	}
	
	/**
	 * Returns "-1" both when no file was available and when the key has never been written.
	 */
	public String getSuid() {
		if (properties == null) {
			return "-1";
		}
		return properties.getProperty("suid", "-1");
	}
	
	public boolean isUsedFlag() {
		return properties != null 
				? "true".equals(properties.getProperty(pkgName, "false"))
				: false;
	}
	
	/**
	 * An IOException during load is only printed, so properties stays an empty set and later set
	 * calls still write a fresh file.
	 */
	private void loadProperties() {
		File file = getSuidFile();
		if (file != null) {
			properties = new Properties();
			try (FileInputStream fInputStream = new FileInputStream(file)) {
				properties.load(fInputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The value goes into memory before the write, so if the write fails, getters still return the
	 * new value until the next load.
	 */
	private void set(String key, String value) {
		if (properties != null) {
			properties.setProperty(key, value);
			OutputStream out = null;
			try {
				out = new FileOutputStream(suidFile);
				properties.store(out, null);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Resolves filesDir/m4399SDK/.hadUsedSuid, creating the folder and an empty file when absent.
	 * Returns null if getFilesDir is null or the file still does not exist after creation was
	 * attempted.
	 */
	private File getSuidFile() {
		File file = null;
		Context appContext = OperateCenter.getInstance().getConfig().getAppContext();
		File fileDir = appContext.getFilesDir();
		if (fileDir != null) {
			String parentPath = new StringBuilder().append(fileDir.getAbsolutePath()).append(File.separator)
					.append("m4399SDK").toString();
			File ftnnDir = new File(parentPath);
			if (ftnnDir != null && !ftnnDir.exists()) {
				ftnnDir.mkdir();
			}
			file = new File(new StringBuilder().append(parentPath).append(File.separator).append(".hadUsedSuid").toString());
			if (file != null && !file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!file.exists()) {
			    return null;
			}
		}
		return file;
	}
}
