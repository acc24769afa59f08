/*
 * Adapts the shared WJUtils bridge to TapTap: numeric action messages from native code become
 * calls on TapTap, wx and qq login, anti-addiction checks, TapAdsModule ads and MobPayHelper
 * payments, and results go back through JniHelper. start must run before any handler, because it
 * creates the ads module and initialises login and anti-addiction. A login request records
 * loginType, and the login callback stores a Profile or an openid and nickname. The anti-addiction
 * init callback then reads those fields to report user info. Purchases leave through doPay and
 * return in onActivityResult, which sends a '|||'-separated result to JniHelper.payCallback.
 */
package com.fenvabex.fflibrarytaptap;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.fenvabex.bean.ThridAccount;
import com.fenvabex.cpp.JniHelper;
import com.fenvabex.iap.PurchaseRule;
import com.fenvabex.libmobpay.IPayCallback;
import com.fenvabex.libmobpay.MobPayHelper;
import com.fenvabex.libmobpay.PayError;
import com.fenvabex.libmobpay.PaymentActivity;
import com.fenvabex.libmobpay.model.PayResultInfo;
import com.fenvabex.libtaptapanti.TapTapAntiAddiction;
import com.fenvabex.libtaptaplogin.SinaShareUtils;
import com.fenvabex.libtaptaplogin.TapTapLogin;
import com.fenvabex.utils.LogUtils;
import com.fenvabex.utils.ff.FFUtilsInterface;
import com.fenvabex.utils.ff.MetaDataUtils;
import com.taptap.sdk.Profile;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

import org.json.JSONException;

import wj.utils.WJUtils;

public class WJUtilsTap extends WJUtils {

    /**
     * Filled only by the wx and qq login callbacks from the result map's openid and nickname; the
     * TapTap path uses mProfile instead.
     */
    private String userId = "";
    private String userName = "";
    /**
     * Consumed in onHandleMessage without doing anything, so it is never passed on as unhandled.
     */
    public static final int _ACTION_FCM_LOGIN = 8002;

    /**
     * Set only by the TapTap login callbacks; while it is still null, a type-0 user-info report
     * fails.
     */
    private Profile mProfile = null;
    private String qqAppId;
    private String wxAppId;
    private String wxAppSecret;
    /**
     * Rebuilt on every anti-addiction init success and only used there to produce the JSON sent to
     * native code.
     */
    private ThridAccount account;
    /**
     * Set by startLogin before the login starts, so the anti-addiction callback picks the matching
     * branch; any value other than 0, 1 or 2 makes that callback report nothing.
     */
    int loginType = 0;//0=tap,1=wx,2=qq

    private TapAdsModule mAdsModule;

