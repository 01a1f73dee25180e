/*
 * Sends the SDK's offer and coin requests to the offer server and hands each outcome to the event
 * system. Static endpoint fields, chosen once at class load and changeable through
 * configureEndpoints, hold the base URL that every request starts from. A call such as fetchOffers
 * builds key/value pairs and hands them to sendRequestAsync, which runs sendRequest on a new
 * thread. sendRequest builds a signed GET/DELETE query string or a signed POST/PUT form body,
 * executes it on a fresh client, and reads the body as a string. It then passes that string and a
 * Request record to ResponseParser and afterwards to EventDispatcher, on failure as well.
 */
package com.wiyun.offer;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wiyun.offer.util.CacheKeys;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.Request;
import com.wiyun.offer.event.ResponseParser;
import com.wiyun.offer.http.GzipResponseEntity;
import com.wiyun.offer.ssl.SslSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class OfferHttpClient {
    /**
     * Read once at class load from the system property "wioffer.host"; configureEndpoints picks
     * its endpoint layout from this value.
     */
    static String baseHost = System.getProperty("wioffer.host", "offers.example");
    /**
     * Prefix of every request URL, read by buildBaseUrl at call time, so a later
     * configureEndpoints call changes where subsequent requests go.
     */
    static String httpsBaseUrl;
    static String httpBaseUrl;
    static String domain;
    static String httpPort;
    static String httpsPort;

    static {
        configureEndpoints(false);
    }

    /**
     * True for the sandbox layout of the default host, and also for any custom wioffer.host whose
     * name contains "sandbox", since the custom branch uses the host as the domain unchanged.
     */
    public static boolean isSandbox() {
        return domain.indexOf("sandbox") != -1;
    }

    static void configureEndpoints(boolean sandbox) {
        final String httpProt = "http";
        final String httpsProt = "https";

        if (baseHost.equals("offers.example")) {
            if (sandbox) {
                httpPort = "80";
                httpsPort = "443";
                domain = "d.sandbox." + baseHost;
                httpsBaseUrl = httpsProt + "://" + domain + ":" + httpsPort;
                httpBaseUrl = httpProt + "://" + domain + ":" + httpPort;
            }
            else {
                httpPort = "80";
                httpsPort = "443";
                domain = "d." + baseHost;
                httpsBaseUrl = httpsProt + "://" + domain + ":" + httpsPort;
                httpBaseUrl = httpProt + "://" + domain + ":" + httpPort;
            }
        }
        else if (baseHost.equals("offers-staging.example")) {
            httpPort = "80";
            httpsPort = "80";
            domain = "d." + baseHost;
            httpsBaseUrl = httpProt + "://" + domain + ":" + httpsPort;
            httpBaseUrl = httpProt + "://" + domain + ":" + httpPort;
        }
        else {
            httpPort = "8081";
            httpsPort = "8081";
            domain = baseHost;
            httpsBaseUrl = "http://" + domain + ":" + httpsPort;
            httpBaseUrl = "http://" + domain + ":" + httpPort;
        }
    }

    /**
     * Builds a new client for each request; sendRequest shuts its connection manager down
     * afterwards, so no connections are reused between calls.
     */
    static DefaultHttpClient createHttpClient() {
        final boolean connectedToWifi = NetworkInfo.isWifiConnected();

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // If the SslSocketFactory constructor throws, the exception is swallowed and no "https"
        // scheme is registered, so an https URL then fails inside execute and is reported as a
        // failed request.
        try {
            final SslSocketFactory sf = new SslSocketFactory();
            schemeRegistry.register(new Scheme("https", sf, 443));
        } catch (Exception e) {}

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpClientParams.setCookiePolicy(params, CookiePolicy.BROWSER_COMPATIBILITY);
        // Timeouts are in milliseconds: 30 s for connecting and reading on wifi, 90 s on other
        // networks.
        HttpConnectionParams.setConnectionTimeout(params, connectedToWifi ? 30000 : 90000);
        HttpConnectionParams.setSoTimeout(params, connectedToWifi ? 30000 : 90000);

        ClientConnectionManager conn =
            new ThreadSafeClientConnManager(params, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(conn, params);
        // Installs the interceptor that unwraps gzip bodies before readEntity sees them.
        client.addResponseInterceptor(responseInterceptor);

        // route through the network's proxy when not on wifi
        if (!connectedToWifi && NetworkInfo.hasProxy()) {
            HttpHost proxy = NetworkInfo.getProxyHost();
            if (proxy != null) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }

        return client;
    }

    /**
     * Buffers the whole body 2048 bytes at a time and decodes it as UTF-8; any failure while
     * reading gives "" rather than an exception, so callers cannot tell an empty body from a read
     * error.
     */
    static String readEntity(HttpEntity entity) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int len = -1;
            InputStream is = entity.getContent();
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

            return ImageUtil.fromUtf8(os.toByteArray());
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Writes the first URL parameter with a '?' separator; an empty or null value becomes "key=".
     * URLEncoder turns "a b" into "a+b".
     */
    static void appendQueryParam(StringBuilder url, String key, String value) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(value)) {
            value = "";
        }

        url.append('?');
        url.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
    }

    /**
     * Same encoding as appendQueryParam but with '&', used for every parameter after the first.
     */
    static void appendFormParam(StringBuilder url, String key, String value) throws UnsupportedEncodingException {
        if (TextUtils.isEmpty(value)) {
            value = "";
        }

        url.append('&');
        url.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String buildBaseUrl(String path) {
        StringBuilder url = new StringBuilder(httpsBaseUrl);
        url.append(path);
        return url.toString();
    }

    static String buildSignedUrl(String path, String method, String... kv) throws UnsupportedEncodingException {
        StringBuilder url = new StringBuilder(buildBaseUrl(path));
        final String country = Locale.getDefault().getCountry();
        if ("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
            Map<String, String> params = new HashMap<String, String> ();

            // kv must hold key, value pairs. An odd length makes kv[i + 1] run past the end, and
            // sendRequest reports the exception as a failed request. Pairs with empty values are
            // left out.
            for (int i = 0, len = kv.length; i < len; i += 2) {
                if (!TextUtils.isEmpty(kv[i + 1])) {
                    params.put(kv[i], kv[i + 1]);
                }
            }

            // Device and app fields are put after the caller's pairs, so a caller key with the
            // same name is replaced.
            params.put("app_key", AppConfig.getAppKey());
            params.put("device_id", DeviceInfo.getDeviceId());
            params.put("device_uuid", DeviceInfo.getDeviceUuid());
            if (!TextUtils.isEmpty(country)) {
                params.put("country", country);
            }
            params.put("o", DeviceInfo.isEmulator() ? "Android Emulator" : "Android");
            params.put("v", Build.VERSION.RELEASE);
            params.put("b", Build.BRAND);
            params.put("m", Build.MODEL);
            params.put("c", DeviceInfo.getCarrierCode());
            params.put("cn", DeviceInfo.getCarrierName());
            params.put("mn", DeviceInfo.getMobileNetworkName());
            params.put("cv", "1.3");
            params.put("lat", String.valueOf(DeviceInfo.getLatitude()));
            params.put("lon", String.valueOf(DeviceInfo.getLongitude()));

            // Must run after every field is in the map, since the signature covers all keys
            // present; the "sig" it adds is not part of its own hash.
            signParams(params, method, path);

            // The first entry gets '?' and the rest '&'. HashMap order is arbitrary, but the
            // server can rebuild the signature from the sorted keys.
            boolean isFirst = true;
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (isFirst) {
                    appendQueryParam(url, entry.getKey(), entry.getValue());
                    isFirst = false;
                }
                else {
                    appendFormParam(url, entry.getKey(), entry.getValue());
                }
            }
        }

        return url.toString();
    }

    /**
     * Accept-Language carries only the language code, e.g. "en", and is left out when the locale
     * has none.
     */
    static void addDefaultHeaders(HttpUriRequest req) {
        final String language = Locale.getDefault().getLanguage();

        if (!TextUtils.isEmpty(language)) {
            req.setHeader("Accept-Language", language);
        }

        req.setHeader("Accept-Encoding", "gzip,deflate");
    }

    /**
     * The method must be GET, DELETE, POST or PUT in any letter case. Any other method leaves req
     * null, addDefaultHeaders throws, and sendRequest reports a failed request.
     */
    private static HttpUriRequest buildRequest(String path, String method, String... kv) throws UnsupportedEncodingException {
        HttpUriRequest req = null;
        final String country = Locale.getDefault().getCountry();
        String url = buildSignedUrl(path, method, kv);

        if ("GET".equalsIgnoreCase(method) || "DELETE".equalsIgnoreCase(method)) {
            if ("GET".equalsIgnoreCase(method)) {
                req = new HttpGet(url);
            }
            else if ("DELETE".equalsIgnoreCase(method)) {
                req = new HttpDelete(url);
            }
        }
        else {
            // For POST and PUT the same device fields go into a form body instead of the URL.
            List<NameValuePair> params = new ArrayList<NameValuePair> ();

            for (int i = 0, len = kv.length; i < len; i += 2) {
                if (!TextUtils.isEmpty(kv[i + 1])) {
                    params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
                }
            }

            params.add(new BasicNameValuePair("app_key", AppConfig.getAppKey()));
            params.add(new BasicNameValuePair("device_id", DeviceInfo.getDeviceId()));
            params.add(new BasicNameValuePair("device_uuid", DeviceInfo.getDeviceUuid()));
            if (!TextUtils.isEmpty(country)) {
                params.add(new BasicNameValuePair("country", country));
            }
            params.add(new BasicNameValuePair("o", DeviceInfo.isEmulator() ? "Android Emulator" : "Android"));
            params.add(new BasicNameValuePair("v", Build.VERSION.RELEASE));
            params.add(new BasicNameValuePair("b", DeviceInfo.getBrand()));
            params.add(new BasicNameValuePair("m", DeviceInfo.getModel()));
            params.add(new BasicNameValuePair("c", DeviceInfo.getCarrierCode()));
            params.add(new BasicNameValuePair("cn", DeviceInfo.getCarrierName()));
            params.add(new BasicNameValuePair("mn", DeviceInfo.getMobileNetworkName()));
            params.add(new BasicNameValuePair("cv", "1.3"));
            params.add(new BasicNameValuePair("lat", String.valueOf(DeviceInfo.getLatitude())));
            params.add(new BasicNameValuePair("lon", String.valueOf(DeviceInfo.getLongitude())));

            // Sorts this list in place, so the body is sent in sorted order with "sig" appended as
            // the last pair.
            signParams(params, method, path);

            if ("POST".equalsIgnoreCase(method)) {
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                req = post;
            }
            else if ("PUT".equalsIgnoreCase(method)) {
                HttpPut put = new HttpPut(url);
                put.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                req = put;
            }
        }

        addDefaultHeaders(req);

        return req;
    }

    /**
     * Every outcome yields a Request carrying the event code and the original kv. Network errors
     * and any other exception give statusCode 500 with failed set and a null response string. A
     * server reply keeps its real status, even an error one, with failed unset.
     */
    static void sendRequest(final String path, final String method, final int event, final String... kv) {
        DefaultHttpClient client = null;
        String response = null;
        Request req = null;

        try {
            client = createHttpClient();
            HttpResponse resp = client.execute(buildRequest(path, method, kv));

            int statusCode = resp.getStatusLine().getStatusCode();
            response = readEntity(resp.getEntity());

            req = new Request();
            req.statusCode = statusCode;
            req.action = event;
            req.params = kv;
        }
        catch (SocketException ex) {
            // network error, reported as a failed request
            req = new Request();
            req.action = event;
            req.statusCode = 500;
            req.failed = true;
            req.params = kv;
        }
        catch (SocketTimeoutException ex) {
            // network error, reported as a failed request
            req = new Request();
            req.action = event;
            req.statusCode = 500;
            req.failed = true;
            req.params = kv;
        }
        catch (UnknownHostException ex) {
            // network error, reported as a failed request
            req = new Request();
            req.action = event;
            req.statusCode = 500;
            req.failed = true;
            req.params = kv;
        }
        catch (Exception ex) {
            req = new Request();
            req.action = event;
            req.statusCode = 500;
            req.failed = true;
            req.params = kv;
        }
        finally {
            if (client != null) {
                // Runs on every path so each per-request connection manager is released even when
                // execute or reading throws.
                client.getConnectionManager().shutdown();
            }
        }

        // Parsing comes before dispatch so listeners receive the Request after ResponseParser has
        // processed it.
        ResponseParser.handleResponse(response, req);
        EventDispatcher.getInstance().dispatch(req);
    }

    /**
     * Takes the event code first, unlike sendRequest. Each call starts its own low-priority
     * thread, so concurrent requests complete in no guaranteed order.
     */
    static void sendRequestAsync(final int event, final String path, final String method, final String... kv) {
        Thread t = new Thread() {
            @Override
            public void run() {
                sendRequest(path, method, event, kv);
            }
        };
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("WiOffer HTTP thread");
        t.start();
    }

    /**
     * The string to hash is method, path, then key=value for each key in natural String order with
     * no separator, then the secret key. With two keys "a"="1" and "b"="2" it starts
     * "GET/offer/infoa=1b=2". The hash bytes are written as lowercase hex under "sig".
     */
    static void signParams(Map<String, String> params, String method, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(path);
        List<String> keys = new ArrayList<String>(params.keySet());
        Collections.sort(keys);
        for (String key : keys) {
            String value = params.get(key);
            sb.append(key).append('=').append(value);
        }
        sb.append(AppConfig.getSecretKey());

        byte[] sig = CacheKeys.hashBytes(ImageUtil.toUtf8Bytes(sb.toString()));

        sb.setLength(0);
        for (int i = 0; i < sig.length; i++) {
            // Masking with 0xFF turns a signed byte such as -1 into 255, giving "ff" rather than
            // "ffffffff"; %02x pads 10 to "0a".
            sb.append(String.format("%02x", 0xFF & sig[i]));
        }

        params.put("sig", sb.toString());
    }

    /**
     * Same signature scheme as the map version, except names are compared ignoring case, and the
     * caller's list is reordered.
     */
    static void signParams(List<NameValuePair> params, String method, String path) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(path);
        Collections.sort(params, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair o1, NameValuePair o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        for (NameValuePair nvp : params) {
            String value = nvp.getValue();
            sb.append(nvp.getName()).append('=').append(value);
        }
        sb.append(AppConfig.getSecretKey());

        byte[] sig = CacheKeys.hashBytes(ImageUtil.toUtf8Bytes(sb.toString()));

        sb.setLength(0);
        for (int i = 0; i < sig.length; i++) {
            sb.append(String.format("%02x", 0xFF & sig[i]));
        }

        params.add(new BasicNameValuePair("sig", sb.toString()));
    }

    static void reportOfferCheck(String offerId, String event) {
        final String wgId = WiOffer.isWiGameMode() ? WiOffer.getWiGameId() : "";
        Map<String, String> extraInfos = WiOffer.getExtraInfos();
        // Four fixed pairs plus one per extra entry, two slots each: with two extra entries the
        // array has (4 + 2) * 2 = 12 slots, all filled.
        String[] kvs = new String[(4 + (extraInfos == null ? 0 : extraInfos.size())) * 2];
        int i = 0;
        kvs[i++] = "offer_id"; kvs[i++] = offerId;
        kvs[i++] = "event"; kvs[i++] = event;
        // Outside WiGame mode wgId is "", and buildRequest drops empty values, so wg_user_id is
        // then not sent at all.
        kvs[i++] = "wg_user_id"; kvs[i++] = wgId;
        kvs[i++] = "channel"; kvs[i++] = WiOffer.getChannel();
        if (extraInfos != null) {
            for (Map.Entry<String, String> entry : extraInfos.entrySet()) {
                // Extra keys get an "ex_" prefix, so "level" is sent as "ex_level".
                kvs[i++] = "ex_" + entry.getKey();
                kvs[i++] = entry.getValue();
            }
        }
        OfferHttpClient.sendRequestAsync(
                0x0002,
                "/offer/check",
                "POST",
                kvs);
    }

    static void fetchOfferInfo(String appKey) {
        // Sent as GET, so every parameter is carried in the signed query string and the request
        // has no body.
        sendRequestAsync(0x0006, "/offer/info", "GET", "app_key", appKey);
    }

    static void fetchCoins() {
        sendRequestAsync(0x0003, "/offer/coins", "GET", "app_key", AppConfig.getAppKey());
    }

    static void spendCoins(int count) {
        // Spending sends the count negated to the same endpoint used for adding: spendCoins(5)
        // sends count "-5", and spendCoins(-5) would send "5".
        sendRequestAsync(0x0004, "/offer/coins", "POST", "count", String.valueOf(-count));
    }

    static void addCoins(int count) {
        sendRequestAsync(0x0005, "/offer/coins", "POST", "count", String.valueOf(count));
    }

    static void fetchOffers(String tag) {
        // An empty tag or channel is dropped from the query rather than sent empty.
        sendRequestAsync(0x0001, "/offer/offers", "GET", "tag", tag, "channel", WiOffer.getChannel());
    }

    private static HttpResponseInterceptor responseInterceptor = new HttpResponseInterceptor() {

        // Only the gzip coding is unwrapped; the first "gzip" element found wraps the entity once
        // and returns, and other codings leave the entity unchanged.
        public void process(HttpResponse response, HttpContext context)
            throws HttpException, IOException {
            HttpEntity entity = response.getEntity();
            Header ceheader = entity.getContentEncoding();
            if (ceheader != null) {
                HeaderElement[] codecs = ceheader.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        response.setEntity(
                            new GzipResponseEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    };

    /**
     * Logs under tag "OfferSdk" and then throws, so a call to it never returns normally.
     */
    protected static void logAndThrow(final String errorMsg) {
        Log.e("OfferSdk", errorMsg);
        throw new IllegalArgumentException(errorMsg);
    }
}
