/*
 * PagedDocControl acts only on the done calls, telling its navigator of a new image for the page.
 */
package com.altero.pugpig.panemanagement;

/**
 * Told of each pane snapshot of a page: first with done false when it is scheduled, then with
 * done true once it is in the image store. The offset is the pane within the page.
 */
public interface SnapshotProgressCallback {
    public void run(int offset, boolean done);
}
