package com.altero.pugpig.net;

import com.altero.pugpig.util.DomainError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An AsynchronousDownloader provides an easy way to asynchronously download a URL.
 * <p/>
 * initWithRequest starts the connection with this object as its delegate and reports the
 * result to the completion handler.
 */
public class AsynchronousDownloader implements URLConnectionDelegate {
    protected ByteArrayOutputStream downloadData;
    protected URLResponse downloadResponse;
    protected URLConnection downloadConnection;
    protected AsynchronousDownloadCompletionHandler completionHandler;
    protected int taskId;

    /**
     * Returns this unchanged.
     */
    protected Object init() {
        return this;
    }

    /**
     * Starts the download at once and returns this; the result arrives later through the
     * completion handler.
     */
    public Object initWithRequest(URLRequest request, AsynchronousDownloadCompletionHandler completion) {
        Object initResult = this;

        if (initResult != null) {
            // Set the completion handler
            setCompletionHandler(completion);

            // The handler is stored first so that callbacks from the connection started here can
            // find it.
            setDownloadConnection((URLConnection) new URLConnection().initWithRequest(request, this, true));

            // A task ID of 1 marks a download in progress; cleanupAndRelease sets it back to 0.
            setTaskId(1);
        }

        return initResult;
    }

    public void setDownloadData(ByteArrayOutputStream newDownloadData) {
        downloadData = newDownloadData;
    }


    public ByteArrayOutputStream downloadData() {
        return downloadData;
    }

    public void setDownloadResponse(URLResponse newDownloadResponse) {
        downloadResponse = newDownloadResponse;
    }


    public URLResponse downloadResponse() {
        return downloadResponse;
    }


    public void setDownloadConnection(URLConnection newDownloadConnection) {
        downloadConnection = newDownloadConnection;
    }


    public URLConnection downloadConnection() {
        return downloadConnection;
    }

    public void setCompletionHandler(AsynchronousDownloadCompletionHandler newCompletionHandler) {
        completionHandler = newCompletionHandler;
    }


    public AsynchronousDownloadCompletionHandler completionHandler() {
        return completionHandler;
    }

    private void setTaskId(int newTaskId) {
        taskId = newTaskId;
    }

    private int taskId() {
        return taskId;
    }


    private void cleanupAndRelease() {
        // Set our task ID to 0
        setTaskId(0);
    }

// MARK: URLConnectionDelegate Methods

    public void connectionDidReceiveResponse(URLConnection connection, URLResponse response) {
        // Is this the download connection?
        if (connection == downloadConnection) {
            // Store the response
            setDownloadResponse(response);

            // Create a new data object
            setDownloadData(new ByteArrayOutputStream());
        }
    }

    /**
     * Relies on connectionDidReceiveResponse having run first, since that is where downloadData is
     * created.
     */
    public void connectionDidReceiveData(URLConnection connection, byte[] newData) {
        // Is this the download connection?
        if (connection == downloadConnection) {
            // Append downloaded data
            try {
                downloadData.write(newData);
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Callbacks from any connection other than downloadConnection are ignored, here and in the
     * other delegate methods.
     */
    public void connectionDidFailWithError(URLConnection connection, Exception error) {
        // Is this the download connection?
        if (connection == downloadConnection) {
            // Does the connection have a completion handler?
            if (completionHandler != null) {
                // Inform the completion handler of the failure
                completionHandler.run(null, null, error);
            }


            // Clean up
            cleanupAndRelease();
        }
    }

    /**
     * Cleanup runs whether or not a handler is set.
     */
    public void connectionDidFinishLoading(URLConnection connection) {
        // Is this the download connection?
        if (connection == downloadConnection) {
            // Does the connection have a completion handler?
            if (completionHandler != null) {
                // Defaults to 200 unless the response supplies a status code.
                int statusCode = 200;

                // Get the status code if this is an HTTP request
                if (URLResponse.class.isAssignableFrom(downloadResponse.getClass())) {
                    statusCode = downloadResponse.statusCode();
                }


                // 304 means the caller's copy is current, so no body and no error are passed.
                // Other codes below 400 pass the body; 404 / 100 = 4 becomes a DomainError.
                if (statusCode == 304) {
                    completionHandler.run(downloadResponse, null, null);
                } else if (statusCode / 100 < 4) {

                    // Inform the completion handler of the downloaded data
                    completionHandler.run(downloadResponse, downloadData.toByteArray(), null);
                } else {
                    // Inform the completion handler of the failed HTTP request
                    Exception error = new DomainError("HTTP", statusCode);
                    // On HTTP failure the handler gets neither the response nor the body, only the
                    // error.
                    completionHandler.run(null, null, error);
                }


            }

            // Clean up
            cleanupAndRelease();
        }
    }
}
