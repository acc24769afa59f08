/*
 * Reads the app's label and version code from the PackageManager, using ModuleProvider's
 * application as the context, so both methods need that application to be set.
 */
package com.fenvabex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.fenvabex.modules.ModuleProvider;

/**
 * Facts about this app from its package.
 */
public class AppInfoUtils {

    private AppInfoUtils() {
    }

    /** The app's label. */
    public static String getAppName() {
        Context context = ModuleProvider.get().getApplication();
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /** The app's version code, or 0 when it can't be read. */
    public static long getVersionCode() {
        Context context = ModuleProvider.get().getApplication();
        try {
            // Flags 0 are enough because only the version fields are needed. PackageInfoCompat
            // returns the long version code on newer systems and the int one on older systems.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
