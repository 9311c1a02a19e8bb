/*
 * Measures a rooftop area from one click by handing the clicked world point to a semi-automated
 * rooftop detector and turning the detected outline into an area measure object. drawMeasurement
 * drives the whole flow on each repaint: it draws a stored result, or shows the detector's
 * intermediate output, or adopts a finished detection, or starts detection from a single clicked
 * point. A non-null crs marks that a result exists, and measureObject and labels hold that result
 * until clearResults resets all three. Info rows and attribute formulas report the XYZ and XY
 * areas, and handle editing is delegated to EditUtil.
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

public class MeasureRooftop1Point extends MeasureControl {

    /**
     * Shared manager used for unit formatting, focusing and refreshing views, linear-reference and
     * center-Z values, and bounds display.
     */
    private MeasureManager measureManager;

    /**
     * Set to the internal CRS only when a detection result is adopted, and reset to null by
     * clearResults; hasResults tests this field alone, so it gates every result-dependent method.
     */
    private String crs;

    /**
     * Detected rooftop area in the internal CRS; null until a result is adopted, so methods that
     * read it check hasResults first.
     */
    private MeasureObject measureObject;

    /**
     * Formatted area strings keyed "areaXYZ" and "areaXY", written by setLabels and read by
     * getInfoProperties.
     */
    private HashMap<String, String> labels;

    /**
     * Rooftop detector: started from a clicked point in drawMeasurement, polled on later draws for
     * intermediate and final results, and stopped by clearResults.
     */
    private SemiAutomated semiAutomated;


    /**
     * Helper that carries out the handle edit operations delegated below.
     */
    private EditUtil editUtil;

    /**
     * Creates the edit helper and the rooftop detector up front, so both exist before any click or
     * draw reaches them.
     */
    public MeasureRooftop1Point(MeasureManager measureManager) {
        super();
        this.measureManager = measureManager;
        editUtil = new EditUtil(measureManager, this, false);
        semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_ROOFTOP);
        labels = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.AREA;
    }

    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_ROOFTOP, 0);
    }

    @Override
    public int getMode() {
        return 76;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }
 
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.rooftop_1point", "Rooftop with 1 click");
    }

    /**
     * Refuses new measure clicks while the detector is busy, so a second click cannot start
     * another detection during a running one.
     */
    @Override
    public boolean acceptsMeasureClick() {
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    /**
     * The point count is ignored. The detector is stopped first so that a detection still in
     * progress is not adopted by a later drawMeasurement after the result has been cleared.
     */
    @Override
    public void clearResults(int nbPoints) {
        semiAutomated.stop();
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Builds the result rows in a fixed order: Area XYZ, Area XY, linear reference, center Z
     * range, then Error or a default row when editing. Both branches keep that order and pad with
     * default rows up to MAX_LABELS_RESULT, so the panel layout is the same with or without a
     * result.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean showEdit) {
        // Without a result the same labels are shown with empty values.
        if (!hasResults()) {
            ArrayList<InfoProperty> ips = new ArrayList<>();
            ips.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            ips.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xy", "Area XY")));
            measureManager.addLinearReferenceInfoProperty(ips, true);
            measureManager.addCenterZRangeInfoProperty(ips, true);
            if (!showEdit) {
                ips.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                ips.add(InfoProperty.getDefaultInfoProperty());
            }
            for (int i = ips.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                ips.add(InfoProperty.getDefaultInfoProperty());
            }
            return ips;
        }
        String areaXYZ;
        String areaXY;
        // Reads the strings prepared by setLabels rather than recomputing areas on every panel
        // update.
        areaXYZ = labels.get("areaXYZ");
        areaXY = labels.get("areaXY");
        ArrayList<InfoProperty> properties = new ArrayList<>();
        properties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), areaXYZ, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
        properties.add(new InfoProperty("areaXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xy", "Area XY"), areaXY, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
        measureManager.addLinearReferenceInfoProperty(properties, false);
        measureManager.addCenterZRangeInfoProperty(properties, false);
        if (!showEdit) {
            properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;
    }

    /**
     * Requires measureObject to be set, as it is right after a detection is adopted. It computes
     * both areas in the internal CRS, where element 0 is shown as Area XYZ and element 1 as Area
     * XY, and formats each with getUnitValue2 and 5. It also passes the object's bounds coordinate
     * to the manager.
     */
    @Override
    public void setLabels() {
        labels.clear();
        double[] areas = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
        String str = measureManager.getUnitValue2(areas[0], 5, false);
        labels.put("areaXYZ", str);
        str = measureManager.getUnitValue2(areas[1], 5, false);
        labels.put("areaXY", str);
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks four states in priority order and returns after the first that applies. A stored
     * result is drawn first; otherwise intermediate detector output is drawn; otherwise a finished
     * detection is adopted; otherwise a single clicked point starts detection.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, PointMeasurement[] listMeasurement, ViewerMeasurement[] listHandles, ViewProjection projection, String CRS, OPoint3D worldPosition, Point locationApplet, Rectangle visibleRect, GraphicAttributes properties, boolean allowEdit, boolean inCalculatedSpatialObject, boolean displayMeasureHandle) {
        if (hasResults()) {
            // The stored object stays in the internal CRS and is transformed into the viewer's CRS
            // on every paint.
            SpatialObject obj = measureObject.transformTo(CRS).getObject();
            DrawGraphicsUtil.drawSpatialArea(obj, projection, g2d,
                    properties.getFillAreaColor(), properties.getFillComposite(),
                    properties.getOutlineAreaColor(), properties.getLineComposite(),
                    properties.getOutlineAreaStroke());
            DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, obj, projection, locationApplet, g2d, properties.getHandler(), properties.getHandlerComposite(), properties.getLimitedImageValue());
            return;
        }
        // While the detector reports intermediate output, it draws that output and does nothing
        // else, so a running detection is neither adopted nor restarted.
        if (semiAutomated.drawIntermediateResults(g2d, projection)) {
            return;
        }
        // Setting crs first makes hasResults true. Clearing the detector's results stops the same
        // result from being adopted on a later draw. The final refresh(true) repaints, and that
        // repaint takes the first branch to draw the stored area.
        if (semiAutomated.hasResults()) {
            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.createMeasureObjectArea(semiAutomated.getMeasureObject(), crs);
            semiAutomated.clearResults();
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
            setLabels();
            measureManager.refresh(true);
            return;
        }
        ArrayList<OPoint3D> points;
        // Detection starts only when there is exactly one measurement and it resolves to exactly
        // one world position in the current CRS. The assignment inside the condition runs only
        // when the length test passes.
        if ((listMeasurement.length == 1) && ((points = DrawUtil.getWorldPositions(listMeasurement, CRS)).size() == 1)) {
            OPoint3D worldPoint = points.get(0);
            // An empty weight map is passed to the detector.
            TreeMap weights = new TreeMap();
            semiAutomated.start(new OPoint3D[]{worldPoint}, CRS, weights);            
            return;
        }
        // When measuring across two viewers and exactly one handle exists, only the handle image
        // is drawn while waiting for a point.
        if (!measureManager.isMeasureIn1Viewer() && (listHandles.length == 1)) {
            DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(listHandles[0], projection, g2d, visibleRect,
                    properties.getHandler(), properties.getHandlerComposite());
        }
    }

    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Returns false, so the measurement is never stopped from here; it also reports no 2D map
     * support.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measureActions) {
    }

    /**
     * Draws only a stored result, transformed into the map camera's CRS; before a result nothing
     * is drawn on the 2D map.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] listMeasurement, ViewDefinition virtualCamera, AffineTransform tj, OPoint3D worldPosition, GraphicAttributes properties) {
        if (hasResults()) {
            SpatialObject obj = measureObject.transformTo(virtualCamera.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(obj, tj, g2d,
                    properties.getFillAreaColor(), properties.getFillComposite(),
                    properties.getOutlineAreaColor(), properties.getLineComposite(),
                    properties.getOutlineAreaStroke());
        }
    }

    /**
     * Returns null when there is no result; otherwise it converts the stored area into the
     * requested CRS.
     */
    @Override
    public MeasureObject getSpatialObject(String CRS) {
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, CRS);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int idRecord, String CRS) {
        return null;
    }

    /**
     * The record id is ignored, and null is returned when there is no result.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int idRecord, String CRS) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, CRS);
        }
        return null;
    }

    /**
     * Always returns a one-element array; before a result that element is null, so callers must
     * check it.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        MeasureObject[] list = new MeasureObject[1];
        list[0] = measureObject;
        return list;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Returns true as soon as any handle exists.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> listHandles) {
        if (listHandles.size() > 0) {
            return true;
        }
        return false;
    }

    // Edit measurement
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] listMeasureHandles, MouseEvent e) {
        return editUtil.canReplaceMeasureHandle(viewer, listMeasureHandles, e);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] listMeasureHandles, MouseEvent e) {
        editUtil.replaceMeasureHandle(viewer, listMeasureHandles, e);
    }

    /**
     * Passes 3 to the helper along with the viewer and event.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
        return editUtil.canRemoveMeasureHandle(viewer, e, 3);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
        editUtil.removeMeasureHandle(viewer, e);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> listMeasurement) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] listMeasureHandles, MouseEvent e) {
        return editUtil.aboveLineSegment(viewer, listMeasureHandles, e);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer map, ViewerMeasurement[] listMeasureHandles, MouseEvent e) {
        return editUtil.addPointWhenAboveLineSegment(map, listMeasureHandles, e);
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String CRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
    }

    /**
     * Saved state set by setSaved and cleared by clearSaved and by clearResults, so a new
     * detection starts out unsaved.
     */
    private boolean saved;

    @Override
    public void setSaved() {
        saved = true;
    }

    @Override
    public void clearSaved() {
        saved = false;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void createPointCloudSelection() {
        // This method does nothing here
    }

    @Override
    public void setNewSpatialObject(String CRS, SpatialObject objectRef) {
        // This method does nothing here
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String CRSDest) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Returns null without a result. Only area values are computed here: they are recomputed from
     * the stored object in the internal CRS. Linear-reference and center-Z values come from the
     * manager. Every point, distance, length and other geometry id returns null, as does any
     * unknown id.
     */
    @Override
    public Double getAttributeFormula(int id, String crs, MapViewer viewer) {
        if (!hasResults()) {
            return null;
        }
        switch (id) {
            case MeasureAttributeFunction.POINT1_X: case MeasureAttributeFunction.POINT1_Y: case MeasureAttributeFunction.POINT1_Z: case MeasureAttributeFunction.POINT1_GROUND_HEIGHT:
            case MeasureAttributeFunction.POINT2_X: case MeasureAttributeFunction.POINT2_Y: case MeasureAttributeFunction.POINT2_Z: case MeasureAttributeFunction.POINT2_GROUND_HEIGHT:
            case MeasureAttributeFunction.DISTANCE_XYZ: case MeasureAttributeFunction.DISTANCE_XY: case MeasureAttributeFunction.DISTANCE_X: case MeasureAttributeFunction.DISTANCE_Y: case MeasureAttributeFunction.DISTANCE_Z:
            case MeasureAttributeFunction.LENGTH_XYZ: case MeasureAttributeFunction.LENGTH_XY: case MeasureAttributeFunction.LENGTH_Z:
                return null;
            case 51:
                // Returns element 1 of calculateAreas, the value setLabels shows as Area XY.
                return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[1]);
            case 52:
                // Returns element 0 of calculateAreas, the value setLabels shows as Area XYZ.
                return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0]);
            case MeasureAttributeFunction.SLOPE: case MeasureAttributeFunction.SLANT: case MeasureAttributeFunction.DISTANCE_OVER_CURVE: case MeasureAttributeFunction.CLEARANCE: case MeasureAttributeFunction.SPAN:
                return null;
            case MeasureAttributeFunction.LREF_LENGTH:
                return measureManager.getLinearReferenceAttributeFormulaLength();
            case MeasureAttributeFunction.WIDTH_RAIL: case MeasureAttributeFunction.LENGTH_XYZ_2: case MeasureAttributeFunction.LENGTH_XY_2: case MeasureAttributeFunction.LENGTH_Z_2: case MeasureAttributeFunction.RADIUS_CIRCLE: case MeasureAttributeFunction.CENTER_POINT_X: case MeasureAttributeFunction.CENTER_POINT_Y: case MeasureAttributeFunction.CENTER_POINT_Z:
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
                return measureManager.getCenterZRangeAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MIN:
                return measureManager.getCenterZMinAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MAX:
                return measureManager.getCenterZMaxAttributeFormula();
            case MeasureAttributeFunction.POINT3_X: case MeasureAttributeFunction.POINT4_X: case MeasureAttributeFunction.POINT5_X: case MeasureAttributeFunction.POINT6_X: case MeasureAttributeFunction.POINT7_X: case MeasureAttributeFunction.POINT8_X: case MeasureAttributeFunction.POINT9_X: case MeasureAttributeFunction.POINT10_X:
            case MeasureAttributeFunction.POINT11_X: case MeasureAttributeFunction.POINT12_X: case MeasureAttributeFunction.POINT13_X: case MeasureAttributeFunction.POINT14_X: case MeasureAttributeFunction.POINT15_X: case MeasureAttributeFunction.POINT16_X: case MeasureAttributeFunction.POINT17_X: case MeasureAttributeFunction.POINT18_X:
            case MeasureAttributeFunction.POINT19_X: case MeasureAttributeFunction.POINT20_X: case MeasureAttributeFunction.POINT3_Y: case MeasureAttributeFunction.POINT4_Y: case MeasureAttributeFunction.POINT5_Y: case MeasureAttributeFunction.POINT6_Y: case MeasureAttributeFunction.POINT7_Y: case MeasureAttributeFunction.POINT8_Y:
            case MeasureAttributeFunction.POINT9_Y: case MeasureAttributeFunction.POINT10_Y: case MeasureAttributeFunction.POINT11_Y: case MeasureAttributeFunction.POINT12_Y: case MeasureAttributeFunction.POINT13_Y: case MeasureAttributeFunction.POINT14_Y: case MeasureAttributeFunction.POINT15_Y: case MeasureAttributeFunction.POINT16_Y:
            case MeasureAttributeFunction.POINT17_Y: case MeasureAttributeFunction.POINT18_Y: case MeasureAttributeFunction.POINT19_Y: case MeasureAttributeFunction.POINT20_Y: case MeasureAttributeFunction.POINT3_Z: case MeasureAttributeFunction.POINT4_Z: case MeasureAttributeFunction.POINT5_Z: case MeasureAttributeFunction.POINT6_Z:
            case MeasureAttributeFunction.POINT7_Z: case MeasureAttributeFunction.POINT8_Z: case MeasureAttributeFunction.POINT9_Z: case MeasureAttributeFunction.POINT10_Z: case MeasureAttributeFunction.POINT11_Z: case MeasureAttributeFunction.POINT12_Z: case MeasureAttributeFunction.POINT13_Z: case MeasureAttributeFunction.POINT14_Z:
            case MeasureAttributeFunction.POINT15_Z: case MeasureAttributeFunction.POINT16_Z: case MeasureAttributeFunction.POINT17_Z: case MeasureAttributeFunction.POINT18_Z: case MeasureAttributeFunction.POINT19_Z: case MeasureAttributeFunction.POINT20_Z: case MeasureAttributeFunction.ANGLE:
                return null;
            default:
                return null;
        }
    }

    /**
     * Returns null for every id, including ATTACHMENTS, whether or not there is a result.
     */
    @Override
    public Integer getAttributeFormulaInt(int id) {
        if (!hasResults()) {
            return null;
        }
        switch (id) {
            case MeasureAttributeFunction.ATTACHMENTS:
                return null;
        }
        return null;
    }

    /**
     * The measure type is ignored; the list always holds AREA_XYZ followed by AREA_XY.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType) {
        ArrayList<Integer> functions = new ArrayList<>();
        functions.add(Integer.valueOf(MeasureAttributeFunction.AREA_XYZ));
        functions.add(Integer.valueOf(MeasureAttributeFunction.AREA_XY));
        return functions;
    }

}
