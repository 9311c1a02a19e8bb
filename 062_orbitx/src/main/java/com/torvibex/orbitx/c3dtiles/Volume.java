package com.torvibex.orbitx.c3dtiles;

import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * The bounding volume of a tile.
 */
public abstract class Volume {

    /**
     * Get the axis-aligned bounds of the volume.
     * @param transform the transform of the tile coordinates into the tile set CRS
     * @param crs the CRS of the tile coordinates (used by geographic regions)
     * @return the bounds
     */
    public abstract SpatialBounds getSpatialBounds(Transform3D transform, String crs);
}
