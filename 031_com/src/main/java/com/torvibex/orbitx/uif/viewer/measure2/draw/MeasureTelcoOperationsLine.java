/*
 * Implements a two-point line measurement for the map viewers. Point measurements arrive through
 * drawMeasurement, and once two world positions exist they become one MeasureObject stored in the
 * internal CRS. The field crs doubles as the results flag, so accessors such as getSpatialObject
 * and getAttributeFormula check hasResults first, and clearResults resets crs, the object, the
 * label map and the saved flag together. setLabels turns the stored object into distance, slope
 * and slant strings that getInfoProperties later reads, so it runs right after measureObject is
 * assigned. Drawing, 2D map drawing, spatial-object export and attribute formulas all transform
 * the stored object into the CRS asked for by the caller, while handle editing is delegated to
 * EditUtil.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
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

/**
 * Measure control for a telco operations line between two points measured on a {@link MapViewer}.
 */
public class MeasureTelcoOperationsLine extends MeasureControl {
    /**
     * Shared manager that supplies display units, linear-reference and center-Z rows, view
     * focusing and refresh; it is also handed to EditUtil.
     */
    private MeasureManager measureManager;

    /**
     * Only ever assigned MeasureManager.INTERN_CRS or null, and hasResults tests it, so it must be
     * set together with measureObject.
     */
    private String crs; //CRS of the results, null while nothing has been measured

    /**
     * Kept in the coordinates named by the crs field; every read for drawing, export or formulas
     * transforms or converts it into the caller's CRS.
     */
    private MeasureObject measureObject; //Measured line

    /**
     * Holds the keys "distanceXYZ", "slope" and "slant", filled by setLabels and read by
     * getInfoProperties when results exist.
     */
    private HashMap<String, String> labels;

    /**
     * Toggled by setSaved and clearSaved and reset by clearResults, so each new measurement starts
     * unsaved.
     */
    private boolean saved;
    /**
     * Performs handle hit-testing and moving for this control; it is built with the shared
     * manager, this control and a false flag.
     */
    private EditUtil editUtil;

    /**
     * Initialization of the Line for a map viewer
     *
     * @param measureManager manager of all measures
     */
    public MeasureTelcoOperationsLine(MeasureManager measureManager) {
        this.measureManager = measureManager;
        editUtil = new EditUtil(this.measureManager, this, false);
        // The label map is created once and afterwards only cleared, never reassigned, so
        // setLabels and getInfoProperties never see it null.
        labels = new HashMap<String, String>();
    }

