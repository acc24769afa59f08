/*
 * The banner operations the ad code calls; readiness and shown state are asked separately, and the
 * cooldown is handed in from outside.
 */
package com.fenvabex.ads;

/**
 * A banner ad as the ad module drives it.
 */
public interface IGameBanner {
    /**
     * @param align "-1" for the top of the screen, anything else for the bottom
     */
    void showBanner(String align);

    void hideBanner();

    void destroyBanner();

    boolean isBannerShown();

    boolean isBannerReady();

    /**
     * @return the banner size in px as "{width,height}"
     */
    String getBannerSize();

    void setCDCalculator(CDCalculator calculator);
}
