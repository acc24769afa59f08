// Stand-in for TapTap anti-addiction's (TapSDK 3) UI entry point. Not served by any registry
// here, and the real-name check is not rebuilt: startup with a user identifier answers 500 (the
// player may play) on the main looper, for the account a run hands AntiAddictionKit.
package com.tapsdk.antiaddictionui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tapsdk.antiaddiction.AntiAddictionKit;
import com.tapsdk.antiaddiction.config.AntiAddictionFunctionConfig;

public final class AntiAddictionUIKit {

    private static final String TAG = "AntiAddiction";
    private static AntiAddictionUICallback callback;

    private AntiAddictionUIKit() {
    }

    public static void init(Activity activity, String clientId, AntiAddictionFunctionConfig config,
            AntiAddictionUICallback cb) {
        callback = cb;
    }

    public static void startup(Activity activity, boolean useTapLogin, String userIdentifier) {
        final AntiAddictionUICallback cb = callback;
        if (cb == null || TextUtils.isEmpty(userIdentifier)) {
            Log.w(TAG, "startup without init or user identifier");
            return;
        }
        AntiAddictionKit.setCurrentUser(userIdentifier);
        // Always 500 here; the real SDK may first ask for real-name verification or answer other
        // codes.
        new Handler(Looper.getMainLooper()).post(() -> cb.onCallback(500, null));
    }

    public static void enterGame() {
        // Only logs; the real SDK starts timing play.
        Log.d(TAG, "enterGame");
    }

    public static void leaveGame() {
        Log.d(TAG, "leaveGame");
    }

    public static void logout() {
        AntiAddictionKit.setCurrentUser(null);
    }
}
