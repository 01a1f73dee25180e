/*
 * Hosts an offer wall: a full-screen WebView under a toolbar that loads the offer server's page
 * and lets that page call this activity's public methods through a JavaScript object named
 * wioffer. onCreate builds the views first and then calls initialize, which registers a broadcast
 * receiver for download and reload events, reads the keys from the launching intent and loads the
 * page once offer settings exist. Page calls such as offers and click_offer start work in WiOffer,
 * OfferManager and OfferHttpClient. Results come back through onWYEvent and are passed to the page
 * as wioffer_response(...) calls, or shown as toasts. The field currentOffer is shared by the
 * receiver, the lifecycle methods and click_offer, and it allows only one non-market download at a
 * time.
 */
package com.wiyun.offer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.OfferContract;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.locale.Strings;
import com.wiyun.offer.event.EventDispatcher;
import com.wiyun.offer.event.EventListener;
import com.wiyun.offer.event.Request;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Its public methods with lowercase underscore names are what the loaded page calls as
 * wioffer.name(...), because buildLayout passes this activity to addJavascriptInterface.
 */
public class OfferList extends Activity implements View.OnClickListener, EventListener {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView coinsView;
    LinearLayout toolbar;
    private String appKey;
    private String secretKey;
    /**
     * While non-null, a non-market download is running and click_offer turns down new ones; it is
     * cleared by the failed and success broadcasts.
     */
    private Offer2 currentOffer;
    /**
     * Stays false until the end of initialize, so the offers() call made there with the other page
     * methods does nothing.
     */
    private boolean offersLoaded;
    private boolean sandbox;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            // A failed download only frees the slot, so the user can pick another offer, while a
            // successful one also closes the wall.
            if ("com.wiyun.offer.ACTION_DOWNLOAD_START".equals(action) || "com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS".equals(action)) {
                // start and progress need no handling here
            } else if ("com.wiyun.offer.ACTION_DOWNLOAD_FAILED".equals(action)) {
                currentOffer = null;
            } else if ("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS".equals(action)) {
                currentOffer = null;
                finish();
            } else if ("com.wiyun.offer.ACTION_RELOAD".equals(action)) {
                // The old load is stopped before the reload so a half-finished page does not keep
                // running alongside the new one.
                webView.stopLoading();
                webView.reload();
            } else if ("com.wiyun.offer.ACTION_SETTINGS_GOT".equals(action)) {
                titleView.setText(WiOffer.getTitle());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Views must exist before initialize, because it loads the URL into webView and the
        // receiver it registers updates titleView.
        buildLayout();
        initialize();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (OfferHttpClient.isSandbox()) {
            Toast.makeText(this, "Currently running in sandbox mode", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A value is only copied in when OfferManager reports one, so a non-null local
        // currentOffer is never cleared here.
        Offer2 offer = OfferManager.currentOffer();
        if (offer != null) {
            currentOffer = offer;
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        EventDispatcher.getInstance().removeListener(this);
        // Removing both clients stops OfferWebClient callbacks from reaching progressBar and
        // coinsView after the activity is destroyed.
        webView.stopLoading();
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        super.onDestroy();
    }

    private void initialize() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_START");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_PROGRESS");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
        filter.addAction("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
        filter.addAction("com.wiyun.offer.ACTION_RELOAD");
        filter.addAction("com.wiyun.offer.ACTION_SETTINGS_GOT");
        // The receiver is registered before the key check so that onDestroy, which always
        // unregisters it, still has a matching registration when the activity finishes early.
        registerReceiver(receiver, filter);

        Intent intent = getIntent();
        appKey = intent.getStringExtra("app_key");
        secretKey = intent.getStringExtra("secret_key");
        sandbox = intent.getBooleanExtra("sandbox", false);

        if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(secretKey)) {
            finish();
            return;
        }

        EventDispatcher.getInstance().addListener(this);

        // Without settings nothing loads here; the page is then loaded when onWYEvent gets a
        // successful action 6 event, which runs the same two steps.
        if (WiOffer.getOfferSettings() != null) {
          loadUrl(buildOfferUrl());
          if (WiOffer.isOfferMode()) {
            WiOffer.getCoins();
          }
        }

        currentOffer = OfferManager.currentOffer();

        // WiOffer is set up from the intent's keys only if no app key is stored yet, so a running
        // setup is not started again.
        if (TextUtils.isEmpty(AppConfig.getAppKey())) {
            WiOffer.init(getApplicationContext(), appKey, secretKey);
            WiOffer.setSandboxMode(sandbox);
        }

        // Each of these calls with null arguments returns at its own null guard, and offers()
        // returns because offersLoaded is still false.
        show_dialog(null, null, null, null);
        show_dialog(null, null, null, null, null);
        show_info(null);
        click_offer(null, null, null, null, null, 0, null);
        offer_complete(null, null, 0);
        offers();
        offersLoaded = true;
    }

    private String buildOfferUrl() {
        StringBuilder sb = new StringBuilder();
        // The values are appended as they are, giving for example base +
        // "/offer/page?app_key=K&device_id=D&device_uuid=U".
        sb.append(OfferHttpClient.httpBaseUrl)
          .append("/offer/page?app_key=")
          .append(appKey)
          .append("&device_id=")
          .append(DeviceInfo.getDeviceId())
          .append("&device_uuid=")
          .append(DeviceInfo.getDeviceUuid());
        return sb.toString();
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
    }

    private void buildLayout() {
        LinearLayout realLayout = new LinearLayout(this);
        realLayout.setOrientation(LinearLayout.VERTICAL);

        setContentView(realLayout);

        toolbar = new LinearLayout(this);
        {
            toolbar.setBackgroundColor(0xFF345579);
            toolbar.setOrientation(LinearLayout.HORIZONTAL);
            toolbar.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbar.setPadding(5, 5, 5, 2);
            realLayout.addView(toolbar, p);

            // Id 1000 sends clicks on this back button to the first case in onClick.
            Button b = new Button(this);
            b.setText(Strings.get(2));
            b.setOnClickListener(this);
            b.setId(1000);
            p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toolbar.addView(b, p);

            titleView = new TextView(this);
            titleView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            titleView.setText(WiOffer.getTitle());
            titleView.setGravity(Gravity.CENTER);
            titleView.setSingleLine(true);
            p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the title take all toolbar width the button and status area leave
            // over.
            p.weight = 1f;
            p.leftMargin = (int)ImageUtil.dpToPx(5);
            toolbar.addView(titleView, p);

            // The coin label and the spinner share this frame at its center; OfferWebClient shows
            // one and hides the other as pages start and finish.
            FrameLayout statusView = new FrameLayout(this);
            p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.leftMargin = (int)ImageUtil.dpToPx(17);
            toolbar.addView(statusView, p);

            coinsView = new TextView(this);
            coinsView.setTextAppearance(this, android.R.style.TextAppearance_Small);
            coinsView.setVisibility(View.INVISIBLE);
            coinsView.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fp.gravity = Gravity.CENTER;
            statusView.addView(coinsView, fp);

            progressBar = new ProgressBar(this);
            progressBar.setIndeterminate(true);
            fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            fp.gravity = Gravity.CENTER;
            statusView.addView(progressBar, fp);

            progressBar.setVisibility(View.VISIBLE);
        }

        this.webView = new WebView(this);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Weight 1 makes the WebView fill all height below the toolbar.
        p.weight = 1f;
        realLayout.addView(this.webView, p);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setMapTrackballToArrowKeys(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        // Enable DOM storage through reflection so older API levels still work
        if (Build.VERSION.SDK_INT > 6) {
            // getMethod throws when the method is missing, and the catch then leaves DOM storage
            // at its default instead of failing the layout.
            try {
                Method setDomStorageEnabled = settings.getClass().getMethod("setDomStorageEnabled", boolean.class);
                if (setDomStorageEnabled != null) {
                    setDomStorageEnabled.invoke(settings, true);
                }
            } catch (Throwable ignored) { }
        }

        webView.setWebViewClient(new OfferWebClient());
        webView.addJavascriptInterface(this, "wioffer");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case 1000:
            // Back walks the page history first and only closes the wall when there is nothing to
            // go back to.
            if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                finish();
            }
            break;
        case 1001:
            OfferManager.requestAbort();
            break;
        }
    }

