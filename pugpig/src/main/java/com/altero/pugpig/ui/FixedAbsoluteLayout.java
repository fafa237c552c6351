/*
 * An absolute layout whose own measured size ignores both its children and the parent's measure
 * specs.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

class FixedAbsoluteLayout extends AbsoluteLayout
{
    public FixedAbsoluteLayout(Context context) { super(context); }
    public FixedAbsoluteLayout(Context context, AttributeSet attrs) { super(context, attrs); }
    public FixedAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override
    // this view always takes its size from its layout params, whatever the parent asks
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Children are still measured with the incoming specs so they get sizes for layout. Layout
        // params must already be attached before measuring, and their width and height are used as
        // raw pixel sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();
        setMeasuredDimension(lp.width, lp.height);
    }
}
