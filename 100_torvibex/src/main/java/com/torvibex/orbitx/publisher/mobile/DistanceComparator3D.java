/*
 * Orders photos by distance to a fixed reference coordinate. The reference is converted once, and
 * on every comparison each photo position is transformed into the reference CRS.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;

import java.util.Comparator;

public final class DistanceComparator3D implements Comparator<PhotoObject> {

    private CRSCoordinate referenceCoordinate;
    private OPoint3D referencePoint;

    public DistanceComparator3D(CRSCoordinate referenceCoordinate) {
        this.referenceCoordinate = referenceCoordinate;
        this.referencePoint = OPoint3D.fromCoordinate(referenceCoordinate.getCoordinate(), false);
    }

    @Override
    public final int compare(PhotoObject o1, PhotoObject o2) {
        OPoint3D p1 = OPoint3D.fromCoordinate(o1.position.transformTo(this.referenceCoordinate.getCRS()).getCoordinate(), false);
        // Distance comes from OPoint3D.getDistance on the transformed point, not from a squared
        // value, and it is recomputed for each pair compared.
        double d1 = p1.getDistance(this.referencePoint);

        OPoint3D p2 = OPoint3D.fromCoordinate(o2.position.transformTo(this.referenceCoordinate.getCRS()).getCoordinate(), false);
        double d2 = p2.getDistance(this.referencePoint);

        // Only the sign of d1 - d2 is returned, and a NaN difference falls through to 0.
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
