/*
 * Builds the demo screen in one pass of onCreate. It starts the SDK, registers a client whose
 * callbacks print each result and keep the coin count, and lays out the banner and a button that
 * opens the offer wall. Last it asks the adapter for points. ExampleRun polls the banner, the
 * coins field and the adapter's points to learn when all three answers have come in.
 */
package com.wiyun.offer.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.adsmogo.offers.adapters.WiYunOfferAdapter;
import com.adsmogo.offers.obj.Offer;
import com.wiyun.offer.OfferBanner;
import com.wiyun.offer.WiOffer;
import com.wiyun.offer.WiOfferClient;

/**
 * An app's screen with the SDK: a banner, a button that opens the offer wall, and the AdsMogo
 * host's part, which asks the adapter for the user's points.
 */
public class ExampleActivity extends Activity {

    /**
     * The same key and secret go to WiOffer.init, the banner and the adapter's JSON key, so all
     * three act for one app.
     */
    static final String APP_KEY = "demo-app";
    static final String SECRET = "demo-secret";
    /**
     * Used both as the Offer's type and as the getPoints argument. ExampleRun reads
     * MogoOffer.getPoints with this same value.
     */
    static final int MOGO_TYPE = 1;

    OfferBanner banner;
    Button wallButton;
    /**
     * A boxed Integer, so it stays null until wyCoinsGot delivers a count. ExampleRun waits for it
     * to become non-null.
     */
    Integer coins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WiOffer.init(this, APP_KEY, SECRET);
        WiOffer.addWiOfferClient(new WiOfferClient() {
            @Override
            public void wyOfferCompleted(String offerId, String offerName, int bonus) {
                System.out.println("wyOfferCompleted " + offerId + " " + offerName + " " + bonus);
            }

            @Override
            public void wyCoinsGot(int count) {
                System.out.println("wyCoinsGot " + count);
                // Only the coin count is kept; the other callbacks just print.
                coins = count;
            }

            @Override
            public void wyGetCoinsFailed(String error) {
                System.out.println("wyGetCoinsFailed " + error);
            }

            @Override
            public void wyCoinsAdded(int count) {
                System.out.println("wyCoinsAdded " + count);
            }

            @Override
            public void wyAddCoinsFailed(String error) {
                System.out.println("wyAddCoinsFailed " + error);
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        banner = new OfferBanner(this, APP_KEY, SECRET);
        // The banner fills the width at a fixed height of 150 pixels.
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        wallButton = new Button(this);
        wallButton.setText("Earn coins");
        wallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WiOffer.showOffers();
            }
        });
        layout.addView(wallButton);
        setContentView(layout);

        Offer offer = new Offer();
        // A JSON object text whose AppKey and SecretKey fields hold the same values given to
        // WiOffer.init.
        offer.key = "{\"AppKey\":\"" + APP_KEY + "\",\"SecretKey\":\"" + SECRET + "\"}";
        offer.type = MOGO_TYPE;
        // The adapter is not kept. Its answer is read back through MogoOffer.getPoints(MOGO_TYPE).
        new WiYunOfferAdapter(this, offer).getPoints(this, MOGO_TYPE);
    }
}
