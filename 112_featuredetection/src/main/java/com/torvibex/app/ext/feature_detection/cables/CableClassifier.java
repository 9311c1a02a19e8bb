package com.torvibex.app.ext.feature_detection.cables;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects the points of detected cables: the points within a buffer distance of the axis of a
 * cable, within a point cloud selection when one is given.
 */
public class CableClassifier extends AttributeFormula {

    /** The selection attribute of the cable points. */
    public static final PointAttribute ATTRIBUTE = new PointAttribute("Cable", "Points of a cable", 1, AttributeValue.FALSE);

    /** The axis segments of every cable, {x0, y0, z0, x1, y1, z1}, in the detector CRS. */
    private final List<double[]> segments = new ArrayList<>();
    private final SpatialBounds bounds = new SpatialBounds();
    private final double buffer;
    private final String detectorCRS;
    private final String pointCloudCRS;
    private AttributeFormula selection;
    private final AttributeValue selectionValue = new AttributeValue();

    /**
     * @param cables the cables, with their axes in the detector CRS
     * @param buffer the distance from an axis within which a point is a cable point
     * @param selectionPath a selection file (.ops) that limits the points, or null
     * @param detectorCRS the CRS of the cables
     * @param pointCloudCRS the CRS of the point cloud
     */
    public CableClassifier(List<Cable> cables, double buffer, String selectionPath, String detectorCRS, String pointCloudCRS) {
        this.buffer = buffer;
        this.detectorCRS = detectorCRS;
        this.pointCloudCRS = pointCloudCRS;
        for (Cable cable : cables) {
            for (PPCable piece : cable.getPPCables()) {
                List<CloudPoint> axis = piece.getPoints();
                for (int i = 1; i < axis.size(); i++) {
                    CloudPoint a = axis.get(i - 1), b = axis.get(i);
                    segments.add(new double[] {a.getX(), a.getY(), a.getZ(), b.getX(), b.getY(), b.getZ()});
                }
                for (CloudPoint p : axis) bounds.addXYZ(p.getX(), p.getY(), p.getZ());
            }
        }
        if (!bounds.isInvalid()) bounds.extendMargin(buffer, true);
        if (selectionPath != null) {
            try {
                selection = OPCFile.openSelectionFile(selectionPath);
            } catch (Exception ex) {
                Message.printError(CableDetector.MODULE, ex, "Failed to open the selection '" + selectionPath + "'");
            }
        }
    }

    /** @return the selection attribute written for the cable points */
    public PointAttribute getAttribute() {
        return ATTRIBUTE;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return ATTRIBUTE;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        if (selection != null) selection.prepareFor(reader, level);
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return selection != null && selection.needsAttribute(attributeIndex, readAttribute);
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        return segments.isEmpty() || (selection != null && selection.isDefaultBlock(blockIndex));
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return segments.isEmpty() || (selection != null && selection.isDefaultTile(blockIndex, tileIndex));
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
        boolean inside = bounds.contains3D(c) && isNearAxis(c);
        if (inside && selection != null) {
            selection.getFormulaValue(blockIndex, tileIndex, point, selectionValue);
            inside = selectionValue.getBoolean();
        }
        value.setBoolean(inside);
    }

    /**
     * Whether a coordinate lies within the buffer distance of a cable axis.
     * @param c the coordinate in the detector CRS
     * @return true for a cable point
     */
    protected boolean isNearAxis(Coord3dDouble c) {
        for (double[] s : segments) {
            double dx = s[3] - s[0], dy = s[4] - s[1], dz = s[5] - s[2];
            double lengthSq = dx * dx + dy * dy + dz * dz;
            double t = lengthSq == 0 ? 0 : ((c.getX() - s[0]) * dx + (c.getY() - s[1]) * dy + (c.getZ() - s[2]) * dz) / lengthSq;
            t = Math.max(0, Math.min(1, t));
            double ex = c.getX() - (s[0] + t * dx), ey = c.getY() - (s[1] + t * dy), ez = c.getZ() - (s[2] + t * dz);
            if (ex * ex + ey * ey + ez * ez <= buffer * buffer) return true;
        }
        return false;
    }

    /** Closes the selection file that limits the points. */
    public void closePointCloudSelectionFormula() {
        if (selection != null) selection.close();
        selection = null;
    }

    @Override
    public void close() {
        closePointCloudSelectionFormula();
    }
}
