/*
 * Static helpers that build, compare and take apart java.net.URL values, giving null instead of
 * throwing when a URL cannot be made. The path helpers read the path through URLPath, change it
 * with StringUtils, and then resolve the new path against the original URL, so the scheme, host
 * and port carry over.
 */
package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * URL helpers named after their NSURL counterparts. A URL that cannot be made gives null.
 */
public class URLUtils
{
    /**
     * Returns null for a null or malformed string.
     */
    public static URL URLWithString(String string) {
        if (string == null)
            return null;

        try {
            // A scheme with no registered protocol handler also throws MalformedURLException here,
            // so it gives null too.
            return new URL(string);
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Resolves string against baseURL, or takes it alone when baseURL is null. For example,
     * "b/c.html" against "http://host/a/index.xml" gives "http://host/a/b/c.html".
     */
    public static URL URLWithString(String string, URL baseURL) {
        if (string == null)
            return null;
        if (baseURL == null)
            return URLWithString(string);

        try {
            // An absolute string replaces the base completely, and a string starting with "/"
            // keeps only the base's scheme and authority.
            return new URL(baseURL, string);
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Returns a file URL with the path percent-encoded, such as "file:/data/a%20b.xml".
     */
    public static URL fileURLWithPath(String path) {
        if (path == null)
            return null;

        try {
            // toURI makes a relative path absolute against the working directory, and a folder
            // that exists gets a trailing slash.
            return new java.io.File(path).toURI().toURL();
        } catch (MalformedURLException ex) {
            return null;
        }
    }

    /**
     * Compares the URLs' strings, so no host is looked up. Two nulls are equal.
     */
    public static boolean URLIsEqualToURL(URL url1, URL url2) {
        // One null URL and one non-null URL are never equal. Since the strings are compared
        // exactly, paths ending "/a" and "/a/" differ.
        if (url1 == null || url2 == null)
            return url1 == url2;
        else
            return url1.toExternalForm().equals(url2.toExternalForm());
    }

    /**
     * Adds a path component after a single "/". Query and fragment are dropped.
     */
    public static URL URLByAppendingPathComponent(URL url, String pathComponent) {
        if (url == null)
            return null;

        // The decoded path is resolved against url, so url's scheme and authority are kept while
        // its query and fragment are not.
        return URLWithString(StringUtils.stringByAppendingPathComponent(URLPath(url), pathComponent), url);
    }

    /**
     * Returns the URL of the folder holding the last path component, ending with "/". For
     * example, "http://host/a/b.epub" gives "http://host/a/".
     */
    public static URL URLByDeletingLastPathComponent(URL url) {
        if (url == null)
            return null;

        String path = StringUtils.stringByDeletingLastPathComponent(URLPath(url));
        // With the trailing slash, a later relative resolution against this result lands inside
        // the folder instead of replacing its last segment.
        if (!path.endsWith("/"))
            path = path + "/";

        return URLWithString(path, url);
    }

    /**
     * Returns the extension of the URL's path, or "" when it has none.
     */
    public static String URLPathExtension(URL url) {
        // The path holds no query or fragment, so "?x=a.b" never gives an extension.
        return StringUtils.stringPathExtension(URLPath(url));
    }

    /**
     * Returns the percent-decoded path, or the raw path when the URL is not a valid URI.
     */
    static String URLPath(URL url) {
        try {
            // toURI throws for a character a URI forbids, such as a raw space, and getPath is null
            // for an opaque URI such as a mailto: one. Both cases fall back to the raw path.
            String path = url.toURI().getPath();
            if (path != null)
                return path;
        } catch (URISyntaxException ex) {}

        return url.getPath();
    }
}
