package dalratra.mapping3d.sdk.viewer;

/**
 * Untyped view of a viewer map with string keys. The getters ending in 2 take the value to
 * return when the key is absent or holds null.
 */
public interface IMap {

    /**
     * Gets the generic type code of the values ("_o" any object, "_s" strings).
     */
    String getGenericType();

    /**
     * Lists the keys in insertion order.
     */
    AList<String> listKeys();

    /**
     * Stores an untyped value under a key.
     */
    void setObject(String key, Object value);

    /**
     * Gets a value, or the default when the key is absent or null.
     */
    Object getObject2(String key, Object defaultValue);

    /**
     * Gets a string value, or the default when the key is absent or null.
     */
    String getString2(String key, String defaultValue);

    /**
     * Gets an integer value, or the default when the key is absent or null.
     */
    int getInt2(String key, int defaultValue);

    /**
     * Gets a floating point value, or the default when the key is absent or null.
     */
    double getFloat2(String key, double defaultValue);

    /**
     * Gets a boolean value, or the default when the key is absent or null.
     */
    boolean getBoolean2(String key, boolean defaultValue);
}
