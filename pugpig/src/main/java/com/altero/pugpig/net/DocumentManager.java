package com.altero.pugpig.net;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.container.OPDSEntry;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.util.ConditionLock;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * Coordinates the adding, removing and downloading of {@link Document}s.
 */
public class DocumentManager {
    protected ArrayList documents;
    protected int maximumDocuments;
    protected String userAgent;
    protected Object downloadDelegate;
    protected String docDirectory;
    protected ArrayList authProviders;
    protected int networkActivityCount;
    protected ConditionLock clearIssueLock;
    protected ArrayList clearIssueList;
    protected int clearIssueOffset;

    private static DocumentManager StaticSharedManager = null;
    private static Class StaticCacheClass = null;

    /**
     * Sets up this instance and returns it. The first instance initialised becomes the shared
     * manager; later ones never replace it.
     */
    public Object init() {
        Object initResult = this;
        if (initResult != null) {
            if (StaticSharedManager == null) {
                StaticSharedManager = this;
            }

            String path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGDocuments");
            FileManager.createDirectoryAtPath(path, true);
            setDocDirectory(path);

            setDocuments(new ArrayList());
            setAuthProviders(new ArrayList());
            // The lock and queue must exist before the clearing thread starts, because that thread
            // takes the lock straight away.
            setClearIssueLock(new ConditionLock());
            setClearIssueList(new ArrayList());
            setClearIssueOffset(0);

            // Background worker that deletes the files of queued issues. It loops for the life of
            // the process and never exits.
            new Thread(new Runnable() {
                public void run() {clearIssueThread();}
            }).start();

            String versionString = "1.0";
            setUserAgent(String.format("PugpigNetwork/%s", versionString));

            NotificationCenter.addObserver(this, "downloadCompletedNotification", Issue.DownloadCompletedNotification, null);

            // Documents must be loaded from disk before orphans are sought. Otherwise every
            // library issue would lack a document and be cleared.
            addExistingDocs();
            clearOrphanedIssues();
        }

        return initResult;
    }

    void setDocuments(ArrayList newDocuments) {documents = newDocuments;}
    /**
     * The documents currently in the library, sorted by issue date descending.
     */
    public ArrayList documents() {return documents;}

    /**
     * Lowering the limit removes the oldest surplus documents at once. Zero means unlimited.
     */
    public void setMaximumDocuments(int newMaximumDocuments) {
        if (maximumDocuments != newMaximumDocuments) {
            maximumDocuments = newMaximumDocuments;
            removeOldDocuments();
        }
    }

    /**
     * The maximum number of documents to keep in the library.
     * When the number of documents exceeds this
     * maximum the oldest documents will not be added or will be removed (oldest first).
     * The default is zero, which means unlimited.
     */
    public int maximumDocuments() {return maximumDocuments;}

    /**
     * The reading document is stored only as an issue in the shared library, so this manager keeps
     * no field for it.
     */
    public void setCurrentlyReadingDocument(Document currentlyReadingDocument) {
        Document previous = currentlyReadingDocument();
        if (currentlyReadingDocument != previous) {
            if (previous != null)
                previous.setDataSourceCache(null);
            if (currentlyReadingDocument != null)
                currentlyReadingDocument.checkIssueStatus();

            Library.sharedLibrary().setCurrentlyReadingIssue(
                currentlyReadingDocument != null ? currentlyReadingDocument.issue() : null);
        }
    }
    /**
     * The {@link Document} currently being read.
     * When this document is changed the data source cache of the previous document is unset.
     * @see com.altero.pugpig.net.DataSourceCache
     */
    public Document currentlyReadingDocument() {
        Issue readingIssue = Library.sharedLibrary().currentlyReadingIssue();

        // Issue names and document UUIDs are the same key.
        return readingIssue != null ? documentWithUuid(readingIssue.name()) : null;
    }

    public void setUserAgent(String newUserAgent) {userAgent = newUserAgent;}
    /**
     * The user agent for HTTP requests.
     */
    public String userAgent() {return userAgent;}

