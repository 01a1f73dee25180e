/*
 * Holds process-wide static settings: the app key, secret, context and last location. The setters
 * are package-private, so only code in this package writes them, while the getters are public.
 * Each value is null until set.
 */
package com.wiyun.offer;

import android.content.Context;
import android.location.Location;

/**
 * The app's keys, context and last known location, as set by WiOffer.init and its location listener.
 */
public class AppConfig {

    private static String appKey;
    private static String secretKey;
    private static Context context;
    /**
     * Null until a location is set. DeviceInfo then reports 0 for latitude and longitude.
     */
    private static Location location;

    public static String getAppKey() {
        return appKey;
    }

    static void setAppKey(String key) {
        appKey = key;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    static void setSecretKey(String key) {
        secretKey = key;
    }

    public static Context getContext() {
        return context;
    }

    static void setContext(Context ctx) {
        context = ctx;
    }

    public static Location getLocation() {
        return location;
    }

    static void setLocation(Location l) {
        location = l;
    }

    /**
     * The only user id the SDK knows: the WiGame id, "" without WiGame.
     */
    public static String getUserId() {
        return WiOffer.getWiGameId();
    }
}
