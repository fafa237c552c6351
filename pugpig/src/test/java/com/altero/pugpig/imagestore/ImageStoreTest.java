/*
 * Runs one scenario against both the disk store and the in-memory store. Images are saved under a
 * page number and a variant string, then checked, loaded and removed one variant, one page or all
 * at once. Afterwards the disk store alone is tried for a load on another thread, which hands its
 * result to a callback, and for how many files it leaves open over repeated saves.
 */
package com.altero.pugpig.imagestore;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.altero.pugpig.util.RunnableWith;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Both image stores save, load and remove images per page and variant; the disk store closes
 * each file it writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageStoreTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void storesSaveLoadAndRemovePerPageAndVariant() throws Exception
    {
        DocumentImageStore disk = (DocumentImageStore) new DiskImageStore().initWithPath(tmp.getRoot().getPath() + "/ImageStore");
        DocumentImageStore memory = (DocumentImageStore) new InMemoryImageStore().init();
        for (DocumentImageStore store : new DocumentImageStore[] {disk, memory}) {
            Bitmap red = Bitmap.createBitmap(4, 6, Bitmap.Config.ARGB_8888);
            red.eraseColor(0xFFFF0000);
            // One bitmap goes under three keys; page 1 with "2" and with "1-1" shows that variants
            // of one page are kept apart.
            store.saveImage(red, 1, "2");
            store.saveImage(red, 1, "1-1");
            store.saveImage(red, 3, "2");
            // A null image stores nothing, as the false check for page 4 shows.
            store.saveImage(null, 4, "2");

            assertTrue(store.hasImageForPageNumber(1, "2"));
            // Variant "1" is absent although "1-1" exists, so lookup matches the whole variant
            // string.
            assertFalse(store.hasImageForPageNumber(1, "1"));
            assertFalse(store.hasImageForPageNumber(4, "2"));
            Bitmap loaded = store.imageForPageNumber(1, "1-1", 2);
            assertEquals(4, loaded.getWidth());
            assertEquals(6, loaded.getHeight());
            // A pixel inside the 4 by 6 image keeps the opaque red it was erased to, so a load
            // returns the saved content and not only its size.
            assertEquals(0xFFFF0000, loaded.getPixel(2, 3));
            assertNull(store.imageForPageNumber(2, "2"));

            store.removeImageForPageNumber(1, "2");
            assertFalse(store.hasImageForPageNumber(1, "2"));
            assertTrue(store.hasImageForPageNumber(1, "1-1"));
            // Removes every variant of page 1 while page 3 stays.
            store.removeImagesForPageNumber(1);
            assertFalse(store.hasImageForPageNumber(1, "1-1"));
            assertTrue(store.hasImageForPageNumber(3, "2"));
            store.removeAllImages();
            assertFalse(store.hasImageForPageNumber(3, "2"));
        }

        // the disk store loads on another thread; the memory store has no threaded load
        disk.saveImage(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), 0, "2");
        final AtomicReference<Bitmap> threaded = new AtomicReference<Bitmap>();
        RunnableWith<Bitmap> callback = new RunnableWith<Bitmap>() {
            public void run(Bitmap image) { threaded.set(image); }
        };
        assertFalse(memory.threadedImageForPageNumber(0, "2", 0, callback));
        assertTrue(disk.threadedImageForPageNumber(0, "2", 0, callback));
        // Polls for up to five seconds, idling the main looper each round so work posted to it can
        // run; if no image arrives, the width check ends the test with an error instead of
        // hanging.
        for (long end = System.currentTimeMillis() + 5000; threaded.get() == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(5, threaded.get().getWidth());

        // Counts the process's open file descriptors; if each of the 50 saves left its file open,
        // the count would grow by about 50, far above the 10 allowed.
        int open = new java.io.File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            disk.saveImage(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), i, "2");
        }
        assertTrue(new java.io.File("/proc/self/fd").list().length < open + 10);
    }
}
