/*
 * Implements the angle-between-two-lines measurement: the user picks four points, the first two
 * and the last two defining two lines, and the tool stores a vertex point, two arm lines and an
 * angle value. The result is not built in click handling but inside the drawing methods. When
 * drawMeasurement or drawOnMap2D sees four resolved positions and no stored result, it builds the
 * result, focuses the views, formats the label and refreshes the manager, so later paints take the
 * hasResults branch and draw the stored geometry. A non-null crs field is the single flag that a
 * result exists, and clearResults resets every field together. Results are held in
 * MeasureManager.INTERN_CRS and transformed into each viewer's or map's CRS on every paint, while
 * the remaining overrides report the vertex and angle to info panels and attribute formulas.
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

/**
 * Holds one measurement at a time; the result fields stay null until one of the two draw methods
 * fills them all in a single call.
 */
public class MeasureAngle2Lines extends MeasureControl {
    /**
     * Shared manager used for unit formatting, CRS choice, view focusing, refresh, and the
     * linear-reference and center-Z info rows and attribute values.
     */
    private MeasureManager measureManager;
    /**
     * CRS of the stored geometry, set to MeasureManager.INTERN_CRS when a result is built; its
     * non-null state alone is what hasResults checks, so it must be set together with
     * measureObject, line1, line2 and angleValue.
     */
    private String crs;
    /**
     * Vertex point of the angle, stored in crs; it feeds the X/Y/Z rows, the POINT1 attributes,
     * the spatial-object getters and view focusing.
     */
    private MeasureObject measureObject;
    /**
     * The two arm lines, running from the vertex toward the second and third picked points
     * respectively, stored in crs and re-projected on every paint.
     */
    private SpatialLine line1, line2;
    /**
     * Angle computed once from the vertex and the second and third picked points; null until a
     * result exists, and returned as-is for the ANGLE attribute.
     */
    private Double angleValue;
    /**
     * Formatted display strings keyed by name; only the "angle" key is used, filled by setLabels
     * and read by the info panel and the drawing code.
     */
    private HashMap<String, String> labels;
    /**
     * Saved flag toggled through setSaved and clearSaved and reset by clearResults, so a new
     * measurement starts unsaved.
     */
    private boolean saved;

    /**
     * The label map is created once here and only cleared afterwards, so it is never null.
     */
    public MeasureAngle2Lines(MeasureManager measureManager) {
        this.measureManager = measureManager;
        labels = new HashMap<>();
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
        return 66;
    }

    /**
     * Reuses the static title, so the control's description and any caller of getTitle show the
     * same localized text.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Passes the language key and an English default text to Settings.getLanguage.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.angle_2lines", "Angle between 2 lines");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Resets every field, including the saved flag, so hasResults turns false and the next paint
     * starts again from point picking; centerZType is not used here.
     */
    @Override
    public void clearResults(int centerZType) {
        crs = null;
        measureObject = null;

        line1 = null;
        line2 = null;

        angleValue = null;

        labels.clear();
        saved = false;
    }

