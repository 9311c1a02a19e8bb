/*
 * Computes a per-point float attribute, the distance from each point to the closest image, as a
 * formula run by a point cloud reader. prepareFor must come first, because it stores the reader
 * and level that isDefaultBlock and isDefaultTile use to fetch grid bounds. Blocks and tiles whose
 * 2D extent, moved into the detector CRS, misses the detection bounds are reported as default and
 * keep the default value. For the rest, getFormulaValue transforms each point, keeps it only if
 * inside the bounds and the optional area, then writes a voxel-grid distance or a direct
 * nearest-photo distance.
 */
package com.torvibex.app.ext.feature_detection.image_coverage;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.message.Message;

public class ImageCoverageClassifier extends AttributeFormula {

    /**
     * Sole output attribute; its default value is what every point is reset to before evaluation
     * and what getDefaultAttributeValue hands out.
     */
    public PointAttribute attribute =  new PointAttribute("closestImg", "Distance to closest image",
            6, new AttributeValue(false));

    //parameters
    private SpatialBounds bounds;
    /**
     * Set only by the four-argument constructor; when null, the rectangular bounds alone limit
     * which points get a distance.
     */
    private SpatialArea area;
    /**
     * When non-null, distances are looked up here instead of searched per point against the
     * photos.
     */
    private VoxelGrid voxelGrid;
    private Detector detector;

    //cached vars
    private PointCloudReaderMR reader;
    private int level;
    private String pointCloudCrs;
    private String detectorCrs;
    private double invalidValue;

    /**
     * Both CRS names and the invalid value are copied from the detector's inner detector once, at
     * construction.
     */
    public ImageCoverageClassifier(VoxelGrid voxelGrid, SpatialBounds bounds,  Detector detector) {
        this.bounds = bounds;
        this.voxelGrid = voxelGrid;
        this.detector = detector;
        this.pointCloudCrs = detector.detector.POINTCLOUD_CRS;
        this.detectorCrs = detector.detector.DETECTOR_CRS;
        this.invalidValue = detector.detector.params._invalidValue;

    }

    public ImageCoverageClassifier(VoxelGrid voxelGrid, SpatialBounds bounds, SpatialArea area, Detector detector) {
        this.bounds = bounds;
        this.area = area;
        this.voxelGrid = voxelGrid;
        this.detector = detector;
        this.pointCloudCrs = detector.detector.POINTCLOUD_CRS;
        this.detectorCrs = detector.detector.DETECTOR_CRS;
        this.invalidValue = detector.detector.params._invalidValue;
    }

    @Override
    public PointAttribute getFormulaAttribute() {
        return this.attribute;
    }

    /** Only the point positions are read. */
    @Override
    public boolean needsAttribute(int attributeIndex, PointAttribute readAttribute) {
        return false;
    }

    @Override
    public AttributeValue getDefaultAttributeValue() {
        return attribute.getDefaultValue();
    }

    @Override
    public void prepareFor(PointCloudReaderMR reader, int level) throws Exception {
        this.reader = reader;
        this.level = level;
        Message.print(ImageCoverageDetector.MODULE, "Loading level " + this.level + ", with " + reader.getBlockIndexes(this.level).length + " block.");
    }

    @Override
    public boolean isDefaultBlock(BlockIndex block) throws Exception {

        // Grid bounds come in the point cloud CRS and are transformed in place so they can be
        // compared with bounds, which are in the detector CRS.
        SpatialBounds blockBounds = this.reader.getLevelBlockGrid(level).getTileBounds(block.getGridIndex());
        blockBounds.transformCRS(this.pointCloudCrs, this.detectorCrs);

        // A null bounds makes every block report as default.
        if(bounds != null && bounds.hasOverlap2D(blockBounds))
            return false;

        return true;
    }

    @Override
    public boolean isDefaultTile(BlockIndex block, TileIndex tile) throws Exception {

        SpatialBounds tileBounds = this.reader.getLevelTileGrid(level).getTileBounds(tile.getGridIndex());
        tileBounds.transformCRS(this.pointCloudCrs, this.detectorCrs);

        if(bounds != null && bounds.hasOverlap2D(tileBounds)){
            return false;
        }

        return true;
    }

    @Override
    public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint points, AttributeValue attributeValue) throws Exception {

        // Reset the point
        attributeValue.setFloat4(this.attribute.getDefaultValue().getFloat4());


        // Transformed once and reused for the bounds test, the area test and the distance.
        Coord3dDouble p = CRSTransform.transformCoordinate(points.getCoordinate(), this.pointCloudCrs, this.detectorCrs);

        //Check the detection Bounds
        if(bounds != null) {

            boolean inside2D = false;
            // The area is tested on x and y only, so points inside the rectangle but outside the
            // area path keep the default.
            if(bounds.contains2D(p)){
                if (area == null)
                    inside2D = true;
                else if(area.getPath().contains(p.getX(),p.getY()))
                    inside2D = true;
            }

            // Returning here leaves the default value written at the start of this method.
            if(!inside2D)
                return;
        }


        //Distance taken from the voxel grid
        if(voxelGrid != null) {
            // This branch does not feed the detector's statistics; only the direct photo search
            // below does.
            double distance = voxelGrid.getVoxelDistance(p);
            attributeValue.setFloat4((float) distance);
        }
        //Distance to the closest photo
        else{
            // The double distance is narrowed to float for storage, while the statistics receive
            // the full double.
            double distance = VoxelGrid.findDistanceToClosestPhoto(p, detector);
            attributeValue.setFloat4((float) distance);
            detector.addValueToStatistics(distance);
        }
    }

    public boolean needsGeometry() {
        return true;
    }
}
