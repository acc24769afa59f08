// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent. The QQ SDK is not served by any
// registry here and sign-in is not rebuilt: login signs in the account a run hands it with
// handAccount, and answers "cancelled" when none was handed. Answers come on the main looper.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static String handedOpenid;
    private static String handedNickname;

    private final QQToken token = new QQToken();

    /** The run's part: the QQ account the next login signs in; a null openid hands none. */
    public static void handAccount(String openid, String nickname) {
        handedOpenid = openid;
        handedNickname = nickname;
    }

    /** The nickname of the handed account, if openid is its id; else null (used by UserInfo). */
    public static String nicknameOf(String openid) {
        return openid != null && openid.equals(handedOpenid) ? handedNickname : null;
    }

    /** The app tells the SDK the user agreed to its privacy terms; nothing here depends on it. */
    public static void setIsPermissionGranted(boolean granted) {
    }

    public static Tencent createInstance(String appId, Context context, String providerAuthority) {
        return new Tencent();
    }

    public QQToken getQQToken() {
        return token;
    }

    /**
     * activity and scope are ignored here, whereas the QQ SDK uses them to start QQ's
     * authorization screen for the requested permissions.
     */
    public void login(Activity activity, String scope, final IUiListener listener) {
        final String openid = handedOpenid;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (openid == null) {
                listener.onCancel();
                return;
            }
            token.setOpenId(openid);
            token.setAccessToken("qq-token-" + openid);
            JSONObject answer = new JSONObject();
            try {
                answer.put("ret", 0).put("openid", openid).put("access_token", token.getAccessToken())
                        .put("expires_in", 7776000);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.onComplete(answer);
        });
    }

    public void logout(Context context) {
        token.setOpenId(null);
        token.setAccessToken(null);
    }

    /** Hands an activity result of the QQ app to listener: OK completes, cancelled cancels. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        // requestCode and data are ignored here, and RESULT_OK completes with an empty JSON
        // object, whereas the QQ SDK reads the login answer out of data.
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(new JSONObject());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onError(new UiError(resultCode, "unknown result", null));
        }
        return true;
    }
}
