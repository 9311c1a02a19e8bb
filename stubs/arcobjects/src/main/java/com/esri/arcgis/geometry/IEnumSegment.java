/*
 * Stand-in for ESRI ArcObjects (com.esri.arcgis.*), a host GIS that no registry serves. Not the
 * vendor's code: written from the calls of the geodatabase driver (part 005_com).
 */
package com.esri.arcgis.geometry;

/**
 * Enumerates the segments of a polyline or polygon, part after part.
 */
public interface IEnumSegment {

    /**
     * Moves to the next segment.
     *
     * @param segment receives the segment at index 0, null once all were given
     * @param partIndex receives the part index at index 0
     * @param segmentIndex receives the segment index in its part at index 0
     */
    void next(ISegment[] segment, int[] partIndex, int[] segmentIndex);
}
