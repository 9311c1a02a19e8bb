package com.torvibex.orbitx.interactive.path3D.model;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.interactive.path3D.ControlManager;

/**
 * The trajectory of one area (a part of a run), as a line with its CRS.
 */
public final class AreaTrajectoryObject {

    private final String crs;
    private final SpatialLine line;

    /**
     * @param crs CRS of the line
     * @param line trajectory line of the area
     */
    public AreaTrajectoryObject(String crs, SpatialLine line) {
        this.crs = crs;
        this.line = line;
    }

    /** Get the CRS of the line. */
    public String getCRS() {
        return crs;
    }

    /**
     * Get the line in a CRS (a copy; the line itself when the CRS is null or the same).
     * @param targetCRS CRS of the result
     * @return line
     */
    public SpatialLine getLine(String targetCRS) {
        if (targetCRS == null || targetCRS.equals(crs)) {
            return line;
        }
        SPath path = ControlManager.contourTo(line.getPath(), crs, targetCRS);
        return new SpatialLine(path);
    }

    /** Get the centre of the bounds of the line (in the CRS of the line). */
    public OPoint3D getCenterArea() {
        return OPoint3D.fromCoordinate(line.getBounds().getCenter3D(), false);
    }
}
