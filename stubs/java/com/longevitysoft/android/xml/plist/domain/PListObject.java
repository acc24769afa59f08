// Stand-in for the longevitysoft android-plist-parser's domain types: the base of every value.
package com.longevitysoft.android.xml.plist.domain;

/** One value of a property list. */
public abstract class PListObject {
}
