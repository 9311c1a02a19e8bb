package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;

import java.util.ArrayList;

/**
 * 3D plane.
 */
public final class OPlane3D {
    /**
     * Plane first point.
     */
    private OPoint3D point0;
    /**
     * Plane second point.
     */
    private OPoint3D point1;
    /**
     * Plane third point.
     */
    private OPoint3D point2;

    /**
     * Plane first direction. (first point to second point)
     */
    private OPoint3D direction1;
    /**
     * Plane second direction. (first point to third point)
     */
    private OPoint3D direction2;
    /**
     * Plane normal.
     */
    private OPoint3D normal;

    /**
     * Plane offset. ax+by+cz=o.
     */
    private double offset;

    /**
     * Transformation from world basis to the plane local basis.
     */
    private Transform3D localTransform;
    

    
    
    /** check if the plane is usable or not.
        returns the validity of the plane instead of throwing an exception
    */
    public static boolean isValidPlane(OPoint3D p, OPoint3D p2, OPoint3D p3){
        // Runs the same three tests as the constructor, so a true result means the constructor
        // will not reject these points for equality or collinearity.
        OPoint3D direction1;
        OPoint3D direction2;

        direction1 = p2.subtract(p);
        if (direction1.isZero()) {
            return(false);
        }
        direction2 = p3.subtract(p);
        if (direction2.isZero()) {
            return(false);
        }
        
        OPoint3D normal;
        // Collinear points give a zero cross product, and this check is what rejects them.
        normal = direction1.crossProduct(direction2).normalize();
        if (normal.isZero()) {
            return(false);
        }
        return(true);
    }
    
    
    /**
     * Construct a plane from 3 not collinears 3d points.
     *
     * @param p0 First point.
     * @param p1 Second point.
     * @param p2 Third point.
     */
    public OPlane3D(OPoint3D p0, OPoint3D p1, OPoint3D p2) {
        // Check nulls
        if (p0 == null) {
            throw new IllegalArgumentException("OPlane3D : Plane first point is null");
        }
        if (p1 == null) {
            throw new IllegalArgumentException("OPlane3D : Plane second point is null");
        }
        if (p2 == null) {
            throw new IllegalArgumentException("OPlane3D : Plane third point is null");
        }

        // Affect points
        point0 = p0.asImmutable();
        // All derived fields below are computed from these stored points, not from the arguments,
        // so they must be assigned first.
        point1 = p1.asImmutable();
        point2 = p2.asImmutable();

        // The directions are not normalized, so local u and v count whole direction lengths. u=1
        // means one full step from point0 to point1.
        direction1 = point1.subtract(point0);
        direction2 = point2.subtract(point0);

        // Check points equalities and collinearity
        if (direction1.isZero()) {
            throw new IllegalArgumentException("OPlane3D : First and second point are equal " + p0 + ", " + p1);
        }
        if (direction2.isZero()) {
            throw new IllegalArgumentException("OPlane3D : First and third point are equal " + p0 + ", " + p2);
        }

        // Compute normal and offset
        normal = direction1.crossProduct(direction2).normalize();

        // Check collinearity
        if (normal.isZero()) {
            throw new IllegalArgumentException("OPlane3D : The three points are collinear " + p0 + ", " + p1 + ", " + p2);
        }

        // Normal x firstPoint    imply in plane expression that offset = normal x firstPoint
        offset = point0.dotProduct(normal);

        // Compute transformation from world basis to local basis
        localTransform = Transform3D.createWithColumns(direction1, direction2, normal, null).createInverse();
    }
    /**
     * Construct a plane from 3 not collinears points folded to 3d. (Z to 0)
     *
     * @param c0 first point.
     * @param c1 second point.
     * @param c2 third point.
     * @return plane.
     */
    public static OPlane3D fromCoordinates(Coordinate c0, Coordinate c1, Coordinate c2) {
        // Goes through the main constructor, so equal or collinear coordinates throw
        // IllegalArgumentException.
        return new OPlane3D(OPoint3D.fromCoordinate(c0, false), OPoint3D.fromCoordinate(c1, false), OPoint3D.fromCoordinate(c2, false));
    }

