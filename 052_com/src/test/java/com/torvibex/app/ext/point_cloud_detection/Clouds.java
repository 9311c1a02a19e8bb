/*
 * Builds small annotated test point clouds: block lays a regular grid of points over a 1 m square
 * column, writes it as an OPC file through OPCFile.writeFile with the nested Provider as the point
 * source, then records the CRS for that path. Provider hands the points out one at a time in list
 * order, using a cursor that rewind resets and skipPoints advances.
 */
package com.torvibex.app.ext.point_cloud_detection;

import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Annotated point clouds as a scan gives them: one object (a block of points) a file, in the Dutch
 * grid (28992).
 */
final class Clouds {

    static final String CRS = "28992";

    private Clouds() {
    }

    /** Writes a block of points 1 m wide from z0 to z1 at (x, y) as an OPC point cloud with its CRS. */
    static String block(Path file, double x, double y, double z0, double z1) throws Exception {
        List<double[]> points = new ArrayList<>();
        // The 1.0001 bound keeps the last step, which summed 0.1 steps land just under 1.0, so
        // each axis has 11 positions; with z0 0.5 and z1 2.0 there are 16 levels, giving 11 * 11 *
        // 16 = 1936 points.
        for (double dx = 0; dx <= 1.0001; dx += 0.1) {
            for (double dy = 0; dy <= 1.0001; dy += 0.1) {
                for (double z = z0; z <= z1 + 1e-9; z += 0.1) {
                    // The fixed offsets are added to every point, so callers give x and y relative
                    // to one shared origin.
                    points.add(new double[] {155000 + x + dx, 463000 + y + dy, z});
                }
            }
        }
        // Creates nested folders such as scans/part2 before the file is written.
        file.getParent().toFile().mkdirs();
        // A non-null result is the write error, turned into an exception so a test cannot go on
        // without its file.
        Object error = OPCFile.writeFile(file.toString(), CRS, new Provider(points), new Properties(), null);
        if (error != null) {
            throw new IllegalStateException("OPC not written: " + error);
        }
        DataSetCRS.setResourceCRS(file.toString(), CRS);
        return file.toString();
    }

    /* The points, with an intensity. */
    private static final class Provider implements PointCloudProvider {
        private static final PointAttribute[] ATTRIBUTES = {StandardAttributes.INTENSITY};
        private final List<double[]> points;
        /**
         * Cursor into points; it is the index of the next point to return.
         */
        private int next;

        Provider(List<double[]> points) {
            this.points = points;
        }

        public void close() {
        }

        public void rewind() {
            next = 0;
        }

        public PointCloudReader hasReader() {
            return null;
        }

        public PointAttribute[] getPointAttributes() {
            return ATTRIBUTES;
        }

        public boolean hasPointData(String name) {
            return PointAttribute.hasAttributeName(ATTRIBUTES, name);
        }

        public long getPointCountEstimate() {
            return points.size();
        }

        public CloudPoint nextPoint() {
            // Null marks the end of the cloud once every point has been returned.
            if (next >= points.size()) {
                return null;
            }
            double[] p = points.get(next);
            CloudPoint point = CloudPoint.create(0, p[0], p[1], p[2], 0, 100);
            point.setIndex(next++);
            AttributeValue intensity = new AttributeValue();
            intensity.setInt2(100);
            point.setAttributes(ATTRIBUTES, new AttributeValue[] {intensity});
            return point;
        }

        public long skipPoints(long skip) {
            // Clamped to the points left, so skipping past the end stops there and returns the
            // number actually skipped.
            long skipped = Math.min(skip, points.size() - next);
            next += (int) skipped;
            return skipped;
        }
    }
}