    public void setDownloadDelegate(Object newDownloadDelegate) {
        downloadDelegate = newDownloadDelegate;
        if (downloadDelegate == null) return;
        // The willSendRequest method is resolved once here and then invoked for every request.
        willSendRequest = Dispatch.method(downloadDelegate.getClass(), "willSendRequest", URLRequest.class, false);
        try {
            // connectionDidFailWithError is optional. Without it, failures are reported as
            // unhandled (false).
            connectionDidFailWithError = Dispatch.method(downloadDelegate.getClass(), "connectionDidFailWithError", new Class[] {AssetURLConnection.class, Exception.class});
        }
        catch (NoSuchMethodError ex) {
            connectionDidFailWithError = null;
        }
    }
    /**
     * The object responsible for controlling downloads.
     * This delegate must implement:
     * <code>public void willSendRequest(URLRequest request);</code><br/>
     * which is called for each request in the download process, allowing the delegate to modify the request before it is sent,
     * for example by adding HTTP headers.
     * @see com.altero.pugpig.net.URLRequest
     */
    public Object downloadDelegate() {return downloadDelegate;}

    void setDocDirectory(String newDocDirectory) {docDirectory = newDocDirectory;}
    String docDirectory() {return docDirectory;}
    void setAuthProviders(ArrayList newAuthProviders) {authProviders = newAuthProviders;}
    ArrayList authProviders() {return authProviders;}
    void setNetworkActivityCount(int newNetworkActivityCount) {networkActivityCount = newNetworkActivityCount;}
    int networkActivityCount() {return networkActivityCount;}
    void setClearIssueLock(ConditionLock newClearIssueLock) {clearIssueLock = newClearIssueLock;}
    ConditionLock clearIssueLock() {return clearIssueLock;}
    void setClearIssueList(ArrayList newClearIssueList) {clearIssueList = newClearIssueList;}
    ArrayList clearIssueList() {return clearIssueList;}
    void setClearIssueOffset(int newClearIssueOffset) {clearIssueOffset = newClearIssueOffset;}
    int clearIssueOffset() {return clearIssueOffset;}

    /**
     * Obtains the shared document manager.
     */
    public static DocumentManager sharedManager() {
        // init registers the new instance as the shared manager.
        if (StaticSharedManager == null) {
            new DocumentManager().init();
        }
        return StaticSharedManager;
    }

    /**
     * Adds an object that will authorise documents.
     */
    public void addAuthorisation(Authorisation auth) {
        authProviders.add(auth);
    }

    /**
     * Continue any incomplete downloads.
     */
    public void resumeDownloads() {
        for (int i=0; i<documents.size(); ++i) {
            Document doc = (Document)documents.get(i);
            doc.resumeDownloads();
        }
    }

    /**
     * Find a document.
     * Performs a linear search of all documents to find a document with a given UUID.
     * @param uuid The unique identifier for the document
     */
    public Document documentWithUuid(String uuid) {
        for (int i=0; i<documents.size(); ++i) {
            Document doc = (Document)documents.get(i);
            if (doc.uuid().equals(uuid)) {
                return doc;
            }
        }
        return null;
    }

    /**
     * Adds a new document with the given UUID and issue date.
     * If a document with the same UUID already exists it is returned and no data is modied.
     * @param uuid The unique identifier for the document
     * @param issueDate The issue date for the new document
     * @return The new or existing document.
     */
    public Document addDocumentWithUuid(String uuid, Date issueDate) {
        Document doc = documentWithUuid(uuid);
        if (doc == null) {
            // Paths are built from uniqueName so that addExistingDocs can match them when
            // reloading.
            doc = (Document)new Document().initWithUuid(uuid, issueDate);
            if (doc != null) {
                String docPath = StringUtils.stringByAppendingPathComponent(docDirectory, doc.uniqueName());
                doc.setFilePath(docPath);
                // The add is rejected when the issue date places the document beyond
                // maximumDocuments. The document is then dropped and null is returned.
                if (!addDocument(doc)) {
                    doc.setDirty(false);
                    doc = null;
                }
            }
        }
        return doc;
    }

    /**
     * Removes a document from the library.
     * This will cause the document to be removed from disk and the document state to be set to Clearing.
     * @param document The document to remove
     */
    public void removeDocument(Document document) {
        // Order matters: the document leaves the list before its issue is queued, so the clearing
        // step will not find it and reset it to New.
        FileManager.removeItemAtPath(document.filePath());
        document.setFilePath(null);
        document.setState(DocumentStates.Clearing);
        document.setCoverModified(false);
        document.setDirty(false);

        documents.remove(document);
        clearIssue(document.issue());
    }

    /**
     * Removes every document.
     */
    public void removeAllDocuments() {
        // Iterates a copy because removeDocument removes from the list being walked.
        ArrayList documentsCopy = (ArrayList)documents.clone();
        for (int i=0; i<documentsCopy.size(); ++i) {
            Document document = (Document)documentsCopy.get(i);
            removeDocument(document);
        }
    }

