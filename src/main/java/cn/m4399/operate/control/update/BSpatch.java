package cn.m4399.operate.control.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.sigpipe.jbsdiff.Patch;

import cn.m4399.recharge.utils.common.SdkLog;

/**
 * 用 bsdiff 补丁把已安装的 apk 合成新 apk
 */
public class BSpatch {

    /**
     * @param oldApk 已安装的 apk 路径
     * @param patch  补丁路径
     * @param newApk 合成的新 apk 路径
     * @return 成功为 0，失败为 -1
     */
    public int applyPatch(String oldApk, String patch, String newApk) {
        OutputStream out = null;
        try {
            byte[] oldBytes = readFile(oldApk);
            byte[] patchBytes = readFile(patch);
            out = new FileOutputStream(newApk);
            Patch.patch(oldBytes, patchBytes, out);
            return 0;
        } catch (Exception e) {
            SdkLog.wtf("Apply patch failed: %s", e.getMessage());
            return -1;
        } catch (OutOfMemoryError e) {
            // jbsdiff 需要把新旧 apk 和补丁整个读进内存
            SdkLog.wtf("Apply patch failed, out of memory");
            return -1;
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

    private static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) file.length());
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toByteArray();
        } finally {
            in.close();
        }
    }
}
