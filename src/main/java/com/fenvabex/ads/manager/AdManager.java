/*
 * Keeps one process-wide instance that holds the rule beans handed in by the ad code. It reads the
 * per-kind switches from the preferences on every call, so a changed switch applies at the next
 * check.
 */
package com.fenvabex.ads.manager;

import com.fenvabex.utils.SPUtils;

/**
 * Ad rules and switches. The current rules are the defaults the ad code hands in (a new, empty bean
 * until then). Each ad kind has a switch kept in the preferences "ads_switch" under the kind's key
 * ("splash", "banner", "interstitial", "rewarded"); "false" turns it off, anything else leaves it on.
 */
public class AdManager {
    /**
     * Created eagerly when the class loads, so get() never returns null.
     */
    private static final AdManager INSTANCE = new AdManager();
    private static final String SP_SWITCH = "ads_switch";

    private BannerRulesBean bannerRules;
    private InterstitialRulesBean interstitialRules;
    private RewardedAdRulesBean rewardedAdRules;
    private SplashRulesBean splashRules;

    private AdManager() {
    }

    public static AdManager get() {
        return INSTANCE;
    }

    public void setDefaultBannerRules(BannerRulesBean rules) {
        this.bannerRules = rules;
    }

    public void setDefaultInterstitialRules(InterstitialRulesBean rules) {
        this.interstitialRules = rules;
    }

    public void setDefaultRewardedAdRules(RewardedAdRulesBean rules) {
        this.rewardedAdRules = rules;
    }

    public void setDefaultSplashRules(SplashRulesBean rules) {
        this.splashRules = rules;
    }

    public BannerRulesBean getBannerRules() {
        // An unset rule gives a fresh default bean on each call, so changes made to that bean are
        // not kept; the other three getters work the same way.
        return bannerRules != null ? bannerRules : new BannerRulesBean();
    }

    public InterstitialRulesBean getInterstitialRules() {
        return interstitialRules != null ? interstitialRules : new InterstitialRulesBean();
    }

    public RewardedAdRulesBean getRewardedAdRules() {
        return rewardedAdRules != null ? rewardedAdRules : new RewardedAdRulesBean();
    }

    public SplashRulesBean getSplashRules() {
        return splashRules != null ? splashRules : new SplashRulesBean();
    }

    public boolean isEnableSplashAd() {
        return isEnable("splash");
    }

    public boolean isEnableBannerAd() {
        return isEnable("banner");
    }

    public boolean isEnableInterstitialAd() {
        return isEnable("interstitial");
    }

    public boolean isEnableRewardedAd() {
        return isEnable("rewarded");
    }

    private boolean isEnable(String kind) {
        // Only the exact lowercase string "false" turns a kind off; "False" or "0" leave it on,
        // and the fallback passed in is "true".
        return !"false".equals(SPUtils.getInstance(SP_SWITCH).getString(kind, "true"));
    }
}
