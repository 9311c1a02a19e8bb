package com.torvibex.app.torvibex.tool.buffer;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;

import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

/**
 * Builds the buffer of a spatial object in X and Y: the area within a distance of its points,
 * lines or areas (the inside of an area included). Ends of lines and corners are rounded.
 */
public final class Creator {

    private Creator() {
    }

    /**
     * Create the buffer of an object.
     *
     * @param coordinateModel the coordinate model of the buffer path
     * @param spatialObject the object
     * @param distance the buffer distance; a negative distance shrinks areas
     * @return the buffer as a closed path, or null when the object gives no area (no geometry,
     *         a zero distance, a line or point with a negative distance, or an area that shrinks
     *         away)
     */
    public static SPath create(CoordinateModel coordinateModel, SpatialObject spatialObject, double distance) {
        if (spatialObject == null || distance == 0 || Double.isNaN(distance)) {
            return null;
        }
        boolean isArea = spatialObject instanceof SpatialArea;
        if (distance < 0 && !isArea) {
            return null;
        }
        Area buffer = new Area();
        if (spatialObject instanceof SpatialPoint) {
            /* A disc around each point. */
            for (Coordinate c : spatialObject.listCoordinates()) {
                buffer.add(new Area(new Ellipse2D.Double(c.getX() - distance, c.getY() - distance, 2 * distance, 2 * distance)));
            }
        }
        else {
            SPath path = spatialObject.getPath();
            if (path == null || path.isEmpty()) {
                return null;
            }
            /* The band around the outline, with the inside of areas. */
            Area band = new Area(new BasicStroke((float) (2 * Math.abs(distance)), BasicStroke.CAP_ROUND,
                    BasicStroke.JOIN_ROUND).createStrokedShape(path));
            if (isArea) {
                buffer.add(new Area(path));
                if (distance > 0) {
                    buffer.add(band);
                }
                else {
                    buffer.subtract(band);
                }
            }
            else {
                buffer.add(band);
            }
        }
        if (buffer.isEmpty()) {
            return null;
        }
        return new SPath(coordinateModel, buffer);
    }
}
