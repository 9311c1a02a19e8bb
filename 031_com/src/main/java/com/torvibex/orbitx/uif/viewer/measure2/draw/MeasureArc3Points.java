/*
 * Builds a circular arc from three picked points and reports its lengths. While no result exists,
 * both the viewer path (drawMeasurement) and the 2D map path (drawOnMap2D) draw a preview from the
 * fixed points the cursor measurements give. Once three world positions are available, either path
 * computes a circle center, builds an arc line and stores it as a MeasureObject in
 * MeasureManager.INTERN_CRS, then focuses views, fills labels and refreshes. A non-null crs marks
 * a finished result; measureObject and labels are the shared state read by info properties,
 * exports and attribute formulas. Handle editing is passed on to EditUtil, and clearResults resets
 * all state so drawing returns to preview mode.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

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

public class MeasureArc3Points extends MeasureControl {
    private MeasureManager manager;
    /**
     * Set to MeasureManager.INTERN_CRS whenever an arc is stored; hasResults treats any non-null
     * value as a finished measurement, so clearResults must null it to re-enable the preview
     * branches.
     */
    private String crs;
    /**
     * The arc polyline, always kept in the internal CRS; each draw transforms it to the viewer's
     * or map's CRS instead of changing the stored object.
     */
    private MeasureObject measureObject;
    /**
     * Formatted length strings under the keys lengthXYZ, lengthXY and lengthZ, written by
     * setLabels and read by getInfoProperties.
     */
    private HashMap<String, String> labels;
    private boolean saved;
    public MeasureArc3Points(MeasureManager manager) {
        this.manager = manager;
        // Handle move, remove and insert operations further down all forward to this helper, which
        // receives the manager and this control.
        editUtil = new EditUtil(manager, this, false);
        labels = new HashMap<String, String>();
    }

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
        return 37;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        // Looks up a localized title, falling back to the English text when the setting is absent;
        // getDescription reuses it.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.arc.3points", "Arc with 3 points");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * The number argument is ignored; every field is reset, so the next draw takes the preview
     * path again.
     */
    @Override
    public void clearResults(int number) {
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean isEmptyMeasureEnabled) {
        // Without a result the panel still gets its full layout: empty rows for the three lengths,
        // empty linear-reference and center-Z rows, then the error row or a default row.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));
            manager.addLinearReferenceInfoProperty(infoProperties, true);
            manager.addCenterZRangeInfoProperty(infoProperties, true);
            if (!isEmptyMeasureEnabled) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default rows up to MeasureManager.MAX_LABELS_RESULT so the panel shows a
            // fixed number of rows; a list already at or above that size is left unchanged.
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        // These strings come from setLabels, which runs whenever an arc is stored by a draw path
        // or setNewSpatialObject.
        String lengthXYZ = labels.get("lengthXYZ");
        String lengthXY = labels.get("lengthXY");
        String lengthZ = labels.get("lengthZ");
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        infoProperties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXYZ, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lengthXY, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), lengthZ, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        manager.addLinearReferenceInfoProperty(infoProperties, false);
        manager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!isEmptyMeasureEnabled) {
            // The error is formatted with three decimals and no unit suffix, unlike the length
            // rows.
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }

    @Override
    public void setLabels() {
        labels.clear();
        // Index 0 of the result feeds the XYZ label, index 1 the XY label and index 2 the Z label,
        // each formatted by the manager with three decimals in its display unit.
        double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        //XYZ
        String lenZ = manager.getUnitValue1(lengths[0], 3, false);
        labels.put("lengthXYZ", lenZ);
        //XY
        String lenXY = manager.getUnitValue1(lengths[1], 3, false);
        labels.put("lengthXY", lenXY);
        //Z
        String lenZ2 = manager.getUnitValue1(lengths[2], 3, false);
        labels.put("lengthZ", lenZ2);
        // Runs after the labels are filled and needs measureObject to be non-null, which holds on
        // every path that calls this method.
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    private void focusViews() {
        manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));
    }

    @Override
    public boolean hasResults() {
        // Only crs decides this; measureObject is set in the same steps, so the two stay in step.
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent vc, PointMeasurement[] cursorMeasures, ViewerMeasurement[] handleMeasures, ViewProjection ctx, String worldCRS, OPoint3D cursorXYZ, Point cursorPixel, Rectangle rectangle, GraphicAttributes ga, boolean draw, boolean fast, boolean annotation) {
        // Two states: a stored arc is drawn with its handles, otherwise a preview is built from
        // the cursor measurements.
        if (hasResults()) {
            //handles and lines
            SpatialObject lineCRS = measureObject.transformTo(worldCRS).getObject();
            DrawGraphicsUtil.drawSpatialLine(lineCRS, ctx, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            DrawGraphicsUtil.drawSpatialPoints(lineCRS, ctx, g, ga.getHandler(), ga.getHandlerComposite());
        } else {
            // Completion happens inside drawing: three cursor measures that also yield three world
            // positions end the measurement.
            if (cursorMeasures.length == 3) { //3 points where specified
                ArrayList<OPoint3D> fixedPoints = DrawUtil.getWorldPositions(cursorMeasures, worldCRS);
                if (fixedPoints.size() == 3) {
                    OPoint3D p1 = fixedPoints.get(0);
                    OPoint3D p2 = fixedPoints.get(1);
                    OPoint3D p3 = fixedPoints.get(2);
                    // The third point only steers the circle center; the arc line itself is built
                    // from the center, p1 and p2.
                    OPoint3D center = DrawUtil.getCircleCenterXYZ(p1, p2, p3);
                    SpatialLine theArc = DrawUtil.createArcLine(center, p1, p2);
                    // crs and measureObject must be set before focusViews and setLabels, which
                    // both read measureObject; the return skips preview drawing this frame, and
                    // the refresh redraws through the hasResults branch.
                    crs = MeasureManager.INTERN_CRS;
                    measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(theArc, worldCRS, crs);
                    focusViews();
                    setLabels();
                    manager.refresh(true);
                    return;
                }
            }
            // Interactive previews are only drawn when the measurement runs in a single viewer.
            if (manager.isMeasureIn1Viewer()) {
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(cursorMeasures, worldCRS);
                // With one fixed point a straight line follows the cursor, and the point handle is
                // drawn even when the cursor position is null.
                if (positions.size() == 1) { //only 1 fixed point
                    OPoint3D firstPoint = positions.get(0);
                    if (cursorXYZ != null){
                        SpatialLine line = DrawUtil.createSpatialLineFromPointPair(firstPoint, cursorXYZ);
                        DrawGraphicsUtil.drawSpatialLine(line, ctx, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                    }
                    DrawGraphicsUtil.drawSpatialPoint(firstPoint, ctx, g, ga.getHandler(), ga.getHandlerComposite());
                } else { //positions = 2 (2 fixed points, the cursor gives the third)
                    if (positions.size() == 2) {
                        OPoint3D p1 = positions.get(0);
                        OPoint3D p2 = positions.get(1);
                        // A cursor that differs from p2 acts as the provisional third point for a
                        // preview arc; when it is null or equals p2, a plain p1–p2 segment is
                        // drawn instead.
                        if (cursorXYZ != null && !p2.isEqual(cursorXYZ)) {
                            OPoint3D center = DrawUtil.getCircleCenterXYZ(p1, p2, cursorXYZ);
                            SpatialLine line = DrawUtil.createArcLine(center, p1, p2);
                            DrawGraphicsUtil.drawSpatialLine(line, ctx, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            SpatialLine line2 = DrawUtil.createSpatialLineFromPointPair(p1, p2);
                            // The two-point line is built only so both fixed handles are drawn at
                            // p1 and p2, not along the arc.
                            DrawGraphicsUtil.drawSpatialPoints(line2, ctx, g, ga.getHandler(), ga.getHandlerComposite());
                        } else {
                            SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
                            DrawGraphicsUtil.drawSpatialLine(line, ctx, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                            DrawGraphicsUtil.drawSpatialPoints(line, ctx, g, ga.getHandler(), ga.getHandlerComposite());
                        }
                    }
                }
            } else { //no interaction possible (only in 1 viewer), only show handles
                // With points spread over two viewers no preview line is drawn; only the handle
                // images are shown.
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(handleMeasures, ctx, g, rectangle, ga.getHandler(), ga.getHandlerComposite());
            }
        }
    }

    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        // The measurement finishes by itself when the third point arrives, so it cannot be stopped
        // early.
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return true;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
        actions.setAll();
    }

    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] cursorMeasures, ViewDefinition viewDefinition, AffineTransform at, OPoint3D cursorXYZ, GraphicAttributes ga) {
        if (hasResults()) {
            SpatialObject lineCRS = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(lineCRS, at, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(lineCRS, at, g, ga.getHandler(), ga.getHandlerComposite());
        } else {
            // Unlike the viewer path there is no early return; this flag suppresses the preview
            // block once the arc has been stored.
            boolean isSpecified = false;
            if (cursorMeasures.length == 3) { //3 points where specified
                String viewCRS = viewDefinition.getCRS();
                // Positions are taken directly in the map's CRS, so the stored object converts
                // from viewCRS to the internal CRS.
                ArrayList<OPoint3D> fixedPoints = DrawUtil.getWorldPositions(cursorMeasures, viewCRS);
                if (fixedPoints.size() == 3) {
                    isSpecified = true;
                    OPoint3D p1 =fixedPoints.get(0);
                    OPoint3D p2 =fixedPoints.get(1);
                    OPoint3D p3 =fixedPoints.get(2);
                    OPoint3D center = DrawUtil.getCircleCenterXYZ(p1, p2, p3);
                    SpatialLine theArc = DrawUtil.createArcLine(center, p1, p2);
                    crs = MeasureManager.INTERN_CRS;
                    measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(theArc, viewCRS, crs);
                    focusViews();
                    setLabels();
                    manager.refresh(true);
                }
            }
            if (!isSpecified) {
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(cursorMeasures, viewDefinition.getCRS());
                // A null cursor with one point falls through to the else branch, where the size
                // check fails, so only the handle is drawn.
                if (cursorXYZ != null && positions.size() == 1) { //only 1 fixed point
                    OPoint3D firstPoint = positions.get(0);
                    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(firstPoint, cursorXYZ);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(line, at, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                } else { //positions = 2 (2 fixed points, the cursor gives the third)
                    if (positions.size() == 2) {
                        OPoint3D p1 = positions.get(0);
                        OPoint3D p2 = positions.get(1);
                        if (cursorXYZ != null && !p2.isEqual(cursorXYZ)) {
                            OPoint3D center = DrawUtil.getCircleCenterXYZ(p1, p2, cursorXYZ);
                            SpatialLine line = DrawUtil.createArcLine(center, p1, p2);
                            DrawGraphicsUtil.drawSpatialLineOnMap2D(line, at, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                        } else {
                            SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, p2);
                            DrawGraphicsUtil.drawSpatialLineOnMap2D(line, at, g, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                        }
                    }
                }
                //points
                DrawGraphicsUtil.drawSpatialPointsOnMap2D(positions, at, g, ga.getHandler(), ga.getHandlerComposite());
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Callers get null rather than an empty array before a result exists.
        if (measureObject == null) {
            return null;
        }
        return new MeasureObject[] {measureObject};
    }

    @Override
    public MeasureObject getSpatialObject(String targetCRS) {
        if (hasResults()) {
            // Returns a line converted to the target CRS from the stored arc.
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, targetCRS);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int measureId, String targetCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int type, String targetCRS) {
        if (hasResults()) {
            // Same conversion as getSpatialObject, returned as a list; null without a result.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, targetCRS);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> splitPoints) {
        // Three or more split points are enough to build the arc: two points give false, three or
        // more give true.
        if (splitPoints.size() >= 3) {
             return true;
        }
        return false;
    }

    private EditUtil editUtil;
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] handles, MouseEvent handleMove) {
        return editUtil.canReplaceMeasureHandle(component, handles, handleMove);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] handles, MouseEvent handleMove) {
        editUtil.replaceMeasureHandle(component, handles, handleMove);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent removeHandle) {
        return editUtil.canRemoveMeasureHandle(component, removeHandle, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent component, MouseEvent removeHandle) {
        editUtil.removeMeasureHandle(component, removeHandle);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        // A double click never ends this measurement; only the third point does.
        return false;
    }
    @Override
    public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] measures, MouseEvent me) {
        return editUtil.aboveLineSegment(component, measures, me);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] handleMeasures, MouseEvent me) {
        return editUtil.addPointWhenAboveLineSegment(viewer, handleMeasures, me);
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

    /**
     * Replaces the measured line with the given object when it is a line.
     */
    @Override
    public void setNewSpatialObject(String coordinateSystemCode, SpatialObject object) {
        // Any non-line object is ignored and leaves the current state as it was. Unlike the draw
        // paths, this does not focus views or refresh.
        if (object instanceof SpatialLine) {
            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) object, coordinateSystemCode, crs);
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
        // do nothing
    }

    @Override
    public SpatialBox getDisplayBox(String viewCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
        // do nothing
    }

    @Override
    public void createPointCloudSelection() {
        //do nothing
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String worldCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int id, String crs, MapViewer mv) {
        // Only the length ids and the manager-backed linear-reference and center-Z ids give
        // values; point, distance, area, slope and similar ids give null.
        if (!hasResults()) {
            return null;
        }
        if (id == MeasureAttributeFunction.POINT1_X) {
            return null;
        } if (id == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } if (id == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } if (id == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } if (id == MeasureAttributeFunction.POINT2_X) {
            return null;
        } if (id == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } if (id == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } if (id == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        }
        if (id == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        }
        // Lengths are recomputed from measureObject in the internal CRS, so these are raw numbers
        // rather than the formatted label strings.
        if (id == MeasureAttributeFunction.LENGTH_XYZ) {
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (id == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        } else if (id == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        }
        if (id == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (id == MeasureAttributeFunction.AREA_XY) {
            return null;
        }
        if (id == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (id == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (id == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (id == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (id == MeasureAttributeFunction.LREF_LENGTH) {
            // This value comes from the manager and does not depend on the stored arc.
            return manager.getLinearReferenceAttributeFormulaLength();
        }
        // This range check relies on the numeric order of the MeasureAttributeFunction constants;
        // every id between WIDTH_RAIL and CENTER_POINT_Z inclusive gives null.
        if (id >= MeasureAttributeFunction.WIDTH_RAIL && id <= MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }
        if (id == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (id == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (id == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return manager.getCenterZRangeAttributeFormula();
        } else if (id == MeasureAttributeFunction.CENTER_Z_MIN) {
            return manager.getCenterZMinAttributeFormula();
        } else if (id == MeasureAttributeFunction.CENTER_Z_MAX) {
            return manager.getCenterZMaxAttributeFormula();
        }
		
        // Ids for points three to twenty, ANGLE and any id not handled above all end here with
        // null.
        if (id >= MeasureAttributeFunction.POINT3_X && id <= MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.ANGLE) {
			return null;
		} else {
			return null;
		}
    }

	@Override
	public Integer getAttributeFormulaInt(int id) {
		// Every branch yields null, with or without a result.
		if (!hasResults()) {
			return null;
		}
		
		if (id == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * No attribute function list is provided for this control; callers receive null.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}
}
