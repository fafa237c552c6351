/*
 * Downloads an asset's body on a background thread into a temporary file and reports each step to
 * the asset's delegate on the main queue. The hooks write or clean up where they are called and
 * then post each delegate call, so progress, then response and file, or else the error, arrive in
 * order. After either ending, the asset is told the connection is over, which lets the issue count
 * it as done.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.net.URLConnection;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.URLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The connection of an {@link AssetDownload}: it writes the body to a temporary file and reports
 * to the asset's delegate. The response is reported just before the finish, so that the two reach
 * the delegate together even while other assets download.
 */
public class AssetURLConnection extends URLConnection {
    protected AssetDownload newsstandAssetDownload;
    protected URLResponse response;
    protected File file;
    protected OutputStream output;

    /** Assets download one at a time, in the order they are started, so they finish in that order. */
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    Object initWithAssetDownload(AssetDownload asset) {
        newsstandAssetDownload = asset;
        return initWithRequest(asset.URLRequest(), null, true);
    }

    /**
     * The asset this connection downloads.
     */
    public AssetDownload newsstandAssetDownload() {
        return newsstandAssetDownload;
    }

    @Override
    public void start() {
        queue.execute(new Runnable() {
            // Here load runs on the shared queue thread rather than the caller's, so the hooks it
            // drives post their delegate calls to the main queue.
            public void run() {load();}
        });
    }

    @Override
    protected void didReceiveResponse(URLResponse newResponse) throws IOException {
        response = newResponse;
        // Each response gets its own file in the default temporary folder, named with the prefix
        // "KGAsset" and, because the suffix is null, ".tmp".
        file = File.createTempFile("KGAsset", null);
        output = new FileOutputStream(file);
    }

    @Override
    protected void didReceiveData(byte[] buffer, final int count, final long total, final long expected) throws IOException {
        output.write(buffer, 0, count);
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                newsstandAssetDownload.delegate.connectionDidWriteData(AssetURLConnection.this, count, total, expected);
            }
        });
    }

    @Override
    protected void didFinishLoading() throws IOException {
        // Closed before posting, so the file is complete when the delegate reads it.
        output.close();
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                newsstandAssetDownload.delegate.connectionDidReceiveResponse(AssetURLConnection.this, response);
                newsstandAssetDownload.delegate.connectionDidFinishDownloading(AssetURLConnection.this, URLUtils.fileURLWithPath(file.getPath()));
                // The file is deleted as soon as the delegate returns, so the delegate must copy
                // or move it within connectionDidFinishDownloading.
                file.delete();
                newsstandAssetDownload.connectionDidEnd();
            }
        });
    }

    @Override
    protected void didFailWithError(final Exception error) {
        try {
            // output is null if the failure came before any response; a close error is ignored
            // because the file is deleted next anyway.
            if (output != null) output.close();
        }
        catch (IOException ex) { }
        if (file != null) {
            file.delete();
        }
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {
                newsstandAssetDownload.delegate.connectionDidFailWithError(AssetURLConnection.this, error);
                newsstandAssetDownload.connectionDidEnd();
            }
        });
    }
}
