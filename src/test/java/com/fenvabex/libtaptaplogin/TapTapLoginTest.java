/*
 * Drives login, logout and the share actions through WJUtils.callAction while AppActivity runs,
 * and checks the exact game calls recorded by GameSide. Login type 0 goes to TapTap and 2 to QQ,
 * and each SDK class is told in advance which account, if any, it should hand back. setUp clears
 * every SDK account and both share singletons before building the activity, then clears GameSide
 * so start-up calls are not counted. send resets GameSide for each message and idles the looper
 * once, while settle polls for share requests that arrive later.
 */
package com.fenvabex.libtaptaplogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.taptap.sdk.TapLoginHelper;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.GameSide;
import host.WeChatApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import wj.utils.WJUtils;

/** Login, logout and sharing through the game's messages. */
@RunWith(RobolectricTestRunner.class)
public class TapTapLoginTest {
    /**
     * The exact success payload the game gets for the TapTap account used in these tests, with age
     * 18 matching the age set in setUp.
     */
    private static final String TAP_OK = "getSdkUserInfoSuccess({\"userName\":\"Tapper\",\"userId\":\"tap-1\",\"age\":18})";
    private Activity app;

    @Before
    public void setUp() {
        WeChatApp.reset();
        // A null account leaves the SDK with no user to return, so logins fail unless a test hands
        // one out.
        TapLoginHelper.handAccount(null, null);
        Tencent.handAccount(null, null);
        AntiAddictionKit.handAccount(18);
        // The share utilities live in static fields; nulling them keeps an instance from an
        // earlier test from being reused.
        QQShareUtils.qqShareUtils = null;
        SinaShareUtils.sinaShareUtils = null;
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Reset after the activity is built so calls made during start-up are in no test's list.
        GameSide.reset();
    }

    private static List<String> send(int id, String param) {
        // Each message gets a fresh call list, so the return holds only what this message caused.
        GameSide.reset();
        WJUtils.callAction(id, param);
        // Only one idle of the main looper; calls posted later from other threads are not
        // included, which is why the share tests use settle.
        shadowOf(Looper.getMainLooper()).idle();
        return GameSide.calls();
    }

