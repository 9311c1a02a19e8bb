/*
 * Converts a segmented path to a nested DataObject and back. The outer object holds one entry per
 * segment. Each entry stores the segment type as a byte at index 0, followed by alternating x and
 * y doubles. The two methods reverse each other for 2D data, so any change to this layout must be
 * made in both. Null input yields null from either method.
 */
package com.torvibex.app.edl.util.dataobject;

import com.torvibex.app.edl.util.DataObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.Segment;
import com.torvibex.orbit.core.spath.SegmentIterator;
import com.torvibex.orbit.core.spath.SegmentUtil;

/**
 * Provide functions for converting between an {@link SPath} and a {@link DataObject}.
 */
public final class Util {

    /**
     * Create a dataobject from an spath
     * @param spath spath
     * @return dataobject
     */
    public static DataObject pathToDataObject(SPath spath) {
        if (spath == null) return null;
        int segmentCount = spath.getSegmentCount();
        DataObject output = new DataObject(segmentCount);
        SegmentIterator iIter = spath.getSegmentIterator();
        for (int ii = 0; ii < segmentCount; ii++) {
            Segment segment = iIter.next();
            // The cast keeps only the low 8 bits of the segment type.
            byte type = (byte)segment.getType();
            int coordCount = segment.getCoordinateCount();
            // One slot holds the type and each coordinate takes two more, so 3 coordinates give 1
            // + 6 = 7 slots.
            DataObject coordinates = new DataObject(1 + (coordCount << 1));
            coordinates.setByte(0, type);
            int index = 1;
            for (int jj = 0; jj < coordCount; jj++) {
                Coordinate coord = segment.getCoordinate(jj);
                coordinates.setDouble(index++, coord.getX());
                coordinates.setDouble(index++, coord.getY());
            }
            output.setDataObject(ii, coordinates);
        }
        return output;
    }
    
    /**
     * Convert a dataobject to a spath
     * @param data dataobject
     * @return spath
     */
    public static SPath dataObjectToPath(DataObject data) {
        if (data == null) return null;

        // The path is rebuilt with a 2D model because only x and y were stored.
        SPath output = new SPath(CoordinateModel.CM_2D);
        int numSegments = data.size();
        for (int ii = 0; ii < numSegments; ii++) {
            DataObject segment = data.getDataObject(ii);
            byte type = segment.getByte(0);
            // Reverses the size formula: 7 slots give (7 - 1) / 2 = 3 coordinates, and a segment
            // holding only its type gives 0.
            int coordCount = (segment.size() - 1) / 2;

            Coordinate[] coordinate = new Coordinate[coordCount];
            int index = 1;
            for (int jj = 0; jj < coordCount; jj++) {
                double x = segment.getDouble(index++);
                double y = segment.getDouble(index++);
                coordinate[jj] = new Coord2dDouble(x,y);
            }
            output.addSegment(SegmentUtil.createSegment(type, coordinate, 0));
        }
        return output;
    }

    // Making the constructor private ensures this pseudo static class can't be
    // instantiated
    private Util() {
    }
}
