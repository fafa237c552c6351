/*
 * Declares how a document's pages are mapped onto panes for each orientation: pane counts,
 * conversion between pages and panes, and placing web views. It also covers taking and fetching
 * per-page snapshot bitmaps, resetting pages, and saving and restoring a reading position.
 * Implementations read pages from a data source and images from an image store, which are both
 * supplied through setters.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;

/*
 * Document Pane Management
 */

public interface DocumentPaneManagement {
    
    Object init();
    
    Object initWithPath(String documentPath); 
    
	// page image storage
    void setImageStore(DocumentImageStore imageStore);
    DocumentImageStore imageStore();
	
    // data source
    void setDataSource(DocumentDataSource dataSource);
    DocumentDataSource dataSource();
    
    // layout
	int numberOfPanesInOrientation(int orientation);
	/**
	 * Pane and page numbers need not be equal, so callers convert with these two methods rather
	 * than assuming they are the same.
	 */
	int pageForPaneNumber(int pane, int orientation);
	int paneForPageNumber(int page, int orientation);
    boolean canScrollPageNumber(int page, int orientation);
	boolean layoutWebView(WebView webView, Size size, int orientation);
	void displayWebView(WebView webView, int paneNumber, Size size, int orientation);

    // page image snapshots
	boolean canTakeForegroundSnapshots();
	/**
	 * Results come back through the progress and completion callbacks rather than a return value,
	 * so the work can finish later.
	 */
	void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion);
    boolean hasSnapshotsForPageNumber(int pageNumber, int orientation);
    Bitmap snapshotForPaneNumber(int pane, int orientation, int desiredSize);

    void resetPageNumber(int pageNumber);
	void resetAllPages();
	
	// navigation support
	int paneFromFragment(String fragment, WebView webView, Size size, int orientation);
	
    // restoring locations of pages when the document panes change
	float fractionalPageFromPane(float pane, int orientation);
	/**
	 * Returns a token for a pane that paneFromPersistentState turns back into a pane number for
	 * the same orientation.
	 */
	Object persistentStateForPaneNumber(int pane, int orientation);
	int paneFromPersistentState(Object state, int orientation);

	// layout of panes
	int offsetForPaneNumber(int pane, int orientation);
	int widthForPageNumber(int pageNumber, int orientation);
	boolean isVerticalLayout();
}