    /**
     * Downloads the most recent document.
     * This document will be the first in {@link #documents}
     */
    public void downloadMostRecentDocument() {
        // Only the first, newest document is considered. Nothing happens if it is not New, or if
        // it needs authorisation and is unpurchased.
        Document doc = (Document)(documents.size() != 0 ? documents.get(0) : null);
        if (doc != null && doc.state() == DocumentStates.New && (!doc.requiresAuthorisation() || doc.isPurchased()))
            doc.authoriseAndDownload();
    }

    /**
     * Find the most recent complete document.
     * @return The most recent downloaded document (with state DocumentStates.Downloaded)
     * @see Document#state
     */
    public Document mostRecentDownloadedDocument() {
        ArrayList list = documents();
        // Relies on the list being sorted newest first, so the first Downloaded match is the most
        // recent.
        for (int i=0; i<list.size(); ++i) {
            Document document = (Document)list.get(i);
            if (document.state() == DocumentStates.Downloaded)
                return document;
        }

        return null;
    }

    /**
     * Returns the list of supported document types, as a list of MIME strings.
     */
    public ArrayList supportedTypes() {
        return DocumentTypeManager.sharedManager().registeredTypes();
    }

    /**
     * Clears render state on all documents.
     */
    public void clearRenderState() {
        ArrayList list = documents();
        for (int i=0; i<list.size(); ++i) {
            Document document = (Document)list.get(i);
            document.clearRenderState();
        }
    }

    /**
     * The class to use to instantiate new {@link DocumentCache} objects.
     * Defaults to {@link FileURLCache}.
     */
    public static Class cacheClass() {
        if (StaticCacheClass == null)
            StaticCacheClass = FileURLCache.class;

        return StaticCacheClass;
    }
    /**
     * The first setting wins. It is ignored once a class has been set or cacheClass() has filled
     * in the default, so call it before any cache is created.
     */
    public static void setCacheClass(Class cacheClass) {
        if (StaticCacheClass == null)
            StaticCacheClass = cacheClass;
    }

    Document documentWithUniqueName(String name) {
        for (int i=0; i<documents.size(); ++i) {
            Document doc = (Document)documents.get(i);
            if (doc.uniqueName().equals(name))
                return doc;
        }
        return null;
    }

    /**
     * Inserts the document keeping issue dates descending, then trims to the maximum. Returns
     * false without adding when the slot is beyond the limit.
     */
    boolean addDocument(Document doc) {
        int index = 0;
        for (int i=0; i<documents.size(); ++i) {
            Document d = (Document)documents.get(i);
            // Stops at the first older document, so equal dates go after existing ones. Example:
            // with dates March, February, January, a new February entry gets index 2; with a
            // maximum of 2 that index is rejected.
            if (d.issueDate().compareTo(doc.issueDate()) == -1) {
                break;
            }

            ++index;
        }

        if (maximumDocuments == 0 || index < maximumDocuments) {
            documents.add(index, doc);
            removeOldDocuments();
            return true;
        }
        else
            return false;
    }

    void addExistingDocs() {
        ArrayList fileNames = FileManager.contentsOfDirectoryAtPath(docDirectory);
        for (int i=0; i<fileNames.size(); ++i) {
            String fileName = (String)fileNames.get(i);
            String docPath = StringUtils.stringByAppendingPathComponent(docDirectory, fileName);
            Document doc = (Document)new Document().initWithContentsOfFile(docPath);
            // Only entries whose name matches the stored document's uniqueName are reloaded.
            // Others stay on disk untouched.
            if (doc != null && doc.uniqueName().equals(fileName)) {
                addDocument(doc);
            }
        }
    }

    void removeOldDocuments() {
        if (maximumDocuments != 0) {
            // Drops documents from the end, oldest first. Example: five documents with a maximum
            // of 3 removes indexes 4 then 3.
            for (int i=documents.size(); i>maximumDocuments; --i) {
                removeDocument((Document)documents.get(i-1));
            }
        }
    }

    void downloadCompletedNotification(Notification notification) {
        Issue issue = (Issue)notification.object();
        Document doc = documentWithUuid(issue.name());

        if (doc != null) {
            doc.downloadCompleteNotification();
        }
    }

