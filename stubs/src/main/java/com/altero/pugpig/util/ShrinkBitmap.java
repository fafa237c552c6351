/*
 * Stand-in for the class that the RenderScript compiler would generate from the shrink kernel that
 * BitmapUtils.createScaledBitmap uses. No RenderScript compiler or kernel source is here, so
 * create() always refuses and BitmapUtils scales with Bitmap.createScaledBitmap instead. The other
 * members are the ones BitmapUtils calls; they are never reached.
 */
package com.altero.pugpig.util;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.Script;

/**
 * The shrink kernel's script, which cannot be created here.
 */
public class ShrinkBitmap
{
    /** The script value that BitmapUtils hands back to set_script. */
    public Script script;

    private ShrinkBitmap() {}

    /**
     * Always throws, since there is no compiled kernel to load.
     */
    public static ShrinkBitmap create(RenderScript renderScript) {
        throw new UnsupportedOperationException("The shrink kernel is not compiled in this build");
    }

    /**
     * In a generated RenderScript script class the set_, bind_ and invoke_ members set a global,
     * bind an allocation or run the kernel function; here they, like the rest, only throw.
     */
    public Allocation createAllocationFromBitmap(RenderScript renderScript, Bitmap bitmap, boolean input) { throw refused(); }
    public Allocation createAllocationSizedI32(RenderScript renderScript, int count) { throw refused(); }
    public void copyAllocationFrom(Allocation allocation, int[] values) { throw refused(); }
    public void copyAllocationTo(Allocation allocation, Bitmap bitmap) { throw refused(); }
    public void set_script(Script value) { throw refused(); }
    public void set_using32bit(int value) { throw refused(); }
    public void set_srcWidth(int value) { throw refused(); }
    public void set_dstWidth(int value) { throw refused(); }
    public void set_xSpan(float value) { throw refused(); }
    public void set_ySpan(float value) { throw refused(); }
    public void set_srcRows(Allocation value) { throw refused(); }
    public void set_dstRows(Allocation value) { throw refused(); }
    public void set_rowCount(int value) { throw refused(); }
    public void bind_srcImage32(Allocation value) { throw refused(); }
    public void bind_dstImage32(Allocation value) { throw refused(); }
    public void bind_parameters() { throw refused(); }
    public void invoke_filter() { throw refused(); }

    private static UnsupportedOperationException refused() {
        return new UnsupportedOperationException("The shrink kernel is not compiled in this build");
    }
}
