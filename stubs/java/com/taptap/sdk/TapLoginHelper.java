// Stand-in for the TapTap login SDK's (TapSDK 3) login entry point. The SDK is not served by any
// registry here and sign-in is not rebuilt: it signs in the account a run hands it with
// handAccount, and answers "cancelled" when none was handed. Like the SDK it keeps the session
// (in the app's prefs) until logout, so a later login can be silent.
package com.taptap.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class TapLoginHelper {

    /** Answers of startTapLogin, delivered on the main looper. */
    public interface TapLoginResultCallback {
        void onLoginSuccess(Profile profile);

        void onLoginCancel();
    }

    private static final String PREFS = "com.taptap.sdk.session";

    private static Context context;
    private static TapLoginResultCallback callback;
    private static Profile handed;

    private TapLoginHelper() {
    }

    /** The run's part: the account the next login signs in; null makes logins answer cancelled. */
    public static void handAccount(String openid, String name) {
        handed = openid == null ? null : new Profile(openid, name);
    }

    public static void init(Context ctx, String clientId) {
        context = ctx.getApplicationContext();
    }

    public static void registerLoginCallback(TapLoginResultCallback cb) {
        callback = cb;
    }

    public static void startTapLogin(Activity activity, String... permissions) {
        final TapLoginResultCallback cb = callback;
        final Profile account = handed;
        // No sign-in page opens here and the permissions are ignored; the handed account signs in
        // at once, while the real SDK asks the user to authorize.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (account == null) {
                if (cb != null) {
                    cb.onLoginCancel();
                }
                return;
            }
            prefs().edit().putString("openid", account.getOpenid()).putString("name", account.getName()).apply();
            if (cb != null) {
                cb.onLoginSuccess(account);
            }
        });
    }

    /** The kept session's user, or null when there is none. */
    public static Profile getCurrentProfile() {
        if (context == null) {
            return null;
        }
        String openid = prefs().getString("openid", null);
        return openid == null ? null : new Profile(openid, prefs().getString("name", ""));
    }

    public static void logout() {
        if (context != null) {
            prefs().edit().clear().apply();
        }
    }

    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
