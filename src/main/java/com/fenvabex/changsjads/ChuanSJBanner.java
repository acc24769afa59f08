/*
 * Shows a banner ad from the ad SDK inside a RelativeLayout container, which is added, hidden, to
 * the SDK view frame at construction. load requests one express ad. onNativeExpressAdLoad sets the
 * ad's slide interval, binds its listeners and renders it, and onRenderSuccess swaps the rendered
 * view into the container and marks it loaded. needShow remembers whether the game asked for the
 * banner, so a render that finishes later shows the container only if it is still wanted. Load and
 * render failures start the inherited retry task. A dislike, and a click when click refresh is
 * enabled, hide the banner and load a new one.
 */
package com.fenvabex.changsjads;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.fenvabex.ads.AbstractRetryableAd;
import com.fenvabex.ads.CDCalculator;
import com.fenvabex.ads.IGameBanner;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.ConvertUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ScreenUtils;

import java.util.List;
import java.util.Locale;

import wj.utils.WJUtils;

/**
 * 穿山甲Banner
 */
public class ChuanSJBanner extends AbstractRetryableAd implements TTAdNative.NativeExpressAdListener, IGameBanner {
    private Activity mActivity;
    private TTAdNative mTTAdNative;
    private AdSlot adSlot;
    private TTNativeExpressAd mTTAd;
    private boolean isLoading = false;
    private boolean isLoaded = false;
    private CDCalculator cdCalculator;
    private RelativeLayout bannerContainer;
    /**
     * Passed to setSlideIntervalTime after a cast to int, so values above Integer.MAX_VALUE wrap.
     */
    private final long mRefreshTime;
    /**
     * Set by showBanner and cleared by hideBanner, including the hideBanner call made on dislike;
     * read only in onRenderSuccess.
     */
    private boolean needShow;
    /**
     * When true, a click hides the current banner and requests another.
     */
    private boolean isEnableBannerClickRefresh;

