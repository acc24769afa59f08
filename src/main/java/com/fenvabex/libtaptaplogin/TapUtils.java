/*
 * A single debug-level passthrough to LogUtils.D for the login and anti-addiction code.
 */
package com.fenvabex.libtaptaplogin;

import com.fenvabex.utils.LogUtils;

/**
 * Log helper of the login and anti-addiction modules. It writes through LogUtils, so the lines
 * carry the app's common tag.
 */
public class TapUtils {

    private TapUtils() {
    }

    public static void Log(String msg) {
        LogUtils.D(msg);
    }
}
