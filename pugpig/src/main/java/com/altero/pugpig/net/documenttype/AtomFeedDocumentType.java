/*
 * Handles Atom feed documents. When the feed downloads, its entries are parsed, and each entry's
 * cache manifest and page are queued unless the cache already holds them at the entry's updated
 * date. Queued manifests and pages then flow back through HTMLManifestDocumentType's asset
 * handling and progress counters. On each successful asset, the entry date carried in userInfo is
 * stored as the cache's modified date. The data source is built from the cached copy of the feed.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;
import java.util.Date;

public class AtomFeedDocumentType extends HTMLManifestDocumentType {
	/**
	 * Registration runs in the static initializer when the class loads; calling the empty
	 * register() only forces that loading.
	 */
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(AtomFeedDocumentType.class, "application/atom+xml");
	public static void register () {}
	
	protected Object init() {
		return super.init();
	}
	
	//--------------------------------------------------------------------------
	// Private implementation
	
	private boolean downloadURL(URL url, Document document, Date date) {
		// With no entry date or no URL, there is nothing to compare, so the download is requested
		// unconditionally and without userInfo.
		if (date == null || url == null)
			return document.downloadURL(url);
		
		// After a failed download the cached date is ignored, so everything is requested again.
		if (!document.previousDownloadFailed()) {
			Date lastDate = document.cache().lastModifiedDateForURL(url);
			// The URL is skipped when the cached date is equal to or later than the entry's date.
			// Returning false keeps the caller's counters unchanged.
			if (lastDate != null && lastDate.compareTo(date) != -1)
				return false;
		}
		
		// The date travels in userInfo under ModifiedDate so documentDidFinishDownloadingAssetURL
		// can record it in the cache.
		Dictionary userInfo = Dictionary.withObject(date, "ModifiedDate");
		return document.downloadURL(url, userInfo);
	}
	

	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		byte[] feedData = document.cache().dataForURL(srcUrl);
		
		// Setting the feed URL as base lets relative entry links resolve against it.
		AtomFeed feed = (AtomFeed) new AtomFeed().initWithData(feedData);
		feed.setBaseURL(srcUrl);
		
		for (int i = 0; i < feed.numberOfEntries(); i++) {
			AtomEntry entry = feed.entryAtIndex(i);
			Date updated = entry.updatedDate();
			
			// Download manifest files
			URL manifestUrl = entry.relatedLinkOfType("text/cache-manifest");
			if (manifestUrl != null) {
				// Counters grow only when downloadURL accepts the URL, so skipped entries don't
				// inflate the progress estimate.
				if (downloadURL(manifestUrl, document, updated))
					super.setManifestCount(super.manifestCount() + 1);
			}
			
			// Download the page itself
			URL entryUrl = entry.alternateLink();
			if (downloadURL(entryUrl, document, updated))
				super.setPageCount(super.pageCount() + 1);
		}
		
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		boolean success = super.documentDidFinishDownloadingAssetURL(document, srcUrl, response, userInfo);
		if (success) {
			Date modified = (Date) userInfo.objectForKey("ModifiedDate");
			document.cache().setLastModifiedDate(modified, srcUrl);
		}
		
		return success;
	}
	
	
	public DocumentDataSource dataSourceForDocument(Document document) {
		URL cacheUrl = document.cache().cacheURLForURL(document.sourceURL());
		
		AtomFeed feed =  (AtomFeed) new AtomFeed().initWithContentsOfURL(cacheUrl);
		return (DocumentDataSource) new AtomFeedDataSource().initWithFeed(feed);
	}
}
