/*
 * Exercises the table of contents, thumbnail strip, reader and image viewer inside a Robolectric
 * TestViewController. feed writes four HTML pages and an Atom feed into a temporary folder, giving
 * a data source whose sections come from categories in scheme "s". The test registers itself as
 * action target, so control callbacks append "event page" strings to events, and assertions
 * compare the whole list. Main-looper time is advanced with idle, and background thumbnail work is
 * awaited by polling. DocumentManager.sharedManager is shared, so each test adds its own document
 * uuid.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.datasource.AtomFeedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.imagestore.InMemoryImageStore;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The table of contents, the page thumbnails and the reader, each shown in a started framework.
 */
@RunWith(RobolectricTestRunner.class)
public class PagedDocControlsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestViewController vc;
    /** What each control sent to the test: "event page". */
    private final List<String> events = new ArrayList<String>();

    /**
     * Each action name is overloaded by sender type, so one name such as "changed" serves all
     * three controls.
     */
    public void changed(TableOfContentsControl sender) { events.add("changed " + sender.selectedPageNumber()); }
    public void changed(PagedDocThumbnailControl sender) { events.add("changed " + sender.pageNumber()); }
    public void changed(PagedDocControl sender) { events.add("changed " + sender.pageNumber()); }
    public void loaded(PagedDocControl sender) { events.add("loaded " + sender.pageNumber()); }
    public void snapshot(PagedDocControl sender) { events.add("snapshot " + sender.pageNumber()); }

    @Before
    public void start()
    {
        // A new activity for each test, so views added by another test are never present.
        vc = Robolectric.buildActivity(TestViewController.class).setup().get();
    }

    private void show(View control, int width, int height)
    {
        vc.view().addView(control, new FrameLayout.LayoutParams(width, height));
        // Running 100 ms of looper time lets posted layout work finish before the test goes on.
        idle(100);
    }

    private void idle(int ms)
    {
        // Advances the paused main looper's clock and runs everything due, which finishes delayed
        // posts and animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An Atom feed of four pages: two in News, one in Sport titled as its section, one without. */
    private AtomFeedDataSource feed() throws Exception
    {
        // Each entry is "title:section"; an empty part after the colon gives an entry with no
        // category.
        String[] entries = {"One:News", "Two:News", "Sport:Sport", "Four:"};
        StringBuilder xml = new StringBuilder("<feed xmlns='http://www.w3.org/2005/Atom'>");
        for (int i = 0; i < entries.length; i++) {
            // The limit of -1 keeps the trailing empty string of "Four:", without which parts[1]
            // would be out of range.
            String[] parts = entries[i].split(":", -1);
            xml.append("<entry><title>").append(parts[0]).append("</title>")
               .append(parts[1].isEmpty() ? "" : "<category scheme='s' term='" + parts[1] + "'/>")
               .append("<link rel='alternate' href='p" + i + ".html'/></entry>");
            write("p" + i + ".html", "<html><body>page " + i + "</body></html>");
        }
        AtomFeedDataSource source = (AtomFeedDataSource) new AtomFeedDataSource().initWithPath(write("feed.xml", xml + "</feed>").getPath());
        // Matches the scheme attribute written into each category, so those categories become
        // sections.
        source.setSectionScheme("s");
        return source;
    }

    private File write(String name, String text) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void tableOfContentsListsSectionsAndArticlesAndReportsTheSelectedPage() throws Exception
    {
        // The control is shown before its data source is set, as in the other tests.
        TableOfContentsControl contents = new TableOfContentsControl(vc);
        contents.addActionForControlEvents(this, "changed", ControlEvents.ValueChanged);
        show(contents, 300, 600);
        contents.setDataSource(feed());
        idle(100);

        StringBuilder rows = new StringBuilder();
        // Joins type and page of the first nrows rows, giving strings such as "Section0".
        for (int i = 0; i < contents.nrows; i++) {
            rows.append(contents.rows[i].type).append(contents.rows[i].page).append(' ');
        }
        // page 3 has no section and is hidden; the Sport page's title repeats its section
        assertEquals("Section0 Article0 Article1 Separator2 Section2 ", rows.toString());
        // One child view per row.
        assertEquals(5, contents.getChildCount());
        assertEquals("News", ((Label) contents.getChildAt(0).findViewWithTag(TableOfContentsTags.TitleLabel)).getText().toString());
        assertEquals("Two", ((Label) contents.getChildAt(2).findViewWithTag(TableOfContentsTags.TitleLabel)).getText().toString());

        // it draws as for an app that targets API 34, like the example
        ReflectionHelpers.callStaticMethod(Canvas.class, "setCompatibilityVersion", ClassParameter.from(int.class, 34));
        // Only checks that drawing completes without an exception.
        contents.draw(new Canvas(Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888)));

        // a separator cannot be picked; a section picks its page's last row
        contents.performItemClick(contents.getChildAt(3), 3, 3);
        assertTrue(events.isEmpty());
        // Row 0 is the News section, and page 0's last row is Article0, so the selection becomes
        // an article.
        contents.performItemClick(contents.getChildAt(0), 0, 0);
        assertEquals(TableOfContentsItemType.Article, contents.selectedItemType());
        // Row 4 is the Sport section; page 2 has no article row, so its last row is the section
        // itself.
        contents.performItemClick(contents.getChildAt(4), 4, 4);
        assertEquals(TableOfContentsItemType.Section, contents.selectedItemType());
        // The separator click added nothing, so only the two section clicks report a page.
        assertEquals("[changed 0, changed 2]", events.toString());
    }

    @Test
    public void thumbnailsShowStoredPagesAndReportThePagePicked() throws Exception
    {
        // The same key string "2" is used for every save and lookup of a page image in this test.
        DocumentImageStore pages = (DocumentImageStore) new InMemoryImageStore().init();
        for (int i = 0; i < 3; i++) {
            Bitmap page = Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888);
            // Each source page is 80 by 120, twice the 40 by 60 portrait size set below.
            pages.saveImage(page, i, "2");
        }
        PagedDocThumbnailControl thumbnails = new PagedDocThumbnailControl(vc);
        thumbnails.addActionForControlEvents(this, "changed", ControlEvents.ValueChanged);
        thumbnails.setPortraitSize(new Size(40, 60));
        thumbnails.setLandscapeSize(new Size(60, 40));
        show(thumbnails, 400, 100);
        thumbnails.setPageOrientation(2);
        thumbnails.setDataSource(pages);
        thumbnails.setNumberOfPages(3);
        thumbnails.setPageNumber(0);
        // Thumbnails are made in the background into the control's own store; polls for up to 5 s
        // until the last page's image exists.
        for (long end = System.currentTimeMillis() + 5000; !thumbnails.imageStore().hasImageForPageNumber(2, "2") && System.currentTimeMillis() < end; ) {
            idle(10);
            Thread.sleep(10);
        }
        for (int i = 0; i < 3; i++) {
            // Every page comes back at the portrait size, half the stored size in each direction.
            Bitmap thumbnail = thumbnails.imageForPageNumber(i, 2);
            assertEquals(40, thumbnail.getWidth());
            assertEquals(60, thumbnail.getHeight());
        }

        // the first page is centred: 180 to 220; a tap at 250 is on the second
        View strip = thumbnails.contentView();
        // Each performClick is judged at the position of the ACTION_DOWN before it; 250 lies in
        // 220 to 260, the second 40-wide thumbnail.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 250, 50, 0));
        strip.performClick();
        // The three thumbnails span only 180 to 300, so 500 hits none and nothing is reported.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500, 50, 0));
        strip.performClick();
        assertEquals("[changed 1]", events.toString());

        // thumbnails still being made for a source that is replaced are not kept for the new one
        DocumentImageStore replaced = (DocumentImageStore) new InMemoryImageStore().init();
        replaced.saveImage(Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888), 2, "2");
        thumbnails.setDataSource(replaced);
        thumbnails.setPageNumber(2);
        // The source is replaced again at once, while the work started for the previous one may
        // still be running.
        thumbnails.setDataSource((DocumentImageStore) new InMemoryImageStore().init());
        // Gives any such work about a second to finish before checking that nothing reached the
        // current store.
        for (int i = 0; i < 50; i++) {
            idle(10);
            Thread.sleep(10);
        }
        assertFalse(thumbnails.imageStore().hasImageForPageNumber(2, "2"));
    }

    @Test
    public void readerLoadsTheChosenPageAndLaysItOutThroughThePaneManager() throws Exception
    {
        // The pane manager gets an image store of its own, which the reader's snapshot uses.
        SinglePanePartitioning panes = (SinglePanePartitioning) new SinglePanePartitioning().init();
        panes.setImageStore((DocumentImageStore) new InMemoryImageStore().init());
        PagedDocControl reader = new PagedDocControl(vc);
        reader.addActionForControlEvents(this, "changed", ControlEvents.ValueChanged);
        reader.addActionForControlEvents(this, "loaded", ControlEvents.ContentLoadFinished);
        reader.addActionForControlEvents(this, "snapshot", ControlEvents.ContentSnapshotFinished);
        PagedDocThumbnailControl thumbnails = new PagedDocThumbnailControl(vc);
        thumbnails.setPortraitSize(new Size(40, 60));
        show(thumbnails, 400, 100);
        show(reader, 320, 400);
        reader.setPaneManager(panes);
        reader.setDataSource(feed());
        // Linking the reader to the thumbnail strip passes on the page count of the reader's
        // source, four entries.
        reader.setNavigator(thumbnails);
        assertEquals(4, thumbnails.numberOfPages());
        WebView webView = reader.webView();
        // Robolectric's web view runs no page; from here it reports each load as finished
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        // The navigator follows the reader's page at once.
        reader.setPageNumber(2);
        assertEquals(2, thumbnails.pageNumber());
        // The page is loaded as data with its own file URL as base, so its relative links resolve
        // next to it.
        assertEquals(new File(tmp.getRoot(), "p2.html").toURI().toURL().toString(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("page 2"));
        // The offset is set at once: pane 2 times the reader's width of 320 gives 640.
        assertEquals(640, reader.contentOffset().x, 0);
        // Lets the load callbacks, snapshot and layout run.
        idle(600);
        // pane 2 of a 320 wide reader is placed at 640
        assertEquals(new Rect(640, 0, 320, 400), ViewUtils.getViewFrame(webView));
        // The reader reported page 0 before page 2 was asked for, then the change, the load and
        // the snapshot of page 2 in that order.
        assertEquals("[changed 0, changed 2, loaded 2, snapshot 2]", events.toString());

        // a page picked on the navigator is shown
        thumbnails.setPageNumber(1);
        // Sending ValueChanged by hand stands for a tap on the strip, which the reader follows.
        thumbnails.sendActionsForControlEvents(ControlEvents.ValueChanged);
        assertEquals(1, reader.pageNumber());
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("page 1"));
    }

    /** A page or pane outside the document is ignored, whichever pane manager lays it out. */
    @Test
    public void readerIgnoresANumberOutsideTheDocument() throws Exception
    {
        AtomFeedDataSource source = feed();
        // The document provides each pane manager, so both classes below are laid out for the same
        // document.
        com.altero.pugpig.net.Document doc = DocumentManager.sharedManager().addDocumentWithUuid("outside", new Date());
        Class[] managers = {SinglePanePartitioning.class, VariablePanePartitioning.class};
        for (Class manager : managers) {
            PagedDocControl reader = new PagedDocControl(vc);
            show(reader, 320, 400);
            reader.setPaneManager(doc.paneManagerWithClass(manager));
            reader.setDataSource(source);
            // Registered after the source is set, so the initial page is not counted and any event
            // would come from the out-of-range numbers.
            reader.addActionForControlEvents(this, "changed", ControlEvents.ValueChanged);
            // Page 7 is past the four pages and pane -1 is below zero; both are ignored, so the
            // reader stays on page 0.
            reader.setPageNumber(7);
            reader.setPaneNumber(-1);
            assertEquals(0, reader.pageNumber());
            assertTrue(shadowOf(reader.webView()).getLastLoadDataWithBaseURL().data.contains("page 0"));
        }
        assertTrue(events.isEmpty());
    }

    /** A reader whose page has a group of three figures, the first with no image. */
    static class FigureReader extends PagedDocControl
    {
        FigureReader(TestViewController vc) { super(vc); }

        @Override
        public String stringByEvaluatingScript(String script)
        {
            // Canned answers keyed on fragments of each script; fig0 matches none and gets "", so
            // it has no image.
            if (script.contains("'data-image-group'")) return "g";
            if (script.contains("getFigureGroup")) return "fig0 fig1 fig2";
            if (script.contains("'fig1').getElementsByTagName('img')")) return "file:///one.png";
            if (script.contains("'fig2').getElementsByTagName('img')")) return "file:///two.png";
            return "";
        }
    }

    /** Without a page on show the reader answers no script, so the viewer has no figure. */
    @Test
    public void imageViewerPresentedFromTheReaderIsDismissedByATap() throws Exception
    {
        // a figure with no image is left out and the tapped one still opens
        vc.presentViewController(new ViewLauncher(ImageViewController.class, "initWithPagedDocControl",
            new Class[] {PagedDocControl.class, String.class}, new FigureReader(vc), "fig2"));
        // Presenting only records an intent; the test builds the viewer activity from it itself.
        ImageViewController figures = Robolectric.buildActivity(ImageViewController.class, shadowOf(vc).getNextStartedActivity()).setup().get();
        // fig0's empty image is dropped, leaving fig1's and fig2's images.
        assertEquals(2, figures.imageURLs.size());
        // fig2 is the second of the two kept images, so the viewer opens at index 1.
        assertEquals(1, figures.page);

        // A plain reader showing no page, unlike FigureReader above.
        PagedDocControl reader = new PagedDocControl(vc);
        vc.presentViewController(new ViewLauncher(ImageViewController.class, "initWithPagedDocControl",
            new Class[] {PagedDocControl.class, String.class}, reader, "fig1"));
        Intent intent = shadowOf(vc).getNextStartedActivity();
        ImageViewController viewer = Robolectric.buildActivity(ImageViewController.class, intent).setup().get();
        idle(100);
        assertEquals(3, viewer.scrollView.numberOfSubviews());
        assertEquals(View.GONE, viewer.centerView.getVisibility());

        // A tap: down, then up 50 ms later at the same point.
        viewer.scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        viewer.scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The viewer does not finish as soon as the tap lands; it needs looper time first.
        assertFalse(viewer.isFinishing());
        idle(500);
        assertTrue(viewer.isFinishing());
    }

    /** Page widths are measured by page scripts, which Robolectric does not run; here they are set. */
    @Test
    public void variablePanesFollowPageWidthsWhichTheDocumentKeeps() throws Exception
    {
        AtomFeedDataSource source = feed();
        com.altero.pugpig.net.Document doc = DocumentManager.sharedManager().addDocumentWithUuid("wide", new Date());
        VariablePanePartitioning panes = (VariablePanePartitioning) doc.paneManagerWithClass(VariablePanePartitioning.class);
        panes.setDataSource(source);
        // The existing comment below reads these widths as page 1 taking three portrait panes.
        panes.setWidth(3, 1, 2);
        // portrait panes: page 0, page 1 at offsets 0 to 2, page 2, page 3
        assertEquals(6, panes.numberOfPanesInOrientation(2));
        assertEquals(4, panes.numberOfPanesInOrientation(1));
        // Panes 0, then 1 to 3, come before page 2, so page 2 is pane 4.
        assertEquals(4, panes.paneForPageNumber(2, 2));
        // Pane 3 is the third pane of page 1, hence offset 2.
        assertEquals(1, panes.pageForPaneNumber(3, 2));
        assertEquals(2, panes.offsetForPaneNumber(3, 2));
        assertFalse(panes.canScrollPageNumber(1, 2));
        // the last pane of page 1 is that page's pane in landscape too
        assertEquals(1, panes.paneFromPersistentState(panes.persistentStateForPaneNumber(3, 2), 1));

        // A second pane manager from the same document sees the widths, so the document keeps
        // them.
        VariablePanePartitioning reopened = (VariablePanePartitioning) doc.paneManagerWithClass(VariablePanePartitioning.class);
        reopened.setDataSource(source);
        assertEquals(6, reopened.numberOfPanesInOrientation(2));
        // Clearing the render state drops the widths, so a new manager is back to one pane per
        // page.
        doc.clearRenderState();
        reopened = (VariablePanePartitioning) doc.paneManagerWithClass(VariablePanePartitioning.class);
        reopened.setDataSource(source);
        assertEquals(4, reopened.numberOfPanesInOrientation(2));
    }
}
