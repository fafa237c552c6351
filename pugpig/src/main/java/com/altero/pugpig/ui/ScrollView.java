package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/*
 * A generic subclass of HorizontalScrollView that
 * provides enhanced functionality primarily used by Pugpig.
 * 1) Provide the ability to track scroll movement and report when movement
 *    has stopped.
 * 2) Allow callers to add views to a single content view without having to
 *    muck around with LayoutParams.
 * 3) Calls layoutSubviews for the class to procedurally position subviews. Layout
 *    is in content view coordinates, not screen coordinates.
 * 4) Basic support for paging via a 'snappy-scroll'.
 * 5) Property getters/setters for Pugpig.
 * 6) Support for double tap, pinch gestures etc.
 */
class ScrollView extends HorizontalScrollView
{
  private      boolean          inLayout;
  private      FixedAbsoluteLayout contentView;
  private      ScrollViewDelegate delegate;
  private      boolean          scrolling;
  private      Runnable         pagingRunnable;
  private      boolean          internalScroll;
  private      boolean          tracking;
  private      boolean          pagingEnabled;
  private      int              minFlingVelocity;
  private      int              maxFlingVelocity;

  ScrollView( Context context )
  {
    super(context);
    createContentView();
  }

  ScrollView( Context context, AttributeSet attrs )
  {
    super(context,attrs);
    createContentView();
  }

  ScrollView( Context context, AttributeSet attrs, int defStyle )
  {
    super(context,attrs,defStyle);
    createContentView();
  }

  boolean isScrolling()
  {
    return scrolling;
  }

  protected void destroy()
  {
    if (contentView!=null) {
      // Calls super because the overridden removeViewInLayout forwards to the content view.
      super.removeViewInLayout(contentView);
      contentView = null;
    }
  }

  private void createContentView()
  {
    ViewConfiguration configuration = ViewConfiguration.get(getContext());
    minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

    setHorizontalFadingEdgeEnabled(false);
    setVerticalFadingEdgeEnabled(false);

    ViewUtils.disableViewOverscroll(this);

    // HorizontalScrollView allows a single child, so the content view is added through super
    // before the field is set. Later adds are routed into it.
    super.addView(new FixedAbsoluteLayout(getContext()));
    contentView = (FixedAbsoluteLayout)getChildAt(0);

    contentView.setBackgroundColor(Color.TRANSPARENT);
    contentView.setBackgroundDrawable(null);

    setOnTouchListener(flingTouchListener);
  }

  protected void onScroll()
  {
  }

  protected void onScrollStopped()
  {
  }

  void setPagingEnabled( boolean newPagingEnabled )
  {
    pagingEnabled = newPagingEnabled;
  }

  boolean isPagingEnabled()
  {
    return pagingEnabled;
  }

  public void setScrollDelegate( ScrollViewDelegate newDelegate )
  {
    delegate = newDelegate;
  }

  public ScrollViewDelegate scrollDelegate()
  {
    return delegate;
  }

  FixedAbsoluteLayout contentView()
  {
    return contentView;
  }

  @Override
  public void addView( View child )
  {
    if (contentView!=null)
      contentView.addView(child);
    else
      super.addView(child);
  }

  @Override
  public void addView( View child, int index )
  {
    if (contentView!=null)
      contentView.addView(child,index);
    else
      super.addView(child,index);

  }

  @Override
  public void addView( View child, ViewGroup.LayoutParams params )
  {
    if (contentView!=null)
      contentView.addView(child,params);
    else
      super.addView(child,params);
  }

  @Override
  public void removeViewInLayout( View view )
  {
    contentView.removeViewInLayout(view);
  }

  public void removeAllViews()
  {
    contentView.removeAllViews();
  }

  public void bringChildToFront( View view )
  {
    contentView.bringChildToFront(view);
  }

  int numberOfSubviews()
  {
    return contentView.getChildCount();
  }

  View subviewAtIndex( int i )
  {
    return contentView.getChildAt(i);
  }

  ArrayList subviews()
  {
    final int count = numberOfSubviews();
    ArrayList subviewList = new ArrayList(count);
    for(int i=0; i<count; i++)
      subviewList.add(subviewAtIndex(i));
    return subviewList;
  }

  void scrollTo( Point dest, boolean animated )
  {
    if (animated)
      smoothScrollTo((int)dest.x,(int)dest.y);
    else {
      // Suppresses stop tracking for an instant programmatic scroll. onScroll and
      // scrollViewDidScroll still fire, but scrollViewDidEndDecelerating does not.
      internalScroll = true;
      scrollTo((int)dest.x,(int)dest.y);
      internalScroll = false;
    }
  }

  @Override
  public void scrollTo( int x, int y )
  {
    if (!inLayout) // needed because this call can trigger from walking view hierarchy during layout (poorly!)
      super.scrollTo(x,y);
  }

  public Size contentSize()
  {
    return new Size(contentView.getWidth(), contentView.getHeight());
  }

