/*
 * Stand-in for the game platform's servers that the SDK talks to (the code's *.example hosts),
 * which are not rebuilt. stubs/hosts points those hosts at this machine; this server answers on
 * 127.0.0.1:80 and, for the https hosts, on 127.0.0.1:443 with the key in stubs/standin.p12.
 * Each endpoint answers with what the code reads, computed from the request; the endpoints of
 * each area are registered by their own class (see start()). Tests and the example start it
 * in-process.
 */
package cn.m4399.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandinServer {

    /** One endpoint: answers a request. */
    public interface Endpoint {
        Response answer(Request request) throws Exception;
    }

    /** A request: its host, path and the query and form parameters together. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public Map<String, String> params = new HashMap<String, String>();
        public Map<String, String> headers = new HashMap<String, String>();

        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    /** An answer: a body of text, or a file (sent with Range support). */
    public static class Response {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        File file;

        public static Response json(Object json) {
            return text(String.valueOf(json));
        }

        public static Response text(String text) {
            Response r = new Response();
            try {
                r.body = text.getBytes("UTF-8");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return r;
        }

        public static Response html(String html) {
            Response r = text(html);
            r.type = "text/html; charset=utf-8";
            return r;
        }

        public static Response file(File file) {
            Response r = new Response();
            r.type = "application/octet-stream";
            r.file = file;
            return r;
        }

        public static Response status(int status) {
            Response r = text("");
            r.status = status;
            return r;
        }
    }

    private static StandinServer instance;

    /** Routes by "host/path" or "/path" for every host, each first with the request's "?ac=" action. */
    private final Map<String, Endpoint> routes = new ConcurrentHashMap<String, Endpoint>();
    /** "host/path" of each request that came over plain http, for tests that check a job uses https. */
    private final Set<String> plain = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private HttpServer http;
    private HttpsServer https;

    /** Starts the server once for this process, with the endpoints of every area. */
    public static synchronized StandinServer start() throws Exception {
        if (instance == null) {
            instance = new StandinServer();
            AccountEndpoints.register(instance);
            UpdateEndpoints.register(instance);
            PayEndpoints.register(instance);
            GlobeEndpoints.register(instance);
            SmsEndpoints.register(instance);
            CardEndpoints.register(instance);
            IabEndpoints.register(instance);
            instance.listen();
        }
        return instance;
    }

    public static StandinServer get() {
        return instance;
    }

    /** Whether any request to "host/path" came over plain http. */
    public boolean servedPlain(String hostPath) {
        return plain.contains(hostPath);
    }

    /** Registers an endpoint for one host ("host/path") or for every host ("/path"), "?ac=action" after. */
    public void route(String key, Endpoint endpoint) {
        routes.put(key, endpoint);
    }

    private void listen() throws Exception {
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
        try {
            keys.load(in, "standin".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "" : host.replaceAll(":\\d+$", "");
        request.path = exchange.getRequestURI().getPath();
        for (String name : exchange.getRequestHeaders().keySet()) {
            request.headers.put(name.toLowerCase(), exchange.getRequestHeaders().getFirst(name));
        }
        if (!(exchange instanceof HttpsExchange)) {
            plain.add(request.host + request.path);
        }
        parse(exchange.getRequestURI().getRawQuery(), request.params);
        parse(new String(readAll(exchange.getRequestBody()), "UTF-8"), request.params);

        String ac = request.params.containsKey("ac") ? "?ac=" + request.params.get("ac") : "";
        Endpoint endpoint = null;
        for (String key : new String[] { request.host + request.path + ac, request.path + ac,
                request.host + request.path, request.path }) {
            if (endpoint == null) {
                endpoint = routes.get(key);
            }
        }
        Response response;
        try {
            response = endpoint == null ? Response.status(404) : endpoint.answer(request);
        } catch (Exception e) {
            e.printStackTrace();
            response = Response.status(500);
        }
        send(exchange, request, response);
    }

    private static void send(HttpExchange exchange, Request request, Response response) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", response.type);
        boolean head = "HEAD".equals(request.method);
        if (response.file == null) {
            exchange.sendResponseHeaders(response.status, head || response.body.length == 0 ? -1 : response.body.length);
            if (!head && response.body.length > 0) {
                exchange.getResponseBody().write(response.body);
            }
            exchange.close();
            return;
        }
        long length = response.file.length();
        long start = 0;
        String range = request.headers.get("range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String first = range.substring(6, range.indexOf('-'));
            start = first.isEmpty() ? 0 : Long.parseLong(first);
            if (start >= length) {
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, head ? -1 : length - start);
        if (!head) {
            RandomAccessFile in = new RandomAccessFile(response.file, "r");
            try {
                in.seek(start);
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        exchange.close();
    }

    private static void parse(String encoded, Map<String, String> into) throws IOException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
