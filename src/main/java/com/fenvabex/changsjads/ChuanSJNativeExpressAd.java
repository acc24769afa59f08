/*
 * Shows one express-template feed ad from the Pangle ad SDK inside a white RelativeLayout that is
 * added to the SDK view frame and kept hidden until shown. The constructor builds a request slot
 * at the default size and starts loading. load asks for one ad, swaps it in for the previous one,
 * binds listeners and renders it, and a successful render places the ad view in the container.
 * showFeedListAd passes placement text to setParam: the first such call rebuilds the slot at the
 * requested size and reloads, and the next successful render shows the ad by itself. Hiding or
 * disliking the ad clears it and loads a new one, while load errors and render failures call
 * startRetry.
 */
package com.fenvabex.changsjads;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.fenvabex.ads.IGameFeedListAd;
import com.fenvabex.utils.AdsEventRecord;
import com.fenvabex.utils.AdsUtils;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ScreenUtils;

import java.util.List;

import wj.utils.WJUtils;

public class ChuanSJNativeExpressAd extends AbstractRetryableAd implements IGameFeedListAd {

    private Activity activity;
    private TTAdNative mTTAdNative;
    private AdSlot adSlot;
    private RelativeLayout feedListContainer;
    /**
     * left and bottom are pixel offsets of the ad's centre, measured from the screen's left and
     * bottom edges; width and height begin as dp for the first slot and are replaced by pixel
     * values from setParam.
     */
    private int left, bottom, width = 300, height = 245;
    /**
     * isFirst stays true until the first non-empty setParam; isFirstShowAds marks that the next
     * successful render should show the ad without waiting for another show call.
     */
    private boolean isLoaded, isLoading, isShow, isFirst = true, isFirstShowAds;
    private ViewGroup mViewGroup;
    private String postId;

    private TTNativeExpressAd mTTAd;

    public ChuanSJNativeExpressAd(Activity activity, String postId) {
        this.activity = activity;
        this.postId = postId;
        mViewGroup = AdsUtils.getSDKViewFrame();
        // When the id is rejected, the container and mTTAdNative stay null, so load and
        // showFeedListAd return at once.
        if (!Validator.idIsValid(postId)) {
            LogUtils.D("FeedList ads id is empty.");
            return;
        }
        feedListContainer = (RelativeLayout) LayoutInflater.from(activity).inflate(R.layout.feed_list_layout,
                null, false);
        feedListContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The container stays hidden until a render succeeds and a show is requested.
        feedListContainer.setVisibility(View.GONE);
        feedListContainer.setBackgroundColor(Color.parseColor("#FFFFFF"));
        mViewGroup.addView(feedListContainer);
        mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        setAdSlot(width, height);
        load();
    }

