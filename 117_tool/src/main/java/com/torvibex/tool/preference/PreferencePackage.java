package com.torvibex.tool.preference;

import com.torvibex.tool.Numbers;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A named group of preferences (key-value pairs) of a {@link PreferenceManager}.
 * <p>
 * A key without value gives the default put for it with {@code putDefault}, then the value
 * of the parent package, then the fallback given to the getter. Colors are kept as
 * "red,green,blue,alpha". The package is safe for use by several threads.
 */
public final class PreferencePackage {

    private final PreferencePackage parent;
    private final String name;
    private final Properties values = new Properties();
    private final Properties defaults = new Properties();

    /**
     * Create a package.
     *
     * @param parent the package whose values apply where this one has none (may be null)
     * @param name   the qualified name of the package
     */
    PreferencePackage(PreferencePackage parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    // Values.

    /**
     * Get a value (or its default).
     *
     * @param key the key
     * @return the value, or null if there is none
     */
    public String getValue(String key) {
        String value = values.getProperty(key);
        if (value == null) {
            value = defaults.getProperty(key);
        }
        if (value == null && parent != null) {
            value = parent.getValue(key);
        }
        return value;
    }

    /**
     * Get a value (or its default).
     *
     * @param key      the key
     * @param fallback the value when there is none
     * @return the value
     */
    public String getValue(String key, String fallback) {
        String value = getValue(key);
        return (value == null) ? fallback : value;
    }

    /**
     * @param key the key
     * @return the boolean value, or false if there is none
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * @param key      the key
     * @param fallback the value when there is none (or it is no boolean)
     * @return the boolean value
     */
    public boolean getBoolean(String key, boolean fallback) {
        return Numbers.getBoolean(getValue(key), fallback);
    }

    /**
     * @param key the key
     * @return the integer value, or 0 if there is none
     */
    public int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * @param key      the key
     * @param fallback the value when there is none (or it is no integer)
     * @return the integer value
     */
    public int getInt(String key, int fallback) {
        return Numbers.getInteger(getValue(key), fallback);
    }

    /**
     * @param key the key
     * @return the number, or 0 if there is none
     */
    public double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    /**
     * @param key      the key
     * @param fallback the value when there is none (or it is no number)
     * @return the number
     */
    public double getDouble(String key, double fallback) {
        return Numbers.getDouble(getValue(key), fallback);
    }

    /**
     * @param key      the key
     * @param fallback the value when there is none (or it is no color)
     * @return the color
     */
    public Color getColor(String key, Color fallback) {
        String value = getValue(key);
        if (value == null) {
            return fallback;
        }
        String[] parts = value.split(",");
        if (parts.length != 3 && parts.length != 4) {
            return fallback;
        }
        try {
            int red = Integer.parseInt(parts[0].trim());
            int green = Integer.parseInt(parts[1].trim());
            int blue = Integer.parseInt(parts[2].trim());
            int alpha = (parts.length == 4) ? Integer.parseInt(parts[3].trim()) : 255;
            return new Color(red, green, blue, alpha);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // Changing values.

    /**
     * @param key   the key
     * @param value the value (null removes it)
     */
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /**
     * @param key   the key
     * @param value the value
     */
    public void put(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    /**
     * @param key   the key
     * @param value the value
     */
    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    /**
     * @param key   the key
     * @param value the value
     */
    public void put(String key, double value) {
        put(key, String.valueOf(value));
    }

    /**
     * @param key   the key
     * @param value the color (null removes it)
     */
    public void put(String key, Color value) {
        put(key, colorToString(value));
    }

    /**
     * Set the default of a key: the value given when the key has none.
     *
     * @param key   the key
     * @param value the default (null removes it)
     */
    public void putDefault(String key, String value) {
        if (value == null) {
            defaults.remove(key);
        } else {
            defaults.setProperty(key, value);
        }
    }

    /**
     * @param key   the key
     * @param value the default
     */
    public void putDefault(String key, boolean value) {
        putDefault(key, String.valueOf(value));
    }

    /**
     * @param key   the key
     * @param value the default
     */
    public void putDefault(String key, int value) {
        putDefault(key, String.valueOf(value));
    }

    /**
     * @param key   the key
     * @param value the default
     */
    public void putDefault(String key, double value) {
        putDefault(key, String.valueOf(value));
    }

    /**
     * @param key   the key
     * @param value the default color (null removes it)
     */
    public void putDefault(String key, Color value) {
        putDefault(key, colorToString(value));
    }

    /** Write a color as "red,green,blue,alpha". */
    private static String colorToString(Color color) {
        if (color == null) {
            return null;
        }
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue() + "," + color.getAlpha();
    }

    // All values.

    /**
     * Get a copy of the values (without the defaults), for saving.
     *
     * @return the values
     */
    public Properties getProperties() {
        Properties copy = new Properties();
        copyInto(values, copy);
        return copy;
    }

    /**
     * Copy the values (without the defaults) into a set of properties.
     *
     * @param target the properties to copy into
     */
    public void getProperties(Properties target) {
        copyInto(values, target);
    }

    /**
     * Set values: each of the properties replaces the value of its key.
     *
     * @param properties the values
     */
    public void setProperties(Properties properties) {
        copyInto(properties, values);
    }

    /** Copy all properties. */
    private static void copyInto(Properties source, Properties target) {
        Enumeration<?> names = source.propertyNames();
        while (names.hasMoreElements()) {
            String key = (String) names.nextElement();
            target.setProperty(key, source.getProperty(key));
        }
    }

    @Override
    public String toString() {
        return "[PreferencePackage:" + name + "," + values.size() + " values]";
    }
}
