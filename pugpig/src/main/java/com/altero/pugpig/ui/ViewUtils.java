/*
 * Static helpers for placing and styling views. They set a view's frame with AbsoluteLayout
 * params, place a view in a RelativeLayout driven by an iOS-style autoresizing bitmask, read the
 * background colour and round the corners, give a cached screen density, and apply alpha. Several
 * helpers reach platform methods through reflection, so on a platform without those methods they
 * do nothing or fall back rather than fail. The density and the setAlpha probe are cached in
 * static fields filled on first use.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.Application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils
{
	/*** flexible autosizing constants are iOS compatible ***/
	final static int FlexibleLeftMargin = 1<<0;
	final static int FlexibleWidth = 1<<1;
	final static int FlexibleRightMargin = 1<<2;
	final static int FlexibleTopMargin = 1<<3;
	final static int FlexibleHeight = 1<<4;
	final static int FlexibleBottomMargin = 1<<5;
	
	/**
	 * Applies the frame only when it differs from the view's current AbsoluteLayout params, which
	 * avoids a needless relayout. The existing params must be AbsoluteLayout params or null, since
	 * they are cast. The view is also laid out at once so its bounds are right before the next
	 * layout pass.
	 */
	public static void setViewFrame(View view, Rect frame)
	{
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);
		AbsoluteLayout.LayoutParams oldlp = (AbsoluteLayout.LayoutParams)view.getLayoutParams();
		if (lp == null || oldlp == null || lp.x != oldlp.x || lp.y != oldlp.y || lp.width != oldlp.width || lp.height != oldlp.height)
		{
			view.setLayoutParams(lp);
			if (lp != null)
				view.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
		}
	}
	
	/**
	 * Reads back a frame stored by setViewFrame or the three-argument addSubview; the view's
	 * params must be AbsoluteLayout params.
	 */
	static Rect getViewFrame(View v) {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams)v.getLayoutParams();
		return new Rect(lp.x, lp.y, lp.width, lp.height);
	}
	
	// the mask is used to preserve width / height / aspect ratio, and will insert a flexible margin if possible
	static void addSubview(ViewGroup parent, View child, Rect frame, int mask) {
		// Margins come from the parent's current size, so the parent must already be laid out for
		// the far-side margins pr and pb to mean anything.
		int parentWidth = parent.getWidth();
		int parentHeight = parent.getHeight();
		
		float w = frame.size.width;
		float h = frame.size.height;
		float pl = frame.origin.x;
		float pr = parentWidth - w - pl;
		float pt = frame.origin.y;
		float pb = parentHeight - h - pt;
		
		// A flexible dimension becomes MATCH_PARENT, and the margins on both sides are kept so the
		// view stretches between them.
		if((mask & FlexibleWidth) != 0) w = RelativeLayout.LayoutParams.MATCH_PARENT;
		if((mask & FlexibleHeight) != 0) h = RelativeLayout.LayoutParams.MATCH_PARENT;
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)w, (int)h);
		lp.alignWithParent = true;

		// set margins
		if((mask & FlexibleWidth) == 0)
			if((mask & FlexibleLeftMargin) != 0)
				if((mask & FlexibleRightMargin) != 0) {
					// When both margins are flexible, the smaller margin is taken off both sides
					// and the view is centred. For example, parent width 320, x 20 and width 100
					// give pl 20 and pr 200, which become pl 0 and pr 180.
					float minPadding = Math.min(pl, pr);
					pl = pl - minPadding;
					pr = pr - minPadding;

					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
					// When only the left margin is flexible, the view keeps its right margin and
					// is pinned to the right edge.
					pl = 0;
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else
				{
				// This else pairs with the FlexibleLeftMargin test: with a fixed left margin, the
				// view keeps its left margin and is pinned to the left edge.
				pr = 0;
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				}

		if((mask & FlexibleHeight) == 0)
			if((mask & FlexibleTopMargin) != 0)
				if((mask & FlexibleBottomMargin) != 0) {
					// Vertical margins follow the same rules as the horizontal ones above.
					float minPadding = Math.min(pt, pb);
					pt = pt - minPadding;
					pb = pb - minPadding;

					lp.addRule(RelativeLayout.CENTER_VERTICAL);
				} else {
					pt = 0;
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				} 
				else
				{
				// As horizontally, this else pairs with the FlexibleTopMargin test, so the view is
				// pinned to the top with its top margin.
				pb = 0;
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}

		lp.setMargins((int)pl, (int)pt, (int)pr, (int)pb);

		int l = (int)frame.origin.x;
		int t = (int)frame.origin.y;
		int r = l + (int)frame.size.width;
		int b = t + (int)frame.size.height;
		
		// Laying the child out at its frame gives it correct bounds at once, before the parent's
		// next layout pass applies the RelativeLayout params.
		child.layout(l, t, r, b);
		parent.addView(child, lp);
	}
	
	static void addSubview(ViewGroup parent, View child, Rect frame) {
		// it's possible to use RelativeLayout here but it's unduly complicated;
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams((int)frame.size.width, (int)frame.size.height, (int)frame.origin.x, (int)frame.origin.y);
		child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
		parent.addView(child, lp);
	}
	

	static void disableViewOverscroll(View view)
	{
		try {
			// The method is looked up by name so this runs on platforms where View lacks it; any
			// failure leaves overscroll unchanged.
			Method setOverScrollMode = view.getClass().getMethod("setOverScrollMode", int.class);
			setOverScrollMode.invoke(view, View.OVER_SCROLL_NEVER);
		} catch (Exception x) {} // silently ignore if this fails
	}
	
	static int getBackgroundColor(View view) {
		Drawable drawable = view.getBackground();
		if (drawable != null) {
			// PaintDrawable is checked first, including the ones setCornerRadius installs, because
			// its colour lives in its Paint.
			if (PaintDrawable.class.isAssignableFrom(drawable.getClass())) {
				return ((PaintDrawable)drawable).getPaint().getColor();
			} else if (ColorDrawable.class.isAssignableFrom(drawable.getClass())) {
				try {
					// getColor may be missing, so it is called through reflection
					Method getColor = drawable.getClass().getMethod("getColor");
					return (Integer)getColor.invoke(drawable);
				} catch (Exception ex) {
					// The fallback reads the colour straight from a field of the drawable's shared
					// state; if neither route works, the result is transparent.
					Drawable.ConstantState state = drawable.getConstantState();
					try {
						Field mUseColor = state.getClass().getDeclaredField("mUseColor");
						mUseColor.setAccessible(true);
						return mUseColor.getInt(state);
					} catch (Exception ex2) {
						// silently ignore and return transparent
					}
				}
			}
		}
		return Color.TRANSPARENT;
	}
	
	static void setCornerRadius(View view, float radius)
	{
		PaintDrawable roundedDrawable = new PaintDrawable();
		// Carries the current background colour over to the rounded drawable; a background that is
		// neither a PaintDrawable nor a ColorDrawable becomes transparent.
		roundedDrawable.getPaint().setColor(getBackgroundColor(view));
        roundedDrawable.setCornerRadius(radius);
        view.setBackgroundDrawable(roundedDrawable);
	}
	
	/*** Screen density ***/
	static private float screenDensity = 0;
	
	static float screenDensity() {
		// Zero marks the density as not yet read; it is then fetched once from the application
		// context and reused.
		if (screenDensity == 0) {
			screenDensity = Application.context().getResources().getDisplayMetrics().density;
		}		
		return screenDensity;
	}

	/*** setAlpha ***/
	static private boolean setAlphaChecked = false;
	private static boolean setAlphaSupported = false;
	
	static public void setAlpha(View view, float alpha) {
		// The reflection probe runs once and its result is cached in setAlphaSupported; on
		// platforms without View.setAlpha the call does nothing.
		if (!setAlphaChecked) {
			try {
				View.class.getMethod("setAlpha", float.class);
				setAlphaSupported = true;
			} catch (NoSuchMethodException ex) {
				setAlphaSupported = false;
			}
			setAlphaChecked = true;
		}
		
		if (setAlphaSupported) {
			view.setAlpha(alpha);
		}
	}
	
	/**
	 * Applies an alpha from 0 to 255 to a view's background and content. Only ViewGroups are
	 * walked child by child, and text keeps its colours with the new alpha.
	 */
	static private void recursiveSetAlpha(View view, int alpha) {
		Drawable drawable = view.getBackground();
		if (drawable != null) {
			drawable.setAlpha(alpha);
		}

		if (view instanceof ImageView) {
			((ImageView)view).setAlpha(alpha);
		} else if (view instanceof TextView) {
			((TextView)view).setTextColor(((TextView)view).getTextColors().withAlpha(alpha));
		} else if (view instanceof ProgressBar) {
			((ProgressBar)view).getProgressDrawable().setAlpha(alpha);
		} else if (view instanceof ViewGroup) {
			int count = ((ViewGroup)view).getChildCount();
			for (int i = 0; i < count; i ++) {
				recursiveSetAlpha(((ViewGroup)view).getChildAt(i), alpha);
			}
		}
	}
}
