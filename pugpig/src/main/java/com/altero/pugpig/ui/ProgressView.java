/*
 * Horizontal progress bar that takes progress as a fraction, stored as a whole percentage out of
 * 100.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 
 * Minimal progress view.
 *
 */
public class ProgressView extends ProgressBar {
	
	public ProgressView(Context context) {
		super(context, null, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}
	
	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(100);
	}

	/** Sets the progress as a fraction between 0 and 1. */
	public void setProgress(float progress) {
		// Example: 0.425 becomes 42, since the cast truncates. ProgressBar clamps values outside 0
		// to 100.
		super.setProgress((int)(100f * progress));
		invalidate();
	}
}
