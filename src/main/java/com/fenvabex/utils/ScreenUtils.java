/*
 * Reads the display's pixel width and height from the resources of ModuleProvider's application
 * and returns them as a Point.
 */
package com.fenvabex.utils;

import android.graphics.Point;
import android.util.DisplayMetrics;

import com.fenvabex.modules.ModuleProvider;

/**
 * Screen size of the device.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    /** The screen's width (x) and height (y) in pixels. */
    public static Point getScreenMetrics() {
        DisplayMetrics dm = ModuleProvider.get().getApplication().getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