    /**
     * Gets the first point of the plane.
     *
     * @return First point.
     */
    public final OPoint3D getPoint0() {
        return point0;
    }
    /**
     * Gets the second point of the plane.
     *
     * @return Second point.
     */
    public final OPoint3D getPoint1() {
        return point1;
    }
    /**
     * Gets the third point of the plane.
     *
     * @return Third point.
     */
    public final OPoint3D getPoint2() {
        return point2;
    }

    /**
     * Gets the first plane direction. (first point to second point)
     *
     * @return First plane direction.
     */
    public final OPoint3D getDirection1() {
        return direction1;
    }
    /**
     * Gets the second plane direction. (first point to third point)
     *
     * @return Second plane direction.
     */
    public final OPoint3D getDirection2() {
        return direction2;
    }

    /**
     * Gets the plane normal.
     *
     * @return Plane normal.
     */
    public final OPoint3D getNormal() {
        return normal;
    }

    /**
     * Gets the plane offset.
     *
     * @return Plane offset.
     */
    public final double getD() {
        // The o in normal·p = o. getValue and getZ rely on it being computed from the unit normal.
        return offset;
    }

    /**
     * Compute local coordinates of a point in the plane defined by (axisX, axisY).
     *
     * @param worldPoint , point in the world.
     * @param localPoint , projection in the local plane system.
     */
    public final void globalToLocal2(OPoint3D worldPoint, OPoint3D localPoint) {
        // Exactly the same code of worldToUV
        worldToUV(worldPoint, localPoint);
    }
    /**
     * Compute local coordinates of a point in the plane defined by (axisX, axisY).
     *
     * @param worldPoint , point in the world.
     * @return projection in the local plane system.
     */
    public final OPoint3D globalToLocal(OPoint3D worldPoint) {
        OPoint3D ret = OPoint3D.create();
        globalToLocal2(worldPoint, ret);
        return ret;
    }
    /**
     * Compute local coordinates of a point in the plane defined by (axisX, axisY).
     *
     * @param worldPoint , point in the world.
     * @return projection in the local plane system.
     */
    public final Coord3dDouble globalToLocalCoordinate(Coord3dDouble worldPoint) {
        OPoint3D pi = OPoint3D.create();
        globalToLocal2(OPoint3D.fromCoordinate(worldPoint, false), pi);
        return pi.getCoordinate();
    }


    /**
     * Compute world coordinates of a point in the plane defined by (axisX, axisY, normal).
     *
     * @param localPoint , point in the local plane system.
     * @param worldPoint , point in the world.
     */
    public final void localToGlobal2(OPoint3D localPoint, OPoint3D worldPoint) {
        // Exactly the same code of uvToWorld
        uvToWorld(localPoint, worldPoint);
    }
    /**
     * Compute world coordinates of a point in the plane defined by (axisX, axisY, normal).
     *
     * @param localPoint , point in the local plane system.
     * @return projection in the world system.
     */
    public final OPoint3D localToGlobal(OPoint3D localPoint) {
        OPoint3D ret = OPoint3D.create();
        localToGlobal2(localPoint, ret);
        return ret;
    }
    /**
     * Compute world coordinates of a point in the plane defined by (axisX, axisY, normal).
     *
     * @param localPoint , point in the local plane system.
     * @return projection in the world system.
     */
    public final Coord3dDouble localToGlobalCoordinate(Coord3dDouble localPoint) {
        OPoint3D pi = OPoint3D.create();
        localToGlobal2(OPoint3D.fromCoordinate(localPoint, false), pi);
        return pi.getCoordinate();
    }

    /**
     * Gets point position relative to the plane.
     *
     * @param x X point coordinate.
     * @param y Y point coordinate.
     * @param z Z point coordinate.
     * @return Negative value for point below the plane, 0 in the plane, positive value above.
     */
    public final double getValueXYZ(double x, double y, double z) {
        // Great and fast solution is in the plane and normal equations.
        // -> dot(point,normal)-offset=0
        // I plane equation : dot(x,y,z)-offset = 0
        return normal.getX() * (x) + normal.getY() * (y) + normal.getZ() * (z) - offset;
    }
    /**
     * Gets point position relative to the plane.
     *
     * @param point Point.
     * @return Negative value for point below the plane, 0 in the plane, positive value above.
     */
    public final double getValue(OPoint3D point) {
        // Great and fast solution is in the plane and normal equations.
        // -> dot(point,normal)-offset=0
        // I plane equation : dot(x,y,z)-offset = 0
        return normal.getX() * (point.getX()) + normal.getY() * (point.getY()) + normal.getZ() * (point.getZ()) - offset;
    }

