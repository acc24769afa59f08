/*
 * The interstitial operations the ad code calls; InterstitialMultipleAd implements them by
 * delegating to several elements, and the native interstitial in this code implements them
 * directly.
 */
package com.fenvabex.ads;

/**
 * An interstitial ad as the ad module drives it.
 */
public interface IGameInterstitial {
    void showInterstitial();

    boolean isInterstitialReady();

    void destroyInterstitial();

    /**
     * Hands in the cooldown that the ad restarts when a show finishes.
     */
    void setCDCalculator(CDCalculator calculator);

    /**
     * Reloads the ad when no retry is pending or the retries are used up.
     */
    void doCacheCheck();
}
