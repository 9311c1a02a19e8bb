/*
 * Implements a one-point measure tool that, given a single clicked position, asks the measure
 * manager for the matching linear reference line and keeps that line plus four numbers from the
 * manager's answer: the length along the reference and the XYZ, XY and Z distances to it. Until a
 * result exists, drawMeasurement previews the reference line under the cursor, and once exactly
 * one point measurement resolves to one world position with a match, it stores the result, focuses
 * all views, builds the labels and refreshes. Whether a result exists depends only on the crs
 * field, set to the manager's internal CRS on capture and reset to null by clearResults. The
 * stored values then feed the info panel, drawing in the viewer and on the 2D map, attribute
 * formulas and handle dragging, which queries the manager again and replaces the result. Labels
 * are text copies of the numbers and are rebuilt by setLabels after each change, because the panel
 * and the drawn labels read only that map.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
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
 * Holds at most one result at a time; most methods that depend on it first call hasResults and
 * otherwise return null, false or placeholder rows.
 */
public class MeasureLinearReference1Point extends MeasureControl {
    // manager
    private MeasureManager measureManager;
    // measure object
    private String crs;
    /**
     * The reference line as a measure object expressed in the crs field above; it is assigned in
     * the same step as crs and dereferenced whenever hasResults is true, so the two must be set
     * and cleared together.
     */
    private MeasureObject measureObject;
    // results
    private Double referenceLength;
    /**
     * Slots 2, 3 and 4 of the manager's linear reference array fill these three distances, and
     * slot 1 fills referenceLength above; all four stay null until a capture and are turned into
     * text by setLabels.
     */
    private Double referenceDistanceXYZ;
    private Double referenceDistanceXY;
    private Double referenceDistanceZ;
    // labels
    private HashMap<String, String> labels;
    // save
    private boolean saved;
    // replace handle
    private int handleIndex;

