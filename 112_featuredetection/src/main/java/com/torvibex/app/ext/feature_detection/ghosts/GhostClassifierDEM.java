package com.torvibex.app.ext.feature_detection.ghosts;

import com.torvibex.app.ext.feature_detection.dem.DEM;
import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

/**
 * Selects the ghost points of a street: the points inside the street area (of a tile) that float
 * between a least and a largest offset above the ground (people, passing cars). The ground is a
 * DEM, or a fixed height. Points of classes the filter leaves out are never ghosts.
 */
public class GhostClassifierDEM extends AttributeFormula {

    /** The selection attribute of the ghost points. */
    public static final PointAttribute ghostAttribute = new PointAttribute("Ghost", "Ghost point", 1, AttributeValue.FALSE);

    private final StreetAreasReader streetAreas;
    private final DEM dem;
    private final String groundCRS;
    private final double fixedGroundHeight;
    private final double minGroundOffset;
    private final double maxGroundOffset;
    private final Integer[] validClasses;
    private final Integer[] invalidClasses;
    private String pointCloudCRS;

    /**
     * Ghosts against a DEM.
     * @param streetAreas the street area, in its CRS
     * @param dem the ground
     * @param minGroundOffset the least height of a ghost above the ground
     * @param maxGroundOffset the largest height of a ghost above the ground
     * @param validClasses the classes that may be ghosts, or null
     * @param invalidClasses the classes that are never ghosts, or null
     */
    public GhostClassifierDEM(StreetAreasReader streetAreas, DEM dem, double minGroundOffset, double maxGroundOffset,
            Integer[] validClasses, Integer[] invalidClasses) {
        this(streetAreas, dem, dem == null ? null : dem.getCRS(), Double.NaN, minGroundOffset, maxGroundOffset, validClasses, invalidClasses);
    }

    /**
     * Ghosts above a fixed ground height.
     * @param streetAreas the street area, in its CRS
     * @param groundCRS the CRS the ground height is given in
     * @param fixedGroundHeight the ground height
     * @param minGroundOffset the least height of a ghost above the ground
     * @param maxGroundOffset the largest height of a ghost above the ground
     * @param validClasses the classes that may be ghosts, or null
     * @param invalidClasses the classes that are never ghosts, or null
     */
    public GhostClassifierDEM(StreetAreasReader streetAreas, String groundCRS, double fixedGroundHeight, double minGroundOffset,
            double maxGroundOffset, Integer[] validClasses, Integer[] invalidClasses) {
        this(streetAreas, null, groundCRS, fixedGroundHeight, minGroundOffset, maxGroundOffset, validClasses, invalidClasses);
    }

    private GhostClassifierDEM(StreetAreasReader streetAreas, DEM dem, String groundCRS, double fixedGroundHeight, double minGroundOffset,
            double maxGroundOffset, Integer[] validClasses, Integer[] invalidClasses) {
        this.streetAreas = streetAreas;
        this.dem = dem;
        this.groundCRS = groundCRS != null ? groundCRS : streetAreas.getCRS();
        this.fixedGroundHeight = fixedGroundHeight;
        this.minGroundOffset = minGroundOffset;
        this.maxGroundOffset = maxGroundOffset;
        this.validClasses = validClasses;
        this.invalidClasses = invalidClasses;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return ghostAttribute;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return FALSE;
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        pointCloudCRS = DataSetCRS.getResourceCRS(reader.getFileName());
        if (pointCloudCRS == null)
            pointCloudCRS = reader.getFileCRS();
    }

    @Override
    public boolean needsGeometry() {
        return true;
    }

    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return (validClasses != null || invalidClasses != null) && StandardAttributes.CLASSIFICATION.getName().equals(readAttribute.getName());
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
     * The ground height at a position.
     * @param c the position in the ground CRS
     * @return the height, or null where the DEM has none
     * @throws Exception when the DEM cannot be read
     */
    public Double getGroundHeight(Coord3dDouble c) throws Exception {
        if (dem == null)
            return fixedGroundHeight;
        return dem.getDEMHeight(c, groundCRS);
    }

    @Override
    public void getFormulaValue(BlockIndex blockIndex, TileIndex tileIndex, CloudPoint point, AttributeValue value) throws Exception {
        value.setBoolean(false);
        if (!PointCloudUtils.usePoint(point, validClasses, invalidClasses))
            return;
        Coord3dDouble street = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, streetAreas.getCRS());
        if (!streetAreas.contains(street.getX(), street.getY()))
            return;
        Coord3dDouble ground = CRSTransform.transformCoordinate(point.getCoordinate(), pointCloudCRS, groundCRS);
        Double groundHeight = getGroundHeight(ground);
        if (groundHeight == null || (dem != null && groundHeight == dem.getInvalidHeight()))
            return;
        double offset = ground.getZ() - groundHeight;
        value.setBoolean(offset >= minGroundOffset && offset <= maxGroundOffset);
    }
}
