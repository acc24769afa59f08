/*
 * Holds one IWXAPI, one Tencent client and the TapTap helper, all created in init from the
 * application context and used by every later call. TapTap and QQ logins answer through SDK
 * listeners created per call. A WeChat login instead parks its callback in wxLoginCallback until
 * WXEntryActivity reports back through wxResultLoginSuccess or wxResultLoginFail, which take and
 * clear it. Each successful path writes the user id with saveUserIdentifier before calling back.
 * Sharing sends WeChat requests here and passes the QQ, QZone and Weibo strings on to the share
 * helpers.
 */
package com.fenvabex.libtaptaplogin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.taptap.sdk.Profile;
import com.taptap.sdk.TapLoginHelper;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login (TapTap, WeChat, QQ) and sharing (WeChat, Moments, QQ, QZone, Weibo) for the game.
 * Process-wide singleton: call the setters, then init, before anything else.
 *
 * Every login success stores the user's id in prefs "&lt;package&gt;.userIdentifier", key
 * "userIdentifier", where TapTapAntiAddiction reads it; loginOut clears it.
 */
public class TapTapLogin {

    /**
     * Created eagerly with the class, so getInstance needs no locking.
     */
    private static final TapTapLogin INSTANCE = new TapTapLogin();

    /** TapTap client id; the same placeholder TapTapAntiAddiction starts with. */
    private static final String TAP_CLIENT_ID = "YOUR_TAPTAP_CLIENT_ID";
    /** FileProvider authority of the manifest, also used by QQShareUtils and SinaShareUtils. */
    private static final String FILE_PROVIDER = "com.fenvabex.dressupworld.cn.fileprovider";
    private static final String QQ_SCOPE = "get_simple_userinfo";
    private static final String WX_SCOPE = "snsapi_userinfo";

    /** Error codes given to LoginCallback's fail methods by this class. */
    private static final int ERROR_LOGIN = -1;
    /**
     * Sent for a cancelled TapTap login only.
     */
    private static final int ERROR_CANCEL = -2;
    /**
     * Sent only by startWxLogin, when WeChat is missing or init has not run; codes passed to
     * wxResultLoginFail reach the callback unchanged, so other values can appear.
     */
    private static final int ERROR_NOT_INSTALLED = -3;

    /** Read by WXEntryActivity for the access_token request. */
    public String WX_APP_ID;
    /**
     * Stored by setWxAppSecret and never read inside this class.
     */
    public String WX_APP_SECRET;
    /**
     * Used by init for the Tencent client, and by QQShare and QZoneShare for the share helper.
     */
    private String qqAppId;

    /**
     * Kept because wxResultLoginSuccess has no activity to save the user id with; null before
     * init.
     */
    private Context appContext;
    /**
     * Both are null until init; the WeChat and QQ paths check for null before use.
     */
    private IWXAPI wxApi;
    private Tencent tencent;
    /** The callback of the WeChat login whose answer WXEntryActivity is still to deliver. */
    private LoginCallback wxLoginCallback;

    private TapTapLogin() {
    }

    public static TapTapLogin getInstance() {
        return INSTANCE;
    }

    /**
     * Outcome of a login. TapTap logins answer through the first three methods, WeChat and QQ
     * logins through the last two; resultMap holds at least "openid" and "nickname".
     */
    public interface LoginCallback {
        /**
         * Answered synchronously from startTapLogin when TapTap still has a profile; no login
         * screen is shown.
         */
        void onSilenceLogin(Profile profile);

        void onTapLoginSuccess(Profile profile);

        /**
         * This class only ever passes ERROR_CANCEL here.
         */
        void onTapLoginFail(int errorCode, String errorMsg);

        void onOtherLoginSuccess(Map<String, Object> resultMap);

        /**
         * Gets this class's codes, or for WeChat whatever code WXEntryActivity passes to
         * wxResultLoginFail.
         */
        void onOtherLoginFail(int errorCode, String errorMsg);
    }

    /**
     * The setters return this for chaining and only store values; they must run before init, which
     * reads them.
     */
    public TapTapLogin setQqAppId(String qqAppId) {
        this.qqAppId = qqAppId;
        return this;
    }

    public TapTapLogin setWxAppId(String wxAppId) {
        this.WX_APP_ID = wxAppId;
        return this;
    }

    public TapTapLogin setWxAppSecret(String wxAppSecret) {
        this.WX_APP_SECRET = wxAppSecret;
        return this;
    }

    /** Creates the WeChat API and registers the app, creates Tencent for QQ, and starts TapTap. */
    public void init(Activity activity) {
        // The SDK clients and appContext keep the application context, so this singleton never
        // holds the activity.
        Context context = activity.getApplicationContext();
        appContext = context;
        wxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID);
        wxApi.registerApp(WX_APP_ID);

