package com.altero.pugpig.datasource;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;

//
//  HTMLManifestDataSource.java
//
//  HTML manifest implementation of Data Source
//

public class HTMLManifestDataSource implements DocumentDataSource
{
    protected Object init()
    {
        // Nothing to do
        return this;
    }

    // Initialize from a Manifest file
    public Object initWithPath(String path)
    {
        // Find resource
        if (!path.startsWith("/")) {
            String bundlePath = FileManager.bundlePath();
            path = StringUtils.stringByAppendingPathComponent(bundlePath, path);
        }

        // Initialize manifest
        HTMLManifest manifest = (HTMLManifest) (new HTMLManifest()).initWithContentsOfFile(path);

        // Initialize data source
        return initWithManifest(manifest);
    }

    public Object initWithManifest(HTMLManifest manifest)
    {
        Object result = this;

        // Copy URLs
        if (result != null) {
            // setUrls keeps this list itself, so pages follow the manifest's cache order.
            // A malformed manifest has no list, and no pages.
            ArrayList cacheUrls = manifest.cacheURLs();
            setUrls(cacheUrls != null ? cacheUrls : new ArrayList());
        }

        return result;
    }

    private void setUrls(ArrayList newUrls)
    {
        urls = newUrls;
    }
    private ArrayList urls()
    {
        return urls;
    }

    // Article sources - public properties
    public int numberOfPages()
    {
        return urls.size();
    }

    public URL urlForPageNumber(int pageNumber)
    {
        // Callers must pass a non-negative page number; only numbers at or past the end give null.
        if (pageNumber >= numberOfPages())
            return null;
        return (URL) urls.get(pageNumber);
    }

    /**
     * Matching uses only path and query, so host and scheme are ignored. A missing query matches
     * only a missing query, and -1 means no page.
     */
    public int pageNumberForURL(URL url)
    {
        String urlPath = url.getPath();
        String urlQuery = url.getQuery();

        int page = -1;
        for (int i = 0; page == -1 && i < urls.size(); i++) {
            URL cmpUrl = urlForPageNumber(i);
            String cmpUrlPath = cmpUrl.getPath();

            if (cmpUrlPath.equals(urlPath)) {
                String cmpUrlQuery = cmpUrl.getQuery();
                if ((urlQuery == null && cmpUrlQuery == null) || (cmpUrlQuery != null && cmpUrlQuery.equals(urlQuery)))
                    page = i;
            }
        }
        return page;
    }

    // Instance variables
    protected ArrayList urls;
}
