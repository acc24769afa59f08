// Stand-in for the Pangle (穿山甲/CSJ) ad SDK, com.bytedance.sdk.openadsdk, which no registry serves.
// Written from the project's calls, with only the members it uses; no ad service is rebuilt.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

/**
 * A rendered splash ad; its view is a plain View.
 */
public class CSJSplashAd {
    private final View splashView;

    CSJSplashAd(Context context) {
        this.splashView = new View(context);
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public View getSplashView() {
        return splashView;
    }

    public void hideSkipButton() {
    }

    /** The ad reports itself shown on the main looper. */
    public void setSplashAdListener(final SplashAdListener listener) {
        // Only onSplashAdShow is ever posted; onSplashAdClick and onSplashAdClose are never
        // called, so the ad never closes by itself.
        TTAdNative.post(new Runnable() {
            @Override
            public void run() {
                listener.onSplashAdShow(CSJSplashAd.this);
            }
        });
    }
}
