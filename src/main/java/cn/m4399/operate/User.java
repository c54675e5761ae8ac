package cn.m4399.operate;

/**
 * 提供给游戏的用户信息
 */
public class User {
    private String uid;
    private String phone;
    private String name;
    private String nick;
    private String state;

    /**
     * 空用户，登录失败或未登录时返回
     */
    public User() {
        this("", "", "", "", "");
    }

    /**
     * @param uid   用户 ID
     * @param phone 绑定的手机号
     * @param name  用户名
     * @param nick  昵称
     * @param state 登录凭证
     */
    public User(String uid, String phone, String name, String nick, String state) {
        this.uid = uid;
        this.phone = phone;
        this.name = name;
        this.nick = nick;
        this.state = state;
    }

    public String getUid() {
        return uid;
    }

    public String getPhone() {
        return phone;
    }

    public String getName() {
        return name;
    }

    public String getNick() {
        return nick;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "User: {uid: " + uid + ", phone: " + phone + ", name: " + name + ", nick: " + nick
                + "}";
    }
}
