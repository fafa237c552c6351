/*
 * Single-method callback; PagedDocControl uses it to send ContentSnapshotFinished.
 */
package com.altero.pugpig.panemanagement;

import com.altero.pugpig.ui.WebView;

/**
 * Receives the web view once snapshotting for it is finished or skipped.
 */
public interface SnapshotCompletionCallback {
    public void run(WebView webView);
}
