// Stand-in for the TapTap login SDK's (TapSDK 3) com.taptap.sdk.Profile: the signed-in TapTap
// user. The SDK is not served by any registry here; this holds what the app reads.
package com.taptap.sdk;

public class Profile {

    private final String openid;
    private final String name;

    public Profile(String openid, String name) {
        this.openid = openid;
        this.name = name;
    }

    public String getOpenid() {
        return openid;
    }

    public String getName() {
        return name;
    }
}
