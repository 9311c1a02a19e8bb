package com.torvibex.tool.text_import;

import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.status.Code;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * The settings for importing points from delimited text files (.txt, .csv, .asc).
 * <p>
 * The settings are properties: "Columns" (the column names separated by commas, such as
 * "x,y,z,i,r,g,b"), "Separator" (the text between the values) and "SkipFirstLine" (true for
 * a header line). A project keeps them in the file "import.ocv" of its import directory; a
 * single text file may have them in a sibling file "NAME.import.ini".
 */
public final class TextImport {

    /** The name of the settings file in an import directory. */
    private static final String TEXT_IMPORT_FILE = "import.ocv";

    /** The extension of the settings file next to a text file. */
    private static final String SETTINGS_EXTENSION = "import.ini";

    /** The error code when the settings file is missing. */
    private static final int MISSING_SETTINGS = 3;

    /** The text file types that need import settings. */
    private static final String[] TEXT_EXTENSIONS = {".txt", ".csv", ".asc"};

    // All members are static.
    private TextImport() {
    }

    /**
     * Is the file a delimited text file, that needs import settings?
     *
     * @param fileName the file
     * @return true for .txt, .csv and .asc files
     */
    public static boolean checkTextImportFile(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        for (String extension : TEXT_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the settings file of an import directory.
     *
     * @param directory the import directory
     * @return the path of the settings file
     */
    public static String getTextImportFileName(String directory) {
        return directory + "/" + TEXT_IMPORT_FILE;
    }

    /**
     * Get the settings file of an import directory.
     *
     * @param directory the import directory
     * @return the settings file
     */
    public static File getTextImportFile(File directory) {
        return new File(directory, TEXT_IMPORT_FILE);
    }

    /**
     * Get the settings file next to a text file: its extension replaced by "import.ini".
     *
     * @param fileName the text file
     * @return the path of the settings file
     */
    public static String getImportSettingsFileName(String fileName) {
        int separator = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        int dot = fileName.lastIndexOf('.');
        String base = (dot > separator) ? fileName.substring(0, dot) : fileName;
        return base + "." + SETTINGS_EXTENSION;
    }

    /**
     * Does the settings file exist?
     *
     * @param settingsFileName the settings file
     * @return true if it exists
     */
    public static boolean existsTextImportFile(String settingsFileName) {
        return new File(settingsFileName).isFile();
    }

    /**
     * Get the status to report when the settings file is missing.
     *
     * @param settingsFileName the settings file
     * @return the error code
     */
    public static Code getErrorCode(String settingsFileName) {
        return new Code(MISSING_SETTINGS, "The text import settings '" + settingsFileName
                + "' are missing: run the text import wizard first");
    }

    /**
     * Read the settings file.
     *
     * @param settingsFileName the settings file
     * @return the settings, or null if the file is missing
     */
    public static Properties getProperties(String settingsFileName) {
        return Resources.getProperties(settingsFileName);
    }

    /**
     * Get the column names.
     *
     * @param settings the settings (may be null)
     * @return the names (by default x, y and z)
     */
    public static String[] getColumnNames(Properties settings) {
        String columns = (settings == null) ? null : settings.getProperty("Columns");
        if (columns == null || columns.trim().length() == 0) {
            return new String[] {"x", "y", "z"};
        }
        List<String> names = new ArrayList<String>();
        for (String name : columns.split(",")) {
            names.add(name.trim());
        }
        return names.toArray(new String[0]);
    }

    /**
     * Get the separator of the values.
     *
     * @param settings the settings (may be null)
     * @return the separator (by default a space)
     */
    public static String getSeparator(Properties settings) {
        String separator = (settings == null) ? null : settings.getProperty("Separator");
        return (separator == null || separator.length() == 0) ? " " : separator;
    }

    /**
     * Is the first line a header to skip?
     *
     * @param settings the settings (may be null)
     * @return true to skip it (by default false)
     */
    public static boolean getSkipFirstLine(Properties settings) {
        return (settings != null) && "true".equalsIgnoreCase(settings.getProperty("SkipFirstLine", "false").trim());
    }
}
