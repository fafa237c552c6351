/*
 * Serves one document of each registered type from a local test server: a package of zip parts, an
 * Atom feed, a cache manifest, an unpacked OPF book and an EPUB archive. All five are listed in
 * one OPDS feed, and a second reading of a feed the server lacks reports no additions. Every
 * document must reach state 5 with full progress and two pages. Each page URL comes from the
 * cache, and manifests found in entries or in downloaded HTML bring their assets in. The document
 * set as currently reading then has its cache serve pages to the web view protocol and to
 * kgdoccache URLs.
 */
package com.altero.pugpig.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import com.altero.pugpig.TestViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An OPDS feed lists a document of each registered type; each downloads through the newsstand
 * library to state 5 with its pages, and the reading document's cache serves them.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentTypesTest {
    /**
     * Atom feed with its entries put in place of %s.
     */
    static final String ATOM = "<feed xmlns='http://www.w3.org/2005/Atom'>%s</feed>";
    /**
     * Takes id, updated date and inner markup; the id fills both the id and the title through the
     * positional %1$s.
     */
    static final String ENTRY = "<entry><id>%1$s</id><title>%1$s</title><updated>%2$s</updated>%3$s</entry>";
    /**
     * Two chapters in the spine and a toc.ncx as its table of contents; the unpacked book and the
     * EPUB share it.
     */
    static final String OPF = "<package xmlns='http://www.idpf.org/2007/opf'><manifest>"
        + "<item id='c1' href='c1.xhtml'/><item id='c2' href='c2.xhtml'/><item id='ncx' href='toc.ncx'/>"
        + "</manifest><spine toc='ncx'><itemref idref='c1'/><itemref idref='c2'/></spine></package>";
    /**
     * A single navigation point, which labels c1 "Chapter one"; the EPUB title check reads it
     * back.
     */
    static final String NCX = "<ncx xmlns='http://www.daisy.org/z3986/2005/ncx/'><navMap><navPoint>"
        + "<navLabel><text>Chapter one</text></navLabel><content src='c1.xhtml'/></navPoint></navMap></ncx>";
    static final String HTML = "text/html";

    /** An entry linking a page, and a manifest when one is given. */
    static String page(String id, String href, String manifest) {
        // The alternate link is the page itself, and the related link, added only when manifest is
        // not null, names a cache manifest for that page's assets.
        return String.format(ENTRY, id, "2012-01-01T00:00:00Z", "<link rel='alternate' type='text/html' href='" + href + "'/>"
            + (manifest != null ? "<link rel='related' type='text/cache-manifest' href='" + manifest + "'/>" : ""));
    }

    /** An OPDS entry whose acquisition link has the type. */
    static String opds(String id, String type, String href, String extra) {
        // The acquisition link's type decides which document type handles the entry; extra adds
        // markup such as a cover image link.
        return String.format(ENTRY, id, "2012-01-02T00:00:00Z", "<link rel='http://opds-spec.org/acquisition' type='"
            + type + "' href='" + href + "'/>" + extra);
    }

    /**
     * Encodes a blank 4 by 4 bitmap as PNG; the result is compared byte for byte with a second
     * call, so both calls must encode alike.
     */
    static byte[] png() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return bytes.toByteArray();
    }

    /**
     * Reads the whole stream as UTF-8 and closes it, even when reading fails.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void eachRegisteredTypeDownloadsToItsPages() throws Exception {
        Robolectric.buildActivity(TestViewController.class).setup();
        TestServer server = new TestServer();
        // The package names feed.xml as its root, found inside its one part.
        server.put("/pkg/package.xml", "application/pugpigpkg+xml", "<package root='feed.xml'><part src='part.zip' size='10'/></package>");
        server.put("/pkg/part.zip", "application/zip", TestServer.zip("feed.xml", String.format(ATOM, page("a", "p1.html", null) + page("b", "p2.html", null)),
            "p1.html", "<p>one</p>", "p2.html", "<p>two</p>"));
        // Only p1 has a related manifest, which names style.css; the style check at the end
        // depends on that link.
        server.put("/atom/feed.xml", "application/atom+xml", String.format(ATOM, page("a", "p1.html", "p1.manifest") + page("b", "p2.html", null)));
        server.put("/atom/p1.html", HTML, "<p>one</p>");
        server.put("/atom/p2.html", HTML, "<p>two</p>");
        server.put("/atom/p1.manifest", "text/cache-manifest", "CACHE MANIFEST\nstyle.css\n");
        server.put("/atom/style.css", "text/css", "p {}");
        server.put("/man/issue.manifest", "text/cache-manifest", "CACHE MANIFEST\na.html\nb.html\n");
        // The manifest attribute in this downloaded page names a second manifest, which brings in
        // img.png.
        server.put("/man/a.html", HTML, "<html manifest='a.manifest'><p>a</p></html>");
        server.put("/man/b.html", HTML, "<p>b</p>");
        server.put("/man/a.manifest", "text/cache-manifest", "CACHE MANIFEST\nimg.png\n");
        server.put("/man/img.png", "image/png", png());
        server.put("/opf/book.opf", "application/oebps-package+xml", OPF);
        server.put("/opf/c1.xhtml", HTML, "<p>c1</p>");
        server.put("/opf/c2.xhtml", HTML, "<p>c2</p>");
        server.put("/opf/toc.ncx", "application/x-dtbncx+xml", NCX);
        // container.xml points at OEBPS/book.opf, so this document's pages sit under /epub/OEBPS/.
        server.put("/epub/book.epub", "application/epub+zip", TestServer.zip("META-INF/container.xml",
            "<container xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles><rootfile full-path='OEBPS/book.opf'/></rootfiles></container>",
            "OEBPS/book.opf", OPF, "OEBPS/c1.xhtml", "<p>c1</p>", "OEBPS/c2.xhtml", "<p>c2</p>", "OEBPS/toc.ncx", NCX));
        server.put("/cover.png", "image/png", png());
        // Entry order follows the table of expected pages below; only the package entry carries a
        // cover image link.
        server.put("/opds.xml", "application/atom+xml", String.format(ATOM,
            opds("pkg", "application/pugpigpkg+xml", "pkg/package.xml", "<link rel='http://opds-spec.org/image' href='cover.png'/>")
            + opds("atom", "application/atom+xml", "atom/feed.xml", "") + opds("man", "text/cache-manifest", "man/issue.manifest", "")
            + opds("opf", "application/opf", "opf/book.opf", "") + opds("epub", "application/epub+zip", "epub/book.epub", "")));

        DocumentManager manager = DocumentManager.sharedManager();
        List<Integer> added = new ArrayList<>();
        // Uses the two-argument form; the second feed is not on the server, so its reading reports
        // 0 documents added while the first reports 5.
        manager.addDocumentsFromOPDSFeedURL(server.url("/opds.xml"), added::add);
        manager.addDocumentsFromOPDSFeedURL(server.url("/none.xml"), added::add);
        // Waits until both readings have reported and every document has settled in state 5 or
        // state 0.
        TestServer.waitFor(() -> added.size() == 2 && manager.documents().stream().allMatch(d -> ((Document)d).state() == 5 || ((Document)d).state() == 0));
        assertEquals(Set.of(5, 0), new HashSet<>(added));

        // Each row is a uuid followed by the server paths of its pages 0 and 1.
        String[][] pages = {{"pkg", "/pkg/p1.html", "/pkg/p2.html"}, {"atom", "/atom/p1.html", "/atom/p2.html"},
            {"man", "/man/a.html", "/man/b.html"}, {"opf", "/opf/c1.xhtml", "/opf/c2.xhtml"}, {"epub", "/epub/OEBPS/c1.xhtml", "/epub/OEBPS/c2.xhtml"}};
        for (String[] expected : pages) {
            Document doc = manager.documentWithUuid(expected[0]);
            assertEquals(expected[0], 5, doc.state());
            assertEquals(1.0f, doc.downloadProgress(), 0.01f);
            DocumentDataSource source = doc.dataSource();
            assertEquals(expected[0], 2, source.numberOfPages());
            for (int i = 1; i < 3; i++) {
                // The data source gives the cache's URL for each page rather than the server URL,
                // and the cached data must not be empty.
                assertEquals(doc.cache().cacheURLForURL(server.url(expected[i])), source.urlForPageNumber(i - 1));
                assertTrue(expected[i], doc.cache().dataForURL(server.url(expected[i])).length > 0);
            }
        }
        // Assets named by manifests: an entry's related manifest, and one named by downloaded HTML
        assertEquals("p {}", new String(manager.documentWithUuid("atom").cache().dataForURL(server.url("/atom/style.css"))));
        assertArrayEquals(png(), manager.documentWithUuid("man").cache().dataForURL(server.url("/man/img.png")));
        assertEquals("Chapter one", ((DocumentExtendedDataSource)manager.documentWithUuid("epub").dataSource()).titleForPageNumber(0));

        // The cover was fetched into the cache with the download
        Document pkg = manager.documentWithUuid("pkg");
        // The cover arrives on its own, so it is waited for rather than checked at once.
        TestServer.waitFor(() -> pkg.coverImage() != null);

        // The reading document's cache serves its pages to the web view and to kgdoccache: URLs
        manager.setCurrentlyReadingDocument(pkg);
        assertTrue(PugpigURLCacheProtocol.canInitWithURL(server.url("/pkg/p1.html")));
        assertFalse(PugpigURLCacheProtocol.canInitWithURL(server.url("/atom/p1.html")));
        WebResourceResponse response = PugpigURLCacheProtocol.responseForURL(server.url("/pkg/p2.html"));
        assertEquals("text/html", response.getMimeType());
        assertEquals("<p>two</p>", read(response.getData()));
        // new URL with this scheme works only because a handler for kgdoccache is installed, and
        // the request resolves to the package's cached p1 page.
        assertEquals("<p>one</p>", read(new URL("kgdoccache://localhost/pkg/p1.html").openStream()));
        server.stop();
    }
}
