/*
 * Implements a point-height measurement: one measured point is paired with a point at the same X
 * and Y but at the map viewer's ground height, and the line between them is the measurement.
 * drawMeasurement drives the flow. Before a result exists, in single-viewer mode, it draws a hint
 * line from the mouse down to the ground. Once exactly one point measurement arrives, it builds
 * the line in MeasureManager.INTERN_CRS, stores it in measureObject, computes the height label,
 * and asks the manager to focus and refresh. The crs field doubles as the result flag, so the info
 * panel, drawing, handle dragging and attribute formulas all switch to the stored line once it is
 * set, and back to empty output after clearResults. Dragging goes through canReplaceMeasureHandle
 * and then replaceMeasureHandle, which share handleIndex and rebuild the line and its label.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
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

/**
 * The MeasurePointHeight class is a MeasureControl that measures the height of a point above the ground height.
 */
public class MeasurePointHeight extends MeasureControl {

    /** Measure manager */
    private MeasureManager measureManager;

    /** CRS of the measurement */
    private String crs;

    /** Measure object */
    private MeasureObject measureObject;

    /** Measure labels (key, value) */
    private HashMap<String, String> labels;

    /** True if measurement is saved */
    private boolean saved;

    /** Measure handle index */
    private int handleIndex;

    /**
     * Constructor
     *
     * @param measureManager measure manager
     */
    public MeasurePointHeight(MeasureManager measureManager) {
        // Kept for the whole life of the control; every formatting, focus, refresh,
        // linear-reference and center Z call in this class goes through it.
        this.measureManager = measureManager;
        // labels starts empty and only ever holds the key "height", which setLabels writes and
        // clearResults empties.
        labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.POINT;
    }

    @Override
    public int getMeasureType() {
        return 1;
    }

    @Override
    public int getMode() {
        return 2;
    }

    /**
     * Returns the same text as the static getTitle, which callers can read without an instance.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Gets the localized title
     *
     * @return title
     */
    public static String getTitle() {
        // The key selects the localized text, and "Point height" is passed as the default text.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.point.height", "Point height");
    }

