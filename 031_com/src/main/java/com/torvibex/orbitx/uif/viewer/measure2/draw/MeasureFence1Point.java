package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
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
 * Fence measurement started from a single picked point. A semi-automated detector derives the
 * line, which then becomes the result; no result exists until the detector has finished.
 */
public class MeasureFence1Point extends MeasureControl {
    /**
     * reference to the Measure Editor
     */
    private MeasureManager measureManager;
    /**
     * Runs the fence detection that turns the one picked point into the measured line.
     */
    private SemiAutomated semiAutomated;
    /**
     * Non-null exactly when a result exists, since hasResults tests only this field. It is set
     * together with measureObject in drawMeasurement, and both are cleared in clearResults, so the
     * two must always change together.
     */
    private String crs;
    /**
     * Held in MeasureManager.INTERN_CRS; drawing and the getters convert it to the requested CRS
     * on each call.
     */
    private MeasureObject measureObject;
    /** Labels of calculation results */
    private HashMap<String, String> labels;
    private boolean saved;
    /** A tool the user can use to edit measurements */
    private EditUtil editUtil;
    /**
     * Creates a new instance of MesureFence1Point
     */
    public MeasureFence1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.editUtil = new EditUtil(measureManager, this, false);
        // The detector is bound to the fence feature type, the same type getMeasureType reports.
        this.semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_FENCE);
        labels = new HashMap<>();
    }
    /**
     * Returns the measure control type
     * @return measure control type
     */
    @Override
    public int getType() {
        // The result is stored as a line measure object.
        return MeasureControlType.LINE;
    }
    /**
     * Returns the measure type.  Eg. one point, fence, etc.
     * @return measure type
     */
    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_FENCE, 0);
    }
    /**
     * Returns the mode.
     * @return mode
     */
    @Override
    public int getMode() {
        return 38;
    }
    /**
     * Returns the description that can be shown in the user interface
     * @return description
     */
    @Override
    public String getDescription() {
        return getTitle();
    }
    /**
     * Returns the title of the measure control
     * @return title
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.fence_1point", "Fence with 1 point");
    }
    /**
     * Returns true if it is possible to create a new measurement when the mouse is clicked; false otherwise.
     * @return true or false
     */
    @Override
    public boolean acceptsMeasureClick() {
        // A click does not start a new measurement while detection is still running.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }       
    /**
     * Clears the results of this measurement
     * @param checkMode       measure type is accepted or not
     */
    @Override
    public void clearResults(int checkMode) {
        // checkMode is not used. Detection is stopped first, then all result state is reset,
        // including the label map and the save flag.
        semiAutomated.stop();
        this.crs = null;
        this.measureObject = null;
        this.labels.clear();
        this.saved = false;
    }        
    /**
     * Returns an array list with all the relevant attributes and values of these attributes for information panel
     * @param error            the error of the measurement
     * @param forceNull        when true, no error property is added
     * @return array list with the attributes
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean forceNull) {
        // Without a result the same rows are returned empty, in the same order as below: XY, XYZ,
        // Z, linear reference, center Z range, then error. This keeps the panel rows lined up in
        // both states.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy", "Length XY")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz", "Length XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z", "Length Z")));
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            if (!forceNull) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // add default info properties, for reset
            for (int index=infoProperties.size(); index<MeasureManager.MAX_LABELS_RESULT; index++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        String lengthXYZ, lengthXY, lengthZ;
        // get labels (calculated during setLabels method)
        lengthXYZ = labels.get("lengthXYZ");
        lengthXY = labels.get("lengthXY");
        lengthZ = labels.get("lengthZ");
        ArrayList<InfoProperty> infoProperties = new ArrayList<>();
        infoProperties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lengthXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), lengthZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!forceNull) {
            // The error is shown with 3 decimals and no unit suffix.
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        // add default info properties, for reset
        for (int index=infoProperties.size(); index<MeasureManager.MAX_LABELS_RESULT; index++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }    
    /**
     * Calculates the values which will be used to fill the measurement labels
     */
    @Override
    public void setLabels() {
        // Precondition: measureObject is set, since its bounds are read at the end. The label map
        // is rebuilt from scratch on each call.
        this.labels.clear();
        String lengthXYZ, lengthXY, lengthZ;
        // get lengths
        double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        // convert lengths
        lengthXYZ = measureManager.getUnitValue1(lengths[0], 3, false);
        this.labels.put("lengthXYZ", lengthXYZ);
        lengthXY = measureManager.getUnitValue1(lengths[1], 3, false);
        this.labels.put("lengthXY", lengthXY);
        lengthZ = measureManager.getUnitValue1(lengths[2], 3, false);
        this.labels.put("lengthZ", lengthZ);        
        // Passes the bounds coordinate of the result to the manager.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }    
    /**
     * Returns true if the measurement has results (a complete measure object), otherwise it returns false
     * @return true or false
     */
    @Override
    public boolean hasResults() {
        // Depends only on crs, which is set only when a detector result is adopted in
        // drawMeasurement.
        if (crs!=null) {
            return true;
        }
        return false;
    }
    /**
     * Draws the measurement (measure object) in the viewer
     * @param g2d             graphical object
     * @param viewerComponent viewer
     * @param pixelMeasurements point measurements of the viewer
     * @param measurements    viewer measurements of the viewer
     * @param crs             crs of the viewer
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewerComponent, PointMeasurement[] pixelMeasurements, ViewerMeasurement[] measurements, ViewProjection viewProjection, String crs, OPoint3D cameraPoint, Point pixel, Rectangle pickingRectangle, GraphicAttributes graphicAttributes, boolean measuringInViewer, boolean measuringFrom, boolean moveHandles) {
        // check if measurement has results (complete measure object)
        if (hasResults()) {
            // get spatial object
            SpatialObject spatialObject = measureObject.transformTo(crs).getObject();
            // draw lines of measurement
            DrawGraphicsUtil.drawSpatialLine(spatialObject, viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            // draw handles of measurement
            DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent, spatialObject, viewProjection, pixel, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            // Once a result exists, only drawing happens. The steps below build the result across
            // repaints: show detector progress, adopt a finished detector result, or start
            // detection from one picked point.
            return;
        }
        // check or automated function is ready
        if (semiAutomated.drawIntermediateResults(g2d, viewProjection)) {
            return;
        }
        // set crs
        if (semiAutomated.hasResults()) {
            // The internal CRS must be set before the line is built, because
            // createMeasureObjectLine receives this.crs. Setting crs also makes hasResults true,
            // so the next repaint takes the drawing branch at the top.
            this.crs = MeasureManager.INTERN_CRS;
            // setLabels and focusAllViews below both read measureObject, so it has to be assigned
            // before either call.
            this.measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(), this.crs);
            // Clears the detector result once it has been taken over into measureObject, so the
            // same result is adopted only once.
            semiAutomated.clearResults();
            // All views are focused on the new result before its labels are calculated and the
            // views refreshed.
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
            setLabels();
            measureManager.refresh(true);
            return;
        }
        // get measure points
        ArrayList<OPoint3D> measurePoints;
        // Because of the short-circuit &&, world positions are only computed when exactly one
        // point was picked. If that point does not give exactly one world position, no detection
        // starts and only the handles are drawn.
        if ((pixelMeasurements.length==1) && ((measurePoints = DrawUtil.getWorldPositions(pixelMeasurements, crs)).size()==1)) {
            OPoint3D[] points = new OPoint3D[1];
            points[0] = measurePoints.get(0);
            // Detection starts with an empty parameter map; the single picked point is its only
            // input.
            TreeMap parameters = new TreeMap();
            semiAutomated.start(points, crs, parameters);
            return;
        }
        // draw handles
        if (!measureManager.isMeasureIn1Viewer()) {
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measurements, viewProjection, g2d, pickingRectangle, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
    }
    /**
     * Returns the crs of the measurement when it has results
     * @return crs
     */
    @Override
    public String getCRS() {
        return crs;
    }
    /**
     * Returns true if the user can stop the measurement by default when the measurement has no results
     * @return true or false
     */    
    @Override
    public boolean canStopMeasurement() {
        // Without a result the user can't end the measurement; it only completes when the detector
        // delivers a line.
        return false;
    }
    /**
     * Returns true if the measurement can be drawn on map 2D
     * @return true or false
     */    
    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Reported as unsupported, although drawOnMap2D below still draws the line when a result
        // exists.
        return false;
    }    
    /**
     * Fill in the necessary actions for the Map2D viewer
     * @param actions fills in the actions needed for the Map2D
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
        //empty
    }
    /**
     * Draws the measurement (measure object) on map 2D
     * @param g2d             graphical object
     * @param pixelMeasurements point measurements
     * @param viewDefinition  view definition of screen
     * @param globalTrans     transformation object
     * @param offset          offset coordinate
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pixelMeasurements, ViewDefinition viewDefinition, AffineTransform globalTrans, OPoint3D offset, GraphicAttributes graphicAttributes) {
        if (!hasResults()) {
            return;
        }
        // The line is converted to the map view's CRS on every draw.
        SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
        // draw lines of measurement
        DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject, globalTrans, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
    }
    /**
     * Returns the measure objects if the measurement has results
     * @return measure objects
     */    
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Always returns a one-element array; its element is null when there is no result.
        MeasureObject[] measureObjects = new MeasureObject[1];
        measureObjects[0] = measureObject;
        return measureObjects;
    }
    /**
     * Returns the measurement when it has results; in the other case it returns null because not all required points (pick ray) are given to complete the measurement
     * @param crs             crs to convert values
     * @return spatial object
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        // check if measurement has results
        if (hasResults()) {
            // Returns the line converted to the requested CRS, or null without a result.
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }    
    /**
     * Returns second measure object
     * @param index           index
     * @param crs             crs
     * @return measure object
     */
    @Override
    public MeasureObject getSpatialObject2(int index, String crs) {
        return null;
    }
    /**
     * Returns the measurement when it has results; in the other case it returns null because not all required points (pick ray) are given to complete the measurement
     * @param crs             crs to convert values
     * @return spatial objects
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String crs) {
        if (hasResults()) {
            // Returns the line as a list in the requested CRS, or null without a result.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }
    /**
     * Returns the detected features; this measurement has none
     * @return null
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }
    /**
     * Returns true if it's possible to create the measurement in case of several measures in 2 viewers when at least 1 point is found, otherwise it returns false
     * @param viewerMeasurements viewer measurements
     * @return true or false
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // One viewer measurement is enough, because detection needs just one point.
        if (viewerMeasurements.size()>0) {
            return true;
        }
        return false;
    }
    /**
     * Returns true if it's possible to replace a measurement handle, otherwise it returns false
     * This method is called when there are several measures in 2 viewers
     * @param viewerComponent viewer
     * @param viewerMeasurements viewer measurements, because measure in 2 viewers
     * @param e               mouse event
     * @return true or false
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }      
    /**
     * Replaces a measurement handle to the given position
     * @param viewerComponent viewer
     * @param viewerMeasurements viewer measurements, because measure in 2 viewers
     * @param e               mouse event
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }      
    /**
     * Returns true if it's possible to remove the measurement handle when the user pressed the delete key
     * This method is called when there are several measures in 2 viewers
     * @param viewerComponent viewer
     * @param e               mouse event
     * @return true or false
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        return editUtil.canRemoveMeasureHandle(viewerComponent, e, 2);
    }
    /**
     * Adds additional point(s) when the user propose an additional point(s) and this point(s) is(are) not placed in the measurement, otherwise it does nothing
     * @param viewer          viewer
     * @param viewerMeasurements current measurement
     * @param e               mouse event
     * @return true or false
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return editUtil.addPointWhenAboveLineSegment(viewer, viewerMeasurements, e);
    }    
    /**
     * Removes the measurement handle when the user pressed the delete key
     * @param viewerComponent viewer
     * @param e               mouse event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        editUtil.removeMeasureHandle(viewerComponent, e);
    }
    /**
     * Returns true if a measurement can be stopped when double click detected, otherwise it returns false
     * @param measurePoints All measurement points
     * @return true or false
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurePoints) {
        // A double click never ends it either; completion comes only from the detector.
        return false;
    }    
    /**
     * Returns true if a point is added on a measurement line segment when the mouse is above a line segment, otherwise it returns false
     * @param viewerComponent viewer
     * @param viewerMeasurements viewer measurements
     * @param e               mouse event
     * @return true or false
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return editUtil.aboveLineSegment(viewerComponent, viewerMeasurements, e);
    }
    /**
     * Sets the save state
     */
    @Override
    public void setSaved() {
        saved = true;
    }    
    /**
     * Clears the save state
     */
    @Override
    public void clearSaved() {
        saved = false;
    }    
    /**
     * Returns the save state
     * @return true or false
     */
    @Override
    public boolean isSaved() {
        return saved;
    }
    /**
     * Not supported by this measurement
     * @param crs             crs of spatial object
     * @param newSpatialObject new spatial object
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject newSpatialObject) {
    }
    /**
     * Not supported by this measurement
     */
    @Override
    public void changedMeasureOptions() {
    }
    /**
     * Returns the display box
     * @param crs             CRS
     * @return spatial box with bounds displaying
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }
    
    /**
     * Sets the display box
     * @param spatialBox display box
     */
    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
        // not used
    }
    /**
     * Creates the point cloud selection
     */
    @Override
    public void createPointCloudSelection() {
         //not implemented
    }
    /**
     * Returns the display handles
     * @param crs crs of spatial object
     * @return display hotspots
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }    
    /**
     * Returns the positions of handles in pixel coordinates
     * @return list with pixel points
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }
    /**
     * Returns the value based on the given attribute function
     * @param function        function describe the function to get attribute value
     * @param crs             crs
     * @param viewer          viewer
     * @return attribute value
     */
    @Override
    public Double getAttributeFormula(int function, String crs, MapViewer viewer) {
        // Only the length functions 41 to 43, the linear reference functions 67 and 76 to 79, and
        // the center Z functions 80 to 82 give a value. Every other function, and any call without
        // a result, gives null.
        if (!hasResults()) {
            return null;
        }
        switch (function) {
            case MeasureAttributeFunction.POINT1_X :
                return null;
            case MeasureAttributeFunction.POINT1_Y :
                return null;
            case MeasureAttributeFunction.POINT1_Z :
                return null;
            case MeasureAttributeFunction.POINT1_GROUND_HEIGHT :
                return null;
            case MeasureAttributeFunction.POINT2_X :
                return null;
            case MeasureAttributeFunction.POINT2_Y :
                return null;
            case MeasureAttributeFunction.POINT2_Z :
                return null;
            case MeasureAttributeFunction.POINT2_GROUND_HEIGHT :
                return null;
            case MeasureAttributeFunction.DISTANCE_XYZ :
                return null;
            case MeasureAttributeFunction.DISTANCE_XY :
                return null;
            case MeasureAttributeFunction.DISTANCE_X :
                return null;
            case MeasureAttributeFunction.DISTANCE_Y :
                return null;
            case MeasureAttributeFunction.DISTANCE_Z :
                return null;
            case MeasureAttributeFunction.LENGTH_XYZ :
                // These lengths come from MeasureObjectUtil in the internal CRS without
                // display-unit conversion, unlike the label strings built in setLabels.
                return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
            case MeasureAttributeFunction.LENGTH_XY :
                return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
            case MeasureAttributeFunction.LENGTH_Z :
                return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
            case MeasureAttributeFunction.AREA_XYZ :
                return null;
            case MeasureAttributeFunction.AREA_XY :
                return null;
            case MeasureAttributeFunction.SLOPE :
                return null;
            case MeasureAttributeFunction.SLANT :
                return null;
            case MeasureAttributeFunction.DISTANCE_OVER_CURVE :
                return null;
            case MeasureAttributeFunction.CLEARANCE :
                return null;
            case MeasureAttributeFunction.SPAN :
                return null;
            case MeasureAttributeFunction.LREF_LENGTH :
                // Delegated to the manager; this value does not come from measureObject.
                return measureManager.getLinearReferenceAttributeFormulaLength();
            case MeasureAttributeFunction.WIDTH_RAIL :
                return null;
            case MeasureAttributeFunction.LENGTH_XYZ_2 :
                return null;
            case MeasureAttributeFunction.LENGTH_XY_2 :
                return null;
            case MeasureAttributeFunction.LENGTH_Z_2 :
                return null;
            case MeasureAttributeFunction.RADIUS_CIRCLE :
                return null;
            case MeasureAttributeFunction.CENTER_POINT_X :
                return null;
            case MeasureAttributeFunction.CENTER_POINT_Y :
                return null;
            case MeasureAttributeFunction.CENTER_POINT_Z :
                return null;
            case MeasureAttributeFunction.LREF_DISTANCE_XYZ :
                return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
            case MeasureAttributeFunction.LREF_DISTANCE_XY :
                return measureManager.getLinearReferenceAttributeFormulaDistanceXY();            
            case MeasureAttributeFunction.LREF_DISTANCE_Z :
                return measureManager.getLinearReferenceAttributeFormulaDistanceZ();            
            case MeasureAttributeFunction.LREF_TIMESTAMP :
                return measureManager.getLinearReferenceAttributeFormulaTimestamp();
            case MeasureAttributeFunction.CENTER_Z_RANGE :
                return measureManager.getCenterZRangeAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MIN :
                return measureManager.getCenterZMinAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MAX :
                return measureManager.getCenterZMaxAttributeFormula();
            case MeasureAttributeFunction.POINT3_X :
                return null;
            case MeasureAttributeFunction.POINT4_X :
                return null;
            case MeasureAttributeFunction.POINT5_X :
                return null;
            case MeasureAttributeFunction.POINT6_X :
                return null;
            case MeasureAttributeFunction.POINT7_X :
                return null;
            case MeasureAttributeFunction.POINT8_X :
                return null;
            case MeasureAttributeFunction.POINT9_X :
                return null;
            case MeasureAttributeFunction.POINT10_X :
                return null;
            case MeasureAttributeFunction.POINT11_X :
                return null;
            case MeasureAttributeFunction.POINT12_X :
                return null;
            case MeasureAttributeFunction.POINT13_X :
                return null;
            case MeasureAttributeFunction.POINT14_X :
                return null;
            case MeasureAttributeFunction.POINT15_X :
                return null;
            case MeasureAttributeFunction.POINT16_X :
                return null;
            case MeasureAttributeFunction.POINT17_X :
                return null;
            case MeasureAttributeFunction.POINT18_X :
                return null;
            case MeasureAttributeFunction.POINT19_X :
                return null;
            case MeasureAttributeFunction.POINT20_X :
                return null;
            case MeasureAttributeFunction.POINT3_Y :
                return null;
            case MeasureAttributeFunction.POINT4_Y :
                return null;
            case MeasureAttributeFunction.POINT5_Y :
                return null;
            case MeasureAttributeFunction.POINT6_Y :
                return null;
            case MeasureAttributeFunction.POINT7_Y :
                return null;
            case MeasureAttributeFunction.POINT8_Y :
                return null;
            case MeasureAttributeFunction.POINT9_Y :
                return null;
            case MeasureAttributeFunction.POINT10_Y :
                return null;
            case MeasureAttributeFunction.POINT11_Y :
                return null;
            case MeasureAttributeFunction.POINT12_Y :
                return null;
            case MeasureAttributeFunction.POINT13_Y :
                return null;
            case MeasureAttributeFunction.POINT14_Y :
                return null;
            case MeasureAttributeFunction.POINT15_Y :
                return null;
            case MeasureAttributeFunction.POINT16_Y :
                return null;
            case MeasureAttributeFunction.POINT17_Y :
                return null;
            case MeasureAttributeFunction.POINT18_Y :
                return null;
            case MeasureAttributeFunction.POINT19_Y :
                return null;
            case MeasureAttributeFunction.POINT20_Y :
                return null;
            case MeasureAttributeFunction.POINT3_Z :
                return null;
            case MeasureAttributeFunction.POINT4_Z :
                return null;
            case MeasureAttributeFunction.POINT5_Z :
                return null;
            case MeasureAttributeFunction.POINT6_Z :
                return null;
            case MeasureAttributeFunction.POINT7_Z :
                return null;
            case MeasureAttributeFunction.POINT8_Z :
                return null;
            case MeasureAttributeFunction.POINT9_Z :
                return null;
            case MeasureAttributeFunction.POINT10_Z :
                return null;
            case MeasureAttributeFunction.POINT11_Z :
                return null;
            case MeasureAttributeFunction.POINT12_Z :
                return null;
            case MeasureAttributeFunction.POINT13_Z :
                return null;
            case MeasureAttributeFunction.POINT14_Z :
                return null;
            case MeasureAttributeFunction.POINT15_Z :
                return null;
            case MeasureAttributeFunction.POINT16_Z :
                return null;
            case MeasureAttributeFunction.POINT17_Z :
                return null;
            case MeasureAttributeFunction.POINT18_Z :
                return null;
            case MeasureAttributeFunction.POINT19_Z :
                return null;
            case MeasureAttributeFunction.POINT20_Z :
                return null;
            case MeasureAttributeFunction.ANGLE :
                return null;
            default :
                return null;
        }
    }    
    /**
     * Returns the Integer based on the given attribute function.
     * @param attribute       attribute
     * @return attribute value
     */
    @Override
    public Integer getAttributeFormulaInt(int attribute) {
        // No integer attribute is supplied; every case, and any call without a result, gives null.
        if (!hasResults()) {
            return null;
        }
        switch (attribute) {
            case MeasureAttributeFunction.ATTACHMENTS :
                return null;        
            default :
                return null;
        }
    }
    /**
     * Returns an array with all the relevant attributes for this measure type
     * @param measureType type of measure
     * @return array list with supported attributes
     */    
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType) {
        // measureType is ignored; the list holds only the three length functions 41, 42 and 43.
        ArrayList<Integer> supportedAttributes = new ArrayList<>();
        // length XYZ, length XY and length Z
        supportedAttributes.add(MeasureAttributeFunction.LENGTH_XYZ);
        supportedAttributes.add(MeasureAttributeFunction.LENGTH_XY);
        supportedAttributes.add(MeasureAttributeFunction.LENGTH_Z);
        return supportedAttributes;
    }    
}
