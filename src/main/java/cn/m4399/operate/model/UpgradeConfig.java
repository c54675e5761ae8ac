package cn.m4399.operate.model;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.config.SessionInfo;
import cn.m4399.operate.util.ApkHelper;

/**
 * 一个可用的新版本，由检测更新接口返回的 result 对象构建：
 *
 * <pre>
 * {
 *     "version":        "1.2.0",      新版本的 versionName
 *     "update_message": "...",        更新说明
 *     "update_time":    "2016-05-01", 发布时间
 *     "compel":         1,            1 为强制更新
 *     "apk_url":        "http://...", 完整包地址
 *     "apk_size":       12345678,     完整包字节数
 *     "apk_md5":        "...",        完整包 MD5（小写十六进制）
 *     "patch_url":      "http://...", 补丁地址，空则下载完整包
 *     "patch_size":     123456,       补丁字节数
 *     "patch_md5":      "..."         补丁 MD5
 * }
 * </pre>
 *
 * 完整包保存为 &lt;storageDir&gt;/&lt;包名&gt;_&lt;version&gt;.apk，补丁保存为同名加 ".patch"。
 */
public class UpgradeConfig {
    private String storageDir;
    private String version;
    private String updateMessage;
    private String updateTime;
    private boolean compel;
    private String fullUrl;
    private long apkBytes;
    private String apkMd5;
    private String patchUrl;
    private long patchBytes;
    private String patchMd5;
    private String apkPath;
    private boolean localSrcAvailable;

    public UpgradeConfig(String storageDir, JSONObject result) {
        this.storageDir = storageDir;
        version = result.optString("version");
        updateMessage = result.optString("update_message");
        updateTime = result.optString("update_time");
        compel = result.optInt("compel") == 1;
        fullUrl = result.optString("apk_url");
        apkBytes = result.optLong("apk_size");
        apkMd5 = result.optString("apk_md5");
        patchUrl = result.optString("patch_url");
        patchBytes = result.optLong("patch_size");
        patchMd5 = result.optString("patch_md5");

        String pkgName = SessionInfo.getInstance().getGameInfo().getPkgName();
        apkPath = storageDir + "/" + pkgName + "_" + version.replaceAll("[^0-9A-Za-z._-]", "_")
                + ".apk";
        refresh();
    }

    /**
     * 重新检查本地是否已有校验通过的完整安装包
     */
    public void refresh() {
        File apk = new File(apkPath);
        if (!apk.isFile()) {
            localSrcAvailable = false;
        } else if (apkMd5.length() == 0) {
            localSrcAvailable = apk.length() == apkBytes;
        } else {
            localSrcAvailable = apkMd5.equalsIgnoreCase(ApkHelper.getFileMd5(apk));
        }
    }

    public boolean isLocalSrcAvailable() {
        return localSrcAvailable;
    }

    /** 同 {@link #isLocalSrcAvailable()} */
    public boolean isApkDownloaded() {
        return localSrcAvailable;
    }

    /** 有补丁时下载补丁 */
    public boolean isPatch() {
        return patchUrl.length() > 0;
    }

    /** 同 {@link #isPatch()} */
    public boolean isIncremental() {
        return isPatch();
    }

    public boolean isCompel() {
        return compel;
    }

    /**
     * @return 下载目标：补丁时为完整包路径加 ".patch"，否则为完整包路径
     */
    public String getApkFilePath() {
        return isPatch() ? apkPath + ".patch" : apkPath;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public String getPatchUrl() {
        return patchUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getPatchMeta() {
        return buildMeta(patchUrl, patchBytes, patchMd5);
    }

    public String getFullMeta() {
        return buildMeta(fullUrl, apkBytes, apkMd5);
    }

    private String buildMeta(String url, long bytes, String md5) {
        JSONObject meta = new JSONObject();
        try {
            meta.put("version", version);
            meta.put("url", url);
            meta.put("size", bytes);
            meta.put("md5", md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meta.toString();
    }

    public String getVersion() {
        return version;
    }

    public String getUpdateMessage() {
        return updateMessage;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    /** 补丁大小，单位 M */
    public String getIncrementalSize() {
        return toMegabytes(patchBytes);
    }

    /** 完整包大小，单位 M */
    public String getApkSize() {
        return toMegabytes(apkBytes);
    }

    public long getApkBytes() {
        return apkBytes;
    }

    private static String toMegabytes(long bytes) {
        // 下载对话框按这个值折算字节数来算进度，不足 0.01M 的文件多留几位小数，免得折成 0
        String format = bytes > 0 && bytes < 1048576 / 100 ? "%.6f" : "%.2f";
        return String.format(Locale.US, format, bytes / 1048576.0);
    }

    @Override
    public String toString() {
        return "UpgradeConfig: {version: " + version + ", compel: " + compel + ", patch: "
                + isPatch() + ", apkSize: " + getApkSize() + ", patchSize: "
                + getIncrementalSize() + ", localSrcAvailable: " + localSrcAvailable
                + ", file: " + getApkFilePath() + "}";
    }
}
