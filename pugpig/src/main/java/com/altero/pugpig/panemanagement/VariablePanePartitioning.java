package com.altero.pugpig.panemanagement;

import android.content.res.Configuration;
import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Point;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.ViewUtils;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.ArrayUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The VariablePanePartitioning class implements the DocumentPaneManagement
 * interface to enable support for pages of variable width.
 */
public class VariablePanePartitioning implements DocumentPaneManagement {

  protected DocumentImageStore    imageStore;
  protected DocumentDataSource    dataSource;
  protected int                   numberOfPages;
  protected String                cachePath;
  protected DocumentPageReference portraitPages[];
  protected DocumentPageReference landscapePages[];
  protected DocumentPaneReference portraitPanes[];
  protected DocumentPaneReference landscapePanes[];
  protected int                   portraitPaneCount;
  protected int                   landscapePaneCount;
  protected float                 snapshotDelayTime;

  /**
   * The init method initialises a freshly allocated VariablePanePartitioning instance.
   */
  public Object init() {
    return this;
  }

  /**
   * The initWithPath method initialises a freshly allocated VariablePanePartitioning
   * instance at a path.
   * @param path The path at which this object should operate.
   */
  public Object initWithPath(String path) {
    Object self = this;

    if (self != null) {
      // A relative name becomes a "pagewidths-" file in the caches directory. An absolute path is
      // used as is. The path must not be null.
      if (!path.startsWith("/")) {
        setCachePath(StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(),
                                                                String.format("pagewidths-%s", path)));
      }
      else {
        setCachePath(path);
      }
    }

