/*
 * Launches a TestViewController through Robolectric and checks what the first activity sets off:
 * its lifecycle order, the application delegate's callbacks, the matching notifications, the top
 * view controller, the preferences and the registered document types.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.altero.pugpig.TestApplicationDelegate;
import com.altero.pugpig.TestViewController;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start of the app: Android creates a view controller, which initialises the application.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Filled by applicationNotification. Only names starting with UIApplication are kept, so other
     * notifications posted during launch do not upset the exact list comparison.
     */
    private final List<String> notifications = new ArrayList<String>();

    private void applicationNotification(Notification notification) {
        if (notification.name().startsWith("UIApplication"))
            notifications.add(notification.name());
    }

    @Test
    public void launchingInitialisesTheAppAndTellsTheDelegate() {
        // Registered before the activity is built, because the launch notifications are posted
        // during setup and the idle that follows.
        NotificationCenter.addObserver(this, "applicationNotification", null, null);

        TestViewController vc = Robolectric.buildActivity(TestViewController.class).setup().get();
        // Runs the tasks queued on the main looper, so work the launch posted has finished before
        // the assertions.
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("init", "viewDidLoad", "viewWillAppear", "viewDidAppear"), vc.calls);
        assertEquals(Arrays.asList("didFinishLaunching", "didBecomeActive"), ((TestApplicationDelegate)Application.delegate()).calls);
        assertEquals(Arrays.asList(Application.DidFinishLaunchingNotification, Application.DidBecomeActiveNotification), notifications);
        assertSame(vc, Application.topViewController());
        assertNotNull(Application.preferences());
        assertEquals(5, DocumentTypeManager.sharedManager().registeredTypes().size());
    }
}
