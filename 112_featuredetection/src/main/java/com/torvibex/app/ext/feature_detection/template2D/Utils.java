package com.torvibex.app.ext.feature_detection.template2D;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.app.ext.feature_detection.math_tools.Vector;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for this package
 */
public class Utils
{

    protected static List<CloudPoint> getGroundHighIntensityPoints( Template2DDetector detector,
                                                                    SpatialArea neighborhoodArea,
                                                                    SpatialBounds testCoordinateBounds,
                                                                    Coord3dDouble localGroundHeight)
    {
        // The two Z filters below use different windows. With a local ground height the band is
        // centred on it, for example Z 10 and thickness 0.4 give 9.8 to 10.2. Without one, only an
        // upper cap of lowest Z plus thickness applies.
        double groundThickness = detector.params._groundThickness;
        double intensityMin =    detector.params._intensityMin;

        SpatialBounds cloudBounds =
                neighborhoodArea.getBounds();
        // Given test bounds replace the neighbourhood bounds as the fetch region. In that case
        // each point must also lie inside the neighbourhood path, checked in the loop below.
        if(testCoordinateBounds != null)
        {
            cloudBounds =
                    testCoordinateBounds;
        }

        List<CloudPoint> allGroundPoints =
                PointCloudUtils.getCloudPointsBounds2D(detector.pointCloud,
                                                        detector.POINTCLOUD_CRS,
                                                        detector.DETECTOR_CRS,
                                                        cloudBounds,
                                                        detector.params._pointCloudPixelSize,
                                                        detector.params._classificationInclude,
                                                        detector.params._classificationExclude);

        Double minZ = null;
        Double maxZ = null;
        if(localGroundHeight != null)
        {
            minZ =   localGroundHeight.getZ() - (groundThickness * 0.5);
            maxZ =   localGroundHeight.getZ() + (groundThickness * 0.5);
        }
        else
        {
            SpatialBounds groundBounds = new SpatialBounds();
            for(CloudPoint p: allGroundPoints)
            {
                groundBounds.addCoordinate(p.getCoordinate());
            }
            // With no fetched points the bounds stay invalid, both limits stay null and no Z
            // filter applies.
            if(groundBounds.isValid())
            {
                maxZ =   groundBounds.getMinZ() + groundThickness;
            }
        }

        List<CloudPoint> list = new ArrayList<>();
        SPath coarseAreaPath = neighborhoodArea.getPath();
        for(CloudPoint groundPoint: allGroundPoints)
        {
            // A null limit disables that side of the Z test. Intensity equal to intensityMin is
            // kept.
            if((testCoordinateBounds == null || coarseAreaPath.contains(groundPoint.getX(), groundPoint.getY())) &&
                    !(minZ != null && groundPoint.getZ() < minZ) &&
                    !(maxZ != null && groundPoint.getZ() > maxZ) &&
                    !(groundPoint.getIntensity() < intensityMin))
            {
                list.add(groundPoint);
            }
        }
        return list;
    }

