package com.altero.pugpig.datasource;

import java.net.URL;

//
//  DocumentDataSource.java
//
//  Protocol describing the minimal functionality needed for a data source
//  to act as a data source for a paged view
//

public interface DocumentDataSource
{
    /**
     * Page numbers run from 0 to numberOfPages() - 1.
     */
    public int numberOfPages();
    public URL urlForPageNumber(int pageNumber);
    /**
     * Implementations here return -1 when no page matches.
     */
    public int pageNumberForURL(URL url);
}
