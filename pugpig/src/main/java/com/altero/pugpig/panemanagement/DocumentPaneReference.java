/*
 * Pairs a page number with an integer offset; both default to zero.
 */
package com.altero.pugpig.panemanagement;

class DocumentPaneReference {
    int offset;
    int page;
}
