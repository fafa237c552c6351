/*
 * Starts a first activity with no licence present, then checks that the licence check logged its
 * failure under Helper.TAG and showed the evaluation toast.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertTrue;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.util.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence check at the app's first activation.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceManagerTest {
    @Test
    public void withoutALicenceTheCheckLogsAndShowsTheEvaluationToast() {
        Robolectric.buildActivity(TestViewController.class).setup();
        // Drains the main looper so that a check queued during activation has run before the log
        // and the toast are read.
        ShadowLooper.idleMainLooper();

        assertTrue(ShadowLog.getLogsForTag(Helper.TAG).stream().anyMatch(log -> log.msg.equals("Licence file missing or corrupted")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This app is built using an evaluation copy of Pugpig."));
    }
}
