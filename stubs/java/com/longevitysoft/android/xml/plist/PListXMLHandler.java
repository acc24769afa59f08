// Stand-in for the longevitysoft android-plist-parser's handler: it holds what PListXMLParser
// parsed last (the real one is a SAX DefaultHandler).
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

/** Holds the property list that the parser read. */
public class PListXMLHandler {

    private PList plist;

    /** The last parsed property list, or null before any parse. */
    public PList getPlist() {
        return plist;
    }

    void setPlist(PList plist) {
        this.plist = plist;
    }
}
