// Stand-in for TapTap anti-addiction's (TapSDK 3) callback type: the answers of
// AntiAddictionUIKit (500 = may play). Not served by any registry here.
package com.tapsdk.antiaddictionui;

import java.util.Map;

public interface AntiAddictionUICallback {
    void onCallback(int code, Map<String, Object> extras);
}
