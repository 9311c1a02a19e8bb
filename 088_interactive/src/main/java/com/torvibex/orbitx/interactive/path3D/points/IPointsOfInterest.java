package com.torvibex.orbitx.interactive.path3D.points;

import com.torvibex.orbitx.uif.selection.ObjectList;

import java.io.File;

/**
 * Keeps the points of interest (seed points) that {@link PointsOfInterest} adds and removes.
 */
public interface IPointsOfInterest {

    /** Return true when a data type is open that uses points of interest. */
    boolean hasDataTypeWhenPointsOfInterestUsed();

    /** Return true when the list of points holds points. */
    boolean hasListPointsOfInterest();

    /** The list of points has changed: refresh the views. */
    void refreshPointsOfInterest();

    /**
     * Add the selected points.
     * @return null, or an error message
     */
    String addPointsOfInterest(ObjectList objectList);

    /**
     * Add the points of a dataset file.
     * @return null, or an error message
     */
    String addPointsOfInterest(File file);

    /** Remove all points. */
    void removePointsOfInterest();
}
