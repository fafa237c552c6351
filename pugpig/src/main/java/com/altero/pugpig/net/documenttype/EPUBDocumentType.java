/*
 * Handles zipped EPUB documents. The whole package is the source URL, so once it downloads, a
 * queued operation unzips it into the cache and overwrites the stored zip with empty bytes. No
 * assets are fetched separately, and progress follows the byte fraction of that single download.
 * The data source opens the container in the cached directory that holds the source file, then the
 * OPF package the container points to.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.EPUBContainer;
import com.altero.pugpig.container.OPFPackage;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.EPUBDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;

public class EPUBDocumentType implements DocumentTypeDelegate {
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(EPUBDocumentType.class, "application/epub+zip");	
	public static void register() {}

	protected Object init() {
		return this;
	}
	
	//--------------------------------------------------------------------------------
	// DocumentTypeDelegate protocol
	
	public void documentReset(Document document) {}
	
	public boolean documentDidFinishDownloadingSourceURL(Document document, final URL srcUrl, URLResponse response, Dictionary userInfo) {
		document.setDownloadProgress(1.0f);
		// A 304 means the cached copy is unchanged, so the unzip is not repeated.
		if (response.statusCode() != 304) {
			final URL finalSrcUrl = srcUrl;
			final Document finalDocument = document;
			Runnable op = new Runnable() {
				public void run() {
					finalDocument.cache().unzipURL(finalSrcUrl, finalDocument);
					// Delete the raw data for this type - no point keeping the zip
					finalDocument.cache().setData(new byte[0], finalSrcUrl);
				}									
			};
			
			// The unzip is handed to the document's download queue instead of running inside this
			// callback.
			document.queueDownloadOperation(op);
		}
		
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
        // All URLs are within the zipped package. So we shouldn't download anything ourselves for this document type
        return false;
	}
    
    public void documentDidReceivePartOfURL(Document document, final URL url, final Dictionary userInfo, float fraction) {
        document.setDownloadProgress(fraction);
    }

    public DocumentDataSource dataSourceForDocument(Document document) {       
        // The container URL is the cache location of the source's parent directory, not of the zip
        // file itself.
        URL containerUrl = document.cache().cacheURLForURL(
            URLUtils.URLByDeletingLastPathComponent(document.sourceURL()));
        EPUBContainer container = (EPUBContainer) new EPUBContainer().initWithURL(containerUrl);
        
        OPFPackage pkg = (OPFPackage) new OPFPackage().initWithContentsOfURL(container.rootURL());
        return (DocumentDataSource) new EPUBDataSource().initWithPackage(pkg);        
    }
}
