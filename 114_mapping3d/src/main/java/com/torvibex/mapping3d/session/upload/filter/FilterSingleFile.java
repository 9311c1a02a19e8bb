package com.torvibex.mapping3d.session.upload.filter;

/**
 * Matches one file, given by its path (absolute, or relative to the working directory).
 */
public final class FilterSingleFile extends FilterItem {

    /** The normalised absolute path of the file. */
    private final String path;

    /**
     * @param path the file path
     * @param include whether the file is included
     */
    public FilterSingleFile(String path, boolean include) {
        super(include);
        this.path = FileFilter.normalise(path);
    }

    @Override
    public boolean matches(String root, String relativePath, String absolutePath, boolean directory) {
        return !directory && this.path.equals(absolutePath);
    }
}
