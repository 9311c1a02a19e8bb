/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * A geometry made of parts of one kind, whose segments are enumerated part after part.
 */
abstract class Multipart<P extends PointSequence> extends GeometryBase {
    private final Class<P> partClass;
    private final boolean closed;
    final List<P> parts = new ArrayList<>();

    Multipart(Class<P> partClass, boolean closed) {
        this.partClass = partClass;
        this.closed = closed;
    }

    /**
     * Adds a part.
     *
     * @param part the part, of the kind this geometry holds
     * @param before index (an Integer) to insert before, or null
     * @param after index (an Integer) to insert after, or null; both null appends
     * @throws IllegalArgumentException when the part is of another kind
     */
    public void addGeometry(IGeometry part, Object before, Object after) {
        if (!partClass.isInstance(part)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " takes parts of type "
                    + partClass.getSimpleName() + ", not " + (part == null ? "null" : part.getClass().getSimpleName()));
        }
        P p = partClass.cast(part);
        if (before != null) {
            parts.add(((Number) before).intValue(), p);
        } else if (after != null) {
            parts.add(((Number) after).intValue() + 1, p);
        } else {
            parts.add(p);
        }
    }

    /**
     * Enumerates the segments of every part.
     *
     * @return the enumeration
     */
    public IEnumSegment getEnumSegments() {
        final List<ISegment> segments = new ArrayList<>();
        final List<int[]> indexes = new ArrayList<>();
        for (int i = 0; i < parts.size(); i++) {
            List<ISegment> ps = parts.get(i).segments(closed);
            for (int j = 0; j < ps.size(); j++) {
                segments.add(ps.get(j));
                indexes.add(new int[] {i, j});
            }
        }
        return new IEnumSegment() {
            private int next;

            @Override
            public void next(ISegment[] segment, int[] partIndex, int[] segmentIndex) {
                /* Past the end, hand out null. */
                if (next >= segments.size()) {
                    segment[0] = null;
                    return;
                }
                segment[0] = segments.get(next);
                partIndex[0] = indexes.get(next)[0];
                segmentIndex[0] = indexes.get(next)[1];
                next++;
            }
        };
    }
}
