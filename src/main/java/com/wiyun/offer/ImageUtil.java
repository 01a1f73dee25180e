/*
 * Static helpers used across the offer SDK: storage-state checks, UTF-8 and hex conversion,
 * lenient number parsing, file and HTTP body I/O, a cipher-plus-Base64 string codec, offer-list
 * JSON parsing and Apache HTTP client setup. Most helpers swallow failures and return a fallback
 * such as an empty array, 0, null or false instead of throwing, so callers must check results.
 * encrypt and decrypt share deriveKey, so text only round-trips when both sides pass the same
 * salt. createHttpClient reads the Wi-Fi and proxy state held by NetworkInfo, so its proxy choice
 * depends on whether NetworkInfo.init has run.
 */
package com.wiyun.offer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.wiyun.offer.util.Base64;
import com.wiyun.offer.util.CacheKeys;
import com.wiyun.offer.model.Offer2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageUtil {

    /**
     * Used for both the connect timeout and the socket read timeout in createHttpClient: 10 000
     * ms.
     */
    private static int timeoutMs = 10 * 1000;

    public static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isExternalStorageShared() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_SHARED.equals(state);
    }

    /**
     * Returns the lowercase hex of the CacheKeys hash of s; null input gives the four-character
     * text null rather than throwing.
     */
    public static String hexDigest(final String s) {
        if (s == null) {
            return "null";
        }
        final byte[] digest = CacheKeys.hashString(s);
        return toHex(digest);
    }

    /**
     * Indexed by a 4-bit value from 0 to 15 in toHex.
     */
    private static char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7',
    	'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    
    public static byte[] toUtf8Bytes(final String s) {
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // DataOutputStream.writeUTF writes a 2-byte length prefix before the encoded bytes, so
            // the prefix is copied off; for example "ab" is written as 00 02 61 62 and 61 62 is
            // returned.
            try {
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                final DataOutputStream dos = new DataOutputStream(bos);
                dos.writeUTF(s);
                final byte[] jdata = bos.toByteArray();
                bos.close();
                dos.close();

                final byte[] buff = new byte[jdata.length - 2];
                System.arraycopy(jdata, 2, buff, 0, buff.length);
                return buff;
            } catch (final IOException ex) {
                return new byte[0];
            }
        }
    }

    public static String fromUtf8(final byte[] s) {
        if (s == null) {
            return "";
        }
        return fromUtf8(s, 0, s.length);
    }

    /**
     * An unsupported-encoding failure maps to an empty string rather than an exception.
     */
    public static String fromUtf8(final byte[] s, final int offset, final int len) {
        if (s == null) {
            return "";
        }
        try {
            return new String(s, offset, len, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String toHex(final byte b[]) {
        return toHex(b, 0, b.length);
    }

    public static String toHex(final byte b[], final int offset, final int len) {
        if (b == null) {
            return "null";
        }
        // end is clamped to the array length, so an oversize len stops at the last byte. Each byte
        // becomes two characters, high nibble first, so 0xA5 gives "a5".
        int end = offset + len;
        if (end > b.length) {
            end = b.length;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = offset; i < end; ++i) {
            sb.append(HEX_DIGITS[(b[i] & 0xF0) >>> 4]).append(
                    HEX_DIGITS[b[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Converts dp to pixels using the display density; before WiOffer has a context it returns dp
     * unchanged.
     */
    public static float dpToPx(final float dp) {
        final Context context = WiOffer.getContext();
        if (context == null) {
            return dp;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int parseIntOrDefault(final int radix, final String s, final int defValue) {
        int value = defValue;
        if (s != null) {
            try {
                // The text is parsed as a long and then narrowed to int, so values past int range
                // wrap instead of failing: "ffffffff" in radix 16 gives -1. Blank or malformed
                // text leaves defValue.
                value = (int) Long.parseLong(s.trim(), radix);
            } catch (final NumberFormatException e) {
                // do nothing
            }
        }
        return value;
    }

    public static int parseInt(final int radix, final String s) {
        return parseIntOrDefault(radix, s, 0);
    }
    
    public static long parseLong(final String s) {
        long value = 0;
        if (s != null) {
            try {
                value = Long.parseLong(s.trim());
            } catch (final NumberFormatException e) {
                // do nothing
            }
        }
        return value;
    }

    public static int parseDecimalInt(final String s) {
        return parseInt(10, s);
    }

    /**
     * Reads the whole file into memory in 1 KB chunks; any failure, including a missing file,
     * yields null rather than a partial array.
     */
    public static byte[] readFileBytes(final File file) {
        byte[] bytes = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            final byte[] buf = new byte[1024];
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            int i = 0;
            // The first pass writes zero bytes because i starts at 0; after that each chunk is
            // written before the next read, and the loop ends when read returns -1.
            while (i != -1) {
                out.write(buf, 0, i);
                i = in.read(buf);
            }
            bytes = out.toByteArray();
            out.flush();
            out.close();
        } catch (final Throwable e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }
        return bytes;
    }

    /**
     * Encodes s as UTF-8, enciphers it with the key from deriveKey(key) and returns the Base64
     * form as bytes. A null s returns an empty array, and a null cipher is replaced by a fresh
     * TeaCipher.
     */
    public static byte[] encrypt(TeaCipher tc, final String s, final String key) {
        if (s == null) {
            return new byte[0];
        }
        if (tc == null) {
            tc = new TeaCipher();
        }

        final byte[] skey = deriveKey(key);
        final byte[] ss = toUtf8Bytes(s);

        final byte[] encrypted = tc.encrypt(ss, skey);

        return Base64.encode(encrypted);
    }

    /**
     * Reverses encrypt: it Base64-decodes, deciphers with the same derived key and reads the
     * result as UTF-8. It returns null for empty input, a null cipher result or any exception, so
     * a wrong salt or corrupted text shows up only as null.
     */
    public static String decrypt(TeaCipher tc, final String crypt, final String key) {
        if (TextUtils.isEmpty(crypt)) {
            return null;
        }
        if (tc == null) {
            tc = new TeaCipher();
        }
        try {
            final byte[] skey = deriveKey(key);

            final byte[] s = Base64.decode(toUtf8Bytes(crypt));
            final byte[] cds = tc.decrypt(s, skey);
            if (cds == null) {
                return null;
            }
            return fromUtf8(cds);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Derives the cipher key from the package name and the given salt.
     */
    private static byte[] deriveKey(final String salt) {
        // Scramble the package name bytes, hash them, then mix in the hashed salt
        byte[] key = toUtf8Bytes("com.wiyun.offer");
        for (int i = 0; i < key.length; ++i) {
            key[i] += (byte) (2010 % (i + 6));
            increment(1001 + key[i] ^ 0x21);
            key[i] ^= (byte) (111 + i);
            increment(key[0] + key[i] ^ 0x2c);
            key[i] += (byte) (449 % (i + 6));
        }

        // After hashing, key takes the hash length. The later reverse-order XOR uses skey[last -
        // i], which relies on both CacheKeys.hashBytes results having equal length.
        key = CacheKeys.hashBytes(key);

        final byte[] ssalt = toUtf8Bytes(salt);
        // x is never negative, so x % key.length is always a valid index.
        final int x = Math.abs(key[0] - key[4]);
        increment(x ^ key[x % key.length]);

        final byte[] skey = CacheKeys.hashBytes(ssalt);
        for (int i = 0; i < key.length; ++i) {
            key[i] ^= skey[key.length - 1 - i];
        }

        return key;
    }

    // Callers discard the result.
    private static int increment(final int n) {
        return n + 1;
    }

    /**
     * Returns the text after the last dot of the final path segment, or "" if there is none. For
     * "img/a.png": slash is 3, filename is "/a.png" and dot is 2, so slicing path from 3+2+1 gives
     * "png". dot is relative to filename, which is why slash is added back when slicing path.
     */
    public static final String getFileExtension(final String path) {
        int slash = 0;
        final int lastSeparator = path.lastIndexOf(File.separatorChar);
        if (lastSeparator != -1) {
            slash = lastSeparator;
        }
        final String filename = path.substring(slash);
        final int dot = filename.lastIndexOf('.');
        String ext = "";
        if (dot != -1 && dot != 0) {
            ext = path.substring(slash + dot + 1);
        }
        return ext;
    }

    /**
     * Accepts either an object holding an "items" array or a bare top-level array. Entries that
     * Offer2.parse turns into null are skipped, and a missing "items" key gives an empty list. An
     * element that is not an object makes getJSONObject throw.
     */
    public static List<Offer2> parseOffers(final String body) throws JSONException {
        final JSONObject
                json = toJsonObject(body);
        final JSONArray offerArray = json.optJSONArray("items");
        final List<Offer2> offers = new ArrayList<Offer2>();
        if (offerArray != null) {
            for (int i = 0, c = offerArray.length(); i < c; ++i) {
                final JSONObject dict = offerArray.getJSONObject(i);
                final Offer2 info = Offer2.parse(dict);
                if (info != null) {
                    offers.add(info);
                }
            }
        }
        return offers;
    }

    private static JSONObject toJsonObject(final String s) throws JSONException {
        // A bare array is wrapped as {"items":[...]}, so parseOffers reads both response shapes
        // through the same key.
        if (s.startsWith("[")) {
            final StringBuilder builder = new StringBuilder();
            builder.append("{\"").append("items").append("\":");
            builder.append(s);
            builder.append('}');
            return new JSONObject(builder.toString());
        } else {
            return new JSONObject(s);
        }
    }

    static DefaultHttpClient createHttpClient() {
        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the http scheme is registered with this connection manager.
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        final BasicHttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
        HttpConnectionParams.setSoTimeout(params, timeoutMs);

        // The thread-safe manager lets one client serve requests from several threads.
        final ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        final DefaultHttpClient httpClient = new DefaultHttpClient(cm, params);

        // A system proxy is applied only when not on Wi-Fi. NetworkInfo.isWifiConnected reports
        // false before NetworkInfo.init, so in that case any configured proxy is used.
        if (!NetworkInfo.isWifiConnected() && NetworkInfo.hasProxy()) {
            final HttpHost proxy = NetworkInfo.getProxyHost();
            if (proxy != null) {
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            }
        }

        return httpClient;
    }

    /**
     * Percent-encodes spaces, square brackets and pipes.
     */
    static String escapeUrl(String url) {
        url = url.replace(" ", "%20");
        url = url.replace("[", "%5B");
        url = url.replace("]", "%5D");
        url = url.replace("|", "%7C");
        return url;
    }

    /**
     * Buffers the entire entity in memory and always closes the stream. It returns null when the
     * entity has no content stream or when a read fails.
     */
    static byte[] readResponseBody(final HttpResponse response)
            throws IOException {
        final byte[] buf = new byte[1024];
        final HttpEntity entity = response.getEntity();
        InputStream is = entity.getContent();
        if (is == null) {
            return null;
        }
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            int i = 0;
            while (i != -1) {
                baos.write(buf, 0, i);
                i = is.read(buf);
            }
            return baos.toByteArray();
        } catch (final Exception e) {
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (final IOException e) {
            }
        }
    }

    /**
     * Writes body as UTF-8 and replaces any existing contents; returns false on an encoding or
     * write failure.
     */
    static boolean writeStringToFile(final File file, final String body) {
        try {
            final byte[] b = body.getBytes("utf-8");
            if (!writeBytesToFile(file, b)) {
                return false;
            }
        } catch (final UnsupportedEncodingException e) {
            return false;
        }

        return true;
    }

    /**
     * Creates missing parent directories and the file, then overwrites it. An IOException is
     * logged with the path and returns false, and the stream is closed either way.
     */
    static boolean writeBytesToFile(final File file, final byte[] b) {
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(b);
            fos.flush();
        } catch (final IOException e) {
            Log.w("OfferKit",
                    "Failed to cache ad to file: " + file.getAbsolutePath());
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                    fos = null;
                }
            } catch (final IOException e) {
            }
        }
        return true;
    }
    
    /**
     * Returns null both when BitmapFactory cannot decode the data and when memory runs out during
     * decoding, so callers treat null as no image.
     */
    public static Bitmap decodeBitmap(final byte[] bytes, final int offset, final int len) {
        try {
            return BitmapFactory.decodeByteArray(bytes, offset, len);
        } catch(OutOfMemoryError e) {
            return null;
        }
    }
    
    /**
     * Compares dot-separated numeric parts from left to right and returns the first difference, so
     * only the sign is meaningful: "1.2" against "1.10" gives 2-10 = -8. If the shared parts
     * match, the one with more parts is greater, so "1.2" against "1.2.0" gives -1. A null version
     * counts as having no parts, and non-numeric parts parse as 0.
     */
    public static int compareVersions(String v1, String v2) {
        final String[] vs1 = v1 != null ? v1.split("\\.") : new String[0];
        final String[] vs2 = v2 != null ? v2.split("\\.") : new String[0];
        final int l1 = vs1.length;
        final int l2 = vs2.length;
        for (int i = 0; i < l1 && i < l2; ++i) {
            int n1 = parseDecimalInt(vs1[i]);
            int n2 = parseDecimalInt(vs2[i]);
            int d = n1 - n2;
            if (d != 0) {
                return d;
            }
        }
        return l1 - l2;
    }
}
