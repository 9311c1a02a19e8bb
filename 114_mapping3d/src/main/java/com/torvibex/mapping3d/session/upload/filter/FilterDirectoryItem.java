package com.torvibex.mapping3d.session.upload.filter;

/**
 * Matches a directory directly under the scanned directory, with everything in it.
 */
public final class FilterDirectoryItem extends FilterItem {

    /** The directory name. */
    private final String name;

    /**
     * @param name the name of the directory (e.g. "processed")
     * @param include whether its entries are included
     */
    public FilterDirectoryItem(String name, boolean include) {
        super(include);
        this.name = name;
    }

    @Override
    public boolean matches(String root, String relativePath, String absolutePath, boolean directory) {
        return relativePath.equals(this.name) || relativePath.startsWith(this.name + "/");
    }
}
