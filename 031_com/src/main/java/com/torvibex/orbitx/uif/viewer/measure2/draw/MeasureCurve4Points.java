/*
 * Measures a hanging cable from four clicks: a reference point, then either three points that fit
 * a catenary curve or, with the manager's straight-line option, two points joined by a straight
 * line. A vertical clearance line runs from the curve's minimum (or the straight line's midpoint)
 * to the reference point's height. Until a result exists, drawMeasurement draws previews of the
 * clicks. Once enough clicks have world positions, that same paint call computes the result,
 * stores it in MeasureManager.INTERN_CRS, focuses the views, fills the labels and refreshes. The
 * info panel, map drawing, handle dragging and formula attributes all read that stored state,
 * converting it into each caller's CRS. Dragging a handle takes two calls in order:
 * canReplaceMeasureHandle picks the handle, then replaceMeasureHandle rebuilds the geometry;
 * clearResults discards everything so collection starts over.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.tool.spatial.line.Catenary;
import com.torvibex.orbit.tool.spatial.line.CatenaryCurve;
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

public class MeasureCurve4Points extends MeasureControl {

    /**
     * Source of the straight-line option, the one-viewer or two-viewer mode, unit and ordinate
     * formatting, and the focus and refresh calls.
     */
    private MeasureManager manager;
    /**
     * Null until a result is computed, then MeasureManager.INTERN_CRS; hasResults tests only this
     * field, and firstPoint, measureObject and clearanceLine are all held in this CRS.
     */
    private String crs;
    /**
     * The first click, drawn as the reference-plane circle and used as a draggable handle; its Z
     * is passed to DrawUtil.getMinimumLine as the height of the clearance line.
     */
    private OPoint3D firstPoint;
    /**
     * The span geometry between the two end clicks, either the sampled catenary or the straight
     * line; distance over curve and span are computed from it.
     */
    private MeasureObject measureObject;
    /**
     * Built by DrawUtil.getMinimumLine and converted into crs. Position true is the handle at the
     * curve's lowest point; position false is the point reported as X, Y, Z and as the POINT1
     * attributes.
     */
    private SpatialLine clearanceLine;

    /**
     * Formatted values keyed "distanceXYZ", "span" and "clearance"; written only by setLabels and
     * read by getInfoProperties and drawMeasurement.
     */
    private HashMap<String, String> labels;

    /**
     * Set by setSaved; cleared by clearSaved, by clearResults and after every handle drag, so a
     * dragged measurement reads as unsaved again.
     */
    private boolean saved;

    /**
     * Shared between the two handle-drag calls: 0 is the span start, 1 the span end, 2 the
     * lowest-point handle, 3 the reference point and -1 no result. canReplaceMeasureHandle must
     * run before replaceMeasureHandle, which reads it.
     */
    private int handleIndex;

    /**
     * Only the manager is stored; every result field stays null, so hasResults is false until
     * drawMeasurement has collected enough clicks.
     */
    public MeasureCurve4Points(MeasureManager manager) {
        this.manager = manager;

        // Created here once so that setLabels and clearResults can clear it without a null check.
        labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.CATENARY;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 17;
    }

    /**
     * Reuses the same localized title as the static getTitle.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the title can be read without an instance; the text comes from
     * Settings.getLanguage, with the English fallback when no translation is found.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.curve_ref_plane_4clicks",
                "Catenary curve from horizontal reference plane with 4 clicks");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * The mode argument is ignored and every result field is dropped. Nulling crs is what turns
     * hasResults false, so the next drawMeasurement goes back to collecting and previewing clicks.
     */
    @Override
    public void clearResults(int mode) {
        crs = null;
        firstPoint = null;
        measureObject = null;
        clearanceLine = null;

        labels.clear();

        saved = false;
    }

    /**
     * Builds the rows in a fixed order: distance over curve, clearance, span, X, Y, Z, the
     * manager's linear-reference and center-Z-range rows, then error. Both branches keep that
     * order so each row stays in the same place whether it is a placeholder or a value.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean is2D) {
        // With no result, each row is an empty placeholder carrying only its localized label.
        if (!hasResults()) {
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve",
                    "Dist. over Curve")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance",
                    "Clearance")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.span",
                    "Span")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x",
                    "X")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y",
                    "Y")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z",
                    "Z")));
            // The manager appends its own rows here; the flag is true for placeholders and false
            // in the filled branch below.
            manager.addLinearReferenceInfoProperty(list, true);
            manager.addCenterZRangeInfoProperty(list, true);
            // The error row appears only in 3D; in 2D a default entry takes its place so the row
            // count does not change.
            if (!is2D) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
                        "Error")));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default entries up to MeasureManager.MAX_LABELS_RESULT, e.g. 9 rows
            // against a maximum of 12 gets 3 more; a list already at or above the maximum is left
            // as it is.
            int size = list.size();
            for (int i = size; i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }

        // X and Y are shown in the horizontal CRS and Z in the vertical CRS, so the same point is
        // converted twice from the stored crs.
        String horizontalCRS = DrawUtil.getHorizontalCRS(manager);
        String verticalCRS = DrawUtil.getVerticalCRS(manager);

        // These strings were formatted in setLabels, so they follow the display unit that was
        // active when setLabels last ran.
        String distanceValue = labels.get("distanceXYZ");
        String spanValue = labels.get("span");
        String clearanceValue = labels.get("clearance");

        // The reported point is the false end of the clearance line, not one of the clicks.
        OPoint3D point = DrawUtil.getPosition(clearanceLine, false);
        OPoint3D horizontalPoint = CRSTransform.transformPoint(point, crs, horizontalCRS);
        OPoint3D verticalPoint = CRSTransform.transformPoint(point, crs, verticalCRS);

        // Z goes through manager.getZValue before display and is formatted with a fixed 3
        // decimals, while X and Y take the decimal count that UnitManager gives for the horizontal
        // CRS.
        double z = manager.getZValue(verticalPoint.getZ());

        ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
        // The three length rows carry the display unit's suffix; the coordinate rows below carry
        // none.
        list.add(new InfoProperty("distanceXYZ",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve",
                        "Dist. over Curve"),
                distanceValue, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        list.add(new InfoProperty("clearance",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance",
                        "Clearance"),
                clearanceValue, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        list.add(new InfoProperty("span",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.span",
                        "Span"),
                spanValue, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        list.add(new InfoProperty("x",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"),
                manager.formatOrdinate(horizontalPoint.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        list.add(new InfoProperty("y",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"),
                manager.formatOrdinate(horizontalPoint.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        list.add(new InfoProperty("z",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"),
                manager.formatOrdinate(z, 3), ""));
        manager.addLinearReferenceInfoProperty(list, false);
        manager.addCenterZRangeInfoProperty(list, false);
        // The error value passed in is printed with 3 decimals only in 3D.
        if (!is2D) {
            list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(error, 3), ""));
        } else {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        int size = list.size();
        for (int i = size; i < MeasureManager.MAX_LABELS_RESULT; i++) {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        return list;
    }

    /**
     * Recomputes all three labels from the stored geometry, each formatted by getUnitValue1 with 3
     * decimals. It must run only after crs, measureObject and clearanceLine are all set, which is
     * why drawMeasurement and replaceMeasureHandle call it last.
     */
    @Override
    public void setLabels() {
        labels.clear();

        // Distance over curve is measured along the stored line, so for a catenary it is longer
        // than the span.
        double d = MeasureObjectUtil.calculateDistanceOfCurve(measureObject);
        String distanceValue = manager.getUnitValue1(d, 3, false);
        labels.put("distanceXYZ", distanceValue);

        double span = MeasureObjectUtil.calculateSpan(measureObject);
        String spanValue = manager.getUnitValue1(span, 3, false);
        labels.put("span", spanValue);

        // Clearance is worked out from the clearance line in crs, not from the span line.
        double clearance = DrawUtil.calculateClearance(crs, clearanceLine);
        String clearanceValue = manager.getUnitValue1(clearance, 3, false);
        labels.put("clearance", clearanceValue);

        // drawing area
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Focuses every view on the coordinate measureObject gives for this purpose; it runs only when
     * a result is first computed, not after a handle drag.
     */
    private void focusViews() {
        manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));
    }

    /**
     * The result exists exactly when crs is non-null; all the getters below use this as their
     * guard.
     */
    @Override
    public boolean hasResults() {
        return crs != null;
    }

    /**
     * Called on every paint. With a result it draws the stored geometry converted into viewCRS.
     * Without one, it first checks whether enough clicks are present: three in straight-line mode,
     * four in curve mode. If so, it computes and stores the result and returns; otherwise it draws
     * the preview for the clicks collected so far.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer,
            PointMeasurement[] points, ViewerMeasurement[] viewerPoints,
            ViewProjection view, String viewCRS, OPoint3D currentMouseLocation,
            Point currentMousePixel, Rectangle clipBounds,
            GraphicAttributes graphicAttributes,
            boolean mouseOutOfMap,
            boolean isMapMeasurement,
            boolean isSelectMeasurement) {
        if (hasResults()) {
            // The stored geometry stays in crs and is converted into this view's CRS on each
            // paint, so the same result draws correctly in viewers with different CRSs.
            OPoint3D p = CRSTransform.transformPoint(firstPoint, crs, viewCRS);
            // The reference point is drawn as a help-coloured circle with the reference-plane
            // image, the same style as in the preview.
            DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p, 0.8,
                    graphicAttributes.getHelpColor(),
                    0.5f,
                    graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                    true,
                    graphicAttributes.getImageReferencePlane());

            SpatialObject so = measureObject.transformTo(viewCRS).getObject();
            DrawGraphicsUtil.drawSpatialLine(so, view, g2d, graphicAttributes.getLineColor(),
                    graphicAttributes.getLineComposite(),
                    graphicAttributes.getLineStroke());

            // The clearance line and its label are drawn only when one exists; the span line above
            // is drawn regardless.
            if (clearanceLine != null) {
                SpatialObject so2 = clearanceLine.transformCRS(crs, viewCRS);
                DrawGraphicsUtil
                        .drawSpatialLine(so2, view, g2d, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke());

                // Matches canReplaceMeasureHandle, which offers handle 2 only in curve mode; in
                // straight-line mode the clearance line hangs from the midpoint, which cannot be
                // dragged.
                if (!manager.getCatenaryStraightLine()) {
                    // handle at the lowest point, only for a curved catenary
                    OPoint3D point = DrawUtil.getPosition(clearanceLine, true);
                    OPoint3D retainPoint = CRSTransform.transformPoint(point, crs, viewCRS);
                    DrawGraphicsUtil.drawHandleImageWithWorldPosition(retainPoint, view, g2d, clipBounds,
                            graphicAttributes.getHandler(),
                            graphicAttributes.getHandlerComposite());
                }
                // The clearance label is placed along the clearance line, while the distance label
                // further down is placed along the span line.
                if (graphicAttributes.showLabels()) {
                    String label3 = DrawUtil.getLabel(manager, labels, "clearance", 1);
                    DrawGraphicsUtil.drawLineLabel(manager, so2, view, g2d, label3,
                            graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
                            graphicAttributes.getFillColorLabels(),
                            graphicAttributes.getFillCompositeLabels(),
                            graphicAttributes.getOutlineColorLabels(),
                            graphicAttributes.getOutlineCompositeLabels(),
                            graphicAttributes.getOutlineStrokeLabels());
                }
            }
            // The end handles are drawn after the clearance line so they sit on top of it.
            DrawGraphicsUtil.drawSpatialPointsFirstAndLast(so, view, g2d,
                    graphicAttributes.getHandler(),
                    graphicAttributes.getHandlerComposite());

            if (graphicAttributes.showLabels()) {
                String label3 = DrawUtil.getLabel(manager, labels, "distanceXYZ", 1);
                DrawGraphicsUtil.drawLineLabel(manager, so, view, g2d, label3,
                        graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
                        graphicAttributes.getFillColorLabels(),
                        graphicAttributes.getFillCompositeLabels(),
                        graphicAttributes.getOutlineColorLabels(),
                        graphicAttributes.getOutlineCompositeLabels(),
                        graphicAttributes.getOutlineStrokeLabels());
            }
        } else {
            // No result yet: the straight-line option decides how many clicks are needed, three
            // here and four in the else branch.
            if (manager.getCatenaryStraightLine()) {
                // The clicks count only once every one has a world position; getWorldPositions can
                // return fewer positions than points, and then the code falls through to the
                // preview below.
                if (points.length == 3) {
                    ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, viewCRS);
                    if (positions.size() == 3) {
                        OPoint3D p1 = positions.get(0);
                        OPoint3D p2 = positions.get(1);
                        OPoint3D p3 = positions.get(2);

                        // The result is committed in a fixed order: crs first, then the reference
                        // point and the line converted from viewCRS into crs. The clearance line
                        // hangs from the midpoint of the second and third clicks down to the first
                        // click's Z.
                        crs = MeasureManager.INTERN_CRS;
                        firstPoint = CRSTransform.transformPoint(p1, viewCRS, crs);

                        SpatialLine line2 = DrawUtil.createSpatialLineFromPointPair(p2, p3);
                        measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line2, viewCRS, crs);

                        OPoint3D center2 = DrawUtil.getCenterPointOfLine(line2);
                        SpatialLine minimumLine2 = DrawUtil.getMinimumLine(center2, p1.getZ());

                        clearanceLine = minimumLine2.transformCRS(viewCRS, crs);

                        // focusViews, setLabels and refresh run only after every field is set,
                        // since setLabels reads all of them; the return skips the preview drawing.
                        focusViews();
                        setLabels();
                        manager.refresh(true);
                        return;
                    }
                }
                // Two-viewer preview: clicks are drawn from their per-viewer pixel data, because a
                // click may not have a world position yet.
                if (!manager.isMeasureIn1Viewer()) {
                    ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, viewCRS);
                    // The reference circle is drawn only while the first click is the only one
                    // with a world position.
                    if (positions.size() == 1) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());
                    }
                    // The first viewer point gets the reference-plane image. The second gets a
                    // rubber line to the mouse only when exactly two viewer points exist and the
                    // mouse pixel is known. Every other point gets a plain handle.
                    for (int i = 0; i < viewerPoints.length; i++) {
                        ViewerMeasurement m = viewerPoints[i];
                        if (i == 0) {
                            DrawGraphicsUtil
                                    .drawHandleImageWhenMeasureIn2Viewers(m, view, g2d, clipBounds,
                                            graphicAttributes.getImageReferencePlane(),
                                            graphicAttributes.getHandlerComposite());
                        } else if (currentMousePixel != null && i == 1 && viewerPoints.length == 2) {
                            // when measure in 2 viewers
                            DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(m, view, g2d,
                                    currentMousePixel, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke());
                            DrawGraphicsUtil
                                    .drawHandleImageWhenMeasureIn2Viewers(m, view, g2d, clipBounds,
                                            graphicAttributes.getHandler(),
                                            graphicAttributes.getHandlerComposite());
                        } else {
                            DrawGraphicsUtil
                                    .drawHandleImageWhenMeasureIn2Viewers(m, view, g2d, clipBounds,
                                            graphicAttributes.getHandler(),
                                            graphicAttributes.getHandlerComposite());
                        }
                    }
                } else {
                    // One-viewer preview: with one position only the reference circle is drawn;
                    // with two positions the circle is drawn plus a rubber line from the second
                    // click to the mouse.
                    ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, viewCRS);
                    if (positions.size() == 1) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());
                    } else if (positions.size() == 2) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());
                        // The list DrawUtil.retainOnePoint gives for index 1 is what the rubber
                        // line and handles are drawn from, while the first click appears only as
                        // the circle above.
                        ArrayList<OPoint3D> retainPositions = DrawUtil.retainOnePoint(positions, 1);
                        if (currentMouseLocation != null) {
                            DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(retainPositions, view, g2d,
                                    currentMouseLocation, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke(),
                                    false);
                        }
                        DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(retainPositions, view, g2d, clipBounds,
                                graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
                    }
                }
            } else {
                // Curve mode needs four clicks: the first is the reference, and the other three
                // are passed in click order to Catenary.getCatenary3P.
                if (points.length == 4) {
                    ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, viewCRS);
                    if (positions.size() == 4) {
                        OPoint3D p1 = positions.get(0);
                        OPoint3D p2 = positions.get(1);
                        OPoint3D p3 = positions.get(2);
                        OPoint3D p4 = positions.get(3);
                        // getCatenary3P can return null; the else branch then falls back to a
                        // straight line between the second and third clicks, ignoring the fourth,
                        // so four clicks always yield a result.
                        CatenaryCurve curve = Catenary.getCatenary3P(p2, p3, p4);
                        if (curve != null) {
                            crs = MeasureManager.INTERN_CRS;
                            firstPoint = CRSTransform.transformPoint(p1, viewCRS, crs);
                            SpatialLine line = DrawUtil.createSpatialLine(curve);
                            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line, viewCRS, crs);

                            // In curve mode the clearance line hangs from the curve's minimum
                            // point rather than from the midpoint of the span.
                            OPoint3D center = curve.getMinimumPoint();
                            SpatialLine minimumLine = DrawUtil.getMinimumLine(center, p1.getZ());

                            clearanceLine = minimumLine.transformCRS(viewCRS, crs);
                        } else {
                            crs = MeasureManager.INTERN_CRS;
                            firstPoint = CRSTransform.transformPoint(p1, viewCRS, crs);

                            SpatialLine line2 = DrawUtil.createSpatialLineFromPointPair(p2, p3);
                            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line2, viewCRS, crs);

                            OPoint3D center2 = DrawUtil.getCenterPointOfLine(line2);
                            SpatialLine minimumLine2 = DrawUtil.getMinimumLine(center2, p1.getZ());

                            clearanceLine = minimumLine2.transformCRS(viewCRS, crs);
                        }

                        focusViews();
                        setLabels();
                        manager.refresh(true);
                        return;
                    }
                    // Two-viewer case where the fourth click has only a pixel: the curve is fitted
                    // through the second and third clicks and the ray cast from the fourth viewer
                    // point's pixel.
                    if (!manager.isMeasureIn1Viewer() && positions.size() == 3 && viewerPoints.length == 4) {
                        OPoint3D p1 = positions.get(0);
                        OPoint3D p2 = positions.get(1);
                        OPoint3D p3 = positions.get(2);
                        ViewerMeasurement point4 = viewerPoints[3];
                        CatenaryCurve catenaryCurve = Catenary.getCatenary3PAndRay(p2, p3,
                                DrawUtil.getLineRayFromPixel(view, point4.getPixel()));
                        // Unlike the four-position case there is no straight-line fallback here; a
                        // null curve leaves no result and drawing falls through to the preview.
                        if (catenaryCurve != null) {
                            crs = MeasureManager.INTERN_CRS;
                            firstPoint = CRSTransform.transformPoint(p1, viewCRS, crs);
                            SpatialLine line = DrawUtil.createSpatialLine(catenaryCurve);
                            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line, viewCRS, crs);

                            OPoint3D center = catenaryCurve.getMinimumPoint();
                            SpatialLine minimumLine = DrawUtil.getMinimumLine(center, p1.getZ());

                            clearanceLine = minimumLine.transformCRS(viewCRS, crs);

                            focusViews();
                            setLabels();
                            manager.refresh(true);
                            return;
                        }
                    }
                }

                // Curve-mode two-viewer preview, the same as the straight-line one except for the
                // extra segment below.
                if (!manager.isMeasureIn1Viewer()) {
                    ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, viewCRS);
                    if (positions.size() == 1) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());
                    }
                    for (int i = 0; i < viewerPoints.length; i++) {
                        ViewerMeasurement m = viewerPoints[i];
                        if (i == 0) {
                            DrawGraphicsUtil
                                    .drawHandleImageWhenMeasureIn2Viewers(m, view, g2d, clipBounds,
                                            graphicAttributes.getImageReferencePlane(),
                                            graphicAttributes.getHandlerComposite());
                        } else if (currentMousePixel != null && i == 1 && viewerPoints.length == 2) {
                            // when measure in 2 viewers
                            DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(m, view, g2d,
                                    currentMousePixel, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke());
                            DrawGraphicsUtil
                                    .drawHandleImageWhenMeasureIn2Viewers(m, view, g2d, clipBounds,
                                            graphicAttributes.getHandler(),
                                            graphicAttributes.getHandlerComposite());
                        } else {
                            // Once at least three viewer points exist, a line joins the second and
                            // third points; i + 1 is in range because the length is at least 3.
                            if (i == 1 && viewerPoints.length >= 3) {
                                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(m,
                                        viewerPoints[i + 1], view, g2d,
                                        graphicAttributes.getLineColor(),
                                        graphicAttributes.getLineComposite(),
                                        graphicAttributes.getLineStroke());
                            }
                            DrawGraphicsUtil
                                    .drawHandleImageWhenMeasureIn2Viewers(m, view, g2d, clipBounds,
                                            graphicAttributes.getHandler(),
                                            graphicAttributes.getHandlerComposite());
                        }
                    }
                } else {
                    // Curve-mode one-viewer preview for one, two or three clicks with world
                    // positions; four positions were handled above.
                    ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, viewCRS);
                    if (positions.size() == 1) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());
                    } else if (positions.size() == 2) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());
                        ArrayList<OPoint3D> retainPositions = DrawUtil.retainOnePoint(positions, 1);
                        if (currentMouseLocation != null) {
                            DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(retainPositions, view, g2d,
                                    currentMouseLocation, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke(),
                                    false);
                        }
                        DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(retainPositions, view, g2d, clipBounds,
                                graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
                    } else if (positions.size() == 3) {
                        OPoint3D p1 = positions.get(0);
                        DrawGraphicsUtil.drawCircle3D(g2d, manager, view, p1, 0.8,
                                graphicAttributes.getHelpColor(),
                                0.5f,
                                graphicAttributes.getHelpColor(), 1.0f, 2.0f,
                                true,
                                graphicAttributes.getImageReferencePlane());

                        // The mouse is projected to a pixel, and the preview curve is drawn only
                        // if that pixel is visible in the view.
                        if (currentMouseLocation != null) {
                            OPoint3D retainPos = OPoint3D.create();
                            boolean visible = view.worldToPixel(currentMouseLocation, retainPos);
                            if (visible) {
                                // The local names are shifted by one: p2 here is the first click,
                                // the reference point, so its Z sets the clearance height, and p3
                                // and p4 are the two span clicks.
                                OPoint3D p2 = positions.get(0);
                                OPoint3D p3 = positions.get(1);
                                OPoint3D p4 = positions.get(2);
                                CatenaryCurve curve2 = Catenary.getCatenary3PAndRay(p3, p4,
                                        DrawUtil.getLineRayFromPixel(view, retainPos));
                                // A fitted curve is drawn with its clearance line and a handle at
                                // the clearance line's true end, just as in the committed result.
                                if (curve2 != null) {
                                    OPoint3D center2 = curve2.getMinimumPoint();
                                    SpatialLine minimumLine2 = DrawUtil.getMinimumLine(center2, p2.getZ());
                                    DrawGraphicsUtil.drawSpatialLine(minimumLine2, view, g2d,
                                            graphicAttributes.getLineColor(),
                                            graphicAttributes.getLineComposite(),
                                            graphicAttributes.getLineStroke());

                                    SpatialLine line2 = DrawUtil.createSpatialLine(curve2);
                                    DrawGraphicsUtil.drawSpatialLine(line2, view, g2d,
                                            graphicAttributes.getLineColor(),
                                            graphicAttributes.getLineComposite(),
                                            graphicAttributes.getLineStroke());
                                    // handle point
                                    OPoint3D point = DrawUtil.getPosition(minimumLine2, true);
                                    DrawGraphicsUtil.drawSpatialCoordinate(point.getCoordinate(), view, g2d,
                                            graphicAttributes.getHandler(),
                                            graphicAttributes.getHandlerComposite());
                                } else {
                                    // line without curve
                                    ArrayList<OPoint3D> pts = DrawUtil.removeOnePoint(positions, 0);
                                    SpatialLine line3 = DrawUtil.createSpatialLineFromPoints(pts);
                                    OPoint3D center2 = DrawUtil.getCenterPointOfLine(line3);
                                    SpatialLine minimumLine2 = DrawUtil.getMinimumLine(center2, p2.getZ());
                                    DrawGraphicsUtil.drawSpatialLine(minimumLine2, view, g2d,
                                            graphicAttributes.getLineColor(),
                                            graphicAttributes.getLineComposite(),
                                            graphicAttributes.getLineStroke());
                                    // without current mouse position
                                    DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(pts, view, g2d,
                                            null, graphicAttributes.getLineColor(),
                                            graphicAttributes.getLineComposite(),
                                            graphicAttributes.getLineStroke(),
                                            false);
                                    // handle point
                                    OPoint3D point = DrawUtil.getPosition(minimumLine2, true);
                                    DrawGraphicsUtil.drawSpatialCoordinate(point.getCoordinate(), view, g2d,
                                            graphicAttributes.getHandler(),
                                            graphicAttributes.getHandlerComposite());
                                }
                            }
                        } else {
                            // Without a mouse location only the straight segment between the span
                            // clicks is drawn, with no curve attempted.
                            ArrayList<OPoint3D> pts = DrawUtil.removeOnePoint(positions, 0);
                            DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(pts, view, g2d,
                                    null, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke(),
                                    false);
                        }

                        // In every three-position case the handles are drawn for the points
                        // DrawUtil.removeOnePoint leaves after index 0, so the reference click
                        // shows only as its circle.
                        ArrayList<OPoint3D> retainPositions = DrawUtil.removeOnePoint(positions, 0);
                        DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(retainPositions, view, g2d, clipBounds,
                                graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
                    }
                }
            }
        }
    }

    /* ---- MEASUREMENT ---- */

    @Override
    public String getCRS() {
        // Null until a result exists, then MeasureManager.INTERN_CRS.
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2DActions) {
        // nothing here
    }

    /**
     * Map drawing of the same state: the reference circle's radius comes from
     * DrawUtil.getRadiusCircle for the view CRS. With a result it draws the span line, its end
     * handles and, in curve mode, the lowest-point handle; the clearance line itself is not drawn
     * here. This method never computes a result: without one it only previews up to three
     * positions.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] points,
            ViewDefinition view, AffineTransform transform,
            OPoint3D currentMouseLocation,
            GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            OPoint3D p = CRSTransform.transformPoint(firstPoint, crs, view.getCRS());
            double radius = DrawUtil.getRadiusCircle(view.getCRS(), p);
            DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2d, transform, p,
                    radius, graphicAttributes.getHelpColor(),
                    0.5f,
                    graphicAttributes.getHelpColor(), 1.0f, 2.0f);

            SpatialObject measureLineView = measureObject.transformTo(view.getCRS()).getObject();
            DrawGraphicsUtil
                    .drawSpatialLineOnMap2D(measureLineView, transform, g2d,
                            graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getLineStroke());

            DrawGraphicsUtil
                    .drawSpatialPointsFirstAndLastOnMap2D(measureLineView, transform, g2d,
                            graphicAttributes.getHandler(),
                            graphicAttributes.getHandlerComposite());

            // The clearanceLine null check guards the handle; it is drawn only in curve mode,
            // matching drawMeasurement.
            if (!manager.getCatenaryStraightLine() && clearanceLine != null) {
                // handle at the lowest point, only for a curved catenary
                OPoint3D point = DrawUtil.getPosition(clearanceLine, true);
                OPoint3D retainPoint = CRSTransform.transformPoint(point, crs, view.getCRS());
                DrawGraphicsUtil
                        .drawImageOnMap2D(g2d, transform, retainPoint, graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
            }
        } else {
            ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points, view.getCRS());
            if (positions.size() == 1) {
                OPoint3D p = positions.get(0);
                double radius = DrawUtil.getRadiusCircle(view.getCRS(), p);
                DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2d, transform, p,
                        radius, graphicAttributes.getHelpColor(),
                        0.5f,
                        graphicAttributes.getHelpColor(), 1.0f, 2.0f);
            } else if (positions.size() == 2) {
                OPoint3D p = positions.get(0);
                double radius = DrawUtil.getRadiusCircle(view.getCRS(), p);
                DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2d, transform, p,
                        radius, graphicAttributes.getHelpColor(),
                        0.5f,
                        graphicAttributes.getHelpColor(), 1.0f, 2.0f);
                // With two positions the points after index 0 are drawn with a rubber line to the
                // current mouse location.
                ArrayList<OPoint3D> retainPositions = DrawUtil.removeOnePoint(positions, 0);
                DrawGraphicsUtil
                        .drawSpatialObjectPointsOnMap2D(retainPositions, transform, g2d,
                                graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke(),
                                graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite(),
                                currentMouseLocation,
                                false);
            } else if (positions.size() == 3) {
                OPoint3D p = positions.get(0);
                double radius = DrawUtil.getRadiusCircle(view.getCRS(), p);
                DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2d, transform, p,
                        radius, graphicAttributes.getHelpColor(),
                        0.5f,
                        graphicAttributes.getHelpColor(), 1.0f, 2.0f);

                // With three positions null is passed instead of the mouse location, so only the
                // placed points are joined and no rubber line is drawn.
                ArrayList<OPoint3D> retainPositions = DrawUtil.removeOnePoint(positions, 0);
                DrawGraphicsUtil
                        .drawSpatialObjectPointsOnMap2D(retainPositions, transform, g2d,
                                graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke(),
                                graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite(),
                                null,
                                false);
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * Returns the span line converted into the requested CRS via MeasureObjectUtil; the clearance
     * line is not included. Without a result this returns null.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int mode, String crs) {
        return null;
    }

    /**
     * The mode is ignored; the span line is returned as a list in the requested CRS, or null
     * without a result.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int mode, String crs) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Tells the manager whether enough clicks exist in two-viewer mode: at least 3 in
     * straight-line mode and at least 4 in curve mode, so 3 clicks in curve mode gives false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> points) {
        if (manager.getCatenaryStraightLine()) {
            if (points.size() >= 3) {
                return true;
            }
        } else {
            if (points.size() >= 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hit-tests the handles in a fixed order: span start 0, span end 1, lowest point 2 (curve mode
     * only), reference point 3. The first hit wins and is left in handleIndex for
     * replaceMeasureHandle. It is reset to -1 first, so without a result the drag does nothing.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent panel,
            ViewerMeasurement[] viewerPoints, MouseEvent event) {
        handleIndex = -1;
        if (!hasResults()) {
            return false;
        }
        String viewCRS = panel.getMapViewer().getViewCRS();

        SpatialObject measureLine = measureObject.transformTo(viewCRS).getObject();
        // The span line is converted into the viewer's CRS so each handle is tested where it is
        // drawn; true gives the start of the line and false the end.
        OPoint3D p = DrawUtil.getPosition(measureLine, true);
        handleIndex = DrawUtil.hasMeasureHandlePoint(p, panel, event, 0);
        // A hit is recognised when hasMeasureHandlePoint returns the index it was given; on a
        // miss, handleIndex keeps whatever that call returned until the next test overwrites it.
        if (handleIndex == 0) {
            return true;
        }

        OPoint3D p2 = DrawUtil.getPosition(measureLine, false);
        handleIndex = DrawUtil.hasMeasureHandlePoint(p2, panel, event, 1);
        if (handleIndex == 1) {
            return true;
        }

        // In straight-line mode handle 2 is never offered, so replaceMeasureHandle never sees it
        // there.
        if (!manager.getCatenaryStraightLine()) {
            // handle at the lowest point, only for a curved catenary
            SpatialObject measureLine2 = clearanceLine.transformCRS(crs, viewCRS);
            OPoint3D p3 = DrawUtil.getPosition(measureLine2, true);
            handleIndex = DrawUtil.hasMeasureHandlePoint(p3, panel, event, 2);
            if (handleIndex == 2) {
                return true;
            }
        }

        // The reference point is tested last, so where it overlaps another handle, the span or
        // low-point handle is picked.
        OPoint3D retainP1 = CRSTransform.transformPoint(firstPoint, crs, viewCRS);
        handleIndex = DrawUtil.hasMeasureHandlePoint(retainP1, panel, event, 3);
        if (handleIndex == 3) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds the measurement after a drag using handleIndex from canReplaceMeasureHandle. Every
     * stored point is brought into the viewer's CRS, the picked one is replaced by the cursor
     * position, the geometry is rebuilt as in drawMeasurement, and the result is stored back in
     * crs.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent panel,
            ViewerMeasurement[] viewerPoints, MouseEvent event) {
        if (!hasResults()) {
            return;
        }
        // A cursor with no 3D position leaves the measurement unchanged.
        OPoint3D currentPoint = DrawUtil.getCurrentCursorPosition(panel, event.getX(), event.getY());
        if (currentPoint == null) {
            return;
        }
        String viewCRS = panel.getMapViewer().getViewCRS();
        OPoint3D retainP1 = CRSTransform.transformPoint(firstPoint, crs, viewCRS);

        SpatialLine lineSpatialView = (SpatialLine) measureObject.transformTo(viewCRS).getObject();

        // Converted in both modes, but only curve mode reads it, to take the lowest-point handle.
        SpatialLine clearanceLineView = clearanceLine.transformCRS(crs, viewCRS);

        SpatialLine line3;
        SpatialLine clearanceLine3;
        OPoint3D retainPoint1;

        // Straight-line mode: new endpoints give a new line, and the clearance line hangs from its
        // midpoint down to the reference point's Z, which may itself be the dragged handle 3.
        if (manager.getCatenaryStraightLine()) {
            OPoint3D point1 = DrawUtil.getPosition(lineSpatialView, true);
            if (handleIndex == 0) {
                point1 = currentPoint.copy(true);
            }
            OPoint3D point2 = DrawUtil.getPosition(lineSpatialView, false);
            if (handleIndex == 1) {
                point2 = currentPoint.copy(true);
            }
            OPoint3D p3 = retainP1.copy(true);
            if (handleIndex == 3) {
                p3 = currentPoint.copy(true);
            }
            retainPoint1 = p3;

            SpatialLine lineSpatialView2 = DrawUtil.createSpatialLineFromPointPair(point1, point2);
            line3 = lineSpatialView2;

            OPoint3D center2 = DrawUtil.getCenterPointOfLine(lineSpatialView2);
            clearanceLine3 = DrawUtil.getMinimumLine(center2, retainPoint1.getZ());
        } else {
            // Curve mode: the lowest-point handle is the third point of the refit. Dragging it to
            // a new position fits a curve through both ends and that point, and dragging handle 1
            // refits through the start, the cursor and the old low point.
            OPoint3D point1 = DrawUtil.getPosition(lineSpatialView, true);
            if (handleIndex == 0) {
                point1 = currentPoint.copy(true);
            }
            OPoint3D point2 = DrawUtil.getPosition(lineSpatialView, false);
            if (handleIndex == 1) {
                point2 = currentPoint.copy(true);
            }
            OPoint3D clearanceLinePoint2 = DrawUtil.getPosition(clearanceLineView, true);
            if (handleIndex == 2) {
                clearanceLinePoint2 = currentPoint.copy(true);
            }
            OPoint3D p3 = retainP1.copy(true);
            if (handleIndex == 3) {
                p3 = currentPoint.copy(true);
            }

            // Same fallback as on creation: if no curve fits, a straight line between the
            // endpoints with the clearance line at its midpoint.
            CatenaryCurve curve = Catenary.getCatenary3P(point1, point2, clearanceLinePoint2);
            if (curve != null) {
                retainPoint1 = p3;
                SpatialLine lineSpatialView2 = DrawUtil.createSpatialLine(curve);
                line3 = lineSpatialView2;
                clearanceLine3 = DrawUtil.getMinimumLine(curve.getMinimumPoint(), p3.getZ());
            } else {
                retainPoint1 = p3;
                SpatialLine lineSpatialView2 = DrawUtil.createSpatialLineFromPointPair(point1, point2);
                line3 = lineSpatialView2;
                OPoint3D center2 = DrawUtil.getCenterPointOfLine(lineSpatialView2);
                clearanceLine3 = DrawUtil.getMinimumLine(center2, p3.getZ());
            }
        }

        // The new geometry goes back from viewCRS into crs. saved is then cleared and setLabels
        // recomputes the values; unlike creation, the views are neither refocused nor refreshed
        // here.
        firstPoint = CRSTransform.transformPoint(retainPoint1, viewCRS, crs);
        measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line3, viewCRS, crs);
        clearanceLine = clearanceLine3.transformCRS(viewCRS, crs);

        saved = false;

        setLabels();
    }

    /**
     * Handles cannot be removed; the measurement always keeps its fixed set of points.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent panel, MouseEvent event) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent panel, MouseEvent event) {
    }

    /**
     * A double-click never ends this measurement; it completes only when the required number of
     * clicks is present.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent,
            ViewerMeasurement[] viewerPoints, MouseEvent event) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer panel,
            ViewerMeasurement[] viewerPoints, MouseEvent event) {
        return false;
    }

    /**
     * Marks the current result as saved; only a handle drag, clearSaved or clearResults clears it
     * again.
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
    public void setNewSpatialObject(String viewCRS, SpatialObject so) {
        // not implemented here
    }

    @Override
    public void changedMeasureOptions() {
        // not implemented here
    }

    /**
     * No display box is kept, so this returns null and setDisplayBox below stores nothing.
     */
    @Override
    public SpatialBox getDisplayBox(String viewCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
        // not implemented here
    }

    @Override
    public void createPointCloudSelection() {
        // not implemented here
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String viewCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /*---- FORMULA ----*/

    @Override
    public Double getAttributeFormula(int type, String viewCRS, MapViewer panel) {
        // Without a result every attribute is null. Otherwise POINT1 X, Y and Z come from the
        // clearance line's reported point, distance over curve, clearance and span are recomputed
        // from the stored geometry, and the linear-reference and center-Z types are delegated to
        // the manager. Every other type returns null.
        if (!hasResults()) {
            return null;
        }

        // POINT1 is the same clearance-line point that the X, Y, Z info rows show, converted into
        // viewCRS by DisplayCRSUtil.
        if (type == MeasureAttributeFunction.POINT1_X) {
            OPoint3D p = DrawUtil.getPosition(clearanceLine, false);
            return DisplayCRSUtil.getPointX(crs, p, viewCRS);
        }
        if (type == MeasureAttributeFunction.POINT1_Y) {
            OPoint3D p = DrawUtil.getPosition(clearanceLine, false);
            return DisplayCRSUtil.getPointY(crs, p, viewCRS);
        }
        if (type == MeasureAttributeFunction.POINT1_Z) {
            OPoint3D p = DrawUtil.getPosition(clearanceLine, false);
            return DisplayCRSUtil.getPointZ(crs, p, viewCRS);
        }
        if (type == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT2_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT2_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT2_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        }
        if (type == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        }
        if (type == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        }
        if (type == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        }
        if (type == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        }
        if (type == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        }
        if (type == MeasureAttributeFunction.AREA_XY) {
            return null;
        }
        if (type == MeasureAttributeFunction.SLOPE) {
            return null;
        }
        if (type == MeasureAttributeFunction.SLANT) {
            return null;
        }
        // These three use the same calculations as setLabels but return the raw double rather than
        // the formatted, unit-converted string.
        if (type == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return MeasureObjectUtil.calculateDistanceOfCurve(measureObject);
        }
        if (type == MeasureAttributeFunction.CLEARANCE) {
            return DrawUtil.calculateClearance(crs, clearanceLine);
        }
        if (type == MeasureAttributeFunction.SPAN) {
            return MeasureObjectUtil.calculateSpan(measureObject);
        }
        // Linear-reference values belong to the manager, not to this measurement's geometry.
        if (type == MeasureAttributeFunction.LREF_LENGTH) {
            return manager.getLinearReferenceAttributeFormulaLength();
        }
        if (type == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        }
        if (type == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        }
        if (type == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        }
        if (type == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        }
        if (type == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        }
        if (type == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        if (type == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        if (type == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        if (type == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        }
        // The center-Z values are likewise taken from the manager.
        if (type == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return manager.getCenterZRangeAttributeFormula();
        }
        if (type == MeasureAttributeFunction.CENTER_Z_MIN) {
            return manager.getCenterZMinAttributeFormula();
        }
        if (type == MeasureAttributeFunction.CENTER_Z_MAX) {
            return manager.getCenterZMaxAttributeFormula();
        }
        // Extra numbered points are not produced by this measurement, so points 3 to 20 all return
        // null.
        if (type == MeasureAttributeFunction.POINT3_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT4_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT5_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT6_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT7_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT8_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT9_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT10_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT11_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT12_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT13_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT14_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT15_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT16_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT17_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT18_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT19_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT20_X) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT3_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT4_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT5_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT6_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT7_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT8_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT9_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT10_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT11_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT12_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT13_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT14_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT15_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT16_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT17_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT18_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT19_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT20_Y) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT3_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT4_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT5_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT6_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT7_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT8_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT9_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT10_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT11_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT12_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT13_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT14_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT15_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT16_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT17_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT18_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT19_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.POINT20_Z) {
            return null;
        }
        if (type == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        // Any type not listed above also yields null.
        return null;
    }

    /**
     * Without a result this returns null, and with one every type, including attachments, still
     * gives null.
     */
    @Override
    public Integer getAttributeFormulaInt(int type) {
        if (!hasResults()) {
            return null;
        }

        if (type == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    /**
     * Returns null rather than a list of supported attribute functions.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
