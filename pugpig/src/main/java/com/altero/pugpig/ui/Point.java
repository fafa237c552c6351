/*
 * Holds a mutable two-dimensional position whose equality and hashing depend only on its
 * coordinates, so points can serve as map keys.
 */
package com.altero.pugpig.ui;

/**
 * An x and y position, compared by value.
 */
public class Point {
	public float x;
	public float y;

	public Point() {
		this(0, 0);
	}

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public int hashCode() {
		// Either sign of zero hashes as 0, as in Rect.
		int result = (x != +0.0f ? Float.floatToIntBits(x) : 0);
		result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;

		if (obj instanceof Point) {
			Point point = (Point)obj;
			// Compares with ==, under which -0 and +0 are equal, which is why hashCode maps both
			// zeros to 0.
			return x == point.x && y == point.y;
		}
		return false;
	}
}
