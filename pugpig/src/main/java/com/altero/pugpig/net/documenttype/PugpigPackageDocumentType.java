/*
 * Handles a package XML that lists zipped parts with their sizes. When the package downloads, each
 * part's src is queued with its share of the total size and the share of parts before it, so
 * per-part progress maps into one overall 0 to 1 range. Each changed part is unzipped by a queued
 * operation, and its zip bytes are overwritten with empty data. The data source follows the
 * package's root attribute to a cached Atom feed.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.AtomFeed;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.net.URL;

import org.w3c.dom.Node;

public class PugpigPackageDocumentType implements DocumentTypeDelegate {
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(PugpigPackageDocumentType.class, "application/pugpigpkg+xml");	
	public static void register() {}

	protected Object init() {
		return this;
	}
	
	//--------------------------------------------------------------------------
	// Private implementation
	
	private XMLDOMParser XMLDOMParserFromURL(URL url, Document document) {
		// Parses the cached bytes with the URL as base so relative @src and @root values resolve
		// against it.
		byte[] data = document.cache().dataForURL(url);
		XMLDOMParser parser = (XMLDOMParser) new XMLDOMParser().initWithData(data);
		parser.setBaseURL(url);
		return parser;
	}
	
	//--------------------------------------------------------------------------
	// DocumentTypeDelegate protocol
	
	public void documentReset(Document document) { }
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		XMLDOMParser parser = XMLDOMParserFromURL(srcUrl, document);
		
		// Each /package/part node describes one zipped part through its size and src attributes.
		Node[] nodes = parser.nodesFromQuery("/package/part");
		
		if (nodes != null) {
			if (nodes != null) {
				// A first pass totals the sizes so each part's share can be computed in the
				// second.
				float totalSize = 0;
				for (int i = 0; i < nodes.length; i++) {
					Node node = nodes[i];
					totalSize += StringUtils.stringIntegerValue(parser.stringFromQuery("@size", node));
				}
				
				float accumulativeSize = 0;
				for (int i = 0; i < nodes.length; i++) {
					Node node = nodes[i];
					float size = StringUtils.stringIntegerValue(parser.stringFromQuery("@size", node));
					
					Dictionary partUserInfo = new Dictionary();
					// Example: parts of 100, 300 and 600 get fractionalSize 0.1, 0.3 and 0.6, and
					// progress 0, 0.1 and 0.4.
					partUserInfo.setFloat(size/totalSize, "fractionalSize");
					partUserInfo.setFloat(accumulativeSize/totalSize, "progress");
					// The running total grows after progress is stored, so progress marks where
					// this part's slice starts.
					accumulativeSize += size;
					
					URL entryUrl = parser.urlFromQuery("@src", node);
					document.downloadURL(entryUrl, partUserInfo);
				}
			}
		}
		
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		float progress = userInfo.floatForKey("progress");
		float size = userInfo.floatForKey("fractionalSize");
		// A finished part moves progress to the end of its slice, for example 0.1 + 0.3 = 0.4 for
		// the second part above.
		document.setDownloadProgress(progress + size);
				
		// Parts answered with 304 are unchanged, so they are not unzipped again.
		if (response.statusCode() != 304) {
			// We have a new one to unzip
			final URL finalSrcUrl = srcUrl;
			final Document finalDocument = document;
			
			Runnable op = new Runnable() {
				public void run() {
					finalDocument.cache().unzipURL(finalSrcUrl, finalDocument);
					// Delete the raw data for this type - no point keeping the zip
					finalDocument.cache().setData(new byte[0], finalSrcUrl);
				}
			};
			
			document.queueDownloadOperation(op);
		}
		return true; 
	}
	
	public void documentDidReceivePartOfURL(Document document, final URL url, final Dictionary userInfo, float fraction) {
		float progress = userInfo.floatForKey("progress");
		float size = userInfo.floatForKey("fractionalSize");
		// Partial progress is interpolated within the slice: halfway through the 0.3 slice that
		// starts at 0.1 reports 0.25.
		document.setDownloadProgress(progress + size * fraction);
	}

	public DocumentDataSource dataSourceForDocument(Document document) {
		URL sourceUrl = document.sourceURL();
		
		// Load the top-level package document
		XMLDOMParser parser = XMLDOMParserFromURL(sourceUrl, document);

		// Find the URL of the root
		URL rootUrl = parser.urlFromQuery("/package/@root");
		
		// The feed is read from the cache location of the root URL, not fetched.
		URL cacheUrl = document.cache().cacheURLForURL(rootUrl);
		
		AtomFeed feed =  (AtomFeed) new AtomFeed().initWithContentsOfURL(cacheUrl);
		return (DocumentDataSource) new AtomFeedDataSource().initWithFeed(feed);		
	}
}
