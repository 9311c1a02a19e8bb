/*
 * Builds a single line measurement from one picked point by handing that point to a semi-automated
 * detector for the breakline feature type and adopting whatever line it returns. Control runs
 * through repeated drawMeasurement calls. With no result, one resolved world point starts
 * detection. While detection runs, its intermediate graphics are drawn and measure clicks are
 * refused. When it finishes, its object becomes a line in the internal CRS, labels are computed,
 * all views are focused, and later paints draw the finished line. Setting crs marks the result as
 * present, clearResults resets everything, and handle editing is passed to EditUtil.
 */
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
 * State is held in crs, measureObject, labels and saved; crs alone decides whether a result
 * exists, and drawMeasurement is the only method here that sets it and measureObject.
 */
public class MeasureBreakline1Point extends MeasureControl {
    private MeasureManager measureManager;
    /**
     * Detection session created for this control. The methods use start, busy,
     * drawIntermediateResults, hasResults, getMeasureObject, clearResults and stop, so it must
     * outlive individual paint calls.
     */
    private SemiAutomated semiAutomated;
    /**
     * Non-null only after a detected result was adopted, and in this code then always
     * MeasureManager.INTERN_CRS; hasResults and getCRS read it directly.
     */
    private String crs;
    /**
     * The adopted line, kept in the internal CRS and transformed to each view's CRS when drawn;
     * null until a result exists and again after clearResults.
     */
    private MeasureObject measureObject;
    /**
     * Formatted length strings under the keys lengthXYZ, lengthXY and lengthZ, filled by setLabels
     * and read by getInfoProperties.
     */
    private HashMap<String, String> labels;
    /**
     * Persistence flag changed only through setSaved, clearSaved and clearResults; nothing else in
     * this class reads it.
     */
    private boolean saved;
    /**
     * Helper for moving, removing and inserting handles, given a back-reference to this control
     * and the flag false.
     */
    private EditUtil editUtil;

