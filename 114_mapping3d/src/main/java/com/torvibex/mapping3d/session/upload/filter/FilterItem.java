package com.torvibex.mapping3d.session.upload.filter;

/**
 * One rule of a {@link FileFilter}: it matches some entries of the scanned directory and includes
 * or excludes them.
 */
public abstract class FilterItem {

    /** Whether a matched entry is included (true) or excluded (false). */
    private final boolean include;

    /**
     * @param include whether the matched entries are included
     */
    protected FilterItem(boolean include) {
        this.include = include;
    }

    /**
     * Whether the entries this rule matches are included.
     *
     * @return true to include, false to exclude
     */
    public final boolean isInclude() {
        return this.include;
    }

    /**
     * Whether this rule matches an entry.
     *
     * @param root the scanned directory
     * @param relativePath the entry path relative to root, with '/' separators
     * @param absolutePath the normalised absolute path of the entry
     * @param directory whether the entry is a directory
     * @return true when it matches
     */
    public abstract boolean matches(String root, String relativePath, String absolutePath, boolean directory);
}
