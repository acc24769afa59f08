/*
 * Holds a process-wide set of activity class names that callers register and that lifecycle code
 * later queries. Registration and lookup may come from different threads, which is why the set is
 * concurrent.
 */
package com.fenvabex.utils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * App-wide settings for activities. MyApplication hides the navigation bar of the activities named
 * here when they are created or resumed.
 */
public class AppHelper {

    /**
     * Backed by a ConcurrentHashMap, so adds and lookups need no extra locking. Duplicate names
     * collapse into one entry, and nulls are filtered out before adding.
     */
    private static final Set<String> HIDE_NAVIGATION_BAR =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private AppHelper() {
    }

    /** Names (fully qualified) of activities that run without a navigation bar. */
    public static void addNeedHideNavigationBarClass(String... classNames) {
        if (classNames == null) {
            return;
        }
        for (String name : classNames) {
            if (name != null) {
                HIDE_NAVIGATION_BAR.add(name);
            }
        }
    }

    /** True when the named activity was added by {@link #addNeedHideNavigationBarClass}. */
    public static boolean isNeedHideNavigationBarClass(String className) {
        return className != null && HIDE_NAVIGATION_BAR.contains(className);
    }
}
