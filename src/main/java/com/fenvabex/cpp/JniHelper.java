/*
 * Declares static native methods through which Java reports sign-in, account lookup and purchase
 * results to the game's native code, and the private constructor keeps the class from being
 * instantiated. Calling any of these methods before a library implementing it is loaded throws
 * UnsatisfiedLinkError.
 */
package com.fenvabex.cpp;

/**
 * Java-to-C++ callbacks. The game's native library implements them.
 */
public class JniHelper {

    private JniHelper() {
    }

    /** Tells the game that the sign-in succeeded. */
    public static native void sdkLoginSuccess(String msg);

    /** Tells the game that the sign-in failed. */
    public static native void sdkLoginFailed(String msg);

    /** Hands the signed-in account (JSON) to the game. */
    public static native void getSdkUserInfoSuccess(String accountJson);

    /** Tells the game that no account information could be had. */
    public static native void getSdkUserInfoFailed(String msg);

    /** Reports a purchase: "pid|||orderId|||payWay||||||type" (type "0" new, "1" unfinished). */
    public static native void payCallback(String result);
}
