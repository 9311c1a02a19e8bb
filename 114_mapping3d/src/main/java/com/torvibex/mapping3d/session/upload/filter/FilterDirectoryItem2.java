package com.torvibex.mapping3d.session.upload.filter;

/**
 * Matches every directory with a given name, at any level, with everything in it.
 */
public final class FilterDirectoryItem2 extends FilterItem {

    /** The directory name. */
    private final String name;

    /**
     * @param name the name of the directories
     * @param include whether their entries are included
     */
    public FilterDirectoryItem2(String name, boolean include) {
        super(include);
        this.name = name;
    }

    @Override
    public boolean matches(String root, String relativePath, String absolutePath, boolean directory) {
        String[] segments = relativePath.split("/");
        // The last segment names the entry itself, which counts only when it is a directory.
        int last = directory ? segments.length : segments.length - 1;
        for (int i = 0; i < last; i++) {
            if (segments[i].equals(this.name)) return true;
        }
        return false;
    }
}
