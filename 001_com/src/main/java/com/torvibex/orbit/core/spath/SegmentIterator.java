package com.torvibex.orbit.core.spath;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the segments of one or more parts, in order.
 */
public final class SegmentIterator implements Iterator<Segment> {
    private final List<SPart> parts;
    private int part;
    private int index;

    /** Creates an iterator over the segments of parts. */
    SegmentIterator(List<SPart> parts) {
        this.parts = parts;
    }

    @Override
    public boolean hasNext() {
        while (part < parts.size() && index >= parts.get(part).segments().size()) {
            part++;
            index = 0;
        }
        return part < parts.size();
    }

    @Override
    public Segment next() {
        if (!hasNext()) throw new NoSuchElementException("SegmentIterator : No more segments");
        return parts.get(part).segments().get(index++);
    }
}
