/*
 * Drives OfferBanner inside Robolectric activities: one banner inflated from a layout and one
 * built in code are filled with ads, cycled through every transition, tapped, drawn onto a
 * recording Canvas and detached. awaitAd waits for the first ad and checks its fields. refresh
 * forces refreshes and plays every pending animation to its end, so a swap completes with no
 * frames drawn. timers snapshots the running Timer threads so a test can tell whether the banner
 * stopped its own. Each test calls Host.app before touching the banner.
 */
package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;

import com.wiyun.offer.model.Offer2;
import com.wiyun.offer.model.OfferDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferBannerTest {

    /**
     * The banner's current ad is its first child, cast to AdContainer; call this only once an ad
     * is shown, since any other first child makes the cast fail.
     */
    private static Offer2 shown(OfferBanner banner) {
        return ((AdContainer) banner.getChildAt(0)).getAd();
    }

    /**
     * Waits for hasAd, then checks the shown offer: its package is not com.wiyun.offer, it has an
     * icon, and its reward text comes from its bonus, so a bonus of 50 must read "Reward +50".
     */
    private static void awaitAd(OfferBanner banner) {
        Host.await(() -> banner.hasAd());
        Offer2 ad = shown(banner);
        assertFalse("com.wiyun.offer".equals(ad.getPackageName()));
        assertNotNull(ad.getIcon());
        assertEquals("Reward +" + ad.getBonus(), ad.getRewardText());
    }

    /**
     * Refreshes as the timer makes them, that many at once, the transition played to the end as
     * drawing frames would.
     */
    private static void refresh(final OfferBanner banner, int calls) throws InterruptedException {
        // Kept to prove at the end that a new child has replaced the one shown before these
        // refreshes.
        final View before = banner.getChildAt(0);
        for (int i = 0; i < calls; i++) {
            // Each call stands for one timer tick; several in a row overlap, and in the end only
            // one child may be left.
            banner.initOffers();
        }
        // what the calls started has reached the main looper
        Thread.sleep(500 * (calls - 1));
        // Nothing draws frames under Robolectric to advance animations, so every check first
        // finishes the animations of each child and of the banner. The condition holds only once
        // the outgoing child is gone and the single child left is not the one from before.
        Host.await(() -> {
            for (int i = banner.getChildCount() - 1; i >= 0; i--) {
                finish(banner.getChildAt(i));
            }
            finish(banner);
            return banner.getChildCount() == 1 && banner.getChildAt(0) != before;
        });
        // Whatever transition was used, the incoming ad must end up visible.
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }

    /**
     * Jumps an unfinished animation to its end. The first getTransformation call, at the current
     * time, starts it. The second falls at that time plus the duration hint plus 1 ms, which is
     * past its end, so it ends. A view with no animation, or with one already ended, is left as it
     * is.
     */
    private static void finish(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            animation.getTransformation(now, new Transformation());
            animation.getTransformation(now + animation.computeDurationHint() + 1, new Transformation());
        }
    }

    /**
     * Collects live threads whose names begin with "Timer-", the default names java.util.Timer
     * gives its threads. Comparing a snapshot taken before the banner exists with later ones shows
     * which timers the test started.
     */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-")) {
                timers.add(thread);
            }
        }
        return timers;
    }

    @Test
    public void bannerFromALayoutShowsOffersWithEachTransition() throws Exception {
        Host.app();
        // Taken before the activity exists, so any Timer thread that appears later was started
        // during this test.
        final Set<Thread> timersBefore = timers();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The layout is looked up by name at run time; its attributes supply the values asserted
        // below.
        activity.setContentView(activity.getResources().getIdentifier("banner_activity", "layout", activity.getPackageName()));
        OfferBanner banner = Host.views(activity.getWindow().getDecorView(), OfferBanner.class).get(0);

        // Each getter must return what the layout set; 60 is the smallest refresh interval
        // accepted, as refreshIntervalIsAtLeastAMinute checks.
        assertEquals(0xffffff00, banner.getTextColor());
        assertEquals(0xff000080, banner.getBackgroundColor());
        assertEquals(60, banner.getRefreshInterval());
        assertEquals(3, banner.getTransitionType());
        assertTrue(banner.isGoneIfFail() && banner.isHidePoints() && banner.isHideDownIcon());
        // With gone-if-fail set, the banner stays GONE until its first ad arrives, then turns
        // VISIBLE.
        assertEquals(View.GONE, banner.getVisibility());
        awaitAd(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The icon's cache file is named by the hex digest taken twice, first of the icon URL and
        // then of that digest, and it must exist in the wioffer folder.
        String iconName = ImageUtil.hexDigest(ImageUtil.hexDigest(shown(banner).getIconUrl()));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/" + iconName).exists());

        // Three overlapping refreshes with the layout's type 3, then one refresh with each of
        // types 1, 2 and 7, so every transition replaces an ad at least once.
        refresh(banner, 3);
        banner.setTransitionType(1);
        refresh(banner, 1);
        banner.setTransitionType(2);
        refresh(banner, 1);
        banner.setTransitionType(7);
        refresh(banner, 1);
        // A valid ad must still be shown after all the transitions.
        awaitAd(banner);

        // detached, the banner and its ads stop their timers; attached again, it refreshes again
        ViewGroup parent = (ViewGroup) banner.getParent();
        // removeView keeps a view that still has an animation as a disappearing child and does not
        // dispatch its detach, so the animation is cleared first.
        banner.clearAnimation();
        parent.removeView(banner);
        // Waits until every Timer thread still alive is one that existed before the test, meaning
        // the banner's and its ads' timers have ended.
        Host.await(() -> timersBefore.containsAll(timers()));
        parent.addView(banner);
        // Attaching again must start at least one new Timer thread right away.
        assertFalse(timersBefore.containsAll(timers()));
    }

    @Test
    public void bannerFromCodeTakesTheTappedOffer() throws Exception {
        Host.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code with the app key and secret rather than from layout attributes.
        OfferBanner banner = new OfferBanner(activity, Host.APP_KEY, Host.SECRET);
        activity.setContentView(banner);
        awaitAd(banner);
        // Refreshes until the shown offer links to an .apk, failing after 20 tries, because the
        // steps below need a downloadable offer.
        for (int i = 0; !shown(banner).getUrl().endsWith(".apk"); i++) {
            assertTrue(i < 20);
            refresh(banner, 1);
        }
        AdContainer ad = (AdContainer) banner.getChildAt(0);

        // A down and an up at the same point, 10 ms apart, make a tap, which brings up the popup
        // whose button is searched for below.
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Button take = null;
        // Keeps the last button reading "Get it free"; if there is none, take stays null and the
        // click throws.
        for (Button button : Host.views(activity.getWindow().getDecorView(), Button.class)) {
            if ("Get it free".equals(button.getText().toString())) {
                take = button;
            }
        }
        take.performClick();

        assertEquals("Start downloading " + shown(banner).getName(), ShadowToast.getTextOfLatestToast());
        // After taking the offer, the ad no longer accepts taps, the popup is gone, a
        // package-archive install is started and the server records a download check for the
        // offer.
        assertFalse(ad.isClickable());
        assertTrue(Host.views(activity.getWindow().getDecorView(), PopupLayout.class).isEmpty());
        assertEquals("application/vnd.android.package-archive", OfferListTest.awaitStarted().getType());
        assertEquals("download", OfferListTest.awaitCheck(shown(banner).getId()).get("event"));
    }

    @Test
    public void anAdWithoutAnIconShowsItsTitlePriceAndEachLineOfItsDescription() throws Exception {
        Host.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfferBanner banner = new OfferBanner(activity);
        activity.setContentView(banner);
        // An offer of ad type 2 with no icon, a name, a reward text and a two-line description.
        Offer2 offer = new Offer2();
        offer.setAdType(2);
        offer.setName("Star Farm");
        offer.setRewardText("Reward +50");
        offer.setDescription("Grow a farm\namong the stars");
        AdContainer ad = new AdContainer(activity, offer);
        banner.addView(ad);
        ad.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        ad.layout(0, 0, 320, ad.getMeasuredHeight());
        final int height = ad.getHeight();
        final List<String> drawn = new ArrayList<String>();
        // Records each drawText call instead of drawing. Text drawn at or below the view's height
        // gets a marker, so the assertion shows anything placed outside the view; null text is
        // recorded as null.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, height, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text == null || y < height ? text : text + " (below the view)");
            }
        };

        ad.draw(canvas);
        // The first draw gives the description's first line, then the name, then the reward text,
        // all inside the height.
        assertEquals("[Grow a farm, Star Farm, Reward +50]", drawn.toString());
        // the description's next line comes up after five seconds
        Thread.sleep(5100);
        drawn.clear();
        ad.draw(canvas);
        // After the line changes, drawText must never receive null text.
        assertFalse(drawn.contains(null));

        // A container with no offer takes exactly the height it is given: 40 in, 40 measured.
        AdContainer empty = new AdContainer(activity, null);
        empty.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        assertEquals(40, empty.getMeasuredHeight());
    }

    @Test
    public void clearingTheBannersCacheKeepsTheOfferDatabase() throws Exception {
        Host.app();
        // Records a taken offer so the database has a row that must survive the cache clearing.
        Host.taken("farm-1", "Star Farm", "com.example.starfarm", 1, 50, 1);
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, which is two days.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        File folder = new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer");
        File icon = new File(folder, "old-icon");
        icon.createNewFile();
        icon.setLastModified(twoDaysAgo);
        // The database file is aged as well, so it has to survive because it is kept on purpose,
        // not because it is new.
        new File(folder, "wioffer.db").setLastModified(twoDaysAgo);

        // Constructing a banner is enough to clear the aged cache files.
        new OfferBanner(Host.app());

        // The aged icon is deleted, yet the taken offer is still in the database.
        assertFalse(icon.exists());
        assertTrue(OfferDatabase.hasOffer("farm-1"));
    }

    @Test
    public void refreshIntervalIsAtLeastAMinute() throws Exception {
        OfferBanner banner = new OfferBanner(Host.app());
        // A negative interval is stored as 0 without an exception.
        banner.setRefreshInterval(-5);
        assertEquals(0, banner.getRefreshInterval());
        try {
            // 59 throws IllegalArgumentException and leaves the stored 0 unchanged.
            banner.setRefreshInterval(59);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, banner.getRefreshInterval());
    }
}
