/*
 * Every request is answered in handle: /files/ paths skip all checks, other calls need a known
 * app_key, /offer/page skips the signature check, and route dispatches on path and method. Query
 * and body parameters merge into one map, with body values winning on the same key. Both balances
 * and completed are read and changed only while holding the lock on balances.
 */
package offerserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the offer server: a real HTTP server on this machine (port 8081, where the SDK
 * reaches any host it is pointed at) serving the apps and offers of stubs/offer-data.json and the
 * files of stubs/files. Coin balances and completed offers are kept in memory, per app and device.
 */
public class OfferServer implements HttpHandler {

    public static final int PORT = 8081;

    private static final List<String> EVENTS = Arrays.asList("download", "install", "launch", "register");

    private static OfferServer instance;

    private final JSONObject data;
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Set<String> completed = new HashSet<String>();
    private final List<Map<String, String>> checks = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private OfferServer(JSONObject data) {
        this.data = data;
    }

    /**
     * Starts the server once per JVM, reading the data file then.
     */
    public static synchronized OfferServer start() throws IOException, JSONException {
        if (instance == null) {
            String json = new String(Files.readAllBytes(new File("stubs/offer-data.json").toPath()), StandardCharsets.UTF_8);
            OfferServer server = new OfferServer(new JSONObject(json));
            HttpServer http = HttpServer.create(new InetSocketAddress(PORT), 0);
            http.createContext("/", server);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "offer-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            instance = server;
        }
        return instance;
    }

