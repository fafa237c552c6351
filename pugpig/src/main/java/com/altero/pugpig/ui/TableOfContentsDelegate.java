/*
 * Callbacks from TableOfContentsControl: on creating a cell, before each render, and for row
 * height, where zero or less means measure the title.
 */
package com.altero.pugpig.ui;

import android.view.View;

public interface TableOfContentsDelegate {
	void contentsDidAddControlsForItemType(TableOfContentsControl contents, TableOfContentsItemType itemType, View cell);
	void contentsWillRenderItemType(TableOfContentsControl contents, TableOfContentsItemType itemType, int page, View cell);
	float contentsHeightForItemType(TableOfContentsControl contents, TableOfContentsItemType itemType, int page, float width);
}
