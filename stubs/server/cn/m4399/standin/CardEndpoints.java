/*
 * Part of the stand-in server (see StandinServer): the pay server's prepaid-card and online-bank
 * channels. A card order (ac=api, pay_type 72-76, 222) carries the card's card_serial and
 * card_password; the card company charges the card at once: a card of `cards` with its password
 * pays the order, any other card fails it, and a card that paid once is refused. A bank order
 * (710) carries the bank_code of a bank of the pay config's list; its answer's `url` is the
 * address of the bank's pay page (bank.html, served here), where the player pays the order.
 */
package cn.m4399.standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import cn.m4399.standin.PayEndpoints.OrderAnswer;
import cn.m4399.standin.PayEndpoints.PayOrder;
import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class CardEndpoints {

    static final String BANK_PAGE = "https://m.paysdk.example/pay/bank.html";

    /** The cards the players bought: serial to password; tests add theirs. */
    public static final Map<String, String> cards = new ConcurrentHashMap<String, String>();
    /** The serials of the cards that paid an order. */
    public static final Set<String> used = ConcurrentHashMap.newKeySet();
    /** The bank chosen for each bank order. */
    static final Map<String, String> banks = new ConcurrentHashMap<String, String>();

    static void register(StandinServer server) {
        OrderAnswer card = new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                String serial = request.param("card_serial");
                if (used.contains(serial)) {
                    PayEndpoints.orders.remove(order.porder);
                    reply.put("stat", "error").put("msg", "该充值卡已使用");
                    return;
                }
                boolean paid = request.param("card_password").equals(cards.get(serial));
                if (paid) {
                    used.add(serial);
                }
                order.state = paid ? 1 : 2;
            }
        };
        for (int payType : new int[] { 72, 73, 74, 75, 76, 222 }) {
            PayEndpoints.ANSWERS.put(payType, card);
        }

        PayEndpoints.ANSWERS.put(710, new OrderAnswer() {
            @Override
            public void fill(Request request, PayOrder order, JSONObject reply) throws Exception {
                String code = request.param("bank_code");
                if (bankName(code) == null) {
                    PayEndpoints.orders.remove(order.porder);
                    reply.put("stat", "error").put("msg", "不支持该银行");
                    return;
                }
                banks.put(order.porder, code);
                reply.put("url", BANK_PAGE + "?porder=" + order.porder);
            }
        });

        server.route("/pay/bank.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                String porder = request.param("porder");
                PayOrder order = PayEndpoints.orders.get(porder);
                if (order == null || order.payType != 710) {
                    return Response.html("<html><body><p>订单不存在</p></body></html>");
                }
                if ("POST".equals(request.method) && order.state == 3) {
                    order.state = 1;
                }
                String body = order.state == 1 ? "<p>支付成功，请返回游戏</p>"
                        : "<form method=\"post\" action=\"bank.html?porder=" + porder + "\">"
                                + "<button type=\"submit\">确认支付</button></form>";
                return Response.html("<html><body><h1>" + bankName(banks.get(porder)) + "</h1><p>订单 " + porder
                        + "，金额 " + order.money + " 元</p>" + body + "</body></html>");
            }
        });
    }

    /** The name of a bank of the pay config's bank list ("code,name|..."), null if none. */
    static String bankName(String code) throws Exception {
        String list = PayEndpoints.payConfig.getJSONObject("pay_channels").getJSONObject("710").getString("bank");
        for (String bank : list.split("\\|")) {
            String[] item = bank.split(",");
            if (item[0].equals(code)) {
                return item[1];
            }
        }
        return null;
    }
}
