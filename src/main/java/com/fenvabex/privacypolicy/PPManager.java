/*
 * Reads the privacy-policy answer that other code writes into the private "privacy_policy"
 * preferences under "status", using ModuleProvider's application as the context; nothing here
 * writes it.
 */
package com.fenvabex.privacypolicy;

import android.app.Application;
import android.content.Context;

import com.fenvabex.modules.ModuleProvider;

/**
 * The user's answer to the privacy policy, as stored on this device.
 */
public class PPManager {

    /** Preferences file and key that hold the answer. */
    static final String PREFS = "privacy_policy";
    static final String KEY_STATUS = "status";

    private PPManager() {
    }

    /** 1 when the privacy policy was accepted; 0 (the default) when it has not been. */
    public static int getStatus() {
        Application app = ModuleProvider.get().getApplication();
        // Without an application there is no preferences file to read, so the answer counts as not
        // accepted.
        if (app == null) {
            return 0;
        }
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_STATUS, 0);
    }
}
