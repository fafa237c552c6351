/*
 * Reads a cache manifest's text into an ordered list of raw entry strings at initialisation, and
 * turns them into URLs only when cacheURLs is called. Resolution uses whatever base URL is set at
 * that moment. initWithContentsOfURL sets the base URL after parsing, so only the base in place at
 * cacheURLs time counts.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;

//
//  HTMLManifest.java
//
//  HTML5 application cache manifest
//

/**
 * An HTML5 cache manifest. The explicit entries (those before any section header and those under
 * "CACHE:") are kept in order; "NETWORK:", "FALLBACK:", other sections and comments are left out.
 */
public class HTMLManifest
{
    /**
     * Parses the manifest text. Text whose first line is not "CACHE MANIFEST" is no manifest.
     */
    public Object initWithData(byte[] data)
    {
        // Reset first, so re-initialising with text that is not a manifest leaves entries null
        // rather than keeping the old ones.
        entries = null;
        // Null data becomes empty text, whose single empty line fails the header test below.
        String text = (data == null) ? "" : new String(data, Charset.forName("UTF-8"));
        // A leading byte order mark is dropped so that it cannot spoil the header match.
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        // All three line-ending styles split lines. split always yields at least one element, so
        // lines[0] exists even for empty text.
        String[] lines = text.split("\r\n|\r|\n");
        // The header may be followed by a space or tab and any text, e.g. "CACHE MANIFEST v2", but
        // "CACHE MANIFESTX" fails.
        if (!lines[0].matches("CACHE MANIFEST([ \t].*)?"))
            return this;

        entries = new ArrayList<String>();
        // Lines before any section header count as explicit entries.
        boolean explicit = true;
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            // Any line ending in a colon, an unknown one included, switches section; only "CACHE:"
            // turns explicit entries back on.
            if (line.endsWith(":")) {
                // A section header; only CACHE: lists more explicit entries
                explicit = line.equals("CACHE:");
            } else if (explicit) {
                // The first token is the URL, without its fragment
                String entry = line.split("[ \t]")[0];
                // For example "page.html#top extra" gives the token "page.html#top" and the entry
                // "page.html".
                int hash = entry.indexOf('#');
                entries.add(hash == -1 ? entry : entry.substring(0, hash));
            }
        }
        return this;
    }

    /**
     * Reads and parses the manifest at a file: or http: URL, which becomes the base URL.
     */
    public Object initWithContentsOfURL(URL url)
    {
        initWithData(DataUtils.dataWithContentsOfURL(url));
        // Set after parsing, so cacheURLs resolves against the manifest's own URL.
        setBaseURL(url);
        return this;
    }

    public Object initWithContentsOfFile(String path)
    {
        return initWithContentsOfURL(URLUtils.fileURLWithPath(path));
    }

    public void setBaseURL(URL newBaseURL)
    {
        baseURL = newBaseURL;
    }

    /**
     * The explicit entries in manifest order, resolved against the base URL, or null when the
     * text is not a manifest. Entries that are no valid URL are skipped.
     */
    public ArrayList<URL> cacheURLs()
    {
        if (entries == null)
            return null;

        ArrayList<URL> urls = new ArrayList<URL>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            // An entry that URLWithString cannot resolve comes back null and is dropped, so the
            // result can be shorter than entries.
            URL url = URLUtils.URLWithString(entries.get(i), baseURL);
            if (url != null)
                urls.add(url);
        }
        return urls;
    }

    // Instance variables
    protected ArrayList<String> entries;
    protected URL baseURL;
}
