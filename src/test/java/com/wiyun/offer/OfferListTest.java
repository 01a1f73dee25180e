/*
 * Tests OfferList, the offer wall activity, by calling directly the methods its WebView page uses
 * (offers, show_dialog, click_offer and so on). Replies come back as javascript: URLs loaded into
 * that same WebView, which lastUrl and awaitJs read. awaitStarted and awaitCheck wait for the next
 * started activity and for the server's latest check, and the other test classes use them too.
 * installWithLauncher makes a package look installed and launchable to the package manager. Each
 * test first initializes through Host with a key and secret, then opens the wall with
 * Host.openWall.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wiyun.game.WiGame;
import com.wiyun.offer.model.OfferDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferListTest {

    /**
     * Reads the URL last loaded into the wall's first WebView. This is the page address at first,
     * then each javascript: reply.
     */
    private static String lastUrl(OfferList wall) {
        return shadowOf(Host.views(wall.getWindow().getDecorView(), WebView.class).get(0)).getLastLoadedUrl();
    }

    /**
     * Waits until the last loaded URL starts with prefix and returns it whole, so callers can
     * search the reply. Only the latest URL counts, so an earlier reply is missed if another one
     * follows it first.
     */
    private static String awaitJs(final OfferList wall, final String prefix) {
        Host.await(() -> lastUrl(wall) != null && lastUrl(wall).startsWith(prefix));
        return lastUrl(wall);
    }

    @Test
    public void showOffersOpensTheWall() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);

        final OfferList wall = Host.openWall();

        // The title and the Back label are there at once, but the balance text arrives later,
        // hence the wait.
        assertTrue(Host.texts(wall).contains("Earn free Gold"));
        assertTrue(Host.texts(wall).contains("Back"));
        // The page request carries the app key and this device's id.
        assertTrue(lastUrl(wall).startsWith("http://localhost:8081/offer/page?app_key=demo-app&device_id="));
        Host.await(() -> Host.texts(wall).contains("Gold: 0"));

        // the wall's own pages open in it; a link elsewhere opens outside, away from the wioffer calls
        WebView page = Host.views(wall.getWindow().getDecorView(), WebView.class).get(0);
        WebViewClient pages = shadowOf(page).getWebViewClient();
        // The wall's own page returns false, so the WebView loads it itself. Any other host
        // returns true and is started as an activity from the wall, with the URL as its data.
        assertFalse(pages.shouldOverrideUrlLoading(page, "http://localhost:8081/offer/page?app_key=demo-app&tab=2"));
        assertTrue(pages.shouldOverrideUrlLoading(page, "http://elsewhere.example/"));
        assertEquals("http://elsewhere.example/", shadowOf(wall).getNextStartedActivity().getDataString());
    }

    @Test
    public void showOffersWithoutStorageOrWiGameLoginOpensNoWall() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        // MEDIA_REMOVED and MEDIA_SHARED each give their own toast and start no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        WiOffer.showOffers();
        assertEquals("No SD card found, please insert one", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        WiOffer.showOffers();
        assertEquals("The SD card is shared over USB, please turn USB storage off", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
    }

    @Test
    public void wiGameModeNeedsAWiGameLogin() throws Exception {
        // With this key and no WiGame id, showOffers opens nothing and shows the switch-account
        // screen instead. Once an id is set, the wall opens with the WiGame coin title.
        Host.init("game-app", "game-secret");
        WiGame.setMyId(null);

        WiOffer.showOffers();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertTrue(WiGame.isSwitchAccountShown());

        WiGame.setMyId("player-1");
        OfferList wall = Host.openWall();
        assertTrue(Host.texts(wall).contains("Earn free WiGame coins"));
        // The id is set through a static call, so it is cleared again before the test ends.
        WiGame.setMyId(null);
    }

    @Test
    public void pageGetsTheOffersWithThisAppDroppedAndDoneOnesLast() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 50, 1);
        // Sets farm-1's status to 5 after it is recorded as taken.
        OfferDatabase.updateOfferStatus("farm-1", 5);
        OfferList wall = Host.openWall();

        // offers() is the call the page makes; the list comes back in an 'offers' reply with
        // status 200.
        wall.offers();

        String js = awaitJs(wall, "javascript:wioffer_response('offers',200,[");
        // self-4 must be missing. The incomplete chess-2 must come before farm-1, and the text
        // after farm-1's id must hold complete : true.
        assertFalse(js.contains("self-4"));
        assertTrue(js.indexOf("chess-2") < js.indexOf("farm-1"));
        assertTrue(js.substring(js.indexOf("farm-1")).contains("complete : true"));
        assertTrue(js.substring(js.indexOf("chess-2"), js.indexOf("farm-1")).contains("complete : false"));
    }

    @Test
    public void pageShowsDialogsAndChecksAndStartsApps() throws Exception {
        Host.Client client = Host.init(Host.APP_KEY, Host.SECRET);
        OfferList wall = Host.openWall();

        // show_info only shows a toast.
        wall.show_info("Thanks");
        assertEquals("Thanks", ShadowToast.getTextOfLatestToast());

        // show_dialog replies with an empty string once the positive button is clicked.
        wall.show_dialog("Rules", "Install and open", "OK", "Cancel");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitJs(wall, "javascript:wioffer_response('show_dialog',200,'')");

        // This answers 'false' before installWithLauncher and 'true' after it.
        wall.is_app_installed("com.example.quickchess");
        awaitJs(wall, "javascript:wioffer_response('is_app_installed',200,'false')");
        installWithLauncher("com.example.quickchess");
        wall.is_app_installed("com.example.quickchess");
        awaitJs(wall, "javascript:wioffer_response('is_app_installed',200,'true')");

        // start_app launches the package's launcher activity, which installWithLauncher
        // registered.
        wall.start_app("com.example.quickchess");
        assertEquals("com.example.quickchess", shadowOf(Host.app()).getNextStartedActivity().getComponent().getPackageName());

        // A plain download link is started as an activity from the wall.
        wall.download("http://localhost:8081/files/quick-chess.apk");
        assertEquals("http://localhost:8081/files/quick-chess.apk", shadowOf(wall).getNextStartedActivity().getDataString());

        // offer_complete reaches the client with the id, name and bonus passed in.
        wall.offer_complete("chess-2", "Quick Chess", 80);
        client.expect("completed chess-2 Quick Chess 80");
    }

    /**
     * Registers the package and, for its MAIN/LAUNCHER intent, a ResolveInfo naming the activity
     * pkg + ".Main". Both go to the shadow package manager, so the installed check and the launch
     * can each find what they look up.
     */
    static void installWithLauncher(String pkg) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(Host.app().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(main, launcher);
    }

    @Test
    public void clickingAnApkOfferDownloadsAndInstallsIt() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        OfferList wall = Host.openWall();
        String url = "http://localhost:8081/files/star-farm.apk";
        // an older build of the same size left where the download goes is not installed
        byte[] served = Files.readAllBytes(new File("stubs/files/star-farm.apk").toPath());
        byte[] older = served.clone();
        older[0x3d] = 'X';
        // The download target is in the wioffer folder, named by the hex digest of the URL plus
        // ".apk".
        File left = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/" + ImageUtil.hexDigest(url) + ".apk");
        left.getParentFile().mkdirs();
        Files.write(left.toPath(), older);

        // Taking an .apk offer shows a toast, downloads over the file left behind, then starts a
        // VIEW intent of the package-archive type.
        wall.click_offer("farm-1", "Star Farm", url, "app", "install", 50, "com.example.starfarm");

        assertEquals("Start downloading Star Farm", ShadowToast.getTextOfLatestToast());
        Intent install = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/" + ImageUtil.hexDigest(url) + ".apk"), apk);
        // The result is 141 bytes and equals the served file byte for byte, so the older copy was
        // replaced.
        assertEquals(141, apk.length());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        Map<String, String> check = awaitCheck("farm-1");
        assertEquals("download", check.get("event"));
        // The wall finishes itself after starting the install.
        Host.await(() -> wall.isFinishing());
    }

    /**
     * Waits until the app has a next started activity and returns it. Each getNextStartedActivity
     * call takes that intent off the list, so a second call waits for another one. The one-element
     * array lets the lambda pass the intent out, and any exception is rethrown unchecked.
     */
    static Intent awaitStarted() throws Exception {
        final Intent[] started = new Intent[1];
        Host.await(() -> {
            try {
                started[0] = shadowOf(Host.app()).getNextStartedActivity();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return started[0] != null;
        });
        return started[0];
    }

    /**
     * Only the last check the server recorded is looked at: it must name offerId, and its fields
     * are returned.
     */
    static Map<String, String> awaitCheck(final String offerId) {
        Host.await(() -> Host.server.checks().size() > 0
                && offerId.equals(Host.server.checks().get(Host.server.checks().size() - 1).get("offer_id")));
        return Host.server.checks().get(Host.server.checks().size() - 1);
    }

    @Test
    public void takingOffersKeepsToOneDownloadTheDailyLimitAndTheMarket() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        OfferList wall = Host.openWall();

        // A market link is started right away and still sends a download check.
        wall.click_offer("notes-3", "Cloud Notes", "market://details?id=com.example.cloudnotes", "app", "register", 120, "com.example.cloudnotes");
        assertEquals("market://details?id=com.example.cloudnotes", shadowOf(wall).getNextStartedActivity().getDataString());
        assertEquals("download", awaitCheck("notes-3").get("event"));

        // Two .apk offers back to back: the second is refused with a toast while the first is
        // downloading.
        wall.click_offer("farm-1", "Star Farm", "http://localhost:8081/files/star-farm.apk", "app", "install", 50, "com.example.starfarm");
        wall.click_offer("chess-2", "Quick Chess", "http://localhost:8081/files/quick-chess.apk", "app", "launch", 80, "com.example.quickchess");
        assertEquals("Another offer is downloading, please wait", ShadowToast.getTextOfLatestToast());
        // Waits for the first download to start its install.
        awaitStarted();

        // After three more counts on today's total, the next .apk offer is refused with the daily
        // limit toast.
        for (int i = 0; i < 3; i++) {
            OfferDatabase.incrementDailyCount();
        }
        wall.click_offer("chess-2", "Quick Chess", "http://localhost:8081/files/quick-chess.apk", "app", "launch", 80, "com.example.quickchess");
        assertEquals("You have reached today's download limit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sandboxModeIsUsedAndShownOnTheWall() throws Exception {
        Host.init(Host.APP_KEY, Host.SECRET);
        // baseHost is static. With sandbox mode on, the page goes to d.sandbox. plus that host on
        // port 80, and the wall shows a sandbox toast.
        OfferHttpClient.baseHost = "offers.example";
        try {
            WiOffer.setSandboxMode(true);

            OfferList wall = Host.openWall();
            assertTrue(lastUrl(wall).startsWith("http://d.sandbox.offers.example:80/offer/page?"));
            assertEquals("Currently running in sandbox mode", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restores the host from the wioffer.host system property and turns sandbox off so
            // later tests reach the normal server.
            OfferHttpClient.baseHost = System.getProperty("wioffer.host");
            WiOffer.setSandboxMode(false);
        }
    }
}
