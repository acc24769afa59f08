/*
 * Carries one download outcome and serializes it to the JSON string that a DownloadListner
 * receives; the runtime type of the data field decides how it is written.
 */
package com.fenvabex.fflibrarydownload;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Outcome handed to a {@link DownloadListner}. Codes: 1 finished, 0 progress, -1 HTTP error,
 * -2 I/O or rename failure, -3 MD5 mismatch, -4 any other error.
 */
public class Response {

    private int code;
    private Object data;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /** A File (the finished download) or a {@link Progress}. */
    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** {"code":..,"data":..,"message":..}; a File becomes its absolute path, unset fields are left out. */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The code is an int and is always written, so it is 0, the progress code, if it was never
        // set.
        json.put("code", code);
        if (data instanceof Progress) {
            // Progress is re-parsed from its own JSON text so that it nests as an object rather
            // than as a quoted string.
            json.put("data", new JSONObject(((Progress) data).toJson()));
        } else if (data instanceof File) {
            json.put("data", ((File) data).getAbsolutePath());
        } else if (data != null) {
            // Any other non-null object is written as its toString text.
            json.put("data", data.toString());
        }
        json.put("message", message);
        return json.toString();
    }
}
