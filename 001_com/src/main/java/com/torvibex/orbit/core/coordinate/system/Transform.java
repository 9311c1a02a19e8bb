/*
 * Moves a coordinate from one CRS to another through a shared intermediate position. transformCRS
 * first undoes any axis swap on the source. When the CRSs differ, toGeographic builds a Geo:
 * either longitude, latitude and height in radians from Greenwich on the source datum, or, for a
 * reversed grid method, geocentric WGS 84 directly. fromGeographic then copies that position when
 * the datums match, or otherwise shifts it through geocentric WGS 84 with each CRS's
 * transformation, and projects or converts it into the target. Every Operation is prepared before
 * its method is run, and the target's axis swap is applied last.
 */
package com.torvibex.orbit.core.coordinate.system;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

/**
 * Transforms coordinates between CRSs. A coordinate goes to longitude, latitude and ellipsoidal
 * height on the datum of the source, through WGS 84 to the datum of the target when the datums
 * differ, and then into the target. Heights of a compound CRS go through its vertical model;
 * without one they are taken as ellipsoidal.
 */
public final class Transform {
    private Transform() {
    }

    /**
     * Tells if coordinates can be transformed between two CRSs given by code.
     */
    public static boolean canTransform(String sourceCRS, String targetCRS) {
        // Any runtime failure during lookup or inspection gives false instead of an exception.
        try {
            CRS source = CRSFactory.findCRS(sourceCRS), target = CRSFactory.findCRS(targetCRS);
            if (source == null || target == null) return false;
            // Equal codes count as transformable even for vertical CRSs, matching the plain copy
            // done in transformCRS.
            if (source.getCode() == target.getCode()) return true;
            return hasHorizontal(source) && hasHorizontal(target);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static boolean hasHorizontal(CRS crs) {
        // A swapped CRS is judged by its original, so swapping never changes the answer; the
        // horizontal part must not be vertical, must have a type from 3 to 6 inclusive, and must
        // have an ellipsoid.
        CRS h = original(crs.getHorizontalComponent());
        return !h.isVertical() && h.getType() >= 3 && h.getType() <= 6 && h.getEllipsoid() != null;
    }

    /**
     * Only one level of swapping is unwrapped.
     */
    private static CRS original(CRS crs) {
        return crs instanceof SwappedCRS ? ((SwappedCRS) crs).getOriginal() : crs;
    }

    /**
     * Transforms a coordinate between CRSs given by code; source and target may be the same object.
     *
     * @throws IllegalArgumentException when a CRS cannot be found or the transform fails
     */
    public static void transform(String sourceCRS, Coordinate source, String targetCRS, Coordinate target) {
        CRS s = CRSFactory.findCRS(sourceCRS), t = CRSFactory.findCRS(targetCRS);
        if (s == null) throw new IllegalArgumentException("Transform : Unknown source CRS '" + sourceCRS + "'");
        if (t == null) throw new IllegalArgumentException("Transform : Unknown target CRS '" + targetCRS + "'");
        transformCRS(s, source, t, target);
    }

    /**
     * Transforms a coordinate between CRSs; source and target may be the same object. A target
     * without Z receives X and Y only.
     *
     * @throws IllegalArgumentException when the transform fails
     */
    public static void transformCRS(CRS sourceCRS, Coordinate source, CRS targetCRS, Coordinate target) {
        // Equal codes mean no conversion at all; values are copied unless both coordinates are the
        // same object, so an in-place call is a no-op.
        if (sourceCRS.getCode() == targetCRS.getCode()) {
            if (source != target) copy(source, target);
            return;
        }
        try {
            // Working on a copy lets source and target be the same object, because all three input
            // values are read before anything is written.
            Coord3dDouble c = new Coord3dDouble(source.getX(), source.getY(), source.getZ());
            if (sourceCRS instanceof SwappedCRS) swap(c);
            CRS s = original(sourceCRS), t = original(targetCRS);
            // A CRS and its swapped form share the original's code, so between them only the axis
            // swaps at either end apply, for example latitude/longitude to longitude/latitude.
            if (s.getCode() != t.getCode()) {
                // A vertical-only CRS has no horizontal position to route through a datum.
                if (s.isVertical() || t.isVertical()) {
                    throw new IllegalArgumentException("Transform : Cannot transform between " + sourceCRS + " and " + targetCRS);
                }
                Geo geo = toGeographic(s, c);
                fromGeographic(t, geo, c);
            }
            if (targetCRS instanceof SwappedCRS) swap(c);
            target.setX(c.getX());
            target.setY(c.getY());
            target.setZ(c.getZ());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Transform : Cannot transform " + source + " from " + sourceCRS + " to " + targetCRS + ": " + e.getMessage(), e);
        }
    }

    private static void copy(Coordinate source, Coordinate target) {
        target.setX(source.getX());
        target.setY(source.getY());
        target.setZ(source.getZ());
    }

    private static void swap(Coordinate c) {
        double x = c.getX();
        c.setX(c.getY());
        c.setY(x);
    }

    /** A position on the datum of a CRS: longitude and latitude in radians from Greenwich, ellipsoidal height. */
    private static final class Geo {
        final CRS crs;
        final Datum datum;
        final Coord3dDouble lonLatH;
        /** Set instead when the position is already geocentric WGS 84. */
        final Coord3dDouble wgsGeocentric;

        Geo(CRS crs, Datum datum, Coord3dDouble lonLatH, Coord3dDouble wgsGeocentric) {
            this.crs = crs;
            this.datum = datum;
            this.lonLatH = lonLatH;
            this.wgsGeocentric = wgsGeocentric;
        }
    }

    /**
     * Unit codes 9001, 9201 and 0 leave the value unchanged without a registry lookup; any other
     * code is converted through the Unit found in Registry.
     */
    private static double unitToStandard(int unitCode, double value) {
        return unitCode == 9001 || unitCode == 9201 || unitCode == 0 ? value : Registry.getUnit(unitCode).toStandard(value);
    }

    private static double unitFromStandard(int unitCode, double value) {
        return unitCode == 9001 || unitCode == 9201 || unitCode == 0 ? value : Registry.getUnit(unitCode).fromStandard(value);
    }

    /**
     * A datum without a prime meridian counts as Greenwich, giving 0 radians.
     */
    private static double primeMeridianRad(Datum datum) {
        return datum.getPrimeMeridian() == null ? 0 : Math.toRadians(datum.getPrimeMeridian().getLonFromGreenwichDeg());
    }

    /**
     * Such CRSs skip both projection and datum shift, because their grid method maps projected
     * values straight to geocentric WGS 84 and back.
     */
    private static boolean usesReverseGrid(CRS crs) {
        return crs.isProjectedType() && crs.hasTransformationToWGS() && crs.getTransformationToWGS().getMethod() instanceof ReverseMethod;
    }

    /** Converts a coordinate of a CRS into a position on its datum. */
    private static Geo toGeographic(CRS crs, Coord3dDouble c) throws Exception {
        CRS h = crs.getHorizontalComponent();
        Coord3dDouble p = c.copy();
        // The height is put into the standard unit before the model turns it into an ellipsoidal
        // height; at this point X and Y are still in the source axis units.
        if (crs.isCompound()) {
            CRS v = crs.getVerticalComponent();
            p.setZ(unitToStandard(v.getAxes()[0].getUnitCode(), p.getZ()));
            VerticalModel model = v.getVerticalModel();
            if (model != null) p.setZ(model.fromModelHeight(h, p));
        }
        Axis[] axes = h.getAxes();
        Datum datum = h.getDatum();
        // Projected values are converted to standard units before the grid or the projection sees
        // them.
        if (h.isProjectedType()) {
            p.setX(unitToStandard(axes[0].getUnitCode(), p.getX()));
            p.setY(unitToStandard(axes[1].getUnitCode(), p.getY()));
            Operation op = h.getTransformationToWGS();
            if (usesReverseGrid(h)) {
                // A projection grid used as transformation goes straight to geocentric WGS 84.
                op.prepare();
                Coord3dDouble wgs = new Coord3dDouble();
                op.getMethod().forward(h, p, CRSFactory.findCRSByCode(CRS.WGS84_GEOCENTRIC), wgs);
                return new Geo(h, datum, null, wgs);
            }
            Operation projection = h.getProjection();
            projection.prepare();
            Coord3dDouble geo = new Coord3dDouble();
            // The projection's reverse yields longitude and latitude relative to the datum's prime
            // meridian; adding the meridian makes the longitude count from Greenwich.
            projection.getMethod().reverse(h.getBaseCRS(), geo, h, p);
            geo.setX(geo.getX() + primeMeridianRad(datum));
            return new Geo(h, datum, geo, null);
        }
        if (h.isGeoCentric()) {
            Coord3dDouble geo = new Coord3dDouble();
            h.getEllipsoid().toGeoGraphic(p, geo);
            return new Geo(h, datum, geo, null);
        }
        if (h.getType() == 4 || h.getType() == 5) {
            Coord3dDouble geo = new Coord3dDouble(unitToStandard(axes[0].getUnitCode(), p.getX()), unitToStandard(axes[1].getUnitCode(), p.getY()), p.getZ());
            // Unit code 0 on the first axis means degrees, so the registry conversions above are
            // replaced with toRadians; Z is never converted here.
            if (axes[0].getUnitCode() == 0) {
                geo.setX(Math.toRadians(p.getX()));
                geo.setY(Math.toRadians(p.getY()));
            }
            geo.setX(geo.getX() + primeMeridianRad(datum));
            return new Geo(h, datum, geo, null);
        }
        throw new IllegalArgumentException("Transform : CRS " + crs + " has no horizontal position");
    }

    /** Gets the geocentric WGS 84 position of a datum position. */
    private static Coord3dDouble toWGSGeocentric(Geo geo) throws Exception {
        // A grid position is already geocentric WGS 84 and is returned as the same object.
        if (geo.wgsGeocentric != null) return geo.wgsGeocentric;
        Coord3dDouble xyz = new Coord3dDouble();
        // The position becomes geocentric on its own ellipsoid and is then shifted in place by the
        // forward transformation of its CRS.
        geo.datum.getEllipsoid().toGeoCentric(geo.lonLatH, xyz);
        Operation op = geo.crs.getTransformationToWGS();
        op.prepare();
        op.getMethod().forward(geo.crs, xyz, null, xyz);
        return xyz;
    }

    /**
     * Datums match when they are the same object or share a nonzero code. Datums with code 0 match
     * only when their ellipsoid axis and inverse flattening are exactly equal, their prime
     * meridians differ by less than 1e-15 rad, and their names are equal; a code-0 datum never
     * matches a coded one.
     */
    private static boolean sameDatum(Datum a, Datum b) {
        if (a == b) return true;
        if (a.getCode() != 0 && a.getCode() == b.getCode()) return true;
        Ellipsoid ea = a.getEllipsoid(), eb = b.getEllipsoid();
        return a.getCode() == 0 && b.getCode() == 0 && ea != null && eb != null && ea.getA() == eb.getA() && ea.getInvF() == eb.getInvF()
                && Math.abs(primeMeridianRad(a) - primeMeridianRad(b)) < 1.0e-15 && a.getName().equals(b.getName());
    }

    /** Converts a datum position into a coordinate of a CRS. */
    private static void fromGeographic(CRS crs, Geo geo, Coord3dDouble out) throws Exception {
        CRS h = crs.getHorizontalComponent();
        Datum datum = h.getDatum();
        Axis[] axes = h.getAxes();
        Coord3dDouble p;
        if (usesReverseGrid(h)) {
            Coord3dDouble wgs = toWGSGeocentric(geo);
            Operation op = h.getTransformationToWGS();
            op.prepare();
            p = new Coord3dDouble();
            op.getMethod().reverse(h, p, CRSFactory.findCRSByCode(CRS.WGS84_GEOCENTRIC), wgs);
        } else {
            Coord3dDouble lonLatH;
            // With matching datums the WGS 84 round trip is skipped; copying leaves the Geo
            // untouched.
            if (geo.wgsGeocentric == null && sameDatum(geo.datum, datum)) {
                lonLatH = geo.lonLatH.copy();
            } else {
                Coord3dDouble xyz = toWGSGeocentric(geo);
                Operation op = h.getTransformationToWGS();
                op.prepare();
                // The reverse of the target's transformation shifts geocentric WGS 84 onto the
                // target datum in place.
                op.getMethod().reverse(h, xyz, null, xyz);
                lonLatH = new Coord3dDouble();
                datum.getEllipsoid().toGeoGraphic(xyz, lonLatH);
            }
            if (h.isGeoCentric()) {
                p = new Coord3dDouble();
                h.getEllipsoid().toGeoCentric(lonLatH, p);
            } else {
                // The longitude is made relative to the target prime meridian and wrapped into
                // [-π, π]; for example, 3.5π becomes 3.5π - 4π = -0.5π.
                double lon = lonLatH.getX() - primeMeridianRad(datum);
                lon = Math.IEEEremainder(lon, 2 * Math.PI);
                lonLatH.setX(lon);
                if (h.isProjectedType()) {
                    Operation projection = h.getProjection();
                    projection.prepare();
                    p = new Coord3dDouble();
                    projection.getMethod().forward(h.getBaseCRS(), lonLatH, h, p);
                } else {
                    // Geographic output reuses lonLatH: values become degrees when the first axis
                    // has unit code 0, and otherwise each axis gets its own unit.
                    p = lonLatH;
                    if (axes[0].getUnitCode() == 0) {
                        p.setX(Math.toDegrees(p.getX()));
                        p.setY(Math.toDegrees(p.getY()));
                    } else {
                        p.setX(unitFromStandard(axes[0].getUnitCode(), p.getX()));
                        p.setY(unitFromStandard(axes[1].getUnitCode(), p.getY()));
                    }
                }
            }
        }
        // This applies to grid results too, since both the grid and the projection produce
        // standard units.
        if (h.isProjectedType()) {
            p.setX(unitFromStandard(axes[0].getUnitCode(), p.getX()));
            p.setY(unitFromStandard(axes[1].getUnitCode(), p.getY()));
        }
        // Heights are handled in the reverse order of toGeographic: the model turns the
        // ellipsoidal height into a model height, using X and Y already in target units, and then
        // the vertical axis unit is applied.
        if (crs.isCompound()) {
            CRS v = crs.getVerticalComponent();
            VerticalModel model = v.getVerticalModel();
            if (model != null) p.setZ(model.toModelHeight(h, p));
            p.setZ(unitFromStandard(v.getAxes()[0].getUnitCode(), p.getZ()));
        }
        // Copying at the end lets out be the caller's working coordinate, even though p may be the
        // same object as lonLatH.
        out.setX(p.getX());
        out.setY(p.getY());
        out.setZ(p.getZ());
    }
}
