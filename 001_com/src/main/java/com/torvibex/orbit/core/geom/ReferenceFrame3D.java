package com.torvibex.orbit.core.geom;

/**
 * A local frame given by an origin and three orthonormal axes.
 */
public final class ReferenceFrame3D {
    private final OPoint3D origin;
    private final OPoint3D axisX;
    private final OPoint3D axisY;
    private final OPoint3D axisZ;

    /** Creates a frame; the axes must be orthonormal. */
    public ReferenceFrame3D(OPoint3D origin, OPoint3D axisX, OPoint3D axisY, OPoint3D axisZ) {
        this.origin = origin.asImmutable();
        this.axisX = axisX.asImmutable();
        this.axisY = axisY.asImmutable();
        this.axisZ = axisZ.asImmutable();
    }

    /** Converts a world point into frame coordinates. */
    public OPoint3D globalToLocal(OPoint3D global) {
        OPoint3D d = global.subtract(origin);
        return new OPoint3D(d.dotProduct(axisX), d.dotProduct(axisY), d.dotProduct(axisZ), global.isMutable());
    }

    /** Converts frame coordinates into a world point. */
    public OPoint3D localToGlobal(OPoint3D local) {
        return origin.addScaled(axisX, local.getX()).addScaled(axisY, local.getY()).addScaled(axisZ, local.getZ()).copy(local.isMutable());
    }

    /** Converts a world coordinate into frame coordinates. */
    public com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble globalToLocalCoordinate(com.torvibex.orbit.core.coordinate.Coordinate global) {
        return globalToLocal(OPoint3D.fromCoordinate(global, false)).getCoordinate();
    }
}
