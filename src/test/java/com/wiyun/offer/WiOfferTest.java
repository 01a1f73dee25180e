package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiOfferTest {

    @Test
    public void initGetsTheAppsSettings() throws Exception {
        final boolean[] settingsGot = new boolean[1];
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                settingsGot[0] = true;
            }
        }, new IntentFilter("com.wiyun.offer.ACTION_SETTINGS_GOT"));

        Host.init(Host.APP_KEY, Host.SECRET);
        Host.await(() -> settingsGot[0]);

        assertEquals("Gold", WiOffer.getCoinName());
        assertEquals("Earn free Gold", WiOffer.getTitle());
        assertTrue(WiOffer.isOfferMode());
    }
}
