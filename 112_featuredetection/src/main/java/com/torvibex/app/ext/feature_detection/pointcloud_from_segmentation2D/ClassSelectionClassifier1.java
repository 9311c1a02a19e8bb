/*
 * Classifies cloud points as belonging to a 2D segmentation by projecting each one into a photo
 * and reading a boolean pixel mask. The constructor precomputes the shared state that every later
 * call reads: a transform from the detector's POINTCLOUD_CRS to DETECTOR_CRS, a java.awt Area
 * built from the segmentation area's x/y vertices, and a copy of the area's bounding box passed
 * through that transform. prepareFor stores the reader and level, and the block and tile tests
 * need both, so it must run first. Blocks and tiles whose 2D bounds miss the box keep the default
 * false. For other points, getFormulaValue applies cheap bounds and polygon tests before the
 * costlier photo projection and mask lookup.
 */
package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.photo.photo.BufferPixelPosition;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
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

public class ClassSelectionClassifier1 extends AttributeFormula {

    //The class label attribute
    private PointAttribute attribute = new PointAttribute("segmentationPt", "Does the point belong to the segmentation?", 1, new AttributeValue(false));

    //The detector attributes
    private PointCloudFromSegmentation2DDetector detector;

    //The pointcloud reader
    private PointCloudReaderMR reader;

    //The level to process
    private int level;

    //The area in which the segmentation was evaluated
    private SpatialArea area;

    //The photo projection and the segmented pixel mask
    private PhotoProjection projection;
    /**
     * The mask is indexed [row][column], matching pixel fy then fx.
     */
    private boolean[][] selectionMask;

    //Fast access to area with 2D test
    private SpatialBounds bounds;
    private SpatialBounds transformedBounds;
    private CRSTransform pointCloudToDetectorTransform;
    private Area clipArea;
    private SPath path;

    /**
     * One buffer is reused for every projected point, and each projection overwrites it.
     */
    private BufferPixelPosition pixelPosition;
    private CRSTransform positionTransform;

    /**
     * This counts points that passed both area tests and were sent to projection, including those
     * whose projection then failed.
     */
    private int evaluatedCount = 0;

    /**
     * Creates the selection classifier for the specified segmentation data
     * @param area The 3D segmentation area
     * @param projection The photo projection
     * @param mask The segmented pixel mask
     * @param detector The parent detector
     */
    public ClassSelectionClassifier1(SpatialArea area, PhotoProjection projection, boolean[][] mask, PointCloudFromSegmentation2DDetector detector){
        super();
        this.area = area;
        this.projection = projection;
        this.selectionMask = mask;
        this.detector = detector;

        bounds = this.area.getBoundingBox();


        pointCloudToDetectorTransform = new CRSTransform(this.detector.POINTCLOUD_CRS, this.detector.DETECTOR_CRS);

        Coordinate[] path2D = area.listCoordinates();
        Path2D path = new Path2D.Double();
        // The area must have at least one coordinate; on an empty array, path2D[0] throws
        // ArrayIndexOutOfBoundsException.
        Coord2dDouble coord0 = new Coord2dDouble(path2D[0].getX(), path2D[0].getY());
        path.moveTo(coord0.getX(), coord0.getY());
        for(int i = 1; i < path2D.length; ++i) {
            path.lineTo(path2D[i].getX(), path2D[i].getY());
        }
        // closePath joins the last vertex back to the first, so the coordinate list does not need
        // to repeat its start point.
        path.closePath();

        // The Area keeps only x and y, so the containment test below ignores height.
        clipArea = new Area(path);

        this.path = this.area.getPath();

        transformedBounds = bounds.copy();
        transformedBounds.transform(pointCloudToDetectorTransform, true);

        this.pixelPosition = BufferPixelPosition.create();
        // This maps detector coordinates into the position CRS expected by the photo projection,
        // and it is applied just before getPixelPositionWorld.
        this.positionTransform = new CRSTransform(this.detector.DETECTOR_CRS, projection.getPositionCRS());
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return this.attribute;
    }

    /** Only the point positions are read. */
    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        // Returning false for every attribute, together with needsGeometry returning true, means
        // the reader supplies only point positions.
        return false;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return attribute.getDefaultValue();
    }
    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        this.level = level;
        this.reader = reader;

        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Loading level " + this.level + ", with " + this.reader.getBlockIndexes(this.level).length + " block.");
    }

    @Override
    public boolean isDefaultBlock(BlockIndex block) throws Exception {
        SpatialBounds blockBounds = this.reader.getLevelBlockGrid(this.level).getTileBounds(block.getGridIndex());
        // A block with no 2D overlap is reported as default, so all its points get false without
        // being visited.
        if (transformedBounds.hasOverlap2D(blockBounds)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isDefaultTile(BlockIndex block, TileIndex tile) throws Exception {
        SpatialBounds tileBounds = this.reader.getLevelTileGrid(this.level).getTileBounds(tile.getGridIndex());
        // Tiles are filtered the same way inside blocks that passed the block test.
        if (transformedBounds.hasOverlap2D(tileBounds)) {
            return false;
        }
        return true;

    }

    public boolean needsGeometry() {
        return true;
    }

    @Override
    public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint pt, AttributeValue v) throws Exception {
        // The false default is copied first, so every early return below leaves the point outside
        // the segmentation.
        getDefaultAttributeValue().copyTo(v);

        // This bounding-box test runs on the untransformed coordinate and avoids the transform for
        // points far from the area.
        if (!transformedBounds.contains2D(pt.getCoordinate())) {
            return;
        }

        OPoint3D p = pointCloudToDetectorTransform.pointTransform(pt.getOPoint3D());
        if (!clipArea.contains(p.getX(), p.getY())) {
            return;
        }

        // project the point into the photo
        boolean isOk = projection.getPixelPositionWorld(positionTransform.pointTransform(p), pixelPosition, true);

        evaluatedCount+=1;

        if(!isOk){
            return;
        }

        if(!pixelPosition.isValid()) {
            return;
        }


        // The casts truncate, so fx = 12.7 and fy = 3.2 read selectionMask[3][12].
        if(this.selectionMask[(int) pixelPosition.fy][(int) pixelPosition.fx]){
            v.setBoolean(true);
        }
    }

    protected PointAttribute getAttribute(){
        return this.attribute;
    }

}
