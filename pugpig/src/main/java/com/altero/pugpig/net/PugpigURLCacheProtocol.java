/*
 * Looks every URL up in the cache of the document that DocumentManager reports as currently being
 * read at the moment of the call, so switching documents changes what is served. Both paths use
 * cachedFilePathForURL to find a file and contentTypeForURL for its type. Nothing is kept here
 * between calls, and a missing document or file always means not available.
 */
package com.altero.pugpig.net;

import android.webkit.WebResourceResponse;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLStreamHandler;

/**
 * Serves what the currently reading document's cache holds for a URL: to the web view through its
 * request intercept, and to java.net for kgdoccache: URLs through {@link Handler}.
 */
public class PugpigURLCacheProtocol {
    /**
     * Opens kgdoccache: URLs on the reading document's cache. A URL it does not hold gives a
     * FileNotFoundException.
     */
    public static class Handler extends URLStreamHandler {
        @Override
        protected java.net.URLConnection openConnection(final URL url) {
            return new java.net.URLConnection(url) {
                // No connection is needed; the cache lookup waits until the stream is requested.
                public void connect() { }

                public InputStream getInputStream() throws IOException {
                    // The lookup happens at read time, so it reflects the document being read
                    // then.
                    String path = cachedFilePathForURL(url);
                    if (path == null) {
                        throw new FileNotFoundException(url.toString());
                    }
                    return new FileInputStream(path);
                }

                public String getContentType() {
                    return contentTypeForURL(url);
                }
            };
        }
    }

    /**
     * Does the reading document's cache hold the URL?
     */
    public static boolean canInitWithURL(URL url) {
        return cachedFilePathForURL(url) != null;
    }

    /**
     * The cached content of the URL with its type and character set, or null when it is not
     * cached.
     */
    public static WebResourceResponse responseForURL(URL url) {
        String path = cachedFilePathForURL(url);
        try {
            if (path != null) {
                String type = contentTypeForURL(url);
                String encoding = null;
                // Only a type with parameters is split: "text/html; charset=UTF-8" gives type
                // "text/html" and encoding "UTF-8", while a plain "image/png" keeps a null
                // encoding.
                if (type != null && type.contains(";")) {
                    int charsetIndex = type.toLowerCase().indexOf("charset=");
                    // The offset 8 is the length of "charset=", so everything after it, trimmed,
                    // becomes the encoding.
                    encoding = charsetIndex != -1 ? type.substring(charsetIndex + 8).trim() : null;
                    // The media type is everything before the first semicolon.
                    type = type.substring(0, type.indexOf(';')).trim();
                }
                return new WebResourceResponse(type, encoding, new FileInputStream(path));
            }
        }
        catch (FileNotFoundException ex) { }
        // A file removed between the lookup and the open also ends here, giving null.
        return null;
    }

    static String cachedFilePathForURL(URL url) {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        if (document == null) {
            return null;
        }
        String path = document.cache().filePathForURL(url);
        // A path is returned only when a file exists there, so URLs that the cache maps but has
        // not stored count as not cached.
        return FileManager.isFileAtPath(path) ? path : null;
    }

    /**
     * The Content-Type stored with the cached URL, else the type its file name suggests.
     */
    static String contentTypeForURL(URL url) {
        Document document = DocumentManager.sharedManager().currentlyReadingDocument();
        // Without a reading document or stored headers, the lookup falls through to the name-based
        // guess.
        Dictionary headers = document != null ? document.cache().headerFieldsForURL(url) : null;
        String type = headers != null ? (String)headers.objectForKey("Content-Type") : null;
        // guessContentTypeFromName works from the file name in the path and returns null for names
        // it does not recognise.
        return type != null ? type : java.net.URLConnection.guessContentTypeFromName(url.getPath());
    }
}
