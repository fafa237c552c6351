/*
 * Callbacks for one asset's download; each gets the AssetURLConnection, whose
 * newsstandAssetDownload leads back to the asset and its userInfo.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLResponse;

import java.net.URL;

/**
 * Receives the progress of an {@link AssetDownload}, on the main looper: the bytes written as they
 * arrive, then the response followed by the temporary file that holds the body, or the error that
 * stopped the download. The file is deleted once connectionDidFinishDownloading returns.
 */
public interface AssetURLConnectionDelegate {
    /**
     * bytesWritten is the chunk just appended to the file; the other two values are passed on as
     * the connection reports them.
     */
    void connectionDidWriteData(AssetURLConnection connection, long bytesWritten, long totalBytesWritten, long expectedTotalBytes);

    void connectionDidReceiveResponse(AssetURLConnection connection, URLResponse response);

    void connectionDidFinishDownloading(AssetURLConnection connection, URL destinationURL);

    void connectionDidFailWithError(AssetURLConnection connection, Exception error);
}
