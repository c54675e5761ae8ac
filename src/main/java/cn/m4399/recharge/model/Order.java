package cn.m4399.recharge.model;

import android.util.Base64;

import cn.m4399.recharge.RechargeSettings;
import cn.m4399.recharge.utils.common.SdkLog;
import cn.m4399.recharge.utils.common.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * The recharging order. The current one holds the params given by the game;
 * each pay page works on a copy, where the money, card and bank can change.
 */
public class Order {
    private static Order instance;

    private String uid;
    private String uname;
    private String token;
    private String server;
    private String mark;
    private String subject;
    private String money; // The pay money, "je" of the game.
    private int leastCharge; // The money the game asked for.

    private String serial;
    private String password;
    private String bankCode;

    public static Order getInstance() {
        if (instance == null) {
            instance = new Order();
        }
        return instance;
    }

    public void setParams(HashMap<String, String> params) {
        uid = params.get("uid");
        uname = params.get("uname");
        token = params.get("token");
        server = params.get("server");
        mark = params.get("mark");
        subject = params.get("subject");
        money = params.get("je");
        leastCharge = StringUtils.str2Int(money, 0);

        serial = null;
        password = null;
        bankCode = null;
    }

    public Order copy() {
        Order order = new Order();
        order.uid = uid;
        order.uname = uname;
        order.token = token;
        order.server = server;
        order.mark = mark;
        order.subject = subject;
        order.money = money;
        order.leastCharge = leastCharge;
        order.serial = serial;
        order.password = password;
        order.bankCode = bankCode;
        return order;
    }

    public String getUid() {
        return uid;
    }

    public String getUname() {
        return uname;
    }

    public String getToken() {
        return token;
    }

    public String getServer() {
        return server;
    }

    public String getMark() {
        return mark;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The account the money goes to, shown on the pay pages. */
    public String getRoleInfo() {
        return uname;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public int getIntMoney() {
        return StringUtils.str2Int(money, 0);
    }

    /**
     * @return the money the game asked for; with a subject, less can not be
     *         paid.
     */
    public int getLeastCharge() {
        return leastCharge;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * Sign the order for the pay type, the same way as the order of the pay
     * token is signed: the md5 of the base64 of game union, pay type, money,
     * mark, uid, uname and token, its middle 16 chars.
     */
    public String encode(String payType) {
        String name = uname;
        try {
            name = URLEncoder.encode(uname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            SdkLog.wtf("URLEncode error: %s", e.getMessage());
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(RechargeSettings.getSettings().getGameUnion())
                .append(payType)
                .append(money)
                .append(mark)
                .append(uid)
                .append(name)
                .append(token);

        String base64Str = Base64.encodeToString(buffer.toString().getBytes(),
                Base64.NO_WRAP | Base64.URL_SAFE);
        return StringUtils.strToMd5(base64Str).substring(8, 24);
    }

    /**
     * @return a record of this order for the history, waiting for its result.
     */
    public OrderRecord toRecord(String payType, String porder) {
        return new OrderRecord(porder, StringUtils.str2Int(payType, -1), money, subject,
                System.currentTimeMillis(), OrderRecord.State.PENDING);
    }
}
