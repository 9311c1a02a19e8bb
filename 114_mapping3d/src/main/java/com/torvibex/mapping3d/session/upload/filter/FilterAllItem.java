package com.torvibex.mapping3d.session.upload.filter;

/**
 * Matches every entry.
 */
public final class FilterAllItem extends FilterItem {

    /**
     * @param include whether all entries are included (true) or excluded (false)
     */
    public FilterAllItem(boolean include) {
        super(include);
    }

    @Override
    public boolean matches(String root, String relativePath, String absolutePath, boolean directory) {
        return true;
    }
}
