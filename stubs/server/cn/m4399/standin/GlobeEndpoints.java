/*
 * Part of the stand-in server (see StandinServer): the floating globe's menu and the user centre.
 * game-getUrl.html hands out the pages of a signed-in player's session (message centre, complaints,
 * bind phone, change password, the daily recommendation), and those pages answer here too; the bind
 * phone page binds the number it is sent. oauth-getInfoByRefresh.html opens a session for a refresh
 * token that the game box got when the player signed in there. sdk_pay_notify.php?ac=amount tells
 * the youbi balance of an account.
 */
package cn.m4399.standin;

import org.json.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import cn.m4399.standin.AccountEndpoints.Account;
import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class GlobeEndpoints {

    static final String PAGES = "http://m.service.example/user/";

    /** The youbi balance of each account, by uid; the pay endpoints may change it. */
    public static final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();
    /** The game box's refresh tokens: token to user name. */
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();

    static void register(StandinServer server) {
        StandinServer.Endpoint getUrl = new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                if (!AccountEndpoints.sessions.containsKey(request.param("state"))) {
                    return Response.json(new JSONObject().put("code", "95").put("message", "登录已失效"));
                }
                String type = request.param("type");
                String page = "gameRecommend".equals(type) ? "http://m.gameapi.example/game/recommend.html"
                        : PAGES + type + ".html?state=" + request.param("state");
                return Response.json(new JSONObject().put("code", "100").put("result", page)
                        .put("backup", page + (page.contains("?") ? "&" : "?") + "backup=1"));
            }
        };
        server.route("m.service.example/openapi/game-getUrl.html", getUrl);
        server.route("m.gameapi.example/openapi/game-getUrl.html", getUrl);

        StandinServer.Endpoint page = new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                String[] session = AccountEndpoints.sessions.get(request.param("state"));
                if (session == null) {
                    return Response.text(new JSONObject().put("error", "invalid_state")
                            .put("error_description", "登录已失效，请重新登录").toString());
                }
                if (request.path.endsWith("bindPhone.html") && !request.param("phone").isEmpty()) {
                    AccountEndpoints.accounts.get(session[0]).bindedphone = request.param("phone");
                }
                String action = request.path + "?state=" + request.param("state") + "&result=success";
                return Response.html("<html><body><form method=\"post\" action=\"" + action + "\">"
                        + "<input name=\"phone\"/><input type=\"submit\"/></form></body></html>");
            }
        };
        for (String type : new String[] { "complaintList", "complaintAdd", "bindPhone", "changePassword" }) {
            server.route("m.service.example/user/" + type + ".html", page);
        }
        server.route("m.gameapi.example/game/recommend.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                return Response.html("<html><body>每日一荐</body></html>");
            }
        });

        server.route("/openapi/oauth-getInfoByRefresh.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                String username = refreshTokens.get(request.param("refresh_token"));
                if (username == null) {
                    return Response.json(new JSONObject().put("code", "101").put("message", "授权已过期，请重新登录"));
                }
                return Response.json(AccountEndpoints.openSession(AccountEndpoints.accounts.get(username)));
            }
        });

        server.route("/pay/sdk_pay_notify.php?ac=amount", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                String uid = request.param("uid");
                for (Account account : AccountEndpoints.accounts.values()) {
                    // the access token, or the pay token of an order (the pay screen asks with it)
                    if (account.uid.equals(uid) && (account.accessToken.equals(request.param("token"))
                            || PayEndpoints.isPayToken(uid, request.param("token")))) {
                        Integer balance = balances.get(uid);
                        return Response.json(new JSONObject().put("stat", "success").put("amount",
                                new JSONObject().put("u_avallable_amount", (balance == null ? 0 : balance) + ".00")));
                    }
                }
                return Response.json(new JSONObject().put("stat", "error").put("msg", "账号验证失败"));
            }
        });
    }

    /**
     * The game box's sign-in: the refresh token it hands to the SDK after switching to this player.
     *
     * @return the token, or null for a wrong password
     */
    public static String gameBoxSignIn(String username, String password) {
        Account account = AccountEndpoints.signIn(username, password);
        if (account == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        refreshTokens.put(token, account.username);
        return token;
    }
}