    /**
     * Builds the info-panel rows in a fixed order: X, Y, Z, Angle, the manager's linear-reference
     * rows, its center-Z range rows, then an Error row or a default row. Both paths keep this
     * order, so rows line up whether or not a result exists.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double thickness, boolean requestCenterZPositions) {
        // Without a result every row is an empty placeholder carrying only its label, and the
        // manager helpers are called with true to add their placeholder variants.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.angle", "Angle")));
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // When center-Z positions are requested, a default row fills the Error slot so the row
            // count stays the same.
            if (!requestCenterZPositions) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default rows up to MeasureManager.MAX_LABELS_RESULT; for example, with 7
            // rows and a limit of 10, three defaults are added, while a list already at or above
            // the limit is left unchanged.
            int nbLines = infoProperties.size();
            for (int i = nbLines; i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        // Separate CRSs are chosen for horizontal and vertical values, so X/Y and Z of the same
        // vertex may come from different projections.
        String unitHor = DrawUtil.getHorizontalCRS(measureManager);
        String unitVertical = DrawUtil.getVerticalCRS(measureManager);

        // The vertex is transformed twice: X and Y are read from the horizontal-CRS point, and Z
        // from the vertical-CRS point after the manager's getZValue adjustment.
        OPoint3D op = measureObject.transformToPoint(unitHor);
        OPoint3D op3d = measureObject.transformToPoint(unitVertical);
        double v = measureManager.getZValue(op3d.getZ());
        // The angle text comes from the labels map filled by setLabels, not from angleValue
        // directly, so it shows whatever formatting setLabels applied.
        String angle = labels.get("angle");
        ArrayList<InfoProperty> infoProperties = new ArrayList<>();
        // X and Y use the decimal count UnitManager gives for the horizontal CRS, while Z is
        // always formatted with 3 decimals.
        infoProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(op.getX(), UnitManager.getDecimalsWithCRS(unitHor)), ""));
        infoProperties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(op.getY(), UnitManager.getDecimalsWithCRS(unitHor)), ""));
        infoProperties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), measureManager.formatOrdinate(v, 3), ""));
        // The angle row is tagged with the unit text "deg".
        infoProperties.add(new InfoProperty("angle", Settings.getLanguage("ext_panorama.measure.control.panel.label.angle", "Angle"), angle, "deg"));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        // The Error row shows the thickness argument with 3 decimals; when center-Z positions are
        // requested a default row takes its place.
        if (!requestCenterZPositions) {
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(thickness, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        // Same padding as the empty case, so both paths return at least MAX_LABELS_RESULT rows and
        // never trim a longer list.
        int nbLines = infoProperties.size();
        for (int i = nbLines; i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }

    @Override
    public void setLabels() {
        labels.clear();

        // Formats angleValue through the manager's unit formatter with arguments 1 and false; the
        // resulting string is what the panel and the arc label show.
        String angle = measureManager.getUnitValue1(angleValue, 1, false);
        labels.put("angle", angle);
        // Passes the vertex's CRS coordinate to the manager's setBoundsCoordinate, tying the
        // manager's bounds to the angle's vertex.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());
    }

    /**
     * Asks the manager to focus every view on the vertex; it is called right after a result is
     * built, so measureObject is already set.
     */
    private void focusViews() {
        measureManager.focusAllViews(measureObject.getCRSCoordinate());
    }

