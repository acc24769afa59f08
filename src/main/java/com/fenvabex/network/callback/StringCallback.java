/*
 * Reads the whole body into memory as one string; the finally block closes the body even when
 * reading throws.
 */
package com.fenvabex.network.callback;

import java.io.IOException;

import okhttp3.ResponseBody;

/**
 * Gets the response body as text.
 */
public abstract class StringCallback extends HttpCallBack<String> {

    @Override
    public String parseResponse(ResponseBody body) throws IOException {
        try {
            return body.string();
        } finally {
            body.close();
        }
    }
}
