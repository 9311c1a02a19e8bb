package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;

/**
 * Drapes a 2D position on a point cloud: the height is that of the ground under the position, the
 * mean height of the points within a search radius that lie within a tolerance above the lowest
 * of them.
 */
public final class Drape2D {

    /** No instances. */
    private Drape2D() {
    }

    /**
     * Drapes a position given in a CRS on a point cloud data set.
     *
     * @param dataSet The point cloud data set.
     * @param crs The CRS of the position.
     * @param position The 2D position.
     * @param searchRadius The search radius (in point cloud units).
     * @param groundTolerance The height above the lowest point within which points count as ground.
     * @return The draped position in the given CRS, or null when the data set is no point cloud or
     *         has no points near the position.
     */
    public static Coordinate drape(DataSet dataSet, String crs, Coord2dDouble position, double searchRadius,
                                   double groundTolerance) throws Exception {
        if (!(dataSet instanceof PointCloudDataSet)) return null;
        PointCloudDataSet pointCloud = (PointCloudDataSet) dataSet;
        String cloudCRS = pointCloud.getDataSetDescription().getCRS();
        PointCloudReader reader = pointCloud.getReader();

        // The position in the point cloud CRS.
        CRSTransform toCloud = CRSTransform.createIfNeeded(crs, cloudCRS);
        Coord3dDouble p = new Coord3dDouble(position.getX(), position.getY(), 0.0);
        if (toCloud != null) toCloud.transformTo(p, p);

        // The points within the radius.
        SpatialBounds area = SpatialBounds.fromXY(p.getX() - searchRadius, p.getY() - searchRadius,
                                                  p.getX() + searchRadius, p.getY() + searchRadius);
        TileIndex[] tiles = reader.getTileIndexesBox2D(cloudCRS, cloudCRS, area, 0);
        CloudPointList points = new CloudPointList(null);
        for (TileIndex tile : tiles) {
            reader.readTilePoints(tile, ReadRequest.getGeometry(), points);
        }
        double r2 = searchRadius * searchRadius;
        double lowest = Double.MAX_VALUE;
        for (CloudPoint c : points.getList()) {
            if (distance2(c, p) <= r2) lowest = Math.min(lowest, c.getZ());
        }
        if (lowest == Double.MAX_VALUE) return null;
        double sum = 0;
        int count = 0;
        for (CloudPoint c : points.getList()) {
            if (distance2(c, p) <= r2 && c.getZ() <= lowest + groundTolerance) {
                sum += c.getZ();
                count++;
            }
        }
        p.setZ(sum / count);

        // Back to the position CRS.
        if (toCloud != null) {
            Coord3dDouble back = toCloud.inverseTransform(p);
            return new Coord3dDouble(position.getX(), position.getY(), back.getZ());
        }
        return p;
    }

    private static double distance2(CloudPoint c, Coord3dDouble p) {
        double dx = c.getX() - p.getX();
        double dy = c.getY() - p.getY();
        return dx * dx + dy * dy;
    }
}
