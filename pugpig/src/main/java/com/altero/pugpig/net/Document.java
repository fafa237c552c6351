/*
 * Represents one downloadable publication: its metadata is loaded from and saved to a Dictionary
 * file, its content is fetched as asset downloads of the shared Library's Issue into a per-issue
 * DocumentCache, and a DocumentTypeDelegate chosen by source type interprets what arrives.
 * Property setters flag the document dirty, and setDirty posts one main-queue task that calls
 * release and so synchronize, which writes the dictionary once a file path is set. A download
 * moves state from New or Updated to Downloading, optionally through Processing while a
 * one-at-a-time operation queue drains, and ends in Downloaded or back in New with downloadFailed
 * set. Authorisation fetches credentials from a chosen provider and can chain a download, and
 * state and coverImage changes are announced to observers by hand.
 */
package com.altero.pugpig.net;

import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DiskImageStore;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.documenttype.DocumentTypeDelegate;
import com.altero.pugpig.net.documenttype.DocumentTypeManager;
import com.altero.pugpig.net.newsstand.AssetDownload;
import com.altero.pugpig.net.newsstand.AssetURLConnection;
import com.altero.pugpig.net.newsstand.AssetURLConnectionDelegate;
import com.altero.pugpig.net.newsstand.Issue;
import com.altero.pugpig.net.newsstand.Library;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.DomainError;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.Observable;
import com.altero.pugpig.util.OperationQueue;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Acts as the delegate of every asset connection it starts or resumes, so progress, completion and
 * failure of its issue's downloads all come back to this object.
 */
public class Document implements AssetURLConnectionDelegate, Observable {
	/**
	 * Posted by sendPageUpdateNotificationForURL with this document as sender and the page's cache
	 * URL under the key "url".
	 */
	public static String PageUpdateNotification = "KGDocumentPageUpdateNotification";
	
	/* Metadata attributes. */

	protected String uuid;
	/**
	 * Digest string of the UTF-8 uuid, set at load; synchronize does not write it because it is
	 * recomputed from the uuid.
	 */
	protected String uniqueName;
	protected Date issueDate;
	protected Date updatedDate;
	protected URL sourceURL;
	protected String sourceType;
	protected boolean requiresAuthorisation;
	protected boolean hasAuthorisation;
	protected String name;
	protected String description;
	protected String author;
	protected URL coverImageURL;
	protected boolean draft;
	protected float downloadProgress;
	/**
	 * One of the DocumentStates values; change it only through setState so network-activity
	 * counting and observer notifications stay paired.
	 */
	protected int state;

	protected DocumentTypeDelegate sourceTypeDelegate;
	/**
	 * Last response reported by any connection of this document; connectionDidFinishDownloading
	 * reads its status and headers for whichever asset completes.
	 */
	protected URLResponse sourceResponse;
	
	/* Autorisation attributes. */

	protected String authUserid;
	protected String authPassword;

	/**
	 * Where synchronize writes; while it is null, dirty changes are never saved.
	 */
	protected String filePath;
	protected Issue issue;
	protected DocumentCache cache;

	protected boolean downloadFailed;
	/**
	 * Snapshot of downloadFailed taken at the start of each download().
	 */
	protected boolean previousDownloadFailed;

	/**
	 * Post-download work queue, created by queueDownloadOperation; its draining is what lets a
	 * Processing document reach a final state.
	 */
	protected OperationQueue downloadOperationsQueue;
	/**
	 * Set to 1 while queued operations may still run and back to 0 once the queue is found empty.
	 */
	protected int downloadOperationsTaskId;

	/* Attributes used in authorising and download state machines. */

	protected int authOperationsTaskId;
	
	/* Used for synchronization. */

	protected boolean dirty;

	/**
	 * coverModified marks that the cover must be fetched again; coverShouldRefresh is the one-shot
	 * trigger refreshCover consumes, copied from coverModified whenever that flag changes.
	 */
	protected boolean coverModified;
	protected boolean coverShouldRefresh;

	protected DocumentDataSource dataSourceCache;
	/**
	 * Digest of the concatenated page URLs of the last built data source; persisted and compared
	 * on each rebuild to decide whether rendered pages are stale.
	 */
	protected byte[] dataSourceHash;

	/* Load cover image. */

	protected double lastCoverImageDownloadAttempt;

	/**
	 * Pending main-queue save task; non-null means a save is already scheduled, so repeated
	 * setDirty calls coalesce into one.
	 */
	private Runnable releaser;
	
	protected Object init() {
		return this;
	}

	/**
	 * Builds a new document from just its two required keys; it starts dirty, but nothing is
	 * written until a file path is set.
	 */
	Object initWithUuid(String initUuid, Date initIssueDate) {
		Dictionary dict = new Dictionary();
		dict.setObject(initUuid,"KGDocumentUuid");
		dict.setObject(initIssueDate,"KGDocumentIssueDate");
		Object initResult = initWithDictionary(dict, null);
		if (initResult != null) {
			setDirty(true);
		}
		return initResult;
	}

	// returns either this or null
	Object initWithContentsOfFile(String path) {
		// If the file gives no dictionary, initWithDictionary rejects it and null is returned.
		Dictionary dict = Dictionary.withContentsOfFile(path);
		Object initResult = initWithDictionary(dict, path);
		if (initResult != null) {
			// Clears the dirty flag that load-time corrections raise, so the file is rewritten
			// only after a later change.
			setDirty(false);
		}
		return initResult;
	}
	
