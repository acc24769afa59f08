/*
 * A launch activity that initialises the ad SDK, waits 1.5 s, and then either goes straight to the
 * game or loads a splash ad with a countdown skip button. Several paths race to leave the screen:
 * the countdown, a 5 s fallback, SDK load and render failures, the ad's close callback, the skip
 * button and onResume. gotoNextAct is a two-step gate: a call with canNext false only arms it, and
 * the next call starts the game and finishes. onPause disarms the gate, so the screen leaves only
 * once it is in the foreground again.
 */
package com.fenvabex.changsjads;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.fenvabex.ads.manager.AdManager;
import com.fenvabex.ads.manager.SplashRulesBean;
import com.fenvabex.iap.PurchaseRule;
import com.fenvabex.modules.ModuleProvider;
import com.fenvabex.utils.GameUtils;
import com.fenvabex.utils.LogUtils;

public class ChangSJAdsSplash extends Activity {
    private ViewGroup container;
    private static final String SP_TAG = "umeng";
    private static final String SP_FIRST_ACTION = "is_first";
    /**
     * Fallback delay in ms. If no load or render callback has cleared the handler by then, the
     * screen moves on.
     */
    private static final long NEXT_ACTIVITY = 5000;
    /**
     * The gate used by gotoNextAct. It starts false, is armed by one call, and is cleared by
     * onPause.
     */
    private boolean canNext;
    private TTAdNative ttAdNative;
    private Handler handler = new Handler();