    void startNetworkActivity() {
        // Reference count: the indicator shows on the 0 to 1 transition and hides on 1 to 0, so
        // every start must be paired with exactly one end.
        if (networkActivityCount++ == 0) {
            Application.setNetworkActivityIndicatorVisible(true);
        }
    }

    void endNetworkActivity() {
        if (--networkActivityCount == 0) {
            Application.setNetworkActivityIndicatorVisible(false);
        }
    }

    private Method willSendRequest;
    void willSendRequest(URLRequest request) {
        if (userAgent != null) {
            // Set before the delegate runs, so the delegate can replace it.
            request.setHTTPHeaderField("User-Agent", userAgent);
        }

        if (downloadDelegate != null) {
            Dispatch.invokeMethod(willSendRequest, downloadDelegate, request);
        }
    }

    private Method connectionDidFailWithError;
    boolean connectionDidFailWithError(AssetURLConnection connection, Exception error) {
        if (downloadDelegate != null && connectionDidFailWithError != null) {
            return (boolean)Dispatch.invokeMethod(connectionDidFailWithError, downloadDelegate, connection, error);
        }

        return false;
    }

    /**
     * Queues every library issue that has no document, or whose document is Clearing.
     */
    void clearOrphanedIssues() {
        Library lib = Library.sharedLibrary();
        ArrayList issues = lib.issues();
        for (int i=0; i<issues.size(); ++i) {
            Issue issue = (Issue)issues.get(i);
            Document doc = documentWithUuid(issue.name());
            if (doc == null || doc.state() == DocumentStates.Clearing) {
                clearIssue(issue);
            }
        }
    }

    /**
     * Duplicates are ignored while an issue is still queued. It can be queued again once its
     * clearing completes.
     */
    void clearIssue(Issue issue) {
        clearIssueLock.lock();
        if (!clearIssueList.contains(issue)) {
            clearIssueList.add(issue);
            clearIssueLock.signalAll();
        }

        clearIssueLock.unlock();
    }

    /**
     * Entries before clearIssueOffset have had their files deleted and await removal on the main
     * queue. They stay in the list until then, so clearingIssue keeps reporting true.
     */
    void clearIssueThread() {
        while (true) {
            clearIssueLock.lock();
            while (clearIssueOffset >= clearIssueList.size()) {
                clearIssueLock.await();
            }
            Issue issue = (Issue)clearIssueList.get(clearIssueOffset);
            clearIssueLock.unlock();

            // Deletion runs outside the lock, so callers of clearIssue are not blocked. Only the
            // directory's contents are deleted, not the directory itself.
            ArrayList contents = FileManager.contentsOfDirectoryAtURL(issue.contentURL());
            if (contents != null) {
                for (int i=0; i<contents.size(); ++i) {
                    URL url = (URL)contents.get(i);
                    FileManager.removeItemAtURL(url);
                }
            }

            clearIssueLock.lock();
            ++clearIssueOffset;
            clearIssueLock.unlock();

            final Issue finalIssue = issue;
            Dispatch.mainQueue().post(new Runnable() {
                public void run() {
                    String issueName = finalIssue.name();

                    Library lib = Library.sharedLibrary();
                    // Skipped if the library no longer holds the issue. A document still listed is
                    // reset to New so it can be downloaded again.
                    if (lib.issueWithName(issueName) != null) {
                        lib.removeIssue(finalIssue);
                        Document doc = documentWithUuid(issueName);
                        if (doc != null) {
                            doc.initIssue();
                            doc.setState(DocumentStates.New);
                        }
                    }

                    clearIssueLock.lock();
                    int offset = clearIssueList.indexOf(finalIssue);
                    if (offset != -1) {
                        clearIssueList.remove(offset);
                        // Keeps the offset on the next unprocessed entry. Example: list A, B, C
                        // with offset 2; removing A gives B, C with offset 1, still pointing at C.
                        if (offset < clearIssueOffset) {
                            --clearIssueOffset;
                        }

                        clearIssueLock.signalAll();
                    }
                    clearIssueLock.unlock();
                }
            });
        }
    }

    /**
     * True from queuing until the main-queue step has removed the issue from the list.
     */
    boolean clearingIssue(Issue issue) {
        clearIssueLock.lock();
        boolean clearing = clearIssueList.contains(issue);
        clearIssueLock.unlock();

        return clearing;
    }

