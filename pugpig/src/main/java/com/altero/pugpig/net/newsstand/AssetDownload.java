/*
 * Tracks one asset transfer of an Issue: it owns the connection while one runs, holds the delegate
 * that connection reports to, and tells the issue when the connection ends.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;

/**
 * One download of an {@link Issue}, made by {@link Issue#addAssetWithRequest}. It stays among the
 * issue's downloading assets until its connection has finished or failed.
 */
public class AssetDownload {
    protected Issue issue;
    protected URLRequest URLRequest;
    protected Dictionary userInfo = new Dictionary();
    /**
     * The connection reads this each time it reports, so replacing it mid-download redirects the
     * remaining reports.
     */
    protected AssetURLConnectionDelegate delegate;
    protected AssetURLConnection connection;

    /**
     * Returns this, so callers cast the new object in the same expression, as
     * Issue.addAssetWithRequest does.
     */
    Object initWithIssue(Issue issue, URLRequest request) {
        this.issue = issue;
        URLRequest = request;
        return this;
    }

    public URLRequest URLRequest() {
        return URLRequest;
    }

    /**
     * Details for the asset's delegate; an empty dictionary until one is set.
     */
    public void setUserInfo(Dictionary newUserInfo) {
        userInfo = newUserInfo;
    }

    public Dictionary userInfo() {
        return userInfo;
    }

    /**
     * Starts the download, or, while it is running, sends the rest of its reports to this
     * delegate.
     */
    public void downloadWithDelegate(AssetURLConnectionDelegate newDelegate) {
        delegate = newDelegate;
        if (connection == null) {
            connection = (AssetURLConnection)new AssetURLConnection().initWithAssetDownload(this);
        }
    }

    void connectionDidEnd() {
        // The connection is cleared first so that a later downloadWithDelegate makes a fresh one;
        // the issue is told last, since it may post its completion.
        connection = null;
        issue.assetDidEnd(this);
    }
}
