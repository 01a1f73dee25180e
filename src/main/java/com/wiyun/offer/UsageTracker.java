/*
 * Adds one to wall_opened in the same wioffer preferences file that DeviceInfo keeps its uuid in,
 * counting from 0 when absent; commit writes before returning.
 */
package com.wiyun.offer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the openings of the offer wall in the app's preferences.
 */
class UsageTracker {

    static void record() {
        SharedPreferences prefs = WiOffer.getContext().getSharedPreferences("wioffer", Context.MODE_PRIVATE);
        prefs.edit().putInt("wall_opened", prefs.getInt("wall_opened", 0) + 1).commit();
    }
}
