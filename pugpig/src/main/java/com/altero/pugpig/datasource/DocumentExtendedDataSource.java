/*
 * Optional per-page metadata that a data source can add to the basic page list. Each method takes
 * a zero-based page number, and an implementation may return null when it has nothing for that
 * page.
 */
package com.altero.pugpig.datasource;

import java.net.URL;
import java.util.Date;

//
//  DocumentExtendedDataSource.java
//
//  Protocol describing the extended functionality a data source might provide
//

public interface DocumentExtendedDataSource extends DocumentDataSource 
{
    public String titleForPageNumber(int pageNumber);
    public String summaryForPageNumber(int pageNumber);
    public String authorForPageNumber(int pageNumber);
    public Date dateForPageNumber(int pageNumber);
    public String sectionForPageNumber(int pageNumber);
    public URL externalURLForPageNumber(int pageNumber);
}
