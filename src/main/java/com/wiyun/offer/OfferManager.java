/*
 * A single background worker thread downloads one offer's APK at a time to external storage and
 * shows progress in an ongoing notification. It then opens the system package installer, or
 * launches the app instead when it is already installed and the offer's objective is above 1.
 * Callers start the thread with ensureStarted, hand it work with submit (accepted only while idle)
 * and can stop a download with requestAbort. The static lock guards the hand-off of the offer
 * field and wakes the thread. Outcomes are recorded through WiOffer.putOffer and OfferDatabase
 * status updates, reported through OfferHttpClient, and broadcast as download success or failure
 * intents to receivers registered at runtime.
 */
package com.wiyun.offer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;

import com.wiyun.offer.locale.Strings;
import com.wiyun.offer.model.OfferDatabase;
import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.util.CacheKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class OfferManager extends Thread {

    /**
     * Monitor shared by the static API and the worker thread: submit and requestAbort notify on
     * it, and run waits on it.
     */
    private static Object lock = new Object();
    private Offer2 offer;
    private boolean cancelled;
    /**
     * Volatile because requestAbort sets it from another thread, while saveResponse polls it
     * between reads without holding lock.
     */
    private volatile boolean aborted;
    private static OfferManager instance;
    /**
     * downloadedBytes and totalBytes are written only by the worker and read through the static
     * getters that feed showProgress. reportedBytes is the downloadedBytes value at the last
     * progress notification.
     */
    private int downloadedBytes;
    private int totalBytes;
    private int reportedBytes;
    private int layoutId;
    private int iconId;
    // MD5 of each apk this process downloaded, by path: only such a file is reused
    private static final Map<String, String> savedDigests = new HashMap<String, String>();

    /**
     * The thread is a daemon, so a waiting worker does not keep the process alive. Once run ends,
     * clearInstance lets a later call start a new worker.
     */
    public static void ensureStarted() {
        if(instance == null) {
            instance = new OfferManager();
            instance.setDaemon(true);
            instance.start();
        }
    }

    /**
     * Looks up the notification layout by name in the host app's resources and uses the host app's
     * icon; if the package lookup fails, iconId stays 0.
     */
    private OfferManager() {
        cancelled = false;
        reportedBytes = 0;
        layoutId = WiOffer.getContext().getResources().getIdentifier(
                "wy_offer_notification", "layout", WiOffer.getContext().getPackageName());
        try {
            PackageManager pm = WiOffer.getContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(WiOffer.getContext().getPackageName(), 0);
            iconId = ai.icon;
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    private void clearInstance() {
        instance = null;
    }

    public static Offer2 currentOffer() {
        synchronized(lock) {
            if(instance != null)
                return instance.offer;
            return null;
        }
    }

    public static void requestAbort() {
        synchronized(lock) {
            if(instance != null) {
                instance.aborted = true;
                lock.notify();
            }
        }
    }

    public static boolean isIdle() {
        synchronized(lock) {
            return (instance != null && instance.offer == null);
        }
    }

    /**
     * An offer is dropped silently if no worker exists or one is already busy, so callers can
     * check isIdle first. Accepting an offer resets aborted, so an abort aimed at the previous
     * download does not stop this one.
     */
    public static void submit(Offer2 offer) {
        synchronized(lock) {
            if(instance == null || instance.offer != null) {
            } else {
                instance.offer = offer;
                instance.aborted = false;
                lock.notify();
            }
        }
    }

    public static int getTotalBytes() {
        if(instance != null)
            return instance.totalBytes;
        // Without a worker the getters report 0 of 1000000, the same total that run uses when the
        // response has no Content-Length.
        return 1000000;
    }

    public static int getDownloadedBytes() {
        if(instance != null)
            return instance.downloadedBytes;
        return 0;
    }

    /**
     * When an offer's objective is above 1 and its package is installed, the app is launched,
     * recorded with status 3 and reported as a launch instead of being downloaded. This returns
     * true once launchPackage succeeds, even if the later bookkeeping throws; it returns false if
     * launchPackage itself throws.
     */
    private boolean launchExisting() {
        boolean doLaunch = false;
        if(offer.getObjective() > 1 &&
                WiOffer.isPackageInstalled(offer.getPackageName())) {
            try {
                WiOffer.launchPackage(offer.getPackageName());
                doLaunch = true;
                WiOffer.putOffer(offer);
                OfferDatabase.updateOfferStatusPending(offer.getId(), 3);
                OfferHttpClient.reportOfferCheck(offer.getId(), "launch");
            } catch(Exception e) {

            }
        }
        return doLaunch;
    }

    private void onDownloaded(File apkFile) {
        // launchExisting is checked again after the download, so a package installed in the
        // meantime is launched instead. Otherwise the offer is recorded with status 1 and the
        // installer is opened on the saved file.
        if(!launchExisting()) {
            WiOffer.putOffer(offer);
            OfferDatabase.updateOfferStatusPending(offer.getId(), 1);
            OfferHttpClient.reportOfferCheck(offer.getId(), "download");
            Context context = WiOffer.getContext();
            if(context != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch(Throwable e) {
                    // If starting the install intent throws, the downloaded APK is deleted rather
                    // than left on storage.
                    apkFile.delete();
                }
                NotificationManager nm = (NotificationManager) WiOffer.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the offer's hashCode, the same id showProgress posts
                // under, so this removes the progress notification.
                int notifId = offer.hashCode();
                nm.cancel(notifId);

                intent = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
                intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                context.sendBroadcast(intent);
            }
        }
    }

    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        while(!cancelled) {
            synchronized(lock) {
                // Waits until submit sets offer. requestAbort also notifies, but while offer is
                // still null the loop simply waits again.
                while(offer == null) {
                    try {
                        lock.wait();
                        if(cancelled)
                            break;
                    } catch(InterruptedException e) {

                    }
                }
            }
            if(cancelled) {
                clearInstance();
                return;
            }
            // An already installed app is launched without downloading. The offer is cleared here
            // because this continue comes before the try, so the finally below never runs.
            if(launchExisting()) {
                offer = null;
                downloadedBytes = 0;
                Context context = WiOffer.getContext();
                if(context != null) {
                    Intent intent = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
                    intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    context.sendBroadcast(intent);
                }
                continue;
            }
            boolean success = false;
            DefaultHttpClient client = null;
            try {
                // The file name is a digest of the URL, so each download URL maps to one fixed
                // path that later downloads can reuse.
                String urlHash = ImageUtil.hexDigest(offer.getUrl());
                File file = new File(Environment.getExternalStorageDirectory().getPath(), ".wiyun/wioffer/" + urlHash + ".apk");
                client = OfferHttpClient.createHttpClient();
                HttpGet req = new HttpGet(offer.getUrl());
                HttpResponse resp = client.execute(req);
                // onFailed runs, and the continue still passes through finally, which closes the
                // client and clears offer so the thread goes back to waiting.
                if(resp.getStatusLine().getStatusCode() >= 300) {
                    onFailed();
                    continue;
                }
                Header contentLength = resp.getFirstHeader("Content-Length");
                totalBytes = 1000*1000;
                if(contentLength != null) {
                    totalBytes = ImageUtil.parseDecimalInt(contentLength.getValue());
                    // reuse an earlier download of this process if it has the expected size, is unchanged and opens as a zip
                    try {
                        // savedDigests holds only files this process wrote, so a file left by an
                        // earlier process never matches and is downloaded again. Opening the file
                        // with ZipFile is the only check on its contents.
                        if(file.exists() && file.length() == totalBytes && ImageUtil.toHex(CacheKeys.hashFile(file)).equals(savedDigests.get(file.getPath()))) {
                            ZipFile f = null;
                            try {
                                f = new ZipFile(file);
                                success = true;
                            } catch(Exception e1) {
                            } finally {
                                if(f != null) {
                                    f.close();
                                    f = null;
                                }
                            }
                        }
                    } catch(Exception e) {

                    }
                }
                Context context = WiOffer.getContext();
                if(success) {
                    // The response body is not read in this case; the finally block shuts down the
                    // connection manager, which discards it.
                    onDownloaded(file);
                    continue;
                }
                if(context != null) {
                    showProgress(offer.getName());
                }
                if(saveResponse(resp, file)) {
                    // The digest is recorded only after a complete save, because a failed or
                    // aborted save deletes the file. A partial file can therefore never be reused.
                    savedDigests.put(file.getPath(), ImageUtil.toHex(CacheKeys.hashFile(file)));
                    onDownloaded(file);
                } else {
                    file.delete();
                    // After a user abort no error toast is shown, but the notification is still
                    // removed and the failure broadcast is still sent.
                    if(!aborted)
                        WiOffer.showToastMessage(Strings.get(6));
                    if(context != null) {
                        ((NotificationManager) WiOffer.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                            .cancel(offer.hashCode());
                        Intent intent = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
                        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                        context.sendBroadcast(intent);
                    }
                }
            } catch(Exception e) {
                onFailed();
            } finally {
                try {
                    if(client != null) {
                        client.getConnectionManager().shutdown();
                        client = null;
                    }
                } catch(Exception e) {
                }
                // Clearing offer here makes the worker idle again for isIdle and submit on every
                // path through the try, including failures and reuse.
                offer = null;
                downloadedBytes = 0;
                reportedBytes = 0;
            }
        }
        clearInstance();
    }

    /**
     * Shared failure path for HTTP errors and exceptions. It always shows the error toast, removes
     * the progress notification and broadcasts the failure.
     */
    private void onFailed() {
        WiOffer.showToastMessage(Strings.get(6));
        Context context = WiOffer.getContext();
        if(context != null) {
            ((NotificationManager) WiOffer.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(offer.hashCode());
            Intent intent = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Streams the body in 4 KB chunks and checks cancelled and aborted after each write. When
     * either is set, the partial file is deleted and false is returned; a read or write exception
     * has the same result.
     */
    private boolean saveResponse(HttpResponse res, File file) throws IOException {
        byte[] buf = new byte[1024*4];
        HttpEntity entity = res.getEntity();
        InputStream is = entity.getContent();
        if(is == null) {
            return false;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            while(true) {
                int read = is.read(buf);
                if(read == -1)
                    break;
                fos.write(buf, 0, read);
                if(cancelled || aborted) {
                    if(fos != null) {
                        fos.flush();
                        fos.close();
                        fos = null;
                    }
                    file.delete();
                    return false;
                }
                downloadedBytes += read;

                if(WiOffer.getContext() != null) {
                    // The notification is refreshed only after more than 100000 new bytes. For
                    // example, with full 4096-byte reads that is every 25th read, since 24 × 4096
                    // = 98304 does not pass the threshold and 25 × 4096 = 102400 does.
                    if(downloadedBytes - reportedBytes > 100000) {
                        showProgress(offer.getName());
                        reportedBytes = downloadedBytes;
                    }
                }
            }
            return true;
        } catch(Exception e) {
            file.delete();
            return false;
        } finally {
            try {
                if(fos != null) {
                    fos.flush();
                    fos.close();
                    fos = null;
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Rebuilds and reposts the whole ongoing notification each time, under the offer's hashCode
     * id, so later posts replace it and cancel removes it. The image and event panels are hidden
     * so that only the download views show.
     */
    private void showProgress(String offerTitle) {
        String msg = new StringBuilder().append(Strings.get(13)).append(" \"")
            .append(offerTitle).append("\"...").toString();
        Intent notifIntent = new Intent(WiOffer.getContext(), OfferList.class);
        notifIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = WiOffer.getContext().getPackageName();

        Notification notification = new Notification();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon = iconId;
        notification.tickerText = msg;

        notification.contentIntent = PendingIntent.getActivity(WiOffer.getContext(), 0,
            notifIntent, 0);

        RemoteViews contentView = new RemoteViews(packageName, layoutId);
        contentView.setViewVisibility(Res.getResId("panel_image"), View.GONE);
        contentView.setViewVisibility(Res.getResId("panel_event"), View.GONE);
        contentView.setProgressBar(Res.getResId("down_progress_bar"), getTotalBytes(),
            getDownloadedBytes(), false);
        contentView.setTextViewText(Res.getResId("down_title"), msg);
        // The percentage is computed in long arithmetic so downloaded × 100 cannot overflow an
        // int, and a zero total shows 0%. For example, 250000 of 1000000 gives 250000 × 100 /
        // 1000000 = 25%.
        contentView.setTextViewText(Res.getResId("down_progress_info"),
            String.format("%d/%d (%d%%)", getDownloadedBytes(), getTotalBytes(),
                (getTotalBytes() == 0 ? 0 : (getDownloadedBytes() * 100L / getTotalBytes()))));
        contentView.setImageViewResource(Res.getResId("image"), iconId);

        notification.contentView = contentView;

        NotificationManager nm = (NotificationManager) WiOffer.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(offer.hashCode(), notification);

    }
}
