package com.torvibex.app.ext.feature_detection.pointcloud_from_segmentation2D;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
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
 * Refines ClassSelectionClassifier1: a segmented point is kept only when no cloud point near its
 * line of sight to the center lies at or past objectThickness along that line.
 */
public class ClassSelectionClassifier2 extends AttributeFormula {

    //The class label attribute
    private PointAttribute attribute = new PointAttribute("segmentationPt", "Does the point belong to the segmentation?", 1, new AttributeValue(false));

    //The detector attributes
    private PointCloudFromSegmentation2DDetector detector;

    //The pointcloud reader
    private PointCloudReaderMR reader;

    //The level to process
    private int level;

    private Coord3dDouble center;
    private List<OPoint3D> points;

    private ClassSelectionClassifier1 segmentationClassifier;

    private double objectThickness;
    private double lineOfSightRadius;
    private CRSTransform transform;

    /**
     * Creates the classifier rejecting segmented points whose line of sight to the center is obstructed
     * @param center The line of sight center
     * @param cloudPointList The cloud point list
     * @param segmentationClassifier The segmentation classifier
     * @param detector The parent detection
     */
    public ClassSelectionClassifier2(Coord3dDouble center, List<OPoint3D> cloudPointList, ClassSelectionClassifier1 segmentationClassifier, PointCloudFromSegmentation2DDetector detector){
        super();
        this.center = center;
        this.points = cloudPointList;
        this.segmentationClassifier = segmentationClassifier;
        this.detector = detector;

        // Parameters are read once here; later changes to params are not seen.
        this.objectThickness = this.detector.params._objectThickness;
        this.lineOfSightRadius = this.detector.params._lineOfSightRadius;
        this.transform = new CRSTransform(detector.POINTCLOUD_CRS, detector.DETECTOR_CRS);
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
        this.level = level;
        this.reader = reader;

        Message.print(PointCloudFromSegmentation2DDetector.MODULE, "Loading level " + this.level + ", with " + this.reader.getBlockIndexes(this.level).length + " block.");

        // The inner classifier gets the same reader and level, since its block, tile and point
        // tests depend on them.
        this.segmentationClassifier.prepareFor(reader, level);
    }

    @Override
    public boolean isDefaultBlock(BlockIndex block) throws Exception {
        return this.segmentationClassifier.isDefaultBlock(block);
    }

    @Override
    public boolean isDefaultTile(BlockIndex block, TileIndex tile) throws Exception {
        return this.segmentationClassifier.isDefaultTile(block, tile);

    }

    public boolean needsGeometry() {
        return true;
    }

    @Override
    public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint pt, AttributeValue v) throws Exception {
        // The inner classifier writes v first; points it rejects stay false and skip the costly
        // line-of-sight search.
        this.segmentationClassifier.getFormulaValue(block,tile,pt,v);
        if(!v.getBoolean()){
            return;
        }

        // line of sight from the point (in detector coordinates) to the center
        OLine3D line= OLine3D.fromCoordinates(transform.transform(pt.getCoordinate()), center);

        // get density points around line in the radius
        double radius = this.lineOfSightRadius;
        // Only points inside the box spanned by the two end points are measured against the
        // radius.
        SpatialBounds bounds= new SpatialBounds();
        bounds.addPoint(line.getPoint0());
        bounds.addPoint(line.getPoint1());
        List<OPoint3D> densityPoints = new ArrayList<>();
        // Scans the whole point list for each segmented point, so cost grows with list size times
        // segmented points.
        for(OPoint3D curPoint : this.points){
            // test if in the bounds -quicker-
            if(!bounds.contains3D(curPoint.getCoordinate())){
                continue;
            }
            double dist = line.getDistance(curPoint);
            if(dist <= radius){
                densityPoints.add(curPoint);
            }
        }

        // test if not empty (if empty -> nothing in the way!)
        if(densityPoints.isEmpty()){
            return;
        }

        // objectThickness is converted by LineUtils into the units of getProjection so both can be
        // compared.
        double objectLimit = LineUtils.convertToLineDistance(line, this.objectThickness);

        // get projection on line (distance) for each point
        for(OPoint3D curPoint:densityPoints){
            double curProj = line.getProjection(curPoint);
            // Any nearby point projected at or past the limit rejects the point; a NaN projection
            // also rejects, since the test is negated.
            if(!(curProj < objectLimit)){
                v.setBoolean(false);
                return;
                //TODO use point density to discriminate false positive (real wall is more dense than vegetation)? take into account point density?
            }
        }

        // Nothing in the way -> keep it!
    }

    protected PointAttribute getAttribute(){
        return this.attribute;
    }
}
