package com.torvibex.tool.argument;

import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The arguments a program was started with.
 * <p>
 * An argument has the form "-name:value", or "-name" for a flag without value; the leading
 * "-" may be left out. Names are compared without regard to case.
 */
public final class Arguments {

    /** Separator between the name and the value of an argument. */
    private static final char SEPARATOR = ':';

    /** The arguments by name, in the order of their names. */
    private final Map<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    /**
     * Create an empty argument list.
     */
    public Arguments() {
    }

    /**
     * Parse the arguments of a command line.
     *
     * @param args the arguments as the command line gives them
     */
    public Arguments(String[] args) {
        if (args == null) {
            return;
        }
        for (String arg : args) {
            if (arg == null) {
                continue;
            }
            String text = arg.trim();
            if (text.startsWith("-")) {
                text = text.substring(1);
            }
            if (text.length() == 0) {
                continue;
            }
            int index = text.indexOf(SEPARATOR);
            if (index < 0) {
                values.put(text, "");
            } else {
                values.put(text.substring(0, index), text.substring(index + 1));
            }
        }
    }

    /**
     * Is the argument given?
     *
     * @param name the argument name
     * @return true if given (with or without value)
     */
    public boolean has(String name) {
        return values.containsKey(name);
    }

    /**
     * Get the value of an argument.
     *
     * @param name the argument name
     * @return the value ("" for a flag), or null if not given
     */
    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * Get the value of an argument.
     *
     * @param name         the argument name
     * @param defaultValue the value to return when the argument is not given
     * @return the value, or the default value
     */
    public String getValue(String name, String defaultValue) {
        String value = values.get(name);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Set (or replace) the value of an argument.
     *
     * @param name  the argument name
     * @param value the value
     */
    public void set(String name, String value) {
        values.put(name, (value == null) ? "" : value);
    }

    /**
     * The arguments in command-line form.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append('-').append(entry.getKey());
            if (entry.getValue().length() > 0) {
                builder.append(SEPARATOR).append(entry.getValue());
            }
        }
        return builder.toString();
    }

    // Property lists.

    /**
     * Parse a list of properties of the form "key=value;key=value".
     *
     * @param text the list (may be null)
     * @return the properties (empty for a null or empty list)
     */
    public static Properties getProperties(String text) {
        return getProperties(text, ";", "=");
    }

    /**
     * Parse a list of properties, such as "key=value;key=value".
     * An entry without key-value separator gets an empty value.
     *
     * @param text              the list (may be null)
     * @param entrySeparator    the text between two entries
     * @param keyValueSeparator the text between a key and its value
     * @return the properties (empty for a null or empty list)
     */
    public static Properties getProperties(String text, String entrySeparator, String keyValueSeparator) {
        Properties properties = new Properties();
        if (text == null) {
            return properties;
        }
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(entrySeparator, start);
            if (end < 0) {
                end = text.length();
            }
            String entry = text.substring(start, end).trim();
            if (entry.length() > 0) {
                int index = entry.indexOf(keyValueSeparator);
                if (index < 0) {
                    properties.setProperty(entry, "");
                } else {
                    properties.setProperty(entry.substring(0, index).trim(),
                            entry.substring(index + keyValueSeparator.length()).trim());
                }
            }
            start = end + entrySeparator.length();
        }
        return properties;
    }

    /**
     * Write properties as a list, such as "key=value,key=value" (the reverse of getProperties).
     *
     * @param properties        the properties
     * @param keyValueSeparator the character between a key and its value
     * @param entrySeparator    the character between two entries
     * @return the list ("" for no properties)
     */
    public static String listProperties(Properties properties, char keyValueSeparator, char entrySeparator) {
        StringBuilder builder = new StringBuilder();
        if (properties == null) {
            return "";
        }
        Enumeration<?> names = properties.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            if (builder.length() > 0) {
                builder.append(entrySeparator);
            }
            builder.append(key).append(keyValueSeparator).append(properties.getProperty(key));
        }
        return builder.toString();
    }
}