    private Button bt_time;
    private String jumpOverStr;
    /**
     * 3000 until splashStart replaces it with the countdown from AdManager's splash rules. It
     * serves as the CountDownTimer length and as the load timeout passed to the SDK.
     */
    private long timeOut = 3000;
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ChanSJAds.init(ModuleProvider.get().getApplication(), false);
        // Launch order: onCreate, then onResume, whose gotoNextAct call arms the gate. When
        // splashStart runs 1500 ms later, any early exit therefore starts the game at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashStart();
            }
        }, 1500);
    }
    private void splashStart(){
        // Three early exits lead straight to the game: no splash id or the literal "****", splash
        // ads turned off, or a purchase already made.
        if(TextUtils.isEmpty(ChanSJID.SPLASH_ID) || ChanSJID.SPLASH_ID.equals("****")) {
            gotoNextAct();
            return;
        }
        if (!AdManager.get().isEnableSplashAd()) {
            LogUtils.D("Splash Ads is close..");
            gotoNextAct();
            return;
        }
        if(PurchaseRule.getInstance().isPurchased()) {
            LogUtils.D( "Purchased Is Successful,Goto Next Game Activity.");
            gotoNextAct();
            return;
        }
        //设置默认值
        SplashRulesBean splashRules = new SplashRulesBean();
        splashRules.setSplashCountdown(5);
        AdManager.get().setDefaultSplashRules(splashRules);

        // Reads the rules after the default with a countdown of 5 has been registered just above.
        timeOut = AdManager.get().getSplashRules().getSplashCountdown();
        container = findViewById(R.id.lin_root);
        bt_time = findViewById(R.id.bt_time);
        bt_time.bringToFront();
        jumpOverStr = "s | " + getString(R.string.jump_str);
        // Created here but started only once the ad has rendered. Each tick shows the seconds
        // left, rounded up.
        timer = new CountDownTimer(timeOut, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Adding 1 to the whole seconds left rounds up. For example, 2400 ms left shows
                // "3s | ...".
                bt_time.setText(((millisUntilFinished / 1000) + 1) + jumpOverStr);
            }

            @Override
            public void onFinish() {
                gotoNextAct();
            }
        };
        // Cleared by removeCallbacksAndMessages in the load-timeout, render-success and
        // render-fail callbacks. Any other load failure leaves this fallback to move the screen
        // on.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogUtils.E("load splash more than 3 sec, next(). ");
                gotoNextAct();
            }
        },NEXT_ACTIVITY);
        show();
        bt_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling the timer stops its onFinish from calling gotoNextAct again later.
                if (timer != null) {
                    timer.cancel();
                }
                gotoNextAct();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also covers coming back from an ad's landing page. A click pauses the screen and clears
        // the gate, the countdown's finish then only re-arms it, and this call opens the game.
        gotoNextAct();
    }

    @Override
    public void onPause() {
        super.onPause();
        canNext = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending splashStart and the fallback as well, so neither runs after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
        }
    }

    private void gotoNextAct() {
        if (canNext) {
            // Several exit paths can fire after finish(). This check stops the game activity from
            // being started twice.
            if (isFinishing()) {
                return;
            }
            GameUtils.startAppActivity(this);
            finish();
        } else {
            canNext = true;
        }
    }

    /**
     * 加载并展示开屏
     */
    private void show() {
        // The ad loader is created from this activity, not from the application context used in
        // init.
        ttAdNative = TTAdSdk.getAdManager().createAdNative(this);

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(ChanSJID.SPLASH_ID)
                .setSupportDeepLink(true)
                //模板广告宽高
                .setImageAcceptedSize(1080, 1920)
                //屏幕方向 竖屏展示
                .setOrientation(TTAdConstant.VERTICAL)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        ttAdNative.loadSplashAd(adSlot, new TTAdNative.CSJSplashAdListener() {
            //开屏广告加载失败回调
            @Override
            public void onSplashLoadFail(CSJAdError csjAdError) {
                // Only error code 23 is handled, and it is logged as a timeout. For any other load
                // failure the 5 s fallback moves on.
                if (csjAdError.getCode() == 23) {
                    LogUtils.E("load splash time out. ");
                    handler.removeCallbacksAndMessages(null);
                    gotoNextAct();
                }
            }

            //开屏广告加载成功回调，当广告资源缓存完成或者没有缓存的前提下回调
            @Override
            public void onSplashLoadSuccess() {
            }

            //开屏广告渲染成功回调
            @Override
            public void onSplashRenderSuccess(CSJSplashAd csjSplashAd) {
                LogUtils.E("tt splash loaded. ");
                // From here on, the countdown, the skip button or the ad's close callback decide
                // when to leave.
                handler.removeCallbacksAndMessages(null);
                if (csjSplashAd == null) {
                    LogUtils.E("tt splash ad is null. ");
                    gotoNextAct();
                    return;
                }
                View view = csjSplashAd.getSplashView();
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                container.addView(view);
                // The SDK's own skip button is hidden, and bt_time takes its place.
                csjSplashAd.hideSkipButton();
                bt_time.setVisibility(View.VISIBLE);
                // The first label shows whole seconds. With timeOut 3000 it reads "3s | " followed
                // by the skip text, before any tick.
                bt_time.setText((timeOut / 1000) + jumpOverStr);

                timer.start();

                //设置开屏广告交互回调
                csjSplashAd.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
                    @Override
                    public void onSplashAdShow(CSJSplashAd csjSplashAd) {

                    }

                    @Override
                    public void onSplashAdClick(CSJSplashAd csjSplashAd) {
                        LogUtils.D("onAdclicked");
                    }

                    @Override
                    public void onSplashAdClose(CSJSplashAd csjSplashAd, int i) {
                        LogUtils.D("onAdTimeOver");
                        gotoNextAct();
                    }
                });

            }

            //开屏广告渲染失败回调
            @Override
            public void onSplashRenderFail(CSJSplashAd csjSplashAd, CSJAdError csjAdError) {
                LogUtils.E("load splash error " + csjAdError.getCode() + " > " + csjAdError.getMsg());
                handler.removeCallbacksAndMessages(null);
                gotoNextAct();
            }
        }, (int) timeOut);
    }

    // 申请基本权限
    private void addBasicPermission(String... permissions) {
        // Starts the splash at once only if all three permissions are granted. Otherwise it asks
        // for the given permissions with request code 200.
        if (ContextCompat.checkSelfPermission(ChangSJAdsSplash.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(ChangSJAdsSplash.this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED && ContextCompat
                .checkSelfPermission(ChangSJAdsSplash.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            splashStart();
        } else {
            ActivityCompat.requestPermissions(ChangSJAdsSplash.this, permissions, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
        // splashStart runs after the dialog whatever the user granted, then falls through to
        // default's break.
        case 200:
            splashStart();
        default:
            break;
        }
    }
}
