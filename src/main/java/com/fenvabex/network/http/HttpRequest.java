/*
 * An immutable snapshot of a call's extras: the builder gathers query parameters, headers and body
 * text in insertion order, and build copies them into unmodifiable maps that HttpUtils passes to
 * Retrofit.
 */
package com.fenvabex.network.http;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one call sends besides its URL: query parameters, headers and a JSON body.
 * Built with {@link ClientBuilder}.
 */
public class HttpRequest {

    private final Map<String, String> urlParams;
    private final Map<String, String> headerParams;
    private final String bodyParams;

    private HttpRequest(ClientBuilder builder) {
        // Copied, so later changes to the builder, or a second build from it, do not alter this
        // request.
        this.urlParams = Collections.unmodifiableMap(new LinkedHashMap<>(builder.urlParams));
        this.headerParams = Collections.unmodifiableMap(new LinkedHashMap<>(builder.headerParams));
        this.bodyParams = builder.bodyParams;
    }

    /** Query parameters, in the order they were added. */
    Map<String, String> getUrlParams() {
        return urlParams;
    }

    /** Request headers, in the order they were added. */
    Map<String, String> getHeaderParams() {
        return headerParams;
    }

    /** The JSON body text; "" when none was given. */
    String getBodyParams() {
        return bodyParams;
    }

    public static class ClientBuilder {
        private final Map<String, String> urlParams = new LinkedHashMap<>();
        private final Map<String, String> headerParams = new LinkedHashMap<>();
        private String bodyParams = "";

        public ClientBuilder() {
        }

        /** Adds a query parameter; a null value is sent as "". */
        public ClientBuilder addUrlParams(String key, String value) {
            // Null values become "" because Retrofit's QueryMap and HeaderMap reject null values;
            // a repeated key replaces the earlier value but keeps its first position.
            urlParams.put(key, value == null ? "" : value);
            return this;
        }

        /** Adds a request header, e.g. "RANGE" for a ranged download. */
        public ClientBuilder addHeaderParams(String key, String value) {
            // Same null and duplicate-key rules as addUrlParams.
            headerParams.put(key, value == null ? "" : value);
            return this;
        }

        /** Sets the JSON text that a POST sends as its body. */
        public ClientBuilder addBodyParams(String json) {
            // Calling it again replaces the text; nothing is appended.
            bodyParams = json == null ? "" : json;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
