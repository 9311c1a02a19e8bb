package com.torvibex.orbitx.interactive.path3D.areas;

import com.torvibex.orbitx.uif.selection.ObjectList;

import java.io.File;

/**
 * Keeps the areas of interest that {@link AreasOfInterest} adds and removes.
 */
public interface IAreasOfInterest {

    /** Return true when a data type is open that uses areas of interest. */
    boolean hasDataTypeWhenAreasOfInterestUsed();

    /** Return true when the list of areas holds areas. */
    boolean hasListAreasOfInterest();

    /** The list of areas has changed: refresh the views. */
    void refreshAreasOfInterest();

    /**
     * Add the selected areas.
     * @return null, or an error message
     */
    String addAreasOfInterest(ObjectList objectList);

    /**
     * Add the areas of a dataset file.
     * @return null, or an error message
     */
    String addAreasOfInterest(File file);

    /** Remove all areas. */
    void removeAreasOfInterest();
}
