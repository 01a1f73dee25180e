/*
 * Checks that WiYunOfferAdapter reports point totals to MogoOffer under offer type 9, and that the
 * host's total follows the server balance as coins are added, earned on the device and spent.
 * MogoOffer.getPoints returns the total last passed to pointChange for that type, so each step
 * waits until it reaches the expected number.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.adsmogo.offers.MogoOffer;
import com.adsmogo.offers.adapters.WiYunOfferAdapter;
import com.adsmogo.offers.obj.Offer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiYunOfferAdapterTest {

    @Test
    public void adsMogoIsToldThePointsWithLocalAndServerTotalsReconciled() throws Exception {
        final Application app = Host.app();
        final Offer offer = new Offer();
        // The adapter's key is a JSON object holding the app key and the secret.
        offer.key = "{\"AppKey\":\"demo-app\",\"SecretKey\":\"demo-secret\"}";
        offer.type = 9;
        final WiYunOfferAdapter[] adapter = new WiYunOfferAdapter[1];
        // The one-element array lets the lambda passed to Host.start hand back the adapter it
        // creates.
        Host.Client client = Host.start(() -> adapter[0] = new WiYunOfferAdapter(app, offer));
        WiOffer.addCoins(30);
        client.expect("added 30");

        adapter[0].getPoints(app, 9);
        // The 30 added on the server must reach the host as the total for type 9.
        Host.await(() -> Integer.valueOf(30).equals(MogoOffer.getPoints(9)));

        // an offer completed on the device alone: its bonus is the host's at once, and the server's at the next getPoints
        Host.taken("notes-3", "Cloud Notes", "com.example.cloudnotes", 3, 120, 1);
        WiOffer.notifyOfferCompleted(app, "notes-3");
        client.expect("completed notes-3 Cloud Notes 120");
        adapter[0].getPoints(app, 9);
        // 30 + 120 = 150: the local completion counts at once, then getPoints adds 120 on the
        // server, which then reports 150.
        Host.await(() -> Integer.valueOf(150).equals(MogoOffer.getPoints(9)));
        client.expect("added 120");
        WiOffer.getCoins();
        client.expect("got 150");

        // spent coins stay spent
        WiOffer.useCoins(50);
        client.expect("used 50");
        adapter[0].getPoints(app, 9);
        // 150 − 50 = 100; the spent coins are not restored.
        Host.await(() -> Integer.valueOf(100).equals(MogoOffer.getPoints(9)));

        // after clear() the host's next adapter is the only one told of a completed offer
        adapter[0].clear();
        adapter[0] = new WiYunOfferAdapter(app, offer);
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 50, 1);
        WiOffer.notifyOfferCompleted(app, "farm-1");
        client.expect("completed farm-1 Star Farm 50");
        adapter[0].getPoints(app, 9);
        // The new adapter counts farm-1's 50 on top of the 100: 100 + 50 = 150.
        Host.await(() -> Integer.valueOf(150).equals(MogoOffer.getPoints(9)));

        // A plain key=value string, not JSON, gives an empty string for the key.
        assertEquals("", adapter[0].getIdOrKey("AppKey=demo-app", "AppKey"));
        adapter[0].clear();
    }
}
