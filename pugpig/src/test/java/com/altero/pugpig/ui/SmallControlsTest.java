/*
 * Checks ProgressView, ActivityIndicatorView, Animation.setHidden and ScrollView inside one
 * Robolectric activity. The test is the scroll view's delegate, and records each drag end and each
 * deceleration end in calls. The main looper is paused, so idle advances its clock, and the test
 * calls computeScroll itself where frame drawing would.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.TestViewController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Progress in percent, shown and hidden views, one spinner per indicator, a paging scroll view
 * that settles on a page, and one without paging that flings on.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallControlsTest implements ScrollViewDelegate
{
    private final List<String> calls = new ArrayList<String>();

    /**
     * Left empty because only drag ends and deceleration ends are asserted.
     */
    public void scrollViewDidScroll(ScrollView scrollView) {}
    public void scrollViewDidEndDragging(ScrollView scrollView, boolean willDecelerate) { calls.add("dragged"); }
    /**
     * The x offset is a float, so a stop at 300 is recorded as "stopped 300.0".
     */
    public void scrollViewDidEndDecelerating(ScrollView scrollView) { calls.add("stopped " + scrollView.contentOffset().x); }

    private void idle(int ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void smallControlsWork()
    {
        TestViewController vc = Robolectric.buildActivity(TestViewController.class).setup().get();
        ProgressView progress = new ProgressView(vc);
        progress.setProgress(0.456f);
        // 0.456 gives 45.6 percent, and the fraction is dropped rather than rounded up to 46.
        assertEquals(45, progress.getProgress());

        ActivityIndicatorView spinner = new ActivityIndicatorView(vc);
        spinner.setStyleForColor(Color.WHITE);
        assertEquals(1, spinner.getChildCount());

        View view = new View(vc);
        vc.view().addView(view, new FrameLayout.LayoutParams(100, 100));
        // Style.None with no duration hides the view at once.
        Animation.setHidden(view, true, Animation.Style.None, 0);
        assertEquals(View.GONE, view.getVisibility());
        Animation.setHidden(view, false, Animation.Style.Fade | Animation.Style.SlideUp, 0.1f);
        // Showing is visible at once, even when animated.
        assertEquals(View.VISIBLE, view.getVisibility());
        Animation.setHidden(view, true, Animation.Style.Fade, 0.1f);
        // Hiding with a fade keeps the view visible until the animation ends.
        assertEquals(View.VISIBLE, view.getVisibility());
        idle(500);
        // 500 ms of looper time is well past the 0.1 given, so the view is gone.
        assertEquals(View.GONE, view.getVisibility());

        ScrollView scrollView = new ScrollView(vc);
        scrollView.setPagingEnabled(true);
        scrollView.setScrollDelegate(this);
        vc.view().addView(scrollView, new FrameLayout.LayoutParams(300, 200));
        // 900 wide gives three pages of the scroll view's 300 width.
        scrollView.setContentSize(new Size(900, 200));
        idle(100);
        // The content view is measured at the content width only after the looper has run.
        assertEquals(900, scrollView.contentView().getMeasuredWidth());
        scrollView.setContentOffset(new Point(100, 0));
        idle(300);
        // An offset set in code is kept between pages even with paging on: 100 stays 100.
        assertEquals(100, scrollView.contentOffset().x, 0);
        // a quick swipe to the left settles on the next page
        long t = SystemClock.uptimeMillis();
        // 100 px to the left in 40 ms counts as a quick swipe, so the view moves from 100 to the
        // next page boundary at 300 rather than back to 0.
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 100, 0));
        // Robolectric draws no frames, so the test runs the scroller as each frame would
        for (int i = 0; i < 10; i++) {
            idle(100);
            scrollView.computeScroll();
        }
        assertEquals(300, scrollView.contentOffset().x, 0);
        // The drag end is reported first, and the last report is the stop on the page.
        assertEquals("dragged", calls.get(0));
        assertEquals("stopped 300.0", calls.get(calls.size() - 1));

        // without paging the scroll view's own fling carries on after the release
        scrollView.setPagingEnabled(false);
        t = SystemClock.uptimeMillis();
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 150, 100, 0));
        // The offset at release, compared after ten simulated frames.
        float released = scrollView.contentOffset().x;
        for (int i = 0; i < 10; i++) {
            idle(100);
            scrollView.computeScroll();
        }
        assertTrue(scrollView.contentOffset().x > released);
    }
}
