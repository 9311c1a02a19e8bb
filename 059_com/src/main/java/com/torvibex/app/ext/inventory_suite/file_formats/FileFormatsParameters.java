package com.torvibex.app.ext.inventory_suite.file_formats;

import com.torvibex.app.edl.util.DataObjectMap;
import java.io.File;

/**
 * Settings of the local file-format mode, in which themes live in files (OVF/ODB) under the
 * 'ODB.FILES' folder instead of server tables.
 */
public final class FileFormatsParameters {

    /** Setting naming the folder with the theme files; set, it turns on file-format mode. */
    public static final String ODB_FILES = "ODB.FILES";
    /** Setting that forces the mode: "true" for file formats, "false" for tables. */
    public static final String USE_FILE_FORMATS = "USE.FILE.FORMATS";

    private static final String[] SOURCE_FORMATS = {"ovf", "odb", "shp"};

    private FileFormatsParameters() {
    }

    /**
     * Tells whether file formats are used instead of tables.
     * @param settings the extension settings (may be null)
     * @return true for file-format mode
     */
    public static boolean tablesOrFileFormats(DataObjectMap settings) {
        if (settings == null) {
            return false;
        }
        String forced = settings.getString(USE_FILE_FORMATS, null);
        if (forced != null && !forced.trim().isEmpty()) {
            return Boolean.parseBoolean(forced.trim());
        }
        String folder = settings.getString(ODB_FILES, null);
        return folder != null && !folder.trim().isEmpty();
    }

    /**
     * @return the extensions (without dot) of files that can be imported as a theme
     */
    public static String[] getSourceFormats() {
        return SOURCE_FORMATS.clone();
    }

    /**
     * Tells whether the file name ends in one of the extensions, ignoring case.
     * @param extensions extensions with or without leading dot
     * @param file the file
     * @return true when it matches one
     */
    public static boolean checkExtension(String[] extensions, File file) {
        if (extensions == null || file == null) {
            return false;
        }
        String name = file.getName().toLowerCase();
        for (String extension : extensions) {
            String ext = extension.startsWith(".") ? extension : "." + extension;
            if (name.endsWith(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
