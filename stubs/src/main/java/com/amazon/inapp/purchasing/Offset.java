/*
 * Part of the stand-in for the Amazon in-app purchasing SDK; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

/**
 * A place in the user's list of receipts, kept between purchase updates requests.
 */
public class Offset {
    /** The start of the list. */
    public static final Offset BEGINNING = new Offset(0);

    private final int position;

    Offset(int position) {
        this.position = position;
    }

    /** Reads an offset back from its {@link #toString} form. */
    public static Offset fromString(String string) {
        return new Offset(Integer.parseInt(string));
    }

    int position() {
        return position;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Offset && ((Offset)other).position==position;
    }

    @Override
    public int hashCode() {
        return position;
    }

    @Override
    public String toString() {
        return Integer.toString(position);
    }
}
