package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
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
 * MeasureTelcoOperationsPoint is the measure control for telco operations point measures.
 * The point is drawn as a handle image.
 */
public class MeasureTelcoOperationsPoint extends MeasureControl {
    /** Class MeasureManager : measure manager. */
    private MeasureManager measureManager;
    /** String : support CRS id of the measure (the internal CRS once a result exists, null otherwise). */
    private String crs;
    /** Class MeasureObject : measure object (point). The measure object is in the internal CRS. */
    private MeasureObject measureObject;
    /** HashMap of String labels : the measure labels. */
    private HashMap<String, String> labels;
    /** boolean || true if the measure is saved. */
    private boolean saved;

    /** 
     * Constructor with the measure manager.
     * @param measureManager MeasureManager (measure manager).
     */
    public MeasureTelcoOperationsPoint(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The labels map is created once and never replaced, so clear() in clearResults and
        // setLabels never meets a null map.
        labels = new HashMap<String, String>();
    }
    /**
     * Get the type of measure control.
     * @return The type.
     */
    @Override
    public int getType() {
        return MeasureControlType.POINT;
    }
    /**
     * Get the type of measurement.
     * @return The type.
     */
    @Override
    public int getMeasureType() {
        return 1;
    }
    /**
     * Get the mode of the measure.
     * @return The mode.
     */
    @Override
    public int getMode() {
        return 62;
    }
    /**
     * Get the description of the measure. The description is the same as the measure title.
     * @return The description of the measure.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }
    /**
     * Get the title of measure.
     * @return The title.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.telco_operations_point", "Telco Operations Point");
    }
    /**
     * Get if the controller accept measure handle when user clicks.
     * @return Always true.
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }
    /**
     * Clear the measure results: the support CRS, the measure object, the labels and the saved state are reset.
     * @param vi int (result index).
     */
    @Override
    public void clearResults(int vi) {
        // Clearing crs alone is enough to make hasResults false. measureObject is cleared with it
        // to keep the two fields in step.
        crs = null;
        measureObject = null;
        labels.clear();
        // After a reset, the measure counts as not saved.
        saved = false;
    }
    /**
     * Get the information about the measure
     * @param er double : error of the measure.
     * @param noe boolean : true if the error must not be displayed.
     * @return The information (ArrayList of InfoProperty), padded to MeasureManager.MAX_LABELS_RESULT entries.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double er, boolean noe) {
        if (!hasResults()) {
            ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            // The empty rows are added in the same order as in the result branch: X, Y, Z, linear
            // reference, center Z range, error, then padding. A row keeps its position whether or
            // not a result exists.
            measureManager.addLinearReferenceInfoProperty(infos, true);
            measureManager.addCenterZRangeInfoProperty(infos, true);
            // When the error must not be shown, a default entry takes its place, so the number and
            // order of the rows stay the same.
            if (! noe) {
                infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            // The list is padded up to MeasureManager.MAX_LABELS_RESULT entries but never cut
            // down. If it already holds that many or more, nothing is added.
            for (int i = infos.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            return infos;
        } else {
            // The horizontal and vertical CRS may differ. X and Y come from the point in the
            // horizontal CRS, and Z from the point in the vertical CRS.
            String visualCrs = DrawUtil.getHorizontalCRS(measureManager);
            String visualCrsVertical = DrawUtil.getVerticalCRS(measureManager);
            OPoint3D pos = measureObject.transformToPoint(visualCrs);
            OPoint3D posVertical = measureObject.transformToPoint(visualCrsVertical);
            // Z is not shown raw. It is the vertical-CRS Z passed through the manager's getZValue.
            double zValue = measureManager.getZValue(posVertical.getZ());
            ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
            infos.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(pos.getX(), UnitManager.getDecimalsWithCRS(visualCrs)), ""));
            infos.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(pos.getY(), UnitManager.getDecimalsWithCRS(visualCrs)), ""));
            // Z always shows 3 decimals, while the decimals for X and Y depend on the visual CRS.
            int fixedDecimals = 3;
            infos.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), measureManager.formatOrdinate(zValue, fixedDecimals), ""));
            
            measureManager.addLinearReferenceInfoProperty(infos, false);
            measureManager.addCenterZRangeInfoProperty(infos, false);
            // Same rule as for the empty rows: the error row, or a default entry in its place,
            // keeps the row positions stable.
            if (! noe) {
                // The error is formatted with 3 decimals, like Z.
                infos.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(er, 3), ""));
            } else {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            // Padding as in the empty branch. No rows are removed when the list is already at or
            // above the limit.
            for (int i = infos.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            return infos;
        }
    }
    /**
     * Clear the labels and set the manager bounds to the measure coordinate.
     */
    @Override
    public void setLabels() {
        labels.clear();
        // measureObject must not be null here. Every call in this class comes after measureObject
        // is assigned, or after a hasResults check.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());
    }
    /**
     * Get if measure result exists. 
     * @return True if measure result exists.
     */
    @Override
    public boolean hasResults() {
        // A result exists exactly when the support CRS is set. measureObject is never checked on
        // its own.
        if (crs != null) {
            return true;
        }
        return false;
    }
    /**
     * Draw the measurement on the viewer. Without a result, a single measured world position becomes the measure point.
     * @param g2d Graphics2D (graphics object).
     * @param vcomp ViewerComponent (viewer component).
     * @param ms PointMeasurement[] (point measurements).
     * @param vms ViewerMeasurement[] (viewer measurements).
     * @param view ViewProjection (view projection).
     * @param crs String (CRS in which the measure is drawn).
     * @param upDirection OPoint3D.
     * @param xyCoeffs Point.
     * @param bounds Rectangle.
     * @param ga GraphicAttributes (measure graphic attributes).
     * @param moveMeasure boolean.
     * @param orthoView boolean.
     * @param isJoglViewer boolean.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent vcomp, PointMeasurement[] ms, ViewerMeasurement[] vms, ViewProjection view, String crs, OPoint3D upDirection, Point xyCoeffs, Rectangle bounds, GraphicAttributes ga, boolean moveMeasure, boolean orthoView, boolean isJoglViewer) {
        if (hasResults()) {
            // The point is stored in the internal CRS and converted to the drawing CRS on every
            // draw, so each viewer gets its own projection of the same point.
            OPoint3D pos = measureObject.transformToPoint(crs);
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(pos, view, g2d, bounds, ga.getHandler(), ga.getHandlerComposite());
        } else {
            ArrayList<OPoint3D> worldPos;
            // The assignment to worldPos runs only when ms.length is 1, because && stops at a
            // false left side. The measure point is taken only when exactly one measurement maps
            // to exactly one world position; any other count leaves the measure without a result.
            if (ms.length == 1 && (worldPos = DrawUtil.getWorldPositions(ms, crs)).size() == 1) {
                // The field crs must be set before the next line, which passes it as the target
                // CRS, and before setLabels, since hasResults tests only this field. The parameter
                // crs (the drawing CRS) is the source CRS of the world position and is a different
                // value from this.crs.
                this.crs = MeasureManager.INTERN_CRS;
                // crs and measureObject are set together here and in setNewSpatialObject, and
                // cleared together in clearResults. So a non-null crs implies a non-null
                // measureObject, which the hasResults guards throughout the class depend on.
                measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(worldPos.get(0), crs, this.crs);
                measureManager.focusAllViews(measureObject.getCRSCoordinate());
                // setLabels reads measureObject, so it has to come after measureObject is
                // assigned.
                setLabels();
                // After this refresh, hasResults is true, so later draws take the first branch and
                // the point is not rebuilt from the measurements again.
                measureManager.refresh(true);
            } else {
                // When the measure is in one viewer and no result exists yet, nothing is drawn.
                // With several viewers, the handles of the pending viewer measurements are drawn.
                if (! measureManager.isMeasureIn1Viewer()) {
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(vms, view, g2d, bounds, ga.getHandler(), ga.getHandlerComposite());
                }
            }
        }
    }
    /**
     * Get the support CRS of the measure.
     * @return The CRS id.
     */
    @Override
    public String getCRS() {
        return crs;
    }
    /**
     * Get if the measure can be stopped.
     * @return Always false.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }
    /**
     * Get if the measure is drawn on the map 2D.
     * @return Always false.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }
    /**
     * Get the measure map 2D actions. Nothing to do for this measure.
     * @param actions Measure2DActions.
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
    }
    /**
     * Draw measurement on map 2D. 
     * @param g2d Graphics2D (graphics object).
     * @param ms PointMeasurement[] (point measurements).
     * @param viewCrs ViewDefinition (view definition).
     * @param mapToPixel AffineTransform.
     * @param resolution OPoint3D.
     * @param ga GraphicAttributes (measure graphic attributes).
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] ms, ViewDefinition viewCrs, AffineTransform mapToPixel, OPoint3D resolution, GraphicAttributes ga) {
        if (hasResults()) {
            // On the 2D map the point is converted to the CRS of the given view definition.
            // Nothing is drawn without a result.
            DrawGraphicsUtil.drawImageOnMap2D(g2d, mapToPixel, measureObject.transformToPoint(viewCrs.getCRS()), ga.getHandler(), ga.getHandlerComposite());
        }
    }
    /**
     * Get the measure objects of the measurement.
     * @return Always null.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Callers get null here, not an empty array.
        return null;
    }
    /**
     * Get the measure object which is the entity of a measure.
     * @param crsNext String (target CRS).
     * @return The measure object converted to the given CRS (or null if no results).
     */
    @Override
    public MeasureObject getSpatialObject(String crsNext) {
        if (hasResults()) {
            // The result is given in crsNext. Without a result this returns null.
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, crsNext);
        } else {
            return null;
        }
    }
    /**
     * Get the measure object for a field index.
     * @param fieldIndex the field index.
     * @param crsField The CRS of the field.
     * @return Always null.
     */
    @Override
    public MeasureObject getSpatialObject2(int fieldIndex, String crsField) {
        return null;
    }
    /**
     * Get the measure objects for a field index.
     * @param fieldIndex the field index.
     * @param crsField The CRS of the field.
     * @return The measure objects in the given CRS (or null if no results).
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int fieldIndex, String crsField) {
        if (hasResults()) {
            // Without a result this returns null, not an empty list.
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, crsField);
        } else {
            return null;
        }
    }
    /**
     * Get the detected features from the measure.
     * @return The detected features: always null.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }
    /**
     * Check if we can display the measure in two viewer.
     * @param vms List of ViewerMeasurement (measures on all viewers).
     * @return True if the list is not empty.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> vms) {
        // Any non-empty list is accepted, including a list with a single viewer measurement.
        if (vms.size() > 0) {
            return true;
        }
        return false;
    }
    /**
     * Check if can modify measure with measure handle (point to modify).
     * @param vcomp ViewerComponent (viewer component).
     * @param vms ViewerMeasurement[] (viewer measurements).
     * @param me MouseEvent (mouse event).
     * @return True if the mouse is on the measure point; false if no results.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent vcomp, ViewerMeasurement[] vms, MouseEvent me) {
        // Without a result there is no point to hit, so the handle can never be replaced.
        if (! hasResults()) {
            return false;
        }
        // The hit test uses the point converted to the viewer's own view CRS, the same CRS in
        // which the mouse event is interpreted.
        String visualCrs = vcomp.getMapViewer().getViewCRS();
        return DrawUtil.checkMeasurement(vcomp, me, measureObject.transformToPoint(visualCrs));
    }
    /**
     * Replace the measure handle at the location selected by the MouseEvent parameter.
     * @param vcomp ViewerComponent (viewer component).
     * @param vms ViewerMeasurement[] (viewer measurements).
     * @param e MouseEvent (mouse event).
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent vcomp, ViewerMeasurement[] vms, MouseEvent e) {
        // Without a result there is no point to move, so the call does nothing.
        if (! hasResults()) {
            return;
        }
        // The stored point is moved in place to the mouse position.
        MeasureObjectUtil.replaceMeasureHandleCoordinate(measureObject, vcomp, e.getPoint());
        // A moved point no longer matches what was saved, so the saved flag is cleared.
        saved = false;
        // The bounds coordinate is reset to the moved point.
        setLabels();
    }
    /**
     * Get if we can remove measure handle (point selected)
     * @param vcomp ViewerComponent (viewer component).
     * @param me MouseEvent (mouse event).
     * @return Always false.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent vcomp, MouseEvent me) {
        return false;
    }
    /**
     * Remove measure handle (point selected). Nothing to do for this measure.
     * @param vcomp ViewerComponent (viewer component).
     * @param me MouseEvent (mouse event).
     */
    @Override
    public void removeMeasureHandle(ViewerComponent vcomp, MouseEvent me) {
    }
    /**
     * Get if the measurement can be stopped after double click.
     * @param ms List of PointMeasurement (point measurements).
     * @return Always false.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> ms) {
        return false;
    }
    /**
     * Get if the point is above the line between two measure handles.
     * @param vcomp ViewerComponent (viewer component).
     * @param vms ViewerMeasurement[] (viewer measurements).
     * @param me MouseEvent (mouse event).
     * @return Always false.
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent vcomp, ViewerMeasurement[] vms, MouseEvent me) {
        return false;
    }
    /**
     * Add a point when the mouse is above the line between two measure handles.
     * @param viewer MapViewer (viewer).
     * @param vms ViewerMeasurement[] (viewer measurements).
     * @param me MouseEvent (mouse event).
     * @return Always false.
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] vms, MouseEvent me) {
        return false;
    }
    /**
     * Set if the measure has been saved.
     */
    @Override
    public void setSaved() {
        saved = true;
    }
    /**
     * Clear if the measure has been saved.
     */
    @Override
    public void clearSaved() {
        saved = false;
    }
    /**
     * Get if the measure has been saved.
     * @return saved flag (true if the measure has been saved, else false).
     */
    @Override
    public boolean isSaved() {
        return saved;
    }
    /**
     * Set the new spatial object; only spatial points are accepted.
     * @param horizontalCrs String (horizontal CRS).
     * @param spatialObject the spatial object to set.
     */
    @Override
    public void setNewSpatialObject(String horizontalCrs, SpatialObject spatialObject) {
        // Anything other than a SpatialPoint is ignored, and the current result, if any, is kept
        // unchanged.
        if (spatialObject instanceof SpatialPoint) {
            // The support CRS is set before the conversion, which takes it as the target CRS. The
            // point is stored in the internal CRS whatever horizontalCrs is given.
            this.crs = MeasureManager.INTERN_CRS;
            // horizontalCrs is the source CRS of the spatial point.
            measureObject = MeasureObjectUtil.getMeasureObjectPointFromSpatialPoint((SpatialPoint)spatialObject, horizontalCrs, this.crs);
            setLabels();
        }
    }
    /**
     * Options have been modified. Nothing to do for this measure.
     */
    @Override
    public void changedMeasureOptions() {
    }
    /**
     * Get the display box.
     * @param crs String (CRS).
     * @return Always null.
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }
    /**
     * Set the display box. Nothing to do for this measure.
     * @param spatialBox SpatialBox (spatial box to set).
     */
    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
    }
    /**
     * Create point cloud selection from measure. Nothing to do for this measure.
     */
    @Override
    public void createPointCloudSelection() {
    }
    /**
     * Get the display handles.
     * @param crsTo String (CRS).
     * @return Always null.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crsTo) {
        return null;
    }
    /**
     * Get the pixel points.
     * @return Always null.
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }
    /**
     * Get the attribute formula value for a given attribute ID.
     * @param attributeId Attribute Id.
     * @param crs String (CRS of the point coordinates).
     * @param vc MapViewer (viewer).
     * @return The attribute value (or null if not available).
     */
    @Override
    public Double getAttributeFormula(int attributeId, String crs, MapViewer vc) {
        // Without a result, every attribute id gives null, including the ids handled below.
        if (! hasResults()) {
            return null;
        }
        // Ids 11, 12 and 13 give the X, Y and Z of the point in the requested CRS.
        if (attributeId == MeasureAttributeFunction.POINT1_X) {
            return new Double(MeasureObjectUtil.getPointX(measureObject, crs));
        } else if (attributeId == MeasureAttributeFunction.POINT1_Y) {
            return new Double(MeasureObjectUtil.getPointY(measureObject, crs));
        } else if (attributeId == MeasureAttributeFunction.POINT1_Z) {
            return new Double(MeasureObjectUtil.getPointZ(measureObject, crs));
        } else if (attributeId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Id 17 passes the point's Z in the requested CRS to DrawUtil.getGroundHeight with the
            // viewer.
            return DrawUtil.getGroundHeight(vc, MeasureObjectUtil.getPointZ(measureObject, crs));
        } else if (attributeId == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LREF_LENGTH) {
            // Ids 67 and 76 to 79 come from the manager's linear reference values and do not
            // depend on the point or on crs.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (attributeId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Ids 80 to 82 come from the manager's center Z values and do not depend on the point
            // or on crs.
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.ANGLE) {
            return null;
        } else {
            // Every id not handled above gives null.
            return null;
        }
    }
    /**
     * Get the integer attribute formula value for a given attribute ID.
     * @param attributeId Attribute Id (137).
     * @return Always null.
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeId) {
        // Every id gives null, with or without a result.
        if (! hasResults()) {
            return null;
        }
        if (attributeId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }
    /**
     * Get the measure attributes of measure functions.
     * @return Always null.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
	
}
