package dalratra.mapping3d.sdk.viewer;

/**
 * Creates viewer lists and maps from their generic type code.
 */
public final class Collections {

    /** Type code of collections holding any object. */
    public static final String TYPE_OBJECT = "_o";

    /** Type code of collections holding strings. */
    public static final String TYPE_STRING = "_s";

    private Collections() {
    }

    /**
     * Creates an empty list of the given type code; null gives a list of any object.
     */
    public static IList createList(String genericType) {
        return new AList<Object>(genericType);
    }

    /**
     * Creates an empty map of the given type code; null gives a map of any object.
     */
    public static IMap createMap(String genericType) {
        return new AMap<Object>(genericType);
    }
}
