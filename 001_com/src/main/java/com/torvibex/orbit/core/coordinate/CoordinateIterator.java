package com.torvibex.orbit.core.coordinate;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the coordinates of a path or object. The coordinates are returned as held, not
 * copied, so changes made through them change the owner.
 */
public final class CoordinateIterator implements Iterator<Coordinate> {
    private final List<? extends Coordinate>[] lists;
    private int list;
    private int index;

    /**
     * Creates an iterator over the given lists, one after the other.
     */
    @SafeVarargs
    public CoordinateIterator(List<? extends Coordinate>... lists) {
        this.lists = lists;
        this.list = 0;
        this.index = 0;
    }

    /**
     * Tells if a coordinate remains.
     */
    @Override
    public boolean hasNext() {
        while (list < lists.length && index >= lists[list].size()) {
            list++;
            index = 0;
        }
        return list < lists.length;
    }

    /**
     * Returns the next coordinate.
     */
    @Override
    public Coordinate next() {
        if (!hasNext()) throw new NoSuchElementException("CoordinateIterator : No more coordinates");
        return lists[list].get(index++);
    }
}
