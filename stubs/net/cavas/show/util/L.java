/*
 * Forwards straight to android.util.Log.
 */
package net.cavas.show.util;

import android.util.Log;

/**
 * Stand-in for the AdsMogo host's logger: it writes to Android's log.
 */
public class L {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