    /**
     * Gets plane projection vector X.
     *
     * @param vector plane projection vector X.
     */
    public final void getProjectionVectorX(OPoint3D vector) {
        // Each row of the inverse, dotted with (p - point0), yields one local coordinate, as
        // getProjectionTo does.
        vector.setXYZ(localTransform.getElement(0, 0), localTransform.getElement(0, 1), localTransform.getElement(0, 2));
    }
    /**
     * Gets plane projection vector Y.
     *
     * @param vector plane projection vector Y.
     */
    public final void getProjectionVectorY(OPoint3D vector) {
        vector.setXYZ(localTransform.getElement(1, 0), localTransform.getElement(1, 1), localTransform.getElement(1, 2));
    }
    /**
     * Gets plane projection vector Z.
     *
     * @param vector plane projection vector Z.
     */
    public final void getProjectionVectorZ(OPoint3D vector) {
        vector.setXYZ(localTransform.getElement(2, 0), localTransform.getElement(2, 1), localTransform.getElement(2, 2));
    }

    /**
     * Gets the orthogonal projection of a not in plane point to 3D plane basis u,v,w coordinates.
     *
     * @param worldPoint,       point to project.
     * @param reusableVector3D, result point.
     */
    public final void getProjectionTo(OPoint3D worldPoint, OPoint3D reusableVector3D) {
        // The transform holds no translation, so point0 is subtracted first to make it the local
        // origin.
        double w0x = worldPoint.getX() - point0.getX();
        double w0y = worldPoint.getY() - point0.getY();
        double w0z = worldPoint.getZ() - point0.getZ();

        reusableVector3D.setX(localTransform.getElement(0, 0) * w0x + localTransform.getElement(0, 1) * w0y + localTransform.getElement(0, 2) * w0z);
        reusableVector3D.setY(localTransform.getElement(1, 0) * w0x + localTransform.getElement(1, 1) * w0y + localTransform.getElement(1, 2) * w0z);
        // The normal is unit length and perpendicular to both directions, so the third row equals
        // the normal. That makes w equal to getValue(worldPoint), the signed distance from the
        // plane.
        reusableVector3D.setZ(localTransform.getElement(2, 0) * w0x + localTransform.getElement(2, 1) * w0y + localTransform.getElement(2, 2) * w0z);
    }

    /**
     * Gets the orthogonal projection of a not in plane point to 3D plane basis u,v,w coordinates.
     *
     * @param x                 Point x.
     * @param y                 Point y.
     * @param z                 Point z.
     * @param reusableVector3D, result point u,v,w.
     */
    public final void getProjectionXYZ(double x, double y, double z, double[] reusableVector3D) {
        // The array must hold at least 3 elements, or an ArrayIndexOutOfBoundsException is thrown
        // part way through.
        double w0x = x - point0.getX();
        double w0y = y - point0.getY();
        double w0z = z - point0.getZ();
        reusableVector3D[0] = localTransform.getElement(0, 0) * w0x + localTransform.getElement(0, 1) * w0y + localTransform.getElement(0, 2) * w0z;
        reusableVector3D[1] = localTransform.getElement(1, 0) * w0x + localTransform.getElement(1, 1) * w0y + localTransform.getElement(1, 2) * w0z;
        reusableVector3D[2] = localTransform.getElement(2, 0) * w0x + localTransform.getElement(2, 1) * w0y + localTransform.getElement(2, 2) * w0z;
    }
    /**
     * Gets the orthogonal projection of a not in plane point to 2D plane basis u,v coordinates.
     *
     * @param x                 Point x.
     * @param y                 Point y.
     * @param z                 Point z.
     * @param reusableVector2D, result point 2D u,v.
     */
    public final void getProjectionXY(double x, double y, double z, double[] reusableVector2D) {
        // Only u and v are written, so the array needs at least 2 elements and the normal
        // component is never computed.
        double w0x = x - point0.getX();
        double w0y = y - point0.getY();
        double w0z = z - point0.getZ();
        reusableVector2D[0] = localTransform.getElement(0, 0) * w0x + localTransform.getElement(0, 1) * w0y + localTransform.getElement(0, 2) * w0z;
        reusableVector2D[1] = localTransform.getElement(1, 0) * w0x + localTransform.getElement(1, 1) * w0y + localTransform.getElement(1, 2) * w0z;
    }
    /**
     * Gets the orthogonal projection of a not in plane point (x,y,z) in world to same point in plane.
     *
     * @param worldPoint, point to project.
     */
    public final OPoint3D getProjection(OPoint3D worldPoint) {
        double w0x = worldPoint.getX() - point0.getX();
        double w0y = worldPoint.getY() - point0.getY();
        double w0z = worldPoint.getZ() - point0.getZ();
        double u = localTransform.getElement(0, 0) * w0x + localTransform.getElement(0, 1) * w0y + localTransform.getElement(0, 2) * w0z;
        double v = localTransform.getElement(1, 0) * w0x + localTransform.getElement(1, 1) * w0y + localTransform.getElement(1, 2) * w0z;
        // Dropping w and rebuilding from u and v with the unscaled directions gives the foot of
        // the perpendicular in world coordinates.
        double x = point0.getX() + u * direction1.getX() + v * direction2.getX();
        double y = point0.getY() + u * direction1.getY() + v * direction2.getY();
        double z = point0.getZ() + u * direction1.getZ() + v * direction2.getZ();
        return new OPoint3D(x, y, z, false);
    }

