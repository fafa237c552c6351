/*
 * Shows a paged document by keeping a single WebView and moving it to the pane the user pages to.
 * setPaneNumber is the central step: it maps the pane to a page, reloads only when the page
 * differs, and scrolls there. webViewDidFinishLoad then has the pane manager lay out and place the
 * page, widens the content if the pane count changed, and starts snapshots. The navigator and
 * in-page links both reach pages through setPageNumber.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SnapshotCompletionCallback;
import com.altero.pugpig.panemanagement.SnapshotProgressCallback;
import com.altero.pugpig.util.DataUtils;

import java.net.URL;
import java.nio.charset.Charset;

/**
 * The reader: a paging scroll view with the panes of a data source side by side, one view wide
 * each. The page on show is loaded into the one WebView the control keeps, whose tag holds its
 * page number; the pane manager lays it out, places it at the pane on show and takes its
 * snapshots into its image store. A navigator is told the page count and page, and a page picked
 * on it is shown.
 * <p>
 * Events: DataSourceWillLoadForeground and DataSourceDidLoadForeground around a new data source,
 * ValueChanged when another page is shown, ContentLayoutChanged when the pane manager measured
 * the page, ContentSizeChanged when that changed the pane count, ContentLoadFinished once the
 * loaded page is placed, and ContentSnapshotFinished when its snapshots are done or skipped.
 */
public class PagedDocControl extends ScrollView implements ScrollViewDelegate, WebViewDelegate, Control {

	protected DocumentDataSource dataSource;
	protected DocumentPaneManagement paneManager;
	protected PagedDocControlNavigator navigator;
	protected WebView webView;
	/**
	 * The pane last asked for; it sets the web view's frame and the scroll offset, and is compared
	 * with the pane that paging stops on.
	 */
	protected int paneNumber;
	/**
	 * Starts at 0 by 0 so that the first layout at a real size counts as a change.
	 */
	protected Size lastLayoutSize;

	public PagedDocControl(Context context) {
		super(context);
		initControl();
	}

