package com.torvibex.orbit.core.coordinate.transform;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.tool.Strings;

/**
 * A coordinate transform from one CRS to another.
 */
public final class CRSTransform extends CoordinateTransform {
    private final CRS source;
    private final CRS target;

    /**
     * Creates the transform between CRSs given by code.
     *
     * @throws IllegalArgumentException when a CRS cannot be found
     */
    public CRSTransform(String sourceCRS, String targetCRS) {
        this(find(sourceCRS), find(targetCRS));
    }

    private CRSTransform(CRS source, CRS target) {
        if (source == null || target == null) throw new IllegalArgumentException("CRSTransform : Missing CRS");
        this.source = source;
        this.target = target;
    }

    private static CRS find(String code) {
        CRS crs = CRSFactory.findCRS(code);
        if (crs == null) throw new IllegalArgumentException("CRSTransform : Unknown CRS '" + code + "'");
        return crs;
    }

    /** Creates the transform between CRSs. */
    public static CRSTransform create(CRS source, CRS target) {
        return new CRSTransform(source, target);
    }

    /**
     * Returns the transform between CRSs given by code, or null when none is needed (a CRS is null
     * or both are the same).
     */
    public static CRSTransform isNeeded(String sourceCRS, String targetCRS) {
        if (sourceCRS == null || targetCRS == null || Strings.equalsIgnoreCase(Strings.trim(sourceCRS), Strings.trim(targetCRS))) return null;
        return new CRSTransform(sourceCRS, targetCRS);
    }

    /** Same as {@link #isNeeded}: the transform, or null when none is needed. */
    public static CRSTransform createIfNeeded(String sourceCRS, String targetCRS) {
        return isNeeded(sourceCRS, targetCRS);
    }

    /** Returns a coordinate transformed from the target CRS back to the source CRS, as a new 3D coordinate. */
    public Coord3dDouble inverseTransform(Coordinate coordinate) {
        Coord3dDouble result = Coord3dDouble.fromCoordinate(coordinate);
        Transform.transformCRS(target, result, source, result);
        return result;
    }

    /** Gets the code of the source CRS. */
    public String getSourceCRS() {
        return source.getStringCode();
    }

    /** Gets the code of the target CRS. */
    public String getTargetCRS() {
        return target.getStringCode();
    }

    /** Gets the source CRS. */
    public CRS getSource() {
        return source;
    }

    /** Gets the target CRS. */
    public CRS getTarget() {
        return target;
    }

    @Override
    public void transformTo(Coordinate sourceCoordinate, Coordinate targetCoordinate) {
        Transform.transformCRS(source, sourceCoordinate, target, targetCoordinate);
    }

    /** Returns the transformed coordinate as a new 3D coordinate. */
    @Override
    public Coord3dDouble transform(Coordinate coordinate) {
        Coord3dDouble result = Coord3dDouble.fromCoordinate(coordinate);
        transformTo(result, result);
        return result;
    }

    /** Returns the transformed point, with the mutability of the given one. */
    public OPoint3D pointTransform(OPoint3D point) {
        Coord3dDouble c = transform(point.getCoordinate());
        return OPoint3D.fromCoordinate(c, point.isMutable());
    }

    /** Transforms a 3D coordinate between CRSs given by code, into a new one. */
    public static Coord3dDouble transformCoordinate(Coord3dDouble coordinate, String sourceCRS, String targetCRS) {
        Coord3dDouble result = coordinate.copy();
        Transform.transform(sourceCRS, coordinate, targetCRS, result);
        return result;
    }

    /** Transforms a coordinate between CRSs given by code, into a new one of the same class. */
    public static Coordinate transformCoordinate(Coordinate coordinate, String sourceCRS, String targetCRS) {
        Coordinate result = coordinate.copy();
        Transform.transform(sourceCRS, coordinate, targetCRS, result);
        return result;
    }

    /** Transforms a coordinate between CRSs given by code, into another one (which may be the same object). */
    public static void transformCoordinateTo(Coordinate source, Coordinate target, String sourceCRS, String targetCRS) {
        Transform.transform(sourceCRS, source, targetCRS, target);
    }

    /** Transforms a point between CRSs given by code, into a new one with the mutability of the given one. */
    public static OPoint3D transformPoint(OPoint3D point, String sourceCRS, String targetCRS) {
        Coord3dDouble c = point.getCoordinate();
        Transform.transform(sourceCRS, c, targetCRS, c);
        return OPoint3D.fromCoordinate(c, point.isMutable());
    }

    /** Transforms a point between CRSs given by code into a mutable target point (which may be the same object). */
    public static void transformPointTo(OPoint3D source, OPoint3D target, String sourceCRS, String targetCRS) {
        Coord3dDouble c = source.getCoordinate();
        Transform.transform(sourceCRS, c, targetCRS, c);
        target.setCoordinate(c);
    }

    /**
     * Creates the 3D transform that approximates the CRS transform near a location (in the source
     * CRS): exact at the location and linear around it.
     */
    public static Transform3D createTransform3D(String sourceCRS, OPoint3D location, String targetCRS) {
        CRSTransform t = new CRSTransform(sourceCRS, targetCRS);
        OPoint3D origin = t.pointTransform(location);
        // One unit steps in metric CRSs, a hundred-thousandth in geographic ones.
        double step = t.source.isGeoGraphic() ? 1.0e-5 : 1.0;
        OPoint3D[] columns = new OPoint3D[3];
        OPoint3D[] axes = {OPoint3D.UNIT_X, OPoint3D.UNIT_Y, OPoint3D.UNIT_Z};
        for (int i = 0; i < 3; i++) {
            OPoint3D moved = t.pointTransform(location.addScaled(axes[i], step));
            columns[i] = moved.subtract(origin).scale(1.0 / step);
        }
        Transform3D linear = Transform3D.createWithColumns(columns[0], columns[1], columns[2], null);
        OPoint3D shift = OPoint3D.create();
        linear.transform(location, shift);
        return Transform3D.createWithColumns(columns[0], columns[1], columns[2], origin.subtract(shift));
    }

    @Override
    public String toString() {
        return "CRSTransform[" + source.getCode() + "->" + target.getCode() + "]";
    }
}
