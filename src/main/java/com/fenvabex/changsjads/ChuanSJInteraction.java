/*
 * Uses a full-screen video ad from the ad SDK as the game's interstitial. Each load sends a
 * request with an anonymous listener. On success the listener stores the ad, cancels the retry
 * task and attaches interaction callbacks, and an error starts the retry task, whose onExecute
 * reloads. Closing the ad triggers the next load, notifies native code in Unity games, records the
 * exposure time and resets the interstitial cooldown. showInterstitial plays the cached ad if one
 * is ready, and otherwise only requests one.
 */
package com.fenvabex.changsjads;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameInterstitial;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.MetaDataUtils;

import wj.utils.WJUtils;

/**
 * 穿山甲插屏广告
 */
public class ChuanSJInteraction extends AbstractRetryableAd implements IGameInterstitial {
    private TTFullScreenVideoAd mVideoAd;
    private Activity mActivity;
    /**
     * Cleared at the start of every accepted request and set only when a result arrives.
     */
    private boolean isLoaded = false;
    private boolean isLoading = false;
    private CDCalculator cdCalculator;
    private TTAdNative adNative;
    private AdSlot adSlot;

    public ChuanSJInteraction(Activity activity, String adId){
        this.mActivity = activity;
        // With an invalid id, adNative stays null, so every load, show and readiness check does
        // nothing beyond returning false.
        if (!Validator.idIsValid(adId)){// 广告ID为空，不请求广告
            LogUtils.D("TTFullScreenVideo ads id is empty.");
            return;
        }
        adNative = TTAdSdk.getAdManager().createAdNative(activity);
        //创建广告请求参数AdSlot
        adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(500,500)
                .setImageAcceptedSize(1080, 1920)// 单位px
                .setOrientation(MetaDataUtils.getValueCaseToString("game_orientation")
                        .equals("portrait")? TTAdConstant.VERTICAL: TTAdConstant.HORIZONTAL)
                .build();
        load();
    }

    @Override
    protected void onExecute() {
        LogUtils.D("Interaction reload..");
        load();
    }

    public void load(){
        if(adNative == null){
            return;
        }

        //不会触发广告加载失败结果,在onError()回调中执行startRetry().
        if(isLoading){
            LogUtils.D("ads  isLoading...");
            return;
        }

        // Each accepted request marks the ad as not ready even when mVideoAd still holds one, so
        // showInterstitial waits for the new result.
        isLoaded = false;
        isLoading = true;
        adNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                LogUtils.E("load FullVideoAd ad error code = " + code +" msg = " +message);
                // Schedules onExecute, which calls load; isLoading is cleared in the lines below,
                // before that load runs.
                startRetry();
                isLoading = false;
                isLoaded = false;
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ttFullScreenVideoAd) {
                // Cancelling first stops a retry that is already scheduled from starting a second
                // request.
                cancelRetry();
                isLoaded = true;
                isLoading = false;
                mVideoAd = ttFullScreenVideoAd;
                mVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        if(GameUtils.isUnityGame()){
                            WJUtils.sendMessageToCpp(119,0,"2"); //展示
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        if(GameUtils.isUnityGame()){
                            WJUtils.sendMessageToCpp(122,0,"2");//点击
                        }
                    }

                    @Override
                    public void onAdClose() {
                        // Reloads before notifying, so the next ad is already being requested by
                        // the time the game hears of the close.
                        load(); //关闭之后重新加载
                        if(GameUtils.isUnityGame()){
                            WJUtils.sendMessageToCpp(120,0,"2");//展示关闭
                        }
                        AdsEventRecord.get().recordAdLastExposureTime("interstitial");
                        // The cooldown is reset only when a calculator was supplied through
                        // setCDCalculator.
                        if (cdCalculator != null){
                            //重置插屏CD
                            cdCalculator.refreshOnPlayFinish();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        //全屏视频广告展示触发播放完成回调
                    }
                    @Override
                    public void onSkippedVideo() {
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                LogUtils.D("FullVideoAd video cached");
            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {
                LogUtils.D("FullVideoAd video cached (TTFullScreenVideoAd)");
            }
        });
    }

    /**
     * 容错机制
     */
    @Override
    public void doCacheCheck() {
        // Same rule as in the other ad types: reload when no retry is running, or when the retry
        // limit has been reached.
        if (!isRetryTaskRunning() || isReachMaxRetryTime()) {
            cancelRetry();
            load();
        }
    }

    @Override
    public void destroyInterstitial() {
    }

    @Override
    public void showInterstitial() {
        // In either case a not-ready ad only triggers a load; nothing is shown on this call.
        if (mVideoAd == null || !isLoaded) {
            load();
            LogUtils.E("mVideoAd is null");
        } else {
            mVideoAd.showFullScreenVideoAd(mActivity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
        }
    }

    @Override
    public void setCDCalculator(CDCalculator calculator) {
        this.cdCalculator = calculator;
    }

    @Override
    public boolean isInterstitialReady() {
        // A readiness query may start a load, but the result is asynchronous, so this call returns
        // the current flag.
        if (!isLoaded) {
            load();
        }
        return isLoaded;
    }
}
