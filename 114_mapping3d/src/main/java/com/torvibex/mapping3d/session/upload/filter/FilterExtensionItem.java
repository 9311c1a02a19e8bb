package com.torvibex.mapping3d.session.upload.filter;

/**
 * Matches the files with an extension, ignoring case ("ovf" and ".ovf" name the same one).
 */
public final class FilterExtensionItem extends FilterItem {

    /** The extension with its leading dot, in lower case. */
    private final String suffix;

    /**
     * @param extension the extension, with or without its leading dot
     * @param include whether the files are included
     */
    public FilterExtensionItem(String extension, boolean include) {
        super(include);
        this.suffix = (extension.startsWith(".") ? extension : "." + extension).toLowerCase();
    }

    @Override
    public boolean matches(String root, String relativePath, String absolutePath, boolean directory) {
        return !directory && relativePath.toLowerCase().endsWith(this.suffix);
    }
}
