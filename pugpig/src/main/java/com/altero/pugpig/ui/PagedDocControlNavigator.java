/*
 * Declares the two-way contract between a paged reader and a page-picking control. The reader
 * pushes the page count, the current page, the orientation and an image source into the control
 * and passes on image-store updates, while the user's picks flow back as control events.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.imagestore.DocumentImageStore;

/**
 * A control that shows a reader's pages and lets the user pick one, such as
 * PagedDocThumbnailControl. The reader tells it the page count, the page on show and where page
 * images are, and hears ValueChanged when a page is picked.
 */
public interface PagedDocControlNavigator extends Control {
	public void setNumberOfPages(int numberOfPages);
	public void setPageNumber(int pageNumber);
	public int pageNumber();
	/**
	 * 2 is portrait, any other value landscape.
	 */
	public void setPageOrientation(int pageOrientation);
	public void setDataSource(DocumentImageStore dataSource);
	/**
	 * Called when the image store has a new image of the page.
	 */
	public void newImageForPageNumber(int page, int orientation);
	public void sendActionsForControlEvent(int controlEvents, Object sender);
}
