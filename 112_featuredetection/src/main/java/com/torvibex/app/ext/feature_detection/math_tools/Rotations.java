package com.torvibex.app.ext.feature_detection.math_tools;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rotations turn points counter-clockwise about the Z axis through the origin, with the angle in
 * radians. Z is kept unchanged and inputs are never modified. For example, (1, 0) rotated by π/2
 * gives (0, 1) up to rounding, since cos(π/2) is about 6e-17.
 */
public class Rotations {


    // ------------------------------- CLOUDPOINTS -------------------------------

    /**
     * Returns a list of CloudPoints rotated by an angle
     *
     * @param cloudPointList List of CloudPoints to be rotated
     * @param angle          Angle of rotation
     * @return List<CloudPoint>
     */
    public static List<CloudPoint> rotate(List<CloudPoint> cloudPointList, double angle) {
        List<CloudPoint> rlist = new ArrayList<>();
        for (CloudPoint p : cloudPointList) {
            // Only X, Y, Z and intensity are carried to the new point.
            CloudPoint cp = new CloudPoint();
            cp.setZ(p.getZ());
            cp.setX(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle));
            cp.setY(p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle));
            cp.setIntensity(p.getIntensity());
            rlist.add(cp);
        }
        return rlist;
    }

    /**
     * Returns a list of CloudPoints rotated back by an angle
     *
     * @param cloudPointList List of CloudPoints to be rotated back
     * @param angle          Angle of rotation
     * @return List<CloudPoint>
     */
    public static List<CloudPoint> rotateBack(List<CloudPoint> cloudPointList, double angle) {
        // Rotating by 2π − a is the same as rotating by −a, so this undoes rotate with the same
        // angle. For example, a = π/6 becomes 11π/6. The round trip matches the original only up
        // to floating-point rounding.
        return rotate(cloudPointList, 2 * Math.PI - angle);
    }

    /**
     * Returns array of CloudPoints rotated by an angle
     *
     * @param cloudPointList CloudPoints to be rotated
     * @param angle          Angle of rotation
     * @return CloudPoint[]
     */
    public static CloudPoint[] rotate(CloudPoint[] cloudPointList, double angle) {
        // Arrays.asList wraps the array without copying it. The list overload builds new points,
        // so the caller's array is left untouched.
        List<CloudPoint> cloudPointsList = Arrays.asList(cloudPointList);
        cloudPointsList = rotate(cloudPointsList, angle);
        CloudPoint[] rArray = new CloudPoint[cloudPointsList.size()];
        for (int i = 0; i < cloudPointList.length; i++) {
            rArray[i] = cloudPointsList.get(i);
        }
        return rArray;
    }

    /**
     * Returns array of CloudPoints rotated back by an angle
     *
     * @param cloudPointList CloudPoints to be rotated back
     * @param angle          Angle of rotation
     * @return CloudPoint[]
     */
    public static CloudPoint[] rotateBack(CloudPoint[] cloudPointList, double angle) {
        return rotate(cloudPointList, 2 * Math.PI - angle);
    }

    // ------------------------------- COORDINATES -------------------------------

    // -------------------- COORD 3D --------------------

    /**
     * Returns a list of Coord3dDouble rotated by an angle
     *
     * @param coordinateList List of Coord3dDouble to be rotated
     * @param angle          Angle of rotation
     * @return List<Coord3dDouble>
     */
    public static List<Coord3dDouble> rotateCoordinates3D(List<Coord3dDouble> coordinateList, double angle) {
        // The output list has the same size and order as the input. Each element goes through the
        // same formula as the single-coordinate overload.
        List<Coord3dDouble> rList = new ArrayList<>();
        for (Coordinate p : coordinateList) {
            Coord3dDouble c3d = new Coord3dDouble(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle),
                    p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle),
                    p.getZ());
            rList.add(c3d);
        }
        return rList;
    }

    /**
     * Returns a list of Coord3dDouble rotated back by an angle
     *
     * @param coordinateList List of Coord3dDouble to be rotated back
     * @param angle          Angle of rotation
     * @return List<Coord3dDouble>
     */
    public static List<Coord3dDouble> rotateBackCoordinates3D(List<Coord3dDouble> coordinateList, double angle) {
        return rotateCoordinates3D(coordinateList, 2 * Math.PI - angle);
    }

    /**
     * Returns an array of Coord3dDouble rotated by an angle
     *
     * @param coordinateList Coord3dDouble to be rotated
     * @param angle          Angle of rotation
     * @return Coord3dDouble[]
     */
    public static Coord3dDouble[] rotateCoordinates3D(Coord3dDouble[] coordinateList, double angle) {
        List<Coord3dDouble> coordinateListTemp = Arrays.asList(coordinateList);
        coordinateListTemp = rotateCoordinates3D(coordinateListTemp, angle);
        return coordinateListTemp.toArray(new Coord3dDouble[coordinateListTemp.size()]);
    }

    /**
     * Returns an array of OPoint3D rotated by an angle
     *
     * @param pointList OPoint3D to be rotated
     * @param angle     Angle of rotation
     * @return OPoint3D[]
     */
    public static OPoint3D[] rotateOPoints(OPoint3D[] pointList, double angle) {
        // The points are rotated through Coord3dDouble, so they get exactly the coordinate
        // formula. The output keeps the input's length and order.
        Coord3dDouble[] coordinates = new Coord3dDouble[pointList.length];
        for (int i = 0; i < pointList.length; i++) {
            coordinates[i] = pointList[i].getCoordinate();
        }
        Coord3dDouble[] rotated = rotateCoordinates3D(coordinates, angle);
        OPoint3D[] points = new OPoint3D[rotated.length];
        for (int i = 0; i < points.length; i++) {
            points[i] = OPoint3D.fromCoordinate(rotated[i], false);
        }
        return points;
    }

    /**
     * Returns an array of Coord3dDouble rotated back by an angle
     *
     * @param coordinateList Coord3dDouble to be rotated back
     * @param angle          Angle of rotation
     * @return Coord3dDouble[]
     */
    public static Coord3dDouble[] rotateBackCoordinates3D(Coord3dDouble[] coordinateList, double angle) {
        return rotateCoordinates3D(coordinateList, 2 * Math.PI - angle);
    }

    /**
     * Returns an array of OPoint3D rotated back by an angle
     *
     * @param pointList OPoint3D to be rotated back
     * @param angle     Angle of rotation
     * @return OPoint3D[]
     */
    public static OPoint3D[] rotateBackOPoints(OPoint3D[] pointList, double angle) {
        return rotateOPoints(pointList, 2 * Math.PI - angle);
    }

    // -------------------- COORD 2D --------------------

    /**
     * Returns a list of Coord2dDouble rotated by an angle
     *
     * @param coordinateList List of Coord2dDouble to be rotated
     * @param angle          Angle of rotation
     * @return List<Coord2dDouble>
     */
    public static List<Coord2dDouble> rotateCoordinates2D(List<Coord2dDouble> coordinateList, double angle) {
        List<Coord2dDouble> rList = new ArrayList<>();
        for (Coordinate p : coordinateList) {
            // Any Z on the input is dropped, because the result is 2D.
            Coord2dDouble c2d = new Coord2dDouble(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle),
                    p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle));
            rList.add(c2d);
        }
        return rList;
    }

    /**
     * Returns a list of Coord2dDouble rotated back by an angle
     *
     * @param coordinateList List of Coord2dDouble to be rotated back
     * @param angle          Angle of rotation
     * @return List<Coord2dDouble>
     */
    public static List<Coord2dDouble> rotateBackCoordinates2D(List<Coord2dDouble> coordinateList, double angle) {
        return rotateCoordinates2D(coordinateList, 2 * Math.PI - angle);
    }

    /**
     * Returns an array of Coord2dDouble rotated by an angle
     *
     * @param coordinateList Coord2dDouble to be rotated
     * @param angle          Angle of rotation
     * @return Coord2dDouble[]
     */
    public static Coord2dDouble[] rotateCoordinates2D(Coord2dDouble[] coordinateList, double angle) {
        // Only this array overload returns null for a null input. The other overloads throw
        // NullPointerException.
        if (coordinateList == null) return null;
        List<Coord2dDouble> coordinateListTemp = Arrays.asList(coordinateList);
        coordinateListTemp = rotateCoordinates2D(coordinateListTemp, angle);
        Coord2dDouble[] rArray = new Coord2dDouble[coordinateListTemp.size()];
        for (int i = 0; i < coordinateList.length; i++) {
            rArray[i] = coordinateListTemp.get(i);
        }
        return rArray;
    }

    /**
     * Returns an array of Coord2dDouble rotated back by an angle
     *
     * @param coordinateList Coord2dDouble to be rotated back
     * @param angle          Angle of rotation
     * @return Coord2dDouble[]
     */
    public static Coord2dDouble[] rotateBackCoordinates2D(Coord2dDouble[] coordinateList, double angle) {
        return rotateCoordinates2D(coordinateList, 2 * Math.PI - angle);
    }

    // ------------------------------- ONE POINT -------------------------------

    // -------------------- POINT --------------------

    /**
     * Returns a CloudPoint rotated by an angle
     *
     * @param p     Point to be rotated
     * @param angle Angle of rotation
     * @return CloudPoint
     */
    public static CloudPoint rotate(CloudPoint p, double angle) {
        // Unlike the list version, only X, Y and Z are copied; intensity is left at the new
        // point's default.
        CloudPoint cp = new CloudPoint();
        cp.setZ(p.getZ());
        cp.setX(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle));
        cp.setY(p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle));
        return cp;
    }

    /**
     * Returns an OPoint3D rotated by an angle
     *
     * @param p     Point to be rotated
     * @param angle Angle of rotation
     * @return OPoint3D
     */
    public static OPoint3D rotate(OPoint3D p, double angle) {
        OPoint3D cp = OPoint3D.create();
        cp.setZ(p.getZ());
        cp.setX(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle));
        cp.setY(p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle));
        return cp;
    }

    /**
     * Returns a CloudPoint rotated back by an angle
     *
     * @param p     Point to be rotated back
     * @param angle Angle of rotation
     * @return CloudPoint
     */
    public static CloudPoint rotateBack(CloudPoint p, double angle) {
        return rotate(p, 2 * Math.PI - angle);
    }

    /**
     * Returns an OPoint3D rotated back by an angle
     *
     * @param p     Point to be rotated back
     * @param angle Angle of rotation
     * @return OPoint3D
     */
    public static OPoint3D rotateBack(OPoint3D p, double angle) {
        return rotate(p, 2 * Math.PI - angle);
    }


    // -------------------- COORDINATE 3D --------------------

    /**
     * Returns a Coord3dDouble rotated by an angle
     *
     * @param p     Point to be rotated
     * @param angle Angle of rotation
     * @return Coord3dDouble
     */
    public static Coord3dDouble rotateCoordinates3D(Coordinate p, double angle) {
        // This accepts any Coordinate and always returns a Coord3dDouble.
        return new Coord3dDouble(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle),
                p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle),
                p.getZ());
    }

    /**
     * Returns a Coord3dDouble rotated back by an angle
     *
     * @param p     Point to be rotated back
     * @param angle Angle of rotation
     * @return Coord3dDouble
     */
    public static Coord3dDouble rotateBackCoordinates3D(Coord3dDouble p, double angle) {
        return rotateCoordinates3D(p, 2 * Math.PI - angle);
    }

    // -------------------- COORDINATE 2D --------------------

    /**
     * Returns a Coord2dDouble rotated by an angle
     *
     * @param p     Point to be rotated
     * @param angle Angle of rotation
     * @return Coord2dDouble
     */
    public static Coord2dDouble rotateCoordinates2D(Coord2dDouble p, double angle) {
        return new Coord2dDouble(p.getX() * Math.cos(angle) - p.getY() * Math.sin(angle),
                p.getX() * Math.sin(angle) + p.getY() * Math.cos(angle));
    }

    /**
     * Returns a Coord2dDouble rotated back by an angle
     *
     * @param p     Point to be rotated back
     * @param angle Angle of rotation
     * @return Coord2dDouble
     */
    public static Coord2dDouble rotateBackCoordinates2D(Coord2dDouble p, double angle) {
        return rotateCoordinates2D(p, 2 * Math.PI - angle);
    }


    /**
     * mov[0], mov[1] and mov[2] are added to X, Y and Z, and any extra entries are ignored. For
     * example, (1, 2, 3) with mov = {10, 0, -1} gives (11, 2, 2). For a non-empty array, mov needs
     * at least three entries or ArrayIndexOutOfBoundsException is thrown.
     */
    public static Coord3dDouble[] translation(Coord3dDouble[] c, double[] mov){
        Coord3dDouble[] l = new Coord3dDouble[c.length];
        for(int i=0;i<c.length;i++){
            l[i] = new Coord3dDouble(c[i].getX()+mov[0], c[i].getY()+mov[1], c[i].getZ()+mov[2]);
        }
        return l;
    }
}
