/*
 * Callbacks a Document makes into its type handler: reset of per-download state, the source URL
 * finishing, each asset finishing or arriving partially with a 0 to 1 fraction, and building the
 * data source that reads the cached content.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;

import java.net.URL;

public interface DocumentTypeDelegate {
	void 						documentReset(Document document); 
	
	boolean 					documentDidFinishDownloadingSourceURL(Document document, final URL srcUrl, final URLResponse response, final Dictionary userInfo);
	boolean 					documentDidFinishDownloadingAssetURL(Document document, final URL srcUrl, final URLResponse response, final Dictionary userInfo);
	void						documentDidReceivePartOfURL(Document document, final URL url, final Dictionary userInfo, float fraction);
	
	DocumentDataSource			dataSourceForDocument(Document document);
}
