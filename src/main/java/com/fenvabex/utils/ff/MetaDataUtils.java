/*
 * Reads the app's own manifest meta-data. getValue returns the raw Bundle value, and getString
 * keeps it only when it is a String; every missing case gives null.
 */
package com.fenvabex.utils.ff;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest {@code <meta-data>} values.
 */
public class MetaDataUtils {

    private MetaDataUtils() {
    }

    /** The meta-data value stored under key, of any type, or null when there is none. */
    public static Object getValue(Context context, String key) {
        if (context == null || key == null) {
            return null;
        }
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // metaData is null when the manifest declares no meta-data at all.
            return metaData == null ? null : metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The meta-data string under key, or null when it is missing or not a string. */
    public static String getString(Context context, String key) {
        Object value = getValue(context, key);
        // A numeric or boolean value gives null here, not its text.
        return value instanceof String ? (String) value : null;
    }
}
