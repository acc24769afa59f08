/*
 * Tracks one cooldown on the boot-relative clock, so changes to the wall-clock time neither
 * shorten nor lengthen it.
 */
package com.fenvabex.ads;

import android.os.SystemClock;

/**
 * Cooldown between two ad shows: after a show finishes, the next one waits for the given time.
 */
public class CDCalculator {
    private final long cdTime;
    private long lastPlayFinishTime = -1;// -1: nothing has played yet

    /**
     * @param cdTime cooldown in milliseconds
     */
    public CDCalculator(long cdTime) {
        this.cdTime = cdTime;
    }

    /**
     * Restarts the cooldown; called when a show finishes.
     */
    public void refreshOnPlayFinish() {
        lastPlayFinishTime = SystemClock.elapsedRealtime();
    }

    /**
     * @return true while the cooldown that the last finished show started is still running
     */
    public boolean isInCD() {
        // With cdTime 30000 and a finish at 5000 ms, a check at 20000 gives 15000 < 30000, so the
        // cooldown is still running; at 35000 it is over. A cdTime of 0 never blocks.
        return lastPlayFinishTime >= 0 && SystemClock.elapsedRealtime() - lastPlayFinishTime < cdTime;
    }
}
