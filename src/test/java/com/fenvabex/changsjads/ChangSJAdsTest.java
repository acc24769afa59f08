package com.fenvabex.changsjads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenvabex.AppActivity;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.SPUtils;
import com.fenvabex.utils.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ChangSJAdsTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String nextActivity(ChangSJAdsSplash splash) {
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 1: 1.5 s after launch the splash ad shows with an "Ns | 跳过" countdown; 5 s later the game opens. */
    @Test
    public void splashShowsAdWithCountdownThenOpensGame() {
        ChangSJAdsSplash splash = Robolectric.buildActivity(ChangSJAdsSplash.class).setup().get();
        idle(2000);// splashStart at 1.5 s, the ad loaded 0.5 s later
        Button time = splash.findViewById(R.id.bt_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        String first = time.getText().toString();
        assertTrue(first, first.matches("\\ds \\| 跳过"));
        idle(1000);
        assertFalse(first.equals(time.getText().toString()));// counting down
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.lin_root)).getChildCount());
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(4000);
        assertEquals(AppActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    /** Job 1: with the splash ad switched off, or after a purchase, the game opens without an ad. */
    @Test
    public void splashOpensGameWithoutAdWhenOffOrPurchased() {
        SPUtils.getInstance("ads_switch").put("splash", "false");
        assertOpensGameWithoutAd();
        SPUtils.getInstance("ads_switch").put("splash", "true");
        SPUtils.getInstance("purchase_rule").put("purchased", Collections.singleton("remove_ads"));
        assertOpensGameWithoutAd();
    }

    private static void assertOpensGameWithoutAd() {
        ChangSJAdsSplash splash = Robolectric.buildActivity(ChangSJAdsSplash.class).setup().get();
        idle(1500);
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.lin_root)).getChildCount());
        assertEquals(AppActivity.class.getName(), nextActivity(splash));
    }

    /** Job 7: the feed-list ad shows in the ad frame centred on the param's point, at its size, and hides. */
    @Test
    public void feedListShowsAtParamPositionAndHides() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        ChuanSJNativeExpressAd feed = new ChuanSJNativeExpressAd(game, ChanSJID.FEED_ADS);
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        View box = frame.getChildAt(frame.getChildCount() - 1);
        idle(500);
        feed.showFeedListAd("0.5|||0.2|||600|||500");
        idle(500);// reloaded at the asked size, then shown
        assertEquals(View.VISIBLE, box.getVisibility());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        Point screen = ScreenUtils.getScreenMetrics();
        assertEquals(600, lp.width);
        assertEquals(500, lp.height);
        assertEquals((int) (0.5 * screen.x) - 300, lp.leftMargin);
        assertEquals((int) (0.2 * screen.y) - 250, lp.bottomMargin);
        feed.hideFeedListAd();
        assertEquals(View.GONE, box.getVisibility());
    }
}
