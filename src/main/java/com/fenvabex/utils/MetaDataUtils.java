/*
 * Context-free front for the ff MetaDataUtils: it supplies ModuleProvider's application and turns
 * every null result into "", so callers never see null.
 */
package com.fenvabex.utils;

import com.fenvabex.modules.ModuleProvider;

/**
 * Manifest meta-data of the running application, without a context at hand. Hands on to
 * {@link com.fenvabex.utils.ff.MetaDataUtils} with ModuleProvider's application.
 */
public class MetaDataUtils {

    private MetaDataUtils() {
    }

    /** The meta-data string under key, or "" when it is missing or not a string. */
    public static String getStringValue(String key) {
        String value = com.fenvabex.utils.ff.MetaDataUtils.getString(
                ModuleProvider.get().getApplication(), key);
        return value == null ? "" : value;
    }

    /** The meta-data value under key of any type (number, boolean, string) as text, or "". */
    public static String getValueCaseToString(String key) {
        // Bundle values keep their parsed type, so an integer or boolean meta-data entry comes
        // back as text such as "12" or "true" instead of being dropped as a non-string.
        Object value = com.fenvabex.utils.ff.MetaDataUtils.getValue(
                ModuleProvider.get().getApplication(), key);
        return value == null ? "" : String.valueOf(value);
    }
}
