package com.wiyun.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;

import com.wiyun.offer.model.Offer2;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfferBannerTest {

    private static Offer2 shown(OfferBanner banner) {
        return ((AdContainer) banner.getChildAt(0)).getAd();
    }

    private static void awaitAd(OfferBanner banner) {
        Host.await(() -> banner.hasAd());
        Offer2 ad = shown(banner);
        assertFalse("com.wiyun.offer".equals(ad.getPackageName()));
        assertNotNull(ad.getIcon());
        assertEquals("Reward +" + ad.getBonus(), ad.getCompleteEvent());
    }

    /**
     * A refresh as the timer makes it, its transition played to the end as drawing frames would.
     */
    private static void refresh(final OfferBanner banner) {
        final View before = banner.getChildAt(0);
        banner.initOffers();
        Host.await(() -> {
            for (int i = banner.getChildCount() - 1; i >= 0; i--) {
                finish(banner.getChildAt(i));
            }
            finish(banner);
            return banner.getChildCount() == 1 && banner.getChildAt(0) != before;
        });
        assertEquals(View.VISIBLE, banner.getChildAt(0).getVisibility());
    }

    private static void finish(View view) {
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasEnded()) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            animation.getTransformation(now, new Transformation());
            animation.getTransformation(now + animation.computeDurationHint() + 1, new Transformation());
        }
    }

    @Test
    public void bannerFromALayoutShowsOffersWithEachTransition() throws Exception {
        Host.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        activity.setContentView(activity.getResources().getIdentifier("banner_activity", "layout", activity.getPackageName()));
        OfferBanner banner = Host.views(activity.getWindow().getDecorView(), OfferBanner.class).get(0);

        assertEquals(0xffffff00, banner.getTextColor());
        assertEquals(0xff000080, banner.getBackgroundColor());
        assertEquals(60, banner.getRefreshInterval());
        assertEquals(3, banner.getTransitionType());
        assertTrue(banner.isGoneIfFail() && banner.isHidePoints() && banner.isHideDownIcon());
        assertEquals(View.GONE, banner.getVisibility());
        awaitAd(banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        String iconName = ImageUtil.hexDigest(ImageUtil.hexDigest(shown(banner).getIconUrl()));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".wiyun/wioffer/" + iconName).exists());

        refresh(banner);
        banner.setTransitionType(1);
        refresh(banner);
        banner.setTransitionType(2);
        refresh(banner);
        banner.setTransitionType(7);
        refresh(banner);
        awaitAd(banner);
    }

    @Test
    public void bannerFromCodeTakesTheTappedOffer() throws Exception {
        Host.app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OfferBanner banner = new OfferBanner(activity, Host.APP_KEY, Host.SECRET);
        activity.setContentView(banner);
        awaitAd(banner);
        for (int i = 0; !shown(banner).getUrl().endsWith(".apk"); i++) {
            assertTrue(i < 20);
            refresh(banner);
        }
        AdContainer ad = (AdContainer) banner.getChildAt(0);

        ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Button take = null;
        for (Button button : Host.views(activity.getWindow().getDecorView(), Button.class)) {
            if ("Get it free".equals(button.getText().toString())) {
                take = button;
            }
        }
        take.performClick();

        assertEquals("Start downloading " + shown(banner).getName(), ShadowToast.getTextOfLatestToast());
        assertFalse(ad.isClickable());
        assertTrue(Host.views(activity.getWindow().getDecorView(), PopupLayout.class).isEmpty());
        assertEquals("application/vnd.android.package-archive", OfferListTest.awaitStarted().getType());
        assertEquals("download", OfferListTest.awaitCheck(shown(banner).getId()).get("event"));
    }

    @Test
    public void refreshIntervalIsAtLeastAMinute() throws Exception {
        OfferBanner banner = new OfferBanner(Host.app());
        banner.setRefreshInterval(-5);
        assertEquals(0, banner.getRefreshInterval());
        try {
            banner.setRefreshInterval(59);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, banner.getRefreshInterval());
    }
}
