/*
 * Holds the interstitial rules that the ad code hands to AdManager. Only the first-show interval,
 * the show interval, the promotion count and the priority string have getters; the rules type, the
 * vacancy value and the four probability values are only set. Every int starts at 0 and the
 * strings at null.
 */
package com.fenvabex.ads.manager;

/**
 * Interstitial rules. Intervals are set in seconds and read in milliseconds.
 */
public class InterstitialRulesBean {
    // No rule source in this project sets it, so no first-show protection applies (0).
    private int interFirstShowInterval;
    private int interShowInterval;
    private int promoteAdShowTime;
    private String interRulesType;
    private int interVacancyValue;
    /**
     * The keys must match the ones given to InterstitialMultipleAd.addAdElement; spaces around a
     * key are trimmed on lookup.
     */
    private String interPriority;
    private int apiInterProbabilityValue;
    private int nativeInterProbabilityValue;
    private int sdkInterProbabilityValue;
    private int videoInterProbabilityValue;

    /**
     * @return time after launch during which no interstitial shows, in milliseconds
     */
    public int getInterFirstShowInterval() {
        // Returns 0 while the field is unset; a value of 5 s would read as 5000 ms.
        return interFirstShowInterval * 1000;
    }

    /**
     * @param interShowInterval least time between two interstitials, in seconds
     */
    public void setInterShowInterval(int interShowInterval) {
        this.interShowInterval = interShowInterval;
    }

    /**
     * @return least time between two interstitials, in milliseconds
     */
    public long getInterShowInterval() {
        // Converted in long: setInterShowInterval(45) reads back as 45000, which is the cooldown
        // that InterstitialMultipleAd builds from it.
        return interShowInterval * 1000L;
    }

    /**
     * @param promoteAdShowTime every this many interstitial slots, the promotion shows (a count)
     */
    public void setPromoteAdShowTime(int promoteAdShowTime) {
        this.promoteAdShowTime = promoteAdShowTime;
    }

    public int getPromoteAdShowTime() {
        // A count, so it is returned unscaled.
        return promoteAdShowTime;
    }

    public void setInterRulesType(String interRulesType) {
        this.interRulesType = interRulesType;
    }

    public void setInterVacancyValue(int interVacancyValue) {
        this.interVacancyValue = interVacancyValue;
    }

    /**
     * @param interPriority element keys in show order, joined by "|", e.g. "SDK_VIDEO|NATIVE"
     */
    public void setInterPriority(String interPriority) {
        this.interPriority = interPriority;
    }

    public String getInterPriority() {
        // Null until set; InterstitialMultipleAd treats null as an empty order, which shows
        // nothing.
        return interPriority;
    }

    public void setApiInterProbabilityValue(int apiInterProbabilityValue) {
        this.apiInterProbabilityValue = apiInterProbabilityValue;
    }

    public void setNativeInterProbabilityValue(int nativeInterProbabilityValue) {
        this.nativeInterProbabilityValue = nativeInterProbabilityValue;
    }

    public void setSdkInterProbabilityValue(int sdkInterProbabilityValue) {
        this.sdkInterProbabilityValue = sdkInterProbabilityValue;
    }

    public void setVideoInterProbabilityValue(int videoInterProbabilityValue) {
        this.videoInterProbabilityValue = videoInterProbabilityValue;
    }
}
