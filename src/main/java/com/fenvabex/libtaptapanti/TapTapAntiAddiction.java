/*
 * Singleton wrapper around the TapSDK anti-addiction UI kit. Callers set the time, payment and
 * switch-account flags through the chained setters and then call init. init builds the kit config
 * from those flags and registers a callback that maps result codes to initSuccess or initFail.
 * authentication then starts verification for the user identifier saved in SharedPreferences, and
 * the other methods forward enter, leave, logout and age-range calls to the kit.
 */
package com.fenvabex.libtaptapanti;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.libtaptaplogin.TapUtils;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.config.AntiAddictionFunctionConfig;
import com.tapsdk.antiaddictionui.AntiAddictionUIKit;

public class TapTapAntiAddiction {

    /**
     * Created eagerly as the single instance; its flag fields are shared state that init reads.
     */
    private static final TapTapAntiAddiction INSTANCE = new TapTapAntiAddiction();

    private TapTapAntiAddiction() {}

    public static TapTapAntiAddiction getInstance() {
        return INSTANCE;
    }

    public interface AntiInitCallback {
        void initSuccess();

        void initFail(int code);
    }

    private AntiInitCallback antiInitCallback;

    /**
     * Time limit defaults to on, payment limit and the switch-account button to off. Changes made
     * after init do not reach the config the kit was already given.
     */
    public boolean useTimeLimit = true;
    public boolean usePaymentLimit = false;
    public boolean showSwitchAccount = false;


    /**
     * Each setter returns this so the calls can be chained before init.
     */
    public TapTapAntiAddiction setTimeLimit(boolean useTimeLimit) {
        this.useTimeLimit = useTimeLimit;
        return this;
    }

    public TapTapAntiAddiction setPaymentLimit(boolean usePaymentLimit) {
        this.usePaymentLimit = usePaymentLimit;
        return this;
    }

    public TapTapAntiAddiction showSwitchAccount(boolean showSwitchAccount) {
        this.showSwitchAccount = showSwitchAccount;
        return this;
    }

    public void init(Activity activity, AntiInitCallback antiInitCallback) {
        TapUtils.Log("Tap防沉迷模块初始化");
        AntiAddictionUIKit.init(
                activity,
                "YOUR_TAPTAP_CLIENT_ID",
                new AntiAddictionFunctionConfig.Builder()
                        .enablePaymentLimit(this.usePaymentLimit) // 是否启用充值限制
                        .enableOnLineTimeLimit(this.useTimeLimit) // 是否启用游戏时长限制
                        .showSwitchAccount(this.showSwitchAccount) // 是否展示切换账号按钮
                        .build(),
                (code, data) -> {
                    // Code 500 is the only success path: it enters the game, logs the age range
                    // and reports success. The other listed codes call initFail with that code,
                    // and any unlisted code is ignored without calling the callback.
                    if (code == 500) {
                        TapUtils.Log("认证成功-当前玩家可以进行游戏");
                        antiStartGame();
                        getUserAgeRange();
                        antiInitCallback.initSuccess();
                    }
                    if (code == 1030) {
                        TapUtils.Log("认证回调-code：" + code + ", msg:玩家是未成年");
                        antiInitCallback.initFail(code);
                    }
                    if (code == 1095) {
                        TapUtils.Log("认证回调-code：" + code + ", msg:游戏需要启用时长限制功能");
                        antiInitCallback.initFail(code);
                    }
                    if (code == 1000) {
                        TapUtils.Log("认证回调-code：" + code + ", msg:退出账号,重置防沉迷状态");
                        antiInitCallback.initFail(code);
                    }
                    if (code == 9002) {
                        TapUtils.Log("认证回调-code：" + code + ", msg:没有完成实名认证");
                        antiInitCallback.initFail(code);
                    }
                    if (code == 1001) {
                        TapUtils.Log("认证回调-code：" + code + ", msg:点击切换账号");
                        antiInitCallback.initFail(code);
                    }
                }
        );
    }

    /**
     * 防沉迷认证
     *
     * @param activity
     * @param isTapFastAuth true:调用TapTap弹窗 ｜ false:手动输入防沉迷信息
     */
    public void authentication(Activity activity, boolean isTapFastAuth) {
        // The identifier comes from a private preferences file named after the package. An empty
        // value returns here without starting the kit or calling any callback.
        String userIdentifier = getUserIdentifier(activity);
        if (userIdentifier.isEmpty()) {
            TapUtils.Log("userIdentifier值是空的");
            return;
        }
        // Both branches pass the same identifier to startup; only the boolean differs, choosing
        // TapTap quick auth or manual entry.
        if (isTapFastAuth) {
            TapUtils.Log("TapTap快速认证");
            //1. 使用 TapTap 快速认证
            AntiAddictionUIKit.startup(activity, true, userIdentifier);
        } else {
            TapUtils.Log("手动输入实名信息");
            //2. 手动输入实名信息
            AntiAddictionUIKit.startup(activity, false, userIdentifier);
        }
    }

    public void antiStartGame() {
        AntiAddictionUIKit.enterGame();
    }

    public void antiStopGame() {
        AntiAddictionUIKit.leaveGame();
    }

    public void resetAnti() {
        AntiAddictionUIKit.logout();
    }

    public int getUserAgeRange() {
        // Returns the kit's current age limit unchanged; init also calls this on success so the
        // value is logged.
        int ageRange = AntiAddictionKit.currentUserAgeLimit();
        TapUtils.Log("玩家所处年龄段:" + ageRange);
        return ageRange;
    }

    /**
     * 获取用户标识符
     *
     * @param activity
     * @return
     */
    private String getUserIdentifier(Activity activity) {
        // A missing file or key yields "" instead of null, which authentication relies on for its
        // isEmpty check.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + ".userIdentifier", Context.MODE_PRIVATE);
        return prefs.getString("userIdentifier", "");
    }
}
