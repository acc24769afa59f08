/*
 * Drives the ads the way the game does: WJUtils.callAction posts a message id with a string param,
 * and callActionRetString answers at once. Results are read from the ad frame's children, from
 * AdsEventRecord counts and timestamps, and from GameSide's record of calls back into the game.
 * Every test starts with GameSide cleared and a game screen whose ads have had 500 ms of virtual
 * time to load. Switches and last-shown times live in SPUtils stores ("ads_switch",
 * "ads_event_record"), and tests write them directly to pick a case.
 */
package com.fenvabex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenvabex.AppActivity;
import com.fenvabex.changsjads.ChanSJID;
import com.fenvabex.changsjads.ChuanSJBanner;
import com.fenvabex.changsjads.ChuanSJNativeExpressAd;
import com.fenvabex.fflibrarytaptap.TapAdsModule;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.ScreenUtils;
import com.fenvabex.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.GameSide;
import wj.utils.WJUtils;

/** The ads as the game drives them, through AppActivity and WJUtils's entry points. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The calls the game receives for one rewarded video, in order: 54, 53, then 55, each with
     * params 0 and 3.
     */
    private static final List<String> REWARD = Arrays.asList("sendMessageToCpp(54,0,3)",
            "sendMessageToCpp(53,0,3)", "sendMessageToCpp(55,0,3)");
    private Activity game;

    @Before
    public void startGame() {
        // Clears calls left by earlier tests, so rewardCalls sees only this test's calls.
        GameSide.reset();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle(500);// the ads load
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Keeps, in order, every call whose text starts with "sendMessageToCpp(5", which includes the
     * three reward ids.
     */
    private static List<String> rewardCalls() {
        List<String> told = new ArrayList<>();
        for (String call : GameSide.calls()) {
            if (call.startsWith("sendMessageToCpp(5")) {
                told.add(call);
            }
        }
        return told;
    }

    /** 12 "-1" shows the banner at the top of the ad frame; 36/57 tell it; 13 hides it; 102 sizes; the switch and the 15 s cooldown govern it. */
    @Test
    public void bannerShowsAtTopHidesAndObeysSwitch() {
        // With the stored banner switch set to "false", a show request leaves 36 answering "N".
        SPUtils.getInstance("ads_switch").put("banner", "false");
        WJUtils.callAction(12, "-1");
        idle(0);
        assertEquals("N", WJUtils.callActionRetString(36, ""));
        SPUtils.getInstance("ads_switch").put("banner", "true");
        WJUtils.callAction(12, "-1");
        idle(0);
        assertEquals("Y", WJUtils.callActionRetString(36, ""));
        assertEquals("Y", WJUtils.callActionRetString(57, ""));
        // The banner is the ad frame's first child and is pinned to the parent's top.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) AdsUtils.getSDKViewFrame().getChildAt(0).getLayoutParams();
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        WJUtils.callAction(13, "");
        idle(0);
        assertEquals("N", WJUtils.callActionRetString(36, ""));
        // 102 answers the banner size as "{100,h}", where h is ConvertUtils.dip2px(50.0F).
        assertEquals("{100," + ConvertUtils.dip2px(50.0F) + "}", WJUtils.callActionRetString(102, ""));
        SPUtils record = SPUtils.getInstance("ads_event_record");
        record.put("time_banner", String.valueOf(System.currentTimeMillis() - 14000));// last shown 14 s ago
        // 14 s after the last show the 15 s cooldown still holds and the banner stays hidden; at
        // 15 s or more it shows again.
        WJUtils.callAction(12, "-1");
        idle(0);
        assertEquals("N", WJUtils.callActionRetString(36, ""));
        record.put("time_banner", String.valueOf(System.currentTimeMillis() - 15000));
        WJUtils.callAction(12, "-1");
        idle(0);
        assertEquals("Y", WJUtils.callActionRetString(36, ""));
    }

    /** A banner with an unset slot loads nothing and tears down quietly. */
    @Test
    public void unsetBannerSlotTearsDownQuietly() {
        ChuanSJBanner banner = new ChuanSJBanner(game, "", 0);
        banner.destroyBanner();
        assertFalse(banner.isBannerReady());
    }

    /** 118 answers; 135 plays the video interstitial; 31 "1"/"2" are skipped, an empty 31 plays; the 6th slot is the promotion. */
    @Test
    public void interstitialThenPromotionOnSixthSlot() throws InterruptedException {
        AdsEventRecord record = AdsEventRecord.get();
        // 118 answers "1" at once.
        assertEquals("1", WJUtils.callActionRetString(118, ""));
        WJUtils.callAction(135, "");
        idle(0);
        // A last exposure time above zero shows the interstitial played, and exactly one exposure
        // is counted.
        assertTrue(record.getAdLastExposureTime("interstitial") > 0);// played and closed
        assertEquals(1, record.getAdExposureCount("interstitial"));
        // Params "1" and "2" add no exposure, so the count stays at 1.
        WJUtils.callAction(31, "1");
        WJUtils.callAction(31, "2");
        idle(0);
        assertEquals(1, record.getAdExposureCount("interstitial"));
        idle(45000);// past the cooldown
        // The 2 ms sleep puts asked after the earlier exposure time, so the later >= check can
        // only pass if a new exposure is recorded.
        Thread.sleep(2);
        long asked = System.currentTimeMillis();
        WJUtils.callAction(31, "");
        idle(0);
        assertTrue(record.getAdLastExposureTime("interstitial") >= asked);
        // Records exposures 2 to 5 directly, so the next 135 is the sixth slot and shows a dialog
        // instead of the interstitial.
        for (int slot = 2; slot <= 5; slot++) {
            record.recordAdExposureCount("interstitial");
        }
        // No dialog has been shown before the sixth request.
        assertNull(ShadowDialog.getLatestDialog());
        WJUtils.callAction(135, "");
        idle(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** 52 answers; 51 plays the rewarded video (54, 53, 55); asked again before it reloads, the fallback plays. */
    @Test
    public void rewardedVideoThenFallback() {
        assertEquals("1", WJUtils.callActionRetString(52, ""));
        WJUtils.callAction(51, "");
        idle(0);
        assertEquals(REWARD, rewardCalls());
        // Asked again with no idle for a reload, the fallback plays and gives the same three calls
        // a second time.
        WJUtils.callAction(51, "");
        idle(0);
        List<String> twice = new ArrayList<>(REWARD);
        twice.addAll(REWARD);
        assertEquals(twice, rewardCalls());
    }

    /** 139 shows the feed-list ad in the ad frame centred on the param's point, at its size; 140 hides it. */
    @Test
    public void feedListShowsAtParamPlaceAndHides() {
        RelativeLayout frame = AdsUtils.getSDKViewFrame();
        // The feed-list box is the ad frame's last child.
        RelativeLayout box = (RelativeLayout) frame.getChildAt(frame.getChildCount() - 1);
        Point screen = ScreenUtils.getScreenMetrics();
        // The param reads x|||y|||width|||height, where x and y are fractions of the screen.
        WJUtils.callAction(139, "0.5|||0.2|||600|||500");
        idle(500);// reloaded at the asked size, then shown
        // For 0.5, 0.2, 600 and 500 on a W by H screen, the left margin is 0.5W−300 and the bottom
        // margin 0.2H−250, so the box's centre sits at the asked point, measured from the left and
        // bottom.
        assertFeedAt(box, (int) (0.5 * screen.x) - 300, (int) (0.2 * screen.y) - 250, 600, 500);
        WJUtils.callAction(140, "");
        idle(0);
        assertEquals(View.GONE, box.getVisibility());
        // Hiding also empties the box.
        assertEquals(0, box.getChildCount());
        idle(500);// a fresh ad loads
        WJUtils.callAction(139, "0.25|||0.5|||400|||300");
        idle(0);
        assertFeedAt(box, (int) (0.25 * screen.x) - 200, (int) (0.5 * screen.y) - 150, 400, 300);
    }

    /** A first 139 while the first ad still loads shows only the ad loaded at the asked size. */
    @Test
    public void feedListAskedWhileLoadingWaitsForTheAskedSize() {
        ChuanSJNativeExpressAd feed = new ChuanSJNativeExpressAd(game, ChanSJID.FEED_ADS);
        feed.showFeedListAd("0.5|||0.2|||600|||500");
        idle(500);// the default-size ad arrives
        // The ad that arrives at the default size is not shown; only the second one, loaded at the
        // asked size, is.
        assertFalse(feed.isShow());
        idle(500);// the ad at the asked size arrives
        assertTrue(feed.isShow());
    }

    /**
     * Checks that the box is visible and holds exactly one child, that its left and bottom margins
     * place it, and that its width and height are the asked size.
     */
    private static void assertFeedAt(RelativeLayout box, int left, int bottom, int width, int height) {
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(1, box.getChildCount());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) box.getLayoutParams();
        assertEquals(width, lp.width);
        assertEquals(height, lp.height);
        assertEquals(left, lp.leftMargin);
        assertEquals(bottom, lp.bottomMargin);
    }

    /** On the module, 51 plays an interstitial until 136 answers "Y", then the rewarded ad. */
    @Test
    public void moduleMessage51IsInterstitialUntil136() {
        // Built apart from the game screen; onActivityCreate starts the module's ad loads, and the
        // 500 ms idle lets them finish.
        TapAdsModule module = new TapAdsModule();
        module.onActivityCreate();
        idle(500);
        module.onReceiveCppMessage(51, "");
        idle(0);
        assertTrue(AdsEventRecord.get().getAdLastExposureTime("interstitial") > 0);
        assertTrue(rewardCalls().isEmpty());
        // 136 is a synchronous query on the module, and answering it switches the next 51 to the
        // rewarded ad.
        assertEquals("Y", module.onReceiveCppMessageAndReturn(136, ""));
        module.onReceiveCppMessage(51, "");
        idle(0);
        assertEquals(REWARD, rewardCalls());
        assertEquals("1", module.onReceiveCppMessageAndReturn(118, ""));
        // The module answers an unknown id with null.
        assertNull(module.onReceiveCppMessageAndReturn(999, ""));
    }
}