        Tencent.setIsPermissionGranted(true);
        tencent = Tencent.createInstance(qqAppId, context, FILE_PROVIDER);

        TapLoginHelper.init(context, TAP_CLIENT_ID);
        TapUtils.Log("TapTapLogin init");
    }

    /** The WeChat API made by init (null before it); login, share and pay go through it. */
    public IWXAPI getWXPayClient() {
        return wxApi;
    }

    // ---------------------------------------------------------------- TapTap

    /** A TapTap session kept from before answers at once; otherwise TapTap's login runs. */
    public void startTapLogin(final Activity activity, final LoginCallback callback) {
        // A non-null profile means TapTap kept a session; the silent path saves the id and answers
        // before any listener is registered.
        Profile kept = TapLoginHelper.getCurrentProfile();
        if (kept != null) {
            TapUtils.Log("TapTap silent login: " + kept.getOpenid());
            saveUserIdentifier(activity, kept.getOpenid());
            callback.onSilenceLogin(kept);
            return;
        }
        // Registered before startTapLogin, so the outcome of the login screen reaches this call's
        // callback.
        TapLoginHelper.registerLoginCallback(new TapLoginHelper.TapLoginResultCallback() {
            @Override
            public void onLoginSuccess(Profile profile) {
                TapUtils.Log("TapTap login success: " + profile.getOpenid());
                saveUserIdentifier(activity, profile.getOpenid());
                callback.onTapLoginSuccess(profile);
            }

            @Override
            public void onLoginCancel() {
                TapUtils.Log("TapTap login cancelled");
                callback.onTapLoginFail(ERROR_CANCEL, "用户取消TapTap登录");
            }
        });
        TapLoginHelper.startTapLogin(activity, "public_profile");
    }

    // ---------------------------------------------------------------- WeChat

    /**
     * Sends WeChat a SendAuth request. WeChat answers through WXEntryActivity, which ends in
     * wxResultLoginSuccess or wxResultLoginFail.
     */
    public void startWxLogin(Activity activity, LoginCallback callback) {
        // A missing client (init not run) is reported the same way as WeChat not being installed.
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            TapUtils.Log("微信未安装");
            callback.onOtherLoginFail(ERROR_NOT_INSTALLED, "未检测到微信");
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = WX_SCOPE;
        // The timestamp gives each request its own state value.
        req.state = "wx_login_" + System.currentTimeMillis();
        // Stored before sendReq so an answer cannot arrive before it. A newer WeChat login
        // overwrites it, so only the latest caller gets the result.
        wxLoginCallback = callback;
        if (!wxApi.sendReq(req)) {
            // Cleared when the request never left, so a later stray answer is logged and dropped
            // instead of reaching this caller a second time.
            wxLoginCallback = null;
            TapUtils.Log("微信登录请求发送失败");
            callback.onOtherLoginFail(ERROR_LOGIN, "微信登录请求发送失败");
        }
    }

    /** The token map from WXEntryActivity ("openid", "access_token", "expires_in") and the nickname. */
    public void wxResultLoginSuccess(Map<String, Object> resultMap, String nickname) {
        // The caller's map is changed in place and passed on as the result; the nickname is added
        // even when no request is waiting.
        resultMap.put("nickname", nickname);
        LoginCallback callback = takeWxCallback();
        if (callback == null) {
            TapUtils.Log("微信登录结果无对应请求");
            return;
        }
        // Uses appContext because no activity is passed; the cast assumes WXEntryActivity stored
        // openid as a String.
        saveUserIdentifier(appContext, (String) resultMap.get("openid"));
        callback.onOtherLoginSuccess(resultMap);
    }

    public void wxResultLoginFail(int errorCode, String errorMsg) {
        LoginCallback callback = takeWxCallback();
        if (callback == null) {
            TapUtils.Log("微信登录结果无对应请求: " + errorMsg);
            return;
        }
        callback.onOtherLoginFail(errorCode, errorMsg);
    }

    /**
     * Take-and-clear makes each pending callback fire at most once; a second result, or one after
     * loginOut, finds null.
     */
    private LoginCallback takeWxCallback() {
        LoginCallback callback = wxLoginCallback;
        wxLoginCallback = null;
        return callback;
    }

    // ---------------------------------------------------------------- QQ

    /** Tencent's login gives openid and token; then the nickname is read with UserInfo. */
    public void startQqLogin(final Activity activity, final LoginCallback callback) {
        if (tencent == null) {
            callback.onOtherLoginFail(ERROR_LOGIN, "QQ未初始化");
            return;
        }
        tencent.login(activity, QQ_SCOPE, new BaseUiListener() {
            @Override
            protected void doComplete(JSONObject values) {
                // optString returns "" when openid is missing, and the next check treats that as a
                // failure.
                final String openid = values.optString("openid");
                if (TextUtils.isEmpty(openid)) {
                    callback.onOtherLoginFail(ERROR_LOGIN, "QQ登录没有openid");
                    return;
                }
                // Second request: the token from the finished login lets UserInfo fetch the
                // profile, and that listener decides success.
                new UserInfo(activity, tencent.getQQToken()).getUserInfo(new BaseUiListener() {
                    @Override
                    protected void doComplete(JSONObject info) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("openid", openid);
                        // A missing nickname becomes "" and the login still counts as a success.
                        result.put("nickname", info.optString("nickname"));
                        // The id is saved only after both steps succeed; if the profile read
                        // fails, no id is stored.
                        saveUserIdentifier(activity, openid);
                        callback.onOtherLoginSuccess(result);
                    }

                    @Override
                    protected void doError() {
                        callback.onOtherLoginFail(ERROR_LOGIN, "获取QQ用户信息失败");
                    }
                });
            }

            @Override
            protected void doError() {
                callback.onOtherLoginFail(ERROR_LOGIN, "QQ登录失败");
            }
        });
    }

    // ---------------------------------------------------------------- logout

    /** Ends the TapTap and QQ sessions, forgets a pending WeChat login and clears the user's id. */
    public void loginOut(Activity activity) {
        TapLoginHelper.logout();
        if (tencent != null) {
            tencent.logout(activity);
        }
        // Dropping the pending callback means a WeChat answer arriving after logout is only
        // logged.
        wxLoginCallback = null;
        saveUserIdentifier(activity, null);
        TapUtils.Log("loginOut");
    }

    // ---------------------------------------------------------------- sharing ("path|||text|||url")

    public void WXShare(Activity activity, String param) {
        // WXSceneSession sends to a chat; WXFriendCircleShare below uses the timeline scene.
        shareToWx(activity, param, SendMessageToWX.Req.WXSceneSession);
    }

    public void WXFriendCircleShare(Activity activity, String param) {
        shareToWx(activity, param, SendMessageToWX.Req.WXSceneTimeline);
    }

    public void QQShare(Activity activity, String param) {
        // The QQ and Weibo targets receive the whole delimited string unparsed.
        QQShareUtils.getInstance(activity, qqAppId).shareToQQ(param);
    }

    public void QZoneShare(Activity activity, String param) {
        QQShareUtils.getInstance(activity, qqAppId).shareToQzone(param);
    }

    public void WeiboShare(Activity activity, String param) {
        SinaShareUtils.getInstance(activity).shareToWeibo(param);
    }

    /** Sends the image at path, with the text as its description, to a chat or the timeline. */
    private void shareToWx(Activity activity, String param, int scene) {
        // The delimiter is escaped because | is regex alternation. Example:
        // "/data/a.png|||Hi|||url" gives three parts; WeChat uses the image path and "Hi" and
        // ignores the URL part. split drops trailing empty parts, and "|||Hi" leaves an empty path
        // that is rejected below.
        String[] s = TextUtils.isEmpty(param) ? new String[0] : param.split("\\|\\|\\|");
        if (s.length == 0 || TextUtils.isEmpty(s[0])) {
            TapUtils.Log("微信分享参数错误: " + param);
            return;
        }
        WXImageObject image = new WXImageObject();
        image.setImagePath(s[0]);
        WXMediaMessage msg = new WXMediaMessage(image);
        if (s.length > 1) {
            msg.description = s[1];
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // A client that was never created fails like a rejected send: the failure is logged and
        // shown as a toast.
        if (wxApi == null || !wxApi.sendReq(req)) {
            TapUtils.Log("微信分享失败, scene = " + scene);
            Toast.makeText(activity.getApplicationContext(), "微信分享失败！", Toast.LENGTH_SHORT).show();
        }
    }

    // ---------------------------------------------------------------- user id

    private static void saveUserIdentifier(Context context, String userId) {
        // Guards the WeChat path, where appContext is null if init never ran.
        if (context == null) {
            return;
        }
        // One prefs file per package name, private to the app.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                context.getPackageName() + ".userIdentifier", Context.MODE_PRIVATE).edit();
        // Null or "" removes the key instead of storing an empty id.
        if (TextUtils.isEmpty(userId)) {
            editor.remove("userIdentifier");
        } else {
            editor.putString("userIdentifier", userId);
        }
        // apply writes to disk in the background, while the in-memory value changes at once, so a
        // read straight after already sees it.
        editor.apply();
    }
}
