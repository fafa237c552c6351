/*
 * Single-bit event flags meant to be OR-ed into the masks that EventManager splits bit by bit.
 * Value changes use bit 1, and data-source and content events use bits 20 to 27.
 */
package com.altero.pugpig.ui;

public class ControlEvents
{
    public static final int ValueChanged                    = 1 << 1;

    public static final int DataSourceWillLoadForeground    = 1 << 20;
    public static final int DataSourceWillLoadBackground    = 1 << 21;
    public static final int DataSourceDidLoadForeground     = 1 << 22;
    public static final int DataSourceDidLoadBackground     = 1 << 23;

    public static final int ContentLoadFinished             = 1 << 24;
    public static final int ContentSnapshotFinished         = 1 << 25;
    public static final int ContentLayoutChanged            = 1 << 26;
    public static final int ContentSizeChanged              = 1 << 27;
}