    /**
     * Compute world coordinates of a point in the plane defined by (axisX, axisY, normal).
     *
     * @param u,                ,1th axis coordinate.
     * @param v,                ,2th axis coordinate.
     * @param w,                ,normal axis coordinate.
     * @param reusableVector3D, result point.
     */
    public final void getPlanePointTo(double u, double v, double w, OPoint3D reusableVector3D) {
        // This is the inverse of getProjectionTo. w scales the unit normal, so it is a world
        // distance off the plane, while u and v scale the unscaled directions.
        reusableVector3D.setX(point0.getX() + u * direction1.getX() + v * direction2.getX() + w * normal.getX());
        reusableVector3D.setY(point0.getY() + u * direction1.getY() + v * direction2.getY() + w * normal.getY());
        reusableVector3D.setZ(point0.getZ() + u * direction1.getZ() + v * direction2.getZ() + w * normal.getZ());
    }
    /**
     * Compute world coordinates of a point in the plane defined by (axisX, axisY, normal).
     *
     * @param u, ,1th axis coordinate.
     * @param v, ,2th axis coordinate.
     * @param w, ,normal axis coordinate.
     * @return point.
     */
    public final OPoint3D getPlanePoint(double u, double v, double w) {
        OPoint3D p = OPoint3D.create();
        getPlanePointTo(u, v, w, p);
        return p;
    }

    /**
     * Compute local coordinates of a point in the plane defined by (axisX, axisY).
     *
     * @param worldPoint, point in the world.
     * @param uvPoint,    result point in the local plane system.
     */
    public final void worldToUV(OPoint3D worldPoint, OPoint3D uvPoint) {
        getProjectionTo(worldPoint, uvPoint);
    }

    /**
     * Compute world coordinates of a point in the plane defined by (axisX, axisY, normal).
     *
     * @param uvPoint,    point in the local plane system.
     * @param worldPoint, result point in the world.
     */
    public final void uvToWorld(OPoint3D uvPoint, OPoint3D worldPoint) {
        getPlanePointTo(uvPoint.getX(), uvPoint.getY(), uvPoint.getZ(), worldPoint);
    }

    /**
     * Gets the minimal distance between point and it's orthogonal projection in the plane.
     *
     * @param pi, point.
     * @return Distance.
     */
    public final double getDistance(OPoint3D pi) {
        // Never negative, unlike getValue, which is signed by side.
        OPoint3D projectedPoint = getProjection(pi);
        return projectedPoint.getDistance(pi);
    }