  public void setContentSize(Size size) {
    contentView.setLayoutParams(new FrameLayout.LayoutParams((int)size.width, (int)size.height));
    // If reflection fails, the exceptions are swallowed and the new size only takes effect from
    // the layout params at the next layout pass.
    try {
        // Force the content view's frame immediately rather than waiting for a layout pass
        Method setFrame = View.class.getDeclaredMethod("setFrame", int.class, int.class, int.class, int.class);
        setFrame.setAccessible(true);
        setFrame.invoke(contentView, 0, 0, (int)size.width, (int)size.height);
    } catch (NoSuchMethodException e) {
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }

  public Point contentOffset()
  {
    return new Point(getScrollX(), getScrollY());
  }

  public void setContentOffset(Point contentOffset)
  {
    scrollTo(contentOffset, false);
  }

  public void setContentOffset(Point contentOffset, Boolean animated)
  {
    scrollTo(contentOffset, animated);
  }

  private void trackScrollMovement()
  {
    //
    // Clear the callback if it arrives later, because paused scrolling was reported
    //
    if (pagingRunnable!=null) {
      // There is no handler while the view is detached, so there is nothing to remove.
      if (getHandler()!=null)
        getHandler().removeCallbacks(pagingRunnable);
      pagingRunnable = null;
    }

    scrolling = true;

    class Checker implements Runnable
    {
      private int x, y;

      public Checker( int x, int y )
      {
        super();
        this.x = x;
        this.y = y;
      }

      public void run()
      {
        int newx = getScrollX();
        int newy = getScrollY();

        // Polls every 100 ms. It keeps polling while a finger is down or the position moved since
        // the last poll, so the stop is reported at least 100 ms after the last movement.
        if (tracking || newx!=x || newy!=y) {
          pagingRunnable = new Checker(newx, newy);
          postDelayed(pagingRunnable, 100);
        }
        else {
          pagingRunnable = null;
          scrolling = false;
          onScrollStopped();
          if (delegate!=null)
            delegate.scrollViewDidEndDecelerating(ScrollView.this);
        }
      }
    }

    //
    // Kick off a check to see if we've reached the end of the scroll
    //
    pagingRunnable = new Checker(getScrollX(), getScrollY());
    postDelayed(pagingRunnable, 100);
  }

  @Override
  public void computeScroll()
  {
    int saveX = getScrollX();
    int saveY = getScrollY();

    super.computeScroll();

    //
    // The immediate refresh cycle hitting the scroller determines whether
    // there is scrolling to be done or not. Unfortunately it plays
    // tricks like flagging that no scrolling will be done to save cycles,
    // which throws out all the official ways to see if there is even an
    // animation in progress - and only at the very moment we need to know.
    // Discover this, and stop the animation ourselves so that we don't set
    // off another event hop later.
    //
    if (saveX==getScrollX() && saveY==getScrollY()) {
      try {
        Field mScroller = HorizontalScrollView.class.getDeclaredField("mScroller");
        mScroller.setAccessible(true);

        Scroller scroller = (Scroller)mScroller.get(this);
        // Aborts only when the scroller still claims to run but its target equals the current
        // position, meaning there is nothing left to move.
        if (!scroller.isFinished() && saveX==scroller.getFinalX() && saveY==scroller.getFinalY()) {
          scroller.abortAnimation();
        }
      }
      catch (Exception ex) {
        // Ignore
      }
    }
  }

  @Override
  protected boolean onRequestFocusInDescendants( int direction, Rect previouslyFocusedRect )
  {
    //
    // Report focus as handled so that descendants never take focus and
    // trigger an automatic scroll.
    //
    return true;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    // Subclass layout runs after inLayout is cleared, so scrollTo calls from layoutSubviews take
    // effect.
    inLayout = true;
    super.onLayout(changed, left, top, right, bottom);
    inLayout = false;
    layoutSubviews();
  }

  public void layoutSubviews()
  {
  }

  @Override
  protected void onScrollChanged( int l, int t, int oldl, int oldt )
  {
    super.onScrollChanged(l, t, oldl, oldt);

    if (!internalScroll)
      trackScrollMovement();

    // Runs for every scroll change, including suppressed internal ones.
    onScroll();

    if (delegate!=null)
      delegate.scrollViewDidScroll(this);
  }

  @Override
  public boolean onInterceptTouchEvent( MotionEvent ev )
  {
    //
    // We use this timing for touch hijack: on an up step, we intercept the event and use
    // it so that we can implement swipe paging mode
    //
    flingTouchListener.onTouch(this,ev);
    return super.onInterceptTouchEvent(ev);
  }

//// ADD TOUCH LISTENER ////

  private View.OnTouchListener  addedTouchListener;
  private void addOnTouchListener(View.OnTouchListener newTouchListener) {
    // Holds one listener only; a second call replaces the first. It gets first refusal on every
    // event.
    addedTouchListener = newTouchListener;
  }

  private class FlingTouchListener implements View.OnTouchListener
  {
    private VelocityTracker velocityTracker;

    public boolean onTouch( View v, MotionEvent event )
    {
      if (addedTouchListener!=null && addedTouchListener.onTouch(v, event)) {
        return true;
      }

      if (event.getAction()==MotionEvent.ACTION_DOWN) {
        if (pagingEnabled) {
          if (velocityTracker==null)
            velocityTracker = VelocityTracker.obtain();
          velocityTracker.addMovement(event);
        }

        tracking = true;
        // Returning false lets HorizontalScrollView keep handling the drag itself.
        return false;
      }
      else if (event.getAction()==MotionEvent.ACTION_MOVE) {
        if (pagingEnabled) {
          if (velocityTracker==null)
            velocityTracker = VelocityTracker.obtain();
          velocityTracker.addMovement(event);
        }

        tracking = true;
        return false;
      }
      else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
        //
        // Induce a secondary callback when we're done with scrolling. This is necessary
        // because finished scrolling has to wait until the scroll view reports that there
        // really is no more movement.
        //
        if (tracking && delegate!=null)
          delegate.scrollViewDidEndDragging(ScrollView.this,true);

        //
        // We get up or cancel event if the user tries to scroll off the
        // normal bounds of the horizontal scroller. The contract of this scroller
        // is different because we are creating paging behaviour, which means that
        // the only scroll bounds are the full ones of the scroller.
        //
        tracking = false;
        if (pagingEnabled) {
          float vX = 0, vY = 0;
          if (velocityTracker!=null) {
            velocityTracker.addMovement(event);
            // Velocity is in pixels per second, clamped to the platform maximum fling speed.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            vX = velocityTracker.getXVelocity();
            vY = velocityTracker.getYVelocity();
            velocityTracker.recycle();
            velocityTracker = null;
          }

          final int scrollX = getScrollX();
          final int pageWidth = v.getMeasuredWidth();

          // Rounds to the nearest page. With pageWidth 1000 and scrollX 1600, (1600+500)/1000
          // gives page 2.
          int activePage = (scrollX + pageWidth / 2) / pageWidth;

          // The fling only counts when it is more than twice as horizontal as vertical. If vY is 0
          // and vX is nonzero, the ratio is infinite and passes. If both are 0, the ratio is NaN
          // and fails, so rounding is kept.
          if (Math.abs(vX / vY) > 2) {
            // A positive vX moves the content back, so the page is floored. With scrollX 1600 and
            // width 1000, this gives page 1; a negative fling gives page 2.
            if (vX > minFlingVelocity) {
              activePage = scrollX / pageWidth;
            } else if (vX < -minFlingVelocity) {
              activePage = scrollX / pageWidth + 1;
            }
          }

          scrollTo(new Point(activePage * pageWidth, 0), true);
        }

        // With paging on, returning true keeps the view's own onTouchEvent from seeing this up or
        // cancel. With paging off the view ends its drag and flings as usual.
        return pagingEnabled;
      }

      return false;
    }

    private void cancel()
    {
      // onTouch already clears tracking on up or cancel, so this only acts when that event never
      // reached the listener.
      if (tracking) {
        if (delegate!=null)
          delegate.scrollViewDidEndDragging(ScrollView.this, true);

        tracking = false;
        if (pagingEnabled && velocityTracker!=null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
      }
    }
  }
  private FlingTouchListener flingTouchListener = new FlingTouchListener();

// GESTURES MANAGING  ///////////////////////////////////////////////////////////////////////////

  private ArrayList gestures = new ArrayList();

  public void addGestureListener(GestureDetector.OnGestureListener listener)
  {
    gestures.add(new GestureDetector(getContext(), listener));
  }
  public void addGestureListener(ScaleGestureDetector.OnScaleGestureListener listener)
  {
    gestures.add(new ScaleGestureDetector(getContext(), listener));
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event)
  {
    // Any detector that consumes the event stops dispatch to the scroll view and children, and the
    // cancel below is skipped too.
    for (Object gesture : gestures) {
      // isAssignableFrom also accepts subclasses of each detector type.
      if (GestureDetector.class.isAssignableFrom(gesture.getClass())) {
        if (((GestureDetector) gesture).onTouchEvent(event)) {
          return true;
        }
      } else if (ScaleGestureDetector.class.isAssignableFrom(gesture.getClass())) {
        if (((ScaleGestureDetector) gesture).onTouchEvent(event)) {
          return true;
        }
      }
    }
    boolean result = super.dispatchTouchEvent(event);

    //
    // HorizontalScrollView will take our events until an Up event occurs, which is potentially
    // never. We have to uninstall our fake paging handling code right at the end of all this
    // if we started using it.
    //
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      flingTouchListener.cancel();
    }

    return result;
  }
//END// GESTURES MANAGING ////////////////////////////////////////////////////////
}
