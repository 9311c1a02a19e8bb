package com.torvibex.mapping3d.session.upload.filter;

import com.torvibex.tool.io.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Selects the files of a directory with an ordered list of rules. Each entry is tested against
 * every rule and the last rule that matches decides whether it is kept; an entry no rule matches
 * is left out. With sub-directory scanning every file below the directory is an entry; without
 * it the entries are the direct children, files and directories.
 */
public final class FileFilter {

    /** The rules, in order. */
    private final ArrayList<FilterItem> filters;

    /** Whether the sub-directories are scanned. */
    private boolean scanSubDirectories;

    /**
     * Creates a filter without rules that scans sub-directories.
     */
    public FileFilter() {
        this.filters = new ArrayList<FilterItem>();
        this.scanSubDirectories = true;
    }

    /**
     * Sets whether the sub-directories are scanned.
     *
     * @param scanSubDirectories true to scan every file below the directory
     */
    public final void setScanSubDirectories(boolean scanSubDirectories) {
        this.scanSubDirectories = scanSubDirectories;
    }

    /**
     * Appends a rule; later rules take precedence.
     *
     * @param filter the rule
     */
    public final void addFilter(FilterItem filter) {
        this.filters.add(filter);
    }

    /**
     * Removes all the rules.
     */
    public final void clearFilters() {
        this.filters.clear();
    }

    /**
     * Lists the kept entries of a directory.
     *
     * @param directory the directory to scan
     * @return the kept entries, relative to the directory with '/' separators, sorted
     */
    public final ArrayList<String> filterFiles(String directory) {
        ArrayList<String> result = new ArrayList<String>();
        File root = new File(directory);
        String rootPath = normalise(directory);
        scan(root, "", rootPath, result);
        return result;
    }

    /* Tests the entries of one directory and descends into sub-directories when scanning. */
    private void scan(File dir, String prefix, String rootPath, ArrayList<String> result) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            String relative = prefix + child.getName();
            if (child.isDirectory() && this.scanSubDirectories) {
                scan(child, relative + "/", rootPath, result);
            } else if (isKept(rootPath, relative, normalise(child.getPath()), child.isDirectory())) {
                result.add(relative);
            }
        }
    }

    /* The last matching rule decides. */
    private boolean isKept(String rootPath, String relative, String absolute, boolean directory) {
        boolean kept = false;
        for (FilterItem filter : this.filters) {
            if (filter.matches(rootPath, relative, absolute, directory)) kept = filter.isInclude();
        }
        return kept;
    }

    /**
     * Adds up the lengths of files.
     *
     * @param files the file paths
     * @return the total length in bytes (missing files count 0)
     */
    public static long getFileSize(ArrayList<String> files) {
        long size = 0;
        for (String file : files) {
            size += Math.max(0L, FileSystem.getFileLength(file));
        }
        return size;
    }

    /**
     * Adds up the lengths of files of a directory.
     *
     * @param directory the directory
     * @param files the file paths relative to the directory
     * @return the total length in bytes (missing files count 0)
     */
    public static long getFileSize(String directory, ArrayList<String> files) {
        long size = 0;
        for (String file : files) {
            size += Math.max(0L, FileSystem.getFileLength(directory + "/" + file));
        }
        return size;
    }

    /**
     * The normalised absolute form of a path, with '/' separators, used to compare paths.
     *
     * @param path the path
     * @return the normalised path
     */
    static String normalise(String path) {
        return new File(path).getAbsoluteFile().toPath().normalize().toString().replace('\\', '/');
    }
}
