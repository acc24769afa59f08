/*
 * Runs ChangSJAdsSplash on the main looper's virtual clock and checks when the splash ad appears,
 * how its countdown button reads, and how the splash hands over to AppActivity. The splash starts
 * at 1.5 s and the ad takes another 0.5 s to load. The game opens by starting AppActivity and
 * finishing the splash.
 */
package com.fenvabex.changsjads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.fenvabex.AppActivity;
import com.fenvabex.utils.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChangSJAdsTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads the next activity the splash started; if none was started the call fails with an
     * exception.
     */
    private static String nextActivity(ChangSJAdsSplash splash) {
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    /** 1.5 s after launch the splash ad shows with an "Ns | 跳过" countdown; 5 s later the game opens. */
    @Test
    public void splashShowsAdWithCountdownThenOpensGame() {
        ChangSJAdsSplash splash = Robolectric.buildActivity(ChangSJAdsSplash.class).setup().get();
        idle(2000);// splashStart at 1.5 s, the ad loaded 0.5 s later
        Button time = splash.findViewById(R.id.bt_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        String first = time.getText().toString();
        // The button reads a single-digit seconds count followed by the fixed suffix.
        assertTrue(first, first.matches("\\ds \\| 跳过"));
        idle(1000);
        assertFalse(first.equals(time.getText().toString()));// counting down
        // While the ad shows, its view is the only child of the root container.
        assertEquals(1, ((ViewGroup) splash.findViewById(R.id.lin_root)).getChildCount());
        // Nothing has been started at 3 s. By 7 s the countdown has ended and AppActivity has been
        // started.
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(4000);
        assertEquals(AppActivity.class.getName(), nextActivity(splash));
        assertTrue(splash.isFinishing());
    }

    /** With the splash ad switched off the game opens without an ad (a purchase: PaymentTest). */
    @Test
    public void splashOpensGameWithoutAdWhenOff() {
        SPUtils.getInstance("ads_switch").put("splash", "false");
        ChangSJAdsSplash splash = Robolectric.buildActivity(ChangSJAdsSplash.class).setup().get();
        idle(1500);
        // With the switch off no ad view is added, and the game opens by 1.5 s.
        assertEquals(0, ((ViewGroup) splash.findViewById(R.id.lin_root)).getChildCount());
        assertEquals(AppActivity.class.getName(), nextActivity(splash));
    }
}
