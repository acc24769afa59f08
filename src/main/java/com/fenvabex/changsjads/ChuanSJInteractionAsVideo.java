/*
 * Loads one full-screen video ad when constructed and keeps it until it is shown. Two flags track
 * the state: isLoading stops overlapping requests, and isLoaded is true only from a successful
 * load until the ad is shown. A failed request hands over to the base class retries and a
 * successful one resets them. Closing the ad starts the next load, so the slot refills itself
 * after each show.
 */
package com.fenvabex.changsjads;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.IGameRewardedAd;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import wj.utils.WJUtils;

/**
 * 穿山甲全屏视频, used as the rewarded ad when the rewarded video isn't ready. The game is told as
 * by ChuanSJAdsVideoAd: 54 on show, 53 (the reward) when the video plays to its end, 55 on close.
 */
public class ChuanSJInteractionAsVideo extends AbstractRetryableAd implements IGameRewardedAd {
    private Activity mActivity;
    private TTAdNative adNative;
    private AdSlot adSlot;
    private TTFullScreenVideoAd mVideoAd;
    private boolean isLoaded;
    private boolean isLoading;

    /**
     * With an invalid id nothing is requested, and the ad is never ready.
     */
    public ChuanSJInteractionAsVideo(Activity activity, String adId) {
        this.mActivity = activity;
        // With no valid id adNative stays null, which makes every later load() return at once.
        if (!Validator.idIsValid(adId)) {// 广告ID为空，不请求广告
            LogUtils.D("Interaction as video ads id is empty.");
            return;
        }
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        // The orientation follows the "game_orientation" meta-data: "portrait" asks for vertical
        // ads, and any other value asks for horizontal ones.
        adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1080, 1920)// 单位px
                .setOrientation(MetaDataUtils.getValueCaseToString("game_orientation")
                        .equals("portrait") ? TTAdConstant.VERTICAL : TTAdConstant.HORIZONTAL)
                .build();
        load();
    }

    @Override
    protected void onExecute() {
        LogUtils.D("Interaction as video reload..");
        load();
    }

    public void load() {
        // A game that polls isRewardedAdReady every frame therefore starts one request, not one
        // per poll.
        if (adNative == null || isLoading) {
            return;
        }
        // Cleared first so the old ad is never reported ready while its replacement loads.
        isLoaded = false;
        isLoading = true;
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.E("load interaction as video error code = " + code + " msg = " + message);
                isLoading = false;
                isLoaded = false;
                // Schedules a reload ten seconds later, at most three times in a row.
                startRetry();
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                // A success resets the retry count, so a later failure gets three fresh retries.
                cancelRetry();
                isLoading = false;
                isLoaded = true;
                mVideoAd = ad;
                mVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        WJUtils.sendMessageToCpp(54, 0, "3");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        WJUtils.sendMessageToCpp(122, 0, "3");
                    }

                    @Override
                    public void onAdClose() {
                        // The load starts before the close message, and isLoaded was already
                        // cleared at show time, so the game sees not-ready until the new ad
                        // arrives.
                        load();// 关闭之后重新加载
                        WJUtils.sendMessageToCpp(55, 0, "3");
                    }

                    @Override
                    public void onVideoComplete() {
                        // Watched to the end: the reward. A skipped video gets none.
                        WJUtils.sendMessageToCpp(53, 0, "3");
                    }

                    @Override
                    public void onSkippedVideo() {
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
            }
        });
    }

    /**
     * 容错机制
     */
    @Override
    public void doCacheCheck() {
        // After three failed retries retryTime is 3, so a cache check resets it to 0 and loads
        // again, which gives the ad another round of retries.
        if (!isRetryTaskRunning() || isReachMaxRetryTime()) {
            cancelRetry();
            load();
        }
    }

    @Override
    public void showRewardedAd() {
        // A show without a loaded ad starts a load and sends the game nothing.
        if (mVideoAd == null || !isLoaded) {
            load();
            return;
        }
        // An ad plays once; it is not ready again until the reload at close.
        isLoaded = false;
        mVideoAd.showFullScreenVideoAd(mActivity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, null);
    }

    @Override
    public boolean isRewardedAdReady() {
        if (!isLoaded) {
            load();
        }
        return isLoaded;
    }

    @Override
    public void destroyRewardedAd() {
        // Only the ad reference is dropped; a pending retry or a load in flight can still make the
        // ad ready again.
        mVideoAd = null;
        isLoaded = false;
    }
}