    /**
     * Get distance to the plane.
     *
     * @param listPoint3D List of points.
     * @return Average distance to the plane.
     */
    public final double getListAverageDistance(ArrayList<OPoint3D> listPoint3D) {
        // An empty list returns 0 instead of dividing 0 by 0 into NaN. A null list throws
        // NullPointerException.
        if (listPoint3D.size() == 0) {
            return 0;
        } else {
            double sum = 0;
            for (OPoint3D aListPoint3D : listPoint3D) {
                sum += getDistance(aListPoint3D);
            }
            return sum / listPoint3D.size();
        }
    }

    /**
     * Get distance to the plane.
     *
     * @param listPoint3D List of points.
     * @return Average distance to the plane.
     */
    public final double getArrayAverageDistance(OPoint3D[] listPoint3D) {
        // An empty array returns 0 instead of dividing 0 by 0 into NaN.
        if (listPoint3D.length == 0) {
            return 0;
        } else {
            double sum = 0;
            for (OPoint3D aListPoint3D : listPoint3D) {
                sum += getDistance(aListPoint3D);
            }
            return sum / listPoint3D.length;
        }
    }

    /**
     * Returns the z of the given plane for a given x and y.
     *
     * @param x x-value in the given plane.
     * @param y y-value in the given plane.
     * @return The z-value of the given plane where it intersects
     * with a theoretical line in a z-orientation.
     */
    public final double getZ(double x, double y) {
        double a = normal.getX();
        double b = normal.getY();
        double c = normal.getZ();

        // Solves ax+by+cz=offset for z. For normal (0,0,1) and offset 3, z is 3 for any x and y. A
        // vertical plane has c=0, which yields an infinite or NaN result rather than an exception.
        return -(a * x + b * y - offset) / c;
    }

    /**
     * Gets line intersection parameter with the plane.
     *
     * @param line , Line.
     * @return 1D Intersection parameter or NaN if no intersection.
     */
    public final double getLineIntersectionParameter(OLine3D line) {
        double x0 = line.getPoint0().getX();
        double y0 = line.getPoint0().getY();
        double z0 = line.getPoint0().getZ();

        double x1 = line.getPoint1().getX();
        double y1 = line.getPoint1().getY();
        double z1 = line.getPoint1().getZ();

        double aS = normal.getX();
        double bS = normal.getY();
        double cS = normal.getZ();

        // Line
        // -> ax=x0+a*(x1-x0)
        // -> by=y0+b*(y1-y0)
        // -> cz=z0+c*(z1-z0)
        // Plane
        // dx+ey+fz-h=0
        // Solution
        // s=(h-dx0-ey0-fz0)/(d(x1-x0)+e(y1-y0)+f(z1-z0))
        double s = offset - aS * x0 - bS * y0 - cS * z0;
        // s runs along point0 + s*(point1 - point0), so s=0 at point0 and s=1 at point1. div is
        // normal·direction. Near zero means the line is parallel to the plane, whether off it or
        // lying in it, and both cases return NaN.
        double div = aS * (x1 - x0) + bS * (y1 - y0) + cS * (z1 - z0);
        if (OLine3D.isNearZero(div)) {
            return Double.NaN; // No defined size s
        }
        // s is not clamped, so hits beyond either endpoint are returned too.
        return s / div;
    }

    /**
     * Gets point in this plane intersection with a 3D line.
     *
     * @param line, Line.
     * @return Intersection of null if no intersections.
     */
    public final OPoint3D getLineIntersection(OLine3D line) {
        double s = getLineIntersectionParameter(line);
        // A parallel line, including one lying in the plane, yields null.
        if (Double.isNaN(s)) {
            return null; // No parameter
        } else {
            return line.getPoint(s);
        }
    }

