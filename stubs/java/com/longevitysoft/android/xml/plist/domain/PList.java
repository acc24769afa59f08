// Stand-in for the longevitysoft android-plist-parser's domain types: a parsed property list.
package com.longevitysoft.android.xml.plist.domain;

/** A parsed property list. */
public class PList {

    private final PListObject root;

    public PList(PListObject root) {
        this.root = root;
    }

    /** The top value: an Array, a Dict or a String. */
    public PListObject getRootElement() {
        return root;
    }
}
