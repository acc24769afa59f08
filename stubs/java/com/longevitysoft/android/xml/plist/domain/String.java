// Stand-in for the longevitysoft android-plist-parser's domain types: a plist <string> (numbers,
// booleans and dates are kept as their text too).
package com.longevitysoft.android.xml.plist.domain;

/** A plist value kept as text. */
public class String extends PListObject {

    private final java.lang.String value;

    public String(java.lang.String value) {
        this.value = value;
    }

    public java.lang.String getValue() {
        return value;
    }
}
