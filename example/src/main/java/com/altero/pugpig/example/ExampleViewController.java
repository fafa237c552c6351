/*
 * Builds the example's single screen: a DocumentPicker that fills the view, showing names and
 * download buttons. When the feed property is unset, it shows the documents the manager already
 * holds, with an error text naming the property. Otherwise it asks the manager to load the feed
 * and, once the load reports back, refreshes the picker from the manager's whole document list.
 */
package com.altero.pugpig.example;

import android.widget.FrameLayout;

import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.DocumentPicker;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

/**
 * The example app's only view controller: a {@code DocumentPicker} of the documents that the
 * OPDS feed named by the system property {@code pugpig.example.feed} lists.
 */
public class ExampleViewController extends StandardViewController {
    /** The setting that gives the OPDS feed's URL. */
    public static final String FeedSetting = "pugpig.example.feed";

    /**
     * Kept in a field because the feed callback sets its documents after viewDidLoad has returned.
     */
    private DocumentPicker picker;

    @Override
    public void viewDidLoad() {
        picker = new DocumentPicker(getContext());
        picker.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        picker.setShouldShowDocumentName(true);
        picker.setShouldShowDownloadButton(true);
        view().addView(picker);

        final DocumentManager manager = DocumentManager.sharedManager();
        String feed = System.getProperty(FeedSetting);

        if (feed == null) {
            picker.setBlankErrorMessage("No OPDS feed set: give its URL in -D" + FeedSetting);
            // Documents are set on this path too; ExampleLauncher waits for documents() to become
            // non-null.
            picker.setDocuments(manager.documents());
            return;
        }

        // Set before the load starts, so an empty result shows which feed gave nothing.
        picker.setBlankErrorMessage("No documents in " + feed);
        manager.addDocumentsFromOPDSFeedURL(URLUtils.URLWithString(feed), false, new RunnableWith<Integer>() {
            public void run(Integer newDocuments) {
                // The count of new documents is ignored; the picker gets the manager's full list,
                // so documents already known stay shown.
                picker.setDocuments(manager.documents());
            }
        });
    }
}
