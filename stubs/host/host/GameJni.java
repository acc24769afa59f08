/*
 * Takes the place of JniHelper's natives: each call only appends "name(arg)" to GameSide's shared
 * list, reaching no native code.
 */
package host;

import com.fenvabex.cpp.JniHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: stands for the game's C++ library behind JniHelper's five natives. Calls are
 * recorded in {@link GameSide#calls()}.
 */
@Implements(JniHelper.class)
public class GameJni {

    @Implementation
    protected static void sdkLoginSuccess(String msg) {
        GameSide.record("sdkLoginSuccess", msg);
    }

    @Implementation
    protected static void sdkLoginFailed(String msg) {
        GameSide.record("sdkLoginFailed", msg);
    }

    @Implementation
    protected static void getSdkUserInfoSuccess(String accountJson) {
        GameSide.record("getSdkUserInfoSuccess", accountJson);
    }

    @Implementation
    protected static void getSdkUserInfoFailed(String msg) {
        GameSide.record("getSdkUserInfoFailed", msg);
    }

    @Implementation
    protected static void payCallback(String result) {
        GameSide.record("payCallback", result);
    }
}
