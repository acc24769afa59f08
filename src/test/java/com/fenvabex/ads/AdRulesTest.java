/*
 * Checks the timing rules behind the ads on the main looper's virtual clock: AbstractRetryableAd's
 * delayed retries and their limit, and InterstitialMultipleAd's readiness, priority order and
 * cooldown. Retries and loads are posted to the main looper, so each idle moves time forward and
 * runs whatever has come due.
 */
package com.fenvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenvabex.AppActivity;
import com.fenvabex.changsjads.ChanSJID;
import com.fenvabex.changsjads.ChuanSJInteraction;
import com.fenvabex.changsjads.ChuanSjNativeInterstitial;
import com.fenvabex.utils.AdsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The rules the ads rest on: retries, readiness and the interstitial cooldown. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A failing reload is retried 10 s later, at most 3 times; cancelRetry (a load) starts the count again. */
    @Test
    public void retriesStopAtTheLimit() {
        // An array so the anonymous subclass can count its runs; each run calls startRetry again,
        // the way a failed reload would.
        final int[] runs = {0};
        AbstractRetryableAd ad = new AbstractRetryableAd() {
            @Override
            protected void onExecute() {
                runs[0]++;
                startRetry();// the reload fails again
            }
        };
        ad.startRetry();
        assertTrue(ad.isRetryTaskRunning());
        // At 9.999 s nothing has run. The first retry runs at 10 s and two more follow 10 s apart,
        // after which startRetry schedules nothing, so the count stops at 3.
        idle(9999);
        assertEquals(0, runs[0]);
        idle(60000);
        assertEquals(3, runs[0]);
        assertTrue(ad.isReachMaxRetryTime());
        assertFalse(ad.isRetryTaskRunning());
        // cancelRetry resets the count, so one more retry runs 10 s after the new start.
        ad.cancelRetry();
        ad.startRetry();
        idle(10000);
        assertEquals(4, runs[0]);
    }

    /** Ready when any element is; the first ready one in priority order shows; after it closes, 45 s of cooldown. */
    @Test
    public void interstitialOrderReadinessAndCooldown() {
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();// sets the rules
        InterstitialMultipleAd inter = new InterstitialMultipleAd();
        inter.addAdElement("SDK_VIDEO", new ChuanSJInteraction(game, ""));// unset slot: never ready
        inter.addAdElement("NATIVE", new ChuanSjNativeInterstitial(game, ChanSJID.NATIVE_INTER_ID));
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        // The interstitial layer is the last child of the ad frame.
        ViewGroup layer = (ViewGroup) frame.getChildAt(frame.getChildCount() - 1);
        // Nothing has loaded right after construction. By 500 ms the native element has loaded,
        // which makes the whole ad ready even though the video slot never is.
        assertFalse(inter.isInterstitialReady());
        idle(500);
        assertTrue(inter.isInterstitialReady());
        inter.showInterstitial();
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The layer's last child is its close control.
        layer.getChildAt(layer.getChildCount() - 1).performClick();// close
        assertEquals(View.GONE, layer.getVisibility());
        idle(500);// the next ad is loaded
        inter.showInterstitial();
        // Within 45 s of closing, a show request does nothing even though an ad is ready.
        assertEquals(View.GONE, layer.getVisibility());
        idle(45000);
        inter.showInterstitial();
        assertEquals(View.VISIBLE, layer.getVisibility());
    }
}
