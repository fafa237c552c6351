/*
 * Lays out a document as one pane per page, so pane and page numbers are always the same. Each web
 * view is placed in a horizontal row, one view width per pane. Snapshots of a displayed page are
 * kept in the image store under a variant string made from the orientation number.
 * takeSnapshotsForWebView defers the capture through Dispatch to takeSnapshotWithParms, which
 * captures the view and stores the image; each scheduled chain ends with one call to completion.
 */
package com.altero.pugpig.panemanagement;

import android.graphics.Bitmap;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.ViewUtils;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dispatch;

import java.util.ArrayList;
import java.util.Arrays;

public class SinglePanePartitioning implements DocumentPaneManagement {
    
    public Object init() {
        return this;
    }
    
    public Object initWithPath(String documentPath) {
        return this;
    }
    
    public void setImageStore(DocumentImageStore imageStore) {
        this.imageStore = imageStore;
    }
    
    public DocumentImageStore imageStore() {
        return imageStore;
    }

    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
    }
    
    public DocumentDataSource dataSource() {
        return dataSource;
    }
    
    /**
     * Pane count equals page count; with no data source set there are zero panes.
     */
    public int numberOfPanesInOrientation(int orientation) {
        return dataSource != null ? dataSource.numberOfPages() : 0;
    }

    public int pageForPaneNumber(int pane, int orientation) {
        return pane;
    }
    
    public int paneForPageNumber(int page, int orientation) {
        return page;
    }
    
    public boolean canScrollPageNumber(int page, int orientation) {
        return true;
    }

    public boolean layoutWebView(WebView webView, Size size, int orientation) {
        return false;
    }
    
    public void displayWebView(WebView webView, int paneNumber, Size size, int orientation) {
        // Pane 3 at width 768 starts at x 2304 with its top edge at 0.
        Rect frame = new Rect(paneNumber*size.width, 0, size.width, size.height);
        ViewUtils.setViewFrame(webView, frame);
    }
    
    public boolean canTakeForegroundSnapshots() {
        return true;
    }
 
    public void takeSnapshotsForWebView(WebView webView, Size size, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion) {
        boolean scheduled = false;
        // The view's tag must hold the page number it shows, as a Number.
        int pageNumber = ((Number)webView.getTag()).intValue();
        // A capture happens only for pages inside the data source and only when the device
        // orientation matches the requested one.
        if (pageNumber >= 0 && pageNumber < dataSource.numberOfPages() && interfaceOrientationMatchesOrientation(orientation)) {
            scheduled = scheduleSnapshotForPageNumber(pageNumber, webView, orientation, progress, completion);
        }
        // When nothing was queued, completion runs at once, so the caller is told the work ended
        // either way.
        if (!scheduled) {
            completion.run(webView);
        }
    }
    
    public boolean hasSnapshotsForPageNumber(int pageNumber, int orientation) {
        // The orientation number as decimal text, for example 2 becoming "2", keys a separate
        // image per orientation for the same page.
        String variant = String.format("%d", orientation);
        return imageStore.hasImageForPageNumber(pageNumber, variant);
    }

    public Bitmap snapshotForPaneNumber(int pane, int orientation, int desiredSize) {
        String variant = String.format("%d", orientation);
        // Because panes equal pages here, the pane is passed to the store as the page number.
        return imageStore.imageForPageNumber(pane, variant, desiredSize);
    }

    /**
     * Both do nothing, so images already saved in the image store stay there.
     */
    public void resetPageNumber(int pageNumber){}
    public void resetAllPages() {}
    
    public int paneFromFragment(String fragment, WebView webView, Size size, int orientation) {
        return -1;
    }

    public float fractionalPageFromPane(float pane, int orientation) {
        return pane;
    }
    
    public Object persistentStateForPaneNumber(int pane, int orientation) {
        // The state is the pane number boxed as an Integer.
        return new Integer(pane);
    }
    
    public int paneFromPersistentState(Object persistentState, int orientation) {
        // Any Number is accepted back; any other state type throws ClassCastException.
        return ((Number)persistentState).intValue();
    }
    
    public int offsetForPaneNumber(int pane, int orientation) {
        return 0;
    }
    
    /**
     * Every page spans exactly one pane.
     */
    public int widthForPageNumber(int pageNumber, int orientation) { 
        return 1;
    }
    
    public boolean isVerticalLayout() {
        return false;
    }
    
    /**
     * Both must be set before any snapshot method runs; only numberOfPanesInOrientation handles a
     * null data source.
     */
    protected DocumentImageStore imageStore;
    protected DocumentDataSource dataSource;
    
    private boolean interfaceOrientationMatchesOrientation(int orientation) {
        int interfaceOrientation = Application.orientation();
        // Orientation 1 is accepted only in landscape and 2 only in portrait, while a square
        // interface accepts any value.
        return (interfaceOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && orientation == 1) ||
               (interfaceOrientation == android.content.res.Configuration.ORIENTATION_PORTRAIT && orientation == 2) ||
                interfaceOrientation == android.content.res.Configuration.ORIENTATION_SQUARE;
    }
    
    private boolean scheduleSnapshotForPageNumber(int pageNumber, WebView webView, int orientation, SnapshotProgressCallback progress, SnapshotCompletionCallback completion) {
        String variant = String.format("%d", orientation);
        // A page already stored for this variant is not captured again, and returning false makes
        // the caller run completion.
        if (!imageStore.hasImageForPageNumber(pageNumber, variant)) {
            // take the snapshot later through the dispatcher rather than immediately
           progress.run(0, false);
           // The deferred call's arguments are packed in a fixed order (view, orientation, page,
           // progress, completion), and takeSnapshotWithParms reads them back by these indexes.
           ArrayList parms = new ArrayList(Arrays.asList(webView, new Integer(orientation), new Integer(pageNumber), progress, completion));
           // The method is passed by name, so this string must match takeSnapshotWithParms.
           Dispatch.performSelectorAfterDelay(this, "takeSnapshotWithParms", parms, 0.0);
           return true; // scheduled
        } else {
           return false; // not scheduled
        }
    }
    
    private void takeSnapshotWithParms(ArrayList parms) {
        WebView webView = (WebView)parms.get(0);
        int orientation = ((Number)parms.get(1)).intValue();
        int pageNumber = ((Number)parms.get(2)).intValue();
        SnapshotProgressCallback progress = (SnapshotProgressCallback)parms.get(3);
        SnapshotCompletionCallback completion = (SnapshotCompletionCallback)parms.get(4);
        
        boolean scheduled = false;
        // If the view now shows another page or the device has turned, nothing is captured and
        // completion runs.
        if (((Number)webView.getTag()).intValue() == pageNumber && interfaceOrientationMatchesOrientation(orientation)) {
            Bitmap snapShot = webView.getImageFromView();
            String variant = String.format("%d", orientation); 
            // The image is saved under the same orientation variant that hasSnapshotsForPageNumber
            // checks.
            imageStore.saveImage(snapShot, pageNumber, variant);
            progress.run(0, true);
            
            // next snapshot; a failed one (null) is not retried at once, which would never end
            scheduled = snapShot != null && scheduleSnapshotForPageNumber(pageNumber, webView, orientation, progress, completion);
        }
        // Rescheduling checks the store again, so once this page's image is stored the chain stops
        // here with one completion call.
        if (!scheduled) {
            completion.run(webView);
        }
    }
}
