/*
 * Accepts an ad id only when it is non-null, non-empty and not "****" once surrounding spaces are
 * trimmed.
 */
package com.fenvabex.changsjads;

import android.text.TextUtils;

/**
 * Ad id checks.
 */
public final class Validator {

    private Validator() {
    }

    /**
     * @return false for an empty id or "****" (an unset slot)
     */
    public static boolean idIsValid(String adId) {
        return !TextUtils.isEmpty(adId) && !"****".equals(adId.trim());
    }
}
