/*
 * Reads a stored OAID string from the mdid_support preferences of the application held by
 * ModuleProvider, falling back to "" when that application is not set yet or the key is absent.
 */
package com.fenvabex.mdidsupport;

import android.app.Application;
import android.content.Context;

import com.fenvabex.modules.ModuleProvider;

/**
 * The device's OAID (MSA). No OAID provider is bundled, so this gives the value stored on the
 * device, or "" when there is none.
 */
public class MdidSupport {

    static final String PREFS = "mdid_support";
    static final String KEY_OAID = "oaid";

    private MdidSupport() {
    }

    public static String getOaid() {
        Application app = ModuleProvider.get().getApplication();
        if (app == null) {
            return "";
        }
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_OAID, "");
    }
}
