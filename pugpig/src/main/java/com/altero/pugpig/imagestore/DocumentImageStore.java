/*
 * Defines the operations every page image store offers, keyed by page number and variant:
 * synchronous lookup, optional background loading, saving and three levels of removal. When
 * threadedImageForPageNumber returns false, nothing arrives through the callback, and the caller
 * has to use imageForPageNumber itself.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

/**
 * A store of page images, each kept under its page number and a variant string such as "2"
 * (the orientation) or "2-1" (orientation and pane offset).
 */
public interface DocumentImageStore {

    /**
     * Tests for presence only; no image is returned.
     */
    public boolean hasImageForPageNumber(int pageNumber, String variant);

    /**
     * Returns null when the store holds no image for the page and variant.
     */
    public Bitmap imageForPageNumber(int pageNumber, String variant);

    /**
     * The options are accepted for the callers that pass them; the stores here return the image as
     * it was saved.
     */
    public Bitmap imageForPageNumber(int pageNumber, String variant, int options);

    /**
     * Loads the image on another thread and hands it, or null, to the callback on that thread.
     * Returns false when the store does not load on another thread, and the callback is not run.
     */
    public boolean threadedImageForPageNumber(int pageNumber, String variant, int priority, RunnableWith<Bitmap> callback);

    /**
     * Saving under a page and variant that already hold an image replaces it.
     */
    public void saveImage(Bitmap image, int pageNumber, String variant);

    public void removeImageForPageNumber(int pageNumber, String variant);

    /**
     * Removes every variant of the page.
     */
    public void removeImagesForPageNumber(int pageNumber);

    /**
     * Removes every page and variant the store holds.
     */
    public void removeAllImages();

    /**
     * Drops what the store holds in memory.
     */
    public void releaseMemory();
}
