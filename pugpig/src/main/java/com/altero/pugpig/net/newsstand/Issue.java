/*
 * Represents one issue's name, date and folder, and counts its asset downloads in flight:
 * addAssetWithRequest adds an AssetDownload to the list, each download's end calls assetDidEnd,
 * and the removal that empties the list posts DownloadCompletedNotification.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.NotificationCenter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

/**
 * An issue of the {@link Library}: a name, a date, a content folder and the assets downloading
 * into it.
 */
public class Issue {
    /**
     * Posted, with the issue as its object, when the last downloading asset has finished or failed.
     */
    public static String DownloadCompletedNotification = "KGIssueDownloadCompletedNotification";

    protected String name;
    protected Date date;
    protected URL contentURL;
    /**
     * Holds AssetDownload objects from creation until their connection ends, whether or not they
     * were ever started.
     */
    protected ArrayList downloadingAssets = new ArrayList();

    Object initWithName(String name, Date date, URL contentURL) {
        this.name = name;
        this.date = date;
        this.contentURL = contentURL;
        return this;
    }

    public String name() {
        return name;
    }

    public Date date() {
        return date;
    }

    /**
     * The file URL of the issue's own folder.
     */
    public URL contentURL() {
        return contentURL;
    }

    /**
     * A copy of the list of assets not yet finished.
     */
    public ArrayList downloadingAssets() {
        return new ArrayList(downloadingAssets);
    }

    /**
     * Adds an asset for the request. It starts with its downloadWithDelegate.
     */
    public AssetDownload addAssetWithRequest(URLRequest request) {
        AssetDownload asset = (AssetDownload)new AssetDownload().initWithIssue(this, request);
        downloadingAssets.add(asset);
        return asset;
    }

    void assetDidEnd(AssetDownload asset) {
        // remove returns false for an asset not in the list, so a repeated end posts nothing. With
        // two assets, the first end leaves one and posts nothing; the second empties the list and
        // posts. An asset added after that can post again.
        if (downloadingAssets.remove(asset) && downloadingAssets.isEmpty()) {
            NotificationCenter.postNotification(DownloadCompletedNotification, this);
        }
    }
}