    /**
     * The parameters of each /offer/check received, oldest first.
     */
    public List<Map<String, String>> checks() {
        return checks;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

            JSONObject app = findApp(params.get("app_key"));
            if (app == null) {
                reply(ex, 403, error("Unknown app"));
            } else if ("/offer/page".equals(path)) {
                byte[] page = pageHtml(app).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
            } else if (!signatureMatches(ex.getRequestMethod(), path, params, app.getString("secret"))) {
                reply(ex, 403, error("Bad signature"));
            } else {
                route(ex, path, params, app);
            }
        } catch (Exception e) {
            reply(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> params, JSONObject app) throws Exception {
        String method = ex.getRequestMethod();
        // Balances are kept per app key, device_id and device_uuid together; a missing parameter
        // becomes the text null in the key.
        String device = app.getString("key") + "|" + params.get("device_id") + "|" + params.get("device_uuid");
        if ("/offer/info".equals(path) && "GET".equals(method)) {
            JSONObject info = new JSONObject();
            info.put("bonus_method", app.optString("bonus_method"));
            info.put("coins_label", app.optString("coins_label"));
            info.put("day_limit", app.optInt("day_limit"));
            reply(ex, 200, info.toString());
        } else if ("/offer/offers".equals(path) && "GET".equals(method)) {
            JSONArray offers = new JSONArray();
            JSONArray all = data.getJSONArray("offers");
            for (int i = 0; i < all.length(); i++) {
                JSONObject offer = new JSONObject(all.getJSONObject(i).toString());
                offer.put("url", absolute(ex, offer.getString("url")));
                offer.put("icon", absolute(ex, offer.optString("icon")));
                offers.put(offer);
            }
            reply(ex, 200, offers.toString());
        } else if ("/offer/coins".equals(path) && "GET".equals(method)) {
            reply(ex, 200, coins(balance(device)));
        } else if ("/offer/coins".equals(path) && "POST".equals(method)) {
            // A negative count spends coins; if the balance would drop below zero the call fails
            // with 400 and the balance is left unchanged.
            int count = Integer.parseInt(params.get("count"));
            synchronized (balances) {
                int balance = balance(device) + count;
                if (balance < 0) {
                    reply(ex, 400, error("Not enough coins: " + balance(device)));
                    return;
                }
                balances.put(device, balance);
                reply(ex, 200, coins(balance));
            }
        } else if ("/offer/check".equals(path) && "POST".equals(method)) {
            checks.add(params);
            reply(ex, 200, check(device, params));
        } else {
            reply(ex, 404, error("No such call: " + method + " " + path));
        }
    }

    /**
     * An offer is complete once an event reaches its complete_event; its bonus is credited once.
     */
    private String check(String device, Map<String, String> params) throws JSONException {
        JSONObject offer = findOffer(params.get("offer_id"));
        JSONObject result = new JSONObject();
        if (offer == null) {
            return result.put("complete", false).toString();
        }
        synchronized (balances) {
            String key = device + "|" + offer.getString("uuid");
            if (completed.contains(key)) {
                result.put("already_complete", true);
            } else if (EVENTS.indexOf(params.get("event")) >= EVENTS.indexOf(offer.getString("complete_event"))) {
                completed.add(key);
                balances.put(device, balance(device) + offer.getInt("bonus"));
                result.put("complete", true);
                result.put("bonus", offer.getInt("bonus"));
            } else {
                result.put("complete", false);
            }
        }
        return result.toString();
    }

    /**
     * The signature is the lowercase hex MD5 of the method, the path, each other parameter as
     * key=value sorted case-insensitively with no separators, then the app secret. For example,
     * GET /offer/coins with a=1 and B=2 hashes GET/offer/coinsa=1B=2 followed by the secret.
     */
    private boolean signatureMatches(String method, String path, Map<String, String> params, String secret) throws Exception {
        Map<String, String> signed = new HashMap<String, String>(params);
        String sig = signed.remove("sig");
        List<String> keys = new ArrayList<String>(signed.keySet());
        Collections.sort(keys, String.CASE_INSENSITIVE_ORDER);
        StringBuilder sb = new StringBuilder(method).append(path);
        for (String key : keys) {
            sb.append(key).append('=').append(signed.get(key));
        }
        sb.append(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString().equals(sig);
    }

    private String pageHtml(JSONObject app) throws JSONException {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Offers</title>\n<script>\n"
                + "function wioffer_response(tag, code, data) {\n"
                + "  if (tag != 'offers' || code != 200) return;\n"
                + "  var list = document.getElementById('offers');\n"
                + "  list.innerHTML = '';\n"
                + "  data.forEach(function (o) {\n"
                + "    var item = document.createElement('li');\n"
                + "    item.textContent = o.name + ' +' + o.bonus + ' ';\n"
                + "    var button = document.createElement('button');\n"
                + "    button.textContent = o.complete ? 'Done' : 'Get';\n"
                + "    button.disabled = o.complete;\n"
                + "    button.onclick = function () {\n"
                + "      wioffer.click_offer(o.uuid, o.name, o.url, o.type, o.complete_event, o.bonus, o.package_name);\n"
                + "    };\n"
                + "    item.appendChild(button);\n"
                + "    list.appendChild(item);\n"
                + "  });\n"
                + "}\n</script></head>\n"
                + "<body onload=\"wioffer.offers()\"><h3>" + app.optString("coins_label") + "</h3><ul id=\"offers\"></ul></body></html>\n";
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        File file = new File("stubs/files", name);
        if (name.contains("/") || !file.isFile()) {
            reply(ex, 404, error("No such file: " + name));
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(zipped);
            gz.write(body);
            gz.close();
            body = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    private int balance(String device) {
        Integer balance = balances.get(device);
        return balance == null ? 0 : balance;
    }

    private static String coins(int balance) throws JSONException {
        return new JSONObject().put("coins", balance).toString();
    }

    private static String error(String msg) {
        try {
            return new JSONObject().put("msg", msg).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    private static String absolute(HttpExchange ex, String path) {
        return path.startsWith("/") ? "http://" + ex.getRequestHeaders().getFirst("Host") + path : path;
    }

    private JSONObject findApp(String key) throws JSONException {
        return find(data.getJSONArray("apps"), "key", key);
    }

    private JSONObject findOffer(String uuid) throws JSONException {
        return find(data.getJSONArray("offers"), "uuid", uuid);
    }

    private static JSONObject find(JSONArray array, String field, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(field).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }
}
