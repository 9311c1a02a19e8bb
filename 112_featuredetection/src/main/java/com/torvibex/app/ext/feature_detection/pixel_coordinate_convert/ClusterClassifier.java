package com.torvibex.app.ext.feature_detection.pixel_coordinate_convert;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Selects the points of the cluster of a converted annotation: the points of the point cloud at
 * the positions of the cluster points (to the millimetre).
 */
public class ClusterClassifier extends AttributeFormula {

    /** The selection attribute of the cluster points. */
    public static final PointAttribute ATTRIBUTE = new PointAttribute("annotationPt", "Does the point belong to the converted annotation?", 1, AttributeValue.FALSE);

    /** The resolution of the position match (m). */
    private static final double RESOLUTION = 0.001;

    private final Set<String> positions = new HashSet<>();
    private final SpatialBounds bounds = new SpatialBounds();
    private final String pointCloudCRS;
    private final String detectorCRS;

    /**
     * @param points the cluster points, in the detector CRS
     * @param detectorCRS the CRS of the cluster points
     * @param pointCloudCRS the CRS of the point cloud
     */
    public ClusterClassifier(List<Coord3dDouble> points, String detectorCRS, String pointCloudCRS) {
        this.pointCloudCRS = pointCloudCRS;
        this.detectorCRS = detectorCRS;
        for (Coord3dDouble c : points) {
            positions.add(key(c));
            bounds.addCoordinate(c);
        }
        if (!bounds.isInvalid()) bounds.extendMargin(RESOLUTION, true);
    }

    /* The position of a coordinate, rounded to the resolution. */
    private static String key(Coord3dDouble c) {
        return Math.round(c.getX() / RESOLUTION) + "/" + Math.round(c.getY() / RESOLUTION) + "/" + Math.round(c.getZ() / RESOLUTION);
    }

    /** @return the selection attribute written for the cluster points */
    protected PointAttribute getAttribute() {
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
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return false;
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) throws Exception {
        return positions.isEmpty();
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return positions.isEmpty();
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, detectorCRS);
        value.setBoolean(bounds.contains3D(c) && positions.contains(key(c)));
    }
}
