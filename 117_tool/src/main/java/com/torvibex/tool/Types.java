package com.torvibex.tool;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Conversion of untyped object arrays to typed arrays and lists.
 */
public final class Types {

    /**
     * Constructor.
     */
    private Types() {
    }

    /**
     * Copies untyped objects into a new typed list.
     * @param objects Objects, each of the element type; null gives an empty list.
     * @param type Array of the element type, only used for its type.
     * @param <T> Element type.
     * @return A new list with the objects.
     * @throws ClassCastException When an object is not of the element type.
     */
    public static <T> ArrayList<T> getTypedList(Object[] objects, T[] type) {
        Class<?> elementType = type.getClass().getComponentType();
        ArrayList<T> list = new ArrayList<T>(objects == null ? 0 : objects.length);
        if (objects != null) {
            for (Object object : objects) {
                @SuppressWarnings("unchecked")
                T value = (T) elementType.cast(object);
                list.add(value);
            }
        }
        return list;
    }

    /**
     * Copies untyped objects into a typed array. The given array is filled when it is large
     * enough, otherwise a new array of its type is made.
     * @param objects Objects, each of the element type; null gives an empty array.
     * @param array Target array, or an array of the element type.
     * @param <T> Element type.
     * @return The typed array.
     * @throws ArrayStoreException When an object is not of the element type.
     */
    public static <T> T[] getTypedArray(Object[] objects, T[] array) {
        int n = (objects == null) ? 0 : objects.length;
        T[] result = (array.length >= n) ? array : Arrays.copyOf(array, n);
        if (n > 0) {
            System.arraycopy(objects, 0, result, 0, n);
        }
        return result;
    }
}
