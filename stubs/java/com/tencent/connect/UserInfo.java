// Stand-in for the QQ open SDK's com.tencent.connect.UserInfo: reads the signed-in user's
// profile. The QQ SDK is not served by any registry here; it answers, on the main looper, the
// nickname of the account the run handed Tencent, or an error for a token of no such account.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        final String nickname = Tencent.nicknameOf(token.getOpenId());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (nickname == null) {
                listener.onError(new UiError(100030, "token invalid", null));
                return;
            }
            try {
                // Only ret and nickname here; the real answer also carries fields such as gender
                // and avatar URLs.
                listener.onComplete(new JSONObject().put("ret", 0).put("nickname", nickname));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
