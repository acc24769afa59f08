/*
 * Converts dp to px with the display density of a given context or of ModuleProvider's
 * application.
 */
package com.fenvabex.utils;

import android.content.Context;

import com.fenvabex.modules.ModuleProvider;

/**
 * Unit conversions.
 */
public class ConvertUtils {

    private ConvertUtils() {
    }

    /** dp to px, with the running application's density. */
    public static int dip2px(float dp) {
        return dip2px(ModuleProvider.get().getApplication(), dp);
    }

    /** dp to px, rounded to the nearest pixel. */
    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, which is 28px.
        return (int) (dp * density + 0.5f);
    }
}
