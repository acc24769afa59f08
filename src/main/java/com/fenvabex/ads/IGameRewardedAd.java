/*
 * Rewarded ad operations; the full-screen video in this code implements them and reports show,
 * reward and close to the game.
 */
package com.fenvabex.ads;

/**
 * A rewarded ad as the ad module drives it.
 */
public interface IGameRewardedAd {
    void showRewardedAd();

    boolean isRewardedAdReady();

    void destroyRewardedAd();

    /**
     * Reloads the ad when no retry is pending or the retries are used up.
     */
    void doCacheCheck();
}