    /**
     * A result exists exactly when crs is non-null; the other result fields are set in the same
     * step, so this single check guards every use of them.
     */
    @Override
    public boolean hasResults() {
        if (this.crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Paints either the stored result or the in-progress preview in a 3D viewer, and on the first
     * paint with four resolved points it also computes and stores the result. The preview depends
     * on whether the measurement is taken in one viewer (world positions plus the mouse position)
     * or in two viewers (per-viewer measurements plus the mouse screen point).
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent mapViewer, PointMeasurement[] points, ViewerMeasurement[] viewerMeasurements, ViewProjection viewerProjection, String viewCRS, OPoint3D mouseOrigin, Point mousePointScreen, Rectangle viewerBounds, GraphicAttributes mapDrawer, boolean drawLabels2D, boolean drawLabels3D, boolean drawAreas) {
        OPoint3D oPoint3D;
        SpatialLine spatialLine;
        // These locals shadow the fields of the same names; the fields are reached as this.line1
        // and this.line2.
        SpatialObject line1;
        SpatialObject line2;

        // Result branch: the stored arms and vertex are transformed from crs into the viewer's CRS
        // on every paint. The arc is drawn between the vertex and one end of each arm, as chosen
        // by DrawUtil.getPosition with false, and labelled with the formatted angle.
        if (hasResults()) {
            String crsView = viewCRS;
            OPoint3D coordinate = measureObject.transformToPoint(crsView);
            line1 = this.line1.transformCRS(crs, crsView);
            DrawGraphicsUtil.drawSpatialLine(line1, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            line2 = this.line2.transformCRS(crs, crsView);
            DrawGraphicsUtil.drawSpatialLine(line2, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            OPoint3D position1 = DrawUtil.getPosition(line1, false);
            OPoint3D position2 = DrawUtil.getPosition(line2, false);
            DrawGraphicsUtil.drawAngleWith3PlanePoints(coordinate, position1, position2, labels.get("angle"), viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f, mapDrawer.getTextColorLabels(), mapDrawer.getFontLabels(), mapDrawer.getFillColorLabels(), mapDrawer.getFillCompositeLabels(), mapDrawer.getOutlineColorLabels(), mapDrawer.getOutlineCompositeLabels(), mapDrawer.getOutlineStrokeLabels());
        } else {
            // Only four picked points can produce a result; with any other count the preview
            // further below is drawn.
            if (points.length == 4) {
                ArrayList<OPoint3D> oPoint3Ds = DrawUtil.getWorldPositions(points, viewCRS);
                // getWorldPositions may resolve fewer positions than there are picked points; if
                // not all four resolve, the code falls back to preview drawing instead of
                // computing.
                if (oPoint3Ds.size() == 4) {
                    // Four points define two lines: compute their intersection and the angle between them
                    OPoint3D pos1 = oPoint3Ds.get(0);
                    OPoint3D pos2 = oPoint3Ds.get(1);
                    OPoint3D pos3 = oPoint3Ds.get(2);
                    OPoint3D pos4 = oPoint3Ds.get(3);
                    // The vertex is derived from all four points, but the arms and the angle use
                    // only pos2 and pos3 with it. For picks A, B, C, D the arms run from the
                    // vertex toward B and toward C, so A and D only affect where the vertex lies.
                    OPoint3D centerPoint = DrawUtil.getAnglePointWith4Points(pos1, pos2, pos3, pos4);
                    // With no vertex nothing is drawn for this paint, and since crs is still null
                    // no result is kept, so the next paint tries again.
                    if (centerPoint == null) {
                        return;
                    }
                    // Arms are built in the viewer's CRS from the vertex toward pos2 and pos3 with
                    // DrawUtil.getExtentLine and factor 4.0, then converted to the internal CRS
                    // below.
                    SpatialLine spatialLineI1 = DrawUtil.getExtentLine(centerPoint, pos2, 4.0);
                    SpatialLine spatialLineI2 = DrawUtil.getExtentLine(centerPoint, pos3, 4.0);

                    // Setting crs marks the result as present; every other result field is filled
                    // in the following lines of this same call, before anything reads them.
                    crs = MeasureManager.INTERN_CRS;
                    measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(centerPoint, viewCRS, crs);
                    this.line1 = spatialLineI1.transformCRS(viewCRS, crs);
                    this.line2 = spatialLineI2.transformCRS(viewCRS, crs);
                    // The angle is computed from the viewer-CRS points before any conversion, so
                    // it reflects the geometry as expressed in that viewer's CRS.
                    angleValue = new Double(DrawUtil.getAngleWith3PlanePoints(centerPoint, pos2, pos3));
                    // Order matters: focusing and setLabels need measureObject and angleValue set
                    // above, and refresh(true) comes last, once state and labels are in place.
                    focusViews();
                    setLabels();
                    measureManager.refresh(true);
                } else {
                    // Two-viewer preview: viewer measurements are paired in order, with each
                    // complete pair drawing a line and an odd trailing one drawing a line toward
                    // the mouse screen point. Counts outside 1 to 4 draw no lines, and handle
                    // images are drawn in every case.
                    if (!measureManager.isMeasureIn1Viewer()) {
                        if (viewerMeasurements.length == 1) {
                            DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurements[0], viewerProjection, g, mousePointScreen, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (viewerMeasurements.length == 2) {
                            DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (viewerMeasurements.length == 3) {
                            DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                            DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurements[2], viewerProjection, g, mousePointScreen, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (viewerMeasurements.length == 4) {
                            DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                            DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[2], viewerMeasurements[3], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        }
                        DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewerProjection, g, viewerBounds, mapDrawer.getHandler(), mapDrawer.getHandlerComposite());
                    } else {
                        // Single-viewer preview uses the resolved world positions plus the mouse
                        // position, when present, as a provisional next point.
                        ArrayList<OPoint3D> oPoint3Ds2 = DrawUtil.getWorldPositions(points, viewCRS);
                        if (mouseOrigin != null && oPoint3Ds2.size() == 1) {
                            oPoint3D = oPoint3Ds2.get(0);
                            // With one point and a mouse position, a line is drawn from the point
                            // toward mouseOrigin.copy(true).
                            spatialLine = DrawUtil.getGreenLine(oPoint3D, mouseOrigin.copy(true), 1000.0);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (mouseOrigin == null && oPoint3Ds2.size() == 2) {
                            oPoint3D = oPoint3Ds2.get(0);
                            OPoint3D pos2 = oPoint3Ds2.get(1);
                            spatialLine = DrawUtil.getGreenLine(oPoint3D, pos2, 1000.0);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (mouseOrigin != null && oPoint3Ds2.size() == 2) {
                            oPoint3D = oPoint3Ds2.get(0);
                            OPoint3D pos2 = oPoint3Ds2.get(1);
                            spatialLine = DrawUtil.getGreenLine(oPoint3D, pos2, 1000.0);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (mouseOrigin == null && oPoint3Ds2.size() == 3) {
                            oPoint3D = oPoint3Ds2.get(0);
                            OPoint3D pos2 = oPoint3Ds2.get(1);
                            spatialLine = DrawUtil.getGreenLine(oPoint3D, pos2, 1000.0);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        } else if (mouseOrigin != null && oPoint3Ds2.size() == 3) {
                            OPoint3D pos1 = oPoint3Ds2.get(0);
                            OPoint3D pos2 = oPoint3Ds2.get(1);
                            OPoint3D pos3 = oPoint3Ds2.get(2);
                            spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                            OPoint3D centerPoint = DrawUtil.getAnglePointWith4Points(pos1, pos2, pos3, mouseOrigin);
                            // A null vertex leaves only the first line on screen.
                            if (centerPoint != null) {
                                spatialLine = DrawUtil.getGreenLine(centerPoint, pos3, 1000.0);
                                DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                                DrawGraphicsUtil.drawAngleWith3PlanePoints(centerPoint, pos2, pos3, null, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f, mapDrawer.getTextColorLabels(), mapDrawer.getFontLabels(), mapDrawer.getFillColorLabels(), mapDrawer.getFillCompositeLabels(), mapDrawer.getOutlineColorLabels(), mapDrawer.getOutlineCompositeLabels(), mapDrawer.getOutlineStrokeLabels());
                            }
                        }
                    }
                }
            } else {
                // Any picked-point count other than four: the same preview logic as the fallback
                // above, with no chance of computing a result.
                if (!measureManager.isMeasureIn1Viewer()) {
                    if (viewerMeasurements.length == 1) {
                        DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurements[0], viewerProjection, g, mousePointScreen, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (viewerMeasurements.length == 2) {
                        DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (viewerMeasurements.length == 3) {
                        DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurements[2], viewerProjection, g, mousePointScreen, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (viewerMeasurements.length == 4) {
                        DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[2], viewerMeasurements[3], viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    }
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewerProjection, g, viewerBounds, mapDrawer.getHandler(), mapDrawer.getHandlerComposite());
                } else {
                    // Same single-viewer preview cases as in the four-point fallback above.
                    ArrayList<OPoint3D> oPoint3Ds2 = DrawUtil.getWorldPositions(points, viewCRS);
                    if (mouseOrigin != null && oPoint3Ds2.size() == 1) {
                        oPoint3D = oPoint3Ds2.get(0);
                        spatialLine = DrawUtil.getGreenLine(oPoint3D, mouseOrigin.copy(true), 1000.0);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (mouseOrigin == null && oPoint3Ds2.size() == 2) {
                        oPoint3D = oPoint3Ds2.get(0);
                        OPoint3D pos2 = oPoint3Ds2.get(1);
                        spatialLine = DrawUtil.getGreenLine(oPoint3D, pos2, 1000.0);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (mouseOrigin != null && oPoint3Ds2.size() == 2) {
                        oPoint3D = oPoint3Ds2.get(0);
                        OPoint3D pos2 = oPoint3Ds2.get(1);
                        spatialLine = DrawUtil.getGreenLine(oPoint3D, pos2, 1000.0);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (mouseOrigin == null && oPoint3Ds2.size() == 3) {
                        oPoint3D = oPoint3Ds2.get(0);
                        OPoint3D pos2 = oPoint3Ds2.get(1);
                        spatialLine = DrawUtil.getGreenLine(oPoint3D, pos2, 1000.0);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    } else if (mouseOrigin != null && oPoint3Ds2.size() == 3) {
                        OPoint3D pos1 = oPoint3Ds2.get(0);
                        OPoint3D pos2 = oPoint3Ds2.get(1);
                        OPoint3D pos3 = oPoint3Ds2.get(2);
                        spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                        OPoint3D centerPoint = DrawUtil.getAnglePointWith4Points(pos1, pos2, pos3, mouseOrigin);
                        if (centerPoint != null) {
                            spatialLine = DrawUtil.getGreenLine(centerPoint, pos3, 1000.0);
                            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                            DrawGraphicsUtil.drawAngleWith3PlanePoints(centerPoint, pos2, pos3, null, viewerProjection, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f, mapDrawer.getTextColorLabels(), mapDrawer.getFontLabels(), mapDrawer.getFillColorLabels(), mapDrawer.getFillCompositeLabels(), mapDrawer.getOutlineColorLabels(), mapDrawer.getOutlineCompositeLabels(), mapDrawer.getOutlineStrokeLabels());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null until a result exists, otherwise MeasureManager.INTERN_CRS.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Returns false; the result is built in the draw methods once four points resolve, not by a
     * stop action.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    /**
     * Returns true, so the tool is also offered on the 2D map, where drawOnMap2D both previews and
     * can build the result.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return true;
    }

    /**
     * Adds no extra 2D map actions.
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {

    }

    /**
     * 2D-map counterpart of drawMeasurement with the same result and preview logic. Geometry is
     * taken in the map definition's CRS and drawn through the affine transform, and there is no
     * two-viewer branch here.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, final PointMeasurement[] points, ViewDefinition map2DDefinition, AffineTransform affineTransform, OPoint3D mouseOrigin, GraphicAttributes mapDrawer) {
        SpatialLine spatialLine;
        SpatialObject line1;
        SpatialObject line2;

        // Result branch: the stored arms and vertex are converted from crs to the map CRS on each
        // paint.
        if (hasResults()) {
            OPoint3D coordinate = measureObject.transformToPoint(map2DDefinition.getCRS());
            line1 = this.line1.transformCRS(crs, map2DDefinition.getCRS());
            DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            line2 = this.line2.transformCRS(crs, map2DDefinition.getCRS());
            DrawGraphicsUtil.drawSpatialLineOnMap2D(line2, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            OPoint3D position1 = DrawUtil.getPosition(line1, false);
            OPoint3D position2 = DrawUtil.getPosition(line2, false);
            DrawGraphicsUtil.drawAngleWith3PlanePointsOnMap2D(coordinate, position1, position2, labels.get("angle"), affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f, mapDrawer.getTextColorLabels(), mapDrawer.getFontLabels(), mapDrawer.getFillColorLabels(), mapDrawer.getFillCompositeLabels(), mapDrawer.getOutlineColorLabels(), mapDrawer.getOutlineCompositeLabels(), mapDrawer.getOutlineStrokeLabels());
        } else {
            // The four-point computation here matches drawMeasurement, with the map CRS as the
            // source CRS. Whichever draw method first sees four resolved points fills the state,
            // and the other then finds hasResults true.
            if (points.length == 4) {
                String crsView = map2DDefinition.getCRS();
                ArrayList<OPoint3D> oPoint3Ds2 = DrawUtil.getWorldPositions(points, crsView);
                if (oPoint3Ds2.size() == 4) {
                    OPoint3D pos1 = oPoint3Ds2.get(0);
                    OPoint3D pos2 = oPoint3Ds2.get(1);
                    OPoint3D pos3 = oPoint3Ds2.get(2);
                    OPoint3D pos4 = oPoint3Ds2.get(3);
                    OPoint3D centerPoint = DrawUtil.getAnglePointWith4Points(pos1, pos2, pos3, pos4);
                    // A null vertex returns without drawing any preview for this paint.
                    if (centerPoint == null) {
                        return;
                    }
                    SpatialLine spatialLineI1 = DrawUtil.getExtentLine(centerPoint, pos2, 4.0);
                    SpatialLine spatialLineI2 = DrawUtil.getExtentLine(centerPoint, pos3, 4.0);

                    crs = MeasureManager.INTERN_CRS;
                    measureObject = MeasureObjectUtil.getMeasureObjectPointFrom3DPoint(centerPoint, crsView, crs);
                    this.line1 = spatialLineI1.transformCRS(crsView, crs);
                    this.line2 = spatialLineI2.transformCRS(crsView, crs);
                    angleValue = new Double(DrawUtil.getAngleWith3PlanePoints(centerPoint, pos2, pos3));
                    focusViews();
                    setLabels();
                    measureManager.refresh(true);
                    // Returning here skips the preview; if fewer than four positions resolved,
                    // control falls through to the preview below instead.
                    return;
                }
            }
            // These preview cases mirror the single-viewer preview in drawMeasurement.
            ArrayList<OPoint3D> oPoint3Ds = DrawUtil.getWorldPositions(points, map2DDefinition.getCRS());
            if (mouseOrigin != null && oPoint3Ds.size() == 1) {
                OPoint3D pos1 = oPoint3Ds.get(0);
                OPoint3D pos2 = mouseOrigin.copy(true);
                spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            } else if (mouseOrigin == null && oPoint3Ds.size() == 2) {
                OPoint3D pos1 = oPoint3Ds.get(0);
                OPoint3D pos2 = oPoint3Ds.get(1);
                spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            } else if (mouseOrigin != null && oPoint3Ds.size() == 2) {
                OPoint3D pos1 = oPoint3Ds.get(0);
                OPoint3D pos2 = oPoint3Ds.get(1);
                spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            } else if (mouseOrigin == null && oPoint3Ds.size() == 3) {
                OPoint3D pos1 = oPoint3Ds.get(0);
                OPoint3D pos2 = oPoint3Ds.get(1);
                spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
            } else if (mouseOrigin != null && oPoint3Ds.size() == 3) {
                OPoint3D pos1 = oPoint3Ds.get(0);
                OPoint3D pos2 = oPoint3Ds.get(1);
                OPoint3D pos3 = oPoint3Ds.get(2);
                spatialLine = DrawUtil.getGreenLine(pos1, pos2, 1000.0);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                OPoint3D centerPoint = DrawUtil.getAnglePointWith4Points(pos1, pos2, pos3, mouseOrigin);
                if (centerPoint != null) {
                    spatialLine = DrawUtil.getGreenLine(centerPoint, pos3, 1000.0);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f);
                    DrawGraphicsUtil.drawAngleWith3PlanePointsOnMap2D(centerPoint, pos2, pos3, null, affineTransform, g, mapDrawer.getPerpendicularColor(), 1.0f, 2f, mapDrawer.getTextColorLabels(), mapDrawer.getFontLabels(), mapDrawer.getFillColorLabels(), mapDrawer.getFillCompositeLabels(), mapDrawer.getOutlineColorLabels(), mapDrawer.getOutlineCompositeLabels(), mapDrawer.getOutlineStrokeLabels());
                }
            }
        }
    }

    /**
     * Returns null; this tool exposes its vertex through getSpatialObject and getSpatialObjects
     * instead.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * @param targetCRS the new CRS
     * @return return the measure object in the target CRS
     */
    @Override
    public MeasureObject getSpatialObject(String targetCRS) {
        // Only the vertex is returned, never the arm lines, and null comes back when no result
        // exists.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, targetCRS);
        }
        return null;
    }

    /**
     * Returns null for every entrance number and CRS.
     */
    @Override
    public MeasureObject getSpatialObject2(int entranceNb, String targetCRS) {
        return null;
    }

    /**
     * Returns the vertex as a list built by MeasureObjectUtil and ignores entranceNb; it returns
     * null, not an empty list, when no result exists.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int entranceNb, String targetCRS) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, targetCRS);
        }
        return null;
    }

    /**
     * Returns null; this tool reports no detected features.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Treats the two-viewer measurement as complete once four or more viewer measurements exist,
     * matching the four points needed for the two lines.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurementList) {
        if (viewerMeasurementList.size() >= 4) {
            return true;
        }
        return false;
    }

    /**
     * Handle replacement is declined, and replaceMeasureHandle below does nothing, so placed
     * points cannot be moved.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {

    }

    /**
     * Handle removal is declined, and removeMeasureHandle below does nothing.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent mapViewer, MouseEvent event) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent mapViewer, MouseEvent event) {
    }

    /**
     * Returns false for any point list, so a double-click never ends this measurement.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(final List<PointMeasurement> pointMeasurementList) {
        return false;
    }

    /**
     * Line segments are never reported under the mouse, so no point can be inserted on them.
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }

    /**
     * The saved-state accessors share the saved field; clearResults also resets it.
     */
    @Override
    public void setSaved() {
        this.saved = true;
    }

    @Override
    public void clearSaved() {
        this.saved = false;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Ignores externally supplied spatial objects; in this class the result is only built from
     * picked points in the draw methods.
     */
    @Override
    public void setNewSpatialObject(String newCRS, SpatialObject so) {
    }

    /**
     * Does nothing when measure options change; the stored angle and labels are kept until
     * setLabels or clearResults runs.
     */
    @Override
    public void changedMeasureOptions() {
    }

    /**
     * No display box is provided, and setDisplayBox below ignores its argument.
     */
    @Override
    public SpatialBox getDisplayBox(String displayCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {

    }

    /**
     * No point-cloud selection is created for this tool.
     */
    @Override
    public void createPointCloudSelection() {

    }

    /**
     * No display handles are provided, and getPixelPoints below likewise returns null.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String measureCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Answers attribute formulas from the stored result. POINT1 values describe the vertex in the
     * requested crs (the parameter shadows the field), ANGLE returns angleValue, linear-reference
     * and center-Z functions are delegated to the manager, and every other function gives null.
     * Without a result every function gives null, including the manager-backed ones.
     */
    @Override
    public Double getAttributeFormula(int function, String crs, MapViewer viewer) {
        if (!hasResults()) {
            return null;
        }
        if (function == MeasureAttributeFunction.POINT1_X) {
            return new Double(MeasureObjectUtil.getPointX(measureObject, crs));
        } else if (function == MeasureAttributeFunction.POINT1_Y) {
            return new Double(MeasureObjectUtil.getPointY(measureObject, crs));
        } else if (function == MeasureAttributeFunction.POINT1_Z) {
            return new Double(MeasureObjectUtil.getPointZ(measureObject, crs));
        } else if (function == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Ground height is derived by DrawUtil from the viewer and the vertex Z in the
            // requested CRS.
            return DrawUtil.getGroundHeight(viewer, MeasureObjectUtil.getPointZ(measureObject, crs));
        } else if (function == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (function == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (function == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (function == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (function == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if (function == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (function == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (function == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (function == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (function == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (function == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (function == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (function == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (function == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference and center-Z values come from the manager, not from this
            // measurement's geometry.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (function == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (function == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (function == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (function == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (function == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (function == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (function == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (function == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (function == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (function == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (function == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (function == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (function == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (function == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.ANGLE) {
            // Returns the raw angleValue, not the formatted label shown in the panel.
            return angleValue;
        }
        return null;
    }

    /**
     * Returns null for every attribute, with or without a result.
     */
    @Override
    public Integer getAttributeFormulaInt(int attribute) {
        if (!hasResults()) {
            return null;
        }
        if (attribute == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    /**
     * Returns null rather than a list of supported functions.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
