package com.wiyun.offer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.wiyun.offer.event.EventDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import offerserver.OfferServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host app's part under Robolectric: the offer server stand-in, the permissions and storage a
 * device gives an installed app, and a new process for each test.
 */
final class Host {

    static final String APP_KEY = "demo-app";
    static final String SECRET = "demo-secret";

    static OfferServer server;

    /**
     * Callbacks as text, in the order they came.
     */
    static final class Client extends WiOfferClient {
        final List<String> calls = new ArrayList<String>();

        @Override public void wyOfferCompleted(String offerId, String offerName, int bonus) { calls.add("completed " + offerId + " " + offerName + " " + bonus); }
        @Override public void wyCoinsGot(int count) { calls.add("got " + count); }
        @Override public void wyGetCoinsFailed(String error) { calls.add("get failed " + error); }
        @Override public void wyCoinsUsed(int count) { calls.add("used " + count); }
        @Override public void wyUseCoinsFailed(String error) { calls.add("use failed " + error); }
        @Override public void wyCoinsAdded(int count) { calls.add("added " + count); }
        @Override public void wyAddCoinsFailed(String error) { calls.add("add failed " + error); }

        String waitFor(int n) {
            await(() -> calls.size() >= n);
            return calls.get(n - 1);
        }
    }

    static Application app() throws Exception {
        server = OfferServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric gives each test a new application: the SDK's process-wide state starts anew with it
        WiOffer.setContext(null);
        WiOffer.setOfferSettings(null);
        setStatic(WiOffer.class, "channel", null);
        setStatic(EventDispatcher.class, "s_instance", null);
        setStatic(NetworkInfo.class, "instance", null);
        return app;
    }

    /**
     * Starts the SDK as an app does and waits for its settings.
     */
    static Client init(String appKey, String secret) throws Exception {
        WiOffer.init(app(), appKey, secret);
        Client client = new Client();
        WiOffer.addWiOfferClient(client);
        await(() -> WiOffer.getOfferSettings() != null);
        return client;
    }

    /**
     * Runs the main looper until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
