package com.altero.pugpig.net;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stores documents and their HTTP headers keyed by URL. Subclasses decide where and how they are
 * stored.
 */
public abstract class DocumentCache {

    public abstract Object initWithPath(String path);

    public abstract boolean isEmpty();

    public abstract URL cacheURLForURL(URL url);

    public abstract String filePathForURL(URL url);

    public abstract byte[] dataForURL(URL url);

    public abstract boolean setData(byte[] data, URL url);

    public abstract boolean setDataFromFile(String path, URL url);

    public abstract Dictionary headerFieldsForURL(URL url);

    public abstract void setHeaderFields(Dictionary headerFields, URL url);

    public abstract Date lastModifiedDateForURL(URL url);

    public abstract void setLastModifiedDate(Date date, URL url);

    public void downloadURL(URL url, RunnableWith<Boolean> completion) {
        final URL saveUrl = url;
        final RunnableWith<Boolean> saveCompletion = completion;
        URLRequest request = new URLRequest(url);

        // Sends the cached ETag and Last-Modified values as conditional headers, so an unchanged
        // document comes back as 304.
        request.setAllHTTPHeaderFields(requestHeadersForURL(url));

        // Let the document manager adjust the request before it is sent
        DocumentManager.sharedManager().willSendRequest(request);

        new AsynchronousDownloader().initWithRequest(request, new AsynchronousDownloadCompletionHandler() {
            public void run(URLResponse response, byte[] data, Exception error) {
                // A 304 arrives with null data, so the cached copy is kept and the completion
                // still receives true. Data that cannot be saved gives false.
                boolean saved = true;
                if (error != null) {
                    Helper.Log("Internal %s: %s", saveUrl.toString(), error);
                } else if (data != null) {
                    Dictionary headerFields = null;
                    if (URLResponse.class.isAssignableFrom(response.getClass())) {
                        headerFields = response.allHeaderFields();
                    }

                    // Save the document data and headers
                    saved = setData(data, saveUrl);
                    if (saved) {
                        // Headers are stored only when the data was saved, so they always describe
                        // the stored body.
                        setHeaderFields(headerFields, saveUrl);
                    }
                }

                // Inform the completion handler of the result
                saveCompletion.run(error == null && saved);
            }
        });
    }

    /**
     * Returns an empty dictionary, never null, when nothing is cached for the URL.
     */
    Dictionary requestHeadersForURL(URL url) {
        Dictionary requestHeaders;

        // Get the current headers for our caches version of the URL
        Dictionary responseHeaders = headerFieldsForURL(url);

        // Initalise the new request headers
        requestHeaders = new Dictionary();

        if (responseHeaders != null) {
            // Extract our current ETag and Last-Modified fields
            String etag = (String) responseHeaders.objectForKey("Etag");
            // Empty values are skipped so that no blank conditional header is sent.
            String lastModified = (String) responseHeaders.objectForKey("Last-Modified");

            // Has an etag been specified?
            if (etag != null && etag.length() != 0) {
                // Add it to the request headers
                requestHeaders.setObject(etag, "If-None-Match");
            }

            // Has a last modified date been specified?
            if (lastModified != null && lastModified.length() != 0) {
                // Add it to the request headers
                requestHeaders.setObject(lastModified, "If-Modified-Since");
            }
        }

        return requestHeaders;
    }


    /**
     * Extracts the cached ZIP archive for the URL into the cache, storing each file at a URL
     * relative to the archive URL and notifying the document of each stored file.
     */
    public boolean unzipURL(URL url, Document document) {

        // Returns false for an empty archive or a read error, and stops at the first entry that has
        // no stream.
        boolean success = false;
        String path = filePathForURL(url);

        // Closing the archive also closes any entry stream still open after an error.
        try (ZipFile zip = new ZipFile(path)) {

            // Get the enumerator, and check that the ZIP archive isn't empty
            Enumeration zipEntries = zip.entries();
            if (!zipEntries.hasMoreElements()) {
                // Close the archive
                zip.close();

                // Indicate failure
                return false;
            }


            final int BUFFER_SIZE = 1024 * 4;
            byte[] buffer = new byte[BUFFER_SIZE];
            // From here, only an entry with no stream clears success. Skipped entries and entries
            // that run out of memory leave it true.
            success = true;


            // Enumerate all of the zip entries
            do {
                // Get the stream for the entry
                ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                InputStream zipStream = zip.getInputStream(zipEntry);


                if (zipStream == null) {
                    success = false;
                } else {
                    // Get the relative file path
                    String relativePath = zipEntry.getName().replace("\\", "/");

                    // Skip directories and entries that would resolve outside the archive folder
                    if (!relativePath.endsWith("/") && isRelativeEntryPath(relativePath)) {
                        // Read the zip data
                        try {
                            ByteArrayOutputStream data = new ByteArrayOutputStream();

                            int bytesRead = 0;
                            // Copies 4096 bytes at a time until read reports the end of the entry.
                            while ((bytesRead = zipStream.read(buffer, 0, BUFFER_SIZE)) > 0) {
                                data.write(buffer, 0, bytesRead);
                            }


                            // Create a dictionary for the HTTP headers
                            Dictionary headers = null;

                            String extension = StringUtils.stringPathExtension(relativePath);

                            String mimeType = null;
                            if (mimeType != null) {
                                headers = Dictionary.withObject(mimeType, "Content-Type");
                            }


                            // Create a URL relative to the archive URL
                            URL fileUrl = URLUtils.URLWithString(relativePath, url);

                            // Save the data for this URL
                            if (setData(data.toByteArray(), fileUrl)) {
                                // Save the headers (if any)
                                setHeaderFields(headers, fileUrl);

                                // Notify the document on the main thread
                                Dispatch.performSelectorOnMainThread(document, "sendPageUpdateNotificationForURL", fileUrl);
                            }


                        } catch (OutOfMemoryError ex) {
                            // An entry too large for memory is logged and skipped, and the
                            // remaining entries are still extracted.
                            Helper.Log("Exception unzipping %s: %s", relativePath, ex);
                        }
                    }
                }

                // Each stream is closed, including those of skipped directory entries.
                zipStream.close();

                // break out if something went wrong, or continue to enumerate files
                if (!success || !zipEntries.hasMoreElements())
                    break;
            } while (true);

            // Close the archive
            zip.close();

        } catch (IOException ex) {
            // A read error leaves the archive partly extracted.
            success = false;
        }
        return success;
    }

    /**
     * Rejects absolute paths, paths whose first segment contains ':', as a drive or scheme would,
     * and any '..' segment, e.g. "a/../../b". The caller has already turned backslashes into '/'.
     */
    private static boolean isRelativeEntryPath(String path) {
        if (path.startsWith("/")) {
            return false;
        }
        String[] segments = path.split("/");
        if (segments.length > 0 && segments[0].indexOf(':') >= 0) {
            return false;
        }
        for (String segment : segments) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

}
