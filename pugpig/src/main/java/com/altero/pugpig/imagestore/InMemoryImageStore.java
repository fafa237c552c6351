/*
 * Keeps images in a two-level map, from page number to variant to bitmap, guarded by the object's
 * lock. init must be called before any other method, since the map is created there.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

import java.util.HashMap;

/**
 * Keeps page images in memory only, for example the thumbnails of a PagedDocThumbnailControl.
 * The methods are synchronized, since callers test for images from background threads.
 */
public class InMemoryImageStore implements DocumentImageStore {

    /**
     * A page whose variants have all been removed keeps its empty inner map until
     * removeImagesForPageNumber or removeAllImages is called.
     */
    protected HashMap<Integer, HashMap<String, Bitmap>> images;

    public Object init() {
        images = new HashMap<Integer, HashMap<String, Bitmap>>();
        return this;
    }

    public synchronized boolean hasImageForPageNumber(int pageNumber, String variant) {
        // The nested synchronized call takes the same lock again, which Java's reentrant monitors
        // allow.
        return imageForPageNumber(pageNumber, variant) != null;
    }

    public synchronized Bitmap imageForPageNumber(int pageNumber, String variant) {
        HashMap<String, Bitmap> variants = images.get(pageNumber);
        return variants != null ? variants.get(variant) : null;
    }

    /**
     * Not synchronized itself, but the call it makes is.
     */
    public Bitmap imageForPageNumber(int pageNumber, String variant, int options) {
        return imageForPageNumber(pageNumber, variant);
    }

    /**
     * Images in memory need no thread, so this returns false.
     */
    public boolean threadedImageForPageNumber(int pageNumber, String variant, int priority, RunnableWith<Bitmap> callback) {
        // The callback is never run, so callers get images through imageForPageNumber.
        return false;
    }

    /**
     * A null image is not stored.
     */
    public synchronized void saveImage(Bitmap image, int pageNumber, String variant) {
        if (image != null) {
            HashMap<String, Bitmap> variants = images.get(pageNumber);
            // The inner map is created on the first save for a page: saving variants "1" and "2"
            // for page 4 gives {4: {"1", "2"}}.
            if (variants == null) {
                variants = new HashMap<String, Bitmap>();
                images.put(pageNumber, variants);
            }
            variants.put(variant, image);
        }
    }

    public synchronized void removeImageForPageNumber(int pageNumber, String variant) {
        HashMap<String, Bitmap> variants = images.get(pageNumber);
        if (variants != null) {
            variants.remove(variant);
        }
    }

    public synchronized void removeImagesForPageNumber(int pageNumber) {
        // Dropping the inner map removes every variant of the page in one step.
        images.remove(pageNumber);
    }

    public synchronized void removeAllImages() {
        images.clear();
    }

    /**
     * Everything this store holds is in memory, so all images go.
     */
    public void releaseMemory() {
        // Goes through the synchronized removeAllImages, so it takes the lock too.
        removeAllImages();
    }
}
