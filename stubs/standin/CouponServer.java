/*
 * Each request body is read as a URL-encoded form and passed to one endpoint. Its JSON is always
 * sent with HTTP 200, refusals included, with the code in the result field. Stamp counts are kept
 * per store and user id, and /use and /use2 share one handler and one set of used ids keyed by
 * store and coupon id.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the coupon service, which can't be had here: a small HttpServer on 127.0.0.1 at
 * the port of the system property "stamp.server", answering the endpoints that WaldNDK's
 * stand-in names. /stamp takes a store's sound code (store-codes.properties) and counts the
 * user's stamps; /use and /use2 let each coupon id be used once. State is kept in memory.
 */
public class CouponServer {

    private final HttpServer server;
    private final Properties storeCodes = new Properties();
    private final Map<String, Integer> stamps = new HashMap<>();
    private final Set<String> usedCoupons = new HashSet<>();

    public CouponServer() throws IOException {
        try (InputStream in = CouponServer.class.getResourceAsStream("store-codes.properties")) {
            storeCodes.load(in);
        }
        int port = URI.create(System.getProperty("stamp.server")).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/stamp", handler(this::stamp));
        server.createContext("/use", handler(this::use));
        server.createContext("/use2", handler(this::use));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject stamp(Map<String, String> form) throws JSONException {
        String store = form.get("store");
        String uid = form.get("uid");
        String code = form.containsKey("tid") ? form.get("tid") : form.get("sound");
        if (uid == null || uid.isEmpty()) {
            return refuse("401", "no user id");
        }
        String codes = storeCodes.getProperty(String.valueOf(store), "");
        if (!Arrays.asList(codes.split(",")).contains(code)) {
            return refuse("404", "unknown stamp code");
        }
        int count = stamps.merge(store + "/" + uid, 1, Integer::sum);
        return new JSONObject().put("result", "200").put("url", "stamp.php?store=" + store + "&stamps=" + count);
    }

    private JSONObject use(Map<String, String> form) throws JSONException {
        String cid = form.get("cid");
        if (cid == null || cid.isEmpty()) {
            return refuse("400", "no coupon id");
        }
        if (!usedCoupons.add(form.get("store") + "/" + cid)) {
            return refuse("409", "coupon already used");
        }
        return new JSONObject().put("result", "200").put("cid", cid);
    }

    private static JSONObject refuse(String result, String message) throws JSONException {
        return new JSONObject().put("result", result).put("result_msg", message);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private interface Endpoint {
        JSONObject answer(Map<String, String> form) throws JSONException;
    }

    private static HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            byte[] body;
            try {
                body = endpoint.answer(form(exchange)).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }
}
