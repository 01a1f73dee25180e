/*
 * Drives the example as a device would. It starts the offer server, grants the permissions and
 * mounted storage the SDK checks, and builds and starts ExampleActivity. It then idles the main
 * looper until the banner, the coin callback and the adapter's points have all answered, or 30
 * seconds pass. Last it prints the results, clicks the wall button, builds the activity that the
 * click started, and finds that activity's WebView to print the URL it loaded.
 */
package com.wiyun.offer.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.adsmogo.offers.MogoOffer;
import com.wiyun.offer.OfferList;
import com.wiyun.offer.WiOffer;

import offerserver.OfferServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Runs ExampleActivity as a device runs an installed app, against the offer server stand-in, and
 * prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        OfferServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so the SDK's permission checks pass as they would for an app installed
        // on a device.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // External storage reports mounted, so storage checks see a card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // A 30-second deadline. The loop ends at it even if some answer never came, and the prints
        // below then show null or none.
        long end = System.currentTimeMillis() + 30000;
        while (!(activity.banner.hasAd() && activity.coins != null && MogoOffer.getPoints(ExampleActivity.MOGO_TYPE) != null)
                && System.currentTimeMillis() < end) {
            // Work posted to the main thread runs only when the looper is idled here. The sleep
            // gives server and worker threads time between idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println();
        System.out.println("Wall title:     " + WiOffer.getTitle());
        System.out.println("Coins:          " + activity.coins + " " + WiOffer.getCoinName());
        System.out.println("Banner offer:   " + (activity.banner.hasAd() ? activity.banner.selectedOffer.getName() : "none"));
        // performClick runs the listener, whose showOffers starts an activity. The shadow records
        // that intent instead of launching it, so the intent is taken with getNextStartedActivity
        // and the activity is built by hand.
        activity.wallButton.performClick();
        Intent wall = shadowOf(app).getNextStartedActivity();
        OfferList list = Robolectric.buildActivity(OfferList.class, wall).setup().get();
        WebView page = findWebView(list.getWindow().getDecorView());
        System.out.println("Wall opened:    " + wall.getComponent().getClassName() + " at " + shadowOf(page).getLastLoadedUrl());
        System.out.println("AdsMogo points: " + MogoOffer.getPoints(ExampleActivity.MOGO_TYPE));
    }

    /**
     * Depth-first search that checks the root first and returns the first WebView found, or null
     * if the tree has none.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
