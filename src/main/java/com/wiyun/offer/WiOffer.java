/*
 * Static entry point of the offer SDK. init wires up a process-wide application context, a
 * main-looper Handler, broadcast receivers and an EventDispatcher listener, and most other methods
 * depend on that state being non-null. Network results arrive as Request objects in eventListener,
 * which updates OfferDatabase and the offers map and posts Message codes to handler.
 * dispatchMessage then passes them on the main thread to every registered WiOfferClient.
 * Package-install and pending-check broadcasts drive offer status changes through
 * packageAddedReceiver and processPendingOffers. Offer settings are fetched once and decide the
 * title, the coin name and whether the reflective WiGame login path is used.
 */
package com.wiyun.offer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.OfferEventListener;
import com.wiyun.offer.event.Request;
import com.wiyun.offer.locale.Strings;
import com.wiyun.offer.model.BonusResult;
import com.wiyun.offer.model.OfferContract;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.RewardConfig;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <h3>Android Manifest, must add</h3>
 * you must add following uses-permissions:<br/>
 * <code><pre class="prettyprint">
 * &lt;uses-permission android:name="android.permission.INTERNET" /&gt;
 * &lt;uses-permission android:name="android.permission.READ_PHONE_STATE" /&gt;
 * &lt;uses-permission android:name="android.permission.ACCESS_WIFI_STATE" /&gt;
 * &lt;uses-permission android:name="android.permission.ACCESS_NETWORK_STATE" /&gt;
 * &lt;uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" /&gt;
 * </pre></code>
 */
public class WiOffer {

  /**
   * Application context set once by init. Its being non-null is what makes a later init return
   * early, and most methods do nothing or return defaults while it is null.
   */
  private static Context appContext;

  /**
   * Extra user info collected by setExtraInfo. It may be filled before init, and init copies it
   * into a new map, so entries added earlier are kept.
   */
  private static Map<String, String> extraInfos = new HashMap<String, String>();

  /**
   * Set to true by init together with appContext and never reset.
   */
  private static boolean initialized;

  private static String title;

  /**
   * Server settings, set only by event action 6 and only while still null, so later replies are
   * ignored. Until then the getters fall back to an empty string, zero or false.
   */
  private static RewardConfig offerSettings;

  /**
   * Offers waiting for a server bonus result, keyed by offer id. Entries are put by the install
   * receiver and putOffer and removed by event action 2. The map is synchronized so puts and
   * removes from different callers are serialized.
   */
  private static Map<String, Offer2> offers;

  private static boolean sandboxMode;

  /**
   * Created empty by init, so an addWiOfferClient call before init is dropped. It is iterated on
   * the main thread by the dispatch methods.
   */
  private static List<WiOfferClient> clients;

  /**
   * Whether Build.VERSION.SDK_INT is greater than 3
   */
  static boolean supportsNewApi = false;

  /**
   * Created in init on the main looper. Every client callback and toast goes through it, so they
   * run on the UI thread whichever thread produced the result.
   */
  private static Handler handler;

  /**
   * Guards init and requestLocationUpdates, so a second concurrent init sees appContext already
   * set and returns.
   */
  private static Object lock = new Object();

  /**
   * Caches the channel read from manifest metadata, filled lazily by getChannel.
   */
  private static String channel;

  /**
   * Path of a JSON file under external storage, assigned by init and null before that.
   */
  static File offersFile = null;

  static {
    // SDK_INT is read by reflection, so the class still loads if the field is absent, and any
    // failure leaves supportsNewApi false. For example, SDK_INT 4 gives true and 3 gives false.
    try {
      Field field = Build.VERSION.class.getField("SDK_INT");
      supportsNewApi = field != null && field.getInt(null) > 3;
    } catch (Exception e) {
    }
  }

