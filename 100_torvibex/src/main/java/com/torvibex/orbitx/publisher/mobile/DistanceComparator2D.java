/*
 * Orders photos by horizontal distance to a fixed reference coordinate. The reference is converted
 * to a point once, and each comparison transforms both photo positions into the reference CRS
 * before measuring.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;

import java.util.Comparator;

public final class DistanceComparator2D implements Comparator<PhotoObject> {

    private CRSCoordinate referenceCoordinate;
    private OPoint3D referencePoint;

    public DistanceComparator2D(CRSCoordinate referenceCoordinate) {
        this.referenceCoordinate = referenceCoordinate;
        this.referencePoint = OPoint3D.fromCoordinate(referenceCoordinate.getCoordinate(), false);
    }

    /**
     * Only x and y count. The square root is skipped because squaring keeps the order of
     * non-negative distances, so dx 3 and dy 4 give 25.
     */
    private static double squaredDistance2D(OPoint3D p1, OPoint3D p2) {
        double dx = p1.getX() - p2.getX();
        double dy = p1.getY() - p2.getY();
        return (dx * dx + dy * dy);
    }

    @Override
    public final int compare(PhotoObject o1, PhotoObject o2) {
        // The transform runs on every comparison, so sorting many photos repeats it for each pair
        // compared.
        OPoint3D p1 = OPoint3D.fromCoordinate(o1.position.transformTo(this.referenceCoordinate.getCRS()).getCoordinate(), false);
        double d1 = squaredDistance2D(p1, this.referencePoint);

        OPoint3D p2 = OPoint3D.fromCoordinate(o2.position.transformTo(this.referenceCoordinate.getCRS()).getCoordinate(), false);
        double d2 = squaredDistance2D(p2, this.referencePoint);

        // The double difference is reduced to -1, 0 or 1 instead of being cast.
        double res = d1 - d2;
        if (res > 0.0) {
            return 1;
        }
        if (res < 0.0) {
            return -1;
        }
        return 0;
    }

}
