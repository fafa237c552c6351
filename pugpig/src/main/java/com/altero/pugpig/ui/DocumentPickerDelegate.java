/*
 * Delegate callbacks that take a DocumentPicker, a document and its view; the render callback also
 * gets a size hint.
 */
package com.altero.pugpig.ui;

import android.view.View;

import com.altero.pugpig.net.Document;

public interface DocumentPickerDelegate
{
    void documentPickerWillRenderDocument(DocumentPicker picker, Document document, View documentView, float sizeHint);
    void documentPickerDidAddControlsForDocument(DocumentPicker picker, Document document, View documentView);
}
