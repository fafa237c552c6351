/*
 * Runs each load on a new thread: load opens the connection, copies the request headers, reads the
 * status and headers, streams the body in chunks, and ends with either a finish or a failure call.
 * Every report is posted to the main queue, so the delegate sees them on that thread in the order
 * posted: response, data chunks, then finish or failure. The did... methods run on the loading
 * thread and are protected, so subclasses can override them to intercept each step.
 */
package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Loads a {@link URLRequest} through java.net on a background thread and reports to its delegate
 * on the main looper. An HTTP error status is reported as a response and its body, not as a
 * failure.
 */
public class URLConnection {
    protected URLRequest request;
    protected URLConnectionDelegate delegate;

    /**
     * Returns this; the load begins at once when startImmediately is set, otherwise at start().
     */
    public Object initWithRequest(URLRequest request, URLConnectionDelegate delegate, boolean startImmediately) {
        // The request and delegate are set before start, since load reads both from the background
        // thread.
        this.request = request;
        this.delegate = delegate;
        if (startImmediately) {
            start();
        }
        return this;
    }

    public void start() {
        // Each start launches its own thread, so calling start twice loads the request twice.
        new Thread(new Runnable() {
            public void run() {load();}
        }, "URLConnection").start();
    }

    /**
     * Runs on the background thread, passing each step to the did... methods.
     */
    protected void load() {
        InputStream in = null;
        try {
            java.net.URLConnection connection = request.URL().openConnection();
            Dictionary requestFields = request.allHTTPHeaderFields();
            ArrayList keys = requestFields.allKeys();
            for (int i=0; i<keys.size(); ++i) {
                String key = (String)keys.get(i);
                // Header values are cast to String, so the request's header dictionary has to hold
                // strings.
                connection.setRequestProperty(key, (String)requestFields.objectForKey(key));
            }

            // Non-HTTP connections, such as file: URLs, have no status and are reported as 200.
            int statusCode = 200;
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection)connection;
                // getResponseCode sends the request. For status 400 and above the body comes from
                // the error stream, which is null when the server sent none, and then the read
                // loop below is skipped.
                statusCode = http.getResponseCode();
                in = statusCode >= 400 ? http.getErrorStream() : http.getInputStream();
            }
            else {
                in = connection.getInputStream();
            }
            // Reported before any body is read, so the delegate learns the status and headers
            // first.
            didReceiveResponse(new URLResponse(statusCode, headerFields(connection)));

            // -1 when the length is not known, for example for a chunked response.
            long expected = connection.getContentLengthLong();
            long total = 0;
            byte[] buffer = new byte[16384];
            int count;
            // Each read takes up to 16384 bytes, and the running total is passed on for progress.
            while (in != null && (count = in.read(buffer)) != -1) {
                total += count;
                didReceiveData(buffer, count, total, expected);
            }
            // Reached after the stream ends, or at once when there was no stream.
            didFinishLoading();
        }
        catch (Exception ex) {
            // Any exception, including one thrown while reading after some data was reported, ends
            // with a failure report and no finish report.
            didFailWithError(ex);
        }
        finally {
            try {
                // The stream is closed on the loading thread whether loading finished or failed;
                // an error on close is ignored.
                if (in != null) in.close();
            }
            catch (IOException ex) { }
        }
    }

    /**
     * The response's header fields with names such as "Content-Type" and "Etag". Repeated fields
     * are joined with ", ".
     */
    static Dictionary headerFields(java.net.URLConnection connection) {
        Dictionary fields = new Dictionary();
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            // The status line comes back under a null key and is skipped.
            if (field.getKey() != null) {
                // Names are normalised word by word: "content-type" and "CONTENT-TYPE" both become
                // "Content-Type", and "etag" becomes "Etag". The -1 limit keeps empty pieces, so
                // leading, trailing or doubled dashes survive.
                String[] words = field.getKey().toLowerCase(Locale.US).split("-", -1);
                for (int i=0; i<words.length; ++i) {
                    if (words[i].length() != 0)
                        words[i] = words[i].substring(0, 1).toUpperCase(Locale.US) + words[i].substring(1);
                }
                // A header sent twice, for example two Vary lines "a" and "b", is stored as "a,
                // b".
                fields.setObject(String.join(", ", field.getValue()), String.join("-", words));
            }
        }
        // Content-Type is filled from getContentType only when no header produced it.
        String contentType = connection.getContentType();
        if (contentType != null && fields.objectForKey("Content-Type") == null) {
            fields.setObject(contentType, "Content-Type");
        }
        return fields;
    }

    protected void didReceiveResponse(final URLResponse response) throws IOException {
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {delegate.connectionDidReceiveResponse(URLConnection.this, response);}
        });
    }

    /**
     * total is the number of bytes received so far, and expected the length announced, or -1.
     */
    protected void didReceiveData(byte[] buffer, int count, long total, long expected) throws IOException {
        // The buffer is reused for the next read, so a copy of just the bytes read is posted;
        // posting the buffer itself would let later reads overwrite data not yet delivered.
        final byte[] data = Arrays.copyOf(buffer, count);
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {delegate.connectionDidReceiveData(URLConnection.this, data);}
        });
    }

    protected void didFinishLoading() throws IOException {
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {delegate.connectionDidFinishLoading(URLConnection.this);}
        });
    }

    /**
     * Unlike the other steps, this does not declare IOException, since it is called from the catch
     * block.
     */
    protected void didFailWithError(final Exception error) {
        Dispatch.mainQueue().post(new Runnable() {
            public void run() {delegate.connectionDidFailWithError(URLConnection.this, error);}
        });
    }
}
