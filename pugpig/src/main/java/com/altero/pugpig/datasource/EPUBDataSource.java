/*
 * Turns an EPUB publication into numbered pages in reading order: initWithPath and initWithURL
 * open the container, initWithContainer loads the OPF package named by its root URL, and
 * initWithPackage takes the spine items' hrefs as page URLs. Titles come from the package's NCX
 * file and are kept in a list parallel to the URLs, indexed by the same page number. Titles are
 * the only extended property supported, and the other extended accessors return null for every
 * page.
 */
package com.altero.pugpig.datasource;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.NCXFile;
import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

//
//  EPUBDataSource.java
//
//  EPUB implementation of Data Source
//

public class EPUBDataSource implements DocumentExtendedDataSource
{
    protected Object init()
    {
        // Nothing to do
        return this;
    }

    public Object initWithPath(String path)
    {
        // Find resource, if not absolute
        if (!path.startsWith("/")) {
            String bundlePath = FileManager.bundlePath();
            path = StringUtils.stringByAppendingPathComponent(bundlePath, path);
        }

        // Initialize container 
        return initWithURL(URLUtils.fileURLWithPath(path));
    }

    public Object initWithURL(URL url)
    {
        // Initialize container
        EPUBContainer container = (EPUBContainer) (new EPUBContainer()).initWithURL(url);

        // Initialize datasource
        return initWithContainer(container);
    }

    public Object initWithContainer(EPUBContainer container)
    {
        // Find root item
        URL rootURL = container.rootURL();

        // Initialize package
        OPFPackage pkg = (OPFPackage) (new OPFPackage()).initWithContentsOfURL(rootURL);

        // Initialize datasource
        return initWithPackage(pkg);
    }

    public Object initWithPackage(OPFPackage pkg)
    {
        // result is this, so the setup always runs.
        Object result = this;

        // Initialize URLs
        if (result != null) {
            // Iterate items in the spine
            ArrayList tmp = new ArrayList();
            // Spine order becomes page order, so spine item 0 is page 0.
            OPFItemArray spine = pkg.spine();
            for (int i = 0; i < spine.numberOfItems(); i++) {
                OPFItem item = spine.itemAtIndex(i);
                // The href() values are stored as page URLs, and urlForPageNumber and the NCX
                // lookup later cast them to URL.
                tmp.add(item.href());
            }
            setUrls(tmp);
            
            // Fetch titles
            tmp = new ArrayList(urls.size());
            NCXFile ncx = (NCXFile) (new NCXFile()).initWithContentsOfURL(pkg.ncxURL());
            for (int i = 0; i < urls.size(); i++) {
                String title = ncx.titleForURL((URL) urls.get(i));
                // A page without an NCX title gets an empty string, which keeps titles the same
                // length as urls, so titleForPageNumber never indexes past its end.
                if (title == null) title = "";
                tmp.add(title);
            }
            setTitles(tmp);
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
    private void setTitles(ArrayList<String> newTitles)
    {
        titles = newTitles;
    }
    private ArrayList<String> titles()
    {
        return titles;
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
        String urlPath = url.getPath();
        String urlQuery = url.getQuery();

        // The first page whose path and query both equal those of the given URL wins, and -1 is
        // returned if none does; host and scheme are not compared.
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
        // Returns an empty string, not null, for an in-range page that has no NCX title.
        return (String) titles.get(pageNumber);
    }
    public String summaryForPageNumber(int pageNumber)
    {
        // EPUB pages carry no summary, author, date, section or external URL here, so these
        // accessors ignore the page number.
        return null;
    }
    public String authorForPageNumber(int pageNumber)
    {
        return null;
    }
    public Date dateForPageNumber(int pageNumber)
    {
        return null;
    }
    public String sectionForPageNumber(int pageNumber)
    {
        return null;
    }
    public URL externalURLForPageNumber(int pageNumber)
    {
        return null;
    }

    // Instance variables
    protected ArrayList urls;
    protected ArrayList titles;
}
