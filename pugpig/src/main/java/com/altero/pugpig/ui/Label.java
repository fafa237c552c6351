/*
 * Adapts TextView to Font, EdgeInsets and the line-limit convention, which lets ImageViewInstance
 * copy one label's style to another.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A text view set up with a Font and edge insets, which are its padding.
 */
public class Label extends TextView {
	protected Font font;

	public Label(Context context) {
		super(context);
	}

	/**
	 * Sets the typeface and the size in pixels.
	 */
	public void setFont(Font newFont) {
		font = newFont;
		setTypeface(font.typeface());
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size());
	}

	public Font getFont() {
		return font;
	}

	public void setEdgeInsets(EdgeInsets edgeInsets) {
		// setPadding takes left, top, right, bottom while EdgeInsets takes top, left, bottom,
		// right, so both methods reorder the sides.
		setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
	}

	public EdgeInsets getEdgeInsets() {
		return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
	}

	/**
	 * As with a UILabel's number of lines, 0 means no limit.
	 */
	@Override
	public void setMaxLines(int maxLines) {
		// getMaxLines then reports MAX_VALUE, and copying that back through here keeps the limit
		// off.
		super.setMaxLines(maxLines == 0 ? Integer.MAX_VALUE : maxLines);
	}
}
