package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

/**
 * The documentation file (.rdc) of an Idrisi raster: one "key : value" line per entry. Keys are
 * matched ignoring case; they are written in the order of the Idrisi format.
 */
public final class IdrisiInfo {

    /** The file format version. */
    public static final String FILE_FORMAT = "file format";
    /** The title. */
    public static final String FILE_TITLE = "file title";
    /** The sample type: byte, integer, real, RGB8 or RGB24. */
    public static final String DATA_TYPE = "data type";
    /** The data file type: binary, ascii or packed binary. */
    public static final String FILE_TYPE = "file type";
    /** The number of columns. */
    public static final String COLUMNS = "columns";
    /** The number of rows. */
    public static final String ROWS = "rows";
    /** The reference system. */
    public static final String REF_SYSTEM = "ref. system";
    /** The units of the reference system. */
    public static final String REF_UNITS = "ref. units";
    /** The unit distance. */
    public static final String UNIT_DIST = "unit dist.";
    /** The left edge. */
    public static final String MIN_X = "min. X";
    /** The right edge. */
    public static final String MAX_X = "max. X";
    /** The bottom edge. */
    public static final String MIN_Y = "min. Y";
    /** The top edge. */
    public static final String MAX_Y = "max. Y";
    /** The positional error. */
    public static final String POS_ERROR = "pos'n error";
    /** The resolution. */
    public static final String RESOLUTION = "resolution";
    /** The smallest sample of each band, separated by spaces. */
    public static final String BAND_MIN_VALUES = "min. value";
    /** The largest sample of each band, separated by spaces. */
    public static final String BAND_MAX_VALUES = "max. value";
    /** The smallest sample displayed. */
    public static final String MIN_VALUE = "display min";
    /** The largest sample displayed. */
    public static final String MAX_VALUE = "display max";
    /** The units of the samples. */
    public static final String VALUE_UNITS = "value units";
    /** The error of the samples. */
    public static final String VALUE_ERROR = "value error";
    /** The flag sample, or none. */
    public static final String FLAG_VALUE = "flag value";
    /** The meaning of the flag sample: background, missing data or none. */
    public static final String FLAG_DEFINITION = "flag def'n";
    /** The number of legend categories. */
    public static final String LEGEND_CATS = "legend cats";
    /** A comment. */
    public static final String COMMENT = "comment";

    /** The keys in file order. */
    private static final String[] KEYS = {
        FILE_FORMAT, FILE_TITLE, DATA_TYPE, FILE_TYPE, COLUMNS, ROWS, REF_SYSTEM, REF_UNITS, UNIT_DIST,
        MIN_X, MAX_X, MIN_Y, MAX_Y, POS_ERROR, RESOLUTION, BAND_MIN_VALUES, BAND_MAX_VALUES, MIN_VALUE,
        MAX_VALUE, VALUE_UNITS, VALUE_ERROR, FLAG_VALUE, FLAG_DEFINITION, LEGEND_CATS, COMMENT,
    };

    private final Properties values = new Properties();

    /**
     * Creates the information of the given entries.
     * @param entries the entries, keyed by the constants of this class.
     */
    public IdrisiInfo(Properties entries) {
        for (String key : entries.stringPropertyNames()) values.setProperty(normalize(key), entries.getProperty(key));
    }

    private static String normalize(String key) {
        return key.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads a documentation file.
     * @param fileName the .rdc file name.
     * @return the information, or null when the file cannot be read.
     */
    public static IdrisiInfo read(String fileName) {
        try {
            if (!FileSystem.exists(fileName)) return null;
            Properties entries = new Properties();
            Iterator<String> it = FileSystem.readWholeTextFile(fileName).iterator();
            while (it.hasNext()) {
                String line = it.next();
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                entries.setProperty(line.substring(0, colon), line.substring(colon + 1).trim());
            }
            return new IdrisiInfo(entries);
        }
        catch (Exception e) {
            Message.printError("IdrisiInfo", e, "Error while reading '" + fileName + "'");
            return null;
        }
    }

    /**
     * Writes a documentation file with the entries the information holds.
     * @param fileName the .rdc file name.
     * @param info the information.
     * @throws Exception if writing fails.
     */
    public static void write(String fileName, IdrisiInfo info) throws Exception {
        ArrayList<String> lines = new ArrayList<String>();
        for (String key : KEYS) {
            String value = info.getString(key, null);
            if (value != null) lines.add(String.format(Locale.ROOT, "%-12s: %s", key, value));
        }
        FileSystem.writeWholeTextFile(fileName, lines);
    }

    /**
     * @param key the key.
     * @param defaultValue the value when the key is missing.
     * @return the value.
     */
    public String getString(String key, String defaultValue) {
        return values.getProperty(normalize(key), defaultValue);
    }

    /**
     * @param key the key.
     * @param defaultValue the value when the key is missing.
     * @return the value as an integer.
     */
    public int getInt(String key, String defaultValue) {
        return Integer.parseInt(getString(key, defaultValue).trim());
    }

    /**
     * @param key the key.
     * @param defaultValue the value when the key is missing.
     * @return the value as a number.
     */
    public double getDouble(String key, String defaultValue) {
        return Double.parseDouble(getString(key, defaultValue).trim());
    }
}
