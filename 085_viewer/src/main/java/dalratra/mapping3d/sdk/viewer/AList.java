package dalratra.mapping3d.sdk.viewer;

import java.util.ArrayList;

/**
 * Ordered list exchanged with the viewer. It carries a generic type code so that the other side of
 * the bridge can rebuild a list of the same kind.
 */
public class AList<T> implements IList {

    /** The generic type code of the elements. */
    private final String genericType;

    /** The elements in order. */
    private final ArrayList<T> items = new ArrayList<T>();

    /**
     * Creates an empty list.
     *
     * @param genericType the type code of the elements: "_o" any object, "_s" strings, or a class
     *                    tag such as "C" for coordinates; null stands for "_o"
     */
    public AList(String genericType) {
        this.genericType = (genericType == null) ? Collections.TYPE_OBJECT : genericType;
    }

    @Override
    public String getGenericType() {
        return genericType;
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Appends an element.
     */
    public void add(T value) {
        items.add(value);
    }

    /**
     * Gets the element at an index.
     *
     * @throws IndexOutOfBoundsException when the index is outside the list
     */
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public Object getObject(int index) {
        return items.get(index);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void addObject(Object value) {
        items.add((T)value);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
