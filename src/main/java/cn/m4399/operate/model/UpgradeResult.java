package cn.m4399.operate.model;

import org.json.JSONObject;

import cn.m4399.operate.UpgradeInfo;

/**
 * 检测更新的结果。检测更新接口的应答：
 *
 * <pre>
 * {
 *     "code":    1,      1 有更新，0 没有更新，其他为出错
 *     "message": "...",  结果说明
 *     "result":  {...}   code 为 1 时的新版本信息，字段见 {@link UpgradeConfig}
 * }
 * </pre>
 */
public class UpgradeResult {
    private int resultCode;
    private String resultMsg;
    private UpgradeConfig upgradeConfig;

    /**
     * 检测失败
     *
     * @param code 状态码
     * @param msg  说明
     */
    public UpgradeResult(int code, String msg) {
        resultCode = code;
        resultMsg = msg;
    }

    /**
     * @param storageDir 存放补丁或安装包的目录
     * @param json       检测更新接口的应答
     */
    public UpgradeResult(String storageDir, JSONObject json) {
        resultCode = json.optInt("code", -1);
        resultMsg = json.optString("message");
        if (resultCode == 1) {
            JSONObject result = json.optJSONObject("result");
            upgradeConfig = new UpgradeConfig(storageDir, result != null ? result
                    : new JSONObject());
        }
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * @return 新版本信息，只在结果码为 1 时有
     */
    public UpgradeConfig getUpgradeConfig() {
        return upgradeConfig;
    }

    public UpgradeInfo getUpgradeInfo() {
        return new UpgradeInfo(resultCode, resultMsg);
    }

    @Override
    public String toString() {
        return "UpgradeResult: {code: " + resultCode + ", msg: " + resultMsg + ", config: "
                + upgradeConfig + "}";
    }
}
