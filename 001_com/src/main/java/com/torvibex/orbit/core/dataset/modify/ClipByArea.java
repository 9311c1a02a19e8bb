package com.torvibex.orbit.core.dataset.modify;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;

/**
 * A modification keeping the objects that lie in an area or cross it, in X and Y: points with
 * a point inside, lines crossing it, areas or images overlapping it. Objects without geometry
 * are dropped. The area is in the coordinate system of the dataset.
 */
public final class ClipByArea {
    private final SpatialArea area;

    /** @param area the area */
    public ClipByArea(SpatialArea area) {
        if (area == null)
            throw new IllegalArgumentException("ClipByArea : The area is null");
        this.area = area;
    }

    /**
     * @param object the object
     * @return true when the object is kept
     */
    boolean accepts(SpatialInformationObject object) {
        SpatialObject spatial = object.getSpatialObject();
        if (spatial == null || !spatial.hasBoundingBoxOverlap(area.getBounds()))
            return false;
        if (spatial instanceof SpatialLine)
            return ((SpatialLine)spatial).hasObjectOverlap(area);
        if (spatial.getType() == 1) {
            for (Coordinate c : spatial.listCoordinates())
                if (area.getPath().contains(c.getX(), c.getY()))
                    return true;
            return false;
        }
        return spatial.getPath().intersects(area.getPath());
    }
}