    /**
     * Gets the type of this measure and returns the integer value of MeasureControlType.LINE
     *
     * @return MeasureControlType.LINE always
     */
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 61;
    }

    /**
     * Gets a String description of this measure
     *
     * @return the value of {@link #getTitle()}
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Point input is always accepted; the control finishes by itself once two positions reach
        // drawMeasurement.
        return true;
    }

    @Override
    public void clearResults(int type) {
        // The type argument is ignored, so any kind of clear wipes the whole line; nulling crs
        // makes the next paint go back to collecting points.
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double totalError, boolean valueNAError) {
        ArrayList<InfoProperty> infoProperties;
        // Without results the same row layout is built with empty values, so the panel keeps its
        // rows in place before and after measuring.
        if (!hasResults()) { //No measure yet
            infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slant", "Slant")));
            // This branch passes true to the manager's row helpers, while the results branch
            // passes false for the same two rows.
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // When the error is not applicable, a default placeholder takes the error row's
            // position instead of an empty Error row.
            if (!valueNAError) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list up to MeasureManager.MAX_LABELS_RESULT; for example six rows with a
            // maximum of eight get two default rows appended, while a list already at or above the
            // maximum gets none and is not trimmed.
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        // The values are the strings cached by setLabels rather than being recomputed; if
        // setLabels has not run since the object was assigned, these lookups return null.
        String labelDistanceXYZ = labels.get("distanceXYZ");
        String labelSpeed = labels.get("slope");
        String labelSlant = labels.get("slant");
        infoProperties = new ArrayList<InfoProperty>();
        // Distance carries the manager's display-unit suffix, slope a percent sign and slant
        // "deg", so the order of rows is distance, slope, slant, linear reference, center Z range,
        // error.
        infoProperties.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ"), labelDistanceXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("slope", Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope"), labelSpeed, "%"));
        infoProperties.add(new InfoProperty("slant", Settings.getLanguage("ext_panorama.measure.control.panel.label.slant", "Slant"), labelSlant, "deg"));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!valueNAError) {
            // totalError comes from the caller and is formatted with precision 3 and an empty
            // unit.
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(totalError, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }

    /**
     * Static, so the localized title can be read without an instance; getDescription returns the
     * same string.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.telco_operations_line", "Telco Operations Line");
    }

    @Override
    public void setLabels() {
        // Clearing first drops stale strings; measureObject must be non-null here because it is
        // measured and its bounds are read at the end.
        labels.clear();
        //DistanceXYZ:
        double distance = MeasureObjectUtil.getDistanceXYZ(measureObject);
        // The distance goes through the manager so it is converted and formatted in the current
        // display unit with 3 as precision.
        String labelDistanceXYZ = measureManager.getUnitValue1(distance, 3, false);
        labels.put("distanceXYZ", labelDistanceXYZ);
        //Slope:
        double slope = MeasureObjectUtil.getSlope(measureObject);
        String labelSlope = "/";
        // Slopes above 1000.0 show as "/" instead of a number: 1500.0 gives "/" while 12.5 is
        // formatted. A NaN slope also fails this comparison and shows "/".
        if (slope <= 1000.0) {
            labelSlope = Numbers.doubleToString(slope, 3);
        }
        labels.put("slope", labelSlope);
        //Slant:
        double slant = MeasureObjectUtil.getSlant(measureObject);
        String labelSlant = Numbers.doubleToString(slant, 3);
        labels.put("slant", labelSlant);

        // The bounds coordinate is pushed to the manager on every label refresh, including
        // refreshes triggered from setNewSpatialObject.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    @Override
    public boolean hasResults() {
        // Results exist exactly when crs is non-null; both paths that build measureObject set crs
        // to INTERN_CRS just before doing so.
        return (crs != null);
    }

    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crs, OPoint3D altitudeOffsetPoint, Point mousePosition, Rectangle viewport, GraphicAttributes graphicAttributes, boolean pointCloudVisible, boolean mapDisplay2, boolean chartDisplay) {
        //1) Results: draw line:
        if (hasResults()) {
            SpatialObject spatialObjectFeature;
            // The parameter crs is the viewer's CRS and shadows the field; the stored object is
            // transformed into it on each paint and drawn as point handles.
            MeasureObject measureObjectTemp = measureObject.transformTo(crs);
            spatialObjectFeature = measureObjectTemp.getObject();
            DrawGraphicsUtil.drawSpatialPoints(spatialObjectFeature, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }
        //2) End of measurement:
        if (pointMeasurements.length == 2) { //Two points
            // Positions are taken in the viewer's CRS and converted into the internal CRS when the
            // object is built below.
            ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(pointMeasurements, crs);
            // If the list does not hold exactly two positions, nothing is stored and the steps
            // below run instead.
            if (positions.size() == 2) {
                // The field is set before building because it is passed as the target CRS of the
                // conversion.
                this.crs = MeasureManager.INTERN_CRS;
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(positions, crs, this.crs);
                // Views are focused, labels computed and a refresh requested; the method then
                // returns without drawing, and the next paint takes the results branch above.
                measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
                setLabels();
                measureManager.refresh(true);
                return;
            }
        }
        //3) Measurements displayed on 2 viewers:
        if (!measureManager.isMeasureIn1Viewer()) {
            // When the measurement spans two viewers, lines and handles are drawn from the viewer
            // measurements with 2 as the point argument, and the single-viewer steps are skipped.
            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g2d, mousePosition, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 2);
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2d, viewport, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }
        //4) Mouse clic or motion:
        ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(pointMeasurements, crs);
        // Zero positions, or two that did not complete the measurement above, leave the viewer
        // without any drawing.
        if (positions.size() != 1) { //Only the first point is drawn here
            return;
        }
        // The line toward altitudeOffsetPoint is drawn only when that point is given; the handles
        // at the end are drawn either way.
        if (altitudeOffsetPoint != null) {
            DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(positions, viewProjection, g2d, altitudeOffsetPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), false);
            OPoint3D position0 = positions.get(0);
            // Arrowheads are skipped when both points coincide, since a zero-length segment gives
            // them no direction.
            if (!position0.isEqual(altitudeOffsetPoint)) {
                DrawGraphicsUtil.drawArrowheads(g2d, viewProjection, position0, altitudeOffsetPoint, false, true, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite());
            }
        }
        DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(positions, viewProjection, g2d, viewport, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
    }

    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        // Measurement cannot be stopped early; it completes only through the two-point branch of
        // drawMeasurement or through setNewSpatialObject.
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Reports that points cannot be measured on the 2D map; drawOnMap2D still renders stored
        // results and pending points there.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    @Override
    public void drawOnMap2D(Graphics2D g2dMap2, PointMeasurement[] pointMeasurements, ViewDefinition displayProjection, AffineTransform world2d_MapAffineTransform, OPoint3D altitudeOffsetPoint, GraphicAttributes graphicAttributes) {
        //1) Results: draw line:
        if (hasResults()) {
            SpatialObject spatialObjectFeature;
            // Results are transformed into the map's CRS and drawn through the world-to-map
            // transform.
            MeasureObject measureObjectTemp = measureObject.transformTo(displayProjection.getCRS());
            spatialObjectFeature = measureObjectTemp.getObject();
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialObjectFeature, world2d_MapAffineTransform, g2dMap2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }
        //2) Mouse clic or motion:
        ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(pointMeasurements, displayProjection.getCRS());
        // Arrowheads need exactly one pending point and a given offset point; the point markers
        // below are drawn for whatever positions exist, including none.
        if (positions.size() == 1 && altitudeOffsetPoint != null) {
            DrawGraphicsUtil.drawArrowheadsOnMap2D(g2dMap2, world2d_MapAffineTransform, positions.get(0), altitudeOffsetPoint, false, true, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite());
        }
        DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(positions, world2d_MapAffineTransform, g2dMap2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), altitudeOffsetPoint, false);
    }

    /**
     * Gets the entire line as an array
     *
     * @return The entire line, or null if nothing was measured
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null rather than an empty array when nothing is measured, so callers must check
        // for null.
        if (measureObject == null) {
            return null;
        }
        return new MeasureObject[]{measureObject};
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            // Builds a line object in the requested CRS from the stored one; without results the
            // method returns null.
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int selectedPointID, String crs) {
        // This control offers no second object, so null is returned for any selected point.
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int selectedPointID, String crs) {
        if (hasResults()) {
            // The selected point id is not used; the list is derived from the whole stored line in
            // the requested CRS.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // A two-viewer measurement counts as complete once at least two viewer measurements exist:
        // two or three give true, one gives false.
        return (viewerMeasurements.size() >= 2);
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent activeViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Hit-testing is delegated to EditUtil, which was built with this control and the shared
        // manager.
        return editUtil.canReplaceMeasureHandle(activeViewer, viewerMeasurements, mouseEvent);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent activeViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Moving a handle goes through the same EditUtil instance that did the hit-test.
        editUtil.replaceMeasureHandle(activeViewer, viewerMeasurements, mouseEvent);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent activeViewer, MouseEvent mouseEvent) {
        // Removal is refused for every handle, so the line keeps both endpoints.
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent activeViewer, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        // A double-click never ends this measurement; completion depends on the point count
        // instead.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent activeViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer activeViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Clicks on the segment never insert points, so the line stays at two points.
        return false;
    }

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
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        // Only a SpatialLine is accepted; any other object, including null, leaves the previous
        // result untouched.
        if (spatialObject instanceof SpatialLine) {
            this.crs = MeasureManager.INTERN_CRS;
            // The line is converted from the crs parameter into INTERN_CRS; unlike
            // drawMeasurement, no views are focused and no refresh is requested here.
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) spatialObject, crs, this.crs);
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        // No display box is kept: null is returned for any CRS, and setDisplayBox discards its
        // argument.
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String parentCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int index, String crs, MapViewer activeViewer) {
        // Without results every index yields null; otherwise the stored endpoints, in the field's
        // CRS, are converted into the requested crs by DisplayCRSUtil.
        if (!hasResults()) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT1_X) {
            // POINT1 values read the position that MeasureObjectUtil.getPosition selects with
            // true, and POINT2 values the one it selects with false.
            return DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs);
        } else if (index == MeasureAttributeFunction.POINT1_Y) {
            return DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs);
        } else if (index == MeasureAttributeFunction.POINT1_Z) {
            return DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs);
        } else if (index == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Ground height is looked up through the active viewer from the Z already converted
            // into the requested crs.
            return DrawUtil.getGroundHeight(activeViewer, DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs));
        } else if (index == MeasureAttributeFunction.POINT2_X) {
            return DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs);
        } else if (index == MeasureAttributeFunction.POINT2_Y) {
            return DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs);
        } else if (index == MeasureAttributeFunction.POINT2_Z) {
            return DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs);
        } else if (index == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return DrawUtil.getGroundHeight(activeViewer, DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs));
        } else if (index == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distances, slope and slant are computed on the stored object directly, so the crs
            // argument does not affect them.
            return MeasureObjectUtil.getDistanceXYZ(measureObject);
        } else if (index == MeasureAttributeFunction.DISTANCE_XY) {
            return MeasureObjectUtil.getDistanceXY(measureObject);
        } else if (index == MeasureAttributeFunction.DISTANCE_X) {
            return MeasureObjectUtil.getDistanceX(measureObject);
        } else if (index == MeasureAttributeFunction.DISTANCE_Y) {
            return MeasureObjectUtil.getDistanceY(measureObject);
        } else if (index == MeasureAttributeFunction.DISTANCE_Z) {
            return MeasureObjectUtil.getDistanceZ(measureObject);
        } else if (index == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths are computed in INTERN_CRS, the same CRS the object is stored in.
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (index == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        } else if (index == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (index == MeasureAttributeFunction.AREA_XYZ) {
            // Area indexes yield null for this control.
            return null;
        } else if (index == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (index == MeasureAttributeFunction.SLOPE) {
            return MeasureObjectUtil.getSlope(measureObject);
        } else if (index == MeasureAttributeFunction.SLANT) {
            return MeasureObjectUtil.getSlant(measureObject);
        } else if (index == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (index == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (index == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (index == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference values come from the manager and do not read measureObject, though
            // they are reached only when results exist.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (index == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (index == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (index == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (index == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (index == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (index == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (index == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (index == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (index == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (index == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (index == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z range, minimum and maximum likewise come from the manager.
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (index == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (index == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (index == MeasureAttributeFunction.POINT3_X) {
            // Every X, Y and Z index from POINT3 through POINT20 yields null, because this control
            // stores only two points.
            return null;
        } else if (index == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (index == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        // Any index not matched above, including unknown values, falls through to null.
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int index) {
        // Returns null for every index, with or without results, including ATTACHMENTS.
        if (!hasResults()) {
            return null;
        } else if (index == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // Returns null rather than a list, so callers must handle null.
        return null;
    }
}
