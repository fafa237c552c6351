/*
 * Checks under Robolectric that, once the application is initialised from an activity, URLs with
 * its extra schemes can be built, that a registered handler can be removed by a name that differs
 * only in case, and that openURL starts a VIEW intent carrying the URL.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The application's URL handling.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void registeredProtocolsMakeURLsAndOpenURLStartsABrowser() throws Exception {
        // This runs before any URL is built, since the schemes below are only expected to parse
        // after initialisation.
        Application.initialiseFromActivity(Robolectric.buildActivity(Activity.class).create().get());

        assertEquals("page", new URL("pugpig://page/2").getHost());
        assertEquals("editor@example.com", new URL("mailto:editor@example.com").getPath());
        assertEquals("kgdoccache", new URL("kgdoccache://issue/page.html").getProtocol());

        Application.registerProtocolHandler("Edition", PugpigStreamHandler.class);
        // The name differs in case from the one registered, and the handler must still go, because
        // URL schemes are matched without regard to case.
        Application.unregisterProtocolHandler("EDITION");
        try {
            new URL("edition:1");
            fail("an unregistered protocol made a URL");
        }
        catch (MalformedURLException ex) {}

        assertTrue(Application.openURL(new URL("https://example.com/issue")));
        // Robolectric records started activities instead of running them, and this takes the one
        // that openURL started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/issue", intent.getDataString());
    }
}
