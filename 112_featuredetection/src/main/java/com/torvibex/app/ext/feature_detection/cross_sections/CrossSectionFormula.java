package com.torvibex.app.ext.feature_detection.cross_sections;

import com.torvibex.app.ext.feature_detection.detection.PointCloudUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

import java.awt.geom.Area;
import java.awt.geom.Path2D;

/**
 * CrossSectionFormula to get all the points within the section area with the specified height extend.
 *
 */
public class CrossSectionFormula extends AttributeFormula {

    /**
     * Attribute telling whether a point belongs to the section.
     */
    private PointAttribute sectionAttribute = new PointAttribute("sectionPt", "Does the point belong to the section?", 1, new AttributeValue(false));

    private OPoint3D center;
    private double sectionHeight;

    private Area sectionArea;

    private SpatialBounds bounds;

    private CRSTransform transform;
    private int level;
    private PointCloudReaderMR reader;

    private Integer[] includeClasses;
    private Integer[] excludeClasses;

    /**
     * Create the formula to get the points which belongs to the section.
     *
     * @param area         section area
     * @param center       center point of the section
     * @param sectionHeight height of the section in meters
     * @param crsDest      CRS in which the output point cloud should be given
     * @param crsSrc       CRS in which the global point cloud is given
     */
    public CrossSectionFormula(SPath area, OPoint3D center, double sectionHeight, String crsDest, String crsSrc, Integer[] includeClasses, Integer[] excludeClasses) {
        // crsDest and crsSrc appear in the opposite order from the CRSTransform arguments below,
        // which converts from crsSrc to crsDest.
        this.center = center;
        this.sectionHeight = sectionHeight;

        // bounds used to limit the number of fragments to read
        transform = new CRSTransform(crsSrc, crsDest);
        bounds = new SpatialBounds();

        // The bounds take every area vertex and are then transformed back into the CRS of the
        // global point cloud, in which block and tile bounds are given.
        for (Coordinate c : area.listCoordinates())
            bounds.addCoordinate(c);
        bounds.transform(transform, true);

        this.includeClasses = includeClasses;
        this.excludeClasses = excludeClasses;

        // create the geometry
        Coordinate[] coordinates = area.listCoordinates();

        // The area needs at least one coordinate, because coordinates[0] is read unconditionally.
        Path2D.Double path2D = new Path2D.Double();
        Coord2dDouble coord = new Coord2dDouble(coordinates[0].getX(), coordinates[0].getY());
        path2D.moveTo(coord.getX(), coord.getY());
        for (int i = 1; i < coordinates.length; i++) {
            path2D.lineTo(coordinates[i].getX(), coordinates[i].getY());
        }
        // Closing the path joins the last vertex to the first; only X and Y are used, so the area
        // test is purely 2D.
        path2D.closePath();

        sectionArea = new Area(path2D);
    }

    /**
     * @see AttributeFormula#getDefaultAttributeValue()
     */
    @Override
    public AttributeValue getDefaultAttributeValue() {
        return sectionAttribute.getDefaultValue();
    }

    /**
     * @see AttributeFormula#prepareFor(PointCloudReaderMR, int)
     */
    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        // Must run before isDefaultBlock and isDefaultTile, which read the reader and level stored
        // here.
        this.level = level;
        this.reader = reader;
        Message.print(CrossSectionsDetector.MODULE, "Loading level " + this.level + ", with " + this.reader.getBlockIndexes(this.level).length + " block.");
    }

    /**
     * Returns true as the formula needs the point geometry.
     */
    @Override
    public PointAttribute getFormulaAttribute() {
        return sectionAttribute;
    }

    /** Only the point positions are tested. */
    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return false;
    }

    public boolean needsGeometry() {
        return true;
    }

    /**
     * @see AttributeFormula#isDefaultBlock(BlockIndex)
     */
    @Override
    public boolean isDefaultBlock(BlockIndex block) throws Exception {
        // A block whose 2D bounds do not overlap the section bounds keeps the default value false
        // without its points being evaluated.
        SpatialBounds blockBounds = reader.getLevelBlockGrid(level).getTileBounds(block.getGridIndex());

        if (bounds.hasOverlap2D(blockBounds))
            return false;

        return true;
    }

    /**
     * @see AttributeFormula#isDefaultTile(BlockIndex, TileIndex)
     */
    @Override
    public boolean isDefaultTile(BlockIndex block, TileIndex tile) throws Exception {
        // Same 2D overlap test as for blocks, applied at tile level.
        SpatialBounds blockBounds = reader.getLevelTileGrid(level).getTileBounds(tile.getGridIndex());

        if (bounds.hasOverlap2D(blockBounds))
            return false;

        return true;
    }

    /**
     * @see AttributeFormula#getFormulaValue(BlockIndex, TileIndex, CloudPoint, AttributeValue)
     */
    @Override
    public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint point, AttributeValue attributeValue) throws Exception {
        // set default value
        getDefaultAttributeValue().copyTo(attributeValue);

        // read the coordinate, and check if the transform actually belongs to the section
        OPoint3D coord = point.getOPoint3D();

        // Points are transformed with the same transform as the bounds before the area test.
        coord = transform.pointTransform(coord);

        if (!sectionArea.contains(coord.getX(), coord.getY()))
            return;

        // check if the point is well classified
        if (!PointCloudUtils.usePoint(point, includeClasses, excludeClasses))
            return;

        // check if the point is in the z-extend of the section
        double depth = this.sectionHeight * 0.5;
        // The height is centered on the section point with inclusive limits; for example, a height
        // of 2 m around z = 100 keeps 99 to 101.
        if (coord.getZ() < (center.getZ() - depth) || coord.getZ() > (center.getZ() + depth))
            return;

        // Only points that pass the area, class and height tests are marked true; every other
        // point keeps false.
        attributeValue.setBoolean(true);
    }

    protected PointAttribute getAttribute() {
        return sectionAttribute;
    }
}
