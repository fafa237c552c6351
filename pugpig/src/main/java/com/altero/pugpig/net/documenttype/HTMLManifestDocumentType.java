/*
 * Downloads documents described by HTML cache manifests. The source manifest's cache entries are
 * queued as pages. Each finished asset is classified by MIME type, or by file extension when the
 * type is neither manifest nor HTML. A manifest asset queues its own entries; an HTML page is
 * scanned for an html manifest attribute, and that manifest is queued. Every completion bumps
 * totalReceived and recomputes a progress estimate from per-instance counters, which documentReset
 * clears and subclasses such as AtomFeedDocumentType also update.
 */
package com.altero.pugpig.net.documenttype;

import com.altero.pugpig.container.HTMLManifest;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class HTMLManifestDocumentType implements DocumentTypeDelegate {
	private static boolean registered = DocumentTypeManager.sharedManager().registerClass(HTMLManifestDocumentType.class, "text/cache-manifest");	
	public static void register() {}
	
	protected Object init() {
		return this;
	}
	
	//--------------------------------------------------------------------------
	// Property methods
	
	public void setPageCount(int newPageCount) {
		pageCount = newPageCount;
	}
	
	public int pageCount() {
		return pageCount;
	}
	
	public void setManifestCount(int newManifestCount) {
		manifestCount = newManifestCount;
	}
	
	public int manifestCount() {
		return manifestCount;
	}
	
	public void setAssetCount(int newAssetCount) {
		assetCount = newAssetCount;
	}
	
	public int assetCount() {
		return assetCount;
	}
	
	private void setManifestsReceived(int newManifestsReceived) {
		manifestsReceived = newManifestsReceived;
	}
	
	private int manifestsReceived() {
		return manifestsReceived;
	}
	
	private void setTotalReceived(int newTotalReceived) {
		totalReceived = newTotalReceived;
	}
	
	private int totalReceived() {
		return totalReceived;
	}

	private void setLastProgress(float newLastProgress) {
		lastProgress = newLastProgress;
	}

	private float lastProgress() {
		return lastProgress;
	}

	//--------------------------------------------------------------------------
	// Private implementation
	
	private URL manifestURLFromHTML(byte[] html, URL baseUrl) {
		// We're only interested in the beginning of the string
		int len = Math.min(html.length, 1023);
		// Only the first 1023 bytes are decoded, so a manifest attribute further in is not found.
		// Lowercasing with Locale.US makes matching case-insensitive whatever the device locale,
		// but also lowercases the returned path.
		String str = StringUtils.stringWithData(html, 0, len, "UTF-8").toLowerCase(Locale.US);
		
		// Scan for the <html tag for the manifest attribute, as   <html manifest="..."
		int pos = str.indexOf("<html");
		// If there is no <html tag, pos is -1 and null is returned. Otherwise each pass examines
		// the next occurrence of manifest after pos.
		while (pos != -1) {
			pos = str.indexOf("manifest", pos);
			// With pos at -1, continue re-tests the loop condition and exits.
			if (pos == -1)
				continue;
			pos += 8;
			
			// pos-9 is the character just before manifest, and it must be whitespace so names like
			// data-manifest are rejected. Example: in "<html manifest=x" the word starts at 6, pos
			// becomes 14 and index 5 is a space. On rejection pos stays past this match, so the
			// next search moves on.
			if (" \t\r\n".indexOf(str.charAt(pos-9)) == -1)
				continue; // This isn't manifest at the start of an attribute
			
			// We now expect any number of spaces and tabs, followed by an =
			while (pos < str.length() && " \t\r\n".indexOf(str.charAt(pos)) != -1)
				pos++;
			
			// Without an = the match is not an attribute, and the loop searches again from pos.
			if (pos < str.length() && str.charAt(pos) == '=') {
				// Now we have a manifest parameter
				pos++;
				
				// Loop until we get a non-whitespace character
				while (pos < str.length() && " \t\r\n".indexOf(str.charAt(pos)) != -1)
					pos++;
				
				int end;
				
				// Single quotes, double quotes and backticks open a quoted value; an unclosed
				// quote runs to the end of the scanned text.
				if (pos < str.length() && "'`\"".indexOf(str.charAt(pos)) != -1) {
					// Return the manifest as a quoted string
					char quote = str.charAt(pos++); // Move past quote
									
					// Find the end
					end = str.indexOf(quote, pos);
					if (end == -1)
						end = str.length();
				} else {
					// We have no quotes, so take it as far as we can get
					end = pos;
					// An unquoted value ends at whitespace or an angle bracket.
					while (end < str.length() && ">< \t\r\n".indexOf(str.charAt(end)) == -1)
						end++;
				}
				
				String path = str.substring(pos, end);
				// A relative path resolves against the HTML page's own URL.
				return URLUtils.URLWithString(path, baseUrl);			
			}
		}
		return null;
	}
	
	/**
	 * Parses the cached manifest bytes with the manifest URL as base, queues every cache entry and
	 * returns how many downloadURL accepted. A manifest with no cache list is logged and counts as
	 * zero.
	 */
	private int downloadAssetsForManifestURL(URL url, Document document) {
		int downloadCount = 0;
		byte[] manifestData = document.cache().dataForURL(url);
		
		HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithData(manifestData);
		manifest.setBaseURL(url);
		
		if (manifest.cacheURLs() == null) {
			Helper.Log("Manifest malformed: %s", url);
			return downloadCount;
		}
		
		ArrayList cacheUrls = manifest.cacheURLs();
		for (int i = 0; i < cacheUrls.size(); i++) {
			URL assetUrl = (URL) cacheUrls.get(i);
			if (document.downloadURL(assetUrl))
				downloadCount++;
		}
		
		return downloadCount;
	}

	private float calculateProgressWithAssetsRemaining(int assetsRemaining) {
		// Sometimes we will have an HTML manifest asset that doesn't reference HTML. For example,
		// we may download a client cache manifest which lists png, js and css only. This
		// can make our maths quite awkward, as we're not certain how many pages to expect, and
		// how many manifests or assets those pages might provide. If we're prepared to speculate,
		// we have two cases:
		
		// If we know how many HTML pages we're expecting, we can do the following:
		// pages to expect = pageCount + (manifestCount * (assetCount/manifestsReceived + 1))

		// Where pageCount, manifestCount and assetCount are the number of pages, manifests
		// and assets respectively found so far. Note that manifestsReceived must be at least 
		// 1, or this will fail 

		// totalReceived is the number of download operations completed so far, which can be
		// used to calculate the percentage. As we notice more HTML pages arriving, we don't
		// want the percentage to suddenly revert to an earlier value, so we should keep track
		// of the last value, and don't ever return anything lower.
		
		// However, if we have no HTML pages at all, the maths work differently, as we can base
		// the calculation on the number of asset operations completed and remaining. Note that
		// assetsRemaining is the number of asset operations still remaining.
		
		if (pageCount == 0) {
			// No HTML assets have been found yet
			int estimatedPages = assetsRemaining + totalReceived;
			// totalReceived is incremented before this call, so the denominator is at least 1.
			// Example: 3 received and 7 remaining gives 0.3. This branch leaves lastProgress
			// unchanged.
			return (float) totalReceived / estimatedPages;
			
		} else {
			// We have some HTML assets, use them as a basis for the calculations
			float estimatedPages = pageCount;
			if (manifestCount != 0) {
				float assetsPerPage;
				if (manifestsReceived != 0)
					assetsPerPage = (float) assetCount / manifestsReceived;
				else
					// We don't have any manifests. Just assume there might be some....
					assetsPerPage = 10.0f;
				
				// Example: 4 pages, 2 manifests found and 1 manifest received that listed 6 assets
				// gives 4 + 2 * (6 + 1) = 18 expected downloads, so 9 received reports 0.5.
				estimatedPages += manifestCount * (assetsPerPage + 1);
			}
			
			// Dividing the int by a float estimate gives floating-point division.
			float progress = totalReceived / estimatedPages;
			// Don't let the progress go backwards
			if (progress > lastProgress)
				lastProgress = progress;
			return lastProgress;
		}
	}

	
	//--------------------------------------------------------------------------
	// DocumentTypeDelegate protocol
	
	public void documentReset(Document document) {
		// Clearing lastProgress too lets the never-lower rule start again from zero.
		pageCount = 0;
		manifestCount = 0;
		assetCount = 0;
		manifestsReceived = 0;
		totalReceived = 0;
		lastProgress = 0.0f;
	}

	public boolean documentDidFinishDownloadingSourceURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		// Download all items listed in an HTML manifest
		pageCount = downloadAssetsForManifestURL(srcUrl, document);
		return true;
	}
	
	public boolean documentDidFinishDownloadingAssetURL(Document document, URL srcUrl, URLResponse response, Dictionary userInfo) {
		String ext = URLUtils.URLPathExtension(srcUrl);
		String type = response.MIMEType();
		
		// The MIME type takes precedence; extensions are consulted only when the type names
		// neither kind.
		boolean isManifest = (type != null && type.equals("text/cache-manifest"));
		boolean isHTML = (type != null && (type.equals("text/html") || type.equals("application/xhtml+xml")));
		
		if (!isManifest && !isHTML) {				
			isManifest = ext.equals("manifest");
			isHTML = ext.equals("html") || ext.equals("htm") || ext.equals("xhtml");
		}
		
		if (isManifest) {
			// The manifest's entries add to assetCount, and counting it as received feeds the
			// assets-per-page estimate.
			assetCount += downloadAssetsForManifestURL(srcUrl, document);
			manifestsReceived++;
			
		} else if (isHTML) {
			byte[] html = document.cache().dataForURL(srcUrl);
			URL manifestUrl = manifestURLFromHTML(html, srcUrl);
			// manifestCount rises only when downloadURL accepts the manifest URL.
			if (manifestUrl != null && document.downloadURL(manifestUrl))
				manifestCount++;
		}
		
		// A 304 means the content is unchanged, so no page update notification is sent.
		if (response.statusCode() != 304)
			document.sendPageUpdateNotificationForURL(srcUrl);
		
		// This must come before the progress calculation, which treats totalReceived as including
		// this asset.
		totalReceived += 1;

		// The number of assets still downloading drives the estimate while no pages are known.
		float progress = calculateProgressWithAssetsRemaining(document.numberOfDownloadingAssets());
		document.setDownloadProgress(progress);
		
		return true;
	}
	
    public DocumentDataSource dataSourceForDocument(Document document) {
        URL cacheUrl = document.cache().cacheURLForURL(document.sourceURL());
        // The data source reads the cached copy of the source manifest, not the network.
        HTMLManifest manifest = (HTMLManifest) new HTMLManifest().initWithContentsOfURL(cacheUrl);
        return (DocumentDataSource) new HTMLManifestDataSource().initWithManifest(manifest);
    }
	
	public void documentDidReceivePartOfURL(Document document, final URL url, final Dictionary userInfo, float fraction) {}
	
	//----------------------------------------------------------------------
	// Data members
	
	protected int pageCount;
	/**
	 * manifestCount counts manifest URLs found in HTML pages and accepted for download; assetCount
	 * totals the entries those manifests queued.
	 */
	protected int manifestCount;
	protected int assetCount;
	
	/**
	 * manifestsReceived counts parsed manifest assets, totalReceived counts every finished asset,
	 * and lastProgress holds the highest page-based ratio reported so far.
	 */
	protected int manifestsReceived;
	protected int totalReceived;
	protected float lastProgress;
}
