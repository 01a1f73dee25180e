/*
 * Keeps a process-wide singleton that listens for Wi-Fi network state broadcasts and caches
 * whether Wi-Fi is connected, plus static helpers that read the system default proxy. init must
 * run first; until then, and after release, isWifiConnected() reports false. The registered
 * receiver updates the cached flag and fires the callback only on changes. release unregisters the
 * receiver and drops the context and callback, so a later init creates a fresh instance.
 */
package com.wiyun.offer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Proxy;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * Tracks the Wi-Fi connection state and exposes the system proxy.
 */
class NetworkInfo {

    public static interface NetworkCallback {
        void onConnected();

        void onDisconnected();
    }

    private boolean connected;

    private Context appContext;

    /**
     * Reads the "networkInfo" extra of the Wi-Fi state broadcast. The callback fires only when the
     * connected flag actually flips, so repeated broadcasts with the same state stay silent.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final android.net.NetworkInfo ni = intent.getParcelableExtra("networkInfo");
            boolean connected = false;
            if (ni != null && ni.isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
            if (NetworkInfo.this.connected != connected) {
                NetworkInfo.this.connected = connected;

                if (connected) {
                    if (callback != null) {
                        callback.onConnected();
                    }
                } else {
                    if (callback != null) {
                        callback.onDisconnected();
                    }
                }
            }
        }
    };

    private NetworkCallback callback;

    /**
     * Set only by init and cleared only by release; a second init while an instance exists is
     * ignored and keeps the first callback.
     */
    private static NetworkInfo instance = null;

    public static void init(final Context context, final NetworkCallback callback) {
        if (instance == null) {
            instance = new NetworkInfo(context, callback);
        }
    }

    /**
     * Registers with the application context, which release later uses to unregister. The initial
     * flag is read from the supplicant state because the receiver reports only later changes.
     */
    private NetworkInfo(final Context context, final NetworkCallback callback) {
        appContext = context.getApplicationContext();
        this.callback = callback;
        final IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        appContext.registerReceiver(networkReceiver, filter);
        connected = isWifiConnected(context);
    }

    /**
     * Returns whether Wi-Fi is connected; false without the Wi-Fi state permission.
     */
    public static boolean isWifiConnected(final Context context) {
        if (context
                .checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {

            final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                final WifiInfo wifiInfo = wm.getConnectionInfo();
                // Wi-Fi counts as connected only once the supplicant state is COMPLETED.
                if (wifiInfo != null
                        && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void release() {
        if (instance != null) {
            final Context context = instance.appContext;
            context.unregisterReceiver(instance.networkReceiver);
            instance.appContext = null;
            instance.callback = null;
            instance = null;
        }
    }

    public static boolean isWifiConnected() {
        return instance == null ? false : instance.connected;
    }

    public static boolean hasProxy() {
        return !TextUtils.isEmpty(Proxy.getDefaultHost());
    }

    /**
     * createHttpClient calls this only after hasProxy returns true, so a default host is present.
     */
    public static HttpHost getProxyHost() {
        return new HttpHost(Proxy.getDefaultHost(), Proxy.getDefaultPort());
    }
}
