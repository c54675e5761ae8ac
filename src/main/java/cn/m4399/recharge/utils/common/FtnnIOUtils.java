package cn.m4399.recharge.utils.common;

import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件读写工具
 */
public class FtnnIOUtils {

	/**
	 * @return 外部存储已挂载且可写时为 true
	 */
	public static boolean checkExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void writeFile(File file, String content) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			SdkLog.e("Write file error: %s", e.getMessage());
		} finally {
			close(out);
		}
	}

	static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// 忽略
			}
		}
	}
}
