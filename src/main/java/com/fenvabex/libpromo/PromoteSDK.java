/*
 * Holds the one context the promotion helpers use and answers whether the privacy policy was
 * accepted; init must run first, or getContext returns null.
 */
package com.fenvabex.libpromo;

import android.content.Context;

import com.fenvabex.privacypolicy.PPManager;

/**
 * Entry point of the promotion module. {@link #init(Context)} runs when the app starts
 * (MyApplication.onCreate); the helpers in PromoteUtils read the context from here.
 */
public final class PromoteSDK {

    private static Context sContext;

    private PromoteSDK() {
    }

    /** Keeps the application context. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null; keeping the
        // application context means this static field holds no activity.
        sContext = app != null ? app : context;
    }

    /** The application context; null before {@link #init(Context)}. */
    public static Context getContext() {
        return sContext;
    }

    /** True once the user has accepted the privacy policy (PPManager status 1). */
    public static boolean privacyPolicyGranted() {
        return PPManager.getStatus() == 1;
    }
}
