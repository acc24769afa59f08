/*
 * Connects one ad SDK to the game's ad lifecycle. At application create it starts the SDK and
 * registers the SDK's full-screen activities for navigation-bar hiding. At activity create it
 * installs default ad rules into AdManager, reads the active values back into fields, and then
 * builds the banner, a two-element interstitial, the rewarded ads, the feed ad and a promote
 * interstitial. The show, hide and ready overrides dereference those objects without null checks,
 * so onActivityCreate must run before any of them. Interstitial and rewarded readiness answers are
 * cached for two seconds at a time.
 */
package com.fenvabex.fflibrarytaptap;

import android.app.Activity;
import android.app.Application;

import com.fenvabex.ads.AbstractGameAdsModule;
import com.fenvabex.ads.InterstitialMultipleAd;
import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.ads.manager.BannerRulesBean;
import com.fenvabex.ads.manager.InterstitialRulesBean;
import com.fenvabex.ads.manager.RewardedAdRulesBean;
import com.fenvabex.changsjads.ChanSJAds;
import com.fenvabex.changsjads.ChanSJID;
import com.fenvabex.changsjads.ChuanSJAdsVideoAd;
import com.fenvabex.changsjads.ChuanSJBanner;
import com.fenvabex.changsjads.ChuanSJInteraction;
import com.fenvabex.changsjads.ChuanSJInteractionAsVideo;
import com.fenvabex.changsjads.ChuanSJNativeExpressAd;
import com.fenvabex.changsjads.ChuanSjNativeInterstitial;
import com.fenvabex.libpromo.IPromoteAdListener;
import com.fenvabex.libpromo.PromoteInterstitialAd;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.AppHelper;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.NetworkUtils;

import wj.utils.WJUtils;

/**
 * Registers itself as the promote interstitial's listener, but its three callbacks are empty, so
 * promo events cause no action here.
 */
public class TapAdsModule extends AbstractGameAdsModule implements IPromoteAdListener {

    private Activity mActivity;
    private Application application;
    private ChuanSJBanner mBanner;
    private InterstitialMultipleAd mInter;
    private ChuanSJAdsVideoAd mRewarded;
    private ChuanSjNativeInterstitial mNativeInter;
    private ChuanSJInteractionAsVideo mInteractionAsRewarded;

    private ChuanSJInteraction mVideoInter;
    private ChuanSJNativeExpressAd mFeedList;

    private PromoteInterstitialAd promoInter;
    /**
     * The fields from here to isEnableBannerClickRefresh are set only by getAdsStates, so they
     * keep Java defaults (zero or false) until onActivityCreate has run.
     */
    private long bannerRefreshTime;
    private int promoAdShowTime;
    private long bannerShowTime;
    private boolean isEnableRewardImmediately;
    private boolean isEnableBannerClickRefresh;

    // Call intersititial ready limit
    private static final long CALL_INTERREADY_LIMIT_TIME = 2000L;
    /**
     * These hold the last interstitial readiness answer and when it was taken. Starting from 0
     * makes the first call always query mInter.
     */
    private long interLastTime = 0;
    private boolean interLastStatus = false;

    /**
     * These form the same two-second cache for rewarded readiness, used by isRewardedAdReady.
     */
    private long videoLastTime = 0;
    private boolean videoLastStatus = false;

    public TapAdsModule() {
        // The application is captured at construction because onApplicationCreate needs it before
        // any activity exists.
        this.application = ModuleProvider.get().getApplication();
    }

    @Override
    public void onApplicationCreate() {
        super.onApplicationCreate();
        initAdsSdk(application);
    }

    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        this.mActivity = ModuleProvider.get().getActivity();
        // This must run before the banner is built, because it fills bannerRefreshTime and
        // isEnableBannerClickRefresh, which the banner constructor and setter read.
        getAdsStates();

        //  banner init
        mBanner = new ChuanSJBanner(mActivity, ChanSJID.BANNER_ID, bannerRefreshTime);
        mBanner.setIsEnableBannerClickRefresh(isEnableBannerClickRefresh);

        //  inter init
        mInter = new InterstitialMultipleAd();
        mVideoInter = new ChuanSJInteraction(mActivity, ChanSJID.INTER_ID);
        mNativeInter = new ChuanSjNativeInterstitial(mActivity, ChanSJID.NATIVE_INTER_ID);

        // These keys are the same names used in the priority string "SDK_VIDEO|NATIVE" that
        // getAdsStates sets.
        mInter.addAdElement("SDK_VIDEO", mVideoInter);
        mInter.addAdElement("NATIVE", mNativeInter);

        //  video init
        mRewarded = new ChuanSJAdsVideoAd(mActivity, ChanSJID.VIDEO_ID);
        mInteractionAsRewarded = new ChuanSJInteractionAsVideo(mActivity, ChanSJID.INTER_AS_VIDEO_ID);

