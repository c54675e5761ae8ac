/*
 * Part of the stand-in server (see StandinServer): the pay server. pay.html gives a signed-in
 * player a pay token for a game order (mark); game-conf.html gives the pay config (the same one
 * is put into the online config, AccountEndpoints.config); sdk_pay_notify.php makes the orders
 * (ac=api, one answer builder per channel in ANSWERS, which the other channels' files add to),
 * exchanges youbi (ac=exchange, lowering GlobeEndpoints.balances), tells an order's state
 * (ac=inquiry), and asks a captcha of a player who made too many unpaid orders (ac=captcha, ac=checkcap).
 * A mark paid once can not be paid again.
 */
package cn.m4399.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class PayEndpoints {

    static final String NOTIFY = "/pay/sdk_pay_notify.php?ac=";
    /** Unpaid orders a player may make in UNUSUAL_MINUTES before a captcha is asked. */
    static final int UNUSUAL_ORDERS = 5;
    static final int UNUSUAL_MINUTES = 10;

    /** Fills the answer of ac=api for one channel; the reply already has stat and order. */
    public interface OrderAnswer {
        void fill(Request request, PayOrder order, JSONObject reply) throws Exception;
    }

    /** An order of the pay server. */
    public static class PayOrder {
        public String porder;
        public int payType;
        public String uid;
        public String mark;
        public String money;
        public long time = System.currentTimeMillis();
        /** 1 paid, 2 failed, 3 waiting for the channel's result. */
        public volatile int state = 3;
    }

    /** The pay config (game-conf.html "result.pay_config"); tests may change it (restore it after). */
    public static final JSONObject payConfig = new JSONObject();
    /** The answers of ac=api by pay_type. */
    public static final Map<Integer, OrderAnswer> ANSWERS = new ConcurrentHashMap<Integer, OrderAnswer>();
    /** The orders by order number. */
    public static final Map<String, PayOrder> orders = new ConcurrentHashMap<String, PayOrder>();

    /** Pay tokens of pay.html: token to {uid, mark}. */
    static final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    /** When each uid last passed a captcha. */
    static final Map<String, Long> captchaPassed = new ConcurrentHashMap<String, Long>();
    /** The text of the last captcha image given. */
    static volatile String captcha = "";
    private static final AtomicInteger nextOrder = new AtomicInteger(1);
    private static final Random random = new Random();

    static {
        try {
            JSONObject channels = new JSONObject()
                    .put("0", channel("游币", 1, 1, "1-50000").put("amounts", "10,20,50,100,200,500"))
                    .put("77", channel("支付宝", 2, 1, "1-50000").put("amounts", "10,20,50,100,200,500"))
                    .put("89", channel("微信支付", 3, 1, "1-50000").put("amounts", "10,20,50,100,200,500"))
                    .put("710", channel("网银", 4, 1, "10-50000").put("amounts", "10,20,50,100,200,500")
                            .put("bank", "ICBC,工商银行|CCB,建设银行|ABC,农业银行"))
                    .put("72", channel("骏网一卡通", 5, 2, "5,10,15,20,30,50,100"))
                    .put("222", channel("盛大卡", 6, 2, "10,30,50,100"))
                    .put("76", channel("Q币卡", 7, 2, "5,10,15,30,60,100,200"))
                    .put("73", channel("移动充值卡", 8, 2, "10,20,30,50,100,300,500"))
                    .put("74", channel("联通充值卡", 8, 2, "20,30,50,100,300,500"))
                    .put("75", channel("电信充值卡", 8, 2, "10,20,30,50,100,300,500"))
                    .put("81", channel("短信支付", 9, 3, "1,2,5,10").put("hint_suffix", "请确认手机话费余额充足"))
                    .put("79", channel("手机短信", 9, 3, "1,2,5,10").put("hint_suffix", "请确认手机话费余额充足"))
                    .put("86", channel("联动短信", 10, 4, "1,2,5,10,20,30").put("hint_suffix", "请确认手机话费余额充足"))
                    .put("80", channel("联通沃支付", 11, 4, "1,2,5,10,20,30"))
                    .put("116", channel("话费支付", 12, 4, "1,2,4,6,8,10")
                            .put("hint_suffix", "请确认手机话费余额充足").put("service_phone", "4008-000-000"))
                    .put("117", channel("话费支付", 12, 4, "15,20,30")
                            .put("hint_suffix", "请确认手机话费余额充足").put("service_phone", "4008-000-000"))
                    .put("118", channel("话费支付", 12, 4, "1,5,10,20,30")
                            .put("hint_suffix", "请确认手机话费余额充足").put("service_phone", "4008-000-000"));
            payConfig.put("version", "1").put("currency_name", "游戏币").put("currency_rate", 10)
                    .put("help_forums_url", "http://m.paysdk.example/help.html")
                    .put("primary_sms", 81).put("pay_order_lifetime", 48)
                    .put("iab_available_version", 2)
                    .put("iab_download_url", "http://m.paysdk.example/iab/m4399SecurityIab.apk")
                    .put("refund_sms_keynumber", "10658000").put("refund_notify_target", "http://m.paysdk.example/pay/refund_sms.php")
                    .put("pay_channels", channels);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        ANSWERS.put(77, new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                String params = "partner=\"2088000000000000\"&seller_id=\"pay@4399.example\"&out_trade_no=\""
                        + order.porder + "\"&subject=\"" + request.param("subject") + "\"&body=\""
                        + request.param("body") + "\"&total_fee=\"" + order.money
                        + "\"&notify_url=\"http://m.paysdk.example/pay/alipay_notify.php\"&service=\"mobile.securitypay.pay\""
                        + "&payment_type=\"1\"&_input_charset=\"utf-8\"";
                reply.put("params", params).put("sign", md5("rsa:" + params));
            }
        });
    }

    static JSONObject channel(String name, int rank, int payType, String allowMoney) throws JSONException {
        return new JSONObject().put("name", name).put("sdk_rank", rank).put("sdk_pay_type", payType)
                .put("sdk_allow_money", allowMoney).put("shutdown", JSONObject.NULL)
                .put("ico_url", "http://m.paysdk.example/ico/" + rank + ".png")
                .put("ins_title", name + "说明").put("ins_content", "使用" + name + "充值，到账后即可在游戏中查收。")
                .put("ins_label", "充值说明");
    }

    static void register(StandinServer server) throws JSONException {
        // the online config carries the same pay config
        for (Iterator<String> keys = payConfig.keys(); keys.hasNext();) {
            String key = keys.next();
            AccountEndpoints.config.put(key, payConfig.get(key));
        }

        server.route("api.paysdk.example/openapi/game-conf.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                if (payConfig.length() == 0) {
                    return Response.json(new JSONObject().put("code", "99").put("message", "该游戏未开通充值"));
                }
                return Response.json(new JSONObject().put("code", "100")
                        .put("result", new JSONObject().put("pay_config", payConfig)));
            }
        });
        server.route("/openapi/pay.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                return Response.json(payToken(request));
            }
        });
        server.route(NOTIFY + "api", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                JSONObject reply = new JSONObject();
                PayOrder order = newOrder(request, reply, "order");
                if (order != null) {
                    OrderAnswer answer = ANSWERS.get(order.payType);
                    if (answer == null) {
                        orders.remove(order.porder);
                        return Response.json(error("该支付方式暂不可用"));
                    }
                    answer.fill(request, order, reply);
                }
                return Response.json(reply);
            }
        });
        server.route(NOTIFY + "exchange", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                JSONObject reply = new JSONObject();
                PayOrder order = newOrder(request, reply, "ordernum");
                if (order != null) {
                    synchronized (GlobeEndpoints.balances) {
                        Integer balance = GlobeEndpoints.balances.get(order.uid);
                        int money = Integer.parseInt(order.money);
                        if (balance == null || money > balance) {
                            order.state = 2;
                            return Response.json(reply.put("order_stat", "2").put("msg", "游币余额不足"));
                        }
                        GlobeEndpoints.balances.put(order.uid, balance - money);
                    }
                    order.state = 1;
                    reply.put("order_stat", "1");
                }
                return Response.json(reply);
            }
        });
        server.route(NOTIFY + "inquiry", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                PayOrder order = orders.get(request.param("porder"));
                if (order == null) {
                    return Response.json(error("订单不存在"));
                }
                return Response.json(new JSONObject().put("stat", "success").put("order", order.porder)
                        .put("order_stat", String.valueOf(order.state)));
            }
        });
        server.route(NOTIFY + "captcha", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                captcha = String.valueOf(1000 + random.nextInt(9000));
                return png(80, 30, captcha);
            }
        });
        // the icons of the pay methods (ico_url)
        for (int rank = 1; rank <= 12; rank++) {
            final String text = String.valueOf(rank);
            server.route("/ico/" + rank + ".png", new StandinServer.Endpoint() {
                @Override
                public Response answer(Request request) throws Exception {
                    return png(48, 48, text);
                }
            });
        }
        server.route(NOTIFY + "checkcap", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                if (captcha.isEmpty() || !captcha.equalsIgnoreCase(request.param("captcha"))) {
                    return Response.json(error("验证码错误"));
                }
                captcha = "";
                captchaPassed.put(request.param("uid"), System.currentTimeMillis());
                return Response.json(new JSONObject().put("stat", "success"));
            }
        });
    }

    /** Marks an order paid (1) or failed (2), as the channel's notice to the pay server does. */
    public static void settle(String porder, int state) {
        orders.get(porder).state = state;
    }

    /** The pay token was given to the uid by pay.html. */
    public static boolean isPayToken(String uid, String token) {
        String[] payToken = tokens.get(token);
        return payToken != null && payToken[0].equals(uid);
    }

    static JSONObject payToken(Request request) throws Exception {
        AccountEndpoints.Account account = account("", request.param("token"));
        String[] session = AccountEndpoints.sessions.get(request.param("state"));
        if (account == null || session == null || !session[0].equals(account.username)) {
            return new JSONObject().put("code", 95).put("message", "登录已失效，请重新登录");
        }
        if (!request.param("sdk_sign").equals(sign(request, "77", request.param("token")))) {
            return new JSONObject().put("code", 84).put("message", "签名错误");
        }
        if (paid(request.param("mark"))) {
            return new JSONObject().put("code", 58).put("message", "该订单已充值成功");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new String[] { account.uid, request.param("mark") });
        return new JSONObject().put("code", 100).put("message", "").put("result", new JSONObject().put("token", token));
    }

    /**
     * Makes an order of the common order params into the reply (its number under the key given),
     * or puts the refusal there.
     *
     * @return the order, or null if refused
     */
    static PayOrder newOrder(Request request, JSONObject reply, String key) throws Exception {
        String[] token = tokens.get(request.param("token"));
        if (token == null || !token[0].equals(request.param("uid")) || !token[1].equals(request.param("mark"))) {
            reply.put("stat", "error").put("msg", "订单已失效，请重新发起充值");
            return null;
        }
        if (!request.param("sdk_sign").equals(sign(request, request.param("pay_type"), request.param("token")))) {
            reply.put("stat", "error").put("msg", "签名错误");
            return null;
        }
        if (paid(request.param("mark"))) {
            reply.put("stat", "mark_repeat").put("msg", "该订单已充值成功");
            return null;
        }
        if (unusual(request.param("uid"))) {
            reply.put("stat", "request_unusual").put("msg", "请输入验证码");
            return null;
        }
        PayOrder order = new PayOrder();
        order.porder = "P" + (20000 + nextOrder.getAndIncrement());
        order.payType = Integer.parseInt(request.param("pay_type"));
        order.uid = request.param("uid");
        order.mark = request.param("mark");
        order.money = request.param("pay_money");
        orders.put(order.porder, order);
        reply.put("stat", "success").put(key, order.porder);
        return order;
    }

    static boolean paid(String mark) {
        for (PayOrder order : orders.values()) {
            if (order.mark.equals(mark) && order.state == 1) {
                return true;
            }
        }
        return false;
    }

    /** Too many unpaid orders of the uid lately, since its last captcha. */
    static boolean unusual(String uid) {
        Long passed = captchaPassed.get(uid);
        long since = Math.max(passed == null ? 0 : passed, System.currentTimeMillis() - UNUSUAL_MINUTES * 60000L);
        int count = 0;
        for (PayOrder order : orders.values()) {
            if (order.uid.equals(uid) && order.state != 1 && order.time >= since) {
                count++;
            }
        }
        return count >= UNUSUAL_ORDERS;
    }

    /** The signed-in account of the uid (any uid if empty) and access token. */
    static AccountEndpoints.Account account(String uid, String accessToken) {
        for (AccountEndpoints.Account account : AccountEndpoints.accounts.values()) {
            if (account.accessToken.equals(accessToken) && (uid.isEmpty() || account.uid.equals(uid))) {
                return account;
            }
        }
        return null;
    }

    /** The request's sdk_sign as the SDK makes it (game union of the online config). */
    static String sign(Request request, String payType, String token) throws Exception {
        String unionPart = AccountEndpoints.config.getJSONObject("operate_config").getString("game_union");
        String uid = request.param("uid");
        String uname = request.param("uname");
        if (uid.isEmpty()) {
            AccountEndpoints.Account account = account("", token);
            uid = account.uid;
            uname = account.username;
        }
        String text = unionPart + payType + request.param("pay_money") + request.param("mark") + uid
                + URLEncoder.encode(uname, "UTF-8") + token;
        return md5(Base64.getUrlEncoder().encodeToString(text.getBytes("UTF-8"))).substring(8, 24);
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A picture of the text, as image/png. */
    static Response png(int width, int height, String text) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.drawString(text, 8, height / 2 + 5);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        Response response = new Response();
        response.type = "image/png";
        response.body = png.toByteArray();
        return response;
    }

    static JSONObject error(String msg) throws JSONException {
        return new JSONObject().put("stat", "error").put("msg", msg);
    }
}