	public PagedDocControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		initControl();
	}

	public PagedDocControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}

	/**
	 * Must be set, with its image store, before the data source.
	 */
	public void setPaneManager(DocumentPaneManagement newPaneManager) {
		paneManager = newPaneManager;
	}

	/**
	 * Hands the data source to the pane manager and shows its first page.
	 */
	public void setDataSource(DocumentDataSource newDataSource) {
		sendActionsForControlEvents(ControlEvents.DataSourceWillLoadForeground);
		dataSource = newDataSource;
		// paneManager must be set before this; the content size and the first pane come from it.
		paneManager.setDataSource(dataSource);
		layoutContent();
		// The navigator may get the old page here; setPaneNumber(0) below moves it to the new
		// first page whenever the document has panes.
		updateNavigator();
		if (webView != null) {
			// the page on show is from the old data source
			webView.setTag(-1);
		}
		// With the tag at -1, any real page differs from pageNumber, so the first page is loaded
		// even if the old source also showed page 0.
		setPaneNumber(0);
		sendActionsForControlEvents(ControlEvents.DataSourceDidLoadForeground);
	}

	public void setNavigator(PagedDocControlNavigator newNavigator) {
		navigator = newNavigator;
		// The action string names the navigatorValueChanged method below, so the two must change
		// together.
		navigator.addActionForControlEvents(this, "navigatorValueChanged", ControlEvents.ValueChanged);
		updateNavigator();
	}

	/**
	 * A page outside the document is ignored.
	 */
	public void setPageNumber(int page) {
		if (page < 0 || page >= dataSource.numberOfPages())
			return;
		setPaneNumber(paneManager.paneForPageNumber(page, orientation()));
	}

	/**
	 * The page on show, or -1 before there is one.
	 */
	public int pageNumber() {
		return (webView != null ? ((Number)webView.getTag()).intValue() : -1);
	}

	/**
	 * Shows the pane, loading its page into the web view unless that page is already there. A
	 * pane outside the document is ignored.
	 */
	public void setPaneNumber(int pane) {
		// Pane counts depend on orientation, so a pane that is valid in one orientation can be
		// ignored in the other.
		if (pane < 0 || pane >= paneManager.numberOfPanesInOrientation(orientation()))
			return;
		// Assigned before loadPageNumber, which places the web view's frame at this pane.
		paneNumber = pane;
		int page = paneManager.pageForPaneNumber(pane, orientation());
		if (page != pageNumber()) {
			loadPageNumber(page);
			if (navigator != null) {
				navigator.setPageNumber(page);
			}
			sendActionsForControlEvents(ControlEvents.ValueChanged);
		}
		else {
			// Another pane of the loaded page: the pane manager only moves that page to the pane,
			// with no reload and no ValueChanged.
			paneManager.displayWebView(webView, paneNumber, pageSize(), orientation());
		}
		// The offset is the pane times the view width; pane 3 in a 768-pixel-wide view scrolls to
		// x 2304.
		setContentOffset(new Point(paneNumber * getWidth(), 0), false);
	}

	public WebView webView() {
		return webView;
	}

	/**
	 * Runs the script in the page on show and returns its result. This waits for the page to
	 * answer.
	 */
	public String stringByEvaluatingScript(String script) {
		return (webView != null ? webView.stringByEvaluatingJavaScriptFromString(script) : null);
	}

	//
	// private
	//

	private void initControl() {
		lastLayoutSize = new Size(0, 0);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setPagingEnabled(true);
		setScrollDelegate(this);
	}

	/**
	 * 1 is landscape and 2 portrait, as the pane managers count.
	 */
	private int orientation() {
		return (Application.orientation() == Configuration.ORIENTATION_LANDSCAPE ? 1 : 2);
	}

	private Size pageSize() {
		return new Size(getWidth(), getHeight());
	}

	private void layoutContent() {
		Size size = pageSize();
		// 12 panes in a 1024-pixel-wide view give a content width of 12288, one view high.
		setContentSize(new Size(paneManager.numberOfPanesInOrientation(orientation()) * size.width, size.height));
	}

	private void updateNavigator() {
		if (navigator != null && dataSource != null) {
			navigator.setDataSource(paneManager.imageStore());
			navigator.setPageOrientation(orientation());
			navigator.setNumberOfPages(dataSource.numberOfPages());
			navigator.setPageNumber(Math.max(pageNumber(), 0));
		}
	}

	private void navigatorValueChanged() {
		setPageNumber(navigator.pageNumber());
	}

	private void loadPageNumber(int page) {
		Rect frame = new Rect(paneNumber * getWidth(), 0, getWidth(), getHeight());
		if (webView == null) {
			// Created on the first load only; later pages reuse it.
			webView = new WebView(getContext()).initWithFrame(frame);
			webView.setDelegate(this);
			addView(webView);
		}
		else {
			webView.stopLoading();
			ViewUtils.setViewFrame(webView, frame);
		}
		// Tagged before loading, so webViewDidFinishLoad and pageNumber read the page being
		// loaded.
		webView.setTag(page);
		URL url = dataSource.urlForPageNumber(page);
		// The page is read here, on the calling thread, before anything is handed to the web view;
		// a page that cannot be read is passed as null.
		byte[] html = DataUtils.dataWithContentsOfURL(url);
		webView.loadHTMLString(html != null ? new String(html, Charset.forName("UTF-8")) : null, url);
	}

	//
	// WebViewDelegate
	//

	/**
	 * A link to a page of the data source shows that page; any other link opens in the browser.
	 */
	public boolean webViewShouldStartLoadWithRequest(WebView view, URLRequest request, int navigationType) {
		// Returning false on every path keeps the web view from navigating by itself; a data
		// source page is shown here, and any other URL goes to Application.openURL.
		int page = dataSource.pageNumberForURL(request.URL());
		if (page != -1) {
			setPageNumber(page);
		}
		else {
			Application.openURL(request.URL());
		}
		return false;
	}

	public void webViewDidFinishLoad(WebView view) {
		// Final so that the snapshot progress callback names the page that was loaded, even if
		// another page is shown by then.
		final int page = ((Number)view.getTag()).intValue();
		final int orientation = orientation();
		int panes = paneManager.numberOfPanesInOrientation(orientation);
		if (paneManager.layoutWebView(view, pageSize(), orientation)) {
			sendActionsForControlEvents(ControlEvents.ContentLayoutChanged);
		}
		if (paneManager.numberOfPanesInOrientation(orientation) != panes) {
			layoutContent();
			sendActionsForControlEvents(ControlEvents.ContentSizeChanged);
		}
		// Placed at the current paneNumber, which may have moved while the page loaded.
		paneManager.displayWebView(view, paneNumber, pageSize(), orientation);
		sendActionsForControlEvents(ControlEvents.ContentLoadFinished);

		SnapshotCompletionCallback completion = new SnapshotCompletionCallback() {
			public void run(WebView snapshotView) {
				sendActionsForControlEvents(ControlEvents.ContentSnapshotFinished);
			}
		};
		// Without foreground snapshots the completion runs at once, so ContentSnapshotFinished is
		// still sent, right after ContentLoadFinished.
		if (!paneManager.canTakeForegroundSnapshots()) {
			completion.run(view);
			return;
		}
		paneManager.takeSnapshotsForWebView(view, pageSize(), orientation, new SnapshotProgressCallback() {
			public void run(int offset, boolean done) {
				if (done && navigator != null) {
					navigator.newImageForPageNumber(page, orientation);
				}
			}
		}, completion);
	}

	/**
	 * A failed load is ignored here, and no event is sent for it.
	 */
	public void webViewDidFailLoadWithError(WebView view, Exception error) {}

	//
	// ScrollView
	//

	/**
	 * At a new size the page on show is loaded again, to be laid out for that size.
	 */
	@Override
	public void layoutSubviews() {
		super.layoutSubviews();
		if (!lastLayoutSize.equals(pageSize())) {
			lastLayoutSize = pageSize();
			if (webView != null) {
				layoutContent();
				// Pane counts change with size and orientation, so the pane is found again from
				// the page on show.
				paneNumber = paneManager.paneForPageNumber(pageNumber(), orientation());
				// Unlike in setPaneNumber, the same page is reloaded here, and no ValueChanged is
				// sent.
				loadPageNumber(pageNumber());
				setContentOffset(new Point(paneNumber * getWidth(), 0), false);
			}
		}
	}

	public void scrollViewDidScroll(ScrollView sender) {}

	public void scrollViewDidEndDragging(ScrollView sender, boolean decelerate) {}

	/**
	 * Paging has come to rest on a pane, which is shown.
	 */
	public void scrollViewDidEndDecelerating(ScrollView sender) {
		if (getWidth() > 0) {
			// An offset of 2304 in a 768-pixel-wide view gives pane 3.
			int pane = Math.round(contentOffset().x / getWidth());
			if (pane != paneNumber) {
				setPaneNumber(pane);
			}
		}
	}

	//
	// Control
	//

	private Control.EventManager em = new Control.EventManager(this);

	public void addActionForControlEvents(Object target, String action, int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
	}

	public void removeActionForControlEvents(Object target, String action, int controlEvents) {
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents, this);
	}
}
