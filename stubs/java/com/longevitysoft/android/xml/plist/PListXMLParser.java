// Stand-in for the longevitysoft android-plist-parser (com.longevitysoft.android.xml.plist), which
// no registry serves. Only what MobPayHelper.doPay calls. It parses for real by handing the
// property list to dd-plist (com.dd.plist) and keeps the result in the domain types.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/** Parses a property list into the handler set with {@link #setHandler}. */
public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /**
     * Reads the whole stream (and closes it) and hands the result to the handler.
     *
     * @throws IOException when the stream can't be read or is no property list
     */
    public void parse(InputStream in) throws IOException {
        if (handler == null) {
            throw new IllegalStateException("no handler set");
        }
        NSObject root;
        try (InputStream stream = in) {
            // dd-plist also reads binary and ASCII property lists, which the real XML-only parser
            // would reject.
            root = PropertyListParser.parse(stream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("not a property list: " + e.getMessage(), e);
        }
        handler.setPlist(new PList(convert(root)));
    }

    /** Arrays and dicts keep their shape; any other value is kept as its text. */
    private static PListObject convert(NSObject object) {
        if (object instanceof NSArray) {
            Array array = new Array();
            for (NSObject item : ((NSArray) object).getArray()) {
                array.add(convert(item));
            }
            return array;
        }
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.put(entry.getKey(), convert(entry.getValue()));
            }
            return dict;
        }
        if (object instanceof NSString) {
            return new com.longevitysoft.android.xml.plist.domain.String(((NSString) object).getContent());
        }
        // Numbers, booleans, dates and data all become String here; the real library has its own
        // domain types for them.
        return new com.longevitysoft.android.xml.plist.domain.String(object == null ? null : object.toString());
    }
}