    private void stopLoading() {
        webView.stopLoading();
    }

    private final class OfferWebClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);
            if (WiOffer.isOfferMode()) {
              coinsView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            coinsView.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link the page follows first stops the current load, whether it stays inside
            // the WebView or not.
            stopLoading();
            // only the offer server's pages get the wioffer interface; any other link opens outside the wall
            if (!OfferHttpClient.domain.equalsIgnoreCase(String.valueOf(Uri.parse(url).getHost()))) {
                download(url);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    /////////////////////////////////////////////////////////////
    // H5 API
    /////////////////////////////////////////////////////////////
    public void offer_complete(final String offerId, final String offerName, final int bonus) {
        // Calls made by the page arrive on a thread other than the UI thread, so the work is
        // posted with runOnUiThread.
        if (offerId == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WiOffer.dispatchOfferCompleted(offerId, offerName, bonus);
            }
        });
    }

    public void offers() {
        if (offersLoaded) {
            // The tag "offers" comes back in onWYEvent case 1, which sends the list to the page as
            // wioffer_response('offers',200,[...]).
            OfferHttpClient.fetchOffers("offers");
        }
    }

    public void click_offer(final String offerId,
                            final String offerName,
                            final String url,
                            final String type,
                            final String completeEvent,
                            final int bonus,
                            final String packageName)
    {
        if (offerId == null) return;
        // A limit of 0 or less means no daily limit; with a limit of 3 and 3 downloads already
        // counted today, a toast is shown and nothing else happens.
        final int dayLimit = WiOffer.getDayLimit();
        if (dayLimit > 0) {
            if (OfferDatabase.getDownloadCountToday() >= dayLimit) {
                Toast.makeText(this, Strings.get(10), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        final Offer2 o = new Offer2();
        o.setId(offerId);
        o.setName(offerName);
        o.setPackageName(packageName);
        o.setUrl(url);
        o.setType(OfferContract.OfferTable.parseType(type));
        o.setObjective(OfferContract.OfferTable.parseAction(completeEvent));
        o.setBonus(bonus);
        // Store links open the store app right away and are only recorded as pending and reported
        // when the completion event parses to a value above 0; otherwise the call does nothing.
        if (url.startsWith("market")) {
            if (OfferContract.OfferTable.parseAction(completeEvent) > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                WiOffer.putOffer(o);
                OfferDatabase.updateOfferStatusPending(offerId, 1);
                OfferHttpClient.reportOfferCheck(offerId, "download");
            }
        } else {
            // Only one non-market download may run; a second click only shows a toast while
            // currentOffer is set.
            if (currentOffer != null) {
                // An offer download is already in progress
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OfferList.this, Strings.get(7), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If OfferManager is busy the click is dropped without a message; otherwise
                    // the offer is saved, handed to OfferManager and becomes currentOffer.
                    if (OfferManager.isIdle()) {
                        OfferDatabase.saveOffer(o);
                        OfferManager.submit(o);
                        currentOffer = o;
                        Toast.makeText(WiOffer.getContext(), Strings.get(12) + o.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void show_info(final String message) {
        if (message == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(OfferList.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void show_dialog(final String title, final String message, final String btnPositive, final String btnNegative) {
        if (title == null) return;
        // The four-argument form answers the page under the fixed tag "show_dialog".
        show_dialog(title, message, btnPositive, btnNegative, "show_dialog");
    }

    public void show_dialog(final String title,
                            final String message,
                            final String btnPositive,
                            final String btnNegative,
                            final String tag)
    {
        if (title == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(OfferList.this);
                // The negative button only closes the dialog and sends nothing to the page.
                builder.setTitle(title).setMessage(message).setNegativeButton(btnNegative, null);
                // A positive button appears only when its label is non-empty, and pressing it
                // replies wioffer_response(tag,200,'').
                if (!TextUtils.isEmpty(btnPositive)) {
                    builder.setPositiveButton(btnPositive, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sendJsResponse(tag, 200, "", false);
                        }
                    });
                }
                builder.show();
            }
        });
    }

    private void sendJsResponse(final String tag, final int code, final String message, final boolean isJson) {
        final StringBuilder sb = new StringBuilder();
        // JSON text is sent bare and any other message is wrapped in single quotes: tag
        // "is_app_installed" with message "true" gives
        // javascript:wioffer_response('is_app_installed',200,'true').
        sb.append("javascript:wioffer_response('")
          .append(tag).append("',").append(code).append(",")
          .append(isJson ? "" : "'").append(message).append(isJson ? "" : "'")
          .append(")");
        // The script URL is loaded on the UI thread because callers include page calls and
        // onWYEvent, which may run on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(sb.toString());
            }
        });
    }

    @Override
    public void onWYEvent(final Request e) {
        switch (e.action) {
        // Action 1 carries the offer list asked for by offers(); a failed request and a list that
        // cannot be turned into JSON both show the same toast and close the wall.
        case 1:
            if (e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(OfferList.this, Strings.get(9), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            } else {
                try {
                    String js = Offer2.toJsonArray((List<Offer2>)e.result);
                    sendJsResponse("offers", 200, js, true);
                } catch (Exception ignored) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(OfferList.this, Strings.get(9), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
            break;
        // A failed action 6 closes the wall, while success loads the offer page and, in offer
        // mode, asks for the coin balance that action 3 then shows.
        case 6:
            if (e.failed) {
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  Toast.makeText(OfferList.this, Strings.get(14), Toast.LENGTH_SHORT).show();
                  finish();
                }
              });
            } else {
              loadUrl(buildOfferUrl());
              if (WiOffer.isOfferMode()) {
                WiOffer.getCoins();
              }
            }
            break;
        // Only a successful coin result updates the label, formatting Strings.get(18) with the
        // coin name and e.coins; a failure leaves the old text.
        case 3:
            if (!e.failed) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        coinsView.setText(String.format(Strings.get(18),
                                                WiOffer.getCoinName(),
                                                e.coins));
                    }
                });
            }
            break;
        }
    }

    public void is_app_installed(final String pkg) {
        // The page gets the text 'true' or 'false' back under the tag "is_app_installed", not a
        // boolean.
        sendJsResponse("is_app_installed", 200, (WiOffer.isPackageInstalled(pkg) ? "true" : "false"), false);
    }

    public void start_app(final String pkg) {
        try {
            // A package with nothing to launch is ignored without telling the page.
            WiOffer.launchPackage(pkg);
        } catch (ActivityNotFoundException ignored) { }
    }

    /**
     * Used both by the page and by shouldOverrideUrlLoading for links off the offer server; any
     * failure to open the URL, such as no app handling it, is ignored.
     */
    public void download(final String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        } catch (Exception ignored) { }
    }
}