    /**
     * Gets line intersection between two planes.
     *
     * @param other, Another plane.
     * @return Line if intersection or null if the plane are equal, parallel or no intersection.
     */
    public final OLine3D getPlaneIntersection(OPlane3D other) {
        double angleNormals = OPoint3D.getAngle(other.getNormal(), getNormal());
        // Normals within 0.001 radians of each other count as parallel. The cross-product test
        // below catches only an exactly zero result.
        if (angleNormals < 0.001) return null; // Planes are close to parallel  (0 means parallel)

        // The intersection line lies in both planes, so it is perpendicular to both normals. This
        // vector is left unnormalized.
        OPoint3D intersectionDirection = other.getNormal().crossProduct(getNormal());
        if (intersectionDirection.isZero()) return null; // Planes are parallel

        // Select the side most perpendicular to the intersection direction.
        //
        // side0 = point0 -> point1
        // side1 = point0 -> point2
        // side2 = point1 -> point2
        OLine3D side0 = new OLine3D(getPoint0(), getPoint1(), false);
        OLine3D side1 = new OLine3D(getPoint0(), getPoint2(), false);
        OLine3D side2 = new OLine3D(getPoint1(), getPoint2(), false);

        OPoint3D peu;
        OLine3D sideWithBiggestIntersection;

        double testAngle0;
        double testAngle1;
        double testAngle2;

        // Distance of each angle from 90 degrees
        double angle1 = OPoint3D.getAngle(intersectionDirection, side0.getDirection());
        testAngle0 = Math.abs(angle1 - Math.PI / 2);

        double angle2 = OPoint3D.getAngle(intersectionDirection, side1.getDirection());
        testAngle1 = Math.abs(angle2 - Math.PI / 2);

        double angle3 = OPoint3D.getAngle(intersectionDirection, side2.getDirection());
        testAngle2 = Math.abs(angle3 - Math.PI / 2);

        // Ties favor side0, then side1.
        if (testAngle0 <= testAngle1 && testAngle0 <= testAngle2) {
            sideWithBiggestIntersection = side0;
        } else if (testAngle1 <= testAngle2) {
            sideWithBiggestIntersection = side1;
        } else {
            sideWithBiggestIntersection = side2;
        }

        // The side is treated as an unbounded line, so the hit may lie outside the triangle but is
        // still on both planes.
        peu = other.getLineIntersection(sideWithBiggestIntersection);
        if (peu == null) {
            return null; // No intersection
        }
        return new OLine3D(peu, peu.add(intersectionDirection), false);
    }

    /**
     * Gets an orthonormal version of the plane.
     *
     * @return Orthonormal plane.
     */
    public final OPlane3D makeOrthoNormal() {
        OPoint3D P1 = getDirection1().normalize();
        OPoint3D P2 = getNormal().crossProduct(P1);
        OPoint3D p0 = getPoint0();
        return new OPlane3D(p0, P1.add(p0), P2.add(p0));
    }

    /**
     * Gets a plane respecting standard repere (m3). (x axis point to the right, y axis point to top, z axis point to camera)
     *
     * @return Plane respecting m3 standard.
     */
    public final OPlane3D normalizeAxes() {
        OPlane3D adjustPlane;
        OLine3D boundLine;
        OPoint3D startPoint;
        OPoint3D direct1;
        OPoint3D direct2;
        OPlane3D ret;

        OPoint3D axis1;
        OPoint3D axis2;
        // Angle between normal and z axis in degrees
        double angleWithAxisZ = (OPoint3D.getAngle(getNormal(), OPoint3D.UNIT_Z) / Math.PI) * 180;

        //if normal parallel to Z axis
        boolean parallel = (angleWithAxisZ < 10 || angleWithAxisZ > 170);
        // Within 10 degrees of Z, this plane is nearly horizontal, and its intersection with a
        // horizontal plane would be ill-conditioned. A vertical plane through point0 spanned by X
        // and Z is used instead, and it meets this plane along a direction close to X.
        if (parallel) {
            adjustPlane = new OPlane3D(getPoint0(), getPoint0().add(OPoint3D.UNIT_X), getPoint0().add(OPoint3D.UNIT_Z));
            boundLine = adjustPlane.getPlaneIntersection(this);
            direct1 = boundLine.getDirection().setLength(1);
            // Flipped so the first axis has non-negative x and points right. An x of exactly 0 is
            // left unflipped.
            if (direct1.getX() < 0) {
                direct1 = direct1.scale(-1);
            }
            startPoint = getPoint0();
            // With direct1 a unit vector in the plane, normal × direct1 is a unit in-plane vector.
            // The new plane's normal, direct1 × direct2, then equals this normal.
            direct2 = getNormal().crossProduct(direct1).setLength(1);
            ret = new OPlane3D(startPoint, startPoint.add(direct1), startPoint.add(direct2));

            return ret;
        }

        // Outside the 10 degree band, the angle to a horizontal plane stays far above the 0.001
        // radian parallel threshold of getPlaneIntersection. The shared line is the horizontal
        // direction within this plane.
        adjustPlane = OPlane3D.create(this.getPoint0(), OPoint3D.UNIT_Z);

        boundLine = adjustPlane.getPlaneIntersection(this);
        axis1 = boundLine.getDirection().setLength(1);
        if (axis1.getX() < 0) {
            axis1 = axis1.scale(-1);
        }
        startPoint = getPoint0();
        // The same construction as direct2, so the returned plane keeps this normal and
        // orientation.
        axis2 = getNormal().crossProduct(axis1).setLength(1);
        ret = new OPlane3D(startPoint, startPoint.add(axis1), startPoint.add(axis2));
        return ret;

    }

