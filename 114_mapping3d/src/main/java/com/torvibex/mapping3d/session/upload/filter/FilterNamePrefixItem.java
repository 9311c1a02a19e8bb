package com.torvibex.mapping3d.session.upload.filter;

/**
 * Matches the files whose name (without directory) starts with a prefix.
 */
public final class FilterNamePrefixItem extends FilterItem {

    /** The name prefix. */
    private final String prefix;

    /**
     * @param prefix the start of the file names
     * @param include whether the files are included
     */
    public FilterNamePrefixItem(String prefix, boolean include) {
        super(include);
        this.prefix = prefix;
    }

    @Override
    public boolean matches(String root, String relativePath, String absolutePath, boolean directory) {
        String name = relativePath.substring(relativePath.lastIndexOf('/') + 1);
        return !directory && name.startsWith(this.prefix);
    }
}
