package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.tool.spatial.ZRangeProvider;
import com.torvibex.orbitx.pointcloud.format.opc.file3.OPCReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

/**
 * Spatial queries on point cloud files (OPC, LAS, LAZ), for callers that load this class by
 * name, such as the panorama viewer that takes the ground height under a photo from the
 * project point cloud.
 */
public final class SpatialTools implements ZRangeProvider {

    /**
     * Creates the tools; each query opens and closes its file.
     */
    public SpatialTools() {
    }

    /**
     * Get the range of the Z of the points of a point cloud file within a square box around a
     * location. The points are read from the base level tiles under the box and taken in the CRS
     * of the location; a file without a CRS is taken to be in that CRS.
     * @param fileName the point cloud file
     * @param crs the CRS of the location
     * @param x the X of the location
     * @param y the Y of the location
     * @param size the side of the box, in the unit of the CRS
     * @return the range, invalid when the box holds no points
     * @throws Exception when the file cannot be read
     */
    @Override
    public Range getBoxZRangeXYDesktop(String fileName, String crs, double x, double y, double size) throws Exception {
        PointCloudReader reader = StandardReaders.getReader(fileName);
        try {
            /* The CRS of the cloud: stored in OPC files, else the CRS of the location. */
            String cloudCRS = (reader instanceof OPCReader) ? ((OPCReader) reader).getCRS() : null;
            if (cloudCRS == null) cloudCRS = crs;
            CRSTransform toLocation = CRSTransform.isNeeded(cloudCRS, crs);

            /* The points of the tiles under the box that lie in the box. */
            double half = size / 2.0;
            SpatialBounds box = SpatialBounds.fromXYZ(x - half, y - half, 0.0, x + half, y + half, 0.0);
            Range range = new Range();
            CloudPointList points = new CloudPointList(null);
            for (TileIndex tile : reader.getTileIndexesBox2D(cloudCRS, crs, box, 0)) {
                points.clear();
                reader.readTilePoints(tile, ReadRequest.getGeometry(), points);
                for (CloudPoint p : points.getList()) {
                    OPoint3D q = new OPoint3D(p.getX(), p.getY(), p.getZ(), true);
                    if (toLocation != null) q = toLocation.pointTransform(q);
                    if (q.getX() >= x - half && q.getX() <= x + half && q.getY() >= y - half && q.getY() <= y + half) {
                        range.add(q.getZ());
                    }
                }
            }
            Message.print("SpatialTools", "Z range around " + x + "," + y + " (" + crs + ") in '" + fileName + "' : " + range);
            return range;
        } finally {
            reader.close();
        }
    }
}
