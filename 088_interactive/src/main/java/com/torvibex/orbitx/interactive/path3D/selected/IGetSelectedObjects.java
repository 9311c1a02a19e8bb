package com.torvibex.orbitx.interactive.path3D.selected;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;

/**
 * Receives the lines or area that a {@link GetSelectedObjects} takes from the selection.
 */
public interface IGetSelectedObjects {

    /** Return true when new objects may be taken from the selection. */
    boolean canSelectNewObjects(GetSelectedObjects caller);

    /**
     * New lines were taken (all null to clear them).
     * @param caller the component
     * @param lineCrs CRS of the lines
     * @param line the first line
     * @param stop the second line (may be null)
     */
    void setNewLineObjectsGetSelectedObjects(GetSelectedObjects caller, String lineCrs, SpatialLine line, SpatialLine stop);

    /**
     * A new area was taken (both null to clear it).
     * @param caller the component
     * @param areaCrs CRS of the area
     * @param area the area
     */
    void setNewAreaObjectGetSelectedObjects(GetSelectedObjects caller, String areaCrs, SpatialArea area);

    /** The state of the component has changed. */
    void updateStateGetSelectedObjects(GetSelectedObjects caller);
}