    private static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds, after which the final assert fails if
        // the condition still does not hold.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String userIdentifier() {
        // The logged-in user id is stored under userIdentifier in preferences named after the
        // package; null means no one is logged in.
        return app.getSharedPreferences(app.getPackageName() + ".userIdentifier", Context.MODE_PRIVATE)
                .getString("userIdentifier", null);
    }

    private void installApp(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Installing a package by name alone is enough for the share code to find the other app.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void tapTapLoginReachesGameThroughAntiAddiction() {
        TapLoginHelper.handAccount("tap-1", "Tapper");
        // The game hears the login success first, then the user info, and the TapTap user id is
        // stored.
        assertEquals(Arrays.asList("sdkLoginSuccess()", TAP_OK), send(10004, "0"));
        assertEquals("tap-1", userIdentifier());
    }

    @Test
    public void keptTapSessionLogsInSilentlyUntilLogout() {
        TapLoginHelper.handAccount("tap-1", "Tapper");
        send(10004, "0");
        // The SDK no longer hands out an account, so the second success can only come from the
        // kept session.
        TapLoginHelper.handAccount(null, null);
        assertEquals(Arrays.asList("sdkLoginSuccess()", TAP_OK), send(10004, "0"));

        // Message 10010 logs out without any call to the game, clears the stored id and resets the
        // age limit to -1.
        assertEquals(Arrays.asList(), send(10010, ""));
        assertNull(userIdentifier());
        assertEquals(-1, AntiAddictionKit.currentUserAgeLimit());
        // With the session gone and no account from the SDK, the TapTap login now fails.
        assertTrue(send(10004, "0").get(0).startsWith("sdkLoginFailed(msg = 用户取消TapTap登录"));
    }

    @Test
    public void qqLoginReachesGameWithOpenidAndNickname() {
        Tencent.handAccount("qq-9", "QQer");
        // For type 2 the QQ openid becomes the userId in the payload.
        assertEquals(Arrays.asList("sdkLoginSuccess()",
                "getSdkUserInfoSuccess({\"userName\":\"QQer\",\"userId\":\"qq-9\",\"age\":18})"), send(10004, "2"));
        assertEquals("qq-9", userIdentifier());
    }

    @Test
    public void cancelledAndRefusedLoginsTellTheGameBothFailures() {
        // With no account handed out and no WeChat installed, every type fails and gives the game
        // exactly two failure calls.
        for (String type : new String[] {"0", "1", "2"}) {
            List<String> calls = send(10004, type);
            assertEquals(type, 2, calls.size());
            assertTrue(calls.get(0), calls.get(0).startsWith("sdkLoginFailed("));
            assertTrue(calls.get(1), calls.get(1).startsWith("getSdkUserInfoFailed("));
            // Only type 1 has to carry this particular message in its first failure.
            assertTrue(calls.get(0), !type.equals("1") || calls.get(0).contains("未检测到微信"));
        }
        assertNull(userIdentifier());
    }

    @Test
    public void unknownLoginTypeIsOnlyLogged() {
        // An unknown type sends nothing to the game and only logs the raw parameter.
        assertEquals(Arrays.asList(), send(10004, "7"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("login type error params = 7")));
    }

    @Test
    public void sharesWithoutTheOtherAppReportIt() {
        // The parameter is the image path, title and URL joined by |||; none of the target apps is
        // installed here.
        send(10013, "/a.png|||hi|||https://u");
        assertEquals("未检测到qq！", ShadowToast.getTextOfLatestToast());
        send(10017, "/a.png|||hi|||https://u");
        assertEquals("未检测到微博！", ShadowToast.getTextOfLatestToast());
        send(10015, "/a.png|||hi|||https://u");
        assertEquals("微信分享失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qqAndQzoneSharesReachQqWithPathTitleAndUrlAndAnswerBack() throws Exception {
        installApp("com.tencent.mobileqq");
        // Counted from the size before, because QQShare's received list is not cleared between
        // tests.
        int before = QQShare.received().size();
        send(10013, "/p/a.png|||hi|||https://u");
        // The request can reach QQShare after send returns, so the count is polled.
        settle(() -> QQShare.received().size() == before + 1);
        send(10014, "/p/b.png|||title|||https://v");
        settle(() -> QQShare.received().size() == before + 2);
        Bundle qq = QQShare.received().get(before);
        // The plain QQ share is sent with req_type 5 and the local image path, while the Qzone
        // share carries the title, the target URL and the image in a list.
        assertEquals(5, qq.getInt("req_type"));
        assertEquals("/p/a.png", qq.getString("imageLocalUrl"));
        Bundle zone = QQShare.received().get(before + 1);
        assertEquals("title", zone.getString("title"));
        assertEquals("https://v", zone.getString("targetUrl"));
        assertEquals(Arrays.asList("/p/b.png"), zone.getStringArrayList("imageUrl"));
        List<Integer> codes = new ArrayList<>();
        // Setting the response listener after both shares lets the three outcomes be played by
        // hand through the last listener QQ was given.
        QQShareUtils.qqShareUtils.setOnQQShareResponse(codes::add);
        QQShare.lastListener().onComplete(null);
        QQShare.lastListener().onCancel();
        QQShare.lastListener().onError(new UiError(-6, "failed", null));
        // Complete, cancel and error map to the success, cancel and deny codes, in that order.
        assertEquals(Arrays.asList(QQShareUtils.CALLBACK_CODE_SUCCESS, QQShareUtils.CALLBACK_CODE_CANCEL,
                QQShareUtils.CALLBACK_CODE_DENY), codes);
    }

    @Test
    public void weiboShareReachesSdkWithTextAndImageAndItsResultComesBack() throws Exception {
        // The Weibo share needs the package plus a service that answers the sdkidentity action in
        // the default category.
        installApp("com.sina.weibo");
        ComponentName sdk = new ComponentName("com.sina.weibo", "Sdk");
        IntentFilter filter = new IntentFilter("com.sina.weibo.action.sdkidentity");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(sdk);
        shadowOf(app.getPackageManager()).addIntentFilterForService(sdk, filter);
        // Cleared so the assertions below see only what these shares start.
        shadowOf(app).clearNextStartedActivities();
        send(10017, "");// no image yet
        send(10017, "/no/such.png|||hi|||https://u");
        // Neither an empty parameter nor an image path with no file behind it starts the Weibo
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        File img = new File(app.getFilesDir(), "shot.png");
        Files.write(img.toPath(), new byte[] {1, 2, 3});
        send(10017, img.getPath() + "|||hi|||https://u");
        Intent started = shadowOf(app).getNextStartedActivity();
        // Title and URL are joined with no separator into the text object, and the image is sent
        // as a file URI.
        assertEquals("hihttps://u", ((TextObject) started.getParcelableExtra("_weibo_message_text")).text);
        assertEquals(Uri.fromFile(img),
                ((MultiImageObject) started.getParcelableExtra("_weibo_message_multi_image")).imageList.get(0));

        Intent result = new Intent().putExtra("_weibo_resp_errcode", 0);
        // Result code 0 under _weibo_resp_errcode reads as success, which is only logged.
        shadowOf(app).receiveResult(started, Activity.RESULT_OK, result);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("分享成功")));
    }

    @Test
    public void weChatSharesSendImageAndTextToChatOrTimeline() {
        // With WeChat installed, 10015 sends to a chat and 10016 to the timeline, and the requests
        // are kept in send order.
        WeChatApp.install();
        send(10015, "/p/a.png|||hi|||https://u");
        send(10016, "/p/b.png|||yo|||https://u");
        List<SendMessageToWX.Req> sent = Arrays.asList((SendMessageToWX.Req) WeChatApp.sent().get(0),
                (SendMessageToWX.Req) WeChatApp.sent().get(1));
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
        assertEquals("/p/a.png", ((WXImageObject) sent.get(0).message.mediaObject).imagePath);
        // The second field of the parameter becomes the message description.
        assertEquals("yo", sent.get(1).message.description);
    }
}
