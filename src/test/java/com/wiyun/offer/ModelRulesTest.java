/*
 * Checks the offer model's rules. Offer2.parse rejects a JSON offer that lacks a required key or
 * carries an unknown type or completion event. The banner cache round-trips offers through
 * Offer2.toJsonArray and ImageUtil.parseOffers. OfferTable maps type and action names to codes. A
 * stored offer belongs to whichever app key is current at lookup. The database cases call Host.app
 * first, so the SDK's context and statics are set for a new process.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.OfferContract.OfferTable;
import com.wiyun.offer.model.OfferDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Written as lenient JSON with single quotes and unquoted keys, which JSONObject accepts.
     */
    private static final String OFFER = "{uuid:'farm-1',name:'Star Farm',type:'app',complete_event:'launch',"
            + "url:'http://localhost:8081/files/star-farm.apk',bonus:50,package_name:'com.example.starfarm',"
            + "description:'Grow a farm',icon:'http://localhost:8081/files/star-farm.png',rank:'2'}";

    @Test
    public void offersWithoutTheirKeysOrWithUnknownNamesAreRejected() throws Exception {
        // Each pass removes one required key from a fresh copy. The key is the assertion message,
        // so a failure names it.
        for (String key : new String[] {"uuid", "name", "url", "package_name"}) {
            JSONObject dict = new JSONObject(OFFER);
            dict.remove(key);
            assertNull(key, Offer2.parse(dict));
        }
        // put replaces the value in place, so only that one field differs from a valid offer.
        assertNull(Offer2.parse(new JSONObject(OFFER).put("type", "game")));
        assertNull(Offer2.parse(new JSONObject(OFFER).put("complete_event", "play")));
    }

    @Test
    public void theBannersCacheReadsBackWhatItWrote() throws Exception {
        List<Offer2> offers = new ArrayList<Offer2>();
        offers.add(Offer2.parse(new JSONObject(OFFER)));

        List<Offer2> read = ImageUtil.parseOffers(Offer2.toJsonArray(offers));

        assertEquals(1, read.size());
        Offer2 offer = read.get(0);
        // Type app maps to 0 and complete_event launch to objective 2, matching parseType and
        // parseAction below.
        assertEquals("farm-1 Star Farm http://localhost:8081/files/star-farm.apk 0 2 50 com.example.starfarm",
                offer.getId() + " " + offer.getName() + " " + offer.getUrl() + " " + offer.getType() + " "
                        + offer.getObjective() + " " + offer.getBonus() + " " + offer.getPackageName());
        assertEquals("Grow a farm http://localhost:8081/files/star-farm.png", offer.getDescription() + " " + offer.getIconUrl());
        // An empty list round-trips to an empty list, not to null.
        assertTrue(ImageUtil.parseOffers(Offer2.toJsonArray(Collections.<Offer2>emptyList())).isEmpty());

        // an offer read back from the database is written too
        Host.app();
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 50, 1);
        Offer2 stored = OfferDatabase.getOfferByPackage("com.example.starfarm");
        assertEquals("farm-1", ImageUtil.parseOffers(Offer2.toJsonArray(Collections.singletonList(stored))).get(0).getId());
    }

    @Test
    public void typesAndActionsMapToTheirCodes() {
        String[] actions = {"download", "install", "launch", "register"};
        for (int i = 0; i < actions.length; i++) {
            // parseAction ignores case and counts from 0. parseActionCode counts from 1 and gives
            // 0 for an unknown name, so launch is 2 and 3.
            assertEquals(i, OfferTable.parseAction(actions[i].toUpperCase()));
            assertEquals(actions[i], OfferTable.formatAction(i));
            assertEquals(i + 1, OfferTable.parseActionCode(actions[i]));
        }
        // Unknown names give -1 and unknown codes give "".
        assertEquals(-1, OfferTable.parseAction("play"));
        assertEquals(0, OfferTable.parseActionCode("play"));
        assertEquals("", OfferTable.formatAction(4));
        assertEquals(0, OfferTable.parseType("App"));
        assertEquals(1, OfferTable.parseType("web"));
        assertEquals(-1, OfferTable.parseType("game"));
        assertEquals("web", OfferTable.formatType(1));
        assertEquals("", OfferTable.formatType(2));
    }

    @Test
    public void anOfferIsOwnedByTheAppKeyItWasStoredUnder() throws Exception {
        Host.app();
        AppConfig.setAppKey(Host.APP_KEY);
        // Checks that encrypt is deterministic, the precondition for finding a stored row again by
        // the current key.
        assertEquals(ImageUtil.fromUtf8(ImageUtil.encrypt(null, Host.APP_KEY, "offer")),
                ImageUtil.fromUtf8(ImageUtil.encrypt(null, Host.APP_KEY, "offer")));
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 50, 1);

        assertNotNull(OfferDatabase.getOwnedOffer("farm-1"));
        // Switching the app key after the offer is stored makes getOwnedOffer return null for it.
        AppConfig.setAppKey("game-app");
        assertNull(OfferDatabase.getOwnedOffer("farm-1"));
    }
}
