/*
 * Handles an unzipped OPF package. The package file is parsed and every manifest item is queued
 * for download. Each finished item sends a page update unless unchanged and advances progress by
 * items received. The data source re-reads the cached package file and serves it through the EPUB
 * data source.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.OPFItem;
import com.altero.pugpig.container.OPFItemArray;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public class OPFPackageDocumentType implements DocumentTypeDelegate {
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(OPFPackageDocumentType.class, "application/opf");
	public static void register() {}

	protected Object init() {
		return this;
	}
	
	//--------------------------------------------------------------------------------
	// Property methods
	
	private void setPagesReceived(int newPagesReceived) {
		pagesReceived = newPagesReceived;
	}
	
	private int pagesReceived() {
		return pagesReceived;
	}
	
	//--------------------------------------------------------------------------------
	// DocumentTypeDelegate protocol
	
	public void documentReset(Document document) {
		// Cleared so a new download's progress counts from zero.
		pagesReceived = 0;
	}
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		byte[] pkgData = document.cache().dataForURL(srcUrl);		
		OPFPackage pkg = (OPFPackage) new OPFPackage().initWithData(pkgData);
		// The package URL is the base, so relative item hrefs resolve against it.
		pkg.setBaseURL(srcUrl);
		
		OPFItemArray manifestItems = pkg.manifest();
		for (int i = 0; i < manifestItems.numberOfItems(); i++) {
			OPFItem item = manifestItems.itemAtIndex(i);
			URL itemUrl = item.href();
			// The result is not counted; progress later relies on the document's own count of
			// downloading assets.
			document.downloadURL(itemUrl);
		}
		
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		if (response.statusCode() != 304)
			document.sendPageUpdateNotificationForURL(srcUrl);
		
		// The denominator is taken before the increment: assets still downloading plus items
		// already received. Example: 2 received with 6 downloading gives 8, then 3/8 = 0.375.
		int pageCount = document.numberOfDownloadingAssets() + pagesReceived;
		pagesReceived++;
		document.setDownloadProgress((float)pagesReceived / pageCount);
		
		return true;
	}
    
    public DocumentDataSource dataSourceForDocument(Document document) {
        URL cacheUrl = document.cache().cacheURLForURL(document.sourceURL());
        OPFPackage pkg = (OPFPackage) new OPFPackage().initWithContentsOfURL(cacheUrl);
        return (DocumentDataSource) new EPUBDataSource().initWithPackage(pkg);
    }
    
    public void documentDidReceivePartOfURL(Document document, final URL url, final Dictionary userInfo, float fraction) {}

	//----------------------------------------------------------------------
	// Data members
	
	protected int pagesReceived;
}
