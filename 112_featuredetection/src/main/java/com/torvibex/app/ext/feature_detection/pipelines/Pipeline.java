/*
 * Represents one detected pipe as an ordered list of segments, some of them arcs, and turns it
 * into line features. Segments arrive through the constructor and addSegment.
 * createRepresentationLine joins each segment's top, center or bottom part into up to three 3D
 * lines, following the detector's print flags. setFeatureLegend derives the average diameter over
 * straight segments and the z range from the first and last segment. getFeatures emits one
 * DetectedFeature per line that was built, so it returns an empty array until
 * createRepresentationLine has run, and its legend uses averageDiameter as last set by
 * setFeatureLegend.
 */
package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.detection.DetectionFeature;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.util.unit.UnitManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class Pipeline implements DetectionFeature.I_DetectionFeature {

    ///Constantes
    public static  String ATTRIBUTE_LINE_POSITION_TOP="Top";
    public static  String ATTRIBUTE_LINE_POSITION_CENTER="Center";
    public static  String ATTRIBUTE_LINE_POSITION_BOTTOM="Bottom";

    /**
     * These keys are set to true in the property map of each output feature, one key per line
     * position.
     */
    public static  String PROPERTY_LINE_POSITION_TOP="detector.top_line";
    public static  String PROPERTY_LINE_POSITION_CENTER="detector.center_line";
    public static  String PROPERTY_LINE_POSITION_BOTTOM="detector.bottom_line";

    ///Attributes
    private int featureId;
    /**
     * Segments keep insertion order. createRepresentationLine appends parts in that order,
     * setFeatureLegend reads the first and last entries for z, and deleteHalfArc trims the last
     * entry.
     */
    private List<PipelineSegment> segments = new ArrayList<PipelineSegment>();
    /**
     * Each of the three lines stays null unless createRepresentationLine built it, and getFeatures
     * skips the null ones.
     */
    private  SpatialLine topLine;
    private  SpatialLine centerLine;
    private  SpatialLine bottomLine;


    /**
     * Set by setFeatureLegend; the diameter has already passed through UnitManager.getNewValue
     * with the requested unit.
     */
    private double averageDiameter;
    private double averageInclination;

    public Pipeline(PipelineSegment segment) {
        //Create pipe
        segments.add(segment);
    }


    protected void addSegment(PipelineSegment s) {
        segments.add(s);
    }

    /**
     * A path is created only for a flag that is on, so a disabled position leaves its line null.
     * When a segment's part cannot be added, its stack trace is printed, that part is left out and
     * the path continues with the next segment.
     */
    protected void createRepresentationLine(PipelineDetector d) {
        SPath sPathTop = null;
        SPath sPathCenter = null;
        SPath sPathBottom = null;
        for (PipelineSegment ps : segments) {
            if (d.params._printTopLine) {
                if (sPathTop == null) {
                    sPathTop = new SPath(CoordinateModel.CM_3D);
                }
                try {
                    sPathTop.addPart(ps.getSPartTop());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (d.params._printCenterLine) {
                if (sPathCenter == null) {
                    sPathCenter = new SPath(CoordinateModel.CM_3D);
                }
                try {
                    sPathCenter.addPart(ps.getSPartCenter());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (d.params._printBottomLine) {
                if (sPathBottom == null) {
                    sPathBottom = new SPath(CoordinateModel.CM_3D);
                }
                try {
                    sPathBottom.addPart(ps.getSPartBottom());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (sPathTop != null) {
            topLine = new SpatialLine(sPathTop);
        }
        if (sPathCenter != null) {
            centerLine = new SpatialLine(sPathCenter);
        }
        if (sPathBottom != null) {
            bottomLine = new SpatialLine(sPathBottom);
        }
    }

    /**
     * Averages run over straight segments only, so arcs add to neither count. Example: diameters
     * 0.2 (straight), 0.35 (arc) and 0.4 (straight) give 0.6 / 2 = 0.3. NaN inclinations are
     * skipped. If none remain, or printInclination is false, the average becomes
     * FeatureAttributes.MISSING_VALUE.
     */
    protected void setFeatureLegend(String diaUnit, boolean printInclination) {
        averageDiameter = 0;
        averageInclination = 0;
        int segmentNt = 0;
        int inclinationNt = 0;
        for (int i = 0; i < segments.size(); i++) {
            PipelineSegment ps = segments.get(i);
            if (!ps.isArc()) {
                averageDiameter += ps.getDiameter();
                segmentNt++;
                if (printInclination && !Double.isNaN(ps.getInclination())) {
                    averageInclination += ps.getInclination();
                    inclinationNt++;
                }

            }
        }
        averageDiameter = averageDiameter / (1.0 * segmentNt);
        if (printInclination && inclinationNt > 0) {
            averageInclination = averageInclination / (1.0 * inclinationNt);
        } else {
            averageInclination = FeatureAttributes.MISSING_VALUE;
        }


        // The averaged diameter is passed through UnitManager.getNewValue with diaUnit before it
        // reaches the legend.
        averageDiameter = UnitManager.getNewValue(0, averageDiameter, diaUnit);

        // Z
        double z1 = segments.get(0).getZStart();
        double z2 = segments.get(segments.size() - 1).getZEnd();
        if (z1 < z2) {
            zMin = z1;
            zMax = z2;
        } else {
            zMin = z2;
            zMax = z1;
        }
    }

    private double zMax;
    private double zMin;

    @Override
    public com.torvibex.detection.DetectedFeature getFeature(String crsFrom, String crsTo, String catalogName) {
        return null;
    }

    /**
     * Detector-type catalogs get their attribute set from DetectionAttributes. Any other catalog
     * gets a default set built from getAttributeDefinitionList, whose order matches the
     * three-value array returned by getModelLegend(modelType, position).
     */
    protected static Model getModelLines(String catalogName){
        AttributeSetDefinition asd=DetectionAttributes.getAttributeSetDefinition();
        ModelDefinition md;
        if (DetectionFeature.modelTypeDetector(catalogName))
            asd = DetectionAttributes.getAttributeSetDefinition();
        else{
            asd=new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID,"Attributes");
            for (AttributeDefinition ad: getAttributeDefinitionList()){
                asd.add(ad);
            }
        }
        md = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 5, 1, new AttributeSetDefinition[]{asd});
        return Model.create(md);
    }
    /**
     * Diameter, parts count, position: the same order in which getModelLegend's non-detector
     * branch fills its raw values.
     */
    protected static AttributeDefinition[] getAttributeDefinitionList(){
        return new AttributeDefinition[]{FeatureAttributes.DIAMETER_ATTRIBUTE,FeatureAttributes.PARTS_COUNT_ATTRIBUTE, FeatureAttributes.POSITION_ATTRIBUTE};

    }
    @Override
    public com.torvibex.detection.DetectedFeature[] getFeatures(String crsFrom, String crsTo, String modelType) {
        //Get Model
        Model  m = getModelLines(modelType);
        List<DetectedFeature> listoRet = new ArrayList<DetectedFeature>();

        // Lines are emitted center, top, bottom, each taking the next id. Example: featureId 10
        // with all three lines gives ids 10, 11 and 12; with only center and bottom it gives 10
        // and 11.
        int id=featureId;
        if (centerLine!=null){
            TreeMap<String,Boolean> properties=new TreeMap<String, Boolean>();
            properties.put(PROPERTY_LINE_POSITION_CENTER,true);

            // Each line is transformed from crsFrom to crsTo before it is wrapped, and the feature
            // records crsTo as its system.
            AttributeSet as=AttributeSet.create(m.getDefinition().getAttributeSet(0), 0, this.getModelLegend(modelType, ATTRIBUTE_LINE_POSITION_CENTER), true);
            SpatialInformationObject spatialInformationObject_=SpatialInformationObject.create((long)id,centerLine.transformCRS(crsFrom,crsTo),as);
            listoRet.add(new DetectedFeature(m.getDefinition(),crsTo,spatialInformationObject_,properties,100));
            id++;
        }
        if (topLine!=null){
            TreeMap<String,Boolean> properties=new TreeMap<String, Boolean>();
            properties.put(PROPERTY_LINE_POSITION_TOP,true);

            AttributeSet as=AttributeSet.create(m.getDefinition().getAttributeSet(0), 0, this.getModelLegend(modelType, ATTRIBUTE_LINE_POSITION_TOP), true);
            SpatialInformationObject spatialInformationObject_=SpatialInformationObject.create((long)id,topLine.transformCRS(crsFrom, crsTo), as);
            listoRet.add(new DetectedFeature(m.getDefinition(),crsTo,spatialInformationObject_,properties,100));
            id++;
        }
        if (bottomLine!=null){
            TreeMap<String,Boolean> properties=new TreeMap<String, Boolean>();
            properties.put(PROPERTY_LINE_POSITION_BOTTOM,true);

            AttributeSet as=AttributeSet.create(m.getDefinition().getAttributeSet(0), 0, this.getModelLegend(modelType, ATTRIBUTE_LINE_POSITION_BOTTOM), true);
            SpatialInformationObject spatialInformationObject_=SpatialInformationObject.create((long)id,bottomLine.transformCRS(crsFrom,crsTo), as);
            listoRet.add(new DetectedFeature(m.getDefinition(),crsTo,spatialInformationObject_,properties,100));
        }
        return listoRet.toArray(new DetectedFeature[listoRet.size()]);
    }



    @Override
    public Object[] getModelLegend(String modelType) {
        return null;
    }

    @Override
    public Object[] getModelLegend(String modelType, int featureID) {
        return null;
    }

    /**
     * Detector models get one legend object built from parallel lists of field definitions and
     * string values. Other models get diameter, segment count and position as raw values. The
     * count includes arc segments.
     */
    public Object[] getModelLegend(String modelType, String position) {
        Object[] data;
        if (DetectionFeature.modelTypeDetector(modelType)) {
            List fds = new ArrayList<>();
            List<String> flds = new ArrayList<>();

            fds.add(DetectionAttributes.getFD(FeatureAttributes.DIAMETER));
            flds.add("" + averageDiameter);

            fds.add(DetectionAttributes.getFD(FeatureAttributes.PARTS_COUNT));
            flds.add("" + this.segments.size());

            fds.add(DetectionAttributes.getFD(FeatureAttributes.POSITION));
            flds.add("" + position);

            data = new Object[1];
            data[0] = DetectionFeature.createFeatureLegend(fds, flds);
        } else {
            data = new Object[3];
            data[0] = averageDiameter;
            data[1] = this.segments.size();
            data[2] = position;
        }
        return data;
    }


    @Override
    public void getIntermediateResults(ArrayList<DetectedFeature> pointSelectedForZHistogram, ArrayList<SpatialInformationObject> pointSelectedForZLevelling, ArrayList<SpatialPoint> rasterObjects, ArrayList<SpatialLine> scoreObjects, ArrayList<SpatialArea> contours) {
        // Each segment appends into the caller's lists, so results from all segments accumulate in
        // the same collections.
        if (segments != null) {
            for (PipelineSegment ps : segments) {
                ps.getIntermediateResults(pointSelectedForZHistogram, pointSelectedForZLevelling, rasterObjects, scoreObjects, contours);
            }
        }
    }


    @Override
    public void setFeatureID(int i) {
        featureId = i;
    }

    @Override
    public int getFeatureID() {
        return featureId;
    }

    /**
     * Cuts a trailing arc down to half its coordinates. d1 and d2 measure how far the arc's first
     * and last coordinates lie from point1 of the previous segment's line. The half that begins at
     * the nearer end is kept.
     */
    protected void deleteHalfArc() {
        if (segments != null && !segments.isEmpty()) {
            PipelineSegment ps = segments.get(segments.size() - 1);
            if (ps.isArc()) {
                PipelineSegment ps2 = segments.get(segments.size() - 2);
                OLine3D line = ps2.getLine();
                Coordinate[] coordsArc = ps.getArc().listCoordinates();
                // Integer division sets the kept length. Example: 9 coordinates keep 4, which are
                // indices 0 to 3 when the first end is nearer and 5 to 8 otherwise, so the middle
                // one is dropped; 8 coordinates keep 0 to 3 or 4 to 7.
                Coordinate[] coordsHalfArc = new Coordinate[coordsArc.length / 2];
                double d1 = CoordinateUtils.distance3D(coordsArc[0], line.getPoint1().getCoordinate());
                double d2 = CoordinateUtils.distance3D(coordsArc[coordsArc.length - 1], line.getPoint1().getCoordinate());
                if (d1 < d2) {
                    for (int i = 0; i < coordsHalfArc.length; i++) {
                        coordsHalfArc[i] = coordsArc[i];
                    }
                } else {
                    for (int i = 0; i < coordsHalfArc.length; i++) {
                        coordsHalfArc[i] = coordsArc[coordsArc.length - coordsHalfArc.length + i];
                    }
                }
                ps.setArc(SPart.fromCoordinates(coordsHalfArc, false));
            }
        }
    }

    /**
     * Returns the second representation path of the first segment; an empty list, or any exception
     * while fetching the path, gives null.
     */
    protected SpatialObject getShape(String crsFrom, String crsTo) {
        if (segments != null && !segments.isEmpty()) {
            try {
                return segments.get(0).getRepresentationPaths()[1];
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;

        }
    }


}
