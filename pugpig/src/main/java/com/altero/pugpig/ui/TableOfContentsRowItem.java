/*
 * A plain mutable holder pairing a destination page with a row kind.
 */
package com.altero.pugpig.ui;

/**
 * One row of a TableOfContentsControl: the page it leads to and its kind.
 */
public class TableOfContentsRowItem {
	public int page;
	public TableOfContentsItemType type;
}
