/*
 * Wraps java.io and the app's AssetManager behind path- and URL-based calls, sending every path
 * through assetPathFromPath. Paths under the asset root are served read-only from bundled assets,
 * and all other paths come from the file system. Listing, copying and opening streams all follow
 * that split, and the URL variants first convert the URL to a path. Failures come back as false,
 * null or an empty list rather than as exceptions.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.app.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * File and folder helpers named after their NSFileManager counterparts. Paths under bundlePath(),
 * such as file:///android_asset/a.xml, are read from the app's assets; they cannot be written.
 */
public class FileManager
{
    /**
     * Paths are compared against this exactly, so "/android_asset/x" is an asset and
     * "/android_assets/x" is not.
     */
    private static final String assetRoot = "/android_asset";

    /**
     * Returns the path under which the app's assets are read.
     */
    public static String bundlePath() {
        return assetRoot;
    }

    public static String cachesDirectoryPath() {
        return Application.context().getCacheDir().getPath();
    }

    /**
     * Creates the folder and any missing parents. Returns true when the folder exists afterwards.
     */
    public static boolean createDirectoryAtPath(String path, boolean createIntermediates) {
        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so the result is taken from
        // isDirectory instead, which is true in both cases.
        dir.mkdirs();
        return dir.isDirectory();
    }

    /**
     * Removes a file, or a folder with everything in it. Returns false if anything is left.
     */
    public static boolean removeItemAtPath(String path) {
        return path != null && removeFile(new File(path));
    }

    public static boolean removeItemAtURL(URL url) {
        return url != null && removeItemAtPath(URLUtils.URLPath(url));
    }

    private static boolean removeFile(File file) {
        // listFiles is null for a plain file or an unreadable folder, so only folders recurse,
        // children first, leaving the folder empty before its own delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                removeFile(child);
        }
        // An item that is already gone counts as removed, while a child that survives keeps its
        // folder non-empty, so the folder's delete fails and false propagates up.
        return file.delete() || !file.exists();
    }

    /**
     * Returns the sorted names in the folder, or an empty list when it cannot be read.
     */
    public static ArrayList<String> contentsOfDirectoryAtPath(String path) {
        String[] names = null;
        // Asset folders are listed through AssetManager, and an IOException leaves names null,
        // which yields the empty list.
        String asset = assetPathFromPath(path);
        if (asset != null) {
            try {
                names = Application.assets().list(asset);
            } catch (IOException ex) {}
        }
        else if (path != null)
            names = new File(path).list();

        ArrayList<String> contents = new ArrayList<String>();
        if (names != null) {
            // Natural String order is case-sensitive, so "B.txt" sorts before "a.txt".
            Arrays.sort(names);
            contents.addAll(Arrays.asList(names));
        }
        return contents;
    }

    /**
     * Returns file URLs for the folder's contents, or null for a URL that is not a folder.
     */
    public static ArrayList<URL> contentsOfDirectoryAtURL(URL url) {
        if (url == null)
            return null;
        String path = URLUtils.URLPath(url);
        if (!new File(path).isDirectory())
            return null;

        ArrayList<URL> contents = new ArrayList<URL>();
        for (String name : contentsOfDirectoryAtPath(path))
            contents.add(URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(path, name)));
        return contents;
    }

    /**
     * Copies a file, which may be an asset. Returns false if it cannot be read or written.
     */
    public static boolean copyItemAtPath(String srcPath, String dstPath) {
        // The source opens through inputStreamWithPath, so it may be an asset, while the
        // destination must be a writable file.
        InputStream in = inputStreamWithPath(srcPath);
        if (in == null)
            return false;

        try {
            OutputStream out = new FileOutputStream(dstPath);
            try {
                // Copies in 16 KB chunks until read reports -1 at the end of the stream.
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
            }
            finally {
                // Both streams close even when a read or write throws, and a failure while closing
                // also gives false.
                out.close();
                in.close();
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Is there a file, not a folder, at path?
     */
    public static boolean isFileAtPath(String path) {
        return new File(path).isFile();
    }

    /**
     * Returns the size in bytes, or 0 when there is no file.
     */
    public static long fileSize(String path) {
        return new File(path).length();
    }

    /**
     * Returns null when there is no file.
     */
    public static Date modificationDateOfItemAtPath(String path) {
        File file = new File(path);
        // Existence is checked first because lastModified reports 0 for a missing file, which
        // would otherwise look like a real date.
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    public static boolean setModificationDateOfItemAtPath(String path, Date date) {
        // Returns false when the time cannot be set, for example on a missing file.
        return new File(path).setLastModified(date.getTime());
    }

    /**
     * Opens a file URL, assets included, or any other URL through its protocol handler. Returns
     * null when it cannot be opened.
     */
    public static InputStream inputStreamWithURL(URL url) {
        // The protocol test ignores case, so FILE: URLs also go to the path-based reader and can
        // reach assets.
        if (url == null)
            return null;
        else if ("file".equalsIgnoreCase(url.getProtocol()))
            return inputStreamWithPath(URLUtils.URLPath(url));

        try {
            return url.openStream();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Opens a file URL for writing, replacing the file. Returns null for other URLs or a file
     * that cannot be created.
     */
    public static OutputStream outputStreamWithURL(URL url) {
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol()))
            return null;

        try {
            // FileOutputStream truncates an existing file, and its FileNotFoundException is an
            // IOException, so that case gives null.
            return new FileOutputStream(URLUtils.URLPath(url));
        } catch (IOException ex) {
            return null;
        }
    }

    private static InputStream inputStreamWithPath(String path) {
        if (path == null)
            return null;

        try {
            // For example, "/android_asset/fonts/a.ttf" opens the asset "fonts/a.ttf", while
            // "/data/x" opens a plain file.
            String asset = assetPathFromPath(path);
            if (asset != null)
                return Application.assets().open(asset);
            else
                return new FileInputStream(path);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Returns the asset name for a path under bundlePath(), "" for bundlePath() itself, or null
     * for any other path.
     */
    private static String assetPathFromPath(String path) {
        // For example, "/android_asset/fonts//" gives "fonts" once the trailing slashes are
        // stripped, "/android_asset/" gives "", and a null path gives null.
        if (path == null)
            return null;
        else if (path.equals(assetRoot) || path.equals(assetRoot + "/"))
            return "";
        else if (path.startsWith(assetRoot + "/"))
            return path.substring(assetRoot.length() + 1).replaceAll("/+$", "");
        else
            return null;
    }
}
