/*
 * Writes small feed, manifest, EPUB and folder fixtures into a JUnit temporary folder and opens
 * each with its data source. Each test checks page counts, page URLs, titles and other page
 * details, and the reverse lookup pageNumberForURL. Expected URLs come from url, which builds file
 * URLs from the same folder, so they match wherever the folder is. Each data source is created
 * empty, given its path with initWithPath, and cast back from the result.
 */
package com.altero.pugpig.datasource;

import static org.junit.Assert.*;

import com.altero.pugpig.container.HTMLManifest;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data sources read from files in a temporary folder: pages, URLs, titles and page lookup.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return file;
    }

    private URL url(String name) throws Exception
    {
        // The file need not exist, and url("none") is used for a missing one.
        return new File(tmp.getRoot(), name).toURI().toURL();
    }

    @Test
    public void atomFeedGivesEntriesWithLinksAsPages() throws Exception
    {
        File feed = write("feed.xml", "<feed xmlns='http://www.w3.org/2005/Atom'>"
            + "<author><name>Desk</name></author>"
            + "<entry><title>One</title><summary>First</summary><author><name>Ann</name></author>"
            + "<published>2012-03-01</published><updated>2012-05-02T10:00:00Z</updated>"
            + "<category term='Other'/><category scheme='s' term='News'/>"
            + "<link rel='alternate' href='p/one.html'/><link rel='bookmark' href='http://localhost/one'/></entry>"
            + "<entry><title>No link</title><link rel='related' href='x.html'/></entry>"
            + "<entry><title>Three</title><updated>2012-05-02T12:00:00+02:00</updated>"
            + "<category scheme='s' term='Sport'/><link href='p/three.html?v=2'/></entry></feed>");
        AtomFeedDataSource source = (AtomFeedDataSource) new AtomFeedDataSource().initWithPath(feed.getPath());
        // Sections come only from categories with this scheme, so One's unscoped Other category is
        // ignored and its section is News.
        source.setSectionScheme("s");

        // The entry whose only link is rel related is not a page, which leaves two.
        assertEquals(2, source.numberOfPages());
        assertEquals(url("p/one.html"), source.urlForPageNumber(0));
        // A link with no rel still counts, and its query string stays in the page URL.
        assertEquals(url("p/three.html") + "?v=2", source.urlForPageNumber(1).toString());
        assertNull(source.urlForPageNumber(2));
        assertEquals(Arrays.asList("One", "Three"), Arrays.asList(source.titleForPageNumber(0), source.titleForPageNumber(1)));
        assertEquals("First", source.summaryForPageNumber(0));
        // Three has no author, so the feed's author Desk is used.
        assertEquals(Arrays.asList("Ann", "Desk"), Arrays.asList(source.authorForPageNumber(0), source.authorForPageNumber(1)));
        assertEquals(Arrays.asList("News", "Sport"), Arrays.asList(source.sectionForPageNumber(0), source.sectionForPageNumber(1)));
        // published first, else updated
        assertEquals(1330560000000L, source.dateForPageNumber(0).getTime());
        // Three has only updated, at 12:00 with offset +02:00, which is the same instant as the
        // 10:00 UTC value in One.
        assertEquals(1335952800000L, source.dateForPageNumber(1).getTime());
        // The bookmark link gives the external URL, and Three has none.
        assertEquals("http://localhost/one", source.externalURLForPageNumber(0).toString());
        assertNull(source.externalURLForPageNumber(1));

        // Scheme and host are not compared but path and query are: the http URL with ?v=2 finds
        // page 1, while the file URL without the query finds nothing.
        assertEquals(1, source.pageNumberForURL(new URL("http://localhost" + url("p/three.html").getPath() + "?v=2")));
        assertEquals(-1, source.pageNumberForURL(url("p/three.html")));
        assertEquals(0, source.pageNumberForURL(url("p/one.html")));
    }

    @Test
    public void htmlManifestGivesExplicitEntriesAsPages() throws Exception
    {
        // The lines are the signature, a comment, an entry before any header, an indented CACHE:
        // header, an absolute entry, a NETWORK section with a wildcard and n.html, a FALLBACK
        // pair, and a second CACHE: section with a fragment.
        File manifest = write("m/cache.manifest", "CACHE MANIFEST\r\n# v1\r\na.html\r\n  CACHE:\r\n"
            + "http://localhost/b.html\r\nNETWORK:\r\n*\r\nn.html\r\nFALLBACK:\r\n/ f.html\r\n"
            + "CACHE:\r\n../d.html#top\r\n");
        HTMLManifestDataSource source = (HTMLManifestDataSource) new HTMLManifestDataSource().initWithPath(manifest.getPath());

        // Only cache entries become pages: the NETWORK and FALLBACK lines are left out, and the
        // indented CACHE: line counts as a header, not a page.
        assertEquals(3, source.numberOfPages());
        assertEquals(url("m/a.html"), source.urlForPageNumber(0));
        assertEquals("http://localhost/b.html", source.urlForPageNumber(1).toString());
        // ../d.html resolves from the manifest's folder m to its parent, and the #top fragment is
        // dropped.
        assertEquals(url("d.html"), source.urlForPageNumber(2));
        assertEquals(2, source.pageNumberForURL(url("d.html")));
        // n.html sits in the NETWORK section, so it has no page.
        assertEquals(-1, source.pageNumberForURL(url("m/n.html")));

        // Text that is no manifest has no cache URLs
        assertNull(((HTMLManifest) new HTMLManifest().initWithData("a.html\n".getBytes("UTF-8"))).cacheURLs());
        // and a data source of no pages, as does a missing file
        File malformed = write("m/bad.manifest", "CACHE MANIFST\na.html\n");
        assertEquals(0, ((HTMLManifestDataSource) new HTMLManifestDataSource().initWithPath(malformed.getPath())).numberOfPages());
        // No file was ever written at this path.
        assertEquals(0, ((HTMLManifestDataSource) new HTMLManifestDataSource().initWithPath(url("none").getPath())).numberOfPages());
    }

    @Test
    public void epubGivesSpinePagesWithNCXTitles() throws Exception
    {
        // container.xml gives the package document's full-path, which the source must follow to
        // reach OEBPS/content.opf.
        write("book/META-INF/container.xml", "<container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
            + "<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>");
        // The spine lists c2, c1 and c3, so pages follow the spine and not the manifest. The toc
        // item is not in the spine, so it is no page.
        write("book/OEBPS/content.opf", "<package xmlns='http://www.idpf.org/2007/opf' version='2.0'><manifest>"
            + "<item id='toc' href='toc.ncx' media-type='application/x-dtbncx+xml'/>"
            + "<item id='c1' href='text/c1.html' media-type='application/xhtml+xml'/>"
            + "<item id='c2' href='text/c2.html' media-type='application/xhtml+xml'/>"
            + "<item id='c3' href='text/c3.html' media-type='application/xhtml+xml'/></manifest>"
            + "<spine toc='toc'><itemref idref='c2'/><itemref idref='c1'/><itemref idref='c3'/></spine></package>");
        // n2 is nested inside n1 and its src carries #start, and One's label is padded with
        // spaces.
        write("book/OEBPS/toc.ncx", "<ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' version='2005-1'><navMap>"
            + "<navPoint id='n1'><navLabel><text> One </text></navLabel><content src='text/c1.html'/>"
            + "<navPoint id='n2'><navLabel><text>Two</text></navLabel><content src='text/c2.html#start'/></navPoint>"
            + "</navPoint></navMap></ncx>");
        EPUBDataSource source = (EPUBDataSource) new EPUBDataSource().initWithPath(new File(tmp.getRoot(), "book").getPath());

        assertEquals(3, source.numberOfPages());
        assertEquals(url("book/OEBPS/text/c2.html"), source.urlForPageNumber(0));
        assertEquals(url("book/OEBPS/text/c1.html"), source.urlForPageNumber(1));
        // Titles are trimmed and matched on the path without the fragment. c3 has no navPoint, so
        // its title is blank.
        assertEquals(Arrays.asList("Two", "One", ""),
            Arrays.asList(source.titleForPageNumber(0), source.titleForPageNumber(1), source.titleForPageNumber(2)));
        assertEquals(2, source.pageNumberForURL(url("book/OEBPS/text/c3.html")));
        // The NCX is a manifest item but not a spine item, so it has no page number.
        assertEquals(-1, source.pageNumberForURL(url("book/OEBPS/toc.ncx")));
    }

    @Test
    public void localFolderGivesFilesWithTheExtensionAsPages() throws Exception
    {
        write("pages/a.html", "a");
        write("pages/b.html", "b");
        write("pages/c.htm", "c");
        write("pages/d.txt", "d");
        LocalFileDataSource source = (LocalFileDataSource) new LocalFileDataSource().initWithPath(new File(tmp.getRoot(), "pages").getPath());

        // Only the default html extension counts, so c.htm and d.txt are skipped, and a.html is
        // page 0 and b.html page 1.
        assertEquals(2, source.numberOfPages());
        assertEquals(url("pages/a.html"), source.urlForPageNumber(0));
        assertEquals(url("pages/b.html"), source.urlForPageNumber(1));
        // The query on the URL is ignored when finding the page here, unlike the Atom lookup
        // above.
        assertEquals(1, source.pageNumberForURL(new URL(url("pages/b.html") + "?p=2")));
        // .htm does not match the html extension, so it is not a page.
        assertEquals(-1, source.pageNumberForURL(url("pages/c.htm")));

        // The two-argument initWithPath takes the extension without a dot, and with txt, d.txt
        // becomes page 0.
        source = (LocalFileDataSource) new LocalFileDataSource().initWithPath(new File(tmp.getRoot(), "pages").getPath(), "txt");
        assertEquals(url("pages/d.txt"), source.urlForPageNumber(0));
    }
}
