/*
 * Locates the package document of an unpacked EPUB. It reads META-INF/container.xml from the given
 * folder, then resets the base URL so the rootfile path resolves against the folder itself.
 * initWithURL must be called before rootURL.
 */
package com.altero.pugpig.container;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

//
//  EPUBContainer.java
//
//  OCF container of an unzipped EPUB publication
//

/**
 * The folder of an unzipped EPUB. Its META-INF/container.xml names the package document.
 */
public class EPUBContainer extends XMLDOMParser
{
    private static final String ContainerNamespace = "urn:oasis:names:tc:opendocument:xmlns:container";

    /**
     * Reads META-INF/container.xml in the folder at the given URL.
     */
    public Object initWithURL(URL url)
    {
        // A URL without a trailing slash gets one, since relative resolution otherwise replaces
        // the last path segment: against "book", META-INF/container.xml would resolve beside book,
        // against "book/" it resolves inside it.
        URL folderUrl = url.getPath().endsWith("/") ? url : URLUtils.URLWithString(url.getPath() + "/", url);
        initWithData(DataUtils.dataWithContentsOfURL(URLUtils.URLWithString("META-INF/container.xml", folderUrl)));
        // Paths in the container are relative to the folder, not to META-INF
        setBaseURL(folderUrl);
        // The prefix is bound here, after parsing, and the c: query in rootURL depends on it.
        addNamespace("c", ContainerNamespace);
        return this;
    }

    /**
     * The URL of the first rootfile, the publication's package document.
     */
    public URL rootURL()
    {
        return urlFromQuery("/c:container/c:rootfiles/c:rootfile/@full-path");
    }
}
