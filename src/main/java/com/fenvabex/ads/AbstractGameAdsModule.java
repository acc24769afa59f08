/*
 * Turns numeric messages from the native game side into ad actions, and leaves the ad-network
 * calls to subclasses through abstract show, hide and ready methods. onReceiveCppMessage performs
 * actions, while onReceiveCppMessageAndReturn answers queries as strings. Message 136 switches the
 * module to the new ad API, which changes how message 51 is handled. An interstitial passes three
 * gates in turn: a startup delay taken from AdManager, a promotion hook, and the purchase rules.
 * The IModule lifecycle callbacks do nothing.
 */
package com.fenvabex.ads;

import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.iap.PurchaseRule;
import com.fenvabex.modules.IModule;
import com.fenvabex.utils.LogUtils;

public abstract class AbstractGameAdsModule implements IModule {
    private final long launchTime = System.currentTimeMillis();// 记录进入游戏时间，用于判断首次展示时间

    /**
     * False until the native side sends 136. No shown code sets it back, so it stays true for the
     * module's lifetime.
     */
    private boolean isNewAdApi;

    /**
     * 展示插屏
     *
     * @param interstitialTrigger 触发点
     */
    protected void showInterstitial(int interstitialTrigger) {
        // The startup guard runs first, so not even a promotional interstitial shows during the
        // first-show interval.
        if (firstShowRestricted()) {
            LogUtils.D("Interstitial show restricted. (first show restricted)");
            return;
        }
        // 插屏优先级：实时推广 > 自有插屏广告
        if (showPromoteInterstitial(interstitialTrigger)) {
            return;
        }
        // Purchase rules block only the monetized interstitial. A promotion that
        // showPromoteInterstitial accepts has already returned above.
        if (PurchaseRule.getInstance().isDisableInterstitial()) {
            return;
        }
        showMonetizeInterstitial(interstitialTrigger);
    }

    /**
     * 判断是否首次展示保护
     * 游戏启动时间 与当前时间正比较
     *
     * @return true : 受首次展示保护
     */
    private boolean firstShowRestricted() {
        int interFirstShowInterval = AdManager.get().getInterstitialRules().getInterFirstShowInterval();
        // Both sides are in milliseconds. With an interval of 30000, a call 12 s after launch
        // gives 12000 < 30000, which is restricted. An interval of 0 never restricts, because the
        // difference is never below 0.
        return System.currentTimeMillis() - launchTime < interFirstShowInterval;
    }

    /**
     * 关闭所有广告
     */
    protected void removeAllAds() {
        // Only the banner is hidden. Feed-list ads and any interstitial already showing are left
        // alone.
        hideBanner();
    }

    protected abstract boolean showPromoteInterstitial(int interstitialTrigger);

    protected abstract void showMonetizeInterstitial(int interstitialTrigger);

    protected abstract void showBanner(String bannerPos);

    protected abstract void hideBanner();

    protected abstract void showRewardedAd();

    protected abstract boolean isInterstitialReady();

    protected abstract boolean isRewardedAdReady();

    protected abstract boolean bannerIsShown();

    protected abstract String getBannerSize();

    @Override
    public void onApplicationCreate() {

    }

    @Override
    public void onActivityCreate() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onTerminate() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onRestart() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], int[] grantResults) {

    }

    @Override
    public void onReceiveCppMessage(int msg, String value) {
        switch (msg) {
            case 31:
            case 135: {
                // Messages 31 and 135 share one path. The string value is mapped to an int
                // trigger, so "2" becomes trigger 2 and an unknown value becomes -1.
                showInterstitial(getTriggerCompatible(value));
                break;
            }
            case 51: {
                // After 136 has arrived, 51 shows a rewarded ad unless purchase rules disable it.
                // Before that, it falls back to an interstitial with trigger 5, the same trigger
                // that "3" maps to.
                if (isNewAdApi) {
                    if(PurchaseRule.getInstance().isDisableRewardedAd()) {
                         // Returning leaves the whole method, which here has the same effect as
                         // break.
                         return;
                    }
                    showRewardedAd();
                } else {
                    // 旧版本
                    showInterstitial(5);
                }
                break;
            }
            case 12: {
                if(PurchaseRule.getInstance().isDisableBanner()) {
                    return;
                }
                showBanner(value);
                break;
            }
            case 13: {
                hideBanner();
                break;
            }
            case 35:
                removeAllAds();
                break;
        }
    }

    @Override
    public String onReceiveCppMessageAndReturn(int msg, String value) {
        switch (msg) {
            case 136: {
                // Message 136 acts as both a query and a switch: it always answers "Y" and turns
                // on the new API.
                isNewAdApi = true;
                return "Y";
            }
            case 36:
            case 57: {
                return bannerIsShown() ? "Y" : "N";
            }
            case 118: {
                return isInterstitialReady() ? "1" : "0";
            }
            case 52: {
                return isRewardedAdReady() ? "1" : "0";
            }
            case 102: {
                return getBannerSize();
            }
        }
        // Any message not listed gets null.
        return null;
    }

    private int getTriggerCompatible(String trigger) {
        // The null and empty check must come first, because a switch on a null String throws
        // NullPointerException. Mapping: "1" gives 0, "2" gives 2, "3" gives 5, and anything else
        // gives -1.
        if (TextUtils.isEmpty(trigger)) {
            return -1;
        }
        switch (trigger) {
            case "1":
                return 0;
            case "2":
                return 2;
            case "3":
                return 5;
        }
        return -1;
    }

    /**
     * Empty by default. Subclasses override these two hooks when they support feed-list ads.
     */
    protected void hideFeedListAd() {
    }

    protected void showFeedListAd(String value) {

    }

    public boolean isNewAdApi() {
        return isNewAdApi;
    }
}
