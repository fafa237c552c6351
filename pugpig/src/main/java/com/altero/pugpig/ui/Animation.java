/*
 * Shows or hides a view, optionally with a fade, a slide or both, chosen by the bit flags in
 * Style. setHidden returns at once when the view's GONE state already matches the request.
 * Otherwise it combines the chosen animations into one set that shares an interpolator. It applies
 * the final visibility when the set ends, or immediately when no flag applies.
 */
package com.altero.pugpig.ui;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

public class Animation
{
    /**
     * Flags can be OR-ed together. For example, SlideLeft | Fade is 0x11 and gives a fade plus a
     * slide to the left.
     */
    public static class Style
    {
        public static final int None = 0;
        public static final int SlideLeft = 0x01;
        @SuppressWarnings("unused") public static final int SlideRight = 0x02;
        public static final int SlideUp = 0x04;
        @SuppressWarnings("unused") public static final int SlideDown = 0x08;
        public static final int Fade = 0x10;
    }

    public static void setHidden(final View view, final boolean hidden, int style, float duration)
    {
        // Only GONE counts as hidden, so an INVISIBLE view is treated as shown and hiding it still
        // animates.
        boolean viewHidden = (view.getVisibility() == View.GONE);
        if(viewHidden == hidden)
            return;

        AnimationSet set = new AnimationSet(true);
        android.view.animation.Animation animation = null;
        if((style & Style.Fade) != 0)
        {
            animation = new AlphaAnimation(hidden ? 1.0f : 0.0f, hidden ? 0.0f : 1.0f);
            // duration is in seconds, so 0.25 becomes 250 milliseconds.
            animation.setDuration((int)(duration * 1000.0));
            set.addAnimation(animation);
        }
        if((style &  (Style.SlideLeft | Style.SlideRight | Style.SlideUp | Style.SlideDown)) != 0)
        {
            float startX = 0, endX = 0;
            // Right wins over Left and Down wins over Up when both are set. Offsets are fractions
            // of the view's own size, so -1 is one full width to the left.
            if((style & Style.SlideRight) != 0)
                endX = 1;
            else if((style & Style.SlideLeft) != 0)
                endX = -1;

            float startY = 0, endY = 0;
            if((style & Style.SlideDown) != 0)
                endY = 1;
            else if((style & Style.SlideUp) != 0)
                endY = -1;

            // Hiding moves from the rest position out to the end offset. Showing moves in from the
            // end offset back to rest.
            animation = new TranslateAnimation(
                    android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? startX : endX, android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? endX : startX,
                    android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? startY : endY, android.view.animation.Animation.RELATIVE_TO_SELF, hidden ? endY : startY);
            animation.setDuration((int)(duration * 1000.0));
            set.addAnimation(animation);
        }
        // animation holds the last animation created, so it is non-null exactly when at least one
        // flag matched.
        if(animation != null)
        {
            set.setAnimationListener(new android.view.animation.Animation.AnimationListener()
            {
                public void onAnimationStart(android.view.animation.Animation animation)
                {
                    view.setVisibility(View.VISIBLE);
                    view.requestLayout();
                    view.invalidate();
                }
                public void onAnimationEnd(android.view.animation.Animation animation)
                {
                    view.setVisibility(hidden ? View.GONE : View.VISIBLE);
                    if(!hidden)
                        view.invalidate();
                }
                public void onAnimationRepeat(android.view.animation.Animation animation) {}
            });
            // The view must be visible for the animation to draw, even when hiding; onAnimationEnd
            // sets GONE afterwards.
            view.setVisibility(View.VISIBLE);
            view.startAnimation(set);
        }
        else
        {
            view.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if(!hidden)
                view.invalidate();
        }
    }
}
