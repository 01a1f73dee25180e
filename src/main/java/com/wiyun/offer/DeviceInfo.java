/*
 * Reads device facts from the telephony and connectivity services, the build constants, the app's
 * preferences and AppConfig's last location. Each reader that touches a system service catches any
 * exception and returns "", so a refused permission or a missing service yields an empty value
 * rather than a failure. The readers that use a context take it from AppConfig, so it must be set
 * first. getDeviceUuid and the ANDROID_ID fallback in getDeviceId sit outside any try.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device facts sent with every request. A value that can't be read is "".
 */
class DeviceInfo {

    /**
     * Tries the telephony device id first. When that is null, empty or throws, the ANDROID_ID
     * setting is used, and "" if that is also null.
     */
    static String getDeviceId() {
        String id = null;
        try {
            id = telephony().getDeviceId();
        } catch (Exception e) {
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(AppConfig.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id == null ? "" : id;
    }

    /**
     * Made once and kept in the app's preferences.
     */
    static synchronized String getDeviceUuid() {
        SharedPreferences prefs = AppConfig.getContext().getSharedPreferences("wioffer", Context.MODE_PRIVATE);
        String uuid = prefs.getString("device_uuid", null);
        // synchronized makes two concurrent first calls agree on one uuid instead of each storing
        // its own.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the uuid is stored before it is returned.
            prefs.edit().putString("device_uuid", uuid).commit();
        }
        return uuid;
    }

    static boolean isEmulator() {
        // True for the emulator product names or a fingerprint starting with generic; any other
        // device counts as real.
        return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT)
                || Build.FINGERPRINT.startsWith("generic");
    }

    static String getCarrierCode() {
        try {
            return nonNull(telephony().getNetworkOperator());
        } catch (Exception e) {
            return "";
        }
    }

    static String getCarrierName() {
        try {
            return nonNull(telephony().getNetworkOperatorName());
        } catch (Exception e) {
            return "";
        }
    }

    static String getMobileNetworkName() {
        try {
            ConnectivityManager cm = (ConnectivityManager) AppConfig.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null when there is no mobile network type. The resulting
            // NullPointerException is caught below and gives "".
            return nonNull(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getSubtypeName());
        } catch (Exception e) {
            return "";
        }
    }

    static String getBrand() {
        return Build.BRAND;
    }

    static String getModel() {
        return Build.MODEL;
    }

    static double getLatitude() {
        Location location = AppConfig.getLocation();
        // 0 stands for no location, so a real position at 0 cannot be told apart from none.
        return location == null ? 0 : location.getLatitude();
    }

    static double getLongitude() {
        Location location = AppConfig.getLocation();
        return location == null ? 0 : location.getLongitude();
    }

    private static TelephonyManager telephony() {
        return (TelephonyManager) AppConfig.getContext().getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
