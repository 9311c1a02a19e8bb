package com.torvibex.orbitx.interactive.path3D.areas;

import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;

/**
 * One area of interest of a grid, with the value of its "Id" attribute.
 */
public final class AreaGrid {

    /** Value of the "Id" attribute (null or empty when the area has none). */
    private final String id;
    private final CRSSpatialObject crsSpatialObject;

    /**
     * @param id value of the "Id" attribute (may be null)
     * @param crsSpatialObject the area with its CRS
     */
    public AreaGrid(String id, CRSSpatialObject crsSpatialObject) {
        this.id = id;
        this.crsSpatialObject = crsSpatialObject;
    }

    /** Get the area with its CRS. */
    public CRSSpatialObject getCRSSpatialObject() {
        return crsSpatialObject;
    }

    /**
     * Get the name of the run of this area: the target name followed by "_" and the id, or the
     * target name alone when the area has no id.
     * @param targetName target name (null gives null)
     * @return run name
     */
    public String getRunName(String targetName) {
        if (targetName == null) {
            return null;
        }
        if (id == null || id.trim().isEmpty()) {
            return targetName;
        }
        return targetName + "_" + id.trim();
    }
}
