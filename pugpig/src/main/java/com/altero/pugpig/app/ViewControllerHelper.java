/*
 * Does the lifecycle work that a ViewController activity delegates to it, turning Android
 * callbacks into view-controller callbacks and app-wide notifications. Static fields are shared by
 * every helper and track launch, active state, the number of started activities and the foreground
 * activity. Because of this, the app-level notifications and ApplicationDelegate calls fire on
 * transitions of the whole app, not of each activity. presentViewController packs the launch
 * details into an intent, and onCreate in the new activity unpacks them to run the chosen init
 * method and callbacks. onCreate must run before onPreStart, which uses the view it sets.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.ParcelableObject;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Method;

class ViewControllerHelper {
    private Activity activity;

    private static boolean finishedLaunching = false;
    private static boolean isActive = false;
    private static int activityCount = 0;
    private static Activity foregroundActivity = null;
    private static boolean isPresenting = false;

    private boolean wasCreated = false;
    private int currentOrientation;

    private ViewGroup view;
    private int layoutResID;
    private Runnable sizeRunnable;

    ViewControllerHelper(Activity activity) {
        this.activity = activity;
    }

    ViewControllerHelper(Activity activity, int layoutResID) {
        this.activity = activity;
        this.layoutResID = layoutResID;
    }

    void presentViewController(ViewLauncher launcher) {
        // Stays set until the presented activity's first layout pass completes; while it is set,
        // dispatchTouchEvent returns true.
        isPresenting = true;

        Intent intent = new Intent(activity, launcher.cls);
        // The method, arguments and runnables travel as ParcelableObject extras, and onCreate
        // reads them back under these same keys.
        intent.putExtra("initMethod", new ParcelableObject(launcher.method));
        intent.putExtra("initArguments", new ParcelableObject(launcher.args));
        intent.putExtra("onInitRunnable", new ParcelableObject(launcher.onInitRunnable));
        intent.putExtra("onLoadRunnable", new ParcelableObject(launcher.onLoadRunnable));

        activity.startActivity(intent);
    }

    void dismissViewController() {
        activity.finish();
    }

    Context getContext() {
        return activity;
    }

    @SuppressWarnings("unchecked")
    void onCreate(Bundle savedInstanceState) {
        // Runs on every create but only takes effect the first time; it must come before the
        // delegate call below, which needs Application.delegate.
        Application.initialiseFromActivity(activity);

        // Stored so didRotateFromInterfaceOrientation can report the previous orientation.
        currentOrientation = activity.getResources().getConfiguration().orientation;

        Intent intent = activity.getIntent();

        // Both extras are present only for activities started through presentViewController;
        // otherwise init() is called. A null method finishes the activity, and null arguments
        // select the call form without an argument array.
        if (intent.hasExtra("initMethod") && intent.hasExtra("initArguments")) {
            Method initMethod = (Method)((ParcelableObject)intent.getParcelableExtra("initMethod")).object();
            Object[] initArgs = (Object[])((ParcelableObject)intent.getParcelableExtra("initArguments")).object();

            if (initMethod == null)
                activity.finish();
            else if (initArgs == null)
                Dispatch.invokeMethod(initMethod, activity);
            else
                Dispatch.invokeMethod(initMethod, activity, initArgs);
        }
        else
            ((ViewController)activity).init();

        if (intent.hasExtra("onInitRunnable")) {
            RunnableWith<Activity> onInitRunnable = (RunnableWith<Activity>)((ParcelableObject)intent.getParcelableExtra("onInitRunnable")).object();

            if (onInitRunnable != null)
                onInitRunnable.run(activity);
        }

        // The flag is static, so the launch notification and didFinishLaunching happen only for
        // the first activity created in the process.
        if (!finishedLaunching) {
            finishedLaunching = true;

            NotificationCenter.postNotification(Application.DidFinishLaunchingNotification, null);
            Application.delegate.didFinishLaunching();
        }

        // With a layout resource, the content root is taken after inflation. Without one, an empty
        // or missing content root is replaced by a full-size FrameLayout, so view is non-null
        // afterwards.
        if (layoutResID != 0) {
            activity.setContentView(layoutResID);
            view = (ViewGroup)activity.findViewById(android.R.id.content);
        }
        else {
            view = (ViewGroup)activity.findViewById(android.R.id.content);

            if (view == null || view.getChildCount() == 0) {
                view = new FrameLayout(getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

                activity.setContentView(view);
            }
        }

        // Marks that the next layout pass follows creation, so viewDidLoad runs once rather than
        // on every start.
        wasCreated = true;
    }

    /**
     * Defers the view callbacks to the first global layout after start, when sizes are known; the
     * listener removes itself, so it fires once per start.
     */
    void onPreStart() {
        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // After a restart wasCreated is false, so only viewWillAppear and viewDidAppear
                // run.
                if (wasCreated) {
                    ((ViewController)activity).viewDidLoad();

                    // Invalidate the single child after layout so size dependent drawing is redone
                    if (view.getChildCount() == 1)
                        view.getChildAt(0).invalidate();

                    Intent intent = activity.getIntent();

                    if (intent.hasExtra("onLoadRunnable")) {
                        @SuppressWarnings("unchecked")
                        RunnableWith<Activity> onLoadRunnable = (RunnableWith<Activity>)((ParcelableObject)intent.getParcelableExtra("onLoadRunnable")).object();

                        if (onLoadRunnable != null)
                            onLoadRunnable.run(activity);
                    }
                }

                ((ViewController)activity).viewWillAppear();
                ((ViewController)activity).viewDidAppear();

                // Ends the presentation state set by presentViewController and clears the creation
                // flag for later starts.
                isPresenting = false;
                wasCreated = false;
            }
        };

        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);

        // Requests a layout if none is pending, so the listener above is sure to fire.
        if (!view.isLayoutRequested())
            view.requestLayout();
    }

    void onPostStart() {
        // Counts started activities across all helpers; onPreStop takes it back down, and zero
        // means no activity is started.
        ++activityCount;
    }

    void onRestart() {
        // Android calls onRestart before onStart, so the count is still zero here only when every
        // activity had stopped, that is, when the app is returning from the background.
        if (activityCount == 0) {
            NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null);
            Application.delegate.willEnterForeground();
        }
    }

    void onResume() {
        // The first activity to resume claims the foreground and top view controller; while
        // another still holds it, this one is not recorded.
        if (foregroundActivity == null) {
            foregroundActivity = activity;
            Application.topViewController = (ViewController)activity;
        }

        // isActive makes didBecomeActive fire only on a change from inactive to active, not on
        // each resume.
        if (!isActive) {
            NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
            Application.delegate.didBecomeActive();

            isActive = true;
        }
    }

    /**
     * Example: when moving from A to B, A pauses and clears foregroundActivity, then B resumes
     * within 100 ms and claims it. The delayed check then finds a foreground activity and posts no
     * resign.
     */
    void onPause() {
        if (foregroundActivity == activity)
            foregroundActivity = null;

        // Use a slight time delay when calling willResignActive, to prevent false calls when
        // going from one Activity to another
        Dispatch.mainQueue().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForegroundActivityState();
            }
        }, 100);
    }

    void onPreStop() {
        // Example: with one started activity, stopping it brings the count to 0, so the resign
        // check runs now instead of waiting for the delayed one.
        --activityCount;

        if (activityCount == 0)
            checkForegroundActivityState();

        ((ViewController)activity).viewWillDisappear();
    }

    void onPostStop() {
        ((ViewController)activity).viewDidDisappear();

        // The background notification follows viewDidDisappear of the last activity to stop.
        if (activityCount == 0) {
            NotificationCenter.postNotification(Application.DidEnterBackgroundNotification, null);
            Application.delegate.didEnterBackground();
        }
    }

    void onDestroy() {
        ((ViewController)activity).viewDidUnload();

        // Clears the top view controller only if it is this activity; a later onResume sets it
        // again while foregroundActivity is null.
        if (Application.topViewController == activity)
            Application.topViewController = null;

        // Termination is posted when no activity is started at destroy time, and no delegate
        // method is called for it.
        if (activityCount == 0)
            NotificationCenter.postNotification(Application.WillTerminateNotification, null);
    }

    private void checkForegroundActivityState() {
        // Resign fires once per active period and only while no activity holds the foreground.
        if (isActive && foregroundActivity == null) {
            NotificationCenter.postNotification(Application.WillResignActiveNotification, null);
            Application.delegate.willResignActive();

            isActive = false;
        }
    }

    void onConfigurationChanged(Configuration newConfig) {
        final int newOrientation = newConfig.orientation;

        // Cancels a poll still pending from an earlier change so two pollers do not run at once.
        if (sizeRunnable != null) {
            if (view().getHandler() != null)
                view().getHandler().removeCallbacks(sizeRunnable);

            sizeRunnable = null;
        }

        ((ViewController)activity).willRotateToInterfaceOrientation(newOrientation);

        // Polls every 25 ms until the view size differs from the size captured at the change, then
        // reports the old orientation and stores the new one. Example: with 720x1280 captured, it
        // keeps polling while the size is 720x1280, and at 1280x720 it reports portrait.
        class SizeChecker implements Runnable {
            Size currentSize;

            public SizeChecker(Size currentSize) {
                this.currentSize = currentSize;
            }

            public void run() {
                Size activeSize = new Size(view.getWidth(), view.getHeight());

                // Keep polling while the view still has the size it had before the change
                if (activeSize.equals(currentSize)) {
                    // Each repeat stores its new runnable, so a later configuration change can
                    // cancel the latest pending poll.
                    sizeRunnable = new SizeChecker(currentSize);
                    // Poll again in 25 ms
                    view().postDelayed(sizeRunnable, 25);
                }
                else {
                    ((ViewController)activity).didRotateFromInterfaceOrientation(currentOrientation);
                    currentOrientation = newOrientation;
                }
            }
        }

        // Call didRotateFromInterfaceOrientation once the view size has changed
        sizeRunnable = new SizeChecker(new Size(view.getWidth(), view.getHeight()));
        // Posted rather than run directly, so the first size check happens after the current
        // message.
        view.post(sizeRunnable);
    }

    void onLowMemory() {
        ((ViewController)activity).didReceiveMemoryWarning();
    }

    boolean dispatchTouchEvent(MotionEvent e) {
        // Returns true from presentViewController until the next first-layout listener finishes.
        return isPresenting;
    }

    ViewGroup view() {
        return view;
    }
}
