/*
 * Supplies the shared fixture for both Amazon tests. launch() starts an HTTP server on a free
 * local port and then the app. The app's launch calls didFinishLaunching here, which registers an
 * issue authorisation and a subscription authorisation, both pointed at that server's /credentials
 * path. The tests reach this setup through the static server, requests and subscription fields, so
 * launch must run before any of them is read. idleUntil pumps the Robolectric main looper, where
 * store and network callbacks are delivered.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.ApplicationDelegate;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.DocumentManager;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The tests' application delegate, named by the test manifest.  Like an app's, it registers the
 * Amazon authorisations once launched, pointed at the publisher's endpoint on the tests' local
 * server, which also serves an issue: a cache manifest listing one page.
 */
public class AmazonTestDelegate implements ApplicationDelegate {
    /**
     * Set by launch(); didFinishLaunching reads its port, so the server must exist before the
     * activity is built.
     */
    static HttpServer server;
    /** Each request the server got: its path and query, then its Authorization header. */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept so that tests can call subscribe and wait on its manager's login; set anew on each
     * launch.
     */
    static AmazonSubscriptionAuthorisation subscription;

    public void didFinishLaunching() {
        // One endpoint for both authorisations; they differ only in the SKU each is given.
        String endPoint = "http://127.0.0.1:" + server.getAddress().getPort() + "/credentials";
        DocumentManager.sharedManager().addAuthorisation(new AmazonAuthorisation(endPoint, "com.example.issue"));
        subscription = new AmazonSubscriptionAuthorisation(endPoint, "com.example.subscription");
        DocumentManager.sharedManager().addAuthorisation(subscription);
    }

    public void didBecomeActive() {}

    public void willResignActive() {}

    public void didEnterBackground() {}

    public void willEnterForeground() {}

    /** A view controller for Android to start the app with. */
    public static class TestViewController extends StandardViewController {}

    /**
     * Starts the server and the app, then waits until the store has told the app who is signed in.
     */
    static void launch() throws Exception {
        // Port 0 asks the OS for a free port, which is read back through getAddress; a backlog of
        // 0 keeps the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            // A request with no Authorization header is recorded with the text null after the
            // path, since getFirst gives null and concatenation prints it.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            // Paths beginning /credentials get the credentials XML, and paths ending .manifest get
            // a manifest listing page.html, which leads to the /page.html request. Anything else
            // gets a small HTML page.
            String body = path.startsWith("/credentials") ? "<credentials><userid>reader</userid><password>secret</password></credentials>"
                : path.endsWith(".manifest") ? "CACHE MANIFEST\npage.html\n" : "<html><body>Page</body></html>";
            byte[] data = body.getBytes("UTF-8");
            // The manifest goes out as text/cache-manifest, the same type the tests pass to
            // setSourceURL.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".manifest") ? "text/cache-manifest" : "text/html");
            // The exact body length is declared, so the response ends once these bytes are written
            // and the stream is closed.
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        // Building and setting up the activity starts the app, so subscription is set only after
        // this line.
        Robolectric.buildActivity(TestViewController.class).setup();
        // The tests need a signed-in store user, which appears as user_id in the credentials
        // queries.
        idleUntil(() -> subscription.manager.isLoggedIn());
    }

    /** The message of the latest alert shown, or null. */
    static String alertMessage() {
        // Null until any alert has been shown; otherwise the latest alert's message as text.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
            : Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The loop stops on success or at the deadline without failing, so a timeout shows up as
        // the caller's failed assertion.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // The sleep gives the server and background threads time to post more work to the
            // looper.
            Thread.sleep(10);
        }
    }
}
