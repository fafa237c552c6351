/*
 * Carries the status code and header dictionary of a finished response, and derives a bare MIME
 * type from its Content-Type header.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;

import java.util.Locale;

/**
 * The response to a {@link URLRequest}: its status code and header fields. A URL that is not HTTP
 * gives 200.
 */
public class URLResponse {
    protected int statusCode;
    protected Dictionary allHeaderFields;

    /**
     * Header names are given in the form "Content-Type", "Etag", "Last-Modified".
     */
    public URLResponse(int statusCode, Dictionary headerFields) {
        this.statusCode = statusCode;
        allHeaderFields = headerFields;
    }

    public int statusCode() {
        return statusCode;
    }

    public Dictionary allHeaderFields() {
        return allHeaderFields;
    }

    /**
     * The type of the Content-Type header without its parameters, such as "text/html", or null.
     */
    public String MIMEType() {
        // The header is looked up under the exact key "Content-Type", the name form the
        // constructor documents.
        String type = (String)allHeaderFields.objectForKey("Content-Type");
        if (type == null) {
            return null;
        }
        int semicolon = type.indexOf(';');
        // "Text/HTML; charset=UTF-8" is cut at the semicolon to "Text/HTML", then trimmed and
        // lower-cased with the US locale to "text/html"; a value without a semicolon is used
        // whole.
        return (semicolon != -1 ? type.substring(0, semicolon) : type).trim().toLowerCase(Locale.US);
    }
}
