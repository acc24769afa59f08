/*
 * Holds two progress figures as strings and renders them as the small JSON object that Response
 * nests under "data" while a download runs.
 */
package com.fenvabex.fflibrarydownload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bytes downloaded so far and the file's total length, both as decimal text.
 */
public class Progress {

    /**
     * Both values are kept as text, so values such as "2048" appear quoted in the JSON; nothing
     * checks that they are numbers.
     */
    private String currentLength;
    private String totalLength;

    public String getCurrentLength() {
        return currentLength;
    }

    public void setCurrentLength(String currentLength) {
        this.currentLength = currentLength;
    }

    public void setTotalLength(String totalLength) {
        this.totalLength = totalLength;
    }

    /** {"currentLength":"..","totalLength":".."}; unset fields are left out. */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("currentLength", currentLength);
        json.put("totalLength", totalLength);
        return json.toString();
    }
}
