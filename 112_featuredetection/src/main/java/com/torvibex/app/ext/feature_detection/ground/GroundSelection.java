package com.torvibex.app.ext.feature_detection.ground;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.image.images.RasterImage;
import com.torvibex.tool.image.raster.DoubleRaster;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Selects the ground points of a point cloud, or the points above the ground, against a ground
 * DEM (in the local CRS): a point is ground when it lies no higher than the ground thickness above
 * the ground surface (the DEM height plus the vertical offset). Points outside the DEM, on a hole
 * of it, outside the bounds (when given) or of a class the filter leaves out are never ground.
 */
public class GroundSelection extends AttributeFormula {

    /** The selection of the ground points. */
    public static final PointAttribute ATTRIBUTE_IS_GROUND = new PointAttribute("Ground", "Ground point", 1, AttributeValue.FALSE);
    /** The selection of the points above the ground. */
    public static final PointAttribute ATTRIBUTE_ABOVE_GROUND = new PointAttribute("AboveGround", "Point above the ground", 1, AttributeValue.FALSE);

    private final String sourceCRS;
    private final String localCRS;
    private final SpatialBounds bounds;
    private final double[] ground;
    private final double[] zMin;
    private final double[] range;
    private final int width;
    private final int height;
    private final AffineTransform worldToPixel;
    private final double holeValue;
    private final double verticalOffset;
    private final double groundThickness;
    private final boolean keepGround;
    private final boolean classificationFilter;
    private final Integer[] classificationInclude;
    private final Integer[] classificationExclude;

    /**
     * @param sourceCRS the CRS of the point cloud
     * @param localCRS the CRS of the DEMs
     * @param bounds the part of the cloud (local CRS) to classify, or null for all
     * @param zMinDEM the lowest heights of the cells, or null to take every DEM cell as ground
     * @param rangeDEM the height ranges of the cells, with zMinDEM
     * @param groundDEM the ground heights
     * @param holeValue the value of DEM cells without a height
     * @param verticalOffset the height of the ground surface above the DEM
     * @param groundThickness the thickness of the ground layer
     * @param keepGround true to select the ground points, false for the points above it
     * @param classificationFilter true when a class filter applies
     * @param classificationInclude the classes that may be ground, or null
     * @param classificationExclude the classes that are never ground, or null
     * @throws Exception when the DEM has no invertible geo transform
     */
    public GroundSelection(String sourceCRS, String localCRS, SpatialBounds bounds, RasterImage zMinDEM, RasterImage rangeDEM,
            RasterImage groundDEM, double holeValue, double verticalOffset, double groundThickness, boolean keepGround,
            boolean classificationFilter, Integer[] classificationInclude, Integer[] classificationExclude) throws Exception {
        this.sourceCRS = sourceCRS;
        this.localCRS = localCRS;
        this.bounds = bounds;
        this.width = groundDEM.getWidth();
        this.height = groundDEM.getHeight();
        this.ground = ((DoubleRaster) groundDEM.getRaster()).getDoubleBuffer();
        this.zMin = zMinDEM == null ? null : ((DoubleRaster) zMinDEM.getRaster()).getDoubleBuffer();
        this.range = rangeDEM == null ? null : ((DoubleRaster) rangeDEM.getRaster()).getDoubleBuffer();
        this.worldToPixel = groundDEM.getGeoTransform().createInverse();
        this.holeValue = holeValue;
        this.verticalOffset = verticalOffset;
        this.groundThickness = groundThickness;
        this.keepGround = keepGround;
        this.classificationFilter = classificationFilter;
        this.classificationInclude = classificationInclude;
        this.classificationExclude = classificationExclude;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return keepGround ? ATTRIBUTE_IS_GROUND : ATTRIBUTE_ABOVE_GROUND;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) {
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return classificationFilter && StandardAttributes.CLASSIFICATION.getName().equals(readAttribute.getName());
    }

    @Override
    public boolean isDefaultBlock(BlockIndex blockIndex) {
        return false;
    }

    @Override
    public boolean isDefaultTile(BlockIndex blockIndex, TileIndex tileIndex) {
        return false;
    }

    /**
     * Whether a point (in the local CRS) is a ground point, by the DEM alone.
     * @param x the x in the local CRS
     * @param y the y
     * @param z the height
     * @return true for a ground point
     */
    public boolean isGround(double x, double y, double z) {
        Point2D pixel = worldToPixel.transform(new Point2D.Double(x, y), null);
        int col = (int) Math.floor(pixel.getX());
        int row = (int) Math.floor(pixel.getY());
        if (col < 0 || row < 0 || col >= width || row >= height)
            return false;
        int index = row * width + col;
        double g = ground[index];
        if (g == holeValue || Double.isNaN(g))
            return false;
        /* A cell whose lowest point lies well above the ground surface holds no ground (a roof). */
        if (zMin != null && range != null && zMin[index] != holeValue && zMin[index] - (g + verticalOffset) > groundThickness)
            return false;
        return z - (g + verticalOffset) <= groundThickness;
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) {
        Coord3dDouble c = CRSTransform.transformCoordinate(point.getCoordinate(), sourceCRS, localCRS);
        if (bounds != null && !bounds.contains2D(c)) {
            value.setBoolean(false);
            return;
        }
        boolean isGround = (!classificationFilter || PointCloudUtils.usePoint(point, classificationInclude, classificationExclude))
                && isGround(c.getX(), c.getY(), c.getZ());
        value.setBoolean(keepGround ? isGround : !isGround);
    }
}
