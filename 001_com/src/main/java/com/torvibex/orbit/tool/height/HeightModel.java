package com.torvibex.orbit.tool.height;

import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * A model of the ground height, to find where rays meet the ground.
 */
public abstract class HeightModel {
    /**
     * Gets where a ray, given in a CRS, first meets the ground in front of its first point, or null.
     */
    public abstract OPoint3D getRayIntersection(String crs, OLine3D ray) throws Exception;
}
