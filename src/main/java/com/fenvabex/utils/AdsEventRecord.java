/*
 * Keeps per-kind ad counters and last-shown times as strings in the "ads_event_record" preferences
 * through SPUtils, under the keys "count_<kind>" and "time_<kind>". The one shared instance has
 * synchronized methods, so two threads cannot interleave a read-increment-write and lose a count.
 */
package com.fenvabex.utils;

/**
 * Ad exposure bookkeeping per ad kind ("interstitial", "banner", …): how many times it was shown
 * and when it was last shown. Kept in the app's preferences.
 */
public class AdsEventRecord {

    private static final AdsEventRecord INSTANCE = new AdsEventRecord();
    private static final String PREFS = "ads_event_record";

    private AdsEventRecord() {
    }

    public static AdsEventRecord get() {
        return INSTANCE;
    }

    /** Counts one more exposure of this kind. */
    public synchronized void recordAdExposureCount(String kind) {
        SPUtils sp = SPUtils.getInstance(PREFS);
        // Reads the stored count, adds one and writes it back: a stored "4" becomes "5". The lock
        // is held throughout, and getAdExposureCount re-enters it.
        sp.put("count_" + kind, String.valueOf(getAdExposureCount(kind) + 1));
    }

    public synchronized int getAdExposureCount(String kind) {
        try {
            // A missing key reads as "0", and a stored value that does not parse also counts as 0
            // instead of throwing.
            return Integer.parseInt(SPUtils.getInstance(PREFS).getString("count_" + kind, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Notes now (System.currentTimeMillis) as the last exposure of this kind. */
    public synchronized void recordAdLastExposureTime(String kind) {
        SPUtils.getInstance(PREFS).put("time_" + kind, String.valueOf(System.currentTimeMillis()));
    }

    /** The last exposure time in ms, or 0 when it was never shown. */
    public synchronized long getAdLastExposureTime(String kind) {
        try {
            return Long.parseLong(SPUtils.getInstance(PREFS).getString("time_" + kind, "0"));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