    return self;
  }

  /**
   * The setImageStore method sets the backing image store.
   * @param newImageStore The new image store.
   */
  public void setImageStore(DocumentImageStore newImageStore) {
    imageStore = newImageStore;
  }

  /**
   * The imageStore method returns the current image store.
   * @return The current image store.
   */
  public DocumentImageStore imageStore() {
    return imageStore;
  }

  /**
   * The setDataSource method sets the data source for this object.
   * @param newDataSource The new data source.
   */
  public void setDataSource(DocumentDataSource newDataSource) {
    if (dataSource != newDataSource) {
      dataSource = newDataSource;
      // numberOfPages must be set before the reset, because createPages and the cache size check
      // both read it. Setting the same source again does nothing.
      setNumberOfPages(dataSource.numberOfPages());
      resetAllWidthsAndReload(true);
    }
  }

  /**
   * The dataSource method returns the current data source.
   * @return The current data source.
   */
  public DocumentDataSource dataSource() {
    return dataSource;
  }

  /** The setNumberOfPages method sets the number of pages in the document. */
  private void setNumberOfPages(int newNumberOfPages) {
    numberOfPages = newNumberOfPages;
  }

  /**
   * The numberOfPages method returns the number of pages in the document.
   * @return The number of pages in the document.
   */
  private int numberOfPages() {
    return numberOfPages;
  }

  /** The setCachePath method sets the cache path for width data. */
  private void setCachePath(String newCachePath) {
    cachePath = newCachePath;
  }

  /**
   * The cachePath method returns the cache path for width data.
   * @return The cache path for width data.
   */
  private String cachePath() {
    return cachePath;
  }

  /**
   * The setPortraitPages method sets a new array of information for portrait pages.
   * @param newPortraitPages The new array of information for portrait pages.
   */
  private void setPortraitPages(DocumentPageReference newPortraitPages[]) {
    portraitPages = newPortraitPages;
  }

  /**
   * The portraitPages method returns the array of information for portrait pages.
   * @return The array of information for portrait pages.
   */
  private DocumentPageReference[] portraitPages() {
    return portraitPages;
  }

  /**
   * The setLandscapePages method sets a new array of information for landscape pages.
   * @param newLandscapePages The new array of information for landscape pages.
   */
  private void setLandscapePages(DocumentPageReference newLandscapePages[]) {
    landscapePages = newLandscapePages;
  }

  /**
   * The landscapePages method returns the array of information for landscape pages.
   * @return The array of information for landscape pages.
   */
  private DocumentPageReference[] landscapePages() {
    return landscapePages;
  }

  /**
   * The setPortraitPanes method sets a new array of references for portrait panes.
   * @param newPortraitPanes The new array of references for portrait panes.
   */
  private void setPortraitPanes(DocumentPaneReference newPortraitPanes[]) {
    portraitPanes = newPortraitPanes;
  }

  /**
   * The portraitPanes method returns the array of references for portrait panes.
   * @return The array of references for portrait panes.
   */
  private DocumentPaneReference[] portraitPanes() {
    return portraitPanes;
  }

  /**
   * The setLandscapePanes method sets a new array of references for landscape panes.
   * @param newLandscapePanes The new array of references for landscape panes.
   */
  private void setLandscapePanes(DocumentPaneReference newLandscapePanes[]) {
    landscapePanes = newLandscapePanes;
  }

  /**
   * The landscapePanes method returns the array of references for landscape panes.
   * @return The array of references for landscape panes.
   */
  private DocumentPaneReference[] landscapePanes() {
    return landscapePanes;
  }

  /**
   * The setPortraitPaneCount method sets a new count for the number of portrait panes.
   * @param newPortraitPaneCount The new count for the number of portrait panes.
   */
  private void setPortraitPaneCount(int newPortraitPaneCount) {
    portraitPaneCount = newPortraitPaneCount;
  }

  /**
   * The portraitPaneCount method returns the count of the number of portrait panes.
   * @return The count of the number of portrait panes.
   */
  private int portraitPaneCount() {
    return portraitPaneCount;
  }

  /**
   * The setLandscapePaneCount method sets a new count for the number of landscape panes.
   * @param newLandscapePaneCount The new count for the number of landscape panes.
   */
  private void setLandscapePaneCount(int newLandscapePaneCount) {
    landscapePaneCount = newLandscapePaneCount;
  }

  /**
   * The landscapePaneCount method returns the count of the number of landscape panes.
   * @return The count of the number of landscape panes.
   */
  private int landscapePaneCount() {
    return landscapePaneCount;
  }

  /** The setSnapshotDelayTime method sets a new snapshot capture delay time. */
  private void setSnapshotDelayTime(float newSnapshotDelayTime) {
    snapshotDelayTime = newSnapshotDelayTime;
  }

  /**
   * The snapshotDelayTime method returns the current snapshot capture delay time.
   * @return The snapshot capture delay time.
   */
  private float snapshotDelayTime() {
    return snapshotDelayTime;
  }

  /**
   * The numberOfPanesInOrientation method is the getter method for the number of
   * panes in the document for the given orientation.
   */
  public int numberOfPanesInOrientation(int orientation) {
    // Return the number of panes (orientation 2 is portrait).
    if (orientation == 2) {
      // Any value other than 2 is treated as landscape.
      return portraitPaneCount;
    }
    else {
      return landscapePaneCount;
    }
  }

  /**
   * The pageForPaneNumber method returns the page number of the page for a pane
   * number in the given orientation.
   */
  public int pageForPaneNumber(int pane, int orientation) {
    // Return the page number.
    if (orientation == 2) {
      // pane must lie within 0 to the pane count minus one for this orientation, or the array
      // lookup throws.
      return portraitPanes[pane].page;
    }
    else {
      return landscapePanes[pane].page;
    }
  }

  /**
   * The paneForPageNumber method returns the pane number of the first pane for a
   * page number in the given orientation.
   */
  public int paneForPageNumber(int page, int orientation) {
    // Return the pane number.
    if (orientation == 2) {
      // page must lie within 0 to numberOfPages minus one.
      return portraitPages[page].pane;
    }
    else {
      return landscapePages[page].pane;
    }
  }

  /**
   * The canScrollPageNumber method tells whether a page number may be scrolled in
   * the given orientation.
   */
  public boolean canScrollPageNumber(int page, int orientation) {
    // Only single-pane pages may be scrolled.
    return widthForPageNumber(page, orientation) <= 1;
  }

  /**
   * The layoutWebView method lays out a web view for use with a given size. If the
   * content width has not been set for a valid page, it is measured and stored.
   * @param  webView        The web view.
   * @param  size           The size into which multi-panes must fit.
   * @param  orientation    The current orientation
   * @return                Flag indicating that the page width was measured.
   */
  public boolean layoutWebView(WebView webView, Size size, int orientation) {
    boolean needRetry = false;

    // The page number of a web view is stored in its tag property.
    int page = ((Number)webView.getTag()).intValue();

    // Ignore invalid pages.
    if (numberOfPages != 0 && page >= 0 && page < numberOfPages) {
      // A zero pane width would make the division below meaningless, so the measurement is
      // skipped. The else branch then sets a content width of 0.
      if (size.width != 0.0 && !isWidthSetForPageNumber(page, orientation)) {
        // Measuring at any width other than the pane width would give a wrong pane count. This
        // pass skips the measurement and reports that no width was measured.
        if (webView.getWidth() != size.width) {
          needRetry = false;
        }
        else {
          // Save the scroll position, and prevent effects of style.
          Point saveOffset = webView.contentOffset();
          // The old width div must go first. While it is present it keeps scrollWidth at least at
          // the previously forced width, so a page could never measure narrower.
          setContentWidth(-1, webView);

          // Get the scroll width, and round up to one or more screen multiples.
          int width = StringUtils.stringIntegerValue(webView.stringByEvaluatingJavaScriptFromString("document.body.scrollWidth"));
          // The measured width is scaled by the view scale before it is divided into panes. For
          // example, a scrollWidth of 2048 at scale 1.0 with a pane width of 1024 gives 2 panes.
          width = (int)Math.floor(width * webView.getScale());
          width = (int)Math.ceil(width / size.width);

          // Save the page width, and resize the view to fit the pages.
          setWidth(width, page, orientation);
          // A measured width of 0 leaves the page unset, because setWidth ignores an unchanged
          // value. The next layout pass then measures it again.
          setContentWidth((int)(width * size.width), webView);

          // Restore the scroll position.
          webView.setContentOffset(saveOffset);
          // True tells the caller that this page's width, and with it this orientation's pane
          // numbering, may have changed.
          needRetry = true;
        }
      }
      else {
        // If the width has been set, update the view to match.
        int width = widthForPageNumber(page, orientation);
        // An unset width counts as one pane here, so an unmeasured page gets exactly one pane of
        // content width.
        setContentWidth((int)(width * size.width), webView);
      }
    }

    return needRetry;
  }

  /**
   * The displayWebView method lays out a web view for use with a given pane number,
   * on the assumption that its width is already correctly set and the page to which
   * the view will be added is setup appropriately.
   * @param  webView       The web view.
   * @param  pane          The pane number.
   * @param  size          The size into which multi-panes must fit.
   * @param  orientation   The current orientation
   */
  public void displayWebView(WebView webView, int pane, Size size, int orientation) {
    int x, y;

    // isVerticalLayout always returns false here, so only the horizontal branch runs.
    if (isVerticalLayout()) {
      x = pageForPaneNumber(pane, orientation);
      y = offsetForPaneNumber(pane, orientation);
    }
    else {
      // The frame goes at pane × pane width, and the scroll below selects the pane within the
      // page. For a page on panes 4–6 shown as pane 5, the frame is at 5 × width and the scroll is
      // 1 × width.
      x = pane;
      y = 0;
    }

    // Position and scroll the view as needed.
    ViewUtils.setViewFrame(webView, new Rect(x * size.width,
                                             y * size.height,
                                             size.width,
                                             size.height));

    // Set the contentOffset for the correct pane.
    int offset = offsetForPaneNumber(pane, orientation);
    scrollToOffset(offset, webView, size, orientation);
  }

  /**
   * The canTakeForegroundSnapshots method tests whether the management class
   * supports the taking of snapshots in the foreground, i.e. using existing web
   * pages and screen space.
   * @return Flag indicating whether foreground snapshots are allowed.
   */
  public boolean canTakeForegroundSnapshots() {
    return false;
  }

  /**
   * The takeSnapshotsForWebView method starts the taking of snapshots if they are
   * not already in the image store.
   * @param webView            The web view.
   * @param size               The size into which multi-panes must fit.
   * @param orientation        The current orientation
   * @param progressCallback   A callback which receives progress messages.
   * @param completionCallback A callback which is invoked when finished.
   */
  public void takeSnapshotsForWebView(WebView webView,
                                      Size size,
                                      int orientation,
                                      SnapshotProgressCallback progressCallback,
                                      SnapshotCompletionCallback completionCallback) {
    boolean foundWork = false;

    // Get the page number for the web view.
    int page = ((Number)webView.getTag()).intValue();

    // Nothing to do if the page number is invalid, or the orientations do not
    // match (as the width of a rotating page may be temporarily wrong).
    if (page >= 0 && page < numberOfPages && interfaceOrientationMatchesOrientation(orientation)) {
      foundWork = scheduleSnapshotsForPageNumber(page,
                                                 webView,
                                                 size,
                                                 orientation,
                                                 progressCallback,
                                                 completionCallback);
    }

    if (!foundWork) {
      // When nothing was scheduled, the completion callback runs before this method returns.
      // Otherwise it runs later, at the end of the snapshot chain.
      completionCallback.run(webView);
    }
  }
  /**
   * The hasSnapshotsForPageNumber method tests whether page snapshots exist for a
   * page in a given orientation.
   * @param  page        The page number.
   * @param  orientation The current orientation.
   * @return             True if snapshots exist for all panes of the page.
   */
  public boolean hasSnapshotsForPageNumber(int page, int orientation) {
    // On the assumption that snapshots are taken sequentially for a page, assume
    // that if the last pane is in the image store then the page is complete.
    int width = widthForPageNumber(page, orientation);
    // A page with a width of 1 or unset checks the plain orientation variant, such as "2". A page
    // of width 3 in orientation 2 checks "2-2".
    String variant = variantFromOrientation(orientation, width - 1);

    return imageStore.hasImageForPageNumber(page, variant);
  }

  /**
   * The snapshotForPaneNumber method gets a snapshot for a pane number in a given
   * orientation from permanent storage.
   * @param  pane                 The pane number.
   * @param  orientation          The current orientation.
   * @param  options              The options passed to the image store.
   * @return                      The snapshot for the pane.
   */
  public Bitmap snapshotForPaneNumber(int pane, int orientation, int options) {
    // Get the page number, from which to work out the offset and variant.
    int page = pageForPaneNumber(pane, orientation);
    int offset = offsetForPaneNumber(pane, orientation);
    String variant = variantFromOrientation(orientation, offset);

    return imageStore.imageForPageNumber(page, variant, options);
  }

  /**
   * The resetPageNumber method resets the index information for a single page.
   * @param page The page number.
   */
  public void resetPageNumber(int page) {
    // Reset both orientations.
    setWidth(0, page, 1);
    setWidth(0, page, 2);
  }

  /**
   * The resetAllPages method clears information about all pages, including the
   * saved widths of the pages.
   */
  public void resetAllPages() {
    // The reset skips the reload and then saves. The cache file is therefore overwritten with
    // widths of 0, and every page is measured again.
    resetAllWidthsAndReload(false);
    saveWidthsToDiskCache();
  }

  /**
   * The paneFromFragment method determines the pane number for a fragment in the
   * document.
   * @param  fragment     The name of the fragment.
   * @param  webView      The web view to check for the fragment.
   * @param  size         The size into which multi-panes must fit.
   * @param  orientation  The target orientation.
   * @return              The pane number, or -1 if not determined.
   */
  public int paneFromFragment(String fragment, WebView webView, Size size, int orientation) {
    int page = ((Number)webView.getTag()).intValue();

    // Only measured pages are searched. For an unmeasured page the result is -1.
    if (page >= 0 && page < numberOfPages && isWidthSetForPageNumber(page, orientation)) {
      // Escape the fragment so it stays inside the JavaScript string literal.
      String safeFragment = fragment == null ? null : fragment.replace("\\", "\\\\")
                                                              .replace("'", "\\'")
                                                              .replace("\n", "\\n")
                                                              .replace("\r", "\\r");

      // Get the position of the element and divide by the screen width.
      String script = String.format("document.getElementById('%s').getBoundingClientRect().left", safeFragment);
      int offset = StringUtils.stringIntegerValue(webView.stringByEvaluatingJavaScriptFromString(script));
      // Dividing the element's left edge by the pane width gives its pane offset. For example,
      // 2100 / 1024 gives offset 2.
      offset = (int)Math.floor(offset / size.width);

      // If this is a valid offset then the page of the view should be combined
      // with this offset to locate the correct pane.
      if (offset >= 0 && offset < widthForPageNumber(page, orientation)) {
        return paneForPageNumber(page, orientation) + offset;
      }
    }

    // If we are still here then we do not know the fragment pane.
    return -1;
  }

  /**
   * The fractionalPageFromPane method converts a pane number to a fractional
   * page number.
   * @param  pane        The pane number, possibly fractional.
   * @param  orientation The orientation to convert.
   * @return             A fractional page number in the given orientation.
   */
  public float fractionalPageFromPane(float pane, int orientation) {
    // Negative pane values pass through unchanged.
    if (pane < 0.0f) {
      return pane;
    }
    else {
      // Get the pane information.
      int paneIntegral = (int)pane;
      int page, offset, width;

      if (orientation == 2) {
        page = portraitPanes[paneIntegral].page;
        offset = portraitPanes[paneIntegral].offset;
        width = Math.max(portraitPages[page].width, 1);
      }
      else {
        page = landscapePanes[paneIntegral].page;
        offset = landscapePanes[paneIntegral].offset;
        width = Math.max(landscapePages[page].width, 1);
      }

      // If this is the last pane then interpolate to the next page.
      if (offset == width - 1) {
        // Only the last pane of a page moves toward the next page. For a 2-pane page 3, pane value
        // 7.5 on its second pane gives 3.5, while the first pane always gives 3.
        return page + (pane - paneIntegral);
      }
      else {
        return page;
      }
    }
  }

  /**
   * The persistentStateForPaneNumber method returns a persistent state for a pane
   * in a given orientation.
   * @param  pane        The pane number.
   * @param  orientation The orientation to get the pane information.
   * @return             The persistent form of the state.
   */
  public Object persistentStateForPaneNumber(int pane, int orientation) {
    Object result = null;

    // With no pages there is no pane table to read, so null is returned.
    if (numberOfPages != 0) {
      // Get the page number, from which to work out the offset and width.
      int page = pageForPaneNumber(pane, orientation);
      int offset = offsetForPaneNumber(pane, orientation);
      int width = widthForPageNumber(page, orientation);

      // Save the state in a dictionary.
      Dictionary dictState = new Dictionary();
      // Page, offset and width are all kept so that paneFromPersistentState can rescale the offset
      // to a page width in another orientation.
      dictState.setInteger(page, "page");
      dictState.setInteger(offset, "offset");
      dictState.setInteger(width, "width");

      result = dictState;
    }

    return result;
  }

  /**
   * The paneFromPersistentState method returns a pane number for a persistent
   * state in a given orientation.
   * @param  state       The persistent state
   * @param  orientation The new orientation to consider.
   * @return             The pane number in that orientation.
   */
  public int paneFromPersistentState(Object state, int orientation) {
    // The state must be the Dictionary built by persistentStateForPaneNumber. Its page must lie
    // within the current document.
    Dictionary dictState = (Dictionary)state;

    // Load the data from the dictionary.
    int page = dictState.integerForKey("page");
    int offset = dictState.integerForKey("offset");
    int width = dictState.integerForKey("width");

    // Interpolate the pane offset if needed.
    if (width > 1) {
      // Only reached when width > 1, so the divisor is never 0.
      float fraction = (float)offset / (width - 1);
      int currentWidth = widthForPageNumber(page, orientation);
      // This maps the pane at the same relative position, rounded to the nearest pane. Offset 1 of
      // width 3 gives a fraction of 0.5, which on a page now 5 wide gives offset floor(0.5 × 4 +
      // 0.5) = 2. Offset 2 of 3 gives 4.
      offset = (int)Math.floor((fraction * (currentWidth - 1)) + 0.5f);
    }
    else {
      // A single-pane or unset page maps to the first pane of the page in the new orientation.
      offset = 0;
    }

    return paneForPageNumber(page, orientation) + offset;
  }

  /**
   * The offsetForPaneNumber method gets the page offset for a pane number on this
   * partitioning. Panes on a page are numbered in order starting with 0.
   */
  public int offsetForPaneNumber(int pane, int orientation) {
    // Return the pane offset.
    if (orientation == 2) {
      return portraitPanes[pane].offset;
    }
    else {
      return landscapePanes[pane].offset;
    }
  }

  /**
   * The widthForPageNumber method gets the total width of a page in regular panes.
   */
  public int widthForPageNumber(int page, int orientation) {
    // Return the width.
    if (orientation == 2) {
      // An unset width (0) is reported as one pane.
      return Math.max(portraitPages[page].width, 1);
    }
    else {
      return Math.max(landscapePages[page].width, 1);
    }
  }

  /**
   * The isVerticalLayout method tests whether the management class implements a
   * vertical layout instead of the default horizontal one.
   * @return Flag indicating whether the class displays vertically.
   */
  public boolean isVerticalLayout() {
    return false;
  }
  /**
   * The isWidthSetForPageNumber method determines whether the width of a page has
   * been set for an orientation, which on this partitioning means that the width
   * is greater than zero.
   */
  public boolean isWidthSetForPageNumber(int page, int orientation) {
    // Check the width flag.
    if (orientation == 2) {
      // A width of 0 means the page has not been measured for this orientation.
      return portraitPages[page].width > 0;
    }
    else {
      return landscapePages[page].width > 0;
    }
  }

  /**
   * The setWidth method is the setter method for the total width of a page.
   */
  public void setWidth(int panes, int page, int orientation) {
    // Any orientation other than 2 updates the landscape tables.
    DocumentPageReference[] pages = (orientation == 2) ? portraitPages : landscapePages;

    // If the width of the page has changed then note this in the page refs and
    // refresh the pane refs for the orientation and the cache.
    if (pages[page].width != panes) {
      pages[page].width = panes;
      // Every change rewrites the whole cache file. resetPageNumber can therefore write it twice.
      saveWidthsToDiskCache();

      if (orientation == 2) {
        if (portraitPanes != null) {
          portraitPanes = null;
        }

        // Rebuilding renumbers every pane after this page in this orientation, so pane numbers
        // held for later pages may now point elsewhere. The other orientation's tables are left
        // unchanged.
        portraitPaneCount = countPanesForPages(pages);
        portraitPanes = createPanesFromPages(pages, portraitPaneCount);
      }
      else {
        if (landscapePanes != null) {
          landscapePanes = null;
        }

        landscapePaneCount = countPanesForPages(pages);
        landscapePanes = createPanesFromPages(pages, landscapePaneCount);
      }
    }
  }

  /**
   * The createPages method creates and initialises the array which holds page
   * information. Each page is on one pane and has no width information.
   * @return The new array of pages.
   */
  private DocumentPageReference[] createPages() {
    // Space out the pages - initially one each.
    DocumentPageReference pages[] = (DocumentPageReference[])ArrayUtils.newInstance(DocumentPageReference.class,
                                                                                     numberOfPages);

    // With every width unset, page i sits on pane i. This is what createPanesFromPages would
    // compute for the same table.
    for (int i = 0; i < numberOfPages; i += 1) {
      pages[i].pane = i;
      pages[i].width = 0;
    }

    return pages;
  }

  /**
   * The countPanesForPages method counts the number of panes in a set of pages.
   * @param  pages  The pages to count.
   * @return        The count of panes.
   */
  private int countPanesForPages(DocumentPageReference pages[]) {
    int paneCount = 0;

    // Count the total pane width.
    for (int i = 0; i < numberOfPages; i += 1) {
      // An unset width (0) counts as one pane. Widths [0, 3, 1] give 5 panes.
      int width = Math.max(pages[i].width, 1);
      paneCount += width;
    }

    return paneCount;
  }

  /**
   * The createPanesFromPages method creates the array of pane references for a
   * given set of pages.
   * @param  pages         The pages to count.
   * @param  paneCount     The number of panes.
   * @return               The new array of panes.
   */
  private DocumentPaneReference[] createPanesFromPages(DocumentPageReference pages[],
                                                       int                   paneCount) {
    // Create and set up the pane reference array. Also update the page references
    // to point to the first pane corresponding to their page.
    DocumentPaneReference panes[] = (DocumentPaneReference[])ArrayUtils.newInstance(DocumentPaneReference.class,
                                                                                    paneCount);
    int pane = 0;

    // Assign each pane its page and offset.
    for (int page = 0; page < numberOfPages; page += 1) {
      // This also rewrites each page's first-pane index, so the page table and the pane table
      // always agree after a rebuild.
      pages[page].pane = pane;
      int width = Math.max(pages[page].width, 1);

      // With widths [0, 3, 1], pages start at panes 0, 1 and 4. The panes are (page, offset) =
      // (0,0), (1,0), (1,1), (1,2) and (2,0).
      for (int offset = 0; offset < width; offset += 1) {
        panes[pane].page = page;
        panes[pane].offset = offset;
        pane += 1;
      }
    }

    return panes;
  }

  /**
   * The resetAllWidthsAndReload method clears information about all pages. If
   * required the saved widths of the pages are reloaded.
   */
  private void resetAllWidthsAndReload(boolean reload) {
    // Drop the existing page arrays before creating new ones.
    portraitPages = null;
    landscapePages = null;

    // Order matters here. The pages are created for the current numberOfPages, then the cached
    // widths are loaded, and only then are counts and panes derived. Deriving before loading would
    // give one pane per page.
    setPortraitPages(createPages());
    setLandscapePages(createPages());

    if (reload) {
      // Cached widths are applied only when the file holds exactly two ints per page.
      loadWidthsFromDiskCache();
    }

    portraitPanes = null;
    landscapePanes = null;

    setPortraitPaneCount(countPanesForPages(portraitPages));
    setLandscapePaneCount(countPanesForPages(landscapePages));

    setPortraitPanes(createPanesFromPages(portraitPages, portraitPaneCount));
    setLandscapePanes(createPanesFromPages(landscapePages, landscapePaneCount));
  }

  /**
   * The saveWidthsToDiskCache method saves page width arrays to the on-disk
   * cache.
   */
  private void saveWidthsToDiskCache() {
    // With no cache path, as after init(), widths are kept only in memory.
    if (cachePath == null) {
      return;
    }

    // Copy the pane widths into a local array.
    int widths[] = new int[numberOfPages * 2];

    for (int i = 0; i < numberOfPages; i += 1) {
      widths[i] = portraitPages[i].width;
    }

    for (int i = 0; i < numberOfPages; i += 1) {
      widths[numberOfPages + i] = landscapePages[i].width;
    }

    // Convert the array to a data object and save it to the cache file.
    byte data[] = DataUtils.dataWithBytes(widths,numberOfPages * 2 * 4);
    DataUtils.writeToFile(data, cachePath);
  }

  /**
   * The loadWidthsFromDiskCache method restores page width arrays from the on-disk
   * cache.
   */
  private void loadWidthsFromDiskCache() {
    if (cachePath == null) {
      return;
    }

    // Read the data from the file.
    byte data[] = DataUtils.dataWithContentsOfFile(cachePath);

    // Nothing to do if the file is not present.
    if (data == null) {
      return;
    }

    // Check that the number of pages is as expected.
    int widthCount = data.length / 2 / 4;

    // For example, 80 bytes means 10 pages. A file for any other page count is ignored, and all
    // widths stay unset.
    if (widthCount != numberOfPages) {
      return;
    }

    // Copy the data into the width arrays.
    int widths[] = DataUtils.intArrayFromData(data);

    for (int i = 0; i < numberOfPages; i += 1) {
      portraitPages[i].width = widths[i];
    }

    for (int i = 0; i < numberOfPages; i += 1) {
      landscapePages[i].width = widths[numberOfPages + i];
    }
  }

  /**
   * The variantFromOrientation method constructs a variant string from the provided
   * orientation and offset.
   * @param  orientation The orientation.
   * @param  offset      The offset.
   * @return             The variant string.
   */
  private String variantFromOrientation(int orientation, int offset) {
    // A zero offset uses the orientation alone as the variant.
    if (offset != 0) {
      // For example, orientation 1 with offset 2 gives "1-2", and offset 0 gives "1". A
      // single-pane page is therefore stored under the orientation alone.
      return String.format("%d-%d", orientation, offset);
    }
    else {
      return String.format("%d", orientation);
    }
  }

  /**
   * The scheduleSnapshotsForPageNumber method schedules invocation of the method
   * to take a snapshot at the next pane of the page that needs it.
   * @param  page                The page number to capture.
   * @param  webView             The web view to snapshot.
   * @param  size                The screen size.
   * @param  orientation         The orientation.
   * @param  progressCallback    A callback to receive progress messages.
   * @param  completionCallback  A callback to receive when all snapshots have been taken.
   * @return                     Flag indicating that an operation has been scheduled.
   */
  private boolean scheduleSnapshotsForPageNumber(int                      page,
                                                 WebView                  webView,
                                                 Size                     size,
                                                 int                      orientation,
                                                 SnapshotProgressCallback progressCallback,
                                                 SnapshotCompletionCallback completionCallback) {
    // Get the number of snapshots to take.
    int width = widthForPageNumber(page, orientation);

    // This stops at the first pane missing from the image store, so panes are captured left to
    // right. That order is what lets hasSnapshotsForPageNumber treat the last pane as proof that
    // the whole page is done.
    for (int offset = 0; offset < width; offset += 1) {
      String variant = variantFromOrientation(orientation, offset);

      if (!imageStore.hasImageForPageNumber(page, variant)) {
        // There is still work to do. Send a progress callback message and
        // schedule the snapshot take method.
        progressCallback.run(offset, false);

        // The order here (view, size, orientation, page, offset, progress, completion) must match
        // the indexes takeSnapshotWithParms reads back.
        ArrayList parms = new ArrayList<Object>(Arrays.asList(webView,
                                                              size,
                                                              new Integer(orientation),
                                                              new Integer(page),
                                                              new Integer(offset),
                                                              progressCallback,
                                                              completionCallback));
        // The method to run is named by a string, so this string must stay in step with
        // takeSnapshotWithParms. Only one snapshot is scheduled per call, and each finished
        // snapshot schedules the next.
        Dispatch.performSelectorAfterDelay(this,
                                           "takeSnapshotWithParms",
                                           parms,
                                           snapshotDelayTime);
        // Return flag indicating some work.
        return true;
      }
    }

    // If we are still here then no work was scheduled.
    return false;
  }

  /**
   * The takeSnapshotWithParms method takes a snapshot.
   * @param parms The array of parameters to the method.
   */
  private void takeSnapshotWithParms(ArrayList parms) {
    // Extract the parameters to local variables.
    WebView webView                             = (WebView)parms.get(0);
    Size size                                   = (Size)parms.get(1);
    int orientation                             = ((Number)parms.get(2)).intValue();
    int page                                    = ((Number)parms.get(3)).intValue();
    int offset                                  = ((Number)parms.get(4)).intValue();
    SnapshotProgressCallback progressCallback   = (SnapshotProgressCallback)parms.get(5);
    SnapshotCompletionCallback completionCallback = (SnapshotCompletionCallback)parms.get(6);

    // Only take the snapshot if the view still shows the page in a matching orientation.
    if (((Number)webView.getTag()).intValue() != page || !interfaceOrientationMatchesOrientation(orientation)) {
      // Nothing to do.
    }
    else {
      // Save the scroll position to restore afterwards.
      Point saveOffset = webView.contentOffset();

      // Scroll to the correct pane.
      scrollToOffset(offset, webView, size, orientation);

      // Take a snapshot and restore the scroll position.
      Bitmap shot = webView.getImageFromViewInRect(new Rect(offset * size.width, 0, size.width, size.height));
      // Restoring right after the capture keeps the user's scroll position. The captured rectangle
      // starts at offset × pane width.
      webView.setContentOffset(saveOffset);

      // Save the snapshot and invoke the progress callback.
      String variant = variantFromOrientation(orientation, offset);
      imageStore.saveImage(shot, page, variant);

      progressCallback.run(offset, true);

      // Schedule the next snapshot, and invoke the completion handler if there
      // is nothing more to do.
      if (scheduleSnapshotsForPageNumber(page,
                                         webView,
                                         size,
                                         orientation,
                                         progressCallback,
                                         completionCallback)) {
        // Returning here leaves completion to the last snapshot in the chain. If the view was
        // given another page or the orientation changed during the delay, the chain ends below
        // without saving anything.
        return;
      }
    }

    // If we are still here then the work is done.
    completionCallback.run(webView);
  }

  /**
   * The scrollToOffset method scrolls to the pane at the given offset in the
   * page. This is really programmatic scrolling.
   * @param offset       The offset to scroll to.
   * @param webView      The web view to scroll.
   * @param size         The screen size.
   * @param orientation  The orientation.
   */
  private void scrollToOffset(int offset, WebView webView, Size size, int orientation) {
    // Scrolling is horizontal only, and the vertical offset is always reset to 0.
    webView.setContentOffset(new Point(offset * size.width, 0.0f));
  }

  /**
   * The setContentWidth method sets the document width in pixels.
   * @param width   The new content width, or -1 to remove the width.
   */
  private void setContentWidth(int width, WebView webView) {
    // Removing any existing div first ensures there is at most one KGContentWidth div.
    String script = "var div = document.getElementById('KGContentWidth'); if (div) document.body.removeChild(div);";

    if (width != -1) {
      // An absolutely positioned, 1px-high, transparent div at the left edge forces the body's
      // scroll width up to at least the given number of pixels.
      String style = String.format("position:absolute;top:0;left:0;height:1px;margin:0;padding:0;width:%dpx;background-color:transparent;",
                                   width);
      script = String.format("%s div = document.createElement('div'); div.id='KGContentWidth'; div.setAttribute('style','%s'); document.body.appendChild(div);",
                             script, style);
    }

    webView.stringByEvaluatingJavaScriptFromString(script);
  }

  /**
   * The interfaceOrientationMatchesOrientation method determines whether the
   * current screen orientation matches the current VariablePanePartitioning
   * orientation.
   * @param  orientation  The orientation to check.
   * @return              Flag indicating if the orientation is the current one.
   */
  private boolean interfaceOrientationMatchesOrientation(int orientation) {
    int interfaceOrientation = Application.orientation();

    // Application.orientation() numbers orientations the other way round from this class.
    // Interface value 2 matches orientation 1, and 1 matches 2, while 3 matches either. If one
    // numbering changes without the other, every snapshot request is skipped.
    return ((interfaceOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == 1) ||
            (interfaceOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == 2) ||
            interfaceOrientation == Configuration.ORIENTATION_SQUARE);
  }
}
