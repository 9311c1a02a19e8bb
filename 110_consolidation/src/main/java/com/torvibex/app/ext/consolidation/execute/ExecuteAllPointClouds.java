/*
 * Writes the consolidated point cloud by wrapping a standard provider over the reader in
 * ConsolidatedProvider, which drops and moves points one by one as OPCFile.writeFile pulls them.
 * execute first resolves the georeference transform for the CRS read from the reader's file and
 * stops early when there is none. For each point, the adjustment by GPS time comes before the
 * georeference, so the transform acts on coordinates that are already adjusted. The wrapping
 * provider is closed once writing ends, whether it succeeded or not, and every failure is printed
 * and returned as false instead of thrown.
 */
package com.torvibex.app.ext.consolidation.execute;

import com.torvibex.app.ext.mapping.util.CreateGeoreferenceFile;
import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.util.Properties;

/**
 * Writes the consolidated point cloud of a Mapping Resource: the points deleted (the "opd" file
 * the reader applies) and those in removed segments go, those in adjusted segments are moved by
 * the adjustment at their GPS time; with a georeference, all points are then transformed by it.
 */
public final class ExecuteAllPointClouds {

    private final PointCloudReaderMR reader;
    private final String outputFile;
    private final TAdjustments adjustments;
    private final GeoreferenceObject georeference;
    private final ProgressMonitor monitor;

    /**
     * Makes the execute.
     *
     * @param reader       The reader of the point cloud (left open).
     * @param outputFile   The point cloud file written.
     * @param adjustments  The adjustments, or null.
     * @param georeference The georeference, or null.
     * @param monitor      The progress monitor, or null.
     */
    public ExecuteAllPointClouds(PointCloudReaderMR reader, String outputFile, TAdjustments adjustments,
                                 GeoreferenceObject georeference, ProgressMonitor monitor) {
        this.reader = reader;
        this.outputFile = outputFile;
        this.adjustments = adjustments;
        this.georeference = georeference;
        this.monitor = monitor;
    }

    /**
     * Writes the consolidated point cloud.
     *
     * @return True when the point cloud was written.
     */
    public boolean execute() {
        try {
            // This one CRS is both the source CRS for the georeference transform and the CRS
            // written into the output file.
            String crs = reader.getFileCRS();
            CoordinateTransform transform = null;
            if (georeference != null) {
                transform = CreateGeoreferenceFile.getCoordinateTransform(georeference, crs);
                // With a georeference but no transform for this CRS, nothing is written, so the
                // output never holds untransformed points.
                if (transform == null) {
                    Message.printError("ExecuteAllPointClouds", "No georeference transform for the point cloud (crs " + crs + ")");
                    return false;
                }
            }
            // Attributes are read along with geometry because nextPoint looks up each point's GPS
            // time attribute.
            PointCloudProvider provider = new ConsolidatedProvider(
                    StandardProvider.create(reader, false, ReadRequest.getGeometryAndAttributes()), adjustments, transform);
            try {
                // A non-null Code is the failure reason; null means the file was written.
                Code error = OPCFile.writeFile(outputFile, crs, provider, new Properties(), monitor);
                if (error != null) {
                    Message.printError("ExecuteAllPointClouds", "Point cloud '" + outputFile + "' not written: " + error);
                    return false;
                }
            } finally {
                // Runs even when writeFile throws; that exception then reaches the outer catch.
                provider.close();
            }
            return true;
        } catch (Exception e) {
            Message.printError("ExecuteAllPointClouds", e, "Error while writing the point cloud '" + outputFile + "'");
            return false;
        }
    }

    /* The points of a provider, consolidated. */
    private static final class ConsolidatedProvider implements PointCloudProvider {

        private final PointCloudProvider provider;
        private final TAdjustments adjustments;
        private final CoordinateTransform transform;
        /**
         * offset and position are reused for every point; each nextPoint overwrites them, so their
         * values only hold during one call.
         */
        private final OPoint3D offset = OPoint3D.create();
        private final Coord3dDouble position = new Coord3dDouble(0, 0, 0);

        ConsolidatedProvider(PointCloudProvider provider, TAdjustments adjustments, CoordinateTransform transform) {
            this.provider = provider;
            this.adjustments = adjustments;
            this.transform = transform;
        }

        @Override
        public void close() {
            provider.close();
        }

        @Override
        public void rewind() throws Exception {
            provider.rewind();
        }

        @Override
        public PointCloudReader hasReader() {
            return null;
        }

        @Override
        public PointAttribute[] getPointAttributes() throws Exception {
            return provider.getPointAttributes();
        }

        @Override
        public boolean hasPointData(String name) throws Exception {
            return provider.hasPointData(name);
        }

        @Override
        public long getPointCountEstimate() throws Exception {
            // The estimate comes from the wrapped provider and counts points before any removal,
            // so it can exceed the number of points written.
            return provider.getPointCountEstimate();
        }

        @Override
        public CloudPoint nextPoint() throws Exception {
            CloudPoint p;
            // Keeps pulling until a point survives; a removed point is skipped with continue, and
            // null from the wrapped provider ends the stream.
            while ((p = provider.nextPoint()) != null) {
                /* Adjustments by GPS time: removed or moved. */
                if (adjustments != null) {
                    // A point with no GPS time, or an empty one, is not removed or moved and only
                    // gets the georeference.
                    AttributeValue time = p.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
                    if (time != null && !time.isEmpty()) {
                        // getAdjustment fills offset for the checked time; with an offset of (0.5,
                        // -0.2, 0), a point at (100, 200, 10) becomes (100.5, 199.8, 10).
                        TAdjustment adjustment = adjustments.getAdjustment(StandardAttributes.checkGPSTime(time.asDouble()), offset);
                        // The mode is matched without regard to case, so "remove" and "REMOVE"
                        // also drop the point.
                        if (adjustment != null && "Remove".equalsIgnoreCase(adjustment.getMode())) {
                            continue;
                        }
                        // The offset is added as is, even when no adjustment was found.
                        p.setX(p.getX() + offset.getX());
                        p.setY(p.getY() + offset.getY());
                        p.setZ(p.getZ() + offset.getZ());
                    }
                }
                /* Georeference. */
                if (transform != null) {
                    position.setX(p.getX());
                    position.setY(p.getY());
                    position.setZ(p.getZ());
                    // Source and target are the same object, so the transformed coordinates
                    // replace the adjusted ones in position before being copied back to the point.
                    transform.transformTo(position, position);
                    p.setX(position.getX());
                    p.setY(position.getY());
                    p.setZ(position.getZ());
                }
                return p;
            }
            return null;
        }

        @Override
        public long skipPoints(long skip) throws Exception {
            // This wrapper, not the wrapped provider, is handed to the lazy skip.
            return StandardProvider.doLazySkipPoints(this, skip);
        }
    }
}
