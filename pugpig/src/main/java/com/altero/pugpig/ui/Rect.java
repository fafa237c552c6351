/*
 * Mutable rectangle made of an origin point and a size, with equality by value.
 */
package com.altero.pugpig.ui;

public class Rect {
	public Point origin;
	public Size	size;

	public Rect() {
		origin = new Point(0, 0);
		size = new Size(0, 0);
	}
	
	/**
	 * Builds new Point and Size objects, so changing the copy's fields does not change rhs.
	 */
	public Rect(Rect rhs) {
		origin = new Point(rhs.origin.x, rhs.origin.y);
		size = new Size(rhs.size);
	}
	
	public Rect(int x, int y, int width, int height) {
		origin = new Point(x, y);
		size = new Size(width, height);
	}
	
	public Rect(float x, float y, float width, float height) {
		origin = new Point(x, y);
		size = new Size(width, height);
	}

	@Override
	public int hashCode() {
		// Both +0.0 and -0.0 compare equal to +0.0f, so either zero hashes as 0. Each of the four
		// fields is then mixed in with a factor of 31.
		int result = (origin.x != +0.0f ? Float.floatToIntBits(origin.x) : 0);  
		result = 31 * result + (origin.y != +0.0f ? Float.floatToIntBits(origin.y) : 0);
		result = 31 * result + (size.width != +0.0f ? Float.floatToIntBits(size.width) : 0);
		result = 31 * result + (size.height != +0.0f ? Float.floatToIntBits(size.height) : 0);
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		/* Simple checks. */
		if(obj == this) return true;
		
		/* Check structure. */
		if(obj instanceof Rect) {
			Rect rect = (Rect)obj;

			/* Compare sub-objects. */
			return ((origin.equals(rect.origin)) && (size.equals(rect.size)));
		}
		return false;
	}
}
