/*
 * Collects points with an intensity in a list and writes them to an OPC file. The writer pulls the
 * points through an anonymous PointCloudProvider that walks the list with a cursor. Each point is
 * shifted by TestClouds.X0 and Y0 and gets the intensity and a fixed classification of 1 as
 * attributes. Afterwards the file path is registered with TestClouds.CRS.
 */
package com.torvibex.app.ext.feature_detection.reflectors;

import com.torvibex.app.ext.feature_detection.TestClouds;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Point clouds with intensities, for the tests of detectors that look for bright marks: points
 * {x, y, z, intensity} relative to the origin of {@link TestClouds}, written in its CRS.
 */
public final class IntensityCloud {

    /** The points {x, y, z, intensity}. */
    public final List<double[]> points = new ArrayList<>();

    /** Adds a horizontal grid of points of one intensity. */
    public IntensityCloud grid(double x0, double y0, double x1, double y1, double step, double z, int intensity) {
        // The 1e-9 tolerance keeps the far edge despite floating-point steps: for 4.95 to 5.05
        // with step 0.05, the last x may come out a hair above 5.05 and would otherwise be
        // dropped, losing one of the three columns.
        for (double x = x0; x <= x1 + 1e-9; x += step)
            for (double y = y0; y <= y1 + 1e-9; y += step) points.add(new double[] {x, y, z, intensity});
        return this;
    }

    /** Writes the points as an OPC point cloud; points at one position keep the last intensity only. */
    public String write(File file) throws Exception {
        file.getParentFile().mkdirs();
        final PointAttribute[] attributes = {StandardAttributes.INTENSITY, StandardAttributes.CLASSIFICATION};
        // The field next is the read cursor into points; nextPoint and skipPoints advance it and
        // rewind resets it, so the points are delivered in list order.
        PointCloudProvider provider = new PointCloudProvider() {
            int next;

            public void close() {
            }

            public void rewind() {
                // Resetting the cursor lets the writer go over the points again from the first
                // one.
                next = 0;
            }

            public PointCloudReader hasReader() {
                return null;
            }

            public PointAttribute[] getPointAttributes() {
                return attributes;
            }

            public boolean hasPointData(String name) {
                return PointAttribute.hasAttributeName(attributes, name);
            }

            public long getPointCountEstimate() {
                return points.size();
            }

            public CloudPoint nextPoint() {
                // Returning null marks the end of the points.
                if (next >= points.size()) return null;
                double[] p = points.get(next);
                // Only x and y are shifted by the test origin; z is written as given.
                CloudPoint point = CloudPoint.create(0, TestClouds.X0 + p[0], TestClouds.Y0 + p[1], p[2], 0, (int) p[3]);
                // Indexes run from 0 upward in list order, because next is used and then
                // incremented.
                point.setIndex(next++);
                AttributeValue intensity = new AttributeValue();
                // The intensity is stored both in the create call and as an attribute, and each
                // point gets classification 1.
                intensity.setInt2((int) p[3]);
                AttributeValue classification = new AttributeValue();
                classification.setInt1(1);
                point.setAttributes(attributes, new AttributeValue[] {intensity, classification});
                return point;
            }

            public long skipPoints(long skip) {
                // A skip is clamped to the points left: with 10 points and the cursor at 8, a skip
                // of 5 moves 2 and returns 2.
                long skipped = Math.min(skip, points.size() - next);
                next += (int) skipped;
                return skipped;
            }
        };
        Object error = OPCFile.writeFile(file.getPath(), TestClouds.CRS, provider, new Properties(), null);
        // The writer reports a failure by returning a non-null object, which is turned into an
        // exception here.
        if (error != null) throw new RuntimeException("OPC not written: " + error);
        // Registering the CRS for the path lets a data set opened from this file use
        // TestClouds.CRS.
        DataSetCRS.setResourceCRS(file.getPath(), TestClouds.CRS);
        return file.getPath();
    }
}
