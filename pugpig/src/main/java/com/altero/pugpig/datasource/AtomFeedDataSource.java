/*
 * Exposes the entries of an Atom feed as numbered pages: initWithPath resolves a relative path
 * against the bundle, initWithURL loads the feed, and initWithFeed copies each entry that has an
 * alternate link into two parallel lists, entries and urls. Every page accessor indexes these
 * lists with the same page number, so they must keep the same length and order. Extended metadata
 * is read from the stored entry on demand, and sectionForPageNumber uses whichever sectionScheme
 * was last set.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

//
//  AtomFeedDataSource.java
//
//  Atom feed implementation of DataSource
//

public class AtomFeedDataSource implements DocumentExtendedDataSource
{
    protected Object init()
    {
        // Nothing to do
        return this;
    }

    public Object initWithPath(String path)
    {
        // Find bundle resource, if not absolute
        if (!path.startsWith("/")) {
            String bundlePath = FileManager.bundlePath();
            path = StringUtils.stringByAppendingPathComponent(bundlePath, path);
        }

        // Initialize feed
        return initWithURL(URLUtils.fileURLWithPath(path));
    }

    public Object initWithURL(URL url)
    {
        // Initialize feed
        AtomFeed feed = (AtomFeed) (new AtomFeed()).initWithContentsOfURL(url);

        // Initialize datasource
        return initWithFeed(feed);
    }

    public Object initWithFeed(AtomFeed feed)
    {
        // result is this, so the block below always runs, and the same object is returned for
        // chaining.
        Object result = this;

        // Initialize URLs
        if (result != null) {
            // Initialize list with the correct size
            setEntries(new ArrayList<AtomEntry>(feed.numberOfEntries()));
            // The capacities are only a hint, since the lists end up shorter when entries are
            // skipped.
            setUrls(new ArrayList<URL>(feed.numberOfEntries()));

            // Extract URLs corresponding to different entries
            for (int i = 0; i < feed.numberOfEntries(); i++) {
                AtomEntry entry = feed.entryAtIndex(i);
                URL url = entry.alternateLink();

                // Filter empty entries
                if (url != null) {
                    entries.add(entry);
                    urls.add(url);
                }
            }
        }

        return result;
    }

    public void setSectionScheme(String newSectionScheme)
    {
        sectionScheme = newSectionScheme;
    }
    public String sectionScheme()
    {
        return sectionScheme;
    }

    private void setEntries(ArrayList newEntries)
    {
        entries = newEntries;
    }
    private ArrayList entries()
    {
        return entries;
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
        // This equals urls.size() because initWithFeed adds to both lists in step.
        return entries.size();
    }

    public URL urlForPageNumber(int pageNumber)
    {
        // Only the upper bound is checked; a negative page number reaches ArrayList.get, which
        // throws IndexOutOfBoundsException.
        if (pageNumber >= numberOfPages())
            return null;
        return (URL) urls.get(pageNumber);
    }

    public int pageNumberForURL(URL url)
    {
        String urlPath = url.getPath();
        String urlQuery = url.getQuery();

        // A linear scan returns the first page whose path and query both match, ignoring scheme,
        // host and fragment, or -1 when none does. A URL with query 'x=1' does not match a stored
        // URL with no query, and the reverse also fails.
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

    // Article sources - extended properties
    public String titleForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;

        AtomEntry entry = (AtomEntry) entries.get(pageNumber);
        return entry.title();
    }
    public String summaryForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;

        AtomEntry entry = (AtomEntry) entries.get(pageNumber);
        return entry.summary();
    }
    public String authorForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;

        AtomEntry entry = (AtomEntry) entries.get(pageNumber);
        return entry.author();
    }
    public Date dateForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;

        AtomEntry entry = (AtomEntry) entries.get(pageNumber);
        Date date = entry.publishedDate();
        // Falls back to the updated date when the entry has no published date, and the result may
        // still be null.
        if (date == null) date = entry.updatedDate();
        return date;
    }
    public String sectionForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;

        AtomEntry entry = (AtomEntry) entries.get(pageNumber);
        return entry.categoryWithScheme(sectionScheme);
    }
    public URL externalURLForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;

        AtomEntry entry = (AtomEntry) entries.get(pageNumber);
        // Uses the entry's bookmark link rather than the alternate link that defines the page URL.
        return entry.urlFromQuery("atom:link[@rel='bookmark']/@href");
    }

    // Entry for page number
    public AtomEntry entryForPageNumber(int pageNumber)
    {
        if (pageNumber >= numberOfPages())
            return null;
        return (AtomEntry) entries.get(pageNumber);
    }

    // Instance variables
    protected String sectionScheme;
    protected ArrayList entries;
    protected ArrayList urls;
}