    protected static boolean clusterContains(   List<Coord3dDouble> cluster,
                                                Coord3dDouble testCoordinate,
                                                double maxLocationDistance)
    {
        SpatialBounds clusterBounds = new SpatialBounds();
        for(Coord3dDouble p: cluster)
        {
            clusterBounds.addCoordinate(p);
        }
        // The cluster's 2D bounding box is a first gate. A test coordinate outside it returns
        // false even when it lies within maxLocationDistance of a cluster point.
        if(clusterBounds.contains2D(testCoordinate))
        {
            for(Coord3dDouble clusterPoint: cluster)
            {
                if(CoordinateUtils.distance3D(clusterPoint, testCoordinate) <= maxLocationDistance)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Create numPts points evenly spaced on a circle around center, proceeding counter-clockwise.
     * @param center Center point of circle
     * @param radius Radius of circle
     * @param numPts Number of points
     * @return Coordinates of the points of circle
     */
    protected static Coord2dDouble[] createCircle(Coord2dDouble center, double radius, int numPts)
    {
        // numPts must be at least 1, otherwise c[0] is out of range. The first point sits at angle
        // alpha, not 0, and the last ends at 2*PI. For example, numPts 4 gives points at 90, 180,
        // 270 and 360 degrees.
        double alpha =      (2 * Math.PI)/(1.*numPts);
        Coord2dDouble[] c = new Coord2dDouble[numPts];

        //Create a circle centered at (0, 0)
        c[0] = new Coord2dDouble((radius*Math.cos(alpha)),
                                (radius*Math.sin(alpha)));
        for(int i = 1; i < numPts; i++)
        {
            Coord2dDouble cPrev = c[i-1];
            c[i] = new Coord2dDouble(   (cPrev.getX()*Math.cos(alpha)) - (cPrev.getY()*Math.sin(alpha)),
                                        (cPrev.getX()*Math.sin(alpha)) + (cPrev.getY()*Math.cos(alpha)));
        }

        //Shift entire circle to be centered at center
        for(int i = 0; i < numPts; i++)
        {
            c[i].setX(c[i].getX() + center.getX());
            c[i].setY(c[i].getY() + center.getY());
        }
        return c;
    }

    protected static SPath getSPath(Coord2dDouble[] coordinates)
    {
        Coord3dDouble cd[] = new Coord3dDouble[coordinates.length];
        for(int i = 0; i < cd.length; i++)
        {
            // Z is set to 0 and the part is built closed.
            cd[i] = new Coord3dDouble(coordinates[i].getX(), coordinates[i].getY(), 0);
        }
        return SPath.fromPart(SPart.fromCoordinates(cd, true));
    }

    /**
     * Returns the line representing the center axis of given path.
     * @param p Path that needs the central axis
     * @return Line representation of the axis
     */
    protected static OLine2D getAxis(SPath p)
    {
        List<Coord2dDouble> pathCoordinates = new ArrayList<>();
        for(Coordinate c: p.listCoordinates())
        {
            pathCoordinates.add(new Coord2dDouble(c.getX(), c.getY()));
        }

        return getAxis(pathCoordinates);
    }

    /**
     * Returns the line representing the center axis of given coordinates.
     *
     * @param coordinates Coordinates that needs the central axis
     * @return Line representation of the axis
     */
    protected static OLine2D getAxis(List<Coord2dDouble> coordinates)
    {
        //Get the average of points to compute the center point
        double avgX = 0.;
        double avgY = 0.;
        for(Coord2dDouble c: coordinates)
        {
            avgX += c.getX();
            avgY += c.getY();
        }
        // An empty list divides by zero here, and the centre becomes NaN.
        avgX /= 1. * coordinates.size();
        avgY /= 1. * coordinates.size();
        Coord2dDouble center = new Coord2dDouble(avgX, avgY);

        // This is a horizontal line of length 1 through the centroid. rotateLine turns it about
        // its midpoint, so every candidate keeps that length and centre.
        OLine2D initialLineCenteredAtCenter = new OLine2D(  new OPoint2D(
                                                                center.getX() - 0.5, center.getY(), false),
                                                            new OPoint2D(
                                                                center.getX() + 0.5, center.getY(), false),
                                                            false);

        //Initialize the axis to the line that has the least error from coordinates
        OLine2D axis = null;
        double axisError = 0.;

        //Find best axis in coarse 5 degree steps
        for(double a = 0; a < 180.; a += 5.)
        {
            OLine2D line = rotateLine(initialLineCenteredAtCenter, Math.toRadians(a));

            //Compute average closeness of rotations
            double rotationError = averageDistance(line, coordinates);
            boolean updateLine = false;
            updateLine |= (axis == null || rotationError < axisError);
            if(updateLine)
            {
                axis = line;
                axisError = rotationError;
            }
        }

        //Improve precision: Rotate axis +/- in 1 degree steps, to see if error improves
        OLine2D refinedAxis = null;
        // This checks offsets of -4 to +4 degrees around the coarse axis. axisError still holds
        // the coarse error, but at a=0 refinedAxis is null, so the unrotated axis is taken first
        // and later candidates must beat it.
        for(double a = 0; a < 5.; a += 1.)
        {
            OLine2D positiveLine = rotateLine(axis, Math.toRadians(a));
            OLine2D negativeLine = rotateLine(axis, Math.toRadians(a * -1.));
            double dPos = averageDistance(positiveLine, coordinates);
            double dNeg = averageDistance(negativeLine, coordinates);

            if(refinedAxis == null || dPos < axisError)
            {
                refinedAxis = positiveLine;
                axisError = dPos;
            }
            if(refinedAxis == null || dNeg < axisError)
            {
                refinedAxis = negativeLine;
                axisError = dNeg;
            }
        }

        return refinedAxis;
    }

    /**
     * Returns the OLine representing given one rotated theta radians around its center
     * @param axis Line to be rotated
     * @param theta Angle to be rotated, in radians
     * @return Rotated OLine
     */
    protected static OLine2D rotateLine(OLine2D axis, double theta)
    {
        //Center line's center point at 0,0 (translate)
        Coord2dDouble axisCenter = (axis.getPoint(0.5)).getCoordinate();
        Coord2dDouble origin = new Coord2dDouble(0., 0.);
        // The line is translated so its midpoint sits at the origin, rotated there, and then
        // translated back. This makes the rotation pivot on the midpoint rather than on the
        // origin.
        Vector hold = new Vector(axisCenter, origin);
        Coord2dDouble[] axisToBeTranslated = new Coord2dDouble[2];

        axisToBeTranslated[0] = axis.getPoint0().getCoordinate();
        axisToBeTranslated[1] = axis.getPoint1().getCoordinate();
        axisToBeTranslated = Vector.translateCoordinates(axisToBeTranslated, hold);

        //Rotate axis
        Coord2dDouble[] rotatedAxis = Rotations.rotateCoordinates2D(axisToBeTranslated, theta);

        //Bring rotated axis back to original place (translate back, opposite vector)
        Vector holdBack = new Vector(origin, axisCenter);
        rotatedAxis = Vector.translateCoordinates(rotatedAxis, holdBack);

        //Create new axis
        return  new OLine2D( OPoint2D.fromCoordinate(rotatedAxis[0], false),
                                OPoint2D.fromCoordinate(rotatedAxis[1], false),
                                false);
    }

    /**
     * Returns the average distance between line and coordinates
     * @param line Line to calculate distance from coordinates
     * @param coordinates Coordinates for which distance is calculated from line
     * @return Average distance of coordinates from line
     */
    private static double averageDistance(OLine2D line, List<Coord2dDouble> coordinates)
    {
        double error = 0;
        for(Coord2dDouble c: coordinates)
        {
            error += line.getDistance(OPoint2D.fromCoordinate(c, false));
        }
        // An empty list gives 0/0, which is NaN.
        error /= 1.0*coordinates.size();
        return error;
    }


    /**
     * Returns a new SPath from the existing one, with all points shifted rigidly by amt amount
     * @param p Path to be shifted rigidly
     * @param amt Vector of amount of shift
     * @return New shifted SPath
     */
    protected static SPath shiftBy(SPath p, Vector amt)
    {
        if(p == null)
        {
            return null;
        }
        else if (amt == null)
        {
            // A null shift returns the same path instance, not a new one.
            return p;
        }
        Coordinate[] pointList = p.listCoordinates();
        for(int i = 0; i < pointList.length; i++)
        {
            Coordinate tmp =    pointList[i];
            pointList[i] =      new Coord3dDouble(  tmp.getX() + amt.getX(),
                                                    tmp.getY() + amt.getY(),
                                                    tmp.getZ() + amt.getZ());
        }
        // The closed flag is kept, and all coordinates are rebuilt as Coord3dDouble in a single
        // part.
        final SPart shifted = SPart.fromCoordinates(pointList, p.isClosed());
        return SPath.fromPart(shifted);
    }

    protected static Coord2dDouble[] getCoordinatesSPath(SPath p)
    {
        Coord2dDouble[] orderedCoordinates = null;
        // A null path or one with no parts yields null, not an empty array. Otherwise the
        // coordinates of all parts are concatenated in order, with Z dropped.
        if(p != null && p.getPartCount() != 0)
        {
            List<Coord2dDouble> allCoords = new ArrayList<>();
            for(int i = 0; i < p.getPartCount(); i++)
            {
                for(int j = 0; j < p.getPart(i).getCoordinateCount(); j++)
                {
                    Coordinate c = p.getPart(i).getCoordinate(j);
                    allCoords.add(new Coord2dDouble(c.getX(), c.getY()));
                }
            }
            orderedCoordinates = allCoords.toArray(new Coord2dDouble[allCoords.size()]);
        }
        return orderedCoordinates;
    }

    protected static List<CloudPoint> getNeighborhood(  SpatialBounds neighborhoodBounds,
                                                        Coord3dDouble initCroppingCoord,
                                                        Template2DDetector detector)
    {
        //Get all relevant point cloud data
        double range =          0.5 * detector.params._trajectorySection;
        double groundThickness= detector.params._groundThickness;
        SpatialBounds cloudBounds = neighborhoodBounds.copy();
        cloudBounds.extendMargin(range, true);
        List<CloudPoint> allCloudPts =
                PointCloudUtils.getCloudPointsBounds2D( detector.pointCloud,
                                                        detector.POINTCLOUD_CRS,
                                                        detector.DETECTOR_CRS,
                                                        cloudBounds,
                                                        detector.params._pointCloudPixelSize,
                                                        detector.params._classificationInclude,
                                                        detector.params._classificationExclude);
        List<CloudPoint> cloudList = new ArrayList<CloudPoint>();
        double minZ;
        double maxZ;
        // Both branches use a Z window. Without a cropping coordinate it is the lowest fetched Z
        // up to that Z plus thickness. With one it is a full thickness on each side, for example Z
        // 5 and thickness 0.3 give 4.7 to 5.3. Both limits are inclusive.
        if(initCroppingCoord == null)
        {
            //initCroppingCoord is not defined - use the points to define the Z range
            SpatialBounds neighborhoodPoints = new SpatialBounds();

            for(CloudPoint p: allCloudPts)
            {
                neighborhoodPoints.addCoordinate(p.getCoordinate());
            }
            // No fetched points means no Z reference, so an empty list is returned.
            if(neighborhoodPoints.isInvalid())
            {
                //No valid points to define the Z range
                return cloudList;
            }
            maxZ = neighborhoodPoints.getMinZ() + groundThickness;
            minZ = neighborhoodPoints.getMinZ();
        }
        else
        {
            //initCroppingCoord is defined - use it to define the Z range
            maxZ = initCroppingCoord.getZ() + groundThickness;
            minZ = initCroppingCoord.getZ() - groundThickness;
        }

        for(CloudPoint c: allCloudPts)
        {
            if(c.getZ() >= minZ && c.getZ() <= maxZ)
            {
                cloudList.add(c);
            }
        }
        return cloudList;
    }

    //Convert a list of CloudPoints to a list of Coordinates
    protected static List<Coord2dDouble> toCoordinates2D(List<CloudPoint> cloudPoints)
    {
        // Null input gives null output rather than an empty list. Z is discarded.
        if(cloudPoints == null)
        {
            return null;
        }
        List<Coord2dDouble> coordinates = new ArrayList<Coord2dDouble>();
        for(CloudPoint c: cloudPoints)
        {
            coordinates.add(new Coord2dDouble(c.getX(), c.getY()));
        }
        return coordinates;
    }

    protected static Coord3dDouble getGroundCoordinate(OLine3D axis, List<Coord3dDouble> cluster, double groundMarginUp)
    {
        SpatialBounds clusterBounds = new SpatialBounds();
        for(Coord3dDouble c: cluster)
        {
            clusterBounds.addCoordinate(c);
        }
        // The centre is the middle of the cluster's bounding box, not the mean of its points.
        Coord3dDouble clusterCenter = clusterBounds.getCenter3D();

        //Find point on axis closest to cluster
        OPoint3D groundPt = axis.getProjectionPoint(OPoint3D.fromCoordinate(clusterCenter, true));
        return new Coord3dDouble(   groundPt.getX(),
                                    groundPt.getY(),
                                    groundPt.getZ() + groundMarginUp);
    }

    /**
     * Same as the overload above, but for a caller that already has the cluster centre.
     */
    protected static Coord3dDouble getGroundCoordinate( OLine3D axis,
                                                        Coord3dDouble clusterCenter,
                                                        double groundMarginUp)
    {
        //Find point on axis closest to cluster
        OPoint3D groundPt = axis.getProjectionPoint(OPoint3D.fromCoordinate(clusterCenter, true));
        return new Coord3dDouble(   groundPt.getX(),
                                    groundPt.getY(),
                                    groundPt.getZ() + groundMarginUp);
    }
}
