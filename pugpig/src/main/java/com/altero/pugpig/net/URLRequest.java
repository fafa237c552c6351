/*
 * Holds a target URL and a mutable dictionary of HTTP header fields, which starts empty, for a
 * connection to send.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.net.URL;

/**
 * A request for a URL, with the HTTP header fields to send with it.
 */
public class URLRequest {
    protected URL URL;
    protected Dictionary allHTTPHeaderFields = new Dictionary();

    public URLRequest(URL url) {
        URL = url;
    }

    /**
     * The URL to load.
     */
    public URL URL() {
        return URL;
    }

    /**
     * Replaces every header field with those in the dictionary, whose keys and values are strings.
     */
    public void setAllHTTPHeaderFields(Dictionary headerFields) {
        // The given dictionary itself is kept, not copied, so later changes to it show up in the
        // request.
        allHTTPHeaderFields = headerFields;
    }

    public Dictionary allHTTPHeaderFields() {
        return allHTTPHeaderFields;
    }

    /**
     * Sets one header field, replacing any value it had.
     */
    public void setHTTPHeaderField(String field, String value) {
        // Dictionary.setObject takes the value first and the key second; here the header name is
        // the key.
        allHTTPHeaderFields.setObject(value, field);
    }
}
