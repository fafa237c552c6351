package com.altero.pugpig.net;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implementation of {@link DocumentCache} that uses local files.
 */
public class FileURLCache extends DocumentCache {
    protected String basePath;

    /**
     * Entries live in a "Cache" subdirectory of path.
     */
    public Object initWithPath(String path) {
        Object initResult = this;
        if (initResult != null) {
            setBasePath(StringUtils.stringByAppendingPathComponent(path, "Cache"));
        }

        return initResult;
    }

    private void setBasePath(String newBasePath) {
        basePath = newBasePath;
        FileManager.createDirectoryAtPath(basePath, true);
        // The permission walk stops at the folder given to initWithPath, so only the cache
        // directory itself is changed.
        makePathWorldReadable(basePath, StringUtils.stringByDeletingLastPathComponent(basePath));
    }

    private String basePath() {return basePath;}

    /**
     * Is the cache empty?
     */
    public boolean isEmpty() {
        ArrayList files = FileManager.contentsOfDirectoryAtPath(basePath);
        return files.size() == 0;
    }

    /**
     * Obtain a local file URL for a given URL.
     * @param url The URL to find a cache entry for.
     * @return A file URL, within the cache directory.
     */
    public URL cacheURLForURL(URL url) {
        String path = filePathForURL(url);
        return URLUtils.fileURLWithPath(path);
    }

    /**
     * Obtain a local file path for a given URL.
     * @param url The URL to find a cache entry for.
     * @return A file path, within the cache directory.
     */
    public String filePathForURL(URL url) {
        String expandedPath;
        try {
            // The URI path is percent-decoded; the raw path is used only if the URL is not a valid
            // URI. Host and query are ignored, so URLs differing only there share one file.
            expandedPath = url.toURI().getPath();
        }
        catch (URISyntaxException ex) {
            expandedPath = url.getPath();
        }

        // Parent references are resolved so the result cannot leave basePath.
        return StringUtils.stringByAppendingPathComponent(basePath, pathWithoutParentReferences(expandedPath));
    }

    /**
     * Collapses ".." segments; paths without any are returned unchanged. Empty and "." segments
     * are dropped, ".." above the root is discarded, and the result starts with "/" or is empty.
     * Example: "a/./b/../c" gives "/a/c", and "/../../x" gives "/x".
     */
    private static String pathWithoutParentReferences(String path) {
        if (path == null) return path;
        String[] parts = path.split("/", -1);
        if (!Arrays.asList(parts).contains("..")) return path;

        ArrayList<String> kept = new ArrayList<String>();
        for (String part : parts) {
            if (part.equals("..")) {
                if (!kept.isEmpty()) kept.remove(kept.size() - 1);
            }
            else if (part.length() != 0 && !part.equals(".")) {
                kept.add(part);
            }
        }

        StringBuilder result = new StringBuilder();
        for (String part : kept) {
            result.append('/').append(part);
        }
        return result.toString();
    }

    /**
     * Obtain the local binary data stored for a URL.
     */
    public byte[] dataForURL(URL url) {
        String path = filePathForURL(url);
        return DataUtils.dataWithContentsOfFile(path);
    }

    /**
     * Save binary data to a local cache.
     * @param data The data to save. Any existing data is overwritten.
     * @param url The URL to store data for
     * @return {@code true} if the data was saved.
     */
    public boolean setData(byte[] data, URL url) {
        String path = prepareToSaveAssetURL(url);
        // makeAudioFilesWorldReadable always returns true, so the result depends only on the
        // write.
        return DataUtils.writeToFile(data, path) && makeAudioFilesWorldReadable(path);
    }

    /**
     * Copies data from a file into the cache.
     * Any existing data is overwritten.
     * @param srcPath The path of the file to copy.
     * @param url The URL that the data is being stored for
     * @return {@code true} if the data was saved.
     */
    public boolean setDataFromFile(String srcPath, URL url) {
        String path = prepareToSaveAssetURL(url);
        return FileManager.copyItemAtPath(srcPath, path) && makeAudioFilesWorldReadable(path);
    }

    /**
     * Obtain the header fields stored for a URL.
     * Header fields are stored as a plist alongside the main binary data.
     * @param url The URL to find header fields for
     * @return A dictionary of header fields for the URL
     */
    public Dictionary headerFieldsForURL(URL url) {
        String headersPath = StringUtils.stringByAppendingPathExtension(filePathForURL(url), "plist");
        return Dictionary.withContentsOfFile(headersPath);
    }

    /**
     * Store header fields for a URL.
     * Header fields are stored as a plist alongside the main binary data.
     * Any existing fields are removed.
     * @param headerFields The header fields to store.
     * @param url The URL that the header fields are stored for
     */
    public void setHeaderFields(Dictionary headerFields, URL url) {
        // A null dictionary still writes an empty file, replacing any stored fields.
        if (headerFields == null) headerFields = new Dictionary();

        String path = filePathForURL(url);
        path = StringUtils.stringByAppendingPathExtension(path, "plist");
        headerFields.writeToFile(path);
    }

    /**
     * Obtain the last modification date of the cache.
     * @param url The URL to obtain the date for
     * @return The last modification date of the data for the URL
     */
    public Date lastModifiedDateForURL(URL url) {
        String path = filePathForURL(url);
        return FileManager.modificationDateOfItemAtPath(path);
    }

    /**
     * Sets the last modification date of the cache.
     * @param date The date that the data at the URL was last modified.
     * @param url The URL to set the date for
     */
    public void setLastModifiedDate(Date date, URL url) {
        if (date != null) {
            String path = filePathForURL(url);
            // The file's own modification time stores this date. A null date leaves it unchanged.
            FileManager.setModificationDateOfItemAtPath(path, date);
        }
    }

    private String prepareToSaveAssetURL(URL assetURL) {
        String localPath = filePathForURL(assetURL);
        String localDir = StringUtils.stringByDeletingLastPathComponent(localPath);
        FileManager.createDirectoryAtPath(localDir, true);

        // Remove any file already at the target path
        if (FileManager.isFileAtPath(localPath)) {
            FileManager.removeItemAtPath(localPath);
        }

        return localPath;
    }

    /**
     * Compared case-sensitively, so "MP3" is not matched.
     */
    private static List<String> audioExts = Arrays.asList("3gp", "mp4", "m4a", "aac", "flac", "mp3", "ogg", "mkv", "wav");
    private boolean makeAudioFilesWorldReadable(String path) {
        String ext = StringUtils.stringPathExtension(path);
        if (audioExts.contains(ext)) {
            makePathWorldReadable(path, basePath);
        }
        return true;
    }

    private static void makePathWorldReadable(String path, String basePath) {
        try {
            Class fileutils = Class.forName("android.os.FileUtils");
            Method setPermissions = fileutils.getMethod("setPermissions", new Class[] {String.class, int.class, int.class, int.class});
            // Walks from path up to, but not including, basePath. android.os.FileUtils is reached
            // by reflection, and any failure is ignored.
            while (path != null && path.length() > basePath.length() + 1) {
                // 0775 is octal (rwxrwxr-x). The method is static, so the receiver argument is
                // ignored.
                int result = (int)setPermissions.invoke(fileutils, path, 0775, -1, -1);
                if (result != 0) break;

                path = StringUtils.stringByDeletingLastPathComponent(path);
            }
        }
        catch (Exception ex) { /* do nothing */ }
    }
}
