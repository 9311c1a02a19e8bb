package dalratra.mapping3d.sdk.viewer;

import java.util.LinkedHashMap;

/**
 * Map with string keys exchanged with the viewer. Keys keep their insertion order, which is the
 * order in which they are serialized. It carries a generic type code so that the other side of the
 * bridge can rebuild a map of the same kind.
 */
public class AMap<T> implements IMap {

    /** The generic type code of the values. */
    private final String genericType;

    /** The entries in insertion order. */
    private final LinkedHashMap<String, Object> entries = new LinkedHashMap<String, Object>();

    /**
     * Creates an empty map.
     *
     * @param genericType the type code of the values: "_o" any object, "_s" strings; null stands
     *                    for "_o"
     */
    public AMap(String genericType) {
        this.genericType = (genericType == null) ? Collections.TYPE_OBJECT : genericType;
    }

    @Override
    public String getGenericType() {
        return genericType;
    }

    /**
     * Stores a value under a key, replacing any earlier value.
     */
    public void set(String key, T value) {
        entries.put(key, value);
    }

    /**
     * Gets the value of a key, or null when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public T get(String key) {
        return (T)entries.get(key);
    }

    @Override
    public AList<String> listKeys() {
        AList<String> keys = new AList<String>(Collections.TYPE_STRING);
        for (String key : entries.keySet())
            keys.add(key);
        return keys;
    }

    @Override
    public void setObject(String key, Object value) {
        entries.put(key, value);
    }

    /**
     * Stores a string value.
     */
    public void setString(String key, String value) {
        entries.put(key, value);
    }

    /**
     * Stores an integer value.
     */
    public void setInt(String key, int value) {
        entries.put(key, Integer.valueOf(value));
    }

    /**
     * Stores a floating point value.
     */
    public void setFloat(String key, double value) {
        entries.put(key, Double.valueOf(value));
    }

    /**
     * Stores a boolean value.
     */
    public void setBoolean(String key, boolean value) {
        entries.put(key, Boolean.valueOf(value));
    }

    @Override
    public Object getObject2(String key, Object defaultValue) {
        Object value = entries.get(key);
        return (value == null) ? defaultValue : value;
    }

    @Override
    public String getString2(String key, String defaultValue) {
        Object value = entries.get(key);
        if (value == null)
            return defaultValue;
        return value.toString();
    }

    @Override
    public int getInt2(String key, int defaultValue) {
        Object value = entries.get(key);
        if (value == null)
            return defaultValue;
        /* Numbers are narrowed; text is parsed. */
        if (value instanceof Number)
            return ((Number)value).intValue();
        return Integer.parseInt(value.toString().trim());
    }

    @Override
    public double getFloat2(String key, double defaultValue) {
        Object value = entries.get(key);
        if (value == null)
            return defaultValue;
        if (value instanceof Number)
            return ((Number)value).doubleValue();
        return Double.parseDouble(value.toString().trim());
    }

    @Override
    public boolean getBoolean2(String key, boolean defaultValue) {
        Object value = entries.get(key);
        if (value == null)
            return defaultValue;
        /* A boolean set as text ("true"/"false") is read too. */
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue();
        if (value instanceof Number)
            return ((Number)value).doubleValue() != 0.0;
        return "true".equalsIgnoreCase(value.toString().trim());
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