        //  Feed ads
        mFeedList = new ChuanSJNativeExpressAd(mActivity, ChanSJID.FEED_ADS);

        //  Promote ads
        promoInter = new PromoteInterstitialAd(mActivity);
        // Loading starts at once so a promo can be ready by the time showPromoteInterstitial is
        // due. If it is not ready then, that method triggers another load.
        promoInter.loadAd();
        promoInter.setPromoteAdListener(this);
    }

    /**
     * Installs default rules and then reads values back through AdManager's getters, not from the
     * local beans, so whatever rules AdManager reports become active.
     */
    private void getAdsStates() {
        BannerRulesBean bannerRules = new BannerRulesBean();
        bannerRules.setBannerShowInterval(15);
        bannerRules.setBannerRefreshInterval(10);
        bannerRules.setEnableBannerClickRefresh(true);
        AdManager.get().setDefaultBannerRules(bannerRules);

        InterstitialRulesBean interRules = new InterstitialRulesBean();
        interRules.setInterShowInterval(45);
        // With a value of 6, showPromoteInterstitial fires on every sixth interstitial slot. For
        // example, an exposure count of 5 gives (5+1) % 6 == 0.
        interRules.setPromoteAdShowTime(6);
        interRules.setInterRulesType("pro");
        interRules.setInterVacancyValue(5);
        interRules.setInterPriority("SDK_VIDEO|NATIVE");
        interRules.setApiInterProbabilityValue(0);
        interRules.setNativeInterProbabilityValue(15);
        interRules.setSdkInterProbabilityValue(0);
        interRules.setVideoInterProbabilityValue(15);
        AdManager.get().setDefaultInterstitialRules(interRules);

        RewardedAdRulesBean rewardedRules = new RewardedAdRulesBean();
        rewardedRules.setEnableRewardImmediately(false);
        AdManager.get().setDefaultRewardedAdRules(rewardedRules);

        bannerRefreshTime = AdManager.get().getBannerRules().getBannerRefreshInterval();
        isEnableBannerClickRefresh = AdManager.get().getBannerRules().isEnableBannerClickRefresh();
        promoAdShowTime = AdManager.get().getInterstitialRules().getPromoteAdShowTime();
        bannerShowTime = AdManager.get().getBannerRules().getBannerShowInterval();
        isEnableRewardImmediately = AdManager.get().getRewardedAdRules().isEnableRewardImmediately();
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // The null checks let destroy run safely even if onActivityCreate never built these
        // objects.
        if (mBanner != null) {
            mBanner.destroyBanner();
        }
        if (mFeedList != null) {
            mFeedList.destroyFeedListAd();
        }
        if (mInter != null) {
            mInter.destroyInterstitial();
        }
    }

    @Override
    protected void showInterstitial(int abTestType) {
        // Types 0, 1 and 2 skip the base class behavior, and any other type delegates to it. The
        // exposure count below is recorded in every case, and it drives the promo cadence.
        switch (abTestType) {
            case 0:
            case 1:
            case 2:
                break;
            default:
                super.showInterstitial(abTestType);
                break;
        }

        AdsEventRecord.get().recordAdExposureCount("interstitial");
    }

    @Override
    protected boolean isInterstitialReady() {
        if (!AdManager.get().isEnableInterstitialAd()) return false;
        long currentTime = System.currentTimeMillis();
        // For example, a query at t=10000 is stored, a call at t=11500 returns that cached status,
        // and a call at t=12000 queries mInter again.
        if (currentTime - interLastTime < CALL_INTERREADY_LIMIT_TIME) {
            return interLastStatus;
        }
        interLastTime = currentTime;
        interLastStatus = mInter.isInterstitialReady();
        return interLastStatus;
    }

    @Override
    protected void showMonetizeInterstitial(int abTestType) {
        if (!AdManager.get().isEnableInterstitialAd()) return;
        mInter.showInterstitial();
    }

    @Override
    protected boolean showPromoteInterstitial(int abTestType) {
        int interstitialExposureCount = AdsEventRecord.get().getAdExposureCount("interstitial");
        // Uses the count of exposures before this one. With promoAdShowTime 6 and a count of 11,
        // (11+1) % 6 == 0, so the promo is due.
        boolean showPromoInter = ((interstitialExposureCount + 1) % promoAdShowTime) == 0;
        if (showPromoInter) {
            if (promoInter.isLoaded()) {
                promoInter.show();
                return true;
            } else {
                // When a promo is due but not loaded, it starts a load and returns false, so the
                // caller gets no promo this time.
                promoInter.loadAd();
            }
        }
        LogUtils.D("Promote inter isn't time to show.");
        return false;
    }

    @Override
    protected boolean isRewardedAdReady() {
        if (!AdManager.get().isEnableRewardedAd()) return false;
        long currentTime = System.currentTimeMillis();
        if (currentTime - videoLastTime < CALL_INTERREADY_LIMIT_TIME) {
            return videoLastStatus;
        }
        videoLastTime = currentTime;
        // The network check comes first, so mRewarded is not queried while offline, and false is
        // cached for two seconds.
        videoLastStatus = NetworkUtils.isInternetConnected() && mRewarded.isRewardedAdReady();
        LogUtils.D("videoLastStatus:" + videoLastStatus);
        return videoLastStatus;
    }

    @Override
    protected void showRewardedAd() {
        // When this flag is on, the three messages go to native code and no ad is shown, whether
        // or not rewarded ads are enabled.
        if (isEnableRewardImmediately) {
            //  Grant the reward right away without showing an ad.
            WJUtils.sendMessageToCpp(54, 0, "3");
            WJUtils.sendMessageToCpp(53, 0, "3");
            WJUtils.sendMessageToCpp(55, 0, "3");
        } else if (AdManager.get().isEnableRewardedAd()) {
            // Falls back to the interaction-as-video ad. If neither is ready, nothing is shown and
            // nothing is sent.
            if (mRewarded.isRewardedAdReady()) {
                mRewarded.showRewardedAd();
            } else if (mInteractionAsRewarded.isRewardedAdReady()) {
                mInteractionAsRewarded.showRewardedAd();
            }
        }
    }

    @Override
    protected void showBanner(String location) {
        if (!AdManager.get().isEnableBannerAd()) return;
        // Returns the time of the last banner exposure recorded by AdsEventRecord, not a time kept
        // by this class.
        long lastShowTime = AdsEventRecord.get().getAdLastExposureTime("banner");
        long currentTime = System.currentTimeMillis();
        // Shows only if the last exposure is no later than now minus bannerShowTime (in ms). With
        // lastShowTime 1000 and bannerShowTime 15000, it shows from time 16000 on.
        if ((currentTime - bannerShowTime) >= lastShowTime) {
            LogUtils.D("Banner show start .......");
            mBanner.showBanner(location);
        } else {
            LogUtils.D("Monetize banner isn't cd finish.");
        }
    }

    @Override
    protected void hideBanner() {
        mBanner.hideBanner();
    }

    @Override
    protected boolean bannerIsShown() {
        return mBanner.isBannerShown();
    }

    @Override
    protected String getBannerSize() {
        // Without a shown banner it returns a fixed placeholder string: width 100, with height set
        // to 50 dp converted to pixels by dip2px.
        if (mBanner == null || !mBanner.isBannerShown()) {
            return "{100," + ConvertUtils.dip2px(50.0F) + "}";
        }

        return mBanner.getBannerSize();
    }

    @Override
    protected void showFeedListAd(final String location) {
        // Base class bookkeeping runs before the SDK feed ad is shown. hideFeedListAd keeps the
        // same order.
        super.showFeedListAd(location);
        mFeedList.showFeedListAd(location);
    }

    @Override
    protected void hideFeedListAd() {
        super.hideFeedListAd();
        mFeedList.hideFeedListAd();
    }

    private void initAdsSdk(Application application) {
        LogUtils.D("initAdsSdk");
        // Passes the application context, so the SDK is initialized without any activity
        // reference.
        ChanSJAds.init(application.getApplicationContext(), false);  //  初始化广告
        //  穿山甲广告页面隐藏导航条
        AppHelper.addNeedHideNavigationBarClass(
                "com.bytedance.sdk.openadsdk.activity.base.TTRewardExpressVideoActivity",
                "com.bytedance.sdk.openadsdk.activity.base.TTFullScreenExpressVideoActivity",
                "com.bytedance.sdk.openadsdk.activity.base.TTVideoWebPageActivity",
                "com.bytedance.sdk.openadsdk.activity.base.TTWebPageActivity",
                "com.bytedance.sdk.openadsdk.activity.TTRewardVideoActivity"
        );
    }

    /**
     * onClose, onShown and onClick are intentionally empty, so promote ad events have no effect in
     * this module.
     */
    @Override
    public void onClose() {

    }

    @Override
    public void onShown() {

    }

    @Override
    public void onClick() {

    }

    @Override
    public void onReceiveCppMessage(int msgId, String parameter) {
        // The base class handles every message first. Here, ids 22, 23 and 124 are only logged.
        super.onReceiveCppMessage(msgId, parameter);
        switch (msgId) {
            case 22:
            case 23:
            case 124:
                LogUtils.D("rate dialog ...");
                break;
        }
    }
}