    // plane coordinates are (x,y)
    // plane normal is    (0,0,1)
    public final OPlane3D to2D() {
        // Drops z. The constructor throws IllegalArgumentException when the xy footprints coincide
        // or are collinear, as for a vertical plane.
        OPoint3D _p0 = new OPoint3D(point0.getX(), point0.getY(), 0, false);
        OPoint3D _p1 = new OPoint3D(point1.getX(), point1.getY(), 0, false);
        OPoint3D _p2 = new OPoint3D(point2.getX(), point2.getY(), 0, false);
        return new OPlane3D(_p0, _p1, _p2);
    }

    /**
     * Create a plane from a point and it's normal (not 0 vector)
     */
    public static OPlane3D create(OPoint3D point, OPoint3D normal) {
        OPoint3D unitNormal = normal.setLength(1);
        // Any fixed vector works here. Removing its component along the normal leaves a vector
        // lying in the plane.
        OPoint3D start = new OPoint3D(100, 100, 100, false);

        // we calculate a vector on the plane who define 2 corners (2 points) for the base ortho normale
        // perpendicu = start minus its projection on the normal
        OPoint3D pinA = unitNormal.scale(unitNormal.dotProduct(start));
        OPoint3D pinB = start.subtract(pinA);
        OPoint3D perpendicu = pinB.setLength(1);
        // Both vectors are unit and perpendicular to the normal, so perpendicu × direct2 equals
        // unitNormal and the given normal's orientation is kept.
        OPoint3D direct2 = unitNormal.crossProduct(perpendicu);

        OPoint3D startPoint = point;
        // The points are placed one unit apart, so local u and v of the result are in world units.
        return new OPlane3D(startPoint, startPoint.add(perpendicu),//plane start point, base vector1 (length 1)
                startPoint.add(direct2));//base vector2 (length 1)
    }

    public static OPlane3D createHorizontal(OPoint3D position) {
        return OPlane3D.create(position, OPoint3D.UNIT_Z);
    }

    public static OPlane3D createVertical(OPoint3D positionOnGround, OPoint3D DirectionalFace) {
        // DirectionalFace is used as an absolute point, not as an offset from positionOnGround.
        // The constructor throws if that point lies on the vertical line through positionOnGround.
        return new OPlane3D(positionOnGround, positionOnGround.add(
                OPoint3D.UNIT_Z),
                DirectionalFace);
    }

    /**
     * Returns null instead of throwing for null, equal or collinear points, so callers must test
     * the result.
     */
    public static OPlane3D check(OPoint3D p0, OPoint3D p1, OPoint3D p2) {
        if (p0 == null) {
            return null;
        }
        if (p1 == null) {
            return null;
        }
        if (p2 == null) {
            return null;
        }
        if (p1.isEqual(p0)) {
            return null; // Points equals p0=p1, direction vector is zero
        }
        if (p2.isEqual(p0)) {
            return null; // Points equals p0=p2, normal vector is zero
        }
        if (p2.isEqual(p1)) {
            // p1 equal to p2 makes the three points collinear.
            return null; // Points equals p1=p2, normal vector is zero
        }

        OPoint3D collinear;
        // Compute normal
        collinear = p1.subtract(p0).crossProduct(p2.subtract(p0));

        // Check collinearity
        if (collinear.isZero()) {
            return null;
        }
        return new OPlane3D(p0, p1, p2);
    }

    @Override
    public final String toString() {
        return "[OPlane3D:p0=" + point0 + ",p1=" + point1 + ",p2=" + point2 + "]";
    }
}
