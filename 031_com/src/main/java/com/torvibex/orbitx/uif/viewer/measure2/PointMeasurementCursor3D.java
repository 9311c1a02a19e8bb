package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;

/**
 * Point measured with the 3D cursor of one viewer: its position is the snap coordinate, or else
 * the world position picked by the cursor. It carries no intersection error.
 */
public class PointMeasurementCursor3D extends PointMeasurement {

    @Override
    public boolean getPosition(String crs, OPoint3D position, OPoint3D precision) {
        // The first viewer-measurement that resolved to a position is used.
        for (int i = 0; i < size(); i++) {
            ViewerMeasurement measurement = get(i);
            CRSCoordinate coordinate = measurement.getSnapCoordinate();
            if (coordinate == null) {
                coordinate = measurement.getWorldCoordinate();
            }
            if (coordinate == null) {
                continue;
            }
            position.setCoordinate(coordinate.transformTo(crs).getCoordinate());
            precision.setXYZ(0, 0, 0);
            return true;
        }
        return false;
    }
}
