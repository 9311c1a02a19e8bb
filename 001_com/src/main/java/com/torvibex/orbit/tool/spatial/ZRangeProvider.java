package com.torvibex.orbit.tool.spatial;

import com.torvibex.orbit.core.geom.Range;

/**
 * Gives the height range of the data of a file around a location. Implemented by the tools of a
 * data format that are loaded by class name, so the callers need no compile-time dependency on
 * that format.
 */
public interface ZRangeProvider {

    /**
     * Get the range of the Z of the data of a file within a square box around a location.
     * @param fileName the data file
     * @param crs the CRS of the location
     * @param x the X of the location
     * @param y the Y of the location
     * @param size the side of the box, in the unit of the CRS
     * @return the range, invalid when the box holds no data
     * @throws Exception when the file cannot be read
     */
    Range getBoxZRangeXYDesktop(String fileName, String crs, double x, double y, double size) throws Exception;
}