	// returns either this or null
	Object initWithDictionary(Dictionary dictionary, String path) {
	    Object initResult = this;
		
		if (initResult != null) {
			if (dictionary != null) {
				// uuid and issueDate are required; if either is missing the document is rejected
				// and null returned.
				setUuid((String)dictionary.objectForKey("KGDocumentUuid"));
				setUniqueName(uniqueNameFromString(uuid));
				setIssueDate((Date)dictionary.objectForKey("KGDocumentIssueDate"));
			}
			if (dictionary == null || uuid == null || issueDate == null) {
				initResult = null;
			}
		}
		
		if (initResult != null) {
			// The issue and its cache must exist before the setters below, because
			// checkCacheStatus at the end reads the cache.
			initIssue();
			
			setUpdatedDate((Date)dictionary.objectForKey("KGDocumentUpdatedDate"));
			setName((String)dictionary.objectForKey("KGDocumentName"));
			setDescription((String)dictionary.objectForKey("KGDocumentDescription"));
			setAuthor((String)dictionary.objectForKey("KGDocumentAuthor"));
			setCoverImageURL(dictionary.URLStringForKey("KGDocumentCoverImageURL"));
			setDraft(dictionary.boolForKey("KGDocumentDraft"));
			setDownloadProgress(dictionary.floatForKey("KGDocumentDownloadProgress"));
			URL url = dictionary.URLStringForKey("KGDocumentSourceURL");
			String type = (String)dictionary.objectForKey("KGDocumentSourceType");
			boolean auth = dictionary.boolForKey("KGDocumentRequiresAuthorisation");
			// The saved state is applied only after this call, so it cannot trigger setSourceURL's
			// early returns or its reset to New.
			setSourceURL(url,type,auth);
			setAuthUserid((String)dictionary.objectForKey("KGDocumentAuthUserid"));
			setAuthPassword((String)dictionary.objectForKey("KGDocumentAuthPassword"));
			// hasAuthorisation is not saved. It is rebuilt from whether both stored credentials
			// are present; a password is no longer written, so it is asked for again.
			setHasAuthorisation(authUserid != null && authPassword != null);
			setCoverModified(dictionary.boolForKey("KGDocumentCoverModified"));
			setDataSourceHash((byte[]) dictionary.objectForKey("KGDocumentDataSourceHash"));
			setDownloadFailed(dictionary.boolForKey("KGDocumentDownloadFailed"));
			setPreviousDownloadFailed(dictionary.boolForKey("KGDocumentPreviousDownloadFailed"));
			setState(dictionary.integerForKey("KGDocumentState"));
			setFilePath(path);
			// Discards the dirty flag raised by the setters above; the corrections below set it
			// again if they change anything.
			setDirty(false);
			// A document saved while authorising or processing is reloaded as New and marked
			// failed, since nothing here resumes those steps; a Downloading document is left for
			// resumeDownloads.
			if (state == DocumentStates.Authorising || state == DocumentStates.Processing) {
				setState(DocumentStates.New);
				setDownloadFailed(true);
			}
			// A document whose issue the manager is still clearing keeps the Clearing state.
			if (DocumentManager.sharedManager().clearingIssue(issue)) {
				setState(DocumentStates.Clearing);
			}
			// An emptied cache demotes a Downloaded or Updated document back to New.
			checkCacheStatus();
		}
		return initResult;		
	}

	/* Properties. */
	
	void setUuid(String newUuid) {
		uuid = newUuid;
	}
	
	public String uuid() {
		return uuid;
	}
	
	void setUniqueName(String newUniqueName) {
		uniqueName = newUniqueName;
	}
	
	public String uniqueName() {
		return uniqueName;
	}
	
	void setIssueDate(Date newIssueDate) {
		issueDate = newIssueDate;
	}
	
	public Date issueDate() {
		return issueDate;
	}
	
	public void setUpdatedDate(Date newUpdatedDate) {
		// Only a later date is accepted: with a stored date, a newer one replaces it while an
		// equal or older one is ignored; with none stored, any non-null date is taken. A
		// Downloaded document becomes Updated and the cover is marked for refetching.
		if (newUpdatedDate != updatedDate && (updatedDate == null || newUpdatedDate.compareTo(updatedDate) == 1))
		{
			updatedDate = newUpdatedDate;
			if (state == DocumentStates.Downloaded) {
				setState(DocumentStates.Updated);
			}
			setCoverModified(true);
			setDirty(true);
		}
	}
	
	public Date updatedDate() {
		return updatedDate;
	}
	
	void setSourceURL(URL newSourceURL) {
		sourceURL = newSourceURL;
	}
	
	public URL sourceURL() {
		return sourceURL;
	}
	
	void setSourceType(String newSourceType) {
		sourceType = newSourceType;
	}
	
	public String sourceType() {
		return sourceType;
	}
	
	void setRequiresAuthorisation(boolean newRequiresAuthorisation) {
		requiresAuthorisation = newRequiresAuthorisation;
	}
	
	public boolean requiresAuthorisation() {
		return requiresAuthorisation;
	}

	void setHasAuthorisation(boolean newHasAuthorisation) {
		hasAuthorisation = newHasAuthorisation;
	}
	
	public boolean hasAuthorisation() {
		return hasAuthorisation;
	}

	public void setName(String newName) {
		// Compares references, so an equal but distinct string still marks the document dirty;
		// setDescription and setAuthor behave the same way.
		if (newName != name) {
			name = newName;
			setDirty(true);
		}
	}
	
	public String name() {
		return name;
	}
	
	public void setDescription(String newDescription) {
		if (newDescription != description) {
			description = newDescription;
			setDirty(true);
		}
	}
	
	public String description() {
		return description;
	}
	
