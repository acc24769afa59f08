/*
 * Checks how WXEntryActivity turns WeChat's answers into calls back to the game. Each test starts
 * the local services, resets and installs the host WeChatApp, sets the account age and opens the
 * game screen. A login request goes out as message 10004 with "1". WeChatApp.answer then builds
 * the intent that opens WXEntryActivity with a response. A granted code is exchanged away from the
 * main thread, so settle polls while running the looper until the game has been told.
 */
package com.fenvabex.dressupworld.cn.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvabex.AppActivity;
import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.GameSide;
import host.LocalServices;
import host.WeChatApi;
import host.WeChatApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wj.utils.WJUtils;

/** WeChat's answer to the login request, through the OAuth API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private Activity app;

    @Before
    public void setUp() {
        LocalServices.start();
        WeChatApp.reset();
        WeChatApp.install();
        // Sets the account age the anti-addiction kit gives back; the login result carries it as
        // age 16.
        AntiAddictionKit.handAccount(16);
        app = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    /** The game asks for a WeChat login; WeChat accepts the request. */
    private void requestLogin() {
        WJUtils.callAction(10004, "1");
        // Runs the posted message so the auth request reaches WeChat before the calls are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the calls made by the request, so later checks see only the effects of the
        // answer.
        GameSide.reset();
    }

    private WXEntryActivity answer(BaseResp resp) {
        return Robolectric.buildActivity(WXEntryActivity.class, WeChatApp.answer(app, WXEntryActivity.class, resp))
                .setup().get();
    }

    private static SendAuth.Resp auth(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), running the main looper each time so results
     * posted from background work get handled, and fails if done is still false.
     */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void grantedCodeReachesTheGameAsWeChatLogin() throws Exception {
        requestLogin();
        // The request asks for the user-info scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WeChatApp.sent().get(0)).scope);
        WXEntryActivity entry = answer(auth(BaseResp.ErrCode.ERR_OK, "c1"));
        // Two calls follow: login success, then user info whose name and id are built from the
        // code "c1", with age 16.
        settle(() -> GameSide.calls().size() == 2);
        assertEquals(Arrays.asList("sdkLoginSuccess()",
                "getSdkUserInfoSuccess({\"userName\":\"nick-c1\",\"userId\":\"openid-c1\",\"age\":16})"), GameSide.calls());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void deniedCancelledOrFailedAuthFailsTheLoginAndShareAnswersOnlyFinish() {
        for (int err : new int[] {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL,
                BaseResp.ErrCode.ERR_SENT_FAILED}) {
            requestLogin();
            // Each failed auth finishes the entry at once and gives two calls, the first of them a
            // login failure.
            assertTrue(answer(auth(err, null)).isFinishing());
            List<String> calls = GameSide.calls();
            assertEquals(2, calls.size());
            assertTrue(calls.get(0), calls.get(0).startsWith("sdkLoginFailed(wx login error"));
        }
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        assertTrue(answer(share).isFinishing());
        // A share answer only finishes; no calls follow the two from the last failed login.
        assertEquals(Arrays.asList(), GameSide.calls().subList(2, GameSide.calls().size()));
    }

    @Test
    public void tokenWithoutOpenidOrExpiredTokenFailsTheLogin() throws Exception {
        // Each of these codes makes the token exchange return either no openid or an expired
        // token, and both fail the login once the entry finishes.
        for (String code : new String[] {WeChatApi.NO_OPENID, WeChatApi.EXPIRED}) {
            requestLogin();
            WXEntryActivity entry = answer(auth(BaseResp.ErrCode.ERR_OK, code));
            settle(() -> entry.isFinishing() && GameSide.calls().size() == 2);
            assertTrue(code, GameSide.calls().get(0).startsWith("sdkLoginFailed(wx login error"));
        }
    }
}