    public MeasureBreakline1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        editUtil = new EditUtil(measureManager, this, false);
        // The detector is tied to the breakline feature type, the same type getMeasureType passes
        // to DetectorManager.
        semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_BREAKLINE);
        labels = new HashMap<String, String>();
    }
    
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        // Asks DetectorManager for the spatial type of the breakline feature type, passing 0 as
        // the second argument.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_BREAKLINE, 0);
    }

    @Override
    public int getMode() {
        return 42;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the title can be read without an instance; the second argument is the text used
     * when the language key has no entry.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.breakline_1point","Separation Line with 1 point");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // While detection is running, clicks are rejected so that no new point reaches
        // drawMeasurement and restarts detection before the current run ends.
        if(semiAutomated.busy()){
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void clearResults(int clearCount) {
        // Detection is stopped before the fields are reset, so a run still in progress cannot
        // later deliver a result into a cleared control; clearCount is ignored.
        semiAutomated.stop();
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double scaleOutZ, boolean modeSquare) {
        // Without a result the panel still gets the same rows in the same order, as empty entries,
        // so its layout does not change when a result arrives.
        if(!hasResults()){
            ArrayList<InfoProperty> uifInfos = new ArrayList<InfoProperty>();
            uifInfos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy","Length XY")));
            uifInfos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz","Length XYZ")));
            uifInfos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z","Length Z")));
            // The true here and false in the result branch select the empty or filled form of the
            // linear reference and center-Z rows added by MeasureManager.
            measureManager.addLinearReferenceInfoProperty(uifInfos, true);
            measureManager.addCenterZRangeInfoProperty(uifInfos, true);
            // In square mode the error row is replaced by a default entry, so the row count is the
            // same in both modes.
            if (!modeSquare){
                uifInfos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                uifInfos.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list with default entries up to MAX_LABELS_RESULT; if the list already has
            // that many rows or more, the loop adds nothing.
            for(int i=uifInfos.size();i<MeasureManager.MAX_LABELS_RESULT;i++) {
                uifInfos.add(InfoProperty.getDefaultInfoProperty());
            }
            return uifInfos;
        } else {
            // Values come from the map filled by setLabels; a key not yet set gives null. They are
            // shown in the order XY, XYZ, Z, which differs from the order they are read.
            String value = labels.get("lengthXYZ");
            String value2 = labels.get("lengthXY");
            String value3 = labels.get("lengthZ");
            ArrayList<InfoProperty> uifInfos = new ArrayList<InfoProperty>();
            uifInfos.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY"), value2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            uifInfos.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ"), value, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            uifInfos.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z"), value3, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            measureManager.addLinearReferenceInfoProperty(uifInfos, false);
            measureManager.addCenterZRangeInfoProperty(uifInfos, false);
            if (!modeSquare){
                // The error row shows scaleOutZ rounded to three decimals with an empty unit
                // suffix, for example 0.01234 becomes 0.012.
                uifInfos.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(scaleOutZ, 3), ""));
            } else {
                uifInfos.add(InfoProperty.getDefaultInfoProperty());
            }
            //fill up with default values:
            for(int i=uifInfos.size();i<MeasureManager.MAX_LABELS_RESULT;i++) {
                uifInfos.add(InfoProperty.getDefaultInfoProperty());
            }
            return uifInfos;
        }
    }

    @Override
    public void setLabels() {
        // Cleared first so no stale entry remains. measureObject must already be set, since the
        // lengths and bounds are read from it.
        labels.clear();
        // The result array is used as index 0 for XYZ length, 1 for XY length and 2 for Z length,
        // all measured in the internal CRS.
        double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        // Each length is converted to the manager's display unit and formatted with three
        // decimals.
        String lengthXYZ = measureManager.getUnitValue1(lengths[0], 3, false);
        labels.put("lengthXYZ", lengthXYZ);
        String lengthXY = measureManager.getUnitValue1(lengths[1], 3, false);
        labels.put("lengthXY", lengthXY);
        String lengthZ = measureManager.getUnitValue1(lengths[2], 3, false);
        labels.put("lengthZ", lengthZ);
        // Passes the result's bounds to the manager alongside the labels.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    @Override
    public boolean hasResults() {
        // A result is present only while crs is non-null; measureObject and labels are set in the
        // same step, so the three stay consistent.
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void drawMeasurement(Graphics2D graphics2D, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements,
            ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String currentViewCRS,
            OPoint3D pmouse3dProjection, Point mouseLocation, Rectangle viewPort,
            GraphicAttributes graphicAttributes, boolean selectedMeasure, boolean selectedPoint, boolean drawBounds) {
        // This method both paints and advances the measurement: each repaint without a result
        // checks the detector and may adopt its result or start it.
        if (hasResults()){
            // The stored line stays in the internal CRS; a transformed copy is made on every paint
            // for the view being drawn.
            MeasureObject mob = measureObject.transformTo(currentViewCRS);
            SpatialObject soLine = mob.getObject();
            //draw color on selected lines:
            DrawGraphicsUtil.drawSpatialLine(soLine, viewProjection, graphics2D, graphicAttributes.getLineColor(),
                                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            //draw handlers to each point:
            DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent, soLine, viewProjection, mouseLocation, graphics2D, graphicAttributes.getHandler(),
                                        graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
        } else {
            // Filled only inside the condition below, when a single point measurement is present.
            ArrayList<OPoint3D> worldPositions;
            // True means detection is still producing intermediate graphics. Returning here skips
            // the later branches, so no second run is started during a run.
            if(semiAutomated.drawIntermediateResults(graphics2D, viewProjection)){
                return;
            } else if(semiAutomated.hasResults()){
                // Setting crs first makes hasResults true, so the next paint takes the drawing
                // branch instead of starting detection again.
                crs = MeasureManager.INTERN_CRS; //important: intern crs
                measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(), crs);
                // The detector's result is cleared once adopted, so the same result cannot be
                // taken over a second time.
                semiAutomated.clearResults();
                // Order matters: measureObject must exist before focusing views and before
                // setLabels reads it, and the refresh last repaints with the finished line and
                // labels.
                measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
                setLabels();
                measureManager.refresh(true);
            } else if(pointMeasurements.length == 1 && 
                            (worldPositions = DrawUtil.getWorldPositions(pointMeasurements, currentViewCRS)).size() == 1){
                // Reached only when there is exactly one point measurement and it resolves to
                // exactly one world position in the current view CRS. That point is the sole seed,
                // and the control map passed along is empty.
                OPoint3D lastWorldLocation = worldPositions.get(0);
                OPoint3D[] lastLocations = new OPoint3D[]{lastWorldLocation};
                TreeMap<String, String> controlMap = new TreeMap<String, String>();
                semiAutomated.start(lastLocations, currentViewCRS, controlMap);
            } else if(!measureManager.isMeasureIn1Viewer()){
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, graphics2D, viewPort, graphicAttributes.getHandler(),
                                        graphicAttributes.getHandlerComposite());
            }
        }
    }

    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        // The measurement is never stopped by the user; it ends when detection delivers a result.
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Measuring is not offered on the 2D map, but drawOnMap2D still draws an existing result
        // there.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
        //nothing, not possible on MapViewer2D
    }
    
    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] pointMeasurements, 
                                    ViewDefinition viewDefinition, AffineTransform at, 
                                    OPoint3D pmouse3dProjection, GraphicAttributes graphicAttributes) {
        if(hasResults()){
            // Only the line is drawn on the 2D map, transformed into the view definition's CRS; no
            // handles are drawn, unlike drawMeasurement.
            MeasureObject mob = measureObject.transformTo(viewDefinition.getCRS());
            SpatialObject soLine = mob.getObject();
            //draw color on selected lines:
            DrawGraphicsUtil.drawSpatialLineOnMap2D(soLine, at, graphics, graphicAttributes.getLineColor(),
                                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Always a one-element array; without a result that element is null.
        MeasureObject[] measureObjects = new MeasureObject[]{measureObject};
        return measureObjects;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            // Returns the line converted to the requested CRS, or null when nothing has been
            // detected yet.
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int i, String crs) {
        // There is no second object for this control, so this is always null.
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int i, String crs) {
        if (hasResults()) {
            // The index i is ignored; the list is derived from the single stored line in the
            // requested CRS.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> list) {
        // True as soon as the list holds at least one viewer measurement, for example one entry
        // gives true and an empty list gives false.
        if(list.size() > 0){
            return true;
        } else {
            return false;
        }
    }
    
//EDITING:    
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent comp, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        // Handle editing is fully passed to EditUtil, which was given this control in the
        // constructor.
        return editUtil.canReplaceMeasureHandle(comp, viewerMeasurements, event);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        editUtil.replaceMeasureHandle(vc, viewerMeasurements, event);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent vc, MouseEvent event) {
        // Removal checks are passed to EditUtil together with the value 2.
        return editUtil.canRemoveMeasureHandle(vc, event, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent vc, MouseEvent event) {
        editUtil.removeMeasureHandle(vc, event);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> list) {
        // A double-click never ends this measurement.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent vc, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        // Hit testing against line segments is passed to EditUtil.
        return editUtil.aboveLineSegment(vc, viewerMeasurements, event);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mv, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        // Inserting a point on a segment is passed to EditUtil, which reports whether a point was
        // added.
        return editUtil.addPointWhenAboveLineSegment(mv, viewerMeasurements, event);
    }

    @Override
    public void changedMeasureOptions() {
        //nothing
    }

    @Override
    public void setSaved() {
        // Marked after persisting; clearResults and clearSaved reset it.
        this.saved = true;
    }

    @Override
    public void clearSaved() {
        this.saved = false;
    }

    @Override
    public boolean isSaved() {
        return this.saved;
    }

    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        //nothing
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
        //nothing
    }

    @Override
    public void createPointCloudSelection() {
        //nothing
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    //FORMULAR ATTRIBUTES:
    @Override
    public Integer getAttributeFormulaInt(int attributeId) {
        // Every path returns null, so no integer attribute is available for this control, with or
        // without a result.
        if(!hasResults()){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.ATTACHMENTS){
            return null;
        }
        //other attributes are not possible
        return null;
    }
    
    @Override
    public Double getAttributeFormula(int attributeId, String crs, MapViewer mapViewer) {
        // Without a result no attribute has a value. The crs and mapViewer arguments are not used;
        // lengths are always computed in the internal CRS.
        if(!hasResults()){
            return null;
        }
        // Point, distance, area and similar ids are listed only to return null; they have no
        // meaning for a single detected line.
        if(attributeId == MeasureAttributeFunction.POINT1_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT1_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT1_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT2_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT2_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT2_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.DISTANCE_XYZ){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.DISTANCE_XY){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.DISTANCE_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.DISTANCE_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.DISTANCE_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.LENGTH_XYZ){
            // The three length attributes are computed from the stored line in the internal CRS,
            // the same way setLabels gets its values.
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        }
        if(attributeId == MeasureAttributeFunction.LENGTH_XY){
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        }
        if(attributeId == MeasureAttributeFunction.LENGTH_Z){
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        }
        if(attributeId == MeasureAttributeFunction.AREA_XYZ){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.AREA_XY){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.SLOPE){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.SLANT){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.DISTANCE_OVER_CURVE){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.CLEARANCE){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.SPAN){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.LREF_LENGTH){
            // Linear reference values come from the manager, not from the stored line, so they
            // depend on the manager's current state.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }
        if(attributeId == MeasureAttributeFunction.WIDTH_RAIL){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.LENGTH_XYZ_2){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.LENGTH_XY_2){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.LENGTH_Z_2){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.RADIUS_CIRCLE){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.CENTER_POINT_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.CENTER_POINT_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.CENTER_POINT_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.LREF_DISTANCE_XYZ){
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        if(attributeId == MeasureAttributeFunction.LREF_DISTANCE_XY){
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        if(attributeId == MeasureAttributeFunction.LREF_DISTANCE_Z){
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        if(attributeId == MeasureAttributeFunction.LREF_TIMESTAMP){
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }
        // Center-Z range, min and max are also taken from the manager.
        if(attributeId == MeasureAttributeFunction.CENTER_Z_RANGE){
            return measureManager.getCenterZRangeAttributeFormula();
        }
        if(attributeId == MeasureAttributeFunction.CENTER_Z_MIN){
            return measureManager.getCenterZMinAttributeFormula();
        }
        if(attributeId == MeasureAttributeFunction.CENTER_Z_MAX){
            return measureManager.getCenterZMaxAttributeFormula();
        }
        if(attributeId == MeasureAttributeFunction.POINT3_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT4_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT5_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT6_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT7_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT8_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT9_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT10_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT11_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT12_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT13_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT14_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT15_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT16_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT17_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT18_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT19_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT20_X){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT3_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT4_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT5_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT6_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT7_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT8_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT9_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT10_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT11_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT12_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT13_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT14_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT15_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT16_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT17_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT18_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT19_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT20_Y){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT3_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT4_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT5_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT6_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT7_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT8_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT9_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT10_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT11_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT12_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT13_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT14_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT15_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT16_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT17_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT18_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT19_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.POINT20_Z){
            return null;
        }
        if(attributeId == MeasureAttributeFunction.ANGLE){
            return null;
        }
        // Any id not matched above has no value here.
        return null;  
    }

    /**
     * Lists the attribute functions offered for this control: the three lengths, which match the
     * length branches of getAttributeFormula. measureType is ignored.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType){
        ArrayList<Integer> attributeFunctions = new ArrayList<Integer>();
        attributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XYZ)); 
        attributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XY));
        attributeFunctions.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_Z));
        return attributeFunctions;
    }
}