    private void setAdSlot(int widthDp, int heightDp) {
        adSlot = new AdSlot.Builder()
                .setCodeId(postId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(widthDp, heightDp)
                .setAdCount(1)
                .build();
    }

    public void load() {
        if (mTTAdNative == null) {
            return;
        }
        if (isLoading) {
            LogUtils.D("Feed ads is loading!!");
            return;
        }
        isLoading = true;
        isLoaded = false;
        // Captured so the load callback can tell whether setParam replaced the slot while this
        // request was in flight.
        final AdSlot slot = adSlot;
        mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                isLoaded = false;
                isLoading = false;
                startRetry();
                LogUtils.D("Feed Ads load fail,code: " + code + ",message:" + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> list) {
                // An empty result, or one for a slot that setParam has replaced meanwhile, reloads
                // at once, without the retry delay used on errors.
                if (list == null || list.isEmpty() || slot != adSlot) {
                    isLoading = false;
                    isLoaded = false;
                    load();
                    return;
                }
                //加载网络请求成功 渲染监听开始
                LogUtils.D("onNativeExpressAdLoad");
                // The previous ad is released before its reference is overwritten.
                if (mTTAd != null) {
                    mTTAd.destroy();
                }
                mTTAd = list.get(0);
                bindAdListener(mTTAd);
                mTTAd.render();
            }
        });
    }

    public void setParam(String param) {
        if (!TextUtils.isEmpty(param)) {
            // param must hold four fields separated by "|||": centre x as a fraction of screen
            // width, centre height above the bottom as a fraction of screen height, and width and
            // height in pixels. On a 1080x1920 screen, "0.5|||0.1|||600|||400" gives left 540,
            // bottom 192, width 600 and height 400.
            String[] parts = param.split("\\|\\|\\|");
            left = (int) (Double.parseDouble(parts[0]) * getScreenSize().x);
            bottom = (int) (Double.parseDouble(parts[1]) * getScreenSize().y);
            width = (int) Double.parseDouble(parts[2]);
            height = (int) Double.parseDouble(parts[3]);
            // Only the first call rebuilds the slot and reloads; later calls just update the
            // position and size used by changeLayoutPosition.
            if (isFirst) {
                isFirst = false;
                LogUtils.D("setting AdSlot to this");
                // The slot wants dp, so at density 3 the 600x400 pixel example becomes 200x133 dp.
                setAdSlot(px2dip(width), px2dip(height));
                isFirstShowAds = true;
                load();
            }
        }
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp(像素密度)
     */
    public int px2dip(float pxValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest integer, so 400 / 3 =
        // 133.33 becomes 133.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * 根据手机的分辨率从 dp(像素密度) 的单位 转成为 px(像素)
     */
    public int dip2px(float dpValue) {
        final float scale = activity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void changeLayoutPosition() {
        LogUtils.D("changeLayoutPosition:" + "   left:" + left + "bottom:" + bottom +
                "width:" + width + "height:" + height);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) feedListContainer
                .getLayoutParams();
        // Aligning to the parent's bottom makes the bottom margin count upward from the bottom
        // edge.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.width = width;
        layoutParams.height = height;
        // Margins shift the box so that (left, bottom) is its centre: with the example, the left
        // margin is 540 - 300 = 240 and the bottom margin is 192 - 200 = -8.
        layoutParams.setMargins(left - width / 2, 0, 0, bottom - height / 2);
        feedListContainer.setLayoutParams(layoutParams);

    }

    private void bindAdListener(TTNativeExpressAd ad) {
        //render msg 回调
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                LogUtils.D("onAdClicked()");
                if (GameUtils.isUnityGame()) {
                    // On Unity builds each click is reported to the native side.
                    WJUtils.sendMessageToCpp(122, 0, "6");
                }
            }

            @Override
            public void onAdShow(View view, int type) {
                LogUtils.D("onAdShow()");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                //渲染时失败
                LogUtils.D("onRenderFail(),message:" + msg + ",code:" + code);
                // A failed render clears both flags so the next retry can start a new load.
                isLoading = false;
                isLoaded = false;
                startRetry();
            }

            @Override
            public void onRenderSuccess(View view, float adWidth, float adHeight) {
                // A successful render stops any pending retry started by an earlier failure.
                cancelRetry();
                //渲染成功
                isLoaded = true;
                isLoading = false;
                LogUtils.D("Feed Ads onRenderSuccess......width:" + adWidth + "height:" + adHeight);
                view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                // Any older ad view is dropped, so the container always holds only the latest
                // render.
                feedListContainer.removeAllViews();
                feedListContainer.addView(view);
                // The first render after the first setParam shows itself, because the
                // showFeedListAd call that made the request found nothing loaded.
                if (isFirstShowAds) {
                    isShow = true;
                    changeLayoutPosition();
                    feedListContainer.setVisibility(View.VISIBLE);
                    if (GameUtils.isUnityGame()) {
                        WJUtils.sendMessageToCpp(141, 0, "6");
                    }
                    isFirstShowAds = false;
                }
            }
        });
        // Passing false selects the SDK's default dislike popup, not DislikeDialog.
        bindDislike(ad, false);

        // Only download-type ads get a download listener.
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }

        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String
                    appName) {

            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String
                    appName) {

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String
                    appName) {

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {

            }

            @Override
            public void onInstalled(String fileName, String appName) {

            }
        });
    }

    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        if (customStyle) {
            DislikeInfo dislikeInfo = ad.getDislikeInfo();
            // The custom dialog is attached only when the ad offers at least one filter word.
            if (dislikeInfo == null || dislikeInfo.getFilterWords() == null || dislikeInfo
                    .getFilterWords().isEmpty()) {
                return;
            }
            final DislikeDialog dislikeDialog = new DislikeDialog(activity, dislikeInfo);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    feedListContainer.removeAllViews();
                }
            });
            dislikeDialog.setOnPersonalizationPromptClick(new DislikeDialog
                    .OnPersonalizationPromptClick() {
                @Override
                public void onClick(PersonalizationPrompt personalizationPrompt) {

                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onShow() {

            }

            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Choosing a dislike reason clears every state flag, records an exposure time
                // under the "interstitial" key, hides the container and loads a new ad.
                isLoaded = false;
                isLoading = false;
                isShow = false;
                if (GameUtils.isUnityGame()) {
                    WJUtils.sendMessageToCpp(142, 0, "6");
                }
                AdsEventRecord.get().recordAdLastExposureTime("interstitial");
                feedListContainer.removeAllViews();
                feedListContainer.setVisibility(View.GONE);
                load();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * True only from a successful render until the next load, failure or dislike.
     */
    public boolean isLoaded() {
        return isLoaded;
    }

    public boolean isShow() {
        return isShow;
    }

    public Point getScreenSize() {
        return ScreenUtils.getScreenMetrics();
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight(Activity activity) {
        int result = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        // A missing status_bar_height resource leaves the result at 0.
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void showFeedListAd(String param) {
        if (mTTAdNative == null) {
            return;
        }
        setParam(param);
        // Showing needs a rendered ad, a completed first setParam and no pending auto-show. On the
        // first call setParam has just started a reload, so isLoaded is false and the render
        // callback does the showing instead.
        if (isLoaded() && !isFirst && !isFirstShowAds) {
            isShow = true;
            changeLayoutPosition();
            feedListContainer.setVisibility(View.VISIBLE);
            if (GameUtils.isUnityGame()) {
                WJUtils.sendMessageToCpp(7002, 0, "");
            }
        }
    }

    @Override
    public void hideFeedListAd() {
        // Hiding acts only while shown, and it reloads so the next show gets a fresh ad.
        if (isShow) {
            isShow = false;
            feedListContainer.removeAllViews();
            feedListContainer.setVisibility(View.GONE);
            if (GameUtils.isUnityGame()) {
                WJUtils.sendMessageToCpp(7003, 0, "");
            }
            load();
        } else {
            LogUtils.D("Feed Ads is dismiss");
        }
    }

    @Override
    public void destroyFeedListAd() {
        // Releases the current SDK ad; the container and flags are left as they are.
        if (mTTAd != null) {
            mTTAd.destroy();
        }
    }

    @Override
    protected void onExecute() {
        LogUtils.D("FeedList reload..");
        // Retry runs go back through load, so the isLoading guard still blocks overlapping
        // requests.
        load();
    }
}
