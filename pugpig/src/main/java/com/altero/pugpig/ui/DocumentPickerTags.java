/*
 * Distinct integer tags, 1 through 6, one for each kind of element in a document picker.
 */
package com.altero.pugpig.ui;

public class DocumentPickerTags
{
    public static final int Cover           = 1;
    public static final int CoverImage      = 2;
    public static final int Label           = 3;
    public static final int DownloadButton  = 4;
    public static final int ProgressBar     = 5;
    public static final int ActivityMonitor = 6;
}