    @Override
    public void start(FFUtilsInterface activity) {
        super.start(activity);
        // Crash reporting is initialised before the other SDKs, so failures during their setup can
        // be captured.
        CrashReport.initCrashReport(activityObj);

        // The ads module must exist before any ad message arrives, because onHandleMessage,
        // onHandleRetStringMessage, onActivityResume and onDestroy call it without a null check.
        mAdsModule = new TapAdsModule();
        mAdsModule.onApplicationCreate();
        //活动页面
        mAdsModule.onActivityCreate();

        MobPayHelper.syncProductInfo(getActivity().getApplicationContext());

        // The qq and wx ids are read from manifest metadata and must be set on TapTapLogin before
        // init, because the builder chain ends in init.
        qqAppId = MetaDataUtils.getString(activityObj, "qqAppId");
        wxAppId = MetaDataUtils.getString(activityObj, "WXPAY_APP_ID");
        wxAppSecret = MetaDataUtils.getString(activityObj, "wxAppSecret");
        TapTapLogin.getInstance().setQqAppId(qqAppId).setWxAppId(wxAppId).setWxAppSecret(wxAppSecret).init(activityObj);


        // This callback is where user info reaches native code: it reads loginType, mProfile,
        // userId and userName written by the login callbacks. If it fires before any login,
        // loginType is 0 and mProfile is null, so it reports the null-profile failure.
        TapTapAntiAddiction.getInstance().init(activityObj, new TapTapAntiAddiction.AntiInitCallback() {
            @Override
            public void initSuccess() {
                LogUtils.D("init Success");
                switch (loginType) {
                    case 0:
                        if (mProfile != null) {
                            account = new ThridAccount();
                            account.setUserName(mProfile.getName());
                            account.setUserId(mProfile.getOpenid());
                            account.setAge(TapTapAntiAddiction.getInstance().getUserAgeRange());
                            try {
                                // A JSON failure is only logged, so native code then gets neither
                                // a success nor a failure for user info.
                                JniHelper.getSdkUserInfoSuccess(account.toJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.E("json error:" + e);
                            }
                        } else {
                            JniHelper.getSdkUserInfoFailed("data error.mProfile is null");
                        }
                        break;
                    case 1:
                    case 2:
                        // Types 1 and 2 share this branch, and an empty openid counts as missing
                        // data.
                        if (!TextUtils.isEmpty(userId)) {
                            account = new ThridAccount();
                            account.setUserName(userName);
                            account.setUserId(userId);
                            account.setAge(TapTapAntiAddiction.getInstance().getUserAgeRange());
                            try {
                                JniHelper.getSdkUserInfoSuccess(account.toJson());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.E("json error:" + e);
                            }
                        } else {
                            LogUtils.E("data error.");
                            JniHelper.getSdkUserInfoFailed("data error.");
                        }
                        break;
                }

            }

            @Override
            public void initFail(int errorCode) {
                LogUtils.D("init Fail taptap  code = " + errorCode);
                // Native code is told that user info failed, with the error code in the message,
                // whatever the login type.
                JniHelper.getSdkUserInfoFailed("code = " + errorCode);

            }
        });


    }

    private void finishIapTransaction(String data) {

        // The param is split on the literal "|||" (each pipe escaped for the regex), so
        // "pid|||order" gives ["pid", "order"]; fewer than two fields is logged and ignored.
        String ss[] = data.split("\\|\\|\\|");
        if (ss == null || ss.length < 2) {
            LogUtils.E("params error：" + data);
            return;
        }
        MobPayHelper.removeUnFinishOrder(ss[0], ss[0]);

    }

    @Override
    protected boolean onHandleMessage(Message msg) {

        // The base class gets first chance; only messages it does not consume reach the switch
        // below.
        if (super.onHandleMessage(msg))
            return true;

        int actiontype = msg.what;
        // The param may be null when the sender put no "param" into the bundle.
        String param = msg.getData().getString("param");

        switch (actiontype) {
            // Both codes are accepted and consumed with no action, so returning true keeps them
            // from being reported as unhandled.
            case 4004:
            case _ACTION_FCM_LOGIN:
                break;
            case 10004:// 登录
                startLogin(param);
                break;
            case 10010:// 登出
                logOut();
                break;
            case 400004:// 检查未完成订单
                MobPayHelper.checkUnFinishOrders(getActivity(), new IPayCallback() {
                    @Override
                    public void onSuccess(PayResultInfo payResultInfo) {
                        // An order recovered here is reported with type "1", which paySuccess
                        // appends as the last field.
                        paySuccess(payResultInfo,"1");
                    }

                    @Override
                    public void onFailed(PayResultInfo payResultInfo, PayError payError) {
                        LogUtils.D("onFailed：" + payError.toString());
                    }
                });
                break;
            case 400001:// 购买
                requestIap(param);
                break;
            case 400002:// 结束订单
                finishIapTransaction(param);
                break;
            case 135:// 全屏广告
                LogUtils.D("cross_inter" + nativeIsV2());
                // The action code itself, 135, is passed as the interstitial argument.
                mAdsModule.showInterstitial(actiontype);
                break;
            case 139:// 显示九宫格列表广告
                LogUtils.D("_ACTION_VOID_SHOW_FEED_LIST_AD" + param);
                mAdsModule.showFeedListAd(param);
                break;
            case 140:
                LogUtils.D("_ACTION_VOID_HIDE_FEED_LIST_AD");
                mAdsModule.hideFeedListAd();
                break;
            case 51:// 激励视频
                mAdsModule.showRewardedAd();
                break;
            case 35:
                // 应用结束退出==>系统回收的
                mAdsModule.onActivityDestroy();
                break;
            case 12:// 显示banner
                LogUtils.D("banner show TOP(-1) or bottom" + param);
                mAdsModule.showBanner(param);
                break;
            case 31:
                //为2是screenMore 弹屏弹
                //为1是loading弹屏弹
                if (!TextUtils.isEmpty(param) && ("2".equals(param)
                        || "1".equals(param))) {
                    LogUtils.D("skip chartboost home screen ad location");
                } else {
                    mAdsModule.showMonetizeInterstitial(TextUtils.isEmpty(param) ? 0 : Integer.parseInt(param));
                }
                break;
            case 13:// 隐藏banner
                mAdsModule.hideBanner();
                break;
            case 10015:
                TapTapLogin.getInstance().WXShare(activityObj, param);
                break;
            case 10016:
                TapTapLogin.getInstance().WXFriendCircleShare(activityObj, param);
                break;
            case 10013:
                TapTapLogin.getInstance().QQShare(activityObj, param);
                break;
            case 10014:
                TapTapLogin.getInstance().QZoneShare(activityObj, param);
                break;
            case 10017:
                TapTapLogin.getInstance().WeiboShare(activityObj, param);
                break;
            default:
                // Returning false tells the caller that this code was not handled here.
                return false;
        }
        return true;
    }

    private void logOut() {
        // Anti-addiction state is reset together with the SDK logout, so the next login
        // authenticates again.
        TapTapAntiAddiction.getInstance().resetAnti();
        TapTapLogin.getInstance().loginOut(activityObj);
    }

    private void startLogin(String param) {
        // The param must be an integer string; for example "1" stores loginType 1 and starts wx
        // login. An unknown number is only logged, but it stays stored in loginType.
        loginType = Integer.parseInt(param);
        LogUtils.D("loginType =  " + loginType);
        switch (loginType) {
            case 0:
                tapLogin();
                break;
            case 1:
                wxLogin();
                break;
            case 2:
                qqLogin();
                break;
            default:
                LogUtils.D("login type error params = " + param);
                break;
        }
    }

    private void qqLogin() {
        // Only the onOther* callbacks matter for qq login; the TapTap-specific ones are left
        // empty.
        TapTapLogin.getInstance().startQqLogin(activityObj, new TapTapLogin.LoginCallback() {
            @Override
            public void onSilenceLogin(Profile profile) {

            }

            @Override
            public void onTapLoginSuccess(Profile profile) {

            }

            @Override
            public void onTapLoginFail(int errorCode, String errorMsg) {

            }

            @Override
            public void onOtherLoginSuccess(Map<String, Object> resultMap) {
                LogUtils.D("qq onOtherLoginSuccess");
                userId = (String) resultMap.get("openid");
                userName = (String) resultMap.get("nickname");

                // Login success is sent with an empty payload; user details reach native code only
                // later, through the anti-addiction callback. Authentication is passed false here,
                // while the TapTap path passes true.
                JniHelper.sdkLoginSuccess("");
                TapTapAntiAddiction.getInstance().authentication(activityObj, false);
            }

            @Override
            public void onOtherLoginFail(int errorCode, String errorMsg) {
                LogUtils.D("qq code = " + errorCode + ",msg = " + errorMsg);
                JniHelper.sdkLoginFailed("qq login error msg = " + errorMsg + ", code = " + errorCode);
                // Both the login and the user-info failure are reported, so native code waiting on
                // either one gets an answer.
                JniHelper.getSdkUserInfoFailed("qq userinfo error msg = " + errorMsg + ", code = " + errorCode);
            }
        });

    }

    private void wxLogin() {

        TapTapLogin.getInstance().startWxLogin(activityObj, new TapTapLogin.LoginCallback() {
            @Override
            public void onSilenceLogin(Profile profile) {

            }

            @Override
            public void onTapLoginSuccess(Profile profile) {

            }

            @Override
            public void onTapLoginFail(int errorCode, String errorMsg) {

            }

            @Override
            public void onOtherLoginSuccess(Map<String, Object> resultMap) {
                LogUtils.D("wx onOtherLoginSuccess");
                // As with qq, a null openid leaves userId null, and TextUtils.isEmpty then makes
                // the anti-addiction callback report "data error.".
                userId = (String) resultMap.get("openid");
                userName = (String) resultMap.get("nickname");
                JniHelper.sdkLoginSuccess("");
                TapTapAntiAddiction.getInstance().authentication(activityObj, false);
            }

            @Override
            public void onOtherLoginFail(int errorCode, String errorMsg) {
                LogUtils.D("wx code = " + errorCode + ",msg = " + errorMsg);
                JniHelper.sdkLoginFailed("wx login error msg = " + errorMsg + ", code = " + errorCode);
                JniHelper.getSdkUserInfoFailed("wx userinfo error msg = " + errorMsg + ", code = " + errorCode);
            }
        });

    }

    private void tapLogin() {
        TapTapLogin.getInstance().startTapLogin(activityObj, new TapTapLogin.LoginCallback() {
            @Override
            public void onSilenceLogin(Profile profile) {
                LogUtils.D("onSilenceLogin");
                // A silent login and an interactive login are handled the same way: the profile is
                // stored before authentication, so the anti-addiction callback can read it.
                mProfile = profile;
                JniHelper.sdkLoginSuccess("");
                TapTapAntiAddiction.getInstance().authentication(activityObj, true);

            }

            @Override
            public void onTapLoginSuccess(Profile profile) {
                LogUtils.D("onTapLoginSuccess");
                mProfile = profile;
                JniHelper.sdkLoginSuccess("");
                TapTapAntiAddiction.getInstance().authentication(activityObj, true);
            }

            @Override
            public void onTapLoginFail(int errorCode, String errorMsg) {
                LogUtils.D("onTapLoginFail code = " + errorCode + ",msg = " + errorMsg);
                JniHelper.sdkLoginFailed("msg = " + errorMsg + ", code = " + errorCode);
                JniHelper.getSdkUserInfoFailed("msg = " + errorMsg + ", code = " + errorCode);

            }

            @Override
            public void onOtherLoginSuccess(Map<String, Object> resultMap) {

            }

            @Override
            public void onOtherLoginFail(int errorCode, String errorMsg) {

            }
        });
    }

    /** 用于有返回值的消息 **/
    @Override
    public String onHandleRetStringMessage(int actionType, String param) {

        // A null rt means the code was not handled here, so the base class is asked. This also
        // happens if getBannerSize returns null.
        String rt = null;

        switch (actionType) {
            case 52:// 获取视频是否已准备好
                rt = mAdsModule.isRewardedAdReady() ? "1" : "0";
                break;
            case 102://获取banner
                rt = mAdsModule.getBannerSize();
                break;
            case 36:// 获取banner状态
            case 57:
                rt = mAdsModule.bannerIsShown() ? "Y" : "N";
                break;
            case 118:
                rt = mAdsModule.isInterstitialReady() ? "1" : "0";
                break;
            case 136:
                // Always "Y", with no check against the ads module.
                rt = "Y";
                break;
        }
        if (rt != null)
            return rt;
        return super.onHandleRetStringMessage(actionType, param);
    }

    @Override
    protected void requestIap(String param) {
        if (!param.isEmpty()) {
            // Only the first '|||' field is used as the product id, so "gem1|||x" buys "gem1". The
            // payment screen's result comes back in onActivityResult under REQUEST_CODE.
            String ss[] = param.split("\\|\\|\\|");
            if (ss.length > 0) {
                String productId = ss[0];
                MobPayHelper.doPay(getActivity(), productId, MobPayHelper.REQUEST_CODE);
            }
        } else {
            LogUtils.D("params is empty");
        }
    }

    @Override
    protected String getPlatformMoreGameUrl() {
        // Returns null, so this platform provides no more-games URL.
        return null;
    }

    @Override
    public void registerIap() {

    }

    @Override
    public void unRegisterIap() {

    }

    @Override
    public void registerNotification() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; the switch below then handles the payment and
        // share request codes.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MobPayHelper.REQUEST_CODE:

                if (resultCode == Activity.RESULT_OK) {// 返回成功
                    if (data != null) {
                        // A missing status extra defaults to -1 and takes the error branch, which
                        // only logs and does not alert the player.
                        int payStatus = data.getIntExtra(PaymentActivity.EXTRA_STATUS, -1);

                        PayResultInfo info = (PayResultInfo) data.getSerializableExtra(PaymentActivity.EXTRA_RESULT);
                        if (payStatus >= 0) {
                            // Type "0" marks a purchase that has just finished, as opposed to "1"
                            // for one recovered by the unfinished-order check.
                            paySuccess(info,"0");
                        } else {
                            PayError err = (PayError) data.getSerializableExtra(PaymentActivity.EXTRA_ERROR);
                            LogUtils.D("pay error. " + err);

                        }
                    }
                } else { // 集成失败或用户取消
                    // Only a non-OK result shows the failure alert. A RESULT_OK with null data
                    // does nothing at all.
                    LogUtils.W("pay error. not result ok.");
                    payFailed();
                }
                break;
            case 10001:
                Log.e("msg", "onActivityResult");
                // Request code 10001 carries the weibo share result, which is passed on to
                // SinaShareUtils.
                SinaShareUtils.weiboCallBackResult(data);
                break;
            default:
                break;
        }
    }

    private void paySuccess(PayResultInfo info,String type) {
        // The product is recorded as purchased before native code is told, so PurchaseRule already
        // knows about it when the callback runs.
        PurchaseRule.getInstance().addPurchased(info.getProductInfo().getPId());

        // Builds six '|||'-separated fields: product id, order id, pay way, two empty fields, then
        // type. For example "gem1", "A12", "wx", type "0" gives "gem1|||A12|||wx|||||||||0".
        StringBuffer sb = new StringBuffer()
                .append(info.getProductInfo().getPId())
                .append("|||")
                .append(info.getOrderId())
                .append("|||")
                .append(info.getPayWay())
                .append("|||")
                .append("")
                .append("|||")
                .append("")
                .append("|||")
                .append(type);//1为未完成订单
        LogUtils.D("pay success send message to game");
        JniHelper.payCallback(sb.toString());

    }

    private void payFailed() {
        // Shown only when the payment activity returns a result other than RESULT_OK.
        WJUtils.alert("购买失败", "请稍后重试");
    }

    @Override
    public void extractObbFile() {

    }

    @Override
    public String getPlatformName() {
        // Both names are empty strings for this platform.
        return "";
    }

    @Override
    public String getStoreName() {
        return "";
    }

    @Override
    protected void onActivityCreate() {

    }

    @Override
    protected void onActivityStart() {

    }

    @Override
    protected void onActivityStop() {

    }


    @Override
    protected boolean canExitGame() {
        // Always true, so leaving the game is never blocked here.
        return true;
    }

    @Override
    protected void onActivityPause() {
        // Analytics pause and resume are only forwarded after the Umeng SDK reports it is
        // initialised.
        if (UMConfigure.isInit) {
            MobclickAgent.onPause(activityObj);
        }
    }

    @Override
    protected void onActivityResume() {
        // The ads module is resumed on every resume, whether or not analytics is running.
        mAdsModule.onActivityResume();
        if (UMConfigure.isInit) {
            MobclickAgent.onResume(activityObj);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ads teardown here is the same call that message 35 makes, and anti-addiction is stopped
        // last.
        unRegisterIap();
        mAdsModule.onActivityDestroy();
        TapTapAntiAddiction.getInstance().antiStopGame();
    }
}