	public void setAuthor(String newAuthor) {
		if (newAuthor != author) {
			author = newAuthor;
			setDirty(true);
		}
	}
	
	public String author() {
		return author;
	}
	
	synchronized public void setCoverImageURL(URL newCoverImageURL) {
		// URL equality goes through URLUtils rather than reference comparison; a change also flags
		// the cover for refetching.
		if (!URLUtils.URLIsEqualToURL(newCoverImageURL, coverImageURL))
		{
			coverImageURL = newCoverImageURL;
			setCoverModified(true);
			setDirty(true);
		}
	}
	
	synchronized public URL coverImageURL() {
		return coverImageURL;
	}
	
	/**
	 * Returns the cached cover decoded within a 256 by 256 limit, or null while it is absent; in
	 * that case a fetch is started on the main thread, directly when already there and otherwise
	 * by posting to the main queue.
	 */
	public Bitmap coverImage() {
		URL url = coverImageURL();
		if (url == null) {
			return null;
		}
		
		byte[] imageData = cache.dataForURL(url);
		if (imageData != null) {
		    return BitmapUtils.decodeByteArrayWithSizeLimit(imageData, 0, imageData.length, new Size(256, 256));
		}
		else {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				downloadCoverImage();
			}
			else {
				Dispatch.mainQueue().post(new Runnable(){
					public void run() {
						downloadCoverImage();								
					}														
				});
			}
			
		}
		return null;		
	}
	
	public void setDraft(boolean newDraft) {
		if (newDraft != draft) {
			draft = newDraft;
			setDirty(true);
		}
	}
	
	public boolean isDraft() {
		return draft;
	}
	
	public void setDownloadProgress(float newDownloadProgress) {
		// Observers of downloadProgress are notified on every call, even when the value is
		// unchanged.
		willChangeValueForKey("downloadProgress");
		downloadProgress = newDownloadProgress;
		didChangeValueForKey("downloadProgress");
	}
	
	public float downloadProgress() {
		return downloadProgress;
	}

	// Number of assets downloading.
	
	public int numberOfDownloadingAssets()
	{
		return issue.downloadingAssets().size();
	}
	
	// State.
	
	void setState(int newState) {
		// Entering Downloading starts one unit of network activity and leaving it ends one, so the
		// two calls stay balanced across any path between states. Observers are notified manually
		// because automatic notification is disabled for this key.
		if (state != newState) {
			if (newState == DocumentStates.Downloading)
				DocumentManager.sharedManager().startNetworkActivity();
			if (state == DocumentStates.Downloading)
				DocumentManager.sharedManager().endNetworkActivity();

			willChangeValueForKey("state");
			state = newState;
			didChangeValueForKey("state");
			setDirty(true);
		}
	}
	
	public int state() {
		return state;
	}
	
	// Cache.
	
	void setCache(DocumentCache newCache) {
		cache = newCache;
	}
	
	public DocumentCache cache() {
		return cache;
	}

	// Source.

	public DocumentDataSource dataSource() {
		// Builds the data source lazily from the type delegate and caches it. When a new build's
		// page-URL hash differs from the saved one, rendered images and pane management state are
		// deleted and the new hash is saved.
		if (dataSourceCache == null) {
			setDataSourceCache(sourceTypeDelegate.dataSourceForDocument(this));
			byte[] hash = hashFromDataSource(dataSourceCache);
			if (!Arrays.equals(hash, dataSourceHash)) {
				clearRenderState();
				setDataSourceHash(hash);
				setDirty(true);
			}
		}
		return dataSourceCache;
	}
	
	public DocumentImageStore imageStore() {
		// A new DiskImageStore is created on each call, rooted at ImageStore inside the issue's
		// content directory.
		URL imageStoreUrl = URLUtils.URLByAppendingPathComponent(issue.contentURL(), "ImageStore");
		return (DocumentImageStore) new DiskImageStore().initWithPath(imageStoreUrl.getPath());
	}

	void setSourceTypeDelegate(DocumentTypeDelegate newSourceTypeDelegate) {
		sourceTypeDelegate = newSourceTypeDelegate;
	}

	DocumentTypeDelegate sourceTypeDelegate() {
		return sourceTypeDelegate;
	}

	void setSourceResponse(URLResponse newSourceResponse) {
		sourceResponse = newSourceResponse;
	}
	
	URLResponse sourceResponse() {
		return sourceResponse;
	}

	// Autorisations

	void setAuthUserid(String newAuthUserid) {
		authUserid = newAuthUserid;
	}
	
	String authUserid() {
		return authUserid;
	}
	
	void setAuthPassword(String newAuthPassword) {
		authPassword = newAuthPassword;
	}
	
	String authPassword() {
		return authPassword;
	}

	// File path.

	void setFilePath(String newFilePath) {
		filePath = newFilePath;
	}
	
	String filePath() {
		return filePath;
	}

	// Issues.
	
	void setIssue(Issue newIssue) {
		issue = newIssue;
	}
	
	Issue issue() {
		return issue;
	}

	void setDownloadFailed(boolean failed) {
		if (downloadFailed != failed) {
			downloadFailed = failed;
			setDirty(true);
		}
	}

	boolean downloadFailed() {
		return downloadFailed;
	}
	
	void setPreviousDownloadFailed(boolean newPreviousDownloadFailed) {
		previousDownloadFailed = newPreviousDownloadFailed;
	}
	
	public boolean previousDownloadFailed() {
		return previousDownloadFailed;
	}
	
	// Download operations queue.
	
	void setDownloadOperationsQueue(OperationQueue newDownloadOperationsQueue) {
		downloadOperationsQueue = newDownloadOperationsQueue;
	}
	
	OperationQueue downloadOperationsQueue() {
		return downloadOperationsQueue;
	}
	
	// Download operations task ID.
	
	void setDownloadOperationsTaskId(int newDownloadOperationsTaskId) {
		downloadOperationsTaskId = newDownloadOperationsTaskId;
	}

	int downloadOperationsTaskId() {
		return downloadOperationsTaskId;
	}

	// Auth operations task ID.
	
	void setAuthOperationsTaskId(int newAuthOperationsTaskId) {
		authOperationsTaskId = newAuthOperationsTaskId;
	}
	
	int authOperationsTaskId() {
		return authOperationsTaskId;
	}
	
	// Used for synchronization.
 
	void setDirty(boolean newDirty) {
		dirty = newDirty;
		// Only the first dirty change schedules a save; the task clears releaser before saving, so
		// a change made after it runs schedules another. Setting false does not cancel a pending
		// task, but synchronize then writes nothing.
		if (dirty && releaser == null) {
			releaser = new Runnable() {
				public void run() {
					releaser = null;
					release();
				}
			};
			Dispatch.mainQueue().post(releaser);
		}
	}

	boolean isDirty() {
		return dirty;
	}
	
	void setCoverModified(boolean newCoverModified) {
		// Any change copies the new value into coverShouldRefresh, so setting it true arms one
		// refresh and setting it false disarms it.
		if (coverModified != newCoverModified) {
			coverModified = newCoverModified;
			coverShouldRefresh = coverModified;
			setDirty(true);
		}
	}
	
	boolean isCoverModified() {
		return coverModified;
	}

	void setCoverShouldRefresh(boolean newCoverShouldRefresh) {
		coverShouldRefresh = newCoverShouldRefresh;
	}

	boolean coverShouldRefresh() {
		return coverShouldRefresh;
	}
	
	void setDataSourceCache(DocumentDataSource newDataSourceCache) {
		dataSourceCache = newDataSourceCache;
	}

	DocumentDataSource dataSourceCache() {
		return dataSourceCache;
	}

	void setDataSourceHash(byte[] newDataSourceHash) {
		dataSourceHash = newDataSourceHash;
	}

	byte[] dataSourceHash() {
		return dataSourceHash;
	}

	// Load cover image.

	void setLastCoverImageDownloadAttempt(double newLastCoverImageDownloadAttempt) {
		lastCoverImageDownloadAttempt = newLastCoverImageDownloadAttempt;
	}

	double lastCoverImageDownloadAttempt() {
		return lastCoverImageDownloadAttempt;
	}

	/* Helpers. */
	
	public DocumentPaneManagement paneManagerWithClass(Class cls) {
		DocumentPaneManagement pm = null;
		
		// Class.getInterfaces lists only interfaces the class declares directly, so a class that
		// gets DocumentPaneManagement through a superclass yields null; otherwise the instance is
		// initialised with the issue's pane management path.
		if (Arrays.asList(cls.getInterfaces()).contains(DocumentPaneManagement.class)) {
			pm = (DocumentPaneManagement)Helper.constructClass(cls);
			pm.initWithPath(paneManagementPath());
		}
		return pm;
	}

	public void setSourceURL(URL url, String type, boolean auth) {
		// Ignored while authorising, downloading or processing, so a download in flight keeps its
		// source and delegate.
		if (state == DocumentStates.Authorising)
			return;
		
		if (state == DocumentStates.Downloading)
			return;

		if (state == DocumentStates.Processing)
			return;
		
		// A null URL or type always counts as a change. Only a URL change sends a Downloaded or
		// Updated document back to New; a type or auth change just swaps the delegate and flag.
		boolean changedURL = url == null || !URLUtils.URLIsEqualToURL(url, sourceURL);
		boolean changedType = type == null || !type.equals(sourceType);
		boolean changedAuth = auth != requiresAuthorisation;
		if (changedURL || changedType || changedAuth) {
			setSourceURL(url);
			setSourceType(type);
			setSourceTypeDelegate(DocumentTypeManager.sharedManager().delegateForType(type));
			setRequiresAuthorisation(auth);
			if (changedURL && (state == DocumentStates.Downloaded || state == DocumentStates.Updated)) {
				setState(DocumentStates.New);
			}
			setDirty(true);
		}
	}
	
	public void synchronize() {
		// Clears dirty first; with no file path, dirty stays set and nothing is written.
		if (isDirty() && filePath != null) {
			setDirty(false);
			
			// Null objects are left out and reload as null, while uuid, issueDate, the booleans,
			// progress and state are always written.
			Dictionary dict = new Dictionary();
			dict.setObject(uuid,"KGDocumentUuid");
			dict.setObject(issueDate,"KGDocumentIssueDate");
			if (updatedDate != null)			dict.setObject(updatedDate,"KGDocumentUpdatedDate");
			if (name != null)					dict.setObject(name,"KGDocumentName");
			if (description != null)				dict.setObject(description,"KGDocumentDescription");
			if (author != null)					dict.setObject(author,"KGDocumentAuthor");
			if (coverImageURL != null)			dict.setURLString(coverImageURL,"KGDocumentCoverImageURL");
			dict.setBool(draft,"KGDocumentDraft");
			dict.setFloat(downloadProgress,"KGDocumentDownloadProgress");
			// The source type, auth flag and user id are written only together with a source URL. A
			// document saved without a URL reloads with none of them. The password is never
			// written, so a reloaded document asks its authorisation again.
			if (sourceURL != null)      	 {
				dict.setURLString(sourceURL,"KGDocumentSourceURL");
				dict.setObject(sourceType,"KGDocumentSourceType");
				dict.setBool(requiresAuthorisation,"KGDocumentRequiresAuthorisation");
				if (authUserid != null)     dict.setObject(authUserid,"KGDocumentAuthUserid");
			}
			dict.setBool(coverModified,"KGDocumentCoverModified");
			if (dataSourceHash != null)			dict.setObject(dataSourceHash,"KGDocumentDataSourceHash");
			dict.setBool(downloadFailed,"KGDocumentDownloadFailed");
			dict.setBool(previousDownloadFailed,"KGDocumentPreviousDownloadFailed");
			dict.setInteger(state,"KGDocumentState");
			
			dict.writeToFile(filePath);
		}
	}
	
	public boolean isPurchased() {
		// Returns false for a document that needs no authorisation, so only documents that require
		// it can report as purchased.
		boolean found = false;
		
		// If the document requires authorisation...
		if (requiresAuthorisation) {
			// If we already have authorisation then we must have purchased it...
			if (hasAuthorisation) {
				found = true;
			}
			// ... otherwise run through the authorisation methods and see if any of them reckon we've purchased it.
			else {
				ArrayList authProviders = DocumentManager.sharedManager().authProviders();
				
				for (int i=0; i<authProviders.size(); i++) {
					Authorisation auth = (Authorisation)authProviders.get(i);
					if (auth.hasPurchasedProductIdentifier(uuid)) {
						found = true;
						break;
					}
				}
			}
		}
		
		return found;
	}
	
	public void authorise() {
		authoriseWithClass(null);
	}
	
	public void authoriseAndDownload() {
		authoriseAndDownloadWithClass(null);
	}
	
	public void authoriseWithClass(Class authClass) {
		authoriseWithClass(authClass, null);
	}
	
	public void authoriseAndDownloadWithClass(Class authClass) {
		// The download starts only when the completion reports authorisation; download() then
		// rechecks state, credentials and network.
		authoriseWithClass(authClass, new RunnableWith<Boolean>(){
			public void run(Boolean authorised) {
				if (authorised)
					download();
			}
		});
	}
	
	public void unAuthorise() {
		// The credential setters do not mark the document dirty, so it is done here to save the
		// cleared user id.
		setAuthUserid(null);
		setAuthPassword(null);
		setHasAuthorisation(false);
		setDirty(true);
	}

	public boolean download() {
		// Requires state New or Updated, credentials when needed, and a reachable network, which
		// shows an alert otherwise. downloadFailed is cleared before downloadURL runs because
		// downloadURL refuses to start while it is set.
		if (state != DocumentStates.New && state != DocumentStates.Updated)
			return false;
		
		if (requiresAuthorisation && !hasAuthorisation) {
			return false;
		}

		if (!isNetworkReachable()) {
			return false;
		}
		
		// Called for its side effect: starts a cover fetch when the cover is not cached.
		coverImage();
		
		// Keeps the outcome of the previous attempt before the flag is reset for this one.
		setPreviousDownloadFailed(downloadFailed);
		setDownloadFailed(false);
		setDownloadProgress(0.0f);
		sourceTypeDelegate.documentReset(this);
		
		return downloadURL(sourceURL);
	}
	
	public boolean downloadURL(URL url) {
		return downloadURL(url, null);
	}
	
	public boolean downloadURL(URL url, Dictionary userInfo) {
		// Once any asset has failed, every further request of this download is refused until
		// download() clears the flag.
		if (url == null || downloadFailed)	// download is abandoned in case of failure
			return false;
		
		// Rebuilds issue and cache if the library no longer returns the same Issue object for this
		// uuid.
		checkIssueStatus();
		
		// If the URL is already being downloaded, return early.
		
		ArrayList downloadingAssets = issue.downloadingAssets();
		for (int i=0; i<downloadingAssets.size(); i++) {
			AssetDownload asset = (AssetDownload)downloadingAssets.get(i);
			if (URLUtils.URLIsEqualToURL(asset.URLRequest().URL(), url)) {
				return false;
			}
		}

		// Start downloading the asset.
		
		setState(DocumentStates.Downloading);
		URLRequest request = new URLRequest(url);
		// Cache-supplied headers are applied first, so the Authorization header set below takes
		// precedence.
		request.setAllHTTPHeaderFields(cache.requestHeadersForURL(url));

		// If the document requires authentication and its credentials are available, include them in the download request.
		
		if (requiresAuthorisation && authUserid != null && authPassword != null) {
			// Builds HTTP Basic authentication: user id and password joined by a colon, UTF-8
			// encoded, Base64 without line breaks, prefixed by "Basic ".
			String authString = String.format("%s:%s",authUserid,authPassword);
			authString = Base64.encodeToString(StringUtils.stringDataUsingEncoding(authString, "UTF-8"), Base64.NO_WRAP);
			authString = String.format("Basic %s",authString);
			request.setHTTPHeaderField("Authorization", authString);
		}
		
		// Provide an opportunity to customize the download request.

		DocumentManager.sharedManager().willSendRequest(request);

		// Add a new asset download.
		
		AssetDownload asset = issue.addAssetWithRequest(request);
		if (userInfo != null) {
			asset.setUserInfo(userInfo);
		}
		// This document becomes the connection delegate, so progress, completion and failure
		// callbacks arrive here.
		asset.downloadWithDelegate(this);
		
		return true;
	}
	
	public void queueDownloadOperation(Runnable operation) {
		// Operations are silently dropped after a failure. The queue is created on first use,
		// running one operation at a time, and this document observes its operationCount to learn
		// when it drains.
		if (!downloadFailed) {	// download is abandoned in case of failure
			if (downloadOperationsQueue == null) {
				setDownloadOperationsTaskId(0);
				setDownloadOperationsQueue(new OperationQueue());
				downloadOperationsQueue.setMaxConcurrentOperationCount(1);
				downloadOperationsQueue.addObserver(this,"operationCount",1,null);
			}
			// Marks queued work as pending; checkIfDownloadOperationsQueueIsEmpty resets it to 0.
			if (downloadOperationsTaskId == 0) {
				setDownloadOperationsTaskId(1);
			}
			downloadOperationsQueue.addOperation(operation);
		}
	}

	public void sendPageUpdateNotificationForURL(URL url) {
		// Does nothing until a data source hash exists, either loaded from file or set by
		// dataSource(). The URL is mapped to its cache URL, and a page number of -1 means it is
		// not a page, so nothing is cleared or posted.
		if (dataSourceHash != null) {
			URL cacheUrl = cache.cacheURLForURL(url);
			DocumentDataSource dataSource = dataSource();
			int page = dataSource.pageNumberForURL(cacheUrl);
			
			if (page != -1) {
				// Cached renders of that page are removed before observers hear of the update, so
				// they re-render from the new content.
				imageStore().removeImagesForPageNumber(page);
				Dictionary info = Dictionary.withObject(cacheUrl, "url");
				NotificationCenter.postNotification(Document.PageUpdateNotification, this, info);
			}
		}
	}
	
	public void clearContent() {
		setState(DocumentStates.Clearing);
		DocumentManager.sharedManager().clearIssue(issue);
	}
	
	public void clearRenderState() {
		// Removes all rendered images and the pane management directory; dataSource() calls it
		// when the page list hash changes.
		imageStore().removeAllImages();
		FileManager.removeItemAtPath(paneManagementPath());
	}
	
	/* Helpers. */
	
	void initIssue() {
		// Finds the issue named by uuid in the shared library or adds it, then builds a cache of
		// the manager's configured class rooted at the issue's content path. Called at load and
		// again by checkIssueStatus.
		Library lib = Library.sharedLibrary();
		setIssue(lib.issueWithName(uuid));
		if (issue == null) {
			setIssue(lib.addIssueWithName(uuid, issueDate));
		}
		String cachePath = issue.contentURL().getPath();
		setCache((DocumentCache) Helper.constructClass(DocumentManager.cacheClass()));
		cache.initWithPath(cachePath);
	}
	
	/**
	 * Reports through completion whether the document is authorised. States other than 0 and 1
	 * report false; a document needing no authorisation, or already holding it, reports true; no
	 * providers or no network report false; otherwise the state is saved, set to 2 for the
	 * request, and restored in the handler.
	 */
	void authoriseWithClass(Class authClass, RunnableWith<Boolean> completion) {
		ArrayList authProviders = DocumentManager.sharedManager().authProviders();

		if (state != 0 && state != 1) {
			if (completion != null) {
				completion.run(false);
			}
		}
		
		else if (requiresAuthorisation && !hasAuthorisation) {
			if (authProviders.size() == 0 || !isNetworkReachable()) {
				if (completion != null) {
					completion.run(false);
				}
			}
			else {
				final int savedState = state;
				
				setState(2);
				// The first provider is the default, a later one whose class is assignable to
				// authClass replaces it, and the first reporting the uuid as purchased wins and
				// ends the search. For providers A, B, C with authClass matching B and only C
				// purchased, C is used; with no purchase, B; with authClass null and no purchase,
				// A.
				Authorisation bestAuth = (Authorisation)authProviders.get(0);

				for (int i=0; i<authProviders.size(); i++) {
					Authorisation auth = (Authorisation)authProviders.get(i);
					if (authClass != null && authClass.isAssignableFrom(auth.getClass())) {
						bestAuth = auth;
					}
					if (auth.hasPurchasedProductIdentifier(uuid)) {
						bestAuth = auth;
						break;
					}
				}
				
				final RunnableWith<Boolean> finalCompletion = completion;

				// Set to 1 while credentials are being requested and reset to 0 in the handler,
				// after success or error.
				setAuthOperationsTaskId(1);
				bestAuth.requestCredentialsForProductIdentifier(uuid, new AuthCompletionHandler(){
					public void run(String identifier, String userid, String password, AuthError error) {
						// Restore the state from before the authorisation request.
						setState(savedState);
						
						if (error != null) {
							AuthHelper.displayAuthError(error);
							if (finalCompletion != null) {
								finalCompletion.run(false);
							}
						}
						else {
							setAuthUserid(userid);
							setAuthPassword(password);
							// Authorisation counts only when both user id and password were
							// supplied.
							setHasAuthorisation(userid != null && password != null);
							if (finalCompletion != null) {
								finalCompletion.run(hasAuthorisation);
							}			
						}
						
						setAuthOperationsTaskId(0);
					}				
				});
			}
		}
		else if (completion != null) {
			completion.run(true);
		}
	}

	boolean isNetworkReachable() {
		// Shows a Download Failed alert when the network is unreachable, so callers need not
		// report it themselves.
		if (NetworkReachability.isNetworkReachable()) {
			return true;
		}
		else {
			displayErrorWithTitle(StringUtils.getLocalizedString("pugpig_title_download_failed", "Download Failed"), StringUtils.getLocalizedString("pugpig_error_no_internet_connection", "No internet connection available. Please connect to Wi-Fi or 3G."));
			return false;
		}
	}
	
	void displayErrorWithTitle(String title, String message) {
		AlertView alert = new AlertView(title, message,null,StringUtils.getLocalizedString("pugpig_button_ok", "OK"),null);
		alert.show();		
	}
	
	public void checkCacheStatus() {
		if (cache.isEmpty()) {
			if(state == DocumentStates.Downloaded || state == DocumentStates.Updated) {
				setState(DocumentStates.New);
				setCoverModified(true);
			}
		}
	}
	
	void checkIssueStatus() {
		Library lib = Library.sharedLibrary();
		// Compares by identity, not by name.
		if (lib.issueWithName(uuid) != issue) {
			initIssue();
		}
	}
	
	// Load cover image.

	void downloadCoverImage()
	{
		// If this is the first attempt to download the cover and any update occurred since the last refreshCover, force a new request.
		if (coverShouldRefresh == coverModified) {
			// The two flags are equal when both are false, after a completed fetch, or both true,
			// already armed; either way the refresh ends up armed. When the cover is modified but
			// the trigger was consumed by a fetch still running, they differ and nothing is
			// re-armed.
			setCoverModified(true);
		}
		
		// Attempts are throttled to one per 30 seconds, measured in epoch seconds: a last attempt
		// at 100.0 blocks calls until just after 130.0. The first call always passes because the
		// field starts at 0.
		double now = new Date().getTime()/1000.0;
		if (now - lastCoverImageDownloadAttempt > 30.0f) {
			setLastCoverImageDownloadAttempt(now);
			refreshCover();
		}
	}
	
	void refreshCover() {
		// The trigger is consumed before the request, so further calls do not start a second
		// fetch; the callback clears coverModified, which also clears the trigger. Network
		// activity brackets the cache download, and coverImage observers are told only on success.
		if (coverShouldRefresh) {
			checkCacheStatus();
			setCoverShouldRefresh(false);
			if (coverImageURL() != null) {
				DocumentManager.sharedManager().startNetworkActivity();
				cache.downloadURL(coverImageURL(), new RunnableWith<Boolean>(){
					public void run(Boolean successful) {
						DocumentManager.sharedManager().endNetworkActivity();
						setCoverModified(false);
						if (successful) {
							willChangeValueForKey("coverImage");
							didChangeValueForKey("coverImage");
							DocumentManager.sharedManager().documents();
						}
					}				
				});
			}
		}
	}
	
	// Resume downloads.

	void resumeDownloads() {
		// A Clearing document is left alone. A Downloading document with no outstanding assets is
		// marked failed and completed. Otherwise each outstanding asset is restarted with this
		// document as delegate, and the state becomes Downloading only if there is at least one.
		if (state != DocumentStates.Clearing) {
			if (state == DocumentStates.Downloading && numberOfDownloadingAssets() == 0) {
				setDownloadFailed(true);
				downloadCompleteNotification();
			}
			else {
				ArrayList downloadingAssets = issue.downloadingAssets();
				for (int i=0; i<downloadingAssets.size(); i++) {
					AssetDownload asset = (AssetDownload)downloadingAssets.get(i);
					setState(DocumentStates.Downloading);
					asset.downloadWithDelegate(this);
				}
			}
		}
	}

	// Download complete.
	
	void downloadCompleteNotification() {
		// Acts only in Downloading or Processing, so calls after completion are ignored. Pending
		// queued operations turn Downloading into Processing, and
		// checkIfDownloadOperationsQueueIsEmpty calls back here when they drain.
		if (state != DocumentStates.Downloading && state != DocumentStates.Processing) {
			return;
		}
		
		if (downloadOperationsQueue != null && downloadOperationsQueue.operationCount() != 0) {
			setState(DocumentStates.Processing);
		}
		else {
			// Clear the data source cache, except for the currently reading document.
			
			if (!downloadFailed && DocumentManager.sharedManager().currentlyReadingDocument() != this) {
				// Drops the cached data source so the next dataSource() call rebuilds it and
				// rechecks the page hash; the document being read keeps its instance.
				setDataSourceCache(null);
			}
			// Set the state to Ready, unless a download failure occurred or there are no pages.

			if (downloadFailed || sourceTypeDelegate.dataSourceForDocument(this).numberOfPages() == 0) {
				setState(DocumentStates.New);
				setDownloadFailed(true);
				displayErrorWithTitle(StringUtils.getLocalizedString("pugpig_title_download_failed", "Download failed"), StringUtils.getLocalizedString("pugpig_error_download_error", "There was an error while downloading."));
			}
			else {
				setState(DocumentStates.Downloaded);
			}
		}	
	}

	// If the download operations queue is empty, finish a pending download and reset the task ID.

	void checkIfDownloadOperationsQueueIsEmpty() {
		// Invoked on the main thread by observeValueForKeyPath whenever the queue's operationCount
		// changes.
		if (downloadOperationsQueue == null || downloadOperationsQueue.operationCount() == 0) {
			if (state == DocumentStates.Processing) {
				downloadCompleteNotification();
			}
			if (downloadOperationsTaskId != 0) {
				setDownloadOperationsTaskId(0);
			}
		}
	}
	
	/* Helpers. */
	
	String paneManagementPath() {
		return URLUtils.URLByAppendingPathComponent(issue.contentURL(), "PaneManagement").getPath();
	}
	
	static byte[] hashFromDataSource(DocumentDataSource dataSource) {
		// Digest of every page URL's UTF-8 bytes, concatenated in page order with no separator, so
		// the same pages in a different order give a different hash. OutputStream.write declares
		// IOException, hence the catch.
		int pages = dataSource.numberOfPages();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		
		for (int i=0; i<pages; i++) {
			URL url = dataSource.urlForPageNumber(i);
			String urlString = url.toString();
			byte[] urlData = StringUtils.stringDataUsingEncoding(urlString, "UTF-8");
			try {
				data.write(urlData);
			}
			catch (IOException ex) { }
		}
		
		return DataUtils.MD5Digest(data.toByteArray());
	}

	static String uniqueNameFromString(String string) {
		// The same uuid always yields the same name, since it is a digest of its UTF-8 bytes.
		byte[] data = StringUtils.stringDataUsingEncoding(string, "UTF-8");
		return DataUtils.MD5DigestString(data);
	}

	/* Life cycle. */

	void release() {
		// Runs from the main-queue task posted by setDirty.
		synchronize();
	}

	/* Observable. */
		
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		// If the download operations queue on this document has run out of operations then we need to issue a download complete notification.
		Dispatch.performSelectorOnMainThread(this, "checkIfDownloadOperationsQueueIsEmpty", null);
	}
	
	/* AssetURLConnectionDelegate. */
	
	public void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response) {
		// Stores the response so the next finished download can read its status and headers.
		if (URLResponse.class.isAssignableFrom(response.getClass())) {
			setSourceResponse(response);
		}
		else {
			setSourceResponse(null);
		}
	}
	
	public void connectionDidWriteData(AssetURLConnection connection, long bytesWritten, long totalBytesWritten, long expectedTotalBytes)
	{
		// Progress is reported only when the total size is known; 250 of 1000 bytes gives 0.25.
		// The delegate receives it per asset, together with that asset's userInfo.
		if (expectedTotalBytes > 0)
		{
			AssetDownload asset = connection.newsstandAssetDownload();
			URL assetURL = asset.URLRequest().URL();
			Dictionary assetInfo = asset.userInfo(); 
			float progress = (float)totalBytesWritten/expectedTotalBytes;
			sourceTypeDelegate.documentDidReceivePartOfURL(this, assetURL, assetInfo, progress);
		}
	}
	
	public void connectionDidResumeDownloading(AssetURLConnection connection, long totalBytesWritten, long expectedTotalBytes) {
		
	}
		
	public void connectionDidFailWithError(AssetURLConnection connection, Exception error) {
		// The manager gets first chance; if it does not handle the error, downloadFailed is set,
		// which stops further downloadURL and queueDownloadOperation calls. error may be null when
		// called after a cache or delegate failure.
		AssetDownload asset = connection.newsstandAssetDownload();
		URL assetURL = asset.URLRequest().URL();

		Helper.Log("Asset %s: %s", assetURL.toString(), error);
		boolean errorHandled = DocumentManager.sharedManager().connectionDidFailWithError(connection, error);
		if (!errorHandled) {
			setDownloadFailed(true);
		}
	}
	
	public void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL) {
		// Without a recorded response the status is taken as 200 and no headers are stored.
		int statusCode = sourceResponse != null ? sourceResponse.statusCode() : 200;
		Dictionary headerFields = sourceResponse != null ? sourceResponse.allHeaderFields() : null;
		String destinationPath = destinationURL.getPath();
		AssetDownload asset = connection.newsstandAssetDownload();
		URL assetURL = asset.URLRequest().URL();
		Dictionary assetInfo = asset.userInfo(); 
		boolean success = true;
		Exception error = null;
		
		// Any 2xx or 304 counts as received: 404/100 is 4, so a 404 fails with an HTTP DomainError
		// carrying the code, while 304 falls through.
		if (statusCode / 100 != 2 && statusCode != 304) {
			success = false;
			error = new DomainError("HTTP", statusCode);
		}
		else {
			// A 304 or an empty file leaves the cached copy as it is; otherwise the file replaces
			// the cached data for the asset URL and its headers are stored with it.
			boolean changed = statusCode != 304 && FileManager.fileSize(destinationPath) > 0;
			if (changed) {
				success = cache.setDataFromFile(destinationPath, assetURL);
				if (success) {
					cache.setHeaderFields(headerFields, assetURL);
				}
			}
			// Once the status is accepted, the temporary file is removed whether or not it was
			// cached.
			FileManager.removeItemAtURL(destinationURL);
			if (success) {
				// The source URL and other assets go to different delegate methods; either can
				// turn the result into a failure by returning false.
				if (URLUtils.URLIsEqualToURL(assetURL, sourceURL)) {
					success = sourceTypeDelegate.documentDidFinishDownloadingSourceURL(this, assetURL, sourceResponse, assetInfo);
				}
				else {
					success = sourceTypeDelegate.documentDidFinishDownloadingAssetURL(this, assetURL, sourceResponse, assetInfo);
				}
			}
		}
		
		if (!success) {
			connectionDidFailWithError(connection, error);
		}
	}

	/* Automatic notifications helper. */
	
	public static boolean automaticallyNotifiesObserversForKey(String key)
	{
		// state and coverImage are announced by hand in setState and refreshCover; every other key
		// is announced automatically.
		if (key.equals("state") || key.equals("coverImage")) {			
			return false;
		}
		else {
			return true;
		}		
	}	

	/**
	 * Holds this document's observers; the four Observable methods below forward to it.
	 */
	private Observable.ObservationManager om = new Observable.ObservationManager(this); 
	
	@Override
	public void addObserver(Object observer,
			String keyPath,
			int options,
			Object context) {
		om.addObserver(observer, keyPath, options, context);		
	}
	
	@Override
	public void removeObserver(Object observer,
			String keyPath) {
		om.removeObserver(observer, keyPath);
	}

	@Override
	public void willChangeValueForKey(String keyPath) {
		om.willChangeValueForKey(keyPath);	
	}

	@Override
	public void didChangeValueForKey(String keyPath) {
		om.didChangeValueForKey(keyPath);
	}
	
	
}
