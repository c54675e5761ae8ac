/*
 * Part of the stand-in server (see StandinServer): the online config, sign-in, usage data and the
 * complaint centre's news. An account is made the first time a user name signs in with a password, and
 * later sign-ins must give the same password. Each sign-in opens a session (state and code) that
 * oauth.html validates and oauth-out.html ends; complaintNew-newInformation.html tells a signed-in
 * player the newest reply of the complaint centre.
 */
package cn.m4399.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import cn.m4399.standin.StandinServer.Request;
import cn.m4399.standin.StandinServer.Response;

public class AccountEndpoints {

    static final String LOGIN_PAGE = "http://m.sdkapi.example/openapi/authorize.do";

    /** One player's account. */
    public static class Account {
        public String uid;
        public String username;
        public String password;
        public String bindedphone = "";
        public String accessToken = UUID.randomUUID().toString().replace("-", "");

        JSONObject toJson(String state, String code) throws JSONException {
            return new JSONObject().put("uid", uid).put("state", state).put("code", code)
                    .put("username", username).put("nick", username).put("suid", "")
                    .put("bindedphone", bindedphone).put("avatar_middle", "")
                    .put("access_token", accessToken).put("account_type", "4399");
        }
    }

    /** The online config of the game (game-conf.html); tests and the example may change it. */
    public static final JSONObject config = new JSONObject();
    /** Game keys the platform keeps no online config for: game-conf.html answers them without a result. */
    public static final Set<String> unconfigured = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** The actions that collect.html received, in order. */
    public static final List<String> collected = new CopyOnWriteArrayList<String>();

    /** The complaint centre's newest reply to each player: user name to { time, text }; tests may set them. */
    public static final Map<String, String[]> complaintReplies = new ConcurrentHashMap<String, String[]>();

    static final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    /** Open sessions: state to the account and its code. */
    static final Map<String, String[]> sessions = new ConcurrentHashMap<String, String[]>();
    private static final AtomicInteger nextUid = new AtomicInteger(10001);

    static {
        try {
            config.put("operate_config", new JSONObject()
                    .put("game_mt_state", 0).put("game_union", "1").put("game_client_id", "standin")
                    .put("game_name", "示例游戏").put("switch_auto_update", 0)
                    .put("switch_gamebox_auth_login", 1));
            config.put("popwindow_config", new JSONObject()
                    .put("game_forums_id", "-1").put("switch_pop_window", 1)
                    .put("gamestore_download_url", "http://m.gameapi.example/gamestore.html"));
            config.put("heartbeat_time_interval", 20).put("gamewatcher_time_interval", 5);
            config.put("pay_channels", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void register(StandinServer server) {
        server.route("m.gameapi.example/openapi/game-conf.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                JSONObject answer = new JSONObject().put("code", "100");
                if (unconfigured.contains(new JSONObject(request.param("device")).optString("GAME_KEY"))) {
                    return Response.json(answer);
                }
                return Response.json(answer.put("result", config));
            }
        });
        server.route("/openapi/oauth.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                String[] session = sessions.get(request.param("state"));
                if (session != null && session[1].equals(request.param("code"))) {
                    return Response.json(new JSONObject().put("code", 100)
                            .put("result", accounts.get(session[0]).toJson(request.param("state"), session[1])));
                }
                String query = "?usernames=" + request.param("usernames");
                return Response.json(new JSONObject().put("code", 99).put("result", LOGIN_PAGE + query)
                        .put("backup", LOGIN_PAGE + query + "&backup=1"));
            }
        });
        server.route("/openapi/authorize.do", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                return Response.html("<html><body><form action=\"http://m.sdkapi.example/openapi/oauth-callback.html\">"
                        + "<input name=\"username\"/><input name=\"password\" type=\"password\"/>"
                        + "<input type=\"submit\" value=\"登录\"/></form></body></html>");
            }
        });
        server.route("/openapi/oauth-callback.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                // the login page hands document.body.innerHTML to the SDK: the JSON as the page's bare text
                return Response.html(login(request.param("username"), request.param("password")).toString());
            }
        });
        server.route("/openapi/oauth-out.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                if (sessions.remove(request.param("state")) == null) {
                    return Response.json(new JSONObject().put("code", "95").put("result", "false"));
                }
                return Response.json(new JSONObject().put("code", "100").put("result", "true"));
            }
        });
        server.route("/openapi/oauth-migrate.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                for (Account account : accounts.values()) {
                    if (account.accessToken.equals(request.param("accessToken"))) {
                        return Response.json(openSession(account));
                    }
                }
                return Response.json(new JSONObject().put("code", "101"));
            }
        });
        server.route("m.gameapi.example/openapi/complaintNew-newInformation.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                // 59: not signed in, 60: no reply yet, 61: the newest reply and its time
                String[] session = sessions.get(request.param("state"));
                if (session == null) {
                    return Response.json(new JSONObject().put("code", "59"));
                }
                String[] reply = complaintReplies.get(session[0]);
                if (reply == null) {
                    return Response.json(new JSONObject().put("code", "60"));
                }
                return Response.json(new JSONObject().put("code", "61")
                        .put("result", new JSONObject().put("time", reply[0]).put("data", reply[1])));
            }
        });
        server.route("/openapi/collect.html", new StandinServer.Endpoint() {
            @Override
            public Response answer(Request request) throws Exception {
                collected.add(request.param("action"));
                return Response.json(new JSONObject().put("code", "100"));
            }
        });
    }

    /**
     * The answer of the sign-in page's callback: a new session of the account, or the error.
     */
    public static JSONObject login(String username, String password) throws JSONException {
        Account account = signIn(username, password);
        if (account == null) {
            return new JSONObject().put("code", "101").put("error", "invalid_grant")
                    .put("error_description", "用户名或密码错误");
        }
        return openSession(account);
    }

    static JSONObject openSession(Account account) throws JSONException {
        String state = UUID.randomUUID().toString();
        String code = UUID.randomUUID().toString();
        sessions.put(state, new String[] { account.username, code });
        return new JSONObject().put("code", "100").put("result", account.toJson(state, code));
    }

    /**
     * Signs a player in: makes the account on its first sign-in.
     *
     * @return the account, or null for an empty name or password, or a wrong password
     */
    static Account signIn(String username, String password) {
        if (username.isEmpty() || password.isEmpty()) {
            return null;
        }
        Account account = accounts.get(username);
        if (account == null) {
            account = new Account();
            account.uid = String.valueOf(nextUid.getAndIncrement());
            account.username = username;
            account.password = password;
            accounts.put(username, account);
        }
        return account.password.equals(password) ? account : null;
    }
}
