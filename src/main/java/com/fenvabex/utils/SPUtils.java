/*
 * Wraps one named private SharedPreferences file of ModuleProvider's application. Each instance
 * stores only the name and looks the file up again on every read and write.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenvabex.modules.ModuleProvider;

import java.util.HashSet;
import java.util.Set;

/**
 * A SharedPreferences file of the running application, by name.
 */
public class SPUtils {

    private final String name;

    private SPUtils(String name) {
        this.name = name;
    }

    public static SPUtils getInstance(String name) {
        // Returns a new object on every call; this costs little because the object holds only the
        // name.
        return new SPUtils(name);
    }

    // Resolved on each call, so the preferences always belong to the current application.
    private SharedPreferences prefs() {
        return ModuleProvider.get().getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** A copy of the stored set (the stored one must not be changed in place), or defValue. */
    public Set<String> getStringSet(String key, Set<String> defValue) {
        Set<String> stored = prefs().getStringSet(key, null);
        // The copy gives the caller a set it may change freely.
        return stored == null ? defValue : new HashSet<>(stored);
    }

    public void put(String key, Set<String> value) {
        // The set is stored as a copy, so later changes to the caller's set are not written
        // through. apply() saves in the background, and a null value removes the key.
        prefs().edit().putStringSet(key, value == null ? null : new HashSet<>(value)).apply();
    }

    public String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public void put(String key, String value) {
        // Saved in the background by apply(); a null value removes the key.
        prefs().edit().putString(key, value).apply();
    }
}
