/*
 * Wraps Android bitmap creation, decoding, scaling, file writing and drawing so that an
 * OutOfMemoryError is caught, logged and turned into a null result, after which outOfMemory posts
 * onLowMemory to the top activity. createScaledBitmap shrinks images with a RenderScript kernel
 * that is set up lazily on first use and shared through static fields under renderLock. It falls
 * back to the framework scaler when that kernel is missing or the target is larger than the
 * source. Decoding goes through BitmapFactory, optionally sampled down to a size limit.
 */
package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Size;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BitmapUtils
{
    /**
     * Only decodeFile applies this config; RGB_565 keeps no alpha channel, so decoded transparency
     * is lost while it keeps this value, and a change affects every later decodeFile call.
     */
    public static Bitmap.Config preferredConfig = Bitmap.Config.RGB_565;

    public static Bitmap createBitmap(float width, float height, Bitmap.Config cfg) {
        try {
            // Fractional sizes are truncated by the int casts, so 10.9 by 4.2 gives a 10 by 4
            // bitmap.
            return Bitmap.createBitmap((int)width, (int)height, cfg);
        } catch (OutOfMemoryError ex) {
            Helper.Log("Exception in Bitmap.createBitmap: %s", ex);
            outOfMemory();
            return null;
        }
    }

    public static Bitmap decodeFile(String pathName) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = preferredConfig;
            return BitmapFactory.decodeFile(pathName, opts);
        } catch (OutOfMemoryError ex) {
            Helper.Log("Exception in BitmapFactory.decodeFile: %s", ex);
            outOfMemory();
            return null;
        }
    }

    /**
     * Returns false for a null image or path, or a path that cannot be opened or closed. Otherwise
     * returns what compress reports.
     */
    public static boolean writeToFile(Bitmap image, String pathName, Bitmap.CompressFormat format, int quality) {
        try {
            if (image == null || pathName == null)
                return false;
            else {
                try (FileOutputStream cacheStream = new FileOutputStream(pathName)) {
                    return image.compress(format, quality, cacheStream);
                }
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * These fields hold RenderScript state that is set up once and shared by every
     * createScaledBitmap call. renderLock guards that setup and each run of the script.
     */
    private static Object renderLock = new Object();
    private static boolean renderInitialised = false;
    private static RenderScript renderScript = null;
    private static ShrinkBitmap shrinkScript = null;

    public static Bitmap createScaledBitmap(Bitmap srcImage, Size dstSize) {
        try {
            synchronized (renderLock) {
                if (!renderInitialised) {
                    // Set before the creation attempts, so a failed setup is never retried and
                    // later calls take the framework fallback.
                    renderInitialised = true;
                    try {
                        // Throws NoSuchMethodException when create(Context) is absent, which the
                        // catch turns into a null renderScript so the reflective path below runs.
                        RenderScript.class.getDeclaredMethod("create", Context.class);
                        renderScript = RenderScript.create(Application.context());
                    } catch (Exception ex) {
                        renderScript = null;
                    }
                    // older platforms only offer a context-less create(), reached via reflection
                    if (renderScript == null) {
                        try {
                            Method create = RenderScript.class.getDeclaredMethod("create");
                            renderScript = (RenderScript) create.invoke(RenderScript.class);
                            // Clears the public mMessageCallback field on the instance created
                            // through reflection.
                            Field messageCallback = RenderScript.class.getField("mMessageCallback");
                            messageCallback.set(renderScript, null);
                        } catch (Exception ex) {
                            renderScript = null;
                        }
                    }
                    try {
                        // If creation throws, shrinkScript stays null and every call goes to the
                        // framework scaler below.
                        shrinkScript = ShrinkBitmap.create(renderScript);
                    } catch (Exception ex) {
                        shrinkScript = null;
                    }
                }
            }

            // From here to the second synchronized block the work runs outside renderLock; the
            // bitmap and allocations made here belong to this call only.
            int srcw = srcImage.getWidth();
            int srch = srcImage.getHeight();
            int dstw = (int) dstSize.width;
            int dsth = (int) dstSize.height;

            // The script only shrinks: if either destination side exceeds the source, or setup
            // failed, the filtered framework scaler does the work. A 200 by 100 source scaled to
            // 150 by 150 takes this path because 100 < 150.
            if (shrinkScript == null || srcw < dstw || srch < dsth)
                return Bitmap.createScaledBitmap(srcImage, dstw, dsth, true);

            // On the script path the result is ARGB_8888 whatever preferredConfig is.
            Bitmap dstImage = Bitmap.createBitmap(dstw, dsth, Bitmap.Config.ARGB_8888);
            // Spans are source pixels per destination pixel, at least 1 here; a 400 by 300 source
            // shrunk to 100 by 75 gives xspan 4 and yspan 4.
            float xspan = (float) srcw / dstw;
            float yspan = (float) srch / dsth;

            Allocation srcImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, srcImage, true);
            Allocation dstImageAlloc = shrinkScript.createAllocationFromBitmap(renderScript, dstImage, false);

            // Each entry is the starting pixel index of a row in the flat source and destination
            // arrays; with the sizes above, destination row 2 reads from source index (int)(2 * 4)
            // * 400 = 3200 and writes from index 2 * 100 = 200.
            int[] srcRows = new int[dsth];
            int[] dstRows = new int[dsth];
            for (int i = 0; i < dsth; i++) {
                srcRows[i] = (int) (i * yspan) * srcw;
                dstRows[i] = i * dstw;
            }
            Allocation srcRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dsth);
            Allocation dstRowsAlloc = shrinkScript.createAllocationSizedI32(renderScript, dsth);
            shrinkScript.copyAllocationFrom(srcRowsAlloc, srcRows);
            shrinkScript.copyAllocationFrom(dstRowsAlloc, dstRows);

            // The script's globals and bindings are shared, so one call at a time runs it.
            synchronized (renderLock) {
                shrinkScript.set_script(shrinkScript.script);
                shrinkScript.set_using32bit(1);
                shrinkScript.set_srcWidth(srcw);
                shrinkScript.set_dstWidth(dstw);
                shrinkScript.set_xSpan(xspan);
                shrinkScript.set_ySpan(yspan);
                shrinkScript.set_srcRows(srcRowsAlloc);
                shrinkScript.set_dstRows(dstRowsAlloc);
                shrinkScript.set_rowCount(dsth);
                shrinkScript.bind_srcImage32(srcImageAlloc);
                shrinkScript.bind_dstImage32(dstImageAlloc);
                shrinkScript.bind_parameters();

                shrinkScript.invoke_filter();

                // Reads the filtered pixels back into dstImage before the allocations are
                // destroyed.
                shrinkScript.copyAllocationTo(dstImageAlloc, dstImage);

                // Clears the per-call bindings so the shared script keeps no reference to this call's
                // bitmaps, and frees this call's allocations.
                shrinkScript.set_script(null);
                shrinkScript.set_srcRows(null);
                shrinkScript.set_dstRows(null);
                shrinkScript.bind_srcImage32(null);
                shrinkScript.bind_dstImage32(null);
                srcImageAlloc.destroy();
                dstImageAlloc.destroy();
                srcRowsAlloc.destroy();
                dstRowsAlloc.destroy();
            }

            return dstImage;
        } catch (OutOfMemoryError ex) {
            Helper.Log("Exception in Bitmap.createScaledBitmap: %s", ex);
            outOfMemory();
            return null;
        }
    }

    public static Bitmap decodeByteArray(byte[] bytes) {
        if (bytes == null)
            return null;
        else
            return decodeByteArray(bytes, 0, bytes.length);
    }

    private static Bitmap decodeByteArray(byte[] bytes, int offset, int length) {
        try {
            if (bytes == null)
                return null;
            else
                return BitmapFactory.decodeByteArray(bytes, offset, length);
        } catch (OutOfMemoryError ex) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
            outOfMemory();
            return null;
        }
    }

    /**
     * A bounds-only pass reads the image size first, then a second pass decodes with a sample size
     * chosen from that size.
     */
    public static Bitmap decodeByteArrayWithSizeLimit(byte[] bytes, int offset, int length, Size maxSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, offset, length, opts);

        int w = opts.outWidth;
        int h = opts.outHeight;

        // Sampling applies when either side exceeds its limit; the divisor comes from the shorter
        // side against its own limit, rounded. A 2000 by 1000 image with a 500 by 500 limit uses
        // h: round(1000 / 500) = 2, decoding at about 1000 by 500. A 2000 by 200 image gives
        // round(0.4) = 0, which BitmapFactory treats like 1.
        if (h > maxSize.height || w > maxSize.width)
            opts.inSampleSize = (w > h ? Math.round(h / maxSize.height) : Math.round(w / maxSize.width));
        else
            opts.inSampleSize = 1;

        opts.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeByteArray(bytes, offset, length, opts);
        } catch (OutOfMemoryError ex) {
            Helper.Log("Exception in BitmapFactory.decodeByteArray: %s", ex);
            outOfMemory();
            return null;
        }
    }

    public static void drawInRect(Bitmap image, Rect rect, Canvas canvas) {
        android.graphics.Rect src = new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight());
        // Converts origin plus size into left, top, right and bottom, truncating each edge: origin
        // (10.5, 20) with size 100 by 50 becomes (10, 20, 110, 70), and the whole bitmap is
        // stretched into it.
        android.graphics.Rect dst = new android.graphics.Rect((int) rect.origin.x, (int) rect.origin.y, (int) (rect.origin.x + rect.size.width), (int) (rect.origin.y + rect.size.height));
        canvas.drawBitmap(image, src, dst, null);
    }

    private static void outOfMemory() {
        // Called from every OutOfMemoryError handler here; it posts onLowMemory to the main queue
        // rather than calling it on the failing thread, and does nothing without a top view
        // controller.
        final Activity vc = (Activity)Application.topViewController();
        if (vc != null) {
            Dispatch.mainQueue().post(new Runnable() {
                public void run() {
                    vc.onLowMemory();
                }
            });
        }
    }
}