  /**
   * when pending registers should be checked, process them.
   */
  private static BroadcastReceiver pendingReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any broadcast with the CHECK_PENDING_REGISTER action triggers a full rescan of
      // pre-records. The intent's extras are not read.
      processPendingOffers();
    }
  };

  /**
   * mark the pending offers as completed and notify the clients
   */
  static void processPendingOffers() {
    // The database scan runs on a new thread. Completions go back to clients through handler, so
    // their callbacks still happen on the main thread.
    new Thread() {
      public void run() {
        // Each pre-record id is looked up as an owned offer. Ids with no owned offer are skipped
        // and their pre-record is left in place.
        List<String> ids = OfferDatabase.listPreRecords();
        for (String id : ids) {
          Offer2 offer = OfferDatabase.getOwnedOffer(id);
          if (offer != null) {
            // The pre-record is deleted before the status check. An offer already at status 5 is
            // therefore cleared from the pending list without being counted or reported again.
            OfferDatabase.deletePreRecord(id);
            if (offer.getStatus() != 5) {
              OfferDatabase.updateOfferStatus(id, 5);
              // The daily count rises once per newly completed offer, the same bookkeeping that
              // event action 2 does on completion.
              OfferDatabase.incrementDailyCount();

              // The Offer2 travels in msg.obj, and dispatchMessage reads its id, name and bonus on
              // the main thread.
              Message msg = Message.obtain(handler, OFFER_COMPLETED, offer);
              handler.sendMessage(msg);
            }
          }
        }
      }
    }.start();
  }

  /**
   * when a package added, process the result.
   */
  private static BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Reinstalls report EXTRA_REPLACING as true and are ignored, so only fresh installs move an
      // offer forward.
      boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
      if (!replacing) {
        Uri uri = intent.getData();
        // For a package: URI the scheme-specific part is the bare package name; for example,
        // package:com.example.app gives com.example.app.
        String pkgName = uri.getSchemeSpecificPart();
        Offer2 offer = OfferDatabase.getOfferByPackage(pkgName);
        if (offer != null) {
          // Only offers at status 1 or 5 react. Any other status falls through the switch
          // unchanged.
          switch (offer.getStatus()) {
            case 1:
              // The offer is put into offers so that event action 2 can find it by id when the
              // answer to the check report below comes back.
              offers.put(offer.getId(), offer);

              boolean launched = false;
              // Objective above 1 means the app is launched right after install. If the launch
              // succeeds, the pending status becomes 3 with a launch report. If it throws, the
              // code falls back to pending status 2 with an install report. Objectives of 1 or
              // less go straight to the install path.
              if (offer.getObjective() > 1) {
                try {
                  launchPackage(pkgName);
                  launched = true;

                  OfferDatabase.updateOfferStatusPending(offer.getId(), 3);
                  OfferHttpClient.reportOfferCheck(offer.getId(), "launch");
                } catch (Exception e) {
                }
              }

              if (!launched) {
                OfferDatabase.updateOfferStatusPending(offer.getId(), 2);
                OfferHttpClient.reportOfferCheck(offer.getId(), "install");
              }
              break;
            case 5:
              // A status-5 offer with objective below 1 is re-added and reported as installed
              // again. Other status-5 offers are left untouched.
              if (offer.getObjective() < 1) {
                offers.put(offer.getId(), offer);
                OfferHttpClient.reportOfferCheck(offer.getId(), "install");
              }
              break;
          }
        }
      }
    }
  };

  private static final LocationListener locationListener = new LocationListener() {
    @Override
    public void onLocationChanged(Location location) {
      // Every fix is stored, even an imprecise one, so AppConfig always holds the latest location.
      AppConfig.setLocation(location);
      // Updates stop only after a fix with accuracy under 1000 metres. A provider that never
      // reports accuracy keeps the listener registered.
      if (location.hasAccuracy() && location.getAccuracy() < 1000 && appContext != null) {
        LocationManager service = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        service.removeUpdates(this);
      }
    }

    public void onProviderDisabled(String provider) {
    }

    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  };

  /**
   * Initializes WiOffer. Calls after the first one are ignored.
   *
   * @param context
   * @param appId   The app id
   * @param secret  The secret key
   */
  public static void init(Context context, String appId, String secret) {
    // The whole setup runs under lock and returns early once appContext is set. Only the first
    // call's context, appId and secret take effect.
    synchronized (lock) {
      if (appContext != null) {
        return;
      }

      initialized = true;
      appContext = context.getApplicationContext();
      offers = Collections.synchronizedMap(new HashMap<String, Offer2>());
      // Copying into a new map instead of replacing it keeps any setExtraInfo entries made before
      // init.
      extraInfos = new HashMap<String, String>(extraInfos);
      clients = new ArrayList<WiOfferClient>();
      // The path is fixed relative to external storage, and nothing here creates the folder.
      offersFile = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/wioffer_json");

      AppConfig.setAppKey(appId);
      AppConfig.setSecretKey(secret);
      // AppConfig receives the context exactly as passed, while appContext above holds its
      // application context.
      AppConfig.setContext(context);

      // Messages sent from background threads, such as processPendingOffers, are delivered to
      // dispatchMessage on the UI thread.
      handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          WiOffer.dispatchMessage(msg);
        }
      };

      NetworkInfo.init(appContext, null);

      // The permission checks only warn with a toast. init still continues and registers
      // everything when a permission is missing.
      if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(context, "you must add INTERNET permission", Toast.LENGTH_SHORT).show();
      }
      if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(context, "you must add READ_PHONE_STATE permission", Toast.LENGTH_SHORT).show();
      }
      if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(context, "you must add ACCESS_WIFI_STATE permission", Toast.LENGTH_SHORT).show();
      }
      if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(context, "you must add android.permission.ACCESS_NETWORK_STATE permission", Toast.LENGTH_SHORT).show();
      }
      if (context
          .checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(context, "you must add android.Manifest.permission.WRITE_EXTERNAL_STORAGE permission",
            Toast.LENGTH_SHORT).show();
      }
      if (!supportsNewApi) {
        Toast.makeText(context, "WiOffer only support Android 1.6 or higher version", Toast.LENGTH_SHORT).show();
      }
      // getIdentifier returns 0 when the host app has no layout named wy_offer_notification, and
      // that triggers the warning toast.
      if (context.getResources()
          .getIdentifier("wy_offer_notification", "layout", context.getPackageName()) == 0) {
        Toast.makeText(context, "you must copy wy_offer_notification.xml to res/layout, find it in sample",
            Toast.LENGTH_SHORT).show();
      }

      // Needs appContext and handler, so it must come after both are assigned. Java monitors are
      // reentrant, so taking lock again inside it while init holds lock does not block.
      requestLocationUpdates();

      /**
       * Init offer manager
       */
      OfferManager.ensureStarted();

      /**
       * Register receiver
       */
      IntentFilter filter = new IntentFilter();
      // ACTION_PACKAGE_ADDED intents carry a package: data URI, so the filter must declare that
      // scheme or nothing would match.
      filter.addAction(Intent.ACTION_PACKAGE_ADDED);
      filter.addDataScheme("package");
      appContext.registerReceiver(packageAddedReceiver, filter);

      filter = new IntentFilter("com.wiyun.offer.CHECK_PENDING_REGISTER");
      appContext.registerReceiver(pendingReceiver, filter);

      // The listener is added and the dispatcher started before fetchOfferInfo sends its request.
      EventDispatcher.getInstance().addHandler(eventListener);
      EventDispatcher.getInstance().start();

      // Settings-dependent methods such as getCoinName and getDayLimit return defaults until event
      // action 6 stores offerSettings.
      OfferHttpClient.fetchOfferInfo(appId);

      /**
       * Delete old apk files
       */
      if (ImageUtil.isExternalStorageMounted()) {
        // Apk files older than three days are deleted: 3 * 24 * 3600 * 1000 = 259200000 ms, with
        // the L suffix making the arithmetic long. A negative age, from a modification time in the
        // future, is also treated as stale.
        long now = System.currentTimeMillis();
        File folder = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer");
        if (folder != null) {
          File[] files = folder.listFiles();
          // listFiles returns null when the folder is missing or cannot be read, and the loop is
          // then skipped.
          if (files != null) {
            for (File file : files) {
              if (file.getName().endsWith(".apk")) {
                long d = now - file.lastModified();
                if (d > 3 * 24 * 3600 * 1000L || d < 0) {
                  file.delete();
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Dispatch offer completed to user.
   *
   * @param offerId   can be used by {@link #notifyOfferCompleted(Context, String)}
   * @param offerName the title of offer
   * @param bonus     the bonus of offer
   */
  static void dispatchOfferCompleted(String offerId, String offerName, int bonus) {
    // clients is null before init, so completions reported then reach nobody.
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyOfferCompleted(offerId, offerName, bonus);
      }
    }
  }

  /**
   * Dispatch coins got
   */
  private static void dispatchCoinsGot(int count) {
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyCoinsGot(count);
      }
    }
  }

  /**
   * Dispatch get coins failed
   */
  private static void dispatchGetCoinsFailed(String error) {
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyGetCoinsFailed(error);
      }
    }
  }

  /**
   * Dispatch spent coins
   */
  private static void dispatchCoinsUsed(int count) {
    // The count arrives already negated by event action 4, so clients receive a value of zero or
    // below for a spend.
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyCoinsUsed(count);
      }
    }
  }

  /**
   * Dispatch coins fail used
   */
  private static void dispatchUseCoinsFailed(String error) {
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyUseCoinsFailed(error);
      }
    }
  }

  /**
   * Dispatch coins added
   */
  private static void dispatchCoinsAdded(int count) {
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyCoinsAdded(count);
      }
    }
  }

  /**
   * Dispatch add coins failed
   */
  private static void dispatchAddCoinsFailed(String error) {
    if (clients != null) {
      for (WiOfferClient client : clients) {
        client.wyAddCoinsFailed(error);
      }
    }
  }

  /**
   * Register a client for callbacks. Has no effect before {@link #init(Context, String, String)}.
   *
   * @param client
   */
  public static void addWiOfferClient(WiOfferClient client) {
    // Duplicates are detected through equals, so the same client added twice is called back once.
    if (clients != null && !clients.contains(client)) {
      clients.add(client);
    }
  }

  /**
   * Unregister a client.
   *
   * @param client
   */
  public static void removeWiOfferClient(WiOfferClient client) {
    if (clients != null) {
      clients.remove(client);
    }
  }

  /**
   * Add the offer to offers map
   *
   * @param offer
   * @hide
   */
  static boolean putOffer(Offer2 offer) {
    // Returns false before init, while offers is still null, so the caller can tell the offer was
    // not tracked.
    if (offers != null) {
      offers.put(offer.getId(), offer);
      return true;
    }
    return false;
  }

  /**
   * Show the offer list.
   */
  public static void showOffers() {
    // Before init nothing happens at all, not even the usage record.
    if (appContext != null) {
      // Without mounted storage, a toast is shown instead of the list: Strings entry 5 when
      // isExternalStorageShared is true, entry 4 otherwise.
      if (!ImageUtil.isExternalStorageMounted()) {
        if (ImageUtil.isExternalStorageShared()) {
          Toast.makeText(appContext, Strings.get(5), Toast.LENGTH_SHORT).show();
        } else {
          Toast.makeText(appContext, Strings.get(4), Toast.LENGTH_SHORT).show();
        }
      } else if (offerSettings != null && "wigame".equals(offerSettings.getBonusMethod())) {
        if (isWiGameLoggedIn()) {
          Intent i = new Intent(appContext, OfferList.class);
          // FLAG_ACTIVITY_NEW_TASK is required because the start comes from the application
          // context rather than an Activity.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          i.putExtra("app_key", AppConfig.getAppKey());
          i.putExtra("secret_key", AppConfig.getSecretKey());
          i.putExtra("sandbox", sandboxMode);
          appContext.startActivity(i);
        } else {
          showWiGameSwitchAccount();
        }
      } else {
        Intent i = new Intent(appContext, OfferList.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("app_key", AppConfig.getAppKey());
        i.putExtra("secret_key", AppConfig.getSecretKey());
        i.putExtra("sandbox", sandboxMode);
        appContext.startActivity(i);
      }

      // Recorded on every call after init, whether the list opened or a toast or the WiGame UI was
      // shown instead.
      UsageTracker.record();
    }
  }

  /**
   * Get the coin name of current app.
   *
   * @return coin title, "" if settings are not fetched
   */
  public static String getCoinName() {
    return offerSettings == null ? "" : offerSettings.getCoinLabel();
  }

  /**
   * @return the day limit of the settings, 0 if settings are not fetched
   * @hide
   */
  static int getDayLimit() {
    return offerSettings == null ? 0 : offerSettings.getDayLimit();
  }

  /**
   * Request the coins of user, the result is dispatched to the clients
   */
  public static void getCoins() {
    // Returns at once. The balance reaches clients later through wyCoinsGot or wyGetCoinsFailed.
    OfferHttpClient.fetchCoins();
  }

  /**
   * Use coins, the result is dispatched to the clients
   *
   * @param count the coins will be used
   */
  public static void useCoins(int count) {
    OfferHttpClient.spendCoins(count);
  }

  /**
   * Add coins, the result is dispatched to the clients
   *
   * @param count the coins will be added
   */
  public static void addCoins(int count) {
    OfferHttpClient.addCoins(count);
  }

  /**
   * Set the extra information of user.
   *
   * @param key   the key pf extra information
   * @param value the value of extra information
   */
  public static void setExtraInfo(String key, String value) {
    // Entries set before init survive, because init copies this map.
    extraInfos.put(key, value);
  }

  /**
   * Get the extra information map.
   *
   * @return extra information map
   * @hide
   */
  static Map<String, String> getExtraInfos() {
    // Returns the live map, so the caller sees entries added or cleared later.
    return extraInfos;
  }

  /**
   * Clear the extra information.
   */
  public static void clearExtraInfos() {
    extraInfos.clear();
  }

  /**
   * Get the application context.
   *
   * @return Application Context
   */
  public static Context getContext() {
    return appContext;
  }

  /**
   * Set the context
   *
   * @param context
   */
  static void setContext(Context context) {
    // Replaces the context init stored. A non-null value here also makes a later init return
    // early.
    appContext = context;
  }

  /**
   * Runs on the main thread through handler. The what code selects the client callback, with
   * counts carried in arg1 and error text or the Offer2 carried in obj.
   */
  private static void dispatchMessage(Message msg) {
    switch (msg.what) {
      case COINS_GOT:
        dispatchCoinsGot(msg.arg1);
        break;

      case COINS_GET_FAILED:
        dispatchGetCoinsFailed((String) msg.obj);
        break;

      case COINS_USED:
        dispatchCoinsUsed(msg.arg1);
        break;

      case COINS_USE_FAILED:
        dispatchUseCoinsFailed((String) msg.obj);
        break;

      case COINS_ADDED:
        dispatchCoinsAdded(msg.arg1);
        break;

      case COINS_ADD_FAILED:
        dispatchAddCoinsFailed((String) msg.obj);
        break;

      case OFFER_COMPLETED:
        Offer2 offer = (Offer2) msg.obj;
        dispatchOfferCompleted(offer.getId(), offer.getName(), offer.getBonus());

        break;

      case MSG_TOAST:
        // Uses appContext, which after init is the application context, so the toast does not
        // depend on any Activity.
        Toast.makeText(appContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
        break;
    }
  }

  /**
   * Receives completed Request objects from EventDispatcher. action selects the operation, and
   * failed marks an error whose message text is in result. Client callbacks are posted through
   * handler so they land on the main thread.
   */
  private static OfferEventListener eventListener = new OfferEventListener() {
    @Override
    public void handleEvent(Request request) {
      int action = request.action;

      switch (action) {
        // Action 1 rewrites the offer list in place. It drops the host app's own offer, marks
        // completed offers and sorts them to the end. Exceptions are caught and the break follows.
        case 1:
          if (!request.failed) {
            try {
              final String pkgName = appContext.getPackageName();
              List<Offer2> list = (List<Offer2>) request.result;
              int originSize = list.size();

              // Iterates backwards so that list.remove(i) does not shift the indices still to be
              // visited.
              for (int i = originSize - 1; i >= 0; i--) {
                Offer2 offer2 = list.get(i);
                if (pkgName.equals(offer2.getPackageName())) {
                  list.remove(i);
                } else {
                  if (OfferDatabase.isOfferCompleted(offer2.getId())) {
                    offer2.setCompleted(true);
                  } else if (offer2.getObjective() <= 2 && isPackageInstalled(offer2.getPackageName())) {
                    offer2.setCompleted(true);
                  }
                }
              }

              // Collections.sort is stable, so incomplete offers keep their server order ahead of
              // the completed ones, which also keep theirs. For example, [A done, B, C done, D]
              // becomes [B, D, A, C].
              Collections.sort(list, new Comparator<Offer2>() {
                @Override
                public int compare(Offer2 o1, Offer2 o2) {
                  if (o1.isCompleted() == o2.isCompleted()) {
                    return 0;
                  }

                  return o1.isCompleted() ? 1 : -1;
                }
              });
            } catch (Exception e) {
            }
          }
          break;

        case 2:
          // Only ids still present in offers are handled. Removing the entry first means a second
          // answer for the same offer_id finds nothing and is ignored.
          final String id = request.getParam("offer_id");
          if (!TextUtils.isEmpty(id)) {
            final Offer2 offer = offers.remove(id);
            if (offer != null) {
              if (request.failed) {
                final Context context = getContext();
                // Failure text is toasted only when getContext returns an Activity, for example
                // one given to setContext. runOnUiThread puts the toast on that activity's UI
                // thread.
                if (context != null && context instanceof Activity) {
                  ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      Toast.makeText(context, (String) request.result, Toast.LENGTH_SHORT)
                          .show();
                    }
                  });
                }
              } else {
                final BonusResult result = (BonusResult) request.result;
                // Three outcomes are handled: already complete on the server, newly complete, or
                // progress on an earlier step.
                if (!result.isAlreadyComplete()) {
                  boolean isCompleted = false;
                  if (result.isComplete()) {
                    if (appContext != null) {
                      // FLAG_RECEIVER_REGISTERED_ONLY keeps manifest-declared receivers from being
                      // started, so only live registered listeners reload.
                      Intent i = new Intent("com.wiyun.offer.ACTION_RELOAD");
                      i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                      appContext.sendBroadcast(i);
                    }
                    // The server's bonus replaces the offer's own value before clients see it in
                    // wyOfferCompleted.
                    offer.setBonus(result.getBonus());

                    Message msg = Message.obtain(handler, OFFER_COMPLETED, offer);
                    handler.sendMessage(msg);
                    isCompleted = true;
                  }

                  // With appContext set this block always runs. Status becomes 5 on completion,
                  // otherwise it is the code parsed from the request's event parameter, and the
                  // daily count rises in both cases.
                  if (!isCompleted || appContext != null) {
                    String e = request.getParam("event");
                    int status = 0;
                    if (result.isComplete()) {
                      status = 5;
                    } else {
                      status = OfferContract.OfferTable.parseActionCode(e);
                    }
                    OfferDatabase.updateOfferStatus(offer.getId(), status);
                    OfferDatabase.incrementDailyCount();
                  }
                } else {
                  // When the server says the offer is already complete, the local row is brought
                  // to status 5 if needed. No client callback is made and the daily count is
                  // unchanged, but receivers are still told to reload.
                  if (offer.getStatus() != 5) {
                    OfferDatabase.updateOfferStatus(offer.getId(), 5);
                  }

                  Intent i = new Intent("com.wiyun.offer.ACTION_RELOAD");
                  i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                  appContext.sendBroadcast(i);
                }
              }
            }
          }
          break;

        case 3:
          if (request.failed) {
            // On failure the error text in result goes to the client. On success the balance in
            // request.coins is sent as arg1.
            Message msg = Message.obtain(handler, COINS_GET_FAILED, request.result);
            handler.sendMessage(msg);
          } else {
            Message msg = Message.obtain(handler, COINS_GOT, request.coins, 0);
            handler.sendMessage(msg);
          }

          break;

        case 4:
          if (request.failed) {
            Message msg = Message.obtain(handler, COINS_USE_FAILED, request.result);
            handler.sendMessage(msg);
          } else {
            // The count parameter of the original request is negated, so spending 30 coins reports
            // -30 to wyCoinsUsed.
            Message msg = Message
                .obtain(handler, COINS_USED,
                    -ImageUtil.parseDecimalInt(request.getParam("count")), 0);
            handler.sendMessage(msg);
          }

          break;

        case 5:
          if (request.failed) {
            Message msg = Message.obtain(handler, COINS_ADD_FAILED, request.result);
            handler.sendMessage(msg);
          } else {
            // Added coins are reported as the positive requested count; for example, adding 30
            // reports 30.
            Message msg = Message
                .obtain(handler, COINS_ADDED,
                    ImageUtil.parseDecimalInt(request.getParam("count")), 0);
            handler.sendMessage(msg);
          }

          break;

        case 6:
          if (!request.failed) {
            // Only the first successful settings reply is used. Later ones skip the sync start and
            // the broadcast entirely.
            if (offerSettings == null) {
              setOfferSettings((RewardConfig) request.result);

              // In wigame mode, sync starts only when getWiGameId returns a non-empty id. In any
              // other mode it starts unconditionally.
              if (isWiGameMode()) {
                if (!TextUtils.isEmpty(getWiGameId())) {
                  OfferSync.startSync();
                }
              } else {
                OfferSync.startSync();
              }

              // Registered receivers are told that settings are now available.
              Intent i = new Intent("com.wiyun.offer.ACTION_SETTINGS_GOT");
              i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
              appContext.sendBroadcast(i);
            }
          } else {
            final Context context = getContext();
            if (context != null && context instanceof Activity) {
              ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(context, (String) request.result, Toast.LENGTH_SHORT).show();
                }
              });
            }
          }

          break;
      }
    }
  };

  /**
   * Tries the cached AppConfig location first, then the last known network fix, then the last
   * known GPS fix. Only when all three are missing does it subscribe for updates.
   */
  private static void requestLocationUpdates() {
    synchronized (lock) {
      Location location = AppConfig.getLocation();
      if (location == null) {
        // Permissions are checked up front, so updates are requested only from providers the app
        // may use. Any exception from the last-known lookups is caught and treated as no location.
        boolean coarseLocation =
            appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        boolean fineLocation =
            appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        try {
          LocationManager manager =
              (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
          location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
          if (location == null) {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
          }
        } catch (Exception e) {
        }

        if (location == null) {
          if (coarseLocation) {
            // The requests are posted to the main-looper handler because requestLocationUpdates
            // without a Looper argument needs a thread that has one. Updates come at most every
            // 1000 * 60 * 10 = 600000 ms or 1000 metres.
            handler.post(new Runnable() {
              public void run() {
                try {
                  LocationManager manager = (LocationManager)
                      appContext.getSystemService(Context.LOCATION_SERVICE);
                  manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000 * 60
                      * 10, 1000, locationListener);
                } catch (Exception e) {
                }
              }
            });
          }
          if (fineLocation) {
            handler.post(new Runnable() {
              public void run() {
                try {
                  LocationManager manager = (LocationManager)
                      appContext.getSystemService(Context.LOCATION_SERVICE);
                  manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000 * 60 * 10,
                      1000, locationListener);
                } catch (Exception e) {
                }
              }
            });
          }
        } else {
          // Caching a last-known fix makes later calls skip the lookup altogether.
          AppConfig.setLocation(location);
        }
      }
    }
  }

  /**
   * Please do not use this method.
   *
   * @hide
   */
  public static void setTitle(String t) {
    title = t;
  }

  /**
   * Please do not use this method.
   *
   * @hide
   */
  public static String getTitle() {
    // The coin name is Strings entry 11 in wigame mode, otherwise the server coin label, and an
    // empty string when settings are absent or the label is empty.
    String coinName = "";
    if (offerSettings == null) {
      coinName = "";
    } else if ("wigame".equals(offerSettings.getBonusMethod())) {
      coinName = Strings.get(11);
    } else if (!TextUtils.isEmpty(offerSettings.getCoinLabel())) {
      coinName = offerSettings.getCoinLabel();
    } else {
      coinName = "";
    }

    // A non-empty title from setTitle wins. Otherwise Strings entry 1 is used as a String.format
    // template with the coin name as its argument.
    if (TextUtils.isEmpty(title)) {
      String template = Strings.get(1);
      return String.format(template, coinName);
    } else {
      return title;
    }
  }

  /**
   * Message what codes read by dispatchMessage; they only need to differ from one another.
   */
  private static final int MSG_TOAST = 100;

  private static final int COINS_GOT = 1000;

  private static final int COINS_GET_FAILED = 1001;

  private static final int COINS_USED = 1002;

  private static final int COINS_USE_FAILED = 1003;

  private static final int COINS_ADDED = 1004;

  private static final int COINS_ADD_FAILED = 1005;

  private static final int OFFER_COMPLETED = 1006;

  /**
   * Show toast in UI thread. You should not use this in user application.
   *
   * @param msg the message
   */
  static void showToastMessage(String msg) {
    // Can be called from any thread, and the toast appears on the main thread. handler is created
    // by init, so this needs init to have run.
    Message message = Message.obtain(handler, MSG_TOAST, msg);
    handler.sendMessage(message);
  }

  /**
   * Is WiGame user logged in
   *
   * @return login status
   */
  static boolean isWiGameLoggedIn() {
    try {
      // WiGame is found by reflection, so this compiles and loads without it. Any failure,
      // including a missing class or a null result that fails unboxing, reads as not logged in.
      // For a static method, invoke ignores its receiver argument.
      Class<?> wigameClass = Class.forName("com.wiyun.game.WiGame");
      Method loggedInMethod = wigameClass.getMethod("isLoggedIn");
      return (Boolean) loggedInMethod.invoke(wigameClass);
    } catch (Throwable throwable) {
    }
    return false;
  }

  /**
   * Get WiGame id
   *
   * @return wigame id or ""
   */
  static String getWiGameId() {
    try {
      Class<?> wigameClass = Class.forName("com.wiyun.game.WiGame");
      Method getMyIdMethod = wigameClass.getMethod("getMyId");
      String id = (String) getMyIdMethod.invoke(wigameClass);
      // A null id becomes an empty string, so callers can test it with TextUtils.isEmpty.
      return id == null ? "" : id;
    } catch (Throwable throwable) {
    }
    return "";
  }

  /**
   * Show wigame's switch account dialog
   */
  static void showWiGameSwitchAccount() {
    try {
      Class<?> wigameClass = Class.forName("com.wiyun.game.WiGame");
      Method showSwitchAccountMethod = null;
      try {
        // Prefers showSwitchAccountDialog and falls back to startUI when that method does not
        // exist. If neither can be found or invoked, a toast asks the developer to integrate
        // WiGame.
        showSwitchAccountMethod = wigameClass.getMethod("showSwitchAccountDialog");
      } catch (NoSuchMethodException e) {
      }
      if (showSwitchAccountMethod == null) {
        showSwitchAccountMethod = wigameClass.getMethod("startUI");
      }
      showSwitchAccountMethod.invoke(wigameClass);
    } catch (Throwable throwable) {
      Toast.makeText(appContext, "Can't start WiGame, do you forget integrate WiGame?",
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Check whether using wigame mode
   *
   * @return whether working in wigame mode
   */
  static boolean isWiGameMode() {
    // Case-insensitive match on the bonus method, and false until settings arrive.
    return offerSettings == null ? false : "wigame".equalsIgnoreCase(offerSettings.getBonusMethod());
  }

  /**
   * Check whether using offer mode
   *
   * @return whether working in offer mode
   */
  static boolean isOfferMode() {
    return offerSettings == null ? false : "offer".equalsIgnoreCase(offerSettings.getBonusMethod());
  }

  /**
   * Is the package installed
   *
   * @param pkgname
   * @return true or false
   */
  static boolean isPackageInstalled(String pkgname) {
    if (appContext == null) {
      return false;
    }

    PackageManager manager = appContext.getPackageManager();
    try {
      // getPackageGids throws NameNotFoundException for a package that is not installed, which
      // leads to false.
      int[] gids = manager.getPackageGids(pkgname);
      return gids != null;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return false;
  }

  /**
   * Launch a package
   *
   * @param packageName the package to launch
   * @throws android.content.ActivityNotFoundException
   */
  static void launchPackage(String packageName)
      throws ActivityNotFoundException {

    // A missing context is reported as ActivityNotFoundException, the same type as a missing
    // launcher activity, so callers need only one catch.
    if (appContext == null) {
      throw new ActivityNotFoundException("Context is null");
    }

    PackageManager manager = appContext.getPackageManager();

    // The query lists the package's launcher activities. Only the first match is started, by
    // explicit class name.
    Intent i = new Intent(Intent.ACTION_MAIN);
    i.addCategory(Intent.CATEGORY_LAUNCHER);
    i.setPackage(packageName);

    List<ResolveInfo> apps = manager.queryIntentActivities(i, 0);
    if (apps.isEmpty()) {
      throw new ActivityNotFoundException("No matching activity in " + packageName);
    }

    ResolveInfo ri = apps.get(0);
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.setClassName(packageName, ri.activityInfo.name);
    // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    appContext.startActivity(intent);
  }

  /**
   * <p/>
   * Running in sandbox mode
   *
   * @param sandbox
   */
  public static void setSandboxMode(boolean sandbox) {
    // Switches the OfferHttpClient endpoints right away. The flag is also sent as the sandbox
    // extra each time showOffers opens the list.
    sandboxMode = sandbox;
    OfferHttpClient.configureEndpoints(sandbox);
  }

  /**
   * <p/>
   * Notify that the user finished the offer. The work is done in a new thread.
   *
   * @param offerId the offer id, can get from {@link WiOfferClient#wyOfferCompleted(String, String, int)}
   */
  public static void notifyOfferCompleted(Context context, String offerId) {
    // Returns immediately, and OfferCompletionThread does the work on its own thread.
    new OfferCompletionThread(context, offerId).start();
  }

  /**
   * Is initialized
   *
   * @return initialized or not
   */
  static boolean isInitialized() {
    return initialized;
  }

  /**
   * Synchronized on the WiOffer class monitor, which is separate from lock.
   */
  static synchronized RewardConfig getOfferSettings() {
    return offerSettings;
  }

  static synchronized void setOfferSettings(RewardConfig offerSettings) {
    WiOffer.offerSettings = offerSettings;
  }

  /**
   * Get the channel of current app. Get from metadata.
   *
   * @return the channel, "Unknown" if not set by user.
   */
  static String getChannel() {
    // Reads com.wiyun.sdk.channel from manifest metadata the first time only. Missing metadata, a
    // null bundle or a non-String value ends in the catch. Any empty outcome is stored as Unknown,
    // so later calls return the cached value.
    if (TextUtils.isEmpty(channel)) {
      try {
        PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo applicationInfo = packageManager
            .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
        Bundle data = applicationInfo.metaData;
        channel = (String) data.get("com.wiyun.sdk.channel");
      } catch (Exception e) {
      } finally {
        if (TextUtils.isEmpty(channel)) {
          channel = "Unknown";
        }
      }
    }
    return channel;
  }
}