    /**
     * The labels map is created once here and afterwards only cleared and refilled in place, so it
     * is never null.
     */
    public MeasureLinearReference1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.labels = new HashMap<>();
    }

    /**
     * Reported as a point control; the only user input handled when capturing is a single point
     * measurement.
     */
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
        return 46;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so callers can get the title without an instance; getDescription returns this same
     * text.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.linear_reference.1point", "Linear reference distance");
    }

    // mouse up
    // -----------

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    // measurement results
    // ----------------------

    /**
     * Clear measurement results for a measure object.
     * @param indexMeasure Index of the measure object to clear the results
     */
    @Override
    public void clearResults(int indexMeasure) {
        // Every field is reset regardless of indexMeasure. Nulling crs is what makes hasResults
        // return false, and saved is cleared so the next capture starts unsaved.
        crs = null;
        measureObject = null;
        referenceLength = null;
        referenceDistanceXYZ = null;
        referenceDistanceXY = null;
        referenceDistanceZ = null;
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXYZ, boolean saveErrorXYZ) {
        ArrayList<InfoProperty> infoProperties;
        // Without a result the same captions are emitted with empty values, in the same order as
        // with results: four LRef rows, the center Z range rows added by the manager, the error
        // row, then padding.
        if(!hasResults()) {
            infoProperties = new ArrayList<>();
            infoProperties.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_length", 
                            "Length along LRef")));
            infoProperties.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_distance_xyz", 
                            "Distance XYZ to LRef")));
            infoProperties.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_distance_xy",
                            "Distance XY to LRef")));
            infoProperties.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_distance_z", 
                            "Distance Z to LRef")));
            // Passed true here and false in the result branch, matching the empty and filled rows
            // built around it.
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // When saveErrorXYZ is set, the error slot gets a default placeholder instead of an
            // error row, so the row count is the same either way.
            if(!saveErrorXYZ) {
                infoProperties.add(InfoProperty.createEmpty(
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list up to MAX_LABELS_RESULT entries; if it already reaches that size
            // nothing is added. For example, with a limit of 10 and one center Z row from the
            // manager, 4 + 1 + 1 = 6 rows are built and 4 defaults are appended.
            for(int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        // value without unit
        String sReferenceLength = labels.get("referenceLength");
        String sReferenceDistanceXYZ = labels.get("referenceDistanceXYZ");
        String sReferenceDistanceXY = labels.get("referenceDistanceXY");
        String sReferenceDistanceZ = labels.get("referenceDistanceZ");
        infoProperties = new ArrayList<>();
        infoProperties.add(new InfoProperty("referenceLength", 
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_length", 
                        "Length along LRef"),
                sReferenceLength, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("referenceDistanceXYZ",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_distance_xyz",
                        "Distance XYZ to LRef"),
                sReferenceDistanceXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("referenceDistanceXY",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_distance_xy",
                        "Distance XY to LRef"),
                sReferenceDistanceXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("referenceDistanceZ",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.linear_ref_distance_z",
                        "Distance Z to LRef"),
                sReferenceDistanceZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if(!saveErrorXYZ) {
            // The error is formatted with three decimals from the argument at call time, not taken
            // from the labels, and carries an empty unit suffix.
            infoProperties.add(new InfoProperty("errorXYZ", 
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(errorXYZ, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        // The same padding as in the empty branch keeps both lists the same length.
        for(int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }

    /*
     * Set labels that contain the values of each attribute of this control.
     */
    @Override
    public void setLabels() {
        // Cleared first so no stale keys remain; the keys written below are exactly the ones read
        // by getInfoProperties and drawMeasurement.
        labels.clear();
        // length
        String sReferenceLength = Numbers.doubleToString(referenceLength, 3);
        // All four values use three decimals, the same precision as the error row and the cursor
        // preview label.
        labels.put("referenceLength", sReferenceLength);
        // distance
        String sReferenceDistanceXYZ = Numbers.doubleToString(referenceDistanceXYZ, 3);
        labels.put("referenceDistanceXYZ", sReferenceDistanceXYZ);
        String sReferenceDistanceXY = Numbers.doubleToString(referenceDistanceXY, 3);
        labels.put("referenceDistanceXY", sReferenceDistanceXY);
        String sReferenceDistanceZ = Numbers.doubleToString(referenceDistanceZ, 3);
        labels.put("referenceDistanceZ", sReferenceDistanceZ);
    }

    /*
     * Returns true if results are available.
     */
    @Override
    public boolean hasResults() {
        // Only crs signals a result; measureObject and the four values are assigned in the same
        // step as crs, so callers may dereference measureObject once this returns true.
        if(crs != null) {
            return true;
        }
        return false;
    }

    // drawing
    // -----------

    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, 
            PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, 
            ViewProjection mapViewer, String crs, OPoint3D cursorPosition, Point cursorPoint, 
            Rectangle clipBounds, GraphicAttributes graphicAttributes, 
            boolean saved, boolean closed, boolean snappingActive) {
        // The crs and saved parameters shadow the fields of the same names. With a result the
        // stored line is drawn; otherwise the method tries to capture a result, then falls back to
        // handle images or a cursor preview.
        if(hasResults()) {
            // reference object
            SpatialObject spatialObject = measureObject.transformTo(crs).getObject();
            DrawGraphicsUtil.drawSpatialLine(spatialObject, mapViewer, g2d, 
                    GraphicAttributes.COLOR_REF_LINEAR, 1.0f, 1.0f);
            // handle/reference lines image
            DrawGraphicsUtil.drawSpatialCoordinate(DrawUtil.getCoordinate(spatialObject, false), 
                    mapViewer, g2d, 
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            // label on object
            if(graphicAttributes.showLabels()) {
                // The label joins the stored text of the length along the reference and the Z
                // distance with a slash.
                String label = labels.get("referenceLength") + " / " + labels.get("referenceDistanceZ");
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialObject, mapViewer, g2d, label, 
                        graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), 
                        graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), 
                        graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), 
                        graphicAttributes.getOutlineStrokeLabels());
            }
        } else {
            //if measure manager has a reference line (for linear reference)
            if(measureManager.hasReferenceLine()) {
                // A capture needs exactly one point measurement; any other count skips straight to
                // the two-viewer or preview handling below.
                if(pointMeasurements.length == 1) {
                    // Get/set point measurements
                    ArrayList<OPoint3D> pointMeasurementPositions = DrawUtil.getWorldPositions(pointMeasurements, crs);
                    // The converted list is checked on its own; only a list of exactly one
                    // position goes on to the lookup.
                    if(pointMeasurementPositions.size() == 1) {
                        OPoint3D objectPoint = pointMeasurementPositions.get(0);
                        // crs
                        CRSCoordinate crsCoordinate = new CRSCoordinate(crs, objectPoint.getCoordinate());
                        // associated line
                        Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate);
                        // A null answer means no reference line matched the point; execution then
                        // falls through to the preview, and no result is stored.
                        if(linearReferenceObject != null) {
                            // The result is stored in the internal CRS rather than the viewer's
                            // CRS, so drawing, hit tests and formulas all start from this one
                            // system and transform from it.
                            this.crs = MeasureManager.INTERN_CRS;
                            measureObject = MeasureObjectUtil.getMeasureObjectLineFromCRSSpatialObject(
                                    (CRSSpatialObject) linearReferenceObject[0], this.crs);
                            // Each slot is cast to Double as it is read, the same slot layout that
                            // replaceMeasureHandle and the preview rely on.
                            referenceLength = (Double) linearReferenceObject[1];
                            referenceDistanceXYZ = (Double) linearReferenceObject[2];
                            referenceDistanceXY = (Double) linearReferenceObject[3];
                            referenceDistanceZ = (Double) linearReferenceObject[4];
                            // focus views on the new measure object and set labels
                            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
                            setLabels();
                            measureManager.refresh(true);
                            // Returning skips the two-viewer and preview drawing; from now on
                            // hasResults is true and the first branch applies.
                            return;
                        }
                    }
                }
                // measure in two viewers
                if(!measureManager.isMeasureIn1Viewer()) {
                    // Handle images come from viewerMeasurements within clipBounds; the following
                    // return also skips the cursor preview.
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, mapViewer, g2d, clipBounds, 
                            graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    return;
                }
                // display linear reference
                if(cursorPosition == null) {
                    return;
                }
                // mouse moving
                CRSCoordinate crsCoordinate = new CRSCoordinate(crs, cursorPosition.getCoordinate());
                // The preview asks the manager again on every draw with the cursor position in the
                // view CRS; the answer is only drawn, never stored.
                Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate);
                if(linearReferenceObject != null) {
                    // display reference line
                    CRSSpatialObject crsSpatialObject = (CRSSpatialObject) linearReferenceObject[0];
                    // Slot 0 must hold a CRSSpatialObject whose object is a SpatialLine for these
                    // casts to succeed.
                    SpatialLine spatialLine = (SpatialLine) crsSpatialObject.getObject();
                    DrawGraphicsUtil.drawSpatialLine(spatialLine, mapViewer, g2d, 
                            GraphicAttributes.COLOR_REF_LINEAR, 1.0f, 1.0f);
                    if(graphicAttributes.showLabels()) {
                        // These locals shadow the fields of the same names, so the preview leaves
                        // stored results untouched; they are formatted here directly because no
                        // labels exist yet.
                        Double referenceLength = (Double) linearReferenceObject[1];
                        Double referenceDistanceZ = (Double) linearReferenceObject[4];
                        // display length / distance Z
                        String label = Numbers.doubleToString(referenceLength, 3) + " / " + Numbers.doubleToString(referenceDistanceZ, 3);
                        // The preview label uses the same length / Z-distance layout as the label
                        // of a stored result.
                        DrawGraphicsUtil.drawLineLabel(measureManager, spatialLine, mapViewer, g2d, label, 
                                graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), 
                                graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), 
                                graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), 
                                graphicAttributes.getOutlineStrokeLabels());
                    }
                }
            }
        }
    }

    // save
    // -------

    @Override
    public String getCRS() {
        // Null when there is no result, otherwise the internal CRS in which measureObject and the
        // positions read by getAttributeFormula are expressed.
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        // Returns false unconditionally; a result is captured inside drawMeasurement rather than
        // by a stop request.
        return false;
    }

    // 2D map
    // ---------

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // A measurement cannot start on the 2D map, so drawOnMap2D only shows an existing result
        // or the cursor preview, and the 2D action hook below adds nothing.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions map2DMeasureActions) {
        // nothing
    }

    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, 
            AffineTransform transform, OPoint3D cursorPosition, GraphicAttributes graphicAttributes) {
        // if results are available, display them
        if(hasResults()) {
            // The stored line is transformed into the view definition's CRS and drawn with the
            // supplied affine transform; unlike in the viewer, no text label is drawn.
            SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject, transform, g2d, 
                    GraphicAttributes.COLOR_REF_LINEAR, 1.0f, 1.0f);
            // handle/reference lines image
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(DrawUtil.getCoordinate(spatialObject, false), 
                    transform, g2d, 
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else {
            if(measureManager.hasReferenceLine()) {
                // display linear reference
                if(cursorPosition == null) {
                    return;
                }
                // mouse moving
                CRSCoordinate crsCoordinate = new CRSCoordinate(viewDefinition.getCRS(), cursorPosition.getCoordinate());
                // The 2D cursor preview uses the view definition's CRS, draws only the matched
                // line without a label and never stores it.
                Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate);
                if(linearReferenceObject != null) {
                    // display reference line
                    CRSSpatialObject crsSpatialObject = (CRSSpatialObject) linearReferenceObject[0];
                    SpatialLine spatialLine = (SpatialLine) crsSpatialObject.getObject();
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, transform, g2d, 
                            GraphicAttributes.COLOR_REF_LINEAR, 1.0f, 1.0f);
                }
            }
        }
    }

    /*
     * Returns measure object. Not any for this control.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if(hasResults()) {
            // The point is taken from the stored line and converted to the requested CRS; this
            // method and getSpatialObjects pass the same false flag to their helpers.
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectLine(measureObject, crs, false);
        }
        return null;
    }

    /**
     *  Not any for this control;
     */
    @Override
    public MeasureObject getSpatialObject2(int index, String crs) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String crs) {
        if(hasResults()) {
            // The index argument is not used; with a result the list is always built from the
            // single stored line.
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectLine(measureObject, crs, false);
        }
        return null;
    }

    // detected objects
    // ---------

    /**
     * Not any for this control.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    // when viewers change
    // ----------------------

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // Accepts any non-empty list of viewer measurements; only an empty list is rejected.
        if(viewerMeasurements.size() > 0) {
            return true;
        }
        return false;
    }

    // replace measure handle
    // ---------------------------

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        // no handle
        handleIndex = -1;
        // handleIndex is reset before any check, so a call without a result or without a hit
        // leaves it at -1.
        if(!hasResults()) {
            return false;
        }
        // cursor is seen on a handle?
        String viewCRS = viewer.getMapViewer().getViewCRS();
        // The line is transformed into this viewer's view CRS so the hit test compares it with the
        // mouse position in the same viewer.
        SpatialObject spatialObject = measureObject.transformTo(viewCRS).getObject();
        handleIndex = DrawUtil.hasMeasureHandle(spatialObject, viewer, e);
        if(handleIndex == -1) {
            return false;
        }
        // move position
        if(handleIndex == 1) {
            // Only handle index 1 may be moved; a hit on any other handle returns false, though
            // handleIndex keeps that index.
            return true;
        }
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        // Without a result nothing happens; the new result is looked up again from the mouse
        // position rather than by shifting the existing line.
        if(!hasResults()) {
            return;
        }
        // mouse point
        OPoint3D position = DrawUtil.getCurrentCursorPosition(viewer, e.getX(), e.getY());
        // A null position means the cursor did not resolve to a world point; the old result is
        // kept and saved is left as it was.
        if(position == null) {
            return;
        }
        // reference line
        String viewCRS = viewer.getMapViewer().getViewCRS();
        CRSCoordinate crsCoordinate = new CRSCoordinate(viewCRS, position.getCoordinate());
        // The cursor position in the view CRS goes through the same manager lookup used for
        // capture and preview.
        Object[] linearReferenceObject = measureManager.getLinearReferenceObject(crsCoordinate);
        // On a match the line is rebuilt in the stored crs, which is the internal CRS whenever
        // hasResults is true; a null answer leaves the previous line and values in place.
        if(linearReferenceObject != null) {
            // update measure object
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromCRSSpatialObject(
                    (CRSSpatialObject) linearReferenceObject[0], crs);
            // apply to new measure/point
            referenceLength = (Double) linearReferenceObject[1];
            // The three distances are replaced along with the length, so all four values come from
            // the same manager answer.
            referenceDistanceXYZ = (Double) linearReferenceObject[2];
            referenceDistanceXY = (Double) linearReferenceObject[3];
            referenceDistanceZ = (Double) linearReferenceObject[4];
        }
        // Runs even when no reference line matched, so the result is marked unsaved and labels are
        // rebuilt from the unchanged values.
        saved = false;
        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
        // The handle cannot be removed, which is why removeMeasureHandle below has no body.
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurementPositions) {
        // A double click never ends this measurement, and the two line-segment hooks below always
        // return false, so no points are inserted.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public void setSaved() {
        // This flag is separate from the saved parameter of drawMeasurement; besides clearSaved,
        // clearResults and replaceMeasureHandle also reset it.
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

    // new/changed object
    // ----------------------

    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
    }

    /**
     * Not any for this control.
     */
    @Override
    public void changedMeasureOptions() {
    }

    // workflow
    // --------------

    /**
     * Not any for this control.
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    /**
     * Not any for this control.
     */
    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    /**
     * Not any for this control.
     */
    @Override
    public void createPointCloudSelection() {
    }

    /**
     * Get display handles. Not any for this control.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    /**
     * Get pixel points. Not any for this control.
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int attributeFormula, String crs, MapViewer mapViewer) {
        // Without a result every formula yields null. The crs argument shadows the field: point
        // formulas read coordinates of the stored line in this.crs and convert them to the
        // argument's CRS.
        if(!hasResults()) {
            return null;
        }
        // X1
        if(attributeFormula == MeasureAttributeFunction.POINT1_X) {
            // The true flag selects point 1 and false selects point 2 of the stored line; X, Y or
            // Z is then converted from this.crs into the requested crs.
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                    measureObject, true);
            // The converted primitive is boxed, so every point coordinate branch returns a
            // non-null Double.
            return new Double(DisplayCRSUtil.getPointX(this.crs, coordinate, crs));
        }
        // Y1
        if(attributeFormula == MeasureAttributeFunction.POINT1_Y) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                    measureObject, true);
            return new Double(DisplayCRSUtil.getPointY(this.crs, coordinate, crs));
        }
        // Z1
        if(attributeFormula == MeasureAttributeFunction.POINT1_Z) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                    measureObject, true);
            return new Double(DisplayCRSUtil.getPointZ(this.crs, coordinate, crs));
        }
        // H1
        if(attributeFormula == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                    measureObject, true);
            double z = DisplayCRSUtil.getPointZ(this.crs, coordinate, crs);
            // Ground height is derived from the Z already converted into the requested crs, so it
            // depends on that CRS and on the given map viewer.
            return DrawUtil.getGroundHeight(mapViewer, z);
        }
        // X2
        if(attributeFormula == MeasureAttributeFunction.POINT2_X) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                        measureObject, false);
            return new Double(DisplayCRSUtil.getPointX(this.crs, coordinate, crs));
        }
        // Y2
        if(attributeFormula == MeasureAttributeFunction.POINT2_Y) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                        measureObject, false);
            return new Double(DisplayCRSUtil.getPointY(this.crs, coordinate, crs));
        }
        // Z2
        if(attributeFormula == MeasureAttributeFunction.POINT2_Z) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                    measureObject, false);
            return new Double(DisplayCRSUtil.getPointZ(this.crs, coordinate, crs));
        }
        // H2
        if(attributeFormula == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            OPoint3D coordinate = MeasureObjectUtil.getPosition(
                        measureObject, false);
            double z = DisplayCRSUtil.getPointZ(this.crs, coordinate, crs);
            return DrawUtil.getGroundHeight(mapViewer, z);
        }
        // distance XYZ
        if(attributeFormula == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distances between the line's points are taken from the measure object itself, with
            // no conversion to the requested crs.
            return MeasureObjectUtil.getDistanceXYZ(measureObject);
        }
        // distance XY
        if(attributeFormula == MeasureAttributeFunction.DISTANCE_XY) {
            return MeasureObjectUtil.getDistanceXY(measureObject);
        }
        // distance X
        if(attributeFormula == MeasureAttributeFunction.DISTANCE_X) {
            return MeasureObjectUtil.getDistanceX(measureObject);
        }
        // distance Y
        if(attributeFormula == MeasureAttributeFunction.DISTANCE_Y) {
            return MeasureObjectUtil.getDistanceY(measureObject);
        }
        // distance Z
        if(attributeFormula == MeasureAttributeFunction.DISTANCE_Z) {
            return MeasureObjectUtil.getDistanceZ(measureObject);
        }
        // line XYZ
        if(attributeFormula == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths are always computed in the internal CRS, whatever crs argument is passed.
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        }
        // line XY
        if(attributeFormula == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        }
        // line Z
        if(attributeFormula == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        }
        // not any for this control
        if(attributeFormula == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.AREA_XY) {
            return null;
        }
        // slope
        if(attributeFormula == MeasureAttributeFunction.SLOPE) {
            // Slope and slant are likewise computed from the stored line alone.
            return MeasureObjectUtil.getSlope(measureObject);
        }
        // slant
        if(attributeFormula == MeasureAttributeFunction.SLANT) {
            return MeasureObjectUtil.getSlant(measureObject);
        }
        // not any for this control
        if(attributeFormula == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.CLEARANCE) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.SPAN) {
            return null;
        }
        // length along reference line
        if(attributeFormula == MeasureAttributeFunction.LREF_LENGTH) {
            // The linear reference values are returned as stored from the manager's answer, not
            // recomputed from measureObject, so they reflect the last capture or handle move.
            return referenceLength;
        }
        // not any for this control
        if(attributeFormula == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }
        // linear reference distance XYZ
        if(attributeFormula == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            // These distances are separate from DISTANCE_XYZ, DISTANCE_XY and DISTANCE_Z above,
            // which are computed from the stored line.
            return referenceDistanceXYZ;
        }
        // linear reference distance XY
        if(attributeFormula == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return referenceDistanceXY;
        }
        // linear reference distance Z
        if(attributeFormula == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return referenceDistanceZ;
        }
        // not any for this control
        if(attributeFormula == MeasureAttributeFunction.LREF_TIMESTAMP) {
            // No timestamp is stored by this control, so this formula yields null.
            return null;
        }
        // center range Z
        if(attributeFormula == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z values come from the manager and do not depend on this control's line.
            return measureManager.getCenterZRangeAttributeFormula();
        }
        // center minimum Z
        if(attributeFormula == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        }
        // center maximum Z
        if(attributeFormula == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        }
        // not any for this control
        if(attributeFormula == MeasureAttributeFunction.POINT3_X) {
            // From here on, each listed formula returns null, the same as the final fallback for
            // an unlisted index.
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT4_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT5_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT6_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT7_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT8_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT9_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT10_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT11_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT12_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT13_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT14_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT15_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT16_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT17_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT18_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT19_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT20_X) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT3_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT4_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT5_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT6_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT7_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT8_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT9_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT10_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT11_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT12_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT13_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT14_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT15_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT16_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT17_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT18_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT19_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT20_Y) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT3_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT4_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT5_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT6_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT7_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT8_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT9_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT10_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT11_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT12_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT13_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT14_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT15_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT16_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT17_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT18_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT19_Z) {
            return null;
        }
        if(attributeFormula == MeasureAttributeFunction.POINT20_Z) {
            return null;
        }
        // ANGLE, the last formula listed, is not supported here either.
        if(attributeFormula == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        
        // Any formula not matched above, including unknown indices, yields null.
        return null;
    }

    /**
     * Return the integer value result of the defined attribute index.
     * @param attributeFormulaIndex
     * @return 
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeFormulaIndex) {
        // Returns null in every case, with or without a result; the only integer formula checked,
        // ATTACHMENTS, is not supported.
        if(!hasResults()) {
            return null;
        }
        // not any for this control
        if(attributeFormulaIndex == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }
    
    /**
     * Return measure attribute functions where this measure control applies.
     * @return 
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // Returns null rather than an empty list, so callers must handle null.
        return null;
    }
}
