package com.torvibex.orbitx.pointcloud.tool.trajectory;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.util.Properties;

/**
 * Point cloud operations of trajectory adjustment, by the GPS time of the points: select, clip
 * and adjust the points of a time range of a multi-resolution (OPC) point cloud.
 */
public final class OPCTrajectory {

    /** The selection attribute. */
    private static final PointAttribute SELECTION = new PointAttribute("Selection", "", 1, AttributeValue.FALSE);

    /** No instances. */
    private OPCTrajectory() {
    }

    /** Opens a multi-resolution point cloud, or returns null when it can't be opened as one. */
    public static PointCloudReaderMR openPointCloud(String fileName) {
        try {
            PointCloudReader reader = StandardReaders.getReader(fileName);
            if (reader instanceof PointCloudReaderMR) return (PointCloudReaderMR) reader;
            reader.close();
            Message.printError("OPCTrajectory", "Point cloud '" + fileName + "' is not multi-resolution");
        } catch (Exception e) {
            Message.printError("OPCTrajectory", e, "Can't open point cloud '" + fileName + "'");
        }
        return null;
    }

    /* The standard GPS time of a point, or NaN when it has none. */
    private static double getTime(CloudPoint point) {
        AttributeValue time = point.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
        if (time == null || time.isEmpty()) return Double.NaN;
        return StandardAttributes.checkGPSTime(time.asDouble());
    }

    /** Writes a selection file of the points whose GPS time lies in [t0, t1]. */
    public static Code createSelectionFile(PointCloudReaderMR reader, final double t0, final double t1,
                                           String selectionFile) throws Exception {
        AttributeFormula formula = new AttributeFormula() {
            @Override
            public PointAttribute getFormulaAttribute() { return SELECTION; }

            @Override
            public AttributeValue getDefaultAttributeValue() { return FALSE; }

            @Override
            public void prepareFor(PointCloudReaderMR r, int level) {
                Message.print("OPCTrajectory", "Selecting times " + t0 + " to " + t1 + " on level " + level);
            }

            @Override
            public boolean needsGeometry() { return false; }

            @Override
            public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
                return readAttribute.hasName(StandardAttributes.GPS_TIME.getName());
            }

            @Override
            public boolean isDefaultBlock(BlockIndex blockIndex) { return false; }

            @Override
            public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) { return false; }

            @Override
            public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) {
                double t = getTime(point);
                value.setBoolean(t >= t0 && t <= t1);
            }
        };
        return OPCFile.createSelectionFile(reader.getFileName(), selectionFile, SELECTION, formula, null);
    }

    /** Writes the points of a file whose GPS time lies in [t0, t1] (or, with removePart, the others). */
    public static Code clipPart(String fileName, double t0, double t1, boolean removePart, String outputFileName,
                                ProgressMonitor monitor) throws Exception {
        return clipPart(fileName, t0, t1, removePart, outputFileName, new Properties(), monitor);
    }

    /**
     * Writes the points of a file whose GPS time lies in [t0, t1] (or, with removePart, the others),
     * with the given write options.
     */
    public static Code clipPart(String fileName, double t0, double t1, boolean removePart, String outputFileName,
                                Properties options, ProgressMonitor monitor) throws Exception {
        PointCloudReaderMR reader = openPointCloud(fileName);
        if (reader == null) throw new IllegalArgumentException("OPCTrajectory : Can't read '" + fileName + "'");
        TAdjustment clip = new TAdjustment("Remove", t0, t1);
        clip.calculate();
        PointCloudProvider provider = new AdjustedProvider(
                StandardProvider.create(reader, true, ReadRequest.getGeometryAndAttributes()), clip, !removePart);
        try {
            return OPCFile.writeFile(outputFileName, reader.getFileCRS(), provider, options, monitor);
        } finally {
            provider.close();
        }
    }

    /**
     * Writes an adjusted copy of a point cloud: a "Remove" adjustment leaves out the points of its
     * time range, an "Adjust" adjustment moves them by its offsets.
     */
    public static Code adjustPart(PointCloudReaderMR reader, TAdjustment adjustment, String relativePath,
                                  String outputFileName, ProgressMonitor monitor) throws Exception {
        Message.print("OPCTrajectory", "Applying " + adjustment + " to '" + relativePath + "'");
        PointCloudProvider provider = new AdjustedProvider(
                StandardProvider.create(reader, false, ReadRequest.getGeometryAndAttributes()), adjustment, false);
        try {
            return OPCFile.writeFile(outputFileName, reader.getFileCRS(), provider, new Properties(), monitor);
        } finally {
            provider.close();
        }
    }

    /**
     * The points of a provider with an adjustment applied. With keepRangeOnly only the points in
     * the adjustment range are provided, unchanged.
     */
    private static final class AdjustedProvider implements PointCloudProvider {

        private final PointCloudProvider provider;
        private final TAdjustment adjustment;
        private final boolean keepRangeOnly;
        private final OPoint3D offset = OPoint3D.create();

        AdjustedProvider(PointCloudProvider provider, TAdjustment adjustment, boolean keepRangeOnly) {
            this.provider = provider;
            this.adjustment = adjustment;
            this.keepRangeOnly = keepRangeOnly;
        }

        @Override
        public void close() { provider.close(); }

        @Override
        public void rewind() throws Exception { provider.rewind(); }

        @Override
        public PointCloudReader hasReader() { return null; }

        @Override
        public PointAttribute[] getPointAttributes() throws Exception { return provider.getPointAttributes(); }

        @Override
        public boolean hasPointData(String name) throws Exception { return provider.hasPointData(name); }

        @Override
        public long getPointCountEstimate() throws Exception { return provider.getPointCountEstimate(); }

        @Override
        public CloudPoint nextPoint() throws Exception {
            CloudPoint p;
            while ((p = provider.nextPoint()) != null) {
                double t = getTime(p);
                boolean inRange = !Double.isNaN(t) && adjustment.hasT(t);
                if (keepRangeOnly) {
                    if (inRange) return p;
                    continue;
                }
                if (!inRange) return p;
                if (adjustment.getMode().equalsIgnoreCase("Remove")) continue;
                adjustment.getAdjustment(t, offset);
                p.setX(p.getX() + offset.getX());
                p.setY(p.getY() + offset.getY());
                p.setZ(p.getZ() + offset.getZ());
                return p;
            }
            return null;
        }

        @Override
        public long skipPoints(long skip) throws Exception {
            return StandardProvider.doLazySkipPoints(this, skip);
        }
    }
}
