/*
 * Holds the app id and one slot id for each ad kind as compile-time constants. The ad classes here
 * pass their slot id through Validator.idIsValid before they request anything, and the private
 * constructor keeps the class from being instantiated.
 */
package com.fenvabex.changsjads;

/**
 * Pangle (穿山甲) app and ad slot ids. These are placeholders: put the ids from the Pangle console
 * here. An empty id or "****" means the slot is unset, and that ad stays off.
 */
public final class ChanSJID {
    public static final String APP_ID = "YOUR_CSJ_APP_ID";
    public static final String SPLASH_ID = "YOUR_CSJ_SPLASH_ID";
    public static final String BANNER_ID = "YOUR_CSJ_BANNER_ID";
    public static final String INTER_ID = "YOUR_CSJ_INTER_ID";
    public static final String NATIVE_INTER_ID = "YOUR_CSJ_NATIVE_INTER_ID";
    public static final String VIDEO_ID = "YOUR_CSJ_VIDEO_ID";
    public static final String INTER_AS_VIDEO_ID = "YOUR_CSJ_INTER_AS_VIDEO_ID";
    public static final String FEED_ADS = "YOUR_CSJ_FEED_ID";

    private ChanSJID() {
    }
}
