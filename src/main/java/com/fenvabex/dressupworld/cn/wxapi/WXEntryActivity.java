/*
 * Completes a WeChat login or share started elsewhere and reports the result to the TapTapLogin
 * singleton. onCreate hands the launching intent to the IWXAPI client, which calls back onReq or
 * onResp on this activity. A successful auth response starts a chain of two HTTP GETs: the
 * authorization code is exchanged for openid, access_token and expires_in, and the profile request
 * then yields the nickname for wxResultLoginSuccess. The error paths shown call wxResultLoginFail
 * with code 0 and finish. The activity stays open while those requests run and is finished from
 * their callbacks.
 */
package com.fenvabex.dressupworld.cn.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.fenvabex.libtaptaplogin.TapTapLogin;
import com.fenvabex.libtaptaplogin.TapUtils;
import com.fenvabex.network.callback.StringCallback;
import com.fenvabex.network.http.HttpRequest;
import com.fenvabex.network.http.HttpUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Null until onCreate fetches it from TapTapLogin; it is used only to pass the launching
     * intent to the SDK.
     */
    private IWXAPI api = null;
    private TapTapLogin tapTapLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tapTapLogin = TapTapLogin.getInstance();
        api = tapTapLogin.getWXPayClient();

        try {
            // handleIntent parses the intent and calls onReq or onResp on this activity.
            // Exceptions are only printed, so no login result is reported in that case.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Only logs; requests coming from WeChat are not handled.
        TapUtils.Log("微信回调-onReq");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        TapUtils.Log("微信回调-baseResp.getType():" + baseResp.getType());
        // Denied, cancelled and otherwise failed logins report failure and finish at once. ERR_OK
        // keeps the activity open until both HTTP requests below have answered.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    TapUtils.Log("获取微信授权失败");

                    tapTapLogin.wxResultLoginFail(0, "获取微信授权失败");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:

                    TapUtils.Log("用户取消微信授权");
                    tapTapLogin.wxResultLoginFail(0, "用户取消微信授权");
                    finish();
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    TapUtils.Log("获取微信授权成功");
                    // The cast holds because the type is COMMAND_SENDAUTH, and SendAuth.Resp
                    // carries the one-time code that getAccessToken exchanges.
                    SendAuth.Resp resp = (SendAuth.Resp) baseResp;
                    getAccessToken(resp.code);
                    break;
                default:
                    TapUtils.Log("微信授权失败：" + baseResp.errCode);
                    tapTapLogin.wxResultLoginFail(0, "微信授权失败：" + baseResp.errCode);
                    finish();
                    break;
            }
        }

        // A share result, successful or not, is only logged before finishing; nothing is reported
        // to TapTapLogin.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            TapUtils.Log("微信分享回调-onResp");
            Log.e("msg","分享结果："+(baseResp.errCode == BaseResp.ErrCode.ERR_OK ? "分享成功！" : "分享失败！"));
            finish();
        }


    }

    /**
     * 获取access_token
     * https://api.weixin.qq.com/sns/oauth2/access_token?appid=%@&secret=%@&code=%@&grant_type=authorization_code
     */
    private void getAccessToken(String code) {
        // App id, app secret and code go as URL query parameters. grant_type is fixed to
        // authorization_code, the OAuth 2.0 code-exchange grant.
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addUrlParams("appid", tapTapLogin.WX_APP_ID)
                .addUrlParams("secret", tapTapLogin.WX_APP_SECRET)
                .addUrlParams("code", code)
                .addUrlParams("grant_type", "authorization_code").build();

        HttpUtils.getInstance().get("", "https://api.weixin.qq.com/sns/oauth2/access_token", request, new StringCallback() {
            @Override
            public void onFailure(Throwable cause) {
                TapUtils.Log("获取微信access_token-失败：" + cause.getMessage());
                tapTapLogin.wxResultLoginFail(0, "微信授权页获取access_token失败");
                finish();
            }

            @Override
            public void onSuccess(String result) {
                TapUtils.Log("获取微信access_token-成功");
                try {
                    JSONObject object = new JSONObject(result);
                    TapUtils.Log("wx-accessToken接口:  openid=" + object.optString("openid"));
                    // getString throws JSONException when a key is absent, so an error answer ends
                    // in the catch below, which fails the login.
                    String openid = object.getString("openid").trim();
                    String access_token = object.getString("access_token").trim();
                    String expires_in = object.getString("expires_in").trim();

                    // The values are compared after trim, so a field made only of blanks counts as
                    // empty.
                    if (!openid.equals("") && !access_token.equals("") && !expires_in.equals("")) {
                        // This map becomes the first argument of wxResultLoginSuccess; expires_in
                        // is stored as an Integer and the other two as Strings.
                        Map<String, Object> wxUserInfo = new HashMap<>();
                        wxUserInfo.put("expires_in", Integer.parseInt(expires_in));
                        wxUserInfo.put("openid", openid);
                        wxUserInfo.put("access_token", access_token);
                        // The map travels on to the profile step so that the final success call
                        // can carry both the token data and the nickname.
                        wxInfo(access_token, openid, wxUserInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    tapTapLogin.wxResultLoginFail(0, "微信授权页获取access_token失败");
                    finish();
                }
            }
        });
    }

    /**
     * 获取微信的个人信息
     * https://api.weixin.qq.com/sns/userinfo?access_token=%@&openid=%@
     */
    private void wxInfo(String token, String openid, Map<String, Object> wxUserInfo) {
        // Uses the token and openid from the first step; the response is expected to include a
        // nickname field.
        HttpRequest request = new HttpRequest.ClientBuilder()
                .addUrlParams("access_token", token)
                .addUrlParams("openid", openid)
                .build();
        HttpUtils.getInstance().get("", "https://api.weixin.qq.com/sns/userinfo", request, new StringCallback() {
            @Override
            public void onFailure(Throwable cause) {
                tapTapLogin.wxResultLoginFail(0, "微信授权页获取个人信息失败");
                finish();
            }

            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // getString throws when nickname is absent, which sends the flow to the
                    // failure report in the catch.
                    String nickname = object.getString("nickname").trim();
                    TapUtils.Log("wx-info接口:  " + object.toString());
                    tapTapLogin.wxResultLoginSuccess(wxUserInfo, nickname);
                } catch (JSONException e) {
                    e.printStackTrace();
                    TapUtils.Log("wx-info接口:  " + e.toString());
                    tapTapLogin.wxResultLoginFail(0, "微信授权页获取个人信息失败");
                }
                // Runs whether the profile parsed or the login failed.
                finish();
            }
        });
    }
}
