/*
 * Forwards every Activity lifecycle callback to a ViewControllerHelper made in the constructor, so
 * the helper exists before onCreate. Where the helper is called relative to super varies by
 * callback. Most call super first, onStart and onStop wrap super in pre and post hooks, and
 * onDestroy tells the helper before super. Presenting, dismissing, the context and the root view
 * all go through the same helper, and the view controller methods at the end are empty hooks for
 * subclasses.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The Activity that view controllers extend.  Each Activity callback is handed to a
 * {@code ViewControllerHelper}, which turns it into the {@link ViewController} lifecycle calls
 * and the {@link Application} state notifications.  Subclasses override the lifecycle methods
 * ({@link #init}, {@link #viewDidLoad}, ...) rather than the Activity callbacks.
 *
 * @see ViewController
 */
public class StandardViewController extends Activity implements ViewController {
    /**
     * Made in the constructor and never reassigned, so every callback below can rely on it.
     */
    private ViewControllerHelper helper;

    /**
     * Creates a view controller whose view is an empty {@code FrameLayout}, unless {@link #init}
     * sets a content view.
     */
    public StandardViewController() {
        helper = new ViewControllerHelper(this);
    }

    /**
     * Creates a view controller whose view is inflated from a layout resource.
     *
     * @param layoutResID The resource id of the layout to show.
     */
    protected StandardViewController(int layoutResID) {
        helper = new ViewControllerHelper(this, layoutResID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        helper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // The pre and post hooks let the helper act both before and after the Activity itself
        // starts.
        helper.onPreStart();
        super.onStart();
        helper.onPostStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        helper.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.onPause();
    }

    @Override
    protected void onStop() {
        // The same wrapping as onStart, so the helper sees the stop both before and after the
        // Activity handles it.
        helper.onPreStop();
        super.onStop();
        helper.onPostStop();
    }

    @Override
    protected void onDestroy() {
        // The helper is told before super.onDestroy, while the Activity is still intact.
        helper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        helper.onLowMemory();
    }

    /**
     * Touches are swallowed while another view controller is being presented.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // When the helper returns true, the event is consumed and super never sees it.
        return helper.dispatchTouchEvent(e) || super.dispatchTouchEvent(e);
    }

    public void presentViewController(ViewLauncher viewLauncher) {
        helper.presentViewController(viewLauncher);
    }

    public void dismissViewController() {
        helper.dismissViewController();
    }

    public Context getContext() {
        return helper.getContext();
    }

    /**
     * The container that subclasses add their views to, as ExampleViewController does with its
     * picker.
     */
    public ViewGroup view() {
        return helper.view();
    }

    /**
     * Empty defaults, so a subclass overrides only the hooks it needs; ExampleViewController
     * overrides viewDidLoad to build its view.
     */
    public void init() {}

    public void viewDidLoad() {}

    public void viewDidUnload() {}

    public void viewWillAppear() {}

    public void viewDidAppear() {}

    public void viewWillDisappear() {}

    public void viewDidDisappear() {}

    public void didReceiveMemoryWarning() {}

    public void willRotateToInterfaceOrientation(int interfaceOrientation) {}

    public void didRotateFromInterfaceOrientation(int interfaceOrientation) {}
}