    /**
     * Clicks are accepted in every state; whether a click becomes the measurement is decided in
     * drawMeasurement by the number of point measurements.
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Setting crs back to null is what makes hasResults false, so drawing, info rows and attribute
     * queries fall back to their empty branches after this call.
     */
    @Override
    public void clearResults(int finalPosition) {
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Builds the info panel rows in a fixed order: X, Y, Z, Height, the manager's linear reference
     * and center Z range rows, then Error or a placeholder. The empty branch and the filled branch
     * therefore line up row by row.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double zError, boolean detail2DRequested) {
        ArrayList<InfoProperty> infos;
        if (hasResults()) {
            // X and Y are shown in the horizontal display CRS and Z in the vertical one, so the
            // same stored point is transformed twice from the stored crs.
            String crs2D = DrawUtil.getHorizontalCRS(measureManager);
            String crs3D = DrawUtil.getVerticalCRS(measureManager);
            // Reuses the text formatted by setLabels instead of computing the distance again here.
            String height = labels.get("height");

            // Reads the line end selected by true, which is the same end the handle is drawn at
            // and the one the POINT1 attributes refer to.
            OPoint3D positionCRS = MeasureObjectUtil.getPosition(measureObject, true);
            OPoint3D position2D = CRSTransform.transformPoint(positionCRS, crs, crs2D);
            OPoint3D position3D = CRSTransform.transformPoint(positionCRS, crs, crs3D);

            // Z passes through measureManager.getZValue before formatting and always gets 3
            // decimals, while X and Y take their decimal count from the horizontal CRS.
            double z = measureManager.getZValue(position3D.getZ());
            infos = new ArrayList<InfoProperty>();
            infos.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(position2D.getX(), UnitManager.getDecimalsWithCRS(crs2D)), ""));
            infos.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(position2D.getY(), UnitManager.getDecimalsWithCRS(crs2D)), ""));
            infos.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), measureManager.formatOrdinate(z, 3), ""));
            // The unit suffix comes from the manager's display unit at the time of this call.
            infos.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"), height, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            // The second argument is false here and true in the empty branch below, matching
            // whether a result exists.
            measureManager.addLinearReferenceInfoProperty(infos, false);
            measureManager.addCenterZRangeInfoProperty(infos, false);
            // Error shows the zError argument with 3 decimals. When 2D detail is requested, a
            // default placeholder takes that slot, so the row count stays the same.
            if (!detail2DRequested) {
                infos.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(zError, 3), ""));
            } else {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
        } else {
            // Without a result the same labels are listed with empty values, keeping the same rows
            // as with a result.
            infos = new ArrayList<InfoProperty>();
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));
            measureManager.addLinearReferenceInfoProperty(infos, true);
            measureManager.addCenterZRangeInfoProperty(infos, true);
            if (!detail2DRequested) {
                infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
        }

        // ensure that infos contains always the max labels
        for (int i = infos.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infos.add(InfoProperty.getDefaultInfoProperty());
        }

        return infos;
    }

    /**
     * Requires measureObject to be set, as it is at both callers: creation in drawMeasurement and
     * each handle drag. The height is the XYZ distance between the two ends of the stored line,
     * formatted by the manager with 3 decimals. The bounds coordinate moves to the end selected by
     * true.
     */
    @Override
    public void setLabels() {
        // Clearing first drops the previous height, so no stale text outlives a recompute.
        labels.clear();
        double dist = MeasureObjectUtil.getDistanceXYZ(measureObject);
        String height = measureManager.getUnitValue1(dist, 3, false);
        labels.put("height", height);
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateStartOrEnd(true));
    }

    /**
     * crs is assigned only when a measurement line is created in drawMeasurement and is reset only
     * in clearResults, which is why it serves as the result flag.
     */
    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Handles three cases. With a result, it draws the stored line, its handle and optionally its
     * label, then returns. With exactly one point measurement and no result, it creates the line.
     * Otherwise a hint line may follow the mouse. The parameter crs is the painted view's CRS and
     * shadows the field, so the field is written as this.crs.
     */
    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection ovp, String crs, OPoint3D mouseCoordinate, Point mousePoint, Rectangle screen, GraphicAttributes graphicAttributes, boolean drawLines, boolean drawPoints, boolean drawLabels) {
        if (hasResults()) {
            // The stored line is transformed into the CRS of the view being painted, so each
            // viewer draws it in its own CRS.
            SpatialObject spatialObject = measureObject.transformTo(crs).getObject();
            DrawGraphicsUtil.drawSpatialLine(spatialObject, ovp, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            // The handle image sits at the line end selected by true, the same end used for focus
            // and bounds.
            OPoint3D mousePosition = DrawUtil.getPosition(spatialObject, true);
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(mousePosition, ovp, g2, screen, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            if (graphicAttributes.showLabels()) {
                String height = DrawUtil.getLabel(measureManager, labels, "height", 1);
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialObject, ovp, g2, height, graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
            // Returning here skips the two-viewer mouse handle drawing at the end of the method.
            return;
        } else if (pointMeasurements.length == 1) {
            // create the vertical line from the measured point down to the ground height
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, crs);
            // If the list does not hold exactly one position, no line is created and control falls
            // through to the two-viewer handle drawing below.
            if (worldPositions.size() == 1) {
                OPoint3D position = worldPositions.get(0);
                // The ground height is a single value taken from the map viewer, not sampled at
                // the point, so only Z differs between the two ends.
                Double groundHeight = viewerComponent.getMapViewer().getGroundHeight();
                // Without a ground height nothing is stored and hasResults stays false, so a later
                // repaint with one point measurement repeats this attempt.
                if (groundHeight == null) {
                    Message.print(MeasurePointHeight.class.getSimpleName(), "No reference ground height");
                    return;
                }
                // For example, a measured point at (100, 200, 15) with ground height 3 gives a
                // ground end at (100, 200, 3); the trailing true is passed through to OPoint3D as
                // given.
                OPoint3D groundPosition = new OPoint3D(position.getX(), position.getY(), groundHeight, true);

                // The field must be set before the next call, which uses it as the target CRS.
                // From here on hasResults is true and later repaints take the first branch.
                this.crs = MeasureManager.INTERN_CRS;
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(position, groundPosition, crs, this.crs);
                // Views are focused on the same line end that setLabels uses for the bounds
                // coordinate.
                measureManager.focusAllViews(measureObject.getCRSCoordinateStartOrEnd(true));

                // Labels are set before the refresh so the height text is already present when the
                // result is next drawn.
                setLabels();
                measureManager.refresh(true);
                return;
            }
        } else {
            // The hint appears only in single-viewer mode with a mouse coordinate; it is drawn
            // directly and nothing is stored.
            if (mouseCoordinate != null && measureManager.isMeasureIn1Viewer()) {
                // draw hint as vertical line from the mouse position to the ground height
                Double groundHeight = viewerComponent.getMapViewer().getGroundHeight();
                // A missing ground height stops only the hint; single-viewer mode holds in this
                // branch, so the two-viewer drawing skipped by this return would not run anyway.
                if (groundHeight == null) {
                    Message.print(MeasurePointHeight.class.getSimpleName(), "No reference ground height");
                    return;
                }
                OPoint3D groundPosition = new OPoint3D(mouseCoordinate.getX(), mouseCoordinate.getY(), groundHeight, true);
                // Unlike the stored line, the hint runs from the ground end to the mouse point and
                // stays in the view's CRS.
                SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(groundPosition, mouseCoordinate);
                DrawGraphicsUtil.drawSpatialLine(spatialLine, ovp, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
        }

        // Reached only without a result and when no line was created in this call; in two-viewer
        // mode the mouse handles of the viewer measurements are drawn.
        if (!measureManager.isMeasureIn1Viewer()) {
            // draw position image of mouse
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, ovp, g2, screen, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
    }

    /**
     * Null until a result exists; after that, the internal CRS in which the stored line is kept.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    /**
     * Measuring on the 2D map is not offered here, but drawOnMap2D still shows the point taken in
     * the viewers.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions  measure2DActions) {
        // nothing here
    }

    /**
     * With a result, only the handle end of the line is shown on the 2D map, in the map's CRS.
     * Before that, the raw point measurements and the mouse coordinate go to the 2D point drawing.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements, ViewDefinition map2DViewDefinition, AffineTransform worldToMap2DTransform, OPoint3D mouseCoordinate, GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            SpatialObject spatialObject = measureObject.transformTo(map2DViewDefinition.getCRS()).getObject();
            Coordinate handleCoordinate = DrawUtil.getCoordinate(spatialObject, true);
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(handleCoordinate, worldToMap2DTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else {
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, map2DViewDefinition.getCRS());
            DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(worldPositions, worldToMap2DTransform, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), mouseCoordinate, false);
        }
    }

    /**
     * Returns null in every state, including when a result exists.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // get handle objects
        return null;
    }

    /**
     * With a result, returns a point object built from the line end selected by true, in
     * crsTarget; returns null without a result.
     */
    @Override
    public MeasureObject getSpatialObject(String crsTarget) {
        // get spatial object in targetCRS
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectLine(measureObject, crsTarget, true);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String crsTarget) {
        // get spatial object in targetCRS
        return null;
    }

    /**
     * With a result, the list is built from the stored line with the flag false and converted to
     * crsTarget; returns null otherwise.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String crsTarget) {
        // get spatial object in targetCRS
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectLine(measureObject, crsTarget, false);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        // no detected features
        return null;
    }

    /**
     * Any non-empty list is accepted; an empty list gives false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        if (viewerMeasurements.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * handleIndex is reset to -1 first, so an index from an earlier check never reaches
     * replaceMeasureHandle. Only vertex 0 of the line, found in the viewer's CRS under the mouse,
     * allows a drag; -1 means no handle was hit.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        handleIndex = -1;
        if (!hasResults()) {
            return false;
        }
        String viewerCrs = viewerComponent.getMapViewer().getViewCRS();
        SpatialObject spatialLine = measureObject.transformTo(viewerCrs).getObject();
        handleIndex = DrawUtil.hasMeasureHandle(spatialLine, viewerComponent, mouseEvent);
        if (handleIndex != -1 && handleIndex == 0) {
            return true;
        }
        return false;
    }

    /**
     * Must follow a canReplaceMeasureHandle call that returned true, because it reuses handleIndex
     * from that call. The line is moved in the viewer's CRS, converted back to the stored crs,
     * marked unsaved, and its height label is recomputed.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        if (!hasResults()) {
            return;
        }
        String viewerCrs = viewerComponent.getMapViewer().getViewCRS();
        // The cast requires the transformed stored object to be a SpatialLine.
        SpatialLine spatialLine = (SpatialLine) measureObject.transformTo(viewerCrs).getObject();
        // Uses the vertical variant of the handle move; the moved line is read back from
        // spatialLine on the next line.
        DrawUtil.replaceMeasureHandleVertical(handleIndex, spatialLine, viewerCrs, viewerComponent, mouseEvent.getPoint());
        // Converts from viewerCrs back to the field crs, so the stored line stays in the internal
        // CRS.
        measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(spatialLine, viewerCrs, crs);
        // Any drag makes a previously saved measurement unsaved.
        saved = false;
        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        // nothing to do here
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    /**
     * saved is set only here; clearSaved, clearResults and replaceMeasureHandle reset it.
     */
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
    public void setNewSpatialObject(String targetCrs, SpatialObject spatialObject) {
        // nothing to do here
    }

    @Override
    public void changedMeasureOptions() {
        // nothing to do here
    }

    @Override
    public SpatialBox getDisplayBox(String targetCrs) {
        // get display box (selection box)
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
        // set display box (selection box)
    }

    @Override
    public void createPointCloudSelection() {
        // nothing to do here
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String targetCrs) {
        // get selected handle hotspots
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        // get image pixel points
        return null;
    }

    /**
     * Returns null for every id while no result exists. POINT1 ids read the line end selected by
     * true and POINT2 ids the end selected by false, each converted from the stored crs to
     * targetCrs.
     */
    @Override
    public Double getAttributeFormula(int id, String targetCrs, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }
        // coordinates and ground height of the line end given by getPosition(..., true)
        if (id == MeasureAttributeFunction.POINT1_X) {
            return DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), targetCrs);
        }
        if (id == MeasureAttributeFunction.POINT1_Y) {
            return DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), targetCrs);
        }
        if (id == MeasureAttributeFunction.POINT1_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), targetCrs);
        }
        // The ground height is looked up by DrawUtil from the map viewer using the point's Z in
        // targetCrs, not read from the stored line.
        if (id == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            Double height = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), targetCrs);
            return DrawUtil.getGroundHeight(mapViewer, height);
        }
        // coordinates and ground height of the line end given by getPosition(..., false)
        if (id == MeasureAttributeFunction.POINT2_X) {
            return DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), targetCrs);
        }
        if (id == MeasureAttributeFunction.POINT2_Y) {
            return DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), targetCrs);
        }
        if (id == MeasureAttributeFunction.POINT2_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), targetCrs);
        }
        if (id == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            Double height = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), targetCrs);
            return DrawUtil.getGroundHeight(mapViewer, height);
        }


        // ids without a value for this measurement return null
        if (id == MeasureAttributeFunction.DISTANCE_XYZ) {
            // The same distance that setLabels formats into the height label, returned here
            // unformatted.
            Double distanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
            return distanceXYZ;
        } else if (id == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_Z) {
            // DISTANCE_Z comes from MeasureObjectUtil.getDistanceZ applied to the same stored
            // line.
            Double distanceZ = MeasureObjectUtil.getDistanceZ(measureObject);
            return distanceZ;
        } else if (id == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (id == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (id == MeasureAttributeFunction.SLOPE) {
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
            // Linear reference and center Z values come from the measure manager rather than from
            // measureObject, though the hasResults check at the top still gates them.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (id == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (id == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (id == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (id == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (id == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (id == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (id == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (id == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (id == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        // Ids outside every listed constant also end here with null.
        return null;
    }

    /**
     * Returns null for every id, ATTACHMENTS included, and also when no result exists.
     */
    @Override
    public Integer getAttributeFormulaInt(int id) {
        if (!hasResults()) {
            return null;
        }
        if (id == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    /**
     * Returns which attributes of Measure are functions.
     *
     * @return function attributes
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // Returns null, not an empty list, so callers must handle null.
        return null;
    }
}
