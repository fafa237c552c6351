/*
 * A plain mutable record, visible only inside the panemanagement package.
 */
package com.altero.pugpig.panemanagement;

/**
 * Holds the first pane of a page and its width in panes (0 while unmeasured); the fields are
 * package-private and have no accessors.
 */
class DocumentPageReference {
    int pane;
    int width;
}
