/*
 * Tests WiOffer's static API: settings fetched by init, reading, spending and adding coins,
 * completing offers on a package install or by direct notice, extra info and channel sent with
 * checks, and localized titles. Results of the asynchronous calls reach a Host.Client registered
 * with WiOffer. waitFor is given a running count, 1 for the first result and 2 for the next, so
 * each test follows its calls in order.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.wiyun.offer.model.OfferDatabase;

import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiOfferTest {

    @Test
    public void initGetsTheAppsSettings() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);

        // The coin name comes from the app's settings, and the title is built from it.
        assertEquals("Gold", WiOffer.getCoinName());
        assertEquals("Earn free Gold", WiOffer.getTitle());
        assertTrue(WiOffer.isOfferMode());
    }

    @Test
    public void requestsStayOnHttpsBehindAMobileNetworksProxy() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        OfferHttpClient.baseHost = "offers.example";
        // With an HTTP proxy set, configureEndpoints(false) must still build https URLs on port
        // 443 for the base host.
        System.setProperty("http.proxyHost", "proxy.example");
        try {
            OfferHttpClient.configureEndpoints(false);
            assertTrue(OfferHttpClient.buildSignedUrl("/offer/coins", "GET").startsWith("https://d.offers.example:443/offer/coins?"));
        } finally {
            // Clears the proxy and rebuilds the endpoints from the normal host so later tests are
            // not affected.
            System.clearProperty("http.proxyHost");
            OfferHttpClient.baseHost = System.getProperty("wioffer.host");
            OfferHttpClient.configureEndpoints(false);
        }
    }

    @Test
    public void getCoinsReadsTheBalance() throws Exception {
        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);

        WiOffer.getCoins();

        assertEquals("got 0", client.waitFor(1));
    }

    @Test
    public void wrongSecretFailsWithTheServersMessage() throws Exception {
        // Initialized with a wrong secret, so the client is added by hand and gets the server's
        // rejection text in its failure message.
        WiOffer.init(Host.app(), Host.APP_KEY, "not-the-secret");
        Host.Client client = new Host.Client();
        WiOffer.addWiOfferClient(client);

        WiOffer.getCoins();

        assertEquals("get failed Bad signature", client.waitFor(1));
    }

    @Test
    public void useCoinsSpendsAndRefusesAnOverdraft() throws Exception {
        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);
        // The 10 added first give a balance. Spending 3 leaves 7; asking for 8 > 7 is refused with
        // the balance in the message, and the balance stays 7.
        WiOffer.addCoins(10);
        client.waitFor(1);

        WiOffer.useCoins(3);
        assertEquals("used 3", client.waitFor(2));
        WiOffer.useCoins(8);
        assertEquals("use failed Not enough coins: 7", client.waitFor(3));
        WiOffer.getCoins();
        assertEquals("got 7", client.waitFor(4));
    }

    @Test
    public void addCoinsRaisesTheBalance() throws Exception {
        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);

        WiOffer.addCoins(12);
        assertEquals("added 12", client.waitFor(1));
        WiOffer.getCoins();
        assertEquals("got 12", client.waitFor(2));
    }

    @Test
    public void installingATakenAppCompletesItsOffer() throws Exception {
        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 0, 1);

        // A PACKAGE_ADDED broadcast for the taken package's name sets off the completion and the
        // server credit.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starfarm")));

        assertEquals("completed farm-1 Star Farm 50", client.waitFor(1));
        // The database may show the offer completed only after the client hears of it, hence the
        // wait.
        Host.await(() -> OfferDatabase.isOfferCompleted("farm-1"));
        WiOffer.getCoins();
        assertEquals("got 50", client.waitFor(2));
    }

    @Test
    public void offersLeftPendingAreReportedAgainWhenSettingsArrive() throws Exception {
        Host.app();
        // Recorded before init, so the report can only be set off by the settings that init
        // fetches.
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 0, 2);

        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);

        assertEquals("completed farm-1 Star Farm 50", client.waitFor(1));
    }

    @Test
    public void notifyOfferCompletedCompletesAnOfferOfThisApp() throws Exception {
        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);
        Host.taken("notes-3", "Cloud Notes", "com.example.cloudnotes", 3, 120, 1);

        WiOffer.notifyOfferCompleted(Host.app(), "notes-3");

        assertEquals("completed notes-3 Cloud Notes 120", client.waitFor(1));
        // By the time the client hears of it, the database already shows the offer completed.
        assertTrue(OfferDatabase.isOfferCompleted("notes-3"));
    }

    @Test
    public void extraInfoAndChannelGoWithEveryCheck() throws Exception {
        Application app = Host.app();
        Bundle metaData = new Bundle();
        metaData.putString("com.wiyun.sdk.channel", "store-7");
        // The channel is read from the application meta-data key com.wiyun.sdk.channel, which is
        // set here before init.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Host.init(Host.APP_KEY, Host.SECRET);
        OfferList wall = Host.openWall();
        String market = "market://details?id=com.example.cloudnotes";

        WiOffer.setExtraInfo("level", "7");
        wall.click_offer("notes-3", "Cloud Notes", market, "app", "register", 120, "com.example.cloudnotes");
        Map<String, String> check = OfferListTest.awaitCheck("notes-3");
        // Extra info travels in checks with an "ex_" prefix, so "level" is sent as ex_level.
        assertEquals("7", check.get("ex_level"));
        assertEquals("store-7", check.get("channel"));

        WiOffer.clearExtraInfos();
        // Counted before the click so the new check can be found by its index.
        int checks = Host.server.checks().size();
        wall.click_offer("notes-3", "Cloud Notes", market, "app", "register", 120, "com.example.cloudnotes");
        Host.await(() -> Host.server.checks().size() > checks);
        assertFalse(Host.server.checks().get(checks).containsKey("ex_level"));
    }

    @Test
    public void textsFollowTheLanguage() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        // The default locale is shared by the whole JVM, so it is restored in finally. TAIWAN
        // gives the Chinese title, UK the English one.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.TAIWAN);
            assertEquals("免费赚取Gold", WiOffer.getTitle());
            Locale.setDefault(Locale.UK);
            assertEquals("Earn free Gold", WiOffer.getTitle());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
