/*
 * A centred layout holding one large platform spinner, 40 units square scaled by screen density.
 * Every constructor calls init, which centres children and builds the spinner for a black
 * background. setStyleForColor can be called again later to rebuild the spinner for another
 * background colour.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class ActivityIndicatorView extends RelativeLayout
{
    private ProgressBar progressView;

    public ActivityIndicatorView(Context context)
    {
        super(context);
        init();
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ActivityIndicatorView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public void setStyleForColor(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        // The spinner size is 40 multiplied by the factor ViewUtils.screenDensity returns, so a
        // factor of 2.0 gives 80 pixels on each side.
        int spinnerWidth = (int)(40 * ViewUtils.screenDensity());
        // colours below full brightness use the first spinner style, the rest the second
        int style = (hsv[2] < 1.0) ? android.R.attr.progressBarStyleLarge : android.R.attr.progressBarStyleLargeInverse;

        // The previous spinner is removed before the new one is added, so the layout never holds
        // more than one.
        if(progressView != null)
            removeViewInLayout(progressView);

        progressView = new ProgressBar(getContext(), null, style);
        addView(progressView, new RelativeLayout.LayoutParams(spinnerWidth, spinnerWidth));
    }

    private void init()
    {
        setGravity(Gravity.CENTER);
        setStyleForColor(Color.BLACK);
    }
}
