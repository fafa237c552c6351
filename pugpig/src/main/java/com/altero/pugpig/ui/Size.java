/*
 * Holds a mutable width and height whose equality and hashing depend only on the two values.
 */
package com.altero.pugpig.ui;

/**
 * A width and height, compared by value.
 */
public class Size {
	public float width;
	public float height;

	public Size(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Builds a separate object from rhs's current values, so later changes to either leave the
	 * other untouched.
	 */
	public Size(Size rhs) {
		this(rhs.width, rhs.height);
	}

	@Override
	public int hashCode() {
		// Either sign of zero hashes as 0, as in Rect.
		int result = (width != +0.0f ? Float.floatToIntBits(width) : 0);
		result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;

		if (obj instanceof Size) {
			Size size = (Size)obj;
			// Using == treats -0 and +0 as equal, matching the zero case in hashCode.
			return width == size.width && height == size.height;
		}
		return false;
	}
}
