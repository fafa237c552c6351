/*
 * A mutable value of four pixel insets; Label converts it to and from view padding.
 */
package com.altero.pugpig.ui;

/**
 * Insets in pixels on each edge, given top, left, bottom, right as UIKit orders them.
 */
public class EdgeInsets {
	public int top;
	public int left;
	public int bottom;
	public int right;

	public EdgeInsets(int top, int left, int bottom, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}
}