    /**
     * Add all the documents listed in an OPDS feed.
     * Calls {@link #addDocumentsFromOPDSFeedURL(java.net.URL, boolean, com.altero.pugpig.util.RunnableWith)} with download set to true.
     */
    public void addDocumentsFromOPDSFeedURL(URL url, final RunnableWith<Integer> completion) {
        addDocumentsFromOPDSFeedURL(url, true, completion);
    }

    /**
     * Add all the documents listed in an OPDS feed.
     * @param download whether to start downloading documents.
     */
    public void addDocumentsFromOPDSFeedURL(URL url, boolean download, final RunnableWith<Integer> completion) {
        final URL saveUrl = url;
        final RunnableWith<Integer> saveCompletion = completion;
        URLRequest request = new URLRequest(url);

        willSendRequest(request);
        // Paired with endNetworkActivity at the top of the completion handler, which runs on
        // success and failure alike.
        startNetworkActivity();
        final boolean finalDownload = download;
        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                endNetworkActivity();
                int newAdditions = 0;
                if (error != null) {
                    Helper.Log("OPDS %s: %s", saveUrl.toString(), error);
                }
                else {
                    if (data != null) {
                        OPDSFeed feed = (OPDSFeed)new OPDSFeed().initWithData(data);
                        feed.setBaseURL(saveUrl);
                        newAdditions = addDocumentsFromOPDSFeed(feed, finalDownload);
                    }
                }

                // Receives 0 on error or when no data arrived.
                if (saveCompletion != null)
                    saveCompletion.run(newAdditions);
            }
        });
    }

    /**
     * Add all the documents listed in an OPDS feed.
     * Calls {@link #addDocumentsFromOPDSFeed(com.altero.pugpig.container.OPDSFeed, boolean)} with download set to true.
     */
    public int addDocumentsFromOPDSFeed(OPDSFeed feed) {
        return addDocumentsFromOPDSFeed(feed, true);
    }

    /**
     * Add all the documents listed in an OPDS feed.
     * @param download whether to start downloading documents.
     */
    public int addDocumentsFromOPDSFeed(OPDSFeed feed, boolean download) {
        int newCount = 0;
        for (int i=0; i<feed.numberOfEntries(); ++i) {
            OPDSEntry entry = feed.entryAtIndex(i);

            // Checked before adding, because adding makes the document exist. Existing entries are
            // refreshed but neither counted nor downloaded.
            boolean alreadyExists = documentWithUuid(entry.uniqueId()) != null;

            Document doc = addDocumentFromOPDSEntry(entry, download);
            if (doc != null && !alreadyExists) {
                ++newCount;
                if (download && (!doc.requiresAuthorisation() || doc.isPurchased())) {
                    doc.authoriseAndDownload();
                }
            }
        }
        return newCount;
    }

    /**
     * Add a new document based on an OPDS entry.
     */
    public Document addDocumentFromOPDSEntry(OPDSEntry entry, boolean download) {
        String name = entry.title();
        String summary = entry.summary();
        String author = entry.author();
        URL coverURL = entry.imageLink();
        Date updated = entry.updatedDate();
        boolean draft = entry.draft();

        // The issue date falls back from issued to published to updated date.
        Date issued = entry.issuedDate();
        if (issued == null) issued = entry.publishedDate();
        if (issued == null) issued = updated;

        String uuid = entry.uniqueId();
        URL sourceURL;
        ArrayList types = supportedTypes();
        // Types are tried in supportedTypes order, and the first with a link wins. A buy link
        // takes precedence and marks the document as requiring authorisation.
        for (int i=0; i<types.size(); ++i) {
            String type = (String)types.get(i);
            boolean requiresAuth = true;
            sourceURL = entry.acquisitionBuyLinkOfType(type);
            if (sourceURL == null) {
                requiresAuth = false;
                sourceURL = entry.acquisitionLinkOfType(type);
            }
            if (sourceURL != null) {
                // For an existing UUID this returns that document, whose metadata is then
                // overwritten from the entry. Null here means the maximum rejected it.
                Document doc = addDocumentWithUuid(uuid, issued);
                if (doc != null) {
                    doc.setName(name);
                    doc.setDescription(summary);
                    doc.setAuthor(author);
                    doc.setCoverImageURL(coverURL);
                    doc.setSourceURL(sourceURL, type, requiresAuth);
                    doc.setUpdatedDate(updated);
                    doc.setDraft(draft);
                    doc.synchronize();
                }
                return doc;
            }
        }
        // The entry has no link of any supported type.
        return null;
    }
}
