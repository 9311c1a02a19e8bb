package com.torvibex.tool.identifier;

import java.util.Arrays;

/**
 * Set of int identifiers, kept as a sorted array.
 */
public final class IdentifierSet {

    /** Sorted identifiers; only the first count entries are used. */
    private int[] identifiers;

    /** Number of identifiers. */
    private int count;

    /**
     * Creates an empty set.
     */
    public IdentifierSet() {
        this.identifiers = new int[16];
    }

    /**
     * Adds an identifier.
     * @param identifier The identifier.
     * @return True when it was added, false when it was already in the set.
     */
    public boolean add(int identifier) {
        int index = Arrays.binarySearch(identifiers, 0, count, identifier);
        if (index >= 0) {
            return false;
        }
        index = -index - 1;
        if (count == identifiers.length) {
            identifiers = Arrays.copyOf(identifiers, count * 2);
        }
        System.arraycopy(identifiers, index, identifiers, index + 1, count - index);
        identifiers[index] = identifier;
        count++;
        return true;
    }

    /**
     * Removes an identifier.
     * @param identifier The identifier.
     * @return True when it was removed, false when it was not in the set.
     */
    public boolean remove(int identifier) {
        int index = Arrays.binarySearch(identifiers, 0, count, identifier);
        if (index < 0) {
            return false;
        }
        System.arraycopy(identifiers, index + 1, identifiers, index, count - index - 1);
        count--;
        return true;
    }

    /**
     * @param identifier The identifier.
     * @return True when the identifier is in the set.
     */
    public boolean contains(int identifier) {
        return Arrays.binarySearch(identifiers, 0, count, identifier) >= 0;
    }

    /**
     * Removes all identifiers.
     */
    public void clear() {
        count = 0;
    }

    /**
     * @return A new array with the identifiers in ascending order.
     */
    public int[] list() {
        return Arrays.copyOf(identifiers, count);
    }
}
