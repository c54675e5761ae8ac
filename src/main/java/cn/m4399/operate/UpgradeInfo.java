package cn.m4399.operate;

/**
 * 检测更新的结果，通过 OnCheckFinishedListener 返回给游戏
 */
public class UpgradeInfo {
    private int resultCode;
    private String resultMsg;

    /**
     * @param resultCode 1 有更新，0 没有更新，其他为检测出错
     * @param resultMsg  结果说明
     */
    public UpgradeInfo(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    /**
     * @return 1 有更新，0 没有更新，其他为检测出错
     */
    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    @Override
    public String toString() {
        return "UpgradeInfo: {resultCode: " + resultCode + ", resultMsg: " + resultMsg + "}";
    }
}
