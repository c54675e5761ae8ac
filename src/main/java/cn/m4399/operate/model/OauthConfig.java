package cn.m4399.operate.model;

/**
 * 游戏信息：本地的包信息加上在线配置（见 OnlineConfigLoader）
 */
public class OauthConfig {
    private String name;
    private String pkgName;
    private String version;
    private int versionCode;
    private String gameKey;

    /** 渠道号，也作为设备信息里的 CANAL_IDENTIFIER */
    private String channel = "";
    private String gameUnion;
    private String clientId;
    private String gzClientId;
    private String gzClientKey;

    /** 自动更新（switch_auto_update） */
    private boolean autoUpgrade;
    /** 通过游戏盒授权登录（switch_gamebox_auth_login） */
    private boolean ssoEnabled;
    /** 悬浮球，即游戏助手（switch_pop_window） */
    private boolean popWindowEnabled;
    /** 游戏圈论坛 ID，"-1" 表示没有 */
    private String forumsId = "-1";
    /** 游戏盒里的游戏 ID（game_box_id） */
    private String gameBoxId = "";

    /** 悬浮球菜单开关，1 为显示 */
    private int websiteSwitch;
    private int giftSwitch;
    private int raidersSwitch;
    private int discoverSwitch;

    /** 在线配置里没有这两项，总是启用 */
    private boolean suidEnabled = true;
    private boolean guestSuidEnabled = true;

    public OauthConfig(String name, String pkgName, String version, int versionCode,
            String gameKey) {
        this.name = name;
        this.pkgName = pkgName;
        this.version = version;
        this.versionCode = versionCode;
        this.gameKey = gameKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkgName() {
        return pkgName;
    }

    /** 游戏的 versionName */
    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getGameKey() {
        return gameKey;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    /** 同 {@link #getChannel()} */
    public String getCanalIdentifier() {
        return channel;
    }

    public String getGameUnion() {
        return gameUnion;
    }

    public void setGameUnion(String gameUnion) {
        this.gameUnion = gameUnion;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setGzClientId(String gzClientId) {
        this.gzClientId = gzClientId;
    }

    public void setGzClientKey(String gzClientKey) {
        this.gzClientKey = gzClientKey;
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpgrade = autoUpdate;
    }

    /** 由 {@link #setAutoUpdate(boolean)} 设置 */
    public boolean isAutoUpgradeEnabled() {
        return autoUpgrade;
    }

    public void setGameBoxAuthLogin(boolean gameBoxAuthLogin) {
        this.ssoEnabled = gameBoxAuthLogin;
    }

    /** 由 {@link #setGameBoxAuthLogin(boolean)} 设置 */
    public boolean isSsoEnabled() {
        return ssoEnabled;
    }

    public void setPopWindowEnabled(boolean popWindowEnabled) {
        this.popWindowEnabled = popWindowEnabled;
    }

    /** 由 {@link #setPopWindowEnabled(boolean)} 设置 */
    public boolean isGameAssistantEnabled() {
        return popWindowEnabled;
    }

    /** 同 {@link #isGameAssistantEnabled()} */
    public boolean getAssistantState() {
        return popWindowEnabled;
    }

    public String getForumsId() {
        return forumsId;
    }

    public void setForumsId(String forumsId) {
        this.forumsId = forumsId;
    }

    /** 有游戏圈论坛 ID 时启用游戏圈 */
    public boolean isGameCircleEnabled() {
        return forumsId != null && forumsId.length() > 0 && !"-1".equals(forumsId);
    }

    public void setGameBoxId(String gameBoxId) {
        this.gameBoxId = gameBoxId;
    }

    /** 由 {@link #setGameBoxId(String)} 设置 */
    public String getGameId() {
        return gameBoxId;
    }

    /** 有游戏盒游戏 ID 时为游戏盒游戏 */
    public boolean isGameBoxGame() {
        return gameBoxId != null && gameBoxId.length() > 0 && !"0".equals(gameBoxId)
                && !"-1".equals(gameBoxId);
    }

    /** 同 {@link #isGameBoxGame()} */
    public boolean isGameBoxEnabled() {
        return isGameBoxGame();
    }

    public void setGameDetailSwitch(int gameDetailSwitch) {
        this.websiteSwitch = gameDetailSwitch;
    }

    /** 由 {@link #setGameDetailSwitch(int)} 设置 */
    public int getWebsiteSwitch() {
        return websiteSwitch;
    }

    public void setGameGiftSwitch(int gameGiftSwitch) {
        this.giftSwitch = gameGiftSwitch;
    }

    /** 由 {@link #setGameGiftSwitch(int)} 设置 */
    public int getGiftSwitch() {
        return giftSwitch;
    }

    public void setGameStrategySwitch(int gameStrategySwitch) {
        this.raidersSwitch = gameStrategySwitch;
    }

    /** 由 {@link #setGameStrategySwitch(int)} 设置 */
    public int getRaidersSwitch() {
        return raidersSwitch;
    }

    public void setGamePromoteSwitch(int gamePromoteSwitch) {
        this.discoverSwitch = gamePromoteSwitch;
    }

    /** 由 {@link #setGamePromoteSwitch(int)} 设置 */
    public int getDiscoverSwitch() {
        return discoverSwitch;
    }

    public boolean isSuidEnabled() {
        return suidEnabled;
    }

    public boolean isGuestSuidEnabled() {
        return guestSuidEnabled;
    }

    @Override
    public String toString() {
        return "OauthConfig: {name: " + name + ", pkgName: " + pkgName + ", version: " + version
                + ", versionCode: " + versionCode + ", gameKey: " + gameKey + ", channel: "
                + channel + ", gameUnion: " + gameUnion + ", clientId: " + clientId
                + ", autoUpgrade: " + autoUpgrade + ", sso: " + ssoEnabled + ", popWindow: "
                + popWindowEnabled + ", forumsId: " + forumsId + ", gameBoxId: " + gameBoxId
                + ", switches: [" + websiteSwitch + ", " + giftSwitch + ", " + raidersSwitch
                + ", " + discoverSwitch + "]}";
    }
}