    public ChuanSJBanner(final Activity activity, String adId, long refreshTime) {
        this.mActivity = activity;
        this.mRefreshTime = refreshTime;
        // With an invalid id, mTTAdNative, adSlot and bannerContainer stay null, and load, show,
        // hide and destroy do nothing.
        if (!Validator.idIsValid(adId)){// 广告ID为空，不请求广告
            LogUtils.D("Banner ads id is empty.");
            return;
        }
        // Portrait asks for 416 by 65 and landscape for 320 by 50; the same height, converted with
        // dip2px, sizes the container.
        int width = 416;
        int height = 65;
        if (this.mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = 320;
            height = 50;
        }

        // Inflated without a parent, so the layout params are set explicitly on the next line.
        bannerContainer = (RelativeLayout) LayoutInflater.from(mActivity).inflate(R.layout.native_insert_ad_layout, null, false);
        bannerContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, ConvertUtils.dip2px(activity, height)));

        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        /* STEP1: 创建广告请求参数 AdSlot */
        adSlot = new AdSlot.Builder()
                .setCodeId(adId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(width, height)// 选择的banner尺寸
                .setImageAcceptedSize(ScreenUtils.getScreenMetrics().x, 175)// 单位px
                .setAdCount(1)
                .build();
        // The container starts hidden, and because it is already in the frame, showing and hiding
        // only toggle its visibility.
        bannerContainer.setVisibility(View.GONE);
        AdsUtils.getSDKViewFrame().addView(bannerContainer);
        load();
    }


    @Override
    protected void onExecute() {
        LogUtils.D("Banner reload..");
        load();
    }

    public void load() {
        if (mTTAdNative == null) {
            return;
        }

        //不会触发广告加载失败结果,在onError()回调中执行startRetry().
        if (isLoading) {
            LogUtils.D("is loading.");
            return;
        }
        isLoading = true;
        mTTAdNative.loadBannerExpressAd(adSlot, this);
    }

    //广告加载失败
    @Override
    public void onError(int code, String message) {
        LogUtils.E("load banner error code=" + code + " errorMsg = " + message);
        isLoading = false;
        isLoaded = false;
        startRetry();
    }

    @Override
    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
        // An empty result is handled like an error, except that isLoaded keeps its old value.
        if (ads == null || ads.size() == 0) {
            LogUtils.E("banner data is null or empty");
            isLoading = false;
            startRetry();
            return;
        }
        mTTAd = ads.get(0);
        mTTAd.setSlideIntervalTime((int) mRefreshTime);
        bindAdListener(mTTAd);
        // isLoading stays true until onRenderSuccess or onRenderFail, so load calls made during
        // rendering are dropped.
        mTTAd.render();
    }

    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                // The click message is sent only for Unity games.
                if (GameUtils.isUnityGame()) {
                    WJUtils.sendMessageToCpp(122,0,"1");//点击
                }
                if (isEnableBannerClickRefresh){
                    // Hidden before reloading so that the clicked ad is not left on screen; the
                    // next render shows the container again only if needShow is still true.
                    bannerContainer.setVisibility(View.GONE);
                    load();
                }
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                LogUtils.D("onRenderFail");
                isLoading = false;
                isLoaded = false;
                // The retry task calls onExecute, which reloads; isLoading was cleared just above
                // so that this load is not dropped.
                startRetry();
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                LogUtils.D("onRenderSuccess:渲染成功");
                isLoaded = true;
                isLoading = false;
                // The view is added even when the container is hidden, so a later showBanner only
                // has to make the container visible.
                if (needShow){
                    bannerContainer.setVisibility(View.VISIBLE);
                }
                // Removes the previous banner view, so the container holds at most the newest ad.
                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
                cancelRetry();
            }
        });

        //dislike设置
        bindDislike(ad, false);

        // A download listener is attached only to ads whose interaction type is download.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        //下载类广告设置下载监听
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
                LogUtils.D("安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }
        });
    }

    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            //使用自定义样式
            DislikeInfo dislikeInfo = ad.getDislikeInfo();
            // Without any filter words no dialog is attached, so the ad gets no dislike handling
            // from this branch.
            if (dislikeInfo == null || dislikeInfo.getFilterWords() == null
                    || dislikeInfo.getFilterWords().isEmpty()) {
                return;
            }
            DislikeDialog dislikeDialog = new DislikeDialog(mActivity, dislikeInfo);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //用户选择不喜欢原因后，移除广告展示
                    bannerContainer.removeAllViews();
                    hideBanner();
                    isLoaded = false;
                    isLoading = false;
                    load();

                }
            });
            dislikeDialog.setOnPersonalizationPromptClick(new DislikeDialog.OnPersonalizationPromptClick() {
                @Override
                public void onClick(PersonalizationPrompt personalizationPrompt) {
                }
            });

            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback(mActivity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {
            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // hideBanner clears needShow, so the replacement banner stays hidden until
                // showBanner is called again; isLoading is reset so that this load is not dropped.
                bannerContainer.removeAllViews();
                hideBanner();
                isLoaded = false;
                isLoading = false;
                load();
                // Resets the cooldown and records an exposure time, as closing an ad does.
                if (cdCalculator != null) {
                    cdCalculator.refreshOnPlayFinish();
                }
                AdsEventRecord.get().recordAdLastExposureTime("banner");
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @Override
    public void showBanner(String align) {
        // When nothing is loaded, needShow is not set, so the banner from this load stays hidden
        // until showBanner is called again.
        if (isLoaded) {
            if (mTTAdNative != null) {
                needShow = true;
                AdsUtils.changeBannerTopOrBottomAlign(align, bannerContainer);
                bannerContainer.setVisibility(View.VISIBLE);
            }
        } else {
            load();// 主动拉取一次广告
        }
    }

    @Override
    public void hideBanner() {
        needShow = false;
        // mTTAdNative is non-null only when the constructor also created bannerContainer, so this
        // check guards the container.
        if (mTTAdNative != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroyBanner() {
        // Only the view and the SDK ad are released; isLoaded and needShow keep their values.
        if (bannerContainer != null)
            bannerContainer.removeAllViews();
        if (mTTAd != null)
            mTTAd.destroy();
    }

    /**
     * 判断穿山甲Banner是否展示
     *
     * @return true表示展示 ，false为未展示
     */
    @Override
    public boolean isBannerShown() {
        // isShown is also false when any ancestor of the container is hidden.
        return isLoaded && bannerContainer.isShown();
    }

    @Override
    public boolean isBannerReady() {
        return isLoaded;
    }

    @Override
    public String getBannerSize() {
        // Gives pixel sizes as "{width,height}", for example "{640,100}"; before layout this reads
        // "{0,0}".
        return String.format(Locale.CHINA, "{%d,%d}", bannerContainer.getWidth(), bannerContainer.getHeight());
    }

    @Override
    public void setCDCalculator(CDCalculator calculator) {
        this.cdCalculator = calculator;
    }

    public void setIsEnableBannerClickRefresh(boolean isEnableBannerClickRefresh) {
        this.isEnableBannerClickRefresh = isEnableBannerClickRefresh;
    }
}
