/*
 * Thin wrappers over android.util.Log that fix the tag and accept null messages.
 */
package com.fenvabex.utils;

import android.util.Log;

/**
 * The app's log, through android.util.Log with the tag "fenvabex".
 */
public class LogUtils {

    public static final String TAG = "fenvabex";

    private LogUtils() {
    }

    public static void D(String msg) {
        // String.valueOf turns a null message into "null" instead of passing null to Log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void E(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void I(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void W(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }
}
