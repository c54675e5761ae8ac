/*
 * Part of the stand-in server (see StandinServer): the pay server's side of the phone-bill channels.
 * It answers their orders (sdk_pay_notify.php?ac=api, through PayEndpoints.ANSWERS): the SMS
 * channels (79 and the config's primary SMS channel 81) get the number and text of the SMS that
 * pays the order; the captcha SMS channel (86) sends the player's phone a captcha (kept in
 * captchas, as the player reads it); the carrier (80) gets its pay page; HPay (116-118) gets
 * HPay's ids. ac=umcode checks the captcha the player typed. refund_sms.php (the pay config's
 * refund_notify_target) keeps the refund SMS the SDK reports. The channel's notice that an order
 * is paid is PayEndpoints.settle().
 */
package cn.m4399.standin;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.m4399.standin.PayEndpoints.OrderAnswer;
import cn.m4399.standin.PayEndpoints.PayOrder;
import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class SmsEndpoints {

    /** The code of the captcha wrong or expired, as the SDK knows it. */
    static final String CAPTCHA_ERROR = "86811323";

    /** The captcha sent by SMS for each order, by order number. */
    public static final Map<String, String> captchas = new ConcurrentHashMap<String, String>();
    /** The refund SMS reported to refund_sms.php, each with its params. */
    public static final List<Map<String, String>> refunds = new CopyOnWriteArrayList<Map<String, String>>();
    private static final Random random = new Random();

    public static void register(StandinServer server) {
        OrderAnswer sms = new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                reply.put("phone_num", "1065" + order.payType + "4399")
                        .put("order_msg", "4399#" + order.porder + "#" + order.money);
            }
        };
        PayEndpoints.ANSWERS.put(79, sms);
        PayEndpoints.ANSWERS.put(81, sms);
        PayEndpoints.ANSWERS.put(86, new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                if (request.param("phone").isEmpty()) {
                    PayEndpoints.orders.remove(order.porder);
                    reply.put("stat", "error").put("msg", "无法获取手机号码").remove("order");
                    return;
                }
                captchas.put(order.porder, String.valueOf(100000 + random.nextInt(900000)));
            }
        });
        PayEndpoints.ANSWERS.put(80, new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                reply.put("url", "http://m.paysdk.example/pay/wo_pay.html?order=" + order.porder);
            }
        });
        OrderAnswer hpay = new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                reply.put("merid", "HP4399").put("appid", "HP4399" + order.payType)
                        .put("payid", order.payType + "_" + order.money).put("codeType", "0");
            }
        };
        PayEndpoints.ANSWERS.put(116, hpay);
        PayEndpoints.ANSWERS.put(117, hpay);
        PayEndpoints.ANSWERS.put(118, hpay);

        server.route(PayEndpoints.NOTIFY + "umcode", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                PayOrder order = PayEndpoints.orders.get(request.param("order"));
                if (order == null || !order.uid.equals(request.param("uid"))
                        || !PayEndpoints.isPayToken(order.uid, request.param("token"))) {
                    return Response.json(PayEndpoints.error("订单不存在"));
                }
                String captcha = captchas.get(order.porder);
                if (captcha == null || !captcha.equals(request.param("code"))) {
                    return Response.json(PayEndpoints.error("验证码错误").put("code", CAPTCHA_ERROR));
                }
                captchas.remove(order.porder);
                return Response.json(new JSONObject().put("stat", "success"));
            }
        });
        server.route("m.paysdk.example/pay/refund_sms.php", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                refunds.add(request.params);
                return Response.json(new JSONObject().put("stat", "success"));
            }
        });
    }
}
