package com.torvibex.orbitx.interactive.path3D.lines;

import com.torvibex.orbitx.uif.selection.ObjectList;

import java.io.File;

/**
 * Keeps the lines of interest that {@link LinesOfInterest} adds and removes.
 */
public interface ILinesOfInterest {

    /** Return true when a data type is open that uses lines of interest. */
    boolean hasDataTypeWhenLinesOfInterestUsed();

    /** Return true when the list of lines holds lines. */
    boolean hasListLinesOfInterest();

    /** The list of lines has changed: refresh the views. */
    void refreshLinesOfInterest();

    /**
     * Add the selected lines.
     * @return null, or an error message
     */
    String addLinesOfInterest(ObjectList objectList);

    /**
     * Add the lines of a dataset file.
     * @return null, or an error message
     */
    String addLinesOfInterest(File file);

    /** Remove all lines. */
    void removeLinesOfInterest();
}
