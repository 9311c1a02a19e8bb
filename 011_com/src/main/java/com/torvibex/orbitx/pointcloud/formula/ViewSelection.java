package com.torvibex.orbitx.pointcloud.formula;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.awt.Rectangle;
import java.awt.geom.Area;

/**
 * Selects the points that a view shows inside a pixel region: a rectangle, an area or a mask of
 * view pixels (non-zero where selected, row by row). Points farther from the camera than the clip
 * distance (when positive) are not selected.
 */
public final class ViewSelection extends AttributeFormula {

    /** The selection attribute. */
    private static final PointAttribute SELECTION = new PointAttribute("Selection", "", 1, FALSE);

    private final String crs;
    private final ViewProjection projection;
    private final int viewWidth;
    private final int viewHeight;
    private final Rectangle rectangle;
    private final Area area;
    private final int[] mask;
    private final double clipDistance;

    /** Transform from the point cloud CRS to the view CRS (null if the same). */
    private CRSTransform transform;

    private final Coord3dDouble position = new Coord3dDouble(0, 0, 0);
    private final OPoint3D pixel = OPoint3D.create();
    private final OPoint3D viewPoint = OPoint3D.create();

    private ViewSelection(String crs, ViewDefinition view, Rectangle rectangle, Area area, int[] mask, double clipDistance) {
        this.crs = crs;
        this.projection = view.getProjection();
        this.viewWidth = view.getViewWidth();
        this.viewHeight = view.getViewHeight();
        this.rectangle = rectangle;
        this.area = area;
        this.mask = mask;
        this.clipDistance = clipDistance;
    }

    /** Selects the points shown inside a pixel rectangle. */
    public ViewSelection(String crs, ViewDefinition view, Rectangle rectangle, double clipDistance) {
        this(crs, view, rectangle, null, null, clipDistance);
    }

    /** Selects the points shown inside a pixel area. */
    public ViewSelection(String crs, ViewDefinition view, Area area, double clipDistance) {
        this(crs, view, null, area, null, clipDistance);
    }

    /** Selects the points shown on the non-zero pixels of a view mask. */
    public ViewSelection(String crs, ViewDefinition view, int[] mask, double clipDistance) {
        this(crs, view, null, null, mask, clipDistance);
    }

    @Override
    public PointAttribute getFormulaAttribute() { return SELECTION; }

    @Override
    public AttributeValue getDefaultAttributeValue() { return FALSE; }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) {
        transform = CRSTransform.createIfNeeded(crs, projection.getCRS());
    }

    @Override
    public boolean needsGeometry() { return true; }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) { return false; }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) { return false; }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) { return false; }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) {
        position.setX(point.getX());
        position.setY(point.getY());
        position.setZ(point.getZ());
        if (transform != null) transform.transformTo(position, position);
        value.setBoolean(isSelected());
    }

    /* True if the current position is shown inside the region and within the clip distance. */
    private boolean isSelected() {
        if (!projection.worldCoordinateToPixel(position, pixel)) return false;
        if (clipDistance > 0.0) {
            projection.worldCoordinateToView(position, viewPoint);
            if (viewPoint.getLength() > clipDistance) return false;
        }
        double x = pixel.getX();
        double y = pixel.getY();
        if (rectangle != null) return rectangle.contains(x, y);
        if (area != null) return area.contains(x, y);
        int px = (int) Math.floor(x);
        int py = (int) Math.floor(y);
        if (px < 0 || py < 0 || px >= viewWidth || py >= viewHeight) return false;
        int i = py * viewWidth + px;
        return i < mask.length && mask[i] != 0;
    }
}
