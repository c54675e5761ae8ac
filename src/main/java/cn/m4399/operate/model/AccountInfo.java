package cn.m4399.operate.model;

import org.json.JSONObject;

import cn.m4399.operate.User;

/**
 * 当前用户的帐号信息
 */
public class AccountInfo {
    private String state;
    private String code;
    private String name;
    private String nick;
    private String uid;
    private String suid;
    private String bindedPhone;
    private String server;
    private String roleName;
    private String accessToken;
    private String accountType;
    private String avatar;

    public AccountInfo(String state, String code, String name, String nick, String uid,
            String suid, String bindedPhone, String server, String roleName, String accessToken,
            String accountType) {
        this.state = state;
        this.code = code;
        this.name = name;
        this.nick = nick;
        this.uid = uid;
        this.suid = suid;
        this.bindedPhone = bindedPhone;
        this.server = server;
        this.roleName = roleName;
        this.accessToken = accessToken;
        this.accountType = accountType;
        this.avatar = "";
    }

    /**
     * 从登录接口返回的 result 对象解析帐号信息
     *
     * @param result 登录结果，字段同 oauth 接口：uid, state, code, nick, suid, bindedphone,
     *               username, avatar_middle, access_token, account_type
     * @param server 当前服务区
     */
    public AccountInfo(JSONObject result, String server) {
        this(optString(result, "state"), optString(result, "code"),
                optString(result, "username"), optString(result, "nick"),
                optString(result, "uid"), optString(result, "suid"),
                optString(result, "bindedphone"), server, "",
                optString(result, "access_token"), optString(result, "account_type"));
        this.avatar = optString(result, "avatar_middle");
        if (accountType.length() == 0) {
            accountType = "4399";
        }
    }

    private static String optString(JSONObject json, String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        return json.optString(key);
    }

    public AccountInfo copy() {
        AccountInfo info = new AccountInfo(state, code, name, nick, uid, suid, bindedPhone,
                server, roleName, accessToken, accountType);
        info.avatar = avatar;
        return info;
    }

    public User toUser() {
        return new User(uid, bindedPhone, name, nick, state);
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getSuid() {
        return suid;
    }

    public void setSuid(String suid) {
        this.suid = suid;
    }

    public String getBindedPhone() {
        return bindedPhone;
    }

    public void setBindedPhone(String bindedPhone) {
        this.bindedPhone = bindedPhone;
    }

    /** 同 {@link #getBindedPhone()} */
    public String getPhone() {
        return bindedPhone;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** 同 {@link #getAccessToken()} */
    public String getToken() {
        return accessToken;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /** 头像地址，由 {@link #setAvatar(String)} 设置 */
    public String getAvatarUrl() {
        return avatar;
    }

    @Override
    public String toString() {
        // state、code、access_token 是登录凭证，不输出
        return "AccountInfo: {uid: " + uid + ", name: " + name + ", nick: " + nick + ", suid: "
                + suid + ", server: " + server + ", accountType: " + accountType + "}";
    }
}
