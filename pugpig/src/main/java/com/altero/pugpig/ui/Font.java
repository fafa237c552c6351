/*
 * Pairs a typeface with a size and has no setters; Label applies both to its text.
 */
package com.altero.pugpig.ui;

import android.graphics.Typeface;

/**
 * A typeface and a size in pixels. A family name that the device lacks falls back to its
 * default family in the given style.
 */
public class Font {
	protected Typeface typeface;
	/**
	 * Label passes this with TypedValue.COMPLEX_UNIT_PX, so it is used as given and not scaled for
	 * density.
	 */
	protected float size;

	public Font(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}

	/**
	 * style is a Typeface style such as Typeface.BOLD.
	 */
	public Font(String familyName, int style, float size) {
		this(Typeface.create(familyName, style), size);
	}

	public Typeface typeface() {
		return typeface;
	}

	public float size() {
		return size;
	}
}
