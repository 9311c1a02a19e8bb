package com.torvibex.tool.identifier;

import java.util.Arrays;

/**
 * Set of long identifiers, kept as a sorted array.
 */
public final class LongIdentifierSet {

    /** Sorted identifiers; only the first count entries are used. */
    private long[] identifiers;

    /** Number of identifiers. */
    private int count;

    /**
     * Creates an empty set.
     * @param capacity Expected number of identifiers.
     */
    public LongIdentifierSet(int capacity) {
        this.identifiers = new long[Math.max(1, capacity)];
    }

    /**
     * Adds an identifier.
     * @param identifier The identifier.
     * @return True when it was added, false when it was already in the set.
     */
    public boolean add(long identifier) {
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
     * @return A new array with the identifiers in ascending order.
     */
    public long[] list() {
        return Arrays.copyOf(identifiers, count);
    }
}
