/*
 * Builds a page list from the files in one directory: initWithPath resolves the directory, lists
 * its contents, keeps the names that end in the given extension and turns each into a file URL, in
 * the order the listing returns them. Page lookups then index that URL list.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

//
//  LocalFileDataSource.java
//
//  Local files implementation of Data Source
//

public class LocalFileDataSource implements DocumentDataSource
{
    protected Object init()
    {
        // Nothing to do
        return this;
    }

    // Initialize data source with a path to a directory containing local files
    public Object initWithPath(String path)
    {
        // Default extension
        return initWithPath(path, "html");
    }

    /**
     * The extension is given without its dot, so 'html', the one-argument default, keeps names
     * ending in '.html'.
     */
    public Object initWithPath(String path, String extension)
    {
        Object result = this;

        if (result != null) {
            // Find matching files
            ArrayList tmp = new ArrayList();

            // Find resource, if not absolute
            if (!path.startsWith("/")) {
                String bundlePath = FileManager.bundlePath();
                // A directory path without a leading '/' is taken as relative to the bundle.
                path = StringUtils.stringByAppendingPathComponent(bundlePath, path);
            }

            // List directory contents
            ArrayList fileNames = FileManager.contentsOfDirectoryAtPath(path);

            // Filter by extension
            fileNames = ArrayUtils.filteredArrayBySuffix(fileNames, String.format(".%s", extension));

            // Expand file names
            for (int i = 0; i < fileNames.size(); i++) {
                String fileName = (String) fileNames.get(i);
                // The listing gives bare names, so each one is joined to the directory path before
                // becoming a file URL; for example, 'a.html' in '/docs' gives '/docs/a.html'.
                String filePath = StringUtils.stringByAppendingPathComponent(path, fileName);
                URL fileUrl = URLUtils.fileURLWithPath(filePath);
                tmp.add(fileUrl);
            }
            setUrls(tmp);
        }

        return result;
    }

    private void setUrls(ArrayList<URL> newUrls)
    {
        urls = newUrls;
    }
    private ArrayList<URL> urls()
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
        if (pageNumber >= numberOfPages())
            return null;
        return (URL) urls.get(pageNumber);
    }

    public int pageNumberForURL(URL url)
    {
        // Only the path is compared and query strings are ignored, so '/docs/a.html?x=1' matches
        // the page for '/docs/a.html'. The first match is returned, or -1 if there is none.
        String urlPath = url.getPath();

        int page = -1;
        for (int i = 0; page == -1 && i < urls.size(); i++) {
            String cmpUrlPath = urlForPageNumber(i).getPath();
            if (cmpUrlPath.equals(urlPath))
                page = i;
        }
        return page;
    }

    protected ArrayList urls;
}
