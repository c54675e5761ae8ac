/*
 * Provides two standalone utilities: reading a channel name from a marker directory inside an
 * APK's zip entries, and computing a file's MD5 as lowercase hex. The channel lookup returns an
 * empty string when nothing matches or the archive cannot be read. The MD5 helper returns null
 * when the file is missing or reading fails.
 */
package cn.m4399.operate.util;

import cn.m4399.recharge.utils.common.SdkLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkHelper {
    /**
     * Scans the entries in archive order and stops at the first size-zero directory whose name
     * contains the marker path.
     */
    public static String getChannelFromApk(String apkPath) {
        String detected = "";
        SdkLog.d("Start at: " + System.currentTimeMillis());
        try {
            ZipFile zipfile = new ZipFile(apkPath);
            if (zipfile != null) {
                Enumeration<?> entries = zipfile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = (ZipEntry) entries.nextElement();
                    String entryName = entry.getName();
                    if (entry.isDirectory() && entry.getSize() == 0L
                            && entryName.indexOf("assets/m4399") != -1) {
                        // Takes the text after the first '_' in the full entry name up to the last
                        // '/'; an entry assets/<marker>_ch01/ yields "ch01".
                        detected = entryName.substring(entryName.indexOf('_') + 1,
                                entryName.lastIndexOf("/"));
                        break;
                    }
                }
                zipfile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        SdkLog.v("End at: " + System.currentTimeMillis() + ", detect channel name: " + detected);
        return detected;
    }

    /**
     * Streams the file through a DigestInputStream, so the hash is computed without holding the
     * whole file in memory.
     */
    public static String getFileMd5(File file) {
        MessageDigest digest = null;
        DigestInputStream dis = null;
        try {
            if (file != null && file.exists() && file.isFile()) {
                digest = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(new FileInputStream(file),
                        digest);
                byte[] buffer = new byte[1024];
                while (dis.read(buffer) != -1);
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing the digest makes a partial read return null rather than the hash of an
            // incomplete stream.
            digest = null;
        }catch (Exception e) {
            e.printStackTrace();
            digest = null;
        }finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return digestToHex(digest);
    }

    /**
     * Converts each byte through 0xFF & b to its unsigned value; byte -1 becomes "ff", and byte 10
     * becomes "a", which is padded to "0a". A 16-byte MD5 digest therefore gives 32 hex
     * characters.
     */
    private static String digestToHex(MessageDigest digest){
        String md5 = null;
        if (digest != null) {
            byte digest_bytes[] = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest_bytes.length; i++) {
                if (Integer.toHexString(0xFF & digest_bytes[i]).length() == 1) {
                    sb.append("0").append(Integer.toHexString(0xFF & digest_bytes[i]));
                } else {
                    sb.append(Integer.toHexString(0xFF & digest_bytes[i]));
                }
            }
            md5 = sb.toString();
        }
        return md5;
    }
}
