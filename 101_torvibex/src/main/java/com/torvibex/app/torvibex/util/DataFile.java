package com.torvibex.app.torvibex.util;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A file of named text values (an ini file), such as the saved desktop positions. Values are
 * kept in memory and written by {@link #write(String)}.
 */
public final class DataFile {

    private final String fileName;
    private final Properties values;

    /**
     * Create an empty data file that is written to the given file.
     *
     * @param fileName the file
     */
    public DataFile(String fileName) {
        this.fileName = fileName;
        this.values = new Properties();
    }

    /**
     * Read a data file.
     *
     * @param fileName the file
     * @return the data file (empty, with a logged warning, when the file cannot be read)
     */
    public static DataFile read(String fileName) {
        DataFile file = new DataFile(fileName);
        Properties read = Resources.getProperties(fileName);
        if (read == null) {
            Message.printWarning("DataFile", "Unable to read '" + fileName + "'");
        } else {
            file.values.putAll(read);
        }
        return file;
    }

    /**
     * Write the values to the file.
     *
     * @param comment the comment written on top of the file
     */
    public void write(String comment) {
        Resources.setProperties(fileName, values, comment);
        Message.print("DataFile", "Wrote " + values.size() + " values to '" + fileName + "'");
    }

    /**
     * Get the name of the file.
     *
     * @return the file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Get a value.
     *
     * @param key the name of the value
     * @return the value, or null when there is none
     */
    public String get(String key) {
        return values.getProperty(key);
    }

    /**
     * Set a value; a null value removes it.
     *
     * @param key   the name of the value
     * @param value the value
     */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /**
     * List the names of the values that start with a prefix, sorted.
     *
     * @param prefix the prefix
     * @return the names
     */
    public List<String> listKeys(String prefix) {
        List<String> keys = new ArrayList<String>();
        for (String key : values.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        java.util.Collections.sort(keys);
        return keys;
    }
}
