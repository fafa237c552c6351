/*
 * Keeps the device's issues and the issue being read, rewriting an index file after every change
 * and rebuilding both from it on first use. sharedLibrary makes the single instance through init;
 * addIssueWithName, removeIssue and setCurrentlyReadingIssue change the state and then call save.
 * The index stores only names, dates and the current name; newIssue derives each folder again from
 * the issue's name.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * The issues on this device, kept on disk across starts. Each issue has its own content folder
 * in the "KGLibrary" folder under the caches folder, named from the MD5 of its name.
 */
public class Library {
    protected String path;
    protected ArrayList issues;
    protected Issue currentlyReadingIssue;

    /**
     * Created on the first sharedLibrary call and kept for the life of the process.
     */
    private static Library StaticSharedLibrary = null;

    /**
     * Loads the issues saved by an earlier start.
     */
    protected Object init() {
        path = StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGLibrary");
        // Made on every start so that the index and the issue folders always have a parent folder.
        FileManager.createDirectoryAtPath(path, true);
        issues = new ArrayList();

        Dictionary saved = Dictionary.withContentsOfFile(indexPath());
        // With no readable index, as on the first start, the library starts empty.
        if (saved != null) {
            Dictionary savedIssues = (Dictionary)saved.objectForKey("KGLibraryIssues");
            ArrayList names = savedIssues.allKeys();
            for (int i=0; i<names.size(); ++i) {
                String name = (String)names.get(i);
                issues.add(newIssue(name, (Date)savedIssues.objectForKey(name)));
            }
            // If no current name was saved, the lookup gets null, matches no issue, and the field
            // stays null.
            currentlyReadingIssue = issueWithName((String)saved.objectForKey("KGLibraryCurrentlyReadingIssue"));
        }
        return this;
    }

    public static Library sharedLibrary() {
        if (StaticSharedLibrary == null) {
            StaticSharedLibrary = (Library)new Library().init();
        }
        return StaticSharedLibrary;
    }

    /**
     * A copy of the list of issues.
     */
    public ArrayList issues() {
        return new ArrayList(issues);
    }

    public Issue issueWithName(String name) {
        for (int i=0; i<issues.size(); ++i) {
            Issue issue = (Issue)issues.get(i);
            // Names are not checked for uniqueness when issues are added; with two issues of one
            // name the first is returned, and save keeps one date per name.
            if (issue.name().equals(name)) {
                return issue;
            }
        }
        return null;
    }

    /**
     * Adds an issue with an empty content folder.
     */
    public Issue addIssueWithName(String name, Date date) {
        Issue issue = newIssue(name, date);
        FileManager.createDirectoryAtPath(issue.contentURL().getPath(), true);
        issues.add(issue);
        save();
        return issue;
    }

    /**
     * Removes the issue and its content folder.
     */
    public void removeIssue(Issue issue) {
        // An issue not in the list changes nothing and skips the save.
        if (issues.remove(issue)) {
            FileManager.removeItemAtURL(issue.contentURL());
            if (currentlyReadingIssue == issue) {
                currentlyReadingIssue = null;
            }
            save();
        }
    }

    public void setCurrentlyReadingIssue(Issue issue) {
        currentlyReadingIssue = issue;
        save();
    }

    public Issue currentlyReadingIssue() {
        return currentlyReadingIssue;
    }

    private Issue newIssue(String name, Date date) {
        // The same name always gives the same folder, so an issue removed and then added again
        // under its name reuses the same path.
        String folder = DataUtils.MD5DigestString(StringUtils.stringDataUsingEncoding(name, "UTF-8"));
        return (Issue)new Issue().initWithName(name, date, URLUtils.fileURLWithPath(StringUtils.stringByAppendingPathComponent(path, folder)));
    }

    private String indexPath() {
        return StringUtils.stringByAppendingPathComponent(path, "Library.plist");
    }

    private void save() {
        Dictionary savedIssues = new Dictionary();
        for (int i=0; i<issues.size(); ++i) {
            Issue issue = (Issue)issues.get(i);
            savedIssues.setObject(issue.date(), issue.name());
        }
        Dictionary saved = Dictionary.withObject(savedIssues, "KGLibraryIssues");
        // Left out when no issue is being read; init then finds no name and leaves the field null.
        if (currentlyReadingIssue != null) {
            saved.setObject(currentlyReadingIssue.name(), "KGLibraryCurrentlyReadingIssue");
        }
        saved.writeToFile(indexPath());
    }
}
