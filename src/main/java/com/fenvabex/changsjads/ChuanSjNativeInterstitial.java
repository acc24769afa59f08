/*
 * Builds a full-screen layer once in the constructor, adds it hidden to the shared ad frame, and
 * loads a native express ad. A load counts as done only when the ad has rendered; showInterstitial
 * then moves the rendered view into the layer and makes the layer visible. The close button and a
 * dislike choice both lead to closeInterstitial, which hides the layer, destroys the ad, restarts
 * the shared cooldown and loads the next ad. Failures at request or render time go to the base
 * class retries.
 */
package com.fenvabex.changsjads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameInterstitial;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.LogUtils;

import java.util.List;

/**
 * 穿山甲原生插屏: a native express ad shown in the middle of a dimmed layer over the game, in the ad
 * frame, with a close button. Closing (or a dislike) ends the show: the cooldown restarts and a new
 * ad loads.
 */
public class ChuanSjNativeInterstitial extends AbstractRetryableAd implements IGameInterstitial {
    private Activity mActivity;
    private TTAdNative mTTAdNative;
    private AdSlot adSlot;
    private TTNativeExpressAd mTTAd;
    private View adView;
    private RelativeLayout interContainer;
    private boolean isLoaded;
    private boolean isLoading;
    private CDCalculator cdCalculator;

    /**
     * With an invalid id nothing is requested or added to the ad frame, and the ad is never ready.
     */
    public ChuanSjNativeInterstitial(Activity activity, String adId) {
        this.mActivity = activity;
        // With no valid id neither the layer nor the ad client exists, so load() returns at once
        // and the ad never reports ready.
        if (!Validator.idIsValid(adId)) {// 广告ID为空，不请求广告
            LogUtils.D("Native interstitial ads id is empty.");
            return;
        }
        interContainer = new RelativeLayout(activity);
        // Semi-transparent black that covers the game behind the ad.
        interContainer.setBackgroundColor(Color.parseColor("#99000000"));
        interContainer.setClickable(true);// 挡住游戏的点击
        // Hidden until a show; closeInterstitial uses the visibility to tell whether a show is on.
        interContainer.setVisibility(View.GONE);
        Button close = new Button(activity);
        close.setText("X");
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeInterstitial();
            }
        });
        // At this point the button is the layer's only child; a shown ad view is later inserted
        // below it.
        interContainer.addView(close, closeParams);
        // Added at full size to the ad frame, so a visible layer covers the whole frame.
        AdsUtils.getSDKViewFrame().addView(interContainer, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        // Asks for one ad per request, at an express size of 300 by 450.
        adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(300, 450)
                .setAdCount(1)
                .build();
        load();
    }

    @Override
    protected void onExecute() {
        LogUtils.D("Native interstitial reload..");
        load();
    }

    public void load() {
        if (mTTAdNative == null || isLoading) {
            return;
        }
        isLoading = true;
        isLoaded = false;
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                LogUtils.E("load native interstitial error code = " + code + " msg = " + message);
                isLoading = false;
                isLoaded = false;
                startRetry();
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // An empty answer is treated as a failed request, so it also schedules a retry.
                if (ads == null || ads.isEmpty()) {
                    onError(0, "native interstitial data is empty");
                    return;
                }
                mTTAd = ads.get(0);
                bindAdListener(mTTAd);
                // isLoading stays true until the render result comes back, so no second request
                // starts while this ad renders.
                mTTAd.render();
            }
        });
    }

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                LogUtils.E("native interstitial render fail: " + msg);
                isLoading = false;
                isLoaded = false;
                startRetry();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                // Ready means a rendered view is in hand, and the retry count starts over.
                cancelRetry();
                adView = view;
                isLoaded = true;
                isLoading = false;
            }
        });
        ad.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // A chosen dislike reason ends the show the same way as the close button.
                closeInterstitial();
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void showInterstitial() {
        if (!isLoaded || adView == null) {
            load();
            return;
        }
        // An ad shows once; the next one loads when this one closes.
        isLoaded = false;
        // A view can have only one parent, and addView throws if the view already has one.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        interContainer.addView(adView, 0, params);// 关闭按钮在广告上面
        interContainer.setVisibility(View.VISIBLE);
        // Raises the layer above the other children of the ad frame.
        interContainer.bringToFront();
    }

    private void closeInterstitial() {
        // The guard makes a close without a show, or a second close, do nothing, so the cooldown
        // restarts only after a real show.
        if (interContainer.getVisibility() != View.VISIBLE) {
            return;
        }
        removeAd();
        AdsEventRecord.get().recordAdLastExposureTime("interstitial");
        if (cdCalculator != null) {
            // Through InterstitialMultipleAd the calculator is shared, so every element waits out
            // this cooldown, not only this one.
            cdCalculator.refreshOnPlayFinish();// 重置插屏CD
        }
        // Starts the next load right away, while the cooldown runs.
        load();
    }

    /**
     * 容错机制
     */
    @Override
    public void doCacheCheck() {
        if (!isRetryTaskRunning() || isReachMaxRetryTime()) {
            cancelRetry();
            load();
        }
    }

    @Override
    public void destroyInterstitial() {
        isLoaded = false;
        removeAd();
        // The pending retry is dropped and the count reset; a request already in flight is not
        // cancelled.
        cancelRetry();
    }

    /** Hides the layer and drops the shown ad. */
    private void removeAd() {
        if (interContainer != null) {
            interContainer.setVisibility(View.GONE);
            interContainer.removeView(adView);
        }
        adView = null;
        if (mTTAd != null) {
            // The SDK ad is destroyed after its view has left the layer, and the reference is
            // cleared so that a later show has to load again.
            mTTAd.destroy();
            mTTAd = null;
        }
    }

    @Override
    public void setCDCalculator(CDCalculator calculator) {
        // Only stored here; while it is null, a close restarts no cooldown.
        this.cdCalculator = calculator;
    }

    @Override
    public boolean isInterstitialReady() {
        // Asking for readiness also starts a load when no ad is held, which InterstitialMultipleAd
        // relies on.
        if (!isLoaded) {
            load();
        }
        return isLoaded;
    }
}
