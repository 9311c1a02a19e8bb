package com.torvibex.app.ext.feature_detection.detection;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.CloudPointList;

import java.util.ArrayList;
import java.util.List;

/**
 * useful static functions for handling point clouds
 */
public class PointCloudUtils {

    public static int CLASSIFICATION_NULL_CLASS = -999;

    /**
     * get a list of all cloudpoints that are within spatialBounds
     *
     * @param reader     the PointCloudReader containing the cloudpoints
     * @param reprojectFrom the coordinate system of the point cloud
     * @param reprojectTo   the coordinate system in which the tiles are indexed
     * @param bounds     the query bounds
     * @param tolerance      the necessary tolerance to obtain the tiles within this tolerance of bounds
     * @param classIDs       the classIDs of the CloudPoints to be returned
     * @param excludeClasses the classIDs of the CloudPoints to not be returned
     * @return List<CloudPoint> the cloudpoints within bounds
     */
    public static List<CloudPoint> getCloudPointsBounds3D(PointCloudReader reader, String reprojectFrom, String reprojectTo, SpatialBounds bounds, double tolerance, Integer[] classIDs, Integer[] excludeClasses) {
        boolean excludeOrInclude = classIDs == null && excludeClasses == null; //if false, exclude or include class array (depending on which is not null) to filter cloudpoints
        ReadRequest request = ReadRequest.getGeometryAndAttributes();
        TileIndex[] tileIndices = null;
        // A failed tile lookup is printed and turned into a null return. Callers must tell null
        // (lookup failed or no tile indexes) apart from an empty list (no points inside bounds).
        try {
            tileIndices = reader.getTileIndexesBox3D(reprojectFrom, reprojectTo, bounds, tolerance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tileIndices == null) {
            return null;
        }

        ArrayList<CloudPoint> cloudPoints = new ArrayList<>();
        for (TileIndex index : tileIndices) {
            CloudPointList pointList = new CloudPointList(new ArrayList<>());
            // A failed tile read is printed and skipped rather than aborting the query, so the
            // result can silently lack points from that tile. Any points the reader had already
            // appended to pointList before failing are still used.
            try {
                reader.readTilePoints(index, request, pointList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<CloudPoint> tileBezierPoints = pointList.getList();
            //filters the cloudpoints in the tile based on class ID
            for (CloudPoint c : tileBezierPoints) {
                // The excludeOrInclude flag short-circuits usePoint, so no classification is read
                // when no filter is given. The class filter runs before reprojection; the bounds
                // test runs after it.
                if (excludeOrInclude || usePoint(c, classIDs, excludeClasses)) {
                    // The returned point is c.copy() with X, Y and Z replaced by the reprojected
                    // coordinate. c itself is not modified here.
                    CloudPoint copy = c.copy();
                    Coord3dDouble coordinate = CRSTransform.transformCoordinate(c.getCoordinate(), reprojectFrom, reprojectTo);
                    copy.setX(coordinate.getX());
                    copy.setY(coordinate.getY());
                    copy.setZ(coordinate.getZ());
                    // The test uses the reprojected coordinate, so bounds must be expressed in
                    // reprojectTo. Tolerance only widens the tile lookup: points from the extra
                    // tiles that lie outside bounds are dropped here, so the result never extends
                    // past bounds.
                    if (bounds.contains3D(coordinate)) {
                        cloudPoints.add(copy);
                    }
                }
            }
        }
        return cloudPoints;
    }

    /**
     * gets a list of all cloudpoints that are within spatial bounds
     *
     * @param reader     the PointCloudReader containing the cloudpoints
     * @param reprojectFrom the coordinate system of the point cloud
     * @param reprojectTo   the coordinate system in which the tiles are indexed
     * @param bounds     the query bounds
     * @param tolerance  the necessary tolerance to obtain the tiles within this tolerance of bounds
     * @param classIDs       the classIDs of the CloudPoints to be returned
     * @param excludeClasses the classIDs of the CloudPoints to not be returned
     * @return List<CloudPoint> the cloudpoints within bounds
     */
    public static List<CloudPoint> getCloudPointsBounds2D(PointCloudReader reader, String reprojectFrom, String reprojectTo, SpatialBounds bounds, double tolerance, Integer[] classIDs, Integer[] excludeClasses) {
        boolean excludeOrInclude = classIDs == null && excludeClasses == null; //if false, exclude or include class array (depending on which is not null) to filter cloudpoints
        ReadRequest request = ReadRequest.getGeometryAndAttributes();
        TileIndex[] tileIndices = null;
        try {
            tileIndices = reader.getTileIndexesBox2D(reprojectFrom, reprojectTo, bounds, tolerance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tileIndices == null) {
            return null;
        }

        ArrayList<CloudPoint> cloudPoints = new ArrayList<>();
        for (TileIndex index : tileIndices) {
            CloudPointList pointList = new CloudPointList(new ArrayList<>());
            try {
                reader.readTilePoints(index, request, pointList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<CloudPoint> tileBezierPoints = pointList.getList();
            //filters the cloudpoints in the tile based on class ID
            for (CloudPoint c : tileBezierPoints) {
                if (excludeOrInclude || usePoint(c, classIDs, excludeClasses)) {
                    CloudPoint copy = c.copy();
                    Coord3dDouble coordinate = CRSTransform.transformCoordinate(c.getCoordinate(), reprojectFrom, reprojectTo);
                    copy.setX(coordinate.getX());
                    copy.setY(coordinate.getY());
                    copy.setZ(coordinate.getZ());
                    // Only the 2D extent of bounds is tested here, unlike the 3D variant. Points
                    // inside the footprint are kept whatever their height.
                    if (bounds.contains2D(coordinate)) {
                        cloudPoints.add(copy);
                    }
                }
            }
        }
        return cloudPoints;
    }

    /**
     * get the 3D coordinates of all cloudpoints that are within spatialBounds
     * To be used instead of getCloudPointsBounds when LiDAR intensity information not required
     * Simpler attribute structure should increase performance
     *
     * @param reader     the PointCloudReader containing the cloudpoints
     * @param reprojectFrom the coordinate system of the point cloud
     * @param reprojectTo   the coordinate system in which the tiles are indexed
     * @param bounds     the query bounds
     * @param tolerance  the necessary tolerance to obtain the tiles within this tolerance of bounds
     * @param classIDs       the classIDs of the CloudPoints to be returned
     * @param excludeClasses the classIDs of the CloudPoints to not be returned
     * @return List<Coord3dDouble> the coordinates within bounds
     */
    public static List<Coord3dDouble> getCoordinatesBounds3D(PointCloudReader reader, String reprojectFrom, String reprojectTo, SpatialBounds bounds, double tolerance, Integer[] classIDs, Integer[] excludeClasses) {
        boolean excludeOrInclude = classIDs == null && excludeClasses == null; //if false, exclude or include class array (depending on which is not null) to filter cloudpoints
        ReadRequest request = ReadRequest.getGeometry();
        TileIndex[] tileIndices = null;
        try {
            tileIndices = reader.getTileIndexesBox3D(reprojectFrom, reprojectTo, bounds, tolerance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tileIndices == null) {
            return null;
        }

        ArrayList<Coord3dDouble> cloudCoords = new ArrayList<>();
        for (TileIndex index : tileIndices) {
            CloudPointList pointList = new CloudPointList(new ArrayList<>());
            try {
                reader.readTilePoints(index, request, pointList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<CloudPoint> tileBezierPoints = pointList.getList();
            //filters the cloudpoints in the tile based on class ID
            for (CloudPoint c : tileBezierPoints) {
                if (excludeOrInclude || usePoint(c, classIDs, excludeClasses)) {
                    // Unlike the CloudPoint variants, the coordinate returned by CRSTransform is
                    // stored as is, with no attributes attached.
                    Coord3dDouble coordinate = CRSTransform.transformCoordinate(c.getCoordinate(), reprojectFrom,
                            reprojectTo);
                    if (bounds.contains3D(coordinate)) {
                        cloudCoords.add(coordinate);
                    }
                }
            }
        }
        return cloudCoords;
    }

    /**
     * get the 3D coordinates of all cloudpoints that are within the 2D extent of bounds
     * To be used instead of getCloudPointsBounds when LiDAR intensity information not required
     * Simpler attribute structure should increase performance
     *
     * @param reader     the PointCloudReader containing the cloudpoints
     * @param reprojectFrom the coordinate system of the point cloud
     * @param reprojectTo   the coordinate system in which the tiles are indexed
     * @param bounds     the query bounds
     * @param tolerance  the necessary tolerance to obtain the tiles within this tolerance of bounds
     * @param classIDs       the classIDs of the CloudPoints to be returned
     * @param excludeClasses the classIDs of the CloudPoints to not be returned
     * @return List<Coord3dDouble> the coordinates within bounds
     */
    public static List<Coord3dDouble> getCoordinatesBounds2D(PointCloudReader reader, String reprojectFrom, String reprojectTo, SpatialBounds bounds, double tolerance, Integer[] classIDs, Integer[] excludeClasses) {
        boolean excludeOrInclude = classIDs == null && excludeClasses == null; //if false, exclude or include class array (depending on which is not null) to filter cloudpoints
        ReadRequest request = ReadRequest.getGeometry();
        TileIndex[] tileIndices = null;
        try {
            tileIndices = reader.getTileIndexesBox2D(reprojectFrom, reprojectTo, bounds, tolerance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tileIndices == null) {
            return null;
        }

        ArrayList<Coord3dDouble> cloudCoords = new ArrayList<>();
        for (TileIndex index : tileIndices) {
            CloudPointList pointList = new CloudPointList(new ArrayList<>());
            try {
                reader.readTilePoints(index, request, pointList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ArrayList<CloudPoint> tileBezierPoints = pointList.getList();
            //filters the cloudpoints in the tile based on class ID
            for (CloudPoint c : tileBezierPoints) {
                if (excludeOrInclude || usePoint(c, classIDs, excludeClasses)) {
                    Coord3dDouble coordinate = CRSTransform.transformCoordinate(c.getCoordinate(), reprojectFrom,
                            reprojectTo);
                    if (bounds.contains2D(coordinate)) {
                        cloudCoords.add(coordinate);
                    }
                }
            }
        }
        return cloudCoords;
    }

    /**
     * determine whether a cloudpoint has one of the classestoUse, or, if classestoUse is null, not one of the avoidClass
     *
     * @param c            the CloudPoint
     * @param classestoUse the classIDs of classes to be included
     * @param avoidClass   the classIDs of classes to be excluded
     * @return boolean true if c has a class in classestoUse, or classestoUse is null and c does not have a class in avoidClass
     */
    public static boolean usePoint(CloudPoint c, Integer[] classestoUse, Integer[] avoidClass) {
        // Same no-filter case that the callers short-circuit with excludeOrInclude.
        if (classestoUse == null && avoidClass == null) {
            return true;
        }

        AttributeValue classification = c.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
        // A point without a classification attribute is rejected whenever any filter is given.
        // This includes exclude mode, where such a point could not match any avoided class.
        if (classification == null) {
            return false;
        }
        int classcode = classification.asInt();
        // The include list takes precedence: when both arrays are non-null, avoidClass is never
        // consulted. An empty classestoUse rejects every point; an empty avoidClass accepts every
        // classified point.
        if (classestoUse != null) {
            for (Integer i : classestoUse) {
                // Each Integer is unboxed for the comparison, so a null element in either array
                // throws NullPointerException.
                if (i == classcode) {
                    return true;
                }
            }
            return false;
        } else if (avoidClass != null) {
            for (Integer i : avoidClass) {
                if (i == classcode) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
