/*
 * Drives a DocumentPicker inside a Robolectric activity against a local HttpServer that serves a
 * cache manifest listing page.html, and that page. The test registers itself as the ValueChanged
 * target, so picked records whatever document the picker has selected. It then checks the name
 * label, button and progress view, found by tags 3, 4 and 5, before, during and after the
 * download. The main looper is pumped by hand so that download callbacks reach the views.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The picker's button and progress bar follow a document through its download, and picking the
 * downloaded document selects it.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentPickerTest
{
    private final ArrayList<Document> picked = new ArrayList<Document>();

    /**
     * Found by the name "picked" given to addActionForControlEvents, so renaming it breaks the
     * registration.
     */
    public void picked(DocumentPicker sender) { picked.add(sender.selectedDocument()); }

    @Test
    public void buttonAndProgressFollowTheDownloadAndPickingSelects() throws Exception
    {
        TestViewController vc = Robolectric.buildActivity(TestViewController.class).setup().get();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every path ending in .manifest gets the manifest, and every other path gets the
            // page, so the one listed entry downloads.
            byte[] body = (exchange.getRequestURI().getPath().endsWith(".manifest") ? "CACHE MANIFEST\npage.html\n" : "<p>page</p>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Document doc = DocumentManager.sharedManager().addDocumentWithUuid("issue1", new Date());
            doc.setName("Issue 1");
            // The port comes from the running server, so the document points at this test's own
            // server.
            doc.setSourceURL(new URL("http", "127.0.0.1", server.getAddress().getPort(), "/m.manifest"), "text/cache-manifest", false);

            DocumentPicker picker = new DocumentPicker(vc);
            picker.addActionForControlEvents(this, "picked", ControlEvents.ValueChanged);
            vc.view().addView(picker, new FrameLayout.LayoutParams(600, 400));
            ShadowLooper.idleMainLooper();
            picker.setShouldShowDocumentName(true);
            picker.setShouldShowDownloadButton(true);
            picker.setDocuments(new ArrayList<Document>(Arrays.asList(doc)));

            // Tag 4 is the download button and tag 5 the progress view; tag 3, read next, is the
            // name label.
            Button button = (Button) picker.findViewWithTag(4);
            View progress = picker.findViewWithTag(5);
            assertEquals("Issue 1", ((Label) picker.findViewWithTag(3)).getText().toString());
            assertEquals("Download", button.getText().toString());
            assertEquals(View.GONE, progress.getVisibility());

            button.performClick();
            // The state changes as soon as the button is clicked, before any reply arrives.
            assertEquals(3, doc.state());
            assertEquals("Downloading...", button.getText().toString());
            assertFalse(button.isEnabled());
            assertEquals(View.VISIBLE, progress.getVisibility());

            // Polls for up to 20 s for state 5 without failing on a timeout; the assertions below
            // fail instead.
            for (long end = System.currentTimeMillis() + 20000; doc.state() != 5 && System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // Delivers view updates posted when the state reached 5.
            ShadowLooper.idleMainLooper();
            assertEquals("Read", button.getText().toString());
            assertEquals(View.GONE, progress.getVisibility());
            // The download finishing sends no ValueChanged; only a click does.
            assertTrue(picked.isEmpty());

            // A click on the "Read" button sends the action, with the document selected.
            button.performClick();
            assertEquals(Arrays.asList(doc), picked);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
