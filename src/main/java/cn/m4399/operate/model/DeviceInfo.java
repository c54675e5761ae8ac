package cn.m4399.operate.model;

/**
 * 设备信息
 */
public class DeviceInfo {
    private String networkType;
    private String id;
    private int width;
    private int height;
    private String model;
    private String modelVersion;
    private String systemVersion;
    private String imsi;
    private String phone;
    /** 游戏中心提供的设备号，未读取前为 null */
    private String udid;

    /**
     * @param networkType   网络类型
     * @param id            设备唯一标识
     * @param width         屏幕宽度（像素）
     * @param height        屏幕高度（像素）
     * @param model         机型
     * @param modelVersion  机型版本
     * @param systemVersion 系统版本
     * @param imsi          IMSI
     * @param phone         本机号码
     */
    public DeviceInfo(String networkType, String id, int width, int height, String model,
            String modelVersion, String systemVersion, String imsi, String phone) {
        this.networkType = networkType;
        this.id = id;
        this.width = width;
        this.height = height;
        this.model = model;
        this.modelVersion = modelVersion;
        this.systemVersion = systemVersion;
        this.imsi = imsi;
        this.phone = phone;
    }

    public static String getPlatformType() {
        return "android";
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getId() {
        return id;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getModel() {
        return model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    @Override
    public String toString() {
        return "DeviceInfo: {id: " + id + ", resolution: " + width + "*" + height + ", model: "
                + model + ", modelVersion: " + modelVersion + ", systemVersion: " + systemVersion
                + ", networkType: " + networkType + ", udid: " + udid + "}";
    }
}
