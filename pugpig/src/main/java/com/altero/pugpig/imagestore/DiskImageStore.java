/*
 * Implements the image store on the file system. Every method derives the same two-level path from
 * the page number and variant, so saving, testing, loading and removing all agree on where a file
 * lives. initWithPath must be called first to set the root folder.
 */
package com.altero.pugpig.imagestore;

import android.graphics.Bitmap;

import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.io.File;

/**
 * Keeps page images as PNG files under its path, one folder per page holding one file per
 * variant: page 3 in variant "2" is {@code <path>/3/2.png}. Nothing is held in memory.
 */
public class DiskImageStore implements DocumentImageStore {

    protected String path;

    public Object initWithPath(String newPath) {
        path = newPath;
        return this;
    }

    public boolean hasImageForPageNumber(int pageNumber, String variant) {
        return new File(pathForPageNumber(pageNumber, variant)).exists();
    }

    public Bitmap imageForPageNumber(int pageNumber, String variant) {
        String imagePath = pathForPageNumber(pageNumber, variant);
        // A missing file gives null without a decode attempt. Whatever decodeFile returns for an
        // unreadable file is passed on.
        return new File(imagePath).exists() ? BitmapUtils.decodeFile(imagePath) : null;
    }

    /**
     * The options are ignored; the PNG is decoded as it was saved.
     */
    public Bitmap imageForPageNumber(int pageNumber, String variant, int options) {
        return imageForPageNumber(pageNumber, variant);
    }

    /**
     * The file is read on the global queue of the given priority, which also runs the callback.
     */
    public boolean threadedImageForPageNumber(final int pageNumber, final String variant, int priority, final RunnableWith<Bitmap> callback) {
        // The read happens off the calling thread, and the callback runs on the queue's thread,
        // not the caller's.
        Dispatch.globalQueue(priority).post(new Runnable() {
            public void run() {
                callback.run(imageForPageNumber(pageNumber, variant));
            }
        });
        // Always true, since this store always loads in the background.
        return true;
    }

    public void saveImage(Bitmap image, int pageNumber, String variant) {
        // The page folder must exist before the PNG is written into it; mkdirs also creates the
        // root folder when it is missing.
        new File(pathForPageNumber(pageNumber)).mkdirs();
        // PNG is lossless, so the quality value 100 does not change the result.
        BitmapUtils.writeToFile(image, pathForPageNumber(pageNumber, variant), Bitmap.CompressFormat.PNG, 100);
    }

    public void removeImageForPageNumber(int pageNumber, String variant) {
        FileManager.removeItemAtPath(pathForPageNumber(pageNumber, variant));
    }

    public void removeImagesForPageNumber(int pageNumber) {
        // Removing the page folder drops all of its variants at once.
        FileManager.removeItemAtPath(pathForPageNumber(pageNumber));
    }

    public void removeAllImages() {
        // Removes the whole root folder; a later saveImage recreates it through mkdirs.
        FileManager.removeItemAtPath(path);
    }

    /**
     * Nothing is cached in memory, so there is nothing to release.
     */
    public void releaseMemory() {}

    private String pathForPageNumber(int pageNumber) {
        // For example, page 3 under the root /x gives /x/3.
        return StringUtils.stringByAppendingPathComponent(path, String.format("%d", pageNumber));
    }

    private String pathForPageNumber(int pageNumber, String variant) {
        return StringUtils.stringByAppendingPathComponent(pathForPageNumber(pageNumber), variant + ".png");
    }
}
