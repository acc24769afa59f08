// Stand-in for the longevitysoft android-plist-parser's domain types: a plist <dict>.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

/** A plist dict. */
public class Dict extends PListObject {

    private final Map<java.lang.String, PListObject> entries = new LinkedHashMap<>();

    public void put(java.lang.String key, PListObject value) {
        entries.put(key, value);
    }

    /**
     * The value under key as a String, or null when the key is missing or holds an array or a
     * dict.
     */
    public String getConfiguration(java.lang.String key) {
        PListObject value = entries.get(key);
        return value instanceof String ? (String) value : null;
    }
}
