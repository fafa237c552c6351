/*
 * Drives TestViewController activities through Robolectric's ActivityController and compares the
 * recorded view controller calls, delegate calls and UIApplication notifications with expected
 * sequences. launch builds and sets up an activity and keeps its controller in open, and the
 * @After method pauses, stops and destroys each of those. The presenting tests read the intent the
 * presenting activity started and launch it themselves, because Robolectric does not start it.
 * Timed idles of the main looper let delayed tasks run at the points under test.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import com.altero.pugpig.TestApplicationDelegate;
import com.altero.pugpig.TestViewController;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A view controller's lifecycle: app state changes, rotation, presenting and dismissing. Each
 * test closes its activities, so the app is in the background again at its end.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewControllerTest {
    private final List<String> notifications = new ArrayList<String>();
    /**
     * Holds the controllers built by launch. The first test builds its own controller and destroys
     * it itself, so that one is never added here.
     */
    private final List<ActivityController<TestViewController>> open = new ArrayList<ActivityController<TestViewController>>();

    private void applicationNotification(Notification notification) {
        if (notification.name().startsWith("UIApplication"))
            notifications.add(notification.name().replace("UIApplication", "").replace("Notification", ""));
    }

    private TestViewController launch(Intent intent) {
        ActivityController<TestViewController> controller = Robolectric.buildActivity(TestViewController.class, intent).setup();
        open.add(controller);
        return controller.get();
    }

    private List<String> delegateCalls() {
        // The cast holds because the test manifest names TestApplicationDelegate as the delegate.
        return ((TestApplicationDelegate)Application.delegate()).calls;
    }

    /** Touches the middle of the view controller's view. */
    private static void touch(TestViewController vc) {
        int[] location = new int[2];
        // The activity's dispatchTouchEvent takes window coordinates, so the view's offset in the
        // window is added before taking half its width and height.
        vc.view().getLocationInWindow(location);
        vc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, location[0] + vc.view().getWidth() / 2, location[1] + vc.view().getHeight() / 2, 0));
    }

    @After
    public void close() {
        // As an @After method this runs even when a test fails, so no activity stays resumed into
        // the next test.
        for (ActivityController<TestViewController> controller : open)
            controller.pause().stop().destroy();
    }

    @Test
    public void pauseStopRestartAndDestroyReachTheDelegateAndNotifications() {
        ActivityController<TestViewController> controller = Robolectric.buildActivity(TestViewController.class).setup();
        TestViewController vc = controller.get();
        // Observing and clearing start only after setup, so only the calls made by the steps below
        // are compared.
        NotificationCenter.addObserver(this, "applicationNotification", null, null);
        vc.calls.clear();
        delegateCalls().clear();

        // Stopping and then restarting stands for going to the background and coming back: the
        // view disappears and reappears, and the delegate sees resign, background, foreground and
        // active.
        controller.pause().stop();
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        controller.pause();
        // Moves the looper's clock on by 200 ms, so delayed tasks posted by this pause that fall
        // due run before the stop.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // destroy adds viewDidUnload and the WillTerminate notification, and the delegate list has
        // no matching entry for it.
        controller.stop().destroy();

        assertEquals(Arrays.asList("viewWillDisappear", "viewDidDisappear", "viewWillAppear", "viewDidAppear", "viewWillDisappear", "viewDidDisappear", "viewDidUnload"), vc.calls);
        assertEquals(Arrays.asList("willResignActive", "didEnterBackground", "willEnterForeground", "didBecomeActive", "willResignActive", "didEnterBackground"), delegateCalls());
        assertEquals(Arrays.asList("WillResignActive", "DidEnterBackground", "WillEnterForeground", "DidBecomeActive", "WillResignActive", "DidEnterBackground", "WillTerminate"), notifications);
    }

    @Test
    public void rotationIsReportedBeforeAndAfterTheViewChangesSize() {
        TestViewController vc = launch(null);
        vc.calls.clear();

        // The landscape qualifier makes the configuration change below a rotation.
        RuntimeEnvironment.setQualifiers("+land");
        open.get(0).configurationChange();
        // Only the will-rotate call happens at once, during the change itself.
        assertEquals(Arrays.asList("willRotateToInterfaceOrientation"), vc.calls);

        // After 500 ms of looper time the view has its new size, and the did-rotate call follows.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("willRotateToInterfaceOrientation", "didRotateFromInterfaceOrientation"), vc.calls);
    }

    @Test
    public void presentingStartsTheNamedClassWithItsInitMethodAndArguments() {
        TestViewController vc = launch(null);
        // Names the class to start, its init method with the parameter types, and the argument,
        // which must reach initWithObject unchanged.
        ViewLauncher launcher = new ViewLauncher(TestViewController.class, "initWithObject", new Class[] {Object.class}, "issue 7");
        // The runnables record themselves too, so the asserted order shows the init runnable
        // running after initWithObject and the load runnable after viewDidLoad.
        launcher.setOnInitRunnable(activity -> ((TestViewController)activity).calls.add("onInitRunnable"));
        launcher.setOnLoadRunnable(activity -> ((TestViewController)activity).calls.add("onLoadRunnable"));

        List<MotionEvent> touches = new ArrayList<MotionEvent>();
        // add always returns true, so every touch counts as handled, and only whether touches
        // arrive matters.
        vc.view().setOnTouchListener((view, event) -> touches.add(event));

        vc.presentViewController(launcher);
        // Touches are swallowed until the presented view controller has laid out its view.
        touch(vc);
        assertEquals(0, touches.size());

        // Robolectric only records the start, so the test launches the recorded intent itself.
        Intent intent = shadowOf(vc).getNextStartedActivity();
        TestViewController presented = launch(intent);
        assertEquals(TestViewController.class.getName(), intent.getComponent().getClassName());
        assertSame("issue 7", presented.object);
        assertEquals(Arrays.asList("initWithObject", "onInitRunnable", "viewDidLoad", "onLoadRunnable", "viewWillAppear", "viewDidAppear"), presented.calls);
        touch(vc);
        // Once the presented activity is set up, touches reach the presenting view again.
        assertEquals(1, touches.size());

        presented.dismissViewController();
        assertTrue(presented.isFinishing());
    }

    @Test
    public void presentingWithoutAMethodRunsInitAndWithAnUnknownOneFinishes() {
        TestViewController vc = launch(null);

        // With no init method named, the plain init hook is the first call.
        vc.presentViewController(new ViewLauncher(TestViewController.class));
        TestViewController presented = launch(shadowOf(vc).getNextStartedActivity());
        assertEquals("init", presented.calls.get(0));
        assertFalse(presented.isFinishing());

        // An init method the class lacks makes the presented activity finish at once, and init is
        // not called in its place.
        vc.presentViewController(new ViewLauncher(TestViewController.class, "initWithNothing", null));
        TestViewController failed = launch(shadowOf(vc).getNextStartedActivity());
        assertFalse(failed.calls.contains("init"));
        assertTrue(failed.isFinishing());
    }
}
