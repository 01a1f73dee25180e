/*
 * Shared setup for the SDK's tests. app() notices when Robolectric hands out a new Application,
 * then starts the server, grants permissions, mounts storage and resets the SDK's static
 * singletons by reflection, so no state leaks between tests. init and start begin the SDK,
 * register a recording Client, and block until the settings broadcast arrives and any OfferSync
 * threads finish. The other helpers store taken offers, open the wall, collect views and texts,
 * and poll conditions on the main looper with a 15-second timeout.
 */
package com.wiyun.offer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.OfferDatabase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import offerserver.OfferServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host app's part under Robolectric: the offer server stand-in, the permissions and storage a
 * device gives an installed app, and a new process for each test.
 */
final class Host {

    static final String APP_KEY = "demo-app";
    static final String SECRET = "demo-secret";

    /**
     * Set again in app() for each new Application; static so tests can reach it.
     */
    static OfferServer server;

    /**
     * Callbacks as text, in the order they came.
     */
    static final class Client extends WiOfferClient {
        /**
         * Polled by expect and waitFor while await idles the main looper. Entries use fixed
         * prefixes such as "got 5", so tests compare whole strings.
         */
        final List<String> calls = new ArrayList<String>();

        @Override public void wyOfferCompleted(String offerId, String offerName, int bonus) { calls.add("completed " + offerId + " " + offerName + " " + bonus); }
        @Override public void wyCoinsGot(int count) { calls.add("got " + count); }
        @Override public void wyGetCoinsFailed(String error) { calls.add("get failed " + error); }
        @Override public void wyCoinsUsed(int count) { calls.add("used " + count); }
        @Override public void wyUseCoinsFailed(String error) { calls.add("use failed " + error); }
        @Override public void wyCoinsAdded(int count) { calls.add("added " + count); }
        @Override public void wyAddCoinsFailed(String error) { calls.add("add failed " + error); }

        void expect(String call) {
            await(() -> calls.contains(call));
        }

        /**
         * Returns the nth callback, counting from 1: waitFor(2) waits for two calls and returns
         * calls.get(1).
         */
        String waitFor(int n) {
            await(() -> calls.size() >= n);
            return calls.get(n - 1);
        }
    }

    /**
     * The Application seen last. A different one from RuntimeEnvironment marks the start of a new
     * test.
     */
    private static Application process;

    /**
     * The test's application. Robolectric gives each test a new one: the SDK's process-wide state
     * starts anew with it.
     */
    static Application app() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The reset runs once per Application, so repeated calls within one test keep the same
        // server and state.
        if (app != process) {
            process = app;
            server = OfferServer.start();
            shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // JVM statics outlive Robolectric's per-test Application, so they are cleared here.
            // The names must match the SDK's private fields, or setStatic throws
            // NoSuchFieldException.
            WiOffer.setContext(null);
            WiOffer.setOfferSettings(null);
            setStatic(WiOffer.class, "channel", null);
            setStatic(WiOffer.class, "extraInfos", new HashMap<String, String>());
            setStatic(EventDispatcher.class, "s_instance", null);
            setStatic(NetworkInfo.class, "instance", null);
        }
        return app;
    }

    /**
     * Starts the SDK as an app does and waits for its settings.
     */
    static Client init(final String appKey, final String secret) throws Exception {
        final Application app = app();
        return start(() -> WiOffer.init(app, appKey, secret));
    }

    /**
     * Runs what starts the SDK, then waits for its settings and for the sync of pending offers
     * that they start, so that a test's own offers are not reported by that sync too.
     */
    static Client start(Runnable starter) throws Exception {
        final boolean[] settingsGot = new boolean[1];
        // Registered before starter runs, so a settings broadcast sent during init is not missed.
        app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A one-element array lets the anonymous receiver set a flag that the enclosing
                // method reads.
                settingsGot[0] = true;
            }
        }, new IntentFilter("com.wiyun.offer.ACTION_SETTINGS_GOT"));
        starter.run();
        Client client = new Client();
        // The client is added after starter runs, so callbacks delivered before this point are not
        // recorded.
        WiOffer.addWiOfferClient(client);
        await(() -> settingsGot[0]);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof OfferSync) {
                thread.join();
            }
        }
        return client;
    }

    /**
     * An offer the user took, stored as the SDK stores it.
     */
    static void taken(String id, String name, String pkg, int objective, int bonus, int status) {
        Offer2 offer = new Offer2();
        offer.setId(id);
        offer.setName(name);
        // Points the apk at the local server's files path, named after the id.
        offer.setUrl("http://localhost:8081/files/" + id + ".apk");
        offer.setPackageName(pkg);
        offer.setObjective(objective);
        offer.setBonus(bonus);
        OfferDatabase.saveOffer(offer);
        // The status is set on the row that saveOffer wrote, so the save must come first.
        OfferDatabase.updateOfferStatusPending(id, status);
    }

    /**
     * Opens the offer wall as WiOffer.showOffers does, and the activity it starts.
     */
    static OfferList openWall() throws Exception {
        WiOffer.showOffers();
        // Under Robolectric, showOffers only records the intent. The activity is built from it
        // here, and setup takes it through create, start and resume.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(OfferList.class, intent).setup().get();
    }

    /**
     * Depth-first and root first; collects every view of the type, not only the first.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        // Texts come in tree order; Buttons and other TextView subclasses are included.
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /**
     * Runs the main looper until the condition holds.
     */
    static void await(BooleanSupplier condition) {
        // The deadline is fixed on entry; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A brief sleep lets worker threads run between idles. An interrupt is rethrown
                // unchecked, so await needs no throws clause.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the type itself. The null target works
        // because the field is static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
