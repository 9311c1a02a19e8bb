package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.Measure2DActions;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Implementation of pole attachment measure control with 1 clicking.
 * @see MeasureControl
 */
public class MeasurePoleAttachment1Point extends MeasureControl {
    
    private MeasureManager measureManager;
    private SemiAutomated semiAutomated;

    //Fields for results
    private String crs;
    private MeasureObject poleObject;
    private MeasureObject measuredObject;
    private MeasureObject topObject;
    private MeasureObject bottomObject;
    private SpatialLine spatialLine;
    private ArrayList<MeasureObject> attachmentObjects;

    private String selectionFileLocation;
    
    private HashMap<String,String> labelValues;
    
    private boolean saved;
    
    /**
     * Creates a new instance of measure control pole.
     */
    public MeasurePoleAttachment1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The job is bound to the pole attachment feature type for the whole life of the control.
        this.semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_POLE_ATTACHMENT);
        labelValues = new HashMap<String, String>();
    }
    
    /**
     * Gets type of measure control.
     * @return type POINT.
     */
    @Override
    public int getType() {
        return MeasureControlType.POINT;
    }

    /**
     * Gets measure type.
     * Measure type is the type of measure (point, line or polygon).
     * @return spatial type of the pole attachment feature.
     */
    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_POLE_ATTACHMENT,0); 
    }

    /**
     * Gets the mode of the measure control (interpretation, verification, intermediate result).
     * @return mode of the measure control.
     */
    @Override
    public int getMode() {
        return 33;
    }            

    /**
     * Gets the control description in English.
     * @return control description in English.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Gets the control title in division in current language.
     * @return control title in current language.
     */
    static public String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.pole_attachment_1point", "Pole attachments with 1 click");   
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent component, MouseEvent mouseEvent) {
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }
    
    /**
     * Indicates if a measurement point can be added.
     * It is impossible to add points il semiautomated mode is started (not terminated).
     * @return true if measurement point can be added.
     */
    @Override
    public boolean acceptsMeasureClick() {
        // No click is taken while a job is running, so its input position cannot change under it.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    } 

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // Any non-empty list is accepted.
        if (viewerMeasurements.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Removes all results (MeasureObjects) of the measure control, and stops semi-automated interpretation.
     * It is called when starting a new measurement.
     * @param type measure type.
     */
    @Override
    public void clearResults(int type) {
        // The job is stopped before the fields are reset. Otherwise a job still running could
        // deliver results that the next repaint would turn into the new measurement.
        semiAutomated.stop();
        
        // Nulling crs is what makes hasResults() false again.
        crs = null;
        poleObject = null;
        measuredObject = null;
        topObject = null;
        bottomObject = null;
        spatialLine = null;
        attachmentObjects = null;
        selectionFileLocation = null;
    
        //Label values
        labelValues.clear();
        saved = false;
    }

    /**
     * Gets information (attributes, measure) of the measured object.
     * Obtained values are copied to the measure window.
     * @param value error value.
     * @param errorAvailable false if the error must be copied to measure window.
     * @return list of measure window fields.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double value, boolean errorAvailable) {
        String label;
        // Both branches produce the same fields in the same order, padded to
        // MeasureManager.MAX_LABELS_RESULT. The window rows therefore line up whether or not there
        // are results.
        if (!hasResults()) {
            //No results, empty infoProperties are returned
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();

            //3D coordinates
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));

            label = Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height");
            infoProperties.add(InfoProperty.createEmpty(label));

            //Number of attachments
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.attachments", "Attachments")));

            //Detection, Linear reference, Z min and max
            semiAutomated.addFeatureDetectedInfoProperty(infoProperties, true);
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            
            // With errorAvailable false, the error value is shown with 3 decimals. With true, a
            // default placeholder keeps its row.
            if (!errorAvailable) {
                label = Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error");
                infoProperties.add(InfoProperty.createEmpty(label));
            }
            else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            
            //Complete infoProperties with the maximal number of fields
            int n = infoProperties.size();
            // Pads with defaults, e.g. 9 fields and a maximum of 12 add 3. Does nothing if the
            // list already has the maximum or more.
            for (int p = n; p < MeasureManager.MAX_LABELS_RESULT; p++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        
        String crsH = DrawUtil.getHorizontalCRS(measureManager);
        String crsV = DrawUtil.getVerticalCRS(measureManager);
        String height;
        // "/" is shown when setLabels() found no pole line to measure.
        height = labelValues.get("height");
        if (height == null) {
            height = "/";
        }
        OPoint3D pt_topH;
        if (poleObject != null) {
            pt_topH = poleObject.transformToPoint(crsH);
        }
        else {
            // Without a pole object, zero coordinates are shown.
            pt_topH = new OPoint3D(0, 0, 0, false);
        }
        OPoint3D pt_topV;
        if (poleObject != null) {
            pt_topV = poleObject.transformToPoint(crsV);
        }
        else {
            pt_topV = new OPoint3D(0, 0, 0, false);
        }
        // X and Y come from the horizontal CRS and Z from the vertical CRS, so the pole object is
        // transformed once for each.
        double zmin = measureManager.getZValue(pt_topV.getZ());
        int nAtt = 0;
        if (attachmentObjects != null) {
            nAtt = attachmentObjects.size();
        }
        
        //Create the infoProperties
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        //3D coordinate of the pole object
        infoProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(pt_topH.getX(), UnitManager.getDecimalsWithCRS(crsH)), ""));
        infoProperties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(pt_topH.getY(), UnitManager.getDecimalsWithCRS(crsH)), ""));
        label = Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z");
        // Z is always shown with 3 decimals, whatever the decimals of the CRS.
        infoProperties.add(new InfoProperty("z", label, measureManager.formatOrdinate(zmin, 3), ""));
        
        //Height
        label = Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height");
        infoProperties.add(new InfoProperty("height", label, height, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        
        //Number of attachments
        label = Settings.getLanguage("ext_panorama.measure.control.panel.label.attachments", "Attachments");
        infoProperties.add(new InfoProperty("attachments", label, nAtt+"", ""));
        
        //Detection, Linear reference, Z min and max
        semiAutomated.addFeatureDetectedInfoProperty(infoProperties, false);
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        
        //Error
        if (!errorAvailable) {
            label = Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error");
            infoProperties.add(new InfoProperty("errorXYZ", label, Numbers.doubleToString(value,3), ""));
        }
        else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        
        //Complete infoProperties with the maximal number of fields
        int n = infoProperties.size();
        for (int p = n; p < MeasureManager.MAX_LABELS_RESULT; p++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        
        return infoProperties;
    }

    /**
     * Defines labels.
     */
    @Override
    public void setLabels() {
        // Cleared first so a result without a line shows no stale height from an earlier
        // measurement.
        labelValues.clear();
        
        if (spatialLine != null) {
            //Measure height (length of line)
            double heightLength = DrawUtil.getDistanceXYZ(crs, spatialLine);
            // The height is the length of the line between the bottom and top points, measured in
            // crs and formatted with 3 decimals in the display unit.
            String heightLabel = measureManager.getUnitValue1(heightLength, 3, false);
            labelValues.put("height", heightLabel);
        }
        
        if (poleObject != null) {
            // Bounds follow the pole object, so nothing is set when no pole object exists.
            measureManager.setBoundsCoordinate(poleObject.getCRSCoordinate());
        }
    }

    /**
     * Indicates if measurement is available.
     * @return true if measurement is available, false otherwise.
     */
    @Override
    public boolean hasResults() {
        // Only crs decides whether results exist. It is set when job results are processed, even
        // if no object could be built from them, and cleared in clearResults().
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Can measurement be stopped?
     * @return always false, as it is not possible to stop control.
     */
    @Override
    public boolean canStopMeasurement() {
        // Results come from a single click, so there is no manual stop step.
        return false;
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasures) {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions objects) {
    }
    
    /**
     * Sets saved to true.
     * Function must be called after saving.
     */
    @Override
    public void setSaved() {
        saved = true;
    }
    
    /**
     * Sets saved to false.
     * Function must be called when results are changed.
     */
    @Override
    public void clearSaved() {
        saved = false;
    }

    /**
     * Indicates if the measure is saved.
     * Must be called to verify if results can be cleared.
     * @return true if measure is saved.
     */
    @Override
    public boolean isSaved() {
        return saved;
    }
    
    /**
     * Ignored.
     * @param crs
     * @param spatialObject 
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) { 
    }
    
    @Override
    public void changedMeasureOptions() {
    }
    
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }
    
    @Override
    public void setDisplayBox(SpatialBox box) {
    }
    
    @Override
    public void createPointCloudSelection() {

    }

    /**
     * Builds the detection request. Null arguments are left out rather than stored as null values.
     * Cable parameters are put last, so on a key clash they replace the two global entries.
     */
    private static TreeMap<String,Object> buildRequestParameters(String resultsTargetFolder, String opsPath) {
        TreeMap<String,Object> map = new TreeMap<String,Object>();

        //Results target dirpath and ops_path are global parameters of detection
        if (resultsTargetFolder != null) {
            map.put("detectedFeatures.results_target_dirpath", resultsTargetFolder);
        }
        if (opsPath != null) {
            map.put("detector.ops_path", opsPath);
        }

        //Add cable parameters if cable detector applied
        if (ParametersUtils.applyCableDetector()) {
            TreeMap<String,Object> newMap = PropertiesUtils.getRequestParameters(DetectorManager.FEATURETYPE_CABLE);
            Message.print("MeasurePoleAttachment1Point", "Add cable parameter to the list with pole-attachment parameters");
            for (String key : newMap.keySet()) {
                Object value = newMap.get(key);
                Message.print("MeasurePoleAttachment1Point", " - " + key + " --> " + value);
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Draws measure.
     * Draws measured object, pole line, top point and bottom point.
     * Draws a point for each attachment.
     * @param g2d graphics.
     * @param component (not used).
     * @param pmArr array of point measurements (1 measurement for only 1 viewer).
     * @param vmArr array of viewer measurements (several by viewer).
     * @param projection view projection.
     * @param current_crs active CRS.
     * @param position map position (not used).
     * @param mouse mouse point position (not used).
     * @param sceneRect scene rectangle (to define if image is visible).
     * @param ga graphic attributes (line and image definition, colors).
     * @param firsrMeasure (not used).
     * @param show (not used).
     * @param measureMapClicked (not used).
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent component, PointMeasurement[] pmArr, ViewerMeasurement[] vmArr,
            ViewProjection projection, String current_crs, OPoint3D position, Point mouse, Rectangle sceneRect, GraphicAttributes ga,
            boolean firsrMeasure, boolean show, boolean measureMapClicked) {
        // Repaints also drive the measurement. With results, this method only draws them.
        // Otherwise it does one of three things, in order: lets a running job draw its
        // intermediate state, turns finished job results into measure objects, or starts a job
        // from the single clicked position.
        if (hasResults()) {
            //Draw measured object
            if (measuredObject != null) {
                OPoint3D pt_poleTop = measuredObject.transformToPoint(current_crs);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pt_poleTop, projection, g2d, sceneRect, ga.getHandler(), ga.getHandlerComposite());
            }
            
            //Draw pole line
            if (spatialLine != null) {
                // spatialLine is kept in crs and transformed to the active CRS on each paint.
                SpatialObject sobj = spatialLine.transformCRS(crs, current_crs);
                DrawGraphicsUtil.drawSpatialLine(sobj, projection, g2d, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            }
            
            //Draw top point
            if (topObject != null) {
                OPoint3D pt_top = topObject.transformToPoint(current_crs);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pt_top, projection, g2d, sceneRect, ga.getVertexHandlerGray(), 1.0f);
            }
            
            //Draw bottom point
            if (bottomObject != null) {
                OPoint3D pt_bottom = bottomObject.transformToPoint(current_crs);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pt_bottom, projection, g2d, sceneRect, ga.getVertexHandlerGray(), 1.0f);
            }
            
            //Draw point of each pole-attachment
            if (attachmentObjects != null) {
                // Attachments are drawn green, top and bottom gray, and the measured object with
                // the main handle, so the kinds stay apart.
                for (int i=0; i<attachmentObjects.size(); i++) {
                    MeasureObject bottomPoleAttachment = attachmentObjects.get(i);
                    OPoint3D pt = bottomPoleAttachment.transformToPoint(current_crs);
                    DrawGraphicsUtil.drawHandleImageWithWorldPosition(pt, projection, g2d, sceneRect, ga.getVertexHandlerGreen(), 1.0f);
                }
            }
        }
        else {
            //Intermediate results, draw semiautomated job on screen
            if (semiAutomated.drawIntermediateResults(g2d, projection)) {
                // While the job draws intermediate results, nothing else happens on this paint,
                // neither result processing nor a job start.
                return;
            }
            
            //Process results of the semi-automated job
            if (semiAutomated.hasResultsNull()) {
                // Setting crs is what makes hasResults() true. From the next repaint on, the first
                // branch only draws these results, and this block does not run again until
                // clearResults() resets crs. Every result object below is stored in this internal
                // CRS.
                crs = MeasureManager.INTERN_CRS;
                
                //Split results into attachments and measured object
                attachmentObjects = new ArrayList<MeasureObject>();
                MeasureObject[] measureObjects = semiAutomated.getMeasureObjects();
                for (int i=0; i<measureObjects.length; i++) {
                    MeasureObject measureObject = measureObjects[i];
                    TreeMap<String,Object> properties = measureObject.getProperties();
                    // Every object that is not an attachment overwrites measuredObject, so if the
                    // job returns several, the last one in the array is kept.
                    if (DetectionManager.isAttachment(properties)) {
                        //Pole-attachment
                        MeasureObject attachmentObject = MeasureObjectUtil.createMeasureObjectPoint(measureObject, crs);
                        attachmentObject.addAttribute(DetectionAttributes.getFD(FeatureAttributes.CHILD_TYPE), "attachment");
                        attachmentObjects.add(attachmentObject);
                    }
                    else {
                        //The measured object
                        measuredObject = MeasureObjectUtil.createMeasureObjectPoint(measureObject, crs);
                        measuredObject.addAttribute(DetectionAttributes.getFD(FeatureAttributes.CHILD_TYPE), "measured");
                    }
                }
                Message.print("MeasurePoleAttachment1Point", "Number of pole attachments : "+attachmentObjects.size());
                
                //Top coordinate
                Object top_coord = semiAutomated.getResponseValue("top_coordinate");
                Message.print("MeasurePoleAttachment1Point", "Top coordinate = "+top_coord);
                // A missing value, or one of any other type, leaves topObject unset. No line is
                // built then, and the pole object falls back to the measured or bottom object.
                if (top_coord != null && (top_coord instanceof CRSCoordinate)) {
                    CRSCoordinate c = (CRSCoordinate)top_coord;
                    // The transform keeps top, bottom and the line in crs, which setLabels() and
                    // the height formulas use.
                    CRSCoordinate c2 = c.transformTo(crs);
                    topObject = new MeasureObject(c2.getCRS(), SpatialPoint.create(CoordinateModel.CM_3D, c2.getCoordinate()));
                    topObject.addAttribute(DetectionAttributes.getFD(FeatureAttributes.CHILD_TYPE), "top");
                }
                
                //Bottom coordinate
                Object bottom_coord = semiAutomated.getResponseValue("bottom_coordinate");
                Message.print("MeasurePoleAttachment1Point", "Bottom coordinate = "+bottom_coord);
                if (bottom_coord != null && (bottom_coord instanceof CRSCoordinate)) {
                    CRSCoordinate c = (CRSCoordinate)bottom_coord;
                    CRSCoordinate c2 = c.transformTo(crs);
                    bottomObject = new MeasureObject(c2.getCRS(), SpatialPoint.create(CoordinateModel.CM_3D, c2.getCoordinate()));
                    bottomObject.addAttribute(DetectionAttributes.getFD(FeatureAttributes.CHILD_TYPE), "bottom");
                }
                
                //Create line
                if (bottomObject != null && topObject != null) {
                    //Pole
                    spatialLine = DrawUtil.createSpatialLineFromPointPair(bottomObject.getPoint(), topObject.getPoint());
                }
                
                //Pole object
                if (measuredObject != null) {
                    // The pole object comes from the first available of the measured object, the
                    // top point and the bottom point. It stays null only when none of the three
                    // exists.
                    measuredObject.setParentObject(true);
                    poleObject = measuredObject.copyMeasureObject();
                }
                if (poleObject == null && topObject != null) {
                    topObject.setParentObject(true);
                    poleObject = topObject.copyMeasureObject();
                }
                if (poleObject == null && bottomObject != null) {
                    bottomObject.setParentObject(true);
                    poleObject = bottomObject.copyMeasureObject();
                }
                
                //Add pointCloudPath and selection file to the pole object
                measureManager.setPointCloudSelection(semiAutomated.getPointCloudFileName(), selectionFileLocation, poleObject);
                
                //Add attributes for semi-automated measurements
                if (topObject != null) {
                    poleObject.addSpatialAttribute("top_coordinate", new CRSCoordinate(crs, topObject.getPoint().getCoordinate()));
                }
                if (bottomObject != null) {
                    poleObject.addSpatialAttribute("bottom_coordinate", new CRSCoordinate(crs, bottomObject.getPoint().getCoordinate()));
                }
                if (spatialLine != null) {
                    poleObject.addSpatialAttribute("line", new CRSSpatialObject(crs, spatialLine.copy()));
                }
                
                //Clear result from semiAutomated
                semiAutomated.clearResults();

                //Focus view(s) with computed results
                if (poleObject != null) {
                    // Views are focused only after the results are stored, using the pole object
                    // position in the internal CRS.
                    measureManager.focusAllViews(poleObject.getCRSCoordinate());
                }

                //Refresh label values and results
                setLabels();
                measureManager.refresh(true);

                return;
            }

            //Start semi-automated job if 1 measurement (1 viewer only) with 1 world position
            ArrayList<OPoint3D> worldPositions;
            // Short-circuit evaluation means the assignment only runs when there is exactly one
            // point measurement. A job starts only when that measurement gives exactly one world
            // position.
            if (pmArr.length == 1 && (worldPositions = DrawUtil.getWorldPositions(pmArr, current_crs)).size() == 1) {
                OPoint3D pt = worldPositions.get(0);
                //Start semiautomated job

                String attachment_location = DetectionManager.getNextAttachmentLocation(DetectorManager.FEATURETYPE_POLE_ATTACHMENT);
                Message.print("MeasurePoleAttachment1Point", "Attachments location : "+attachment_location);

                // Reset so a selection file from an earlier job is not reused when per-feature
                // selection is off. A null location also keeps detector.ops_path out of the
                // request.
                selectionFileLocation = null;
                if (ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_POLE_ATTACHMENT)) {
                    selectionFileLocation = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_POLE_ATTACHMENT);
                    // Done before the request is built, so the job is started with the location of
                    // the exported view.
                    measureManager.exportView(selectionFileLocation);
                }
                //Parameters
                TreeMap<String,Object> requestParameters = buildRequestParameters(attachment_location, selectionFileLocation);
                
                //Start job
                semiAutomated.start(new OPoint3D[]{pt}, current_crs, requestParameters);
                return;
            }
            else if (!measureManager.isMeasureIn1Viewer()){
                //Draw handles when measuring in 2 viewers
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(vmArr, projection, g2d, sceneRect, ga.getHandler(), ga.getHandlerComposite());
            }
        }
    }

    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pmArr, ViewDefinition viewDefinition, AffineTransform transform, OPoint3D position,
            GraphicAttributes ga) {
        // Only the measured object is drawn on the 2D map. The pole line, top, bottom and
        // attachments are not.
        if (hasResults() && measuredObject != null) {
            OPoint3D ptObject = measuredObject.transformToPoint(viewDefinition.getCRS());
            DrawGraphicsUtil.drawImageOnMap2D(g2d, transform, ptObject, ga.getHandler(), ga.getHandlerComposite());
        }
    }

    /**
     * Gets the CRS of the measurement
     * @return CRS.
     */
    @Override
    public String getCRS() {
        return crs;
    }
    
    /**
     * The order is measured object, bottom, top, then attachments. poleObject is not added, since
     * it is a copy of one of these.
     */
    private ArrayList<MeasureObject> getAllMeasureObjects() {
        ArrayList<MeasureObject> measureObjects = new ArrayList<MeasureObject>();
        if (measuredObject != null) {
            measureObjects.add(measuredObject);
        }
        if (bottomObject != null) {
            measureObjects.add(bottomObject);
        }
        if (topObject != null) {
            measureObjects.add(topObject);
        }
        if (attachmentObjects != null) {
            for (int i=0; i<attachmentObjects.size(); i++) {
                MeasureObject measureObject = attachmentObjects.get(i);
                measureObjects.add(measureObject);
            }
        }
        
        return measureObjects;
    }

    /**
     * Not available for this control.
     * @return null.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Always null here. Callers get the results through getSpatialObject() and
        // getSpatialObjects() instead.
        return null;
    }

    /**
     * Gets the union of all measure objects (measured object, bottom, top, attachments).
     * @param crsName crs target.
     * @return measure object built from all measure object points, or null if there are none.
     */
    @Override
    public MeasureObject getSpatialObject(String crsName) {
        if (hasResults()) {
            ArrayList<MeasureObject> measureObjects = getAllMeasureObjects();

            //Union of MeasureObjectPoints
            if (measureObjects.size() > 0) {
                MeasureObject localMeasureObject = MeasureObjectUtil.getMeasureObjectPointFromMultipleMeasureObjectPoints(measureObjects.toArray(new MeasureObject[0]), crsName);

                return localMeasureObject;
            }

            return null;
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String crsName) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String crsName) {
        if (hasResults()) {
            ArrayList<MeasureObject> measureObjects = getAllMeasureObjects();

            //Union of MeasureObjectPoints
            if (measureObjects.size() > 0) {
                // Returns null when there are no results or no objects, never an empty list.
                return MeasureObjectUtil.getListMeasureObjectPointsFromMultipleMeasureObjectPoints(measureObjects.toArray(new MeasureObject[0]), crsName);
            }

            return null;
        }
        return null;
    }
    
    /**
     * Detected features are not returned by this control.
     * @return null.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Returns display handles of measurement (null if default display).
     * No display handles are defined in this method, the generic default display used.
     * @param crs active CRS.
     * @return display handles list.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }
    
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }
    
    /**
     * Gets the formula for one real number attribute.
     * It is used as a generic method for attributes in saved extension formulas,
     * where no measure window is available.
     * @param parameterId parameter index.
     * @param crs active CRS.
     * @param mapViewer map viewer.
     * @return real number or null if attribute is not available.
     */
    @Override
    public Double getAttributeFormula(int parameterId, String crs, MapViewer mapViewer) {
        if (!hasResults()) { 
           return null; 
        }
        
        // The ids handled here must match getMeasureAttributeFunctions(). Any other id gives null.
        // The parameter crs shadows the field; the pole coordinates use the argument.
        switch (parameterId) {
            case MeasureAttributeFunction.POINT1_X:
                //X of pole object
                return new Double(MeasureObjectUtil.getPointX(poleObject, crs));
            case MeasureAttributeFunction.POINT1_Y:
                //Y of pole object
                return new Double(MeasureObjectUtil.getPointY(poleObject, crs));
            case MeasureAttributeFunction.POINT1_Z:
                //Z of pole object
                return new Double(MeasureObjectUtil.getPointZ(poleObject, crs));
            case MeasureAttributeFunction.POINT1_GROUND_HEIGHT:
                //Height above ground
                return DrawUtil.getGroundHeight(mapViewer, MeasureObjectUtil.getPointZ(poleObject, crs));
            case MeasureAttributeFunction.POINT2_X: case MeasureAttributeFunction.POINT2_Y: case MeasureAttributeFunction.POINT2_Z: case MeasureAttributeFunction.POINT2_GROUND_HEIGHT:
                //Nothing
                return null;
            case MeasureAttributeFunction.DISTANCE_XYZ:
                //Height (length of line)
                return DrawUtil.getDistanceXYZ(this.crs, spatialLine);
            case MeasureAttributeFunction.DISTANCE_XY: case MeasureAttributeFunction.DISTANCE_X: case MeasureAttributeFunction.DISTANCE_Y:
                //Nothing
                return null;
            case MeasureAttributeFunction.DISTANCE_Z:
                //Vertical distance of line
                return DrawUtil.getDistanceZ(this.crs, spatialLine);
            case MeasureAttributeFunction.LENGTH_XYZ: case MeasureAttributeFunction.LENGTH_XY: case MeasureAttributeFunction.LENGTH_Z: case MeasureAttributeFunction.AREA_XYZ: case MeasureAttributeFunction.AREA_XY:
            case MeasureAttributeFunction.SLOPE: case MeasureAttributeFunction.SLANT: case MeasureAttributeFunction.DISTANCE_OVER_CURVE: case MeasureAttributeFunction.CLEARANCE: case MeasureAttributeFunction.SPAN:
                //Nothing
                return null;
            case MeasureAttributeFunction.LREF_LENGTH:
                //SLRS
                return measureManager.getLinearReferenceAttributeFormulaLength();
            case MeasureAttributeFunction.WIDTH_RAIL: case MeasureAttributeFunction.LENGTH_XYZ_2: case MeasureAttributeFunction.LENGTH_XY_2: case MeasureAttributeFunction.LENGTH_Z_2: case MeasureAttributeFunction.RADIUS_CIRCLE: case MeasureAttributeFunction.CENTER_POINT_X: case MeasureAttributeFunction.CENTER_POINT_Y: case MeasureAttributeFunction.CENTER_POINT_Z:
                //Nothing
                return null;
            case MeasureAttributeFunction.LREF_DISTANCE_XYZ:
                return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
            case MeasureAttributeFunction.LREF_DISTANCE_XY:
                return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
            case MeasureAttributeFunction.LREF_DISTANCE_Z:
                return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
            case MeasureAttributeFunction.LREF_TIMESTAMP:
                return measureManager.getLinearReferenceAttributeFormulaTimestamp();
            case MeasureAttributeFunction.CENTER_Z_RANGE:
                //Z range
                return measureManager.getCenterZRangeAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MIN:
                //Z min
                return measureManager.getCenterZMinAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MAX:
                //Z max
                return measureManager.getCenterZMaxAttributeFormula();
            case MeasureAttributeFunction.POINT3_X: case MeasureAttributeFunction.POINT4_X: case MeasureAttributeFunction.POINT5_X: case MeasureAttributeFunction.POINT6_X: case MeasureAttributeFunction.POINT7_X: case MeasureAttributeFunction.POINT8_X: case MeasureAttributeFunction.POINT9_X: case MeasureAttributeFunction.POINT10_X:
            case MeasureAttributeFunction.POINT11_X: case MeasureAttributeFunction.POINT12_X: case MeasureAttributeFunction.POINT13_X: case MeasureAttributeFunction.POINT14_X: case MeasureAttributeFunction.POINT15_X: case MeasureAttributeFunction.POINT16_X: case MeasureAttributeFunction.POINT17_X: case MeasureAttributeFunction.POINT18_X:
            case MeasureAttributeFunction.POINT19_X: case MeasureAttributeFunction.POINT20_X: case MeasureAttributeFunction.POINT3_Y: case MeasureAttributeFunction.POINT4_Y: case MeasureAttributeFunction.POINT5_Y: case MeasureAttributeFunction.POINT6_Y: case MeasureAttributeFunction.POINT7_Y: case MeasureAttributeFunction.POINT8_Y:
            case MeasureAttributeFunction.POINT9_Y: case MeasureAttributeFunction.POINT10_Y: case MeasureAttributeFunction.POINT11_Y: case MeasureAttributeFunction.POINT12_Y: case MeasureAttributeFunction.POINT13_Y: case MeasureAttributeFunction.POINT14_Y: case MeasureAttributeFunction.POINT15_Y: case MeasureAttributeFunction.POINT16_Y:
            case MeasureAttributeFunction.POINT17_Y: case MeasureAttributeFunction.POINT18_Y: case MeasureAttributeFunction.POINT19_Y: case MeasureAttributeFunction.POINT20_Y: case MeasureAttributeFunction.POINT3_Z: case MeasureAttributeFunction.POINT4_Z: case MeasureAttributeFunction.POINT5_Z: case MeasureAttributeFunction.POINT6_Z:
            case MeasureAttributeFunction.POINT7_Z: case MeasureAttributeFunction.POINT8_Z: case MeasureAttributeFunction.POINT9_Z: case MeasureAttributeFunction.POINT10_Z: case MeasureAttributeFunction.POINT11_Z: case MeasureAttributeFunction.POINT12_Z: case MeasureAttributeFunction.POINT13_Z: case MeasureAttributeFunction.POINT14_Z:
            case MeasureAttributeFunction.POINT15_Z: case MeasureAttributeFunction.POINT16_Z: case MeasureAttributeFunction.POINT17_Z: case MeasureAttributeFunction.POINT18_Z: case MeasureAttributeFunction.POINT19_Z: case MeasureAttributeFunction.POINT20_Z: case MeasureAttributeFunction.ANGLE:
                //Nothing
                return null;
        }
        
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int parameterId) {
        if (!hasResults()) {
            return null;
        }
        
        switch (parameterId) {
            // The number of attachments is an integer, so it is served here instead of in
            // getAttributeFormula().
            case MeasureAttributeFunction.ATTACHMENTS: 
                //Number of attachments
                return DrawUtil.getNumberOfAttachments(attachmentObjects);
        }

        return null;
    }

    /**
     * type is not used, so every type gets the same list. Ids 11 to 35 are served by
     * getAttributeFormula() and 137 by getAttributeFormulaInt(). Any id added here needs a case
     * there.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int type) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(MeasureAttributeFunction.POINT1_X);
        list.add(MeasureAttributeFunction.POINT1_Y);
        list.add(MeasureAttributeFunction.POINT1_Z);
        list.add(MeasureAttributeFunction.POINT1_GROUND_HEIGHT);
        list.add(MeasureAttributeFunction.DISTANCE_XYZ);
        list.add(MeasureAttributeFunction.DISTANCE_Z);
        list.add(MeasureAttributeFunction.ATTACHMENTS);
        return list;
    }
}
