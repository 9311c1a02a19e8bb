package dalratra.mapping3d.sdk.viewer;

/**
 * Untyped view of a viewer list, used where the element type is only known at run time (for
 * instance while serializing).
 */
public interface IList {

    /**
     * Gets the generic type code of the elements ("_o" any object, "_s" strings, or a class tag
     * such as "C" for coordinates).
     */
    String getGenericType();

    /**
     * Gets the number of elements.
     */
    int size();

    /**
     * Gets the element at an index as an untyped object.
     */
    Object getObject(int index);

    /**
     * Appends an untyped element.
     */
    void addObject(Object value);
}
