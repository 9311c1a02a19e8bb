package com.torvibex.app.ext.feature_detection.boxes;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Selects the points inside a box drawn by the user. The test is done in the local CRS of the box,
 * where the box is a true (oriented) box.
 */
public class BoxClassifier extends AttributeFormula {

    /** The selection attribute of the points in the box. */
    public static final PointAttribute ATTRIBUTE = new PointAttribute("Box", "Points inside a box", 1, AttributeValue.FALSE);

    /** Corner 0 of the box and its three edge vectors, in the local CRS. */
    private final OPoint3D corner;
    private final OPoint3D[] edges;
    private final String boxCRS;
    private String pointCRS;

    /**
     * @param box the box, in its own CRS (the CRS of the view when it names none)
     * @param boxCRS the local CRS of the box
     * @param view the view the box was drawn in
     */
    public BoxClassifier(SpatialBox box, String boxCRS, ViewDefinition view) {
        String crs = box.getCRS() != null ? box.getCRS() : (view != null ? view.getCRS() : boxCRS);
        SpatialBox local = crs == null || crs.equals(boxCRS) ? box : transform(box, crs, boxCRS);
        this.boxCRS = boxCRS;
        this.pointCRS = crs;
        this.corner = local.getRibCenterPoint(0);
        this.edges = new OPoint3D[] {local.getRibCenterPoint(1).subtract(corner), local.getRibCenterPoint(2).subtract(corner),
                local.getRibCenterPoint(4).subtract(corner)};
    }

    /* The box in another CRS; the box keeps its own CRS name when it has one. */
    private static SpatialBox transform(SpatialBox box, String crs, String target) {
        if (box.getCRS() != null) return box.transformToCRS(target);
        SpatialBox named = new SpatialBox(crs, box.getOrigin(), box.getSizeX(), box.getSizeY(), box.getSizeZ());
        return named.transformToCRS(target);
    }

    /**
     * Whether a coordinate of the local CRS lies inside the box.
     * @param c the coordinate
     * @return true inside (the faces included)
     */
    protected boolean isInside(Coord3dDouble c) {
        double dx = c.getX() - corner.getX(), dy = c.getY() - corner.getY(), dz = c.getZ() - corner.getZ();
        for (OPoint3D e : edges) {
            double t = dx * e.getX() + dy * e.getY() + dz * e.getZ();
            if (t < 0 || t > e.getSquaredLength()) return false;
        }
        return true;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return ATTRIBUTE;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    /** The points are read in the CRS of the file. */
    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        if (reader != null && reader.getFileCRS() != null) pointCRS = reader.getFileCRS();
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
        return false;
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) throws Exception {
        return false;
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        Coord3dDouble c = point.getCoordinate();
        if (pointCRS != null && !pointCRS.equals(boxCRS)) c = CRSTransform.transformCoordinate(c, pointCRS, boxCRS);
        value.setBoolean(isInside(c));
    }
}
