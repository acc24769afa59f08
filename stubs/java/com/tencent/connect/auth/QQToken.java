// Stand-in for the QQ open SDK's com.tencent.connect.auth.QQToken: after a login, the user's
// openid and access token. The QQ SDK is not served by any registry here.
package com.tencent.connect.auth;

public class QQToken {
    private String openId;
    private String accessToken;

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
