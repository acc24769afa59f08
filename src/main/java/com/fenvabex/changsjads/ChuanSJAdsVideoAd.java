/*
 * Loads and shows one rewarded video ad through the ad SDK, using the isLoading and isLoaded flags
 * so that only one request runs at a time. The constructor builds the ad slot and starts the first
 * load. onRewardVideoAdLoad stores the ad and attaches its listeners, and it shows the ad at once
 * if showRewardedAd asked for it while nothing was cached. Failures reported by onError and
 * onVideoError start the inherited retry task, whose onExecute calls load again, and a successful
 * load cancels that task. Playback events are passed to native code through
 * WJUtils.sendMessageToCpp, and closing the ad clears isLoaded and requests the next one.
 */
package com.fenvabex.changsjads;

import android.app.Activity;
import android.os.Bundle;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.IGameRewardedAd;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.NetworkUtils;
import com.fenvabex.utils.ToastUtils;

import wj.utils.WJUtils;

/**
 * 穿山甲激励视频广告
 */
public class ChuanSJAdsVideoAd extends AbstractRetryableAd implements TTAdNative.RewardVideoAdListener,
        IGameRewardedAd {
    private TTAdNative ttAdNative;
    private AdSlot adSlot;
    private Activity activity;
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Set by load and cleared by onError, onRewardVideoCached(TTRewardVideoAd) and
     * onRewardVideoAdLoad, so any one of these results unblocks the next load.
     */
    private boolean isLoading;
    private boolean isLoaded;
    /**
     * Set by loadAndShow and consumed once in onRewardVideoAdLoad, so only the next ad to arrive
     * is shown automatically.
     */
    private boolean immShow;//立即展示


    public ChuanSJAdsVideoAd(Activity activity, String adId) {
        this.activity = activity;
        // With an invalid id, ttAdNative and adSlot stay null, so load and showRewardedAd return
        // at once.
        if (!Validator.idIsValid(adId)){// 广告ID为空，不请求广告
            LogUtils.D("Video ads id is empty.");
            return;
        }
        ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setUserID("")
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1920, 1080)
                .build();
        // The first request starts immediately, so an ad may already be cached by the time the
        // game first asks for one.
        load();
    }

    public void load() {
        if (ttAdNative == null) {
            return;
        }
        // A call made while a request is outstanding is dropped, not queued; that request's result
        // serves it.
        if (isLoading) {
            LogUtils.D("is loading.");
            return;
        }
        isLoading = true;
        ttAdNative.loadRewardVideoAd(adSlot, this);
    }

    /**
     * If a request is already running, load returns early but immShow stays set, so the ad from
     * that request is still shown when it arrives.
     */
    private void loadAndShow() {
        immShow = true;
        load();
    }

    /**
     * 视频广告是否已经缓存
     *
     * @return true缓存成功，false没有缓存
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * This no-argument variant does nothing; the loading state is handled by the overload below
     * and by onRewardVideoAdLoad.
     */
    @Override
    public void onRewardVideoCached() {
    }

    @Override
    public void onError(int code, String message) {
        LogUtils.E("load rewarded video error "+ code +" > "+ message);
        isLoaded = false;
        isLoading = false;
        // The retry task later calls onExecute, which calls load; isLoading must be cleared first
        // or that load would be dropped.
        startRetry();
    }


    @Override
    public void onRewardVideoCached(TTRewardVideoAd ttRewardVideoAd) {
        // 视频物料缓存成功回调

        isLoading = false;
    }

    @Override
    public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
        // The retry is cancelled even when ad is null; in that case isLoaded keeps its old value
        // and no new retry starts.
        cancelRetry();
        isLoading = false;
        if(ad == null){
            return;
        }
        isLoaded = true;
        rewardVideoAd = ad;
        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

            @Override
            public void onAdShow() {
                LogUtils.D("video onShow.");
                WJUtils.sendMessageToCpp(54,0,"3");
            }

            @Override
            public void onAdVideoBarClick() {
                WJUtils.sendMessageToCpp(122,0,"3");
            }

            @Override
            public void onAdClose() {
                // Clears the flag before reloading so that isRewardedAdReady reports false until a
                // fresh ad arrives.
                isLoaded = false;
                load();
                WJUtils.sendMessageToCpp(55,0,"3");
            }

            @Override
            public void onVideoComplete() {
            }

            @Override
            public void onVideoError() {
                LogUtils.E("video error. ");
                // Only the retry task is started here; isLoaded and rewardVideoAd are left as they
                // are.
                startRetry();
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String
                                errorMsg) {
                LogUtils.D("onRewardVerify");
            }

            @Override
            public void onSkippedVideo() {
            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                LogUtils.D("onRewardArrived");
                WJUtils.sendMessageToCpp(53,0,"3");
            }
        });



        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {

            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }
        });

        // Only reached with a non-null ad, so rewardVideoAd is set before it is shown.
        if (immShow) {
            rewardVideoAd.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_video");
            immShow = false;
        }
    }

    @Override
    protected void onExecute() {
        LogUtils.D("video reload..");
        load();
    }

    /**
     * 容错机制
     */
    @Override
    public void doCacheCheck() {
        // Reloads when no retry task is running, or when the retries have reached their limit; a
        // retry task that is still running is left to finish.
        if (!isRetryTaskRunning() || isReachMaxRetryTime()) {
            cancelRetry();
            load();
        }
    }

    /**
     * 展示激励视频广告
     */
    @Override
    public void showRewardedAd() {
        if (ttAdNative == null) {
            return;
        }
        if (isLoaded) {
            rewardVideoAd.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_video");
        } else {
            // The toast text depends only on connectivity; the load is attempted either way.
            loadAndShow();
            if (NetworkUtils.isInternetConnected()) {
                ToastUtils.show("正在获取...");
            } else {
                ToastUtils.show("网络错误，请连接网络后重试。");
            }
        }
    }

    @Override
    public boolean isRewardedAdReady() {
        // Querying readiness can start a request, but the result arrives asynchronously, so this
        // call still returns false.
        if (!isLoaded) {
            load();
        }
        return isLoaded;
    }


    @Override
    public void destroyRewardedAd() {
        // Clears only the reference and the flag; a later load can fill them again.
        if (rewardVideoAd != null) {
            rewardVideoAd = null;
            isLoaded = false;
        }
    }
}
