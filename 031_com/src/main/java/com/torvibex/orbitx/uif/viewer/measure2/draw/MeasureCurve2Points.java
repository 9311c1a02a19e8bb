/*
 * Measures a cable curve in two clicks. The first click fixes a reference point whose height
 * defines a horizontal plane, and the second click seeds a semi-automated cable detection run by
 * SemiAutomated. drawMeasurement drives the whole flow on each repaint: it draws click markers,
 * starts the detection once two pixel points resolve to world positions, and draws intermediate
 * output while detection runs. When detection finishes it builds the main curve, optional parallel
 * cables and a vertical clearance line from the curve's lowest point down to the plane. Results
 * are kept in MeasureManager.INTERN_CRS, and a non-null crs marks that they exist. setLabels
 * caches formatted distance, span and clearance for the info panel and the drawn labels, dragging
 * the reference handle moves the plane and recomputes clearance, and clearResults resets
 * everything.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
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
import java.util.TreeMap;

/**
 * Measure a curve based on line/cable detections using 2 clicks.
 * The first click is the reference point, so a reference plane can be calculated.
 * The second point is used during the detection.
 */
public class MeasureCurve2Points extends MeasureControl {

    /**
     * Shared measure manager, used for unit formatting, CRS settings, view refresh, focus and
     * point cloud selection.
     */
    private MeasureManager manager;
    /**
     * Runs the cable detection. Its busy(), drawIntermediateResults() and hasResults() states
     * decide which branch drawMeasurement and acceptsMeasureClick take.
     */
    private SemiAutomated semiAutomated;
    /**
     * CRS of every stored result. It is set to MeasureManager.INTERN_CRS when detection results
     * are taken and is reset to null by clearResults. hasResults tests only this field, so it must
     * be set whenever curveObject is.
     */
    private String crs;
    /**
     * First clicked point, stored in referenceCRS. Only its Z value feeds the clearance plane; its
     * X and Y are used for drawing the marker and hit-testing the draggable handle.
     */
    private OPoint3D referencePoint;
    private String referenceCRS;
    /**
     * Main detected curve (the first detected object) in crs. Distance, span, bounds and focus are
     * all computed from it.
     */
    private MeasureObject curveObject;
    /**
     * Two-point line in crs that runs from the curve's lowest point straight down, at the same X
     * and Y, to the reference plane height. It stays null if no minimum point was found or no
     * reference point exists.
     */
    private SpatialLine clearanceLine;
    /**
     * Additional detected cables, kept only when parallel detection was requested. Once results
     * are taken this is an array, empty when parallel detection is off, and the drawing loops rely
     * on that.
     */
    private MeasureObject[] parallelObjects;
    /**
     * Location of the exported view passed to the detector as "detector.ops_path". It is null when
     * the per-feature selection option is off.
     */
    private String selectionFile;
    /**
     * Formatted result strings under the keys "distanceXYZ", "span" and "clearance", refilled by
     * setLabels and read by getInfoProperties and the label drawing.
     */
    private HashMap<String, String> labelValues;
    private boolean saved;
    /**
     * Handle hit by the last canReplaceMeasureHandle call, read by replaceMeasureHandle. -1 means
     * no handle was hit, and 0 is the reference point, the only draggable handle.
     */
    private int handleIndex;

    public MeasureCurve2Points(MeasureManager manager) {
        this.manager = manager;
        // The detector is fixed to the cable feature type, matching the spatial type that
        // getMeasureType reports.
        this.semiAutomated = new SemiAutomated(this.manager, DetectorManager.FEATURETYPE_CABLE);
        this.labelValues = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.CATENARY;
    }

    @Override
    public int getMeasureType() {
        // Spatial type looked up from the detector manager for the cable feature type with a
        // second argument of 0.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_CABLE, 0);
    }

    @Override
    public int getMode() {
        return 19;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        // Localized title looked up by settings key, with the English text as fallback.
        // getDescription reuses it.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.curve_ref_plane", "Catenary curve from horizontal reference plane with 2 clicks");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are refused while detection runs, so the pixel points that seeded the run cannot
        // change under it.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    @Override
    public void clearResults(int operationType) {
        // The running detection is stopped before the state is dropped, so it cannot deliver
        // results into a cleared measurement. operationType is not used, and handleIndex is left
        // as it is.
        semiAutomated.stop();
        crs = null;
        referenceCRS = null;
        referencePoint = null;
        curveObject = null;
        clearanceLine = null;
        parallelObjects = null;
        selectionFile = null;
        labelValues.clear();
        saved = false;
    }

    /**
     * Get the info properties.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean forceResultsOnly) {
        // Without results, it returns empty rows with the same labels and order as the result
        // rows, so the panel layout does not shift when results arrive.
        if (!hasResults()) {
            ArrayList<InfoProperty> fields = new ArrayList<>();
            fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve", "Dist. over Curve")));
            fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance", "Clearance")));
            fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.span", "Span")));
            fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            // The manager appends its linear-reference and center-Z-range rows. The true argument
            // selects their empty form here, while the results branch passes false.
            manager.addLinearReferenceInfoProperty(fields, true);
            manager.addCenterZRangeInfoProperty(fields, true);
            // With forceResultsOnly set, a default placeholder takes the Error row's slot, so the
            // row count matches the non-forced case.
            if (!forceResultsOnly) {
                fields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                fields.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list to MeasureManager.MAX_LABELS_RESULT rows. If the list is already that
            // long, nothing is added.
            for (int i = fields.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                fields.add(InfoProperty.getDefaultInfoProperty());
            }
            return fields;
        }
        String crsHorizontal = DrawUtil.getHorizontalCRS(manager);
        String crsVertical = DrawUtil.getVerticalCRS(manager);
        // The three measured values come from the strings cached by setLabels, not from a fresh
        // calculation, so setLabels must run after every change to the results.
        String distance = labelValues.get("distanceXYZ");
        String span = labelValues.get("span");
        String clearance = labelValues.get("clearance");
        // Get position, clearance. Convert center point to horizontal CRS.
        OPoint3D position = DrawUtil.getPosition(clearanceLine, false);
        OPoint3D posHorizontal = CRSTransform.transformPoint(position, crs, crsHorizontal);
        OPoint3D posVertical = CRSTransform.transformPoint(position, crs, crsVertical);
        // Z goes through manager.getZValue and is always formatted with 3 decimals, while X and Y
        // use the decimal count tied to the horizontal CRS.
        double z = manager.getZValue(posVertical.getZ());
        ArrayList<InfoProperty> properties = new ArrayList<>();
        // Distance, clearance and span carry the display unit suffix; the coordinate rows have an
        // empty suffix.
        properties.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve", "Dist. over Curve"), distance, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        properties.add(new InfoProperty("clearance", Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance", "Clearance"), clearance, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        properties.add(new InfoProperty("span", Settings.getLanguage("ext_panorama.measure.control.panel.label.span", "Span"), span, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        properties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), manager.formatOrdinate(posHorizontal.getX(), UnitManager.getDecimalsWithCRS(crsHorizontal)), ""));
        properties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), manager.formatOrdinate(posHorizontal.getY(), UnitManager.getDecimalsWithCRS(crsHorizontal)), ""));
        properties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), manager.formatOrdinate(z, 3), ""));
        manager.addLinearReferenceInfoProperty(properties, false);
        manager.addCenterZRangeInfoProperty(properties, false);
        // Same Error-or-placeholder choice as in the empty branch, with the error value formatted
        // to 3 decimals.
        if (!forceResultsOnly) {
            properties.add(new InfoProperty("errorXYZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;
    }

    /**
     * Set the labels.
     */
    @Override
    public void setLabels() {
        // Clears the cache and recomputes it from curveObject and clearanceLine. It is called
        // after detection results are taken and after the reference handle is moved, and it needs
        // curveObject to be set.
        labelValues.clear();
        double distance = MeasureObjectUtil.calculateDistanceOfCurve(curveObject);
        // Each value is formatted by the manager in the current unit with 3 decimals.
        String sdist = manager.getUnitValue1(distance, 3, false);
        labelValues.put("distanceXYZ", sdist);
        double span = MeasureObjectUtil.calculateSpan(curveObject);
        String sspan = manager.getUnitValue1(span, 3, false);
        labelValues.put("span", sspan);
        // Clearance is computed by DrawUtil from clearanceLine in crs, so moving the reference
        // plane changes only this value and leaves distance and span as they are.
        double clearance = DrawUtil.calculateClearance(crs, clearanceLine);
        String sclearance = manager.getUnitValue1(clearance, 3, false);
        labelValues.put("clearance", sclearance);
        // Publishes the curve's bounding coordinate to the manager.
        manager.setBoundsCoordinate(curveObject.getCRSCoordinateFromBounds());
    }

    /**
     * Returns true if results are available for this measurement, otherwise false.
     */
    @Override
    public boolean hasResults() {
        // Results exist exactly when crs is set, that is, from the moment detection output is
        // taken until clearResults.
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Draw the measurement.
     */
    @Override
    public void drawMeasurement(java.awt.Graphics2D g,
            com.torvibex.orbitx.uif.viewer.ViewerComponent myPanel,
            PointMeasurement[] pixelPoints,
            ViewerMeasurement[] pixelRect,
            ViewProjection projection,
            String viewCRS,
            OPoint3D cursorPosition,
            Point cursorPoint,
            Rectangle viewRectangle,
            GraphicAttributes attributes,
            boolean shiftPressed,
            boolean linearGraphics,
            boolean altDown) {
        // Final state. It draws the reference marker, the curve, the clearance line, the labels
        // and any parallel cables, each transformed from its stored CRS into viewCRS on every
        // repaint.
        if (hasResults()) {
            // Draw reference point.
            if (referencePoint != null) {
                OPoint3D posref = CRSTransform.transformPoint(referencePoint, referenceCRS, viewCRS);
                // Reference marker drawn as a 3D circle with help colours and the reference-plane
                // image; the same call is repeated below for the intermediate and click states.
                DrawGraphicsUtil.drawCircle3D(g, manager, projection, posref, 0.8, attributes.getHelpColor(), 0.5f, attributes.getHelpColor(), 1.0f, 2f, true, attributes.getImageReferencePlane());
            }
            // Draw line.
            SpatialObject line = this.curveObject.transformTo(viewCRS).getObject();
            // The curve is transformed to the view CRS on every repaint, and the stored copy stays
            // in crs.
            DrawGraphicsUtil.drawSpatialLine(line, projection, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            // Draw clearance line.
            if (clearanceLine != null) {
                SpatialObject line2 = clearanceLine.transformCRS(crs, viewCRS);
                DrawGraphicsUtil.drawSpatialLine(line2, projection, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
                // Draw label clearance.
                if (attributes.showLabels()) {
                    // Clearance label text is built from the cached "clearance" value and placed
                    // along the clearance line.
                    String label = DrawUtil.getLabel(manager, labelValues, "clearance", 1);
                    DrawGraphicsUtil.drawLineLabel(manager, line2, projection, g, label, attributes.getTextColorLabels(),
                            attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(),
                            attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
                }
            }
            // Draw label distance.
            if (attributes.showLabels()) {
                // Distance label is placed along the main curve.
                String label = DrawUtil.getLabel(manager, labelValues, "distanceXYZ", 1);
                DrawGraphicsUtil.drawLineLabel(manager, line, projection, g, label, attributes.getTextColorLabels(),
                        attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(),
                        attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
            }
            // Draw parallel cables.
            for (int i = 0; i < parallelObjects.length; i++) {
                MeasureObject obj = parallelObjects[i];
                obj = obj.transformTo(viewCRS);
                line = obj.getObject();
                DrawGraphicsUtil.drawSpatialLine(line, projection, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            }
        } else {
            // While detection has intermediate output to show, it is drawn and the reference
            // marker is kept on screen. Nothing is taken from the detector yet.
            if (semiAutomated.drawIntermediateResults(g, projection)) {
                // Draw reference point.
                if (referencePoint != null) {
                    OPoint3D posref = CRSTransform.transformPoint(referencePoint, referenceCRS, viewCRS);
                    DrawGraphicsUtil.drawCircle3D(g, manager, projection, posref, 0.8, attributes.getHelpColor(), 0.5f, attributes.getHelpColor(), 1.0f, 2f, true, attributes.getImageReferencePlane());
                }
            } else if (semiAutomated.hasResults()) {
                // Take results.
                Object value = semiAutomated.getExtraRequestParameters().get("cabledetector.detect_parallel_cables");
                boolean doDetectParallel = Numbers.getBoolean("" + value, false);
                Message.print("MeasureCurve2Points", "Detect parallel cables : " + doDetectParallel);
                ArrayList<MeasureObject> parallels = null;
                // crs is set before the results are built, because the objects below are created
                // in it.
                crs = MeasureManager.INTERN_CRS;
                if (doDetectParallel) {
                    parallels = new ArrayList<>();
                }
                MeasureObject[] objs = semiAutomated.getMeasureObjects();
                // Object 0 becomes the main curve. Later objects are kept as parallels only when
                // the flag is true and are dropped otherwise.
                for (int i = 0; i < objs.length; i++) {
                    MeasureObject obj = objs[i];
                    if (i == 0) {
                        this.curveObject = MeasureObjectUtil.createMeasureObjectLine(obj, crs);
                    } else if (parallels != null) {
                        parallels.add(MeasureObjectUtil.createMeasureObjectLine(obj, crs));
                    }
                }
                if (parallels != null) {
                    parallelObjects = parallels.toArray(new MeasureObject[0]);
                } else {
                    parallelObjects = new MeasureObject[0];
                }
                Message.print("MeasureCurve2Points", "Number of parallel features : " + parallelObjects.length);
                // Calculate clearance.
                OPoint3D minimumPoint = DrawUtil.findMinimumPointOnCurve(viewCRS, (SpatialLine) curveObject.transformTo(viewCRS).getObject());
                Message.print("MeasureCurve2Points", "MINIMUM POINT : " + minimumPoint);
                if (minimumPoint != null) {
                    // Calculate line from minimum to reference plane.
                    if (referencePoint != null) {
                        OPoint3D clearancePoint = OPoint3D.create();
                        OPoint3D posref = CRSTransform.transformPoint(this.referencePoint, this.referenceCRS, viewCRS);
                        clearancePoint.setXYZ(minimumPoint.getX(), minimumPoint.getY(), posref.getZ());
                        clearanceLine = DrawUtil.createSpatialLineFromPointPair(minimumPoint, clearancePoint);
                        // Stored back in crs so the line does not depend on the current view;
                        // drawing transforms it to the view again.
                        clearanceLine = clearanceLine.transformCRS(viewCRS, crs);
                    } else {
                        Message.print("MeasureCurve2Points", "No plane position");
                    }
                }
                // Set pointcloud selection.
                manager.setPointCloudSelection(semiAutomated.getPointCloudFileName(), selectionFile, curveObject);
                semiAutomated.clearResults();
                manager.focusAllViews(curveObject.getCRSCoordinateForFocusViews(manager));
                setLabels();
                manager.refresh(true);
            } else {
                // One click so far: only a marker at the resolved world position is drawn.
                if (pixelPoints.length == 1) {
                    ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pixelPoints, viewCRS);
                    if (points.size() == 1) {
                        OPoint3D point = points.get(0);
                        // Draw a circle (3D only).
                        DrawGraphicsUtil.drawCircle3D(g, manager, projection, point, 0.8, attributes.getHelpColor(), 0.5f, attributes.getHelpColor(), 1.0f, 2f, true, attributes.getImageReferencePlane());
                    }
                } else if (pixelPoints.length == 2) {
                    ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pixelPoints, viewCRS);
                    if (points.size() == 2) {
                        // The reference point is stored in the internal CRS so that later view
                        // changes do not move it.
                        referenceCRS = MeasureManager.INTERN_CRS;
                        referencePoint = CRSTransform.transformPoint(points.get(0), viewCRS, referenceCRS);
                        OPoint3D point = points.get(1);
                        // Create selection if requested in options.
                        selectionFile = null;
                        // When the per-feature selection option is on, the current view is
                        // exported to a fresh selection location first, and that location is
                        // handed to the detector.
                        if (ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_CABLE)) {
                            // First export selection.
                            selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_CABLE);
                            manager.exportView(selectionFile);
                        }
                        // The shiftPressed and altDown flags can only switch the options on; when
                        // a flag is false, the stored detection parameters decide.
                        boolean doDetectParallel = shiftPressed;
                        boolean doExtend = altDown;
                        Message.print("MeasureCurve2Points", "Is CTRL key pressed? " + doDetectParallel);
                        Message.print("MeasureCurve2Points", "Is ALT key pressed? " + doExtend);
                        if (!doDetectParallel) {
                            doDetectParallel = ParametersUtils.detectParallelCables();
                        }
                        if (!doExtend) {
                            doExtend = ParametersUtils.extendCables();
                        }
                        // All detector options are passed as strings. The parallel flag put here
                        // is the one read back when results are taken.
                        TreeMap<String, String> extraRequestParameters = new TreeMap<>();
                        extraRequestParameters.put("cabledetector.detect_parallel_cables", "" + doDetectParallel);
                        extraRequestParameters.put("cabledetector.extend_cables_beyond_poles", "" + doExtend);
                        if (selectionFile != null) {
                            // Pass the exported selection as ops path.
                            extraRequestParameters.put("detector.ops_path", selectionFile);
                        }
                        // Only the second click is sent as the detection seed. The return skips
                        // the two-viewer handle drawing for this repaint.
                        semiAutomated.start(new OPoint3D[]{point}, viewCRS, extraRequestParameters);
                        return;
                    }
                }
                // When the measurement spans two viewers, the single resolved point gets a marker
                // and every measured handle is drawn. The first handle uses the reference-plane
                // image and the others use the standard handle image.
                if (!manager.isMeasureIn1Viewer()){
                    ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pixelPoints, viewCRS);
                    if (points.size() == 1) {
                        OPoint3D point = points.get(0);
                        // Draw a circle (3D only).
                        DrawGraphicsUtil.drawCircle3D(g, manager, projection, point, 0.8, attributes.getHelpColor(), 0.5f, attributes.getHelpColor(), 1.0f, 2f, true,  attributes.getImageReferencePlane());
                    }
                    int cnt = 0;
                    for (ViewerMeasurement p : pixelRect) {
                        if (cnt == 0) {
                            DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(p,
                                    projection, g, viewRectangle, attributes.getImageReferencePlane(), attributes.getHandlerComposite());
                        } else {
                            DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(p,
                                    projection, g, viewRectangle, attributes.getHandler(), attributes.getHandlerComposite());
                        }
                        cnt++;
                    }
                }
            }
        }
    }

    @Override
    public String getCRS() {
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
    public void getMeasureMap2Actions(Measure2DActions actions) {
    }

    /**
     * Map 2D counterpart of drawMeasurement. It draws the reference point, the curve and the
     * parallels, with no clearance line or labels, and it never starts or takes detection.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] pixelPoints,
            ViewDefinition view,
            AffineTransform awtTransform,
            OPoint3D cursorPoint,
            GraphicAttributes attributes) {
        if (hasResults()) {
            // Draw reference point.
            if (referencePoint != null) {
                OPoint3D posref = CRSTransform.transformPoint(referencePoint, referenceCRS, view.getCRS());
                // Circle radius is derived by DrawUtil from the view CRS and the point, instead of
                // the fixed 0.8 used in the 3D views.
                DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g, awtTransform, posref, DrawUtil.getRadiusCircle(view.getCRS(), posref), attributes.getHelpColor(), 0.5f, attributes.getHelpColor(), 1.0f, 2f);
            }
            // Draw line.
            SpatialObject line = this.curveObject.transformTo(view.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(line, awtTransform, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            // Draw parallel cables.
            for (int i = 0; i < parallelObjects.length; i++) {
                MeasureObject obj = parallelObjects[i];
                obj = obj.transformTo(view.getCRS());
                line = obj.getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(line, awtTransform, g, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            }
        } else {
            // Without results, only a single resolved click is marked. Two clicks draw nothing
            // here.
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pixelPoints, view.getCRS());
            if (points.size() == 1) {
                OPoint3D point = points.get(0);
                // Draw a circle (3D only).
                DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g, awtTransform, point, DrawUtil.getRadiusCircle(view.getCRS(), point), attributes.getHelpColor(), 0.5f, attributes.getHelpColor(), 1.0f, 2f);
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null in every state; results are exposed through getSpatialObject and
        // getSpatialObjects.
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String desiredCRS) {
        // Combines the main curve, first, and the parallels into one line object in desiredCRS. It
        // returns null without results.
        if (hasResults()) {
            ArrayList<MeasureObject> objs = new ArrayList<>();
            objs.add(curveObject);
            for (int i = 0; i < parallelObjects.length; i++) {
                objs.add(parallelObjects[i]);
            }
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(objs.toArray(new MeasureObject[0]), desiredCRS);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int point, String desiredCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int point, String desiredCRS) {
        // Same as getSpatialObject, but returns one line object per cable in desiredCRS. The point
        // argument is not used.
        if (hasResults()) {
            ArrayList<MeasureObject> objs = new ArrayList<>();
            objs.add(curveObject);
            for (int i = 0; i < parallelObjects.length; i++) {
                objs.add(parallelObjects[i]);
            }
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(objs.toArray(new MeasureObject[0]), desiredCRS);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> listMeasurementOn2Viewers) {
        // A two-viewer measurement counts as complete once at least two measurements exist; it
        // needs no more than the two clicks.
        if (listMeasurementOn2Viewers.size() >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Replace a measure handle if required.
     * @param pixelRect Contains the measure handles in the current viewer.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent myPanel,
            ViewerMeasurement[] pixelRect, MouseEvent e) {
        // handleIndex is reset on every call, so a stale hit cannot carry over to
        // replaceMeasureHandle. Only the reference point is tested, as handle 0, and only after
        // results exist.
        handleIndex = -1;
        if (!hasResults()) {
            return false;
        }
        String viewCRS = myPanel.getMapViewer().getViewCRS();
        if (referencePoint != null) {
            // Reference point in the view CRS.
            OPoint3D posref = CRSTransform.transformPoint(referencePoint, referenceCRS, viewCRS);
            // Hit test of the reference point, transformed into this viewer's CRS, against the
            // mouse event.
            handleIndex = DrawUtil.hasMeasureHandlePoint(posref, myPanel, e, 0);
            if (handleIndex == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replace the measure handle.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent myPanel,
            ViewerMeasurement[] pixelRect, MouseEvent mouseEvent) {
        if (!hasResults()) {
            return;
        }
        // Cursor position under the mouse in this viewer. A null result aborts, leaving the
        // reference point and clearance line unchanged.
        OPoint3D point = DrawUtil.getCurrentCursorPosition(myPanel, mouseEvent.getX(), mouseEvent.getY());
        if (point == null) {
            return;
        }
        String viewCRS = myPanel.getMapViewer().getViewCRS();
        if (referencePoint != null) {
            // Reference point in the view CRS.
            OPoint3D posref = CRSTransform.transformPoint(referencePoint, referenceCRS, viewCRS);
            SpatialLine linec = null;
            // The clearance line is worked on in the view CRS, the same space as the reference
            // point and cursor.
            if (clearanceLine != null) {
                linec = clearanceLine.transformCRS(crs, viewCRS);
            }
            // Remember original z.
            OPoint3D repl = posref.copy(true);
            if (handleIndex == 0) {
                //Replace this one with the mouse position.
                repl = point.copy(true);
            }
            if (linec != null) {
                // Calculate new line.
                OPoint3D center = DrawUtil.getPosition(linec, true);
                // The clearance line is rebuilt by DrawUtil.getMinimumLine from a position on the
                // old line and the new reference Z. The curve itself is not searched again.
                linec = DrawUtil.getMinimumLine(center, repl.getZ());
            }
            // Set new position, line.
            referencePoint = CRSTransform.transformPoint(repl, viewCRS, referenceCRS);
            if (linec != null) {
                clearanceLine = linec.transformCRS(viewCRS, crs);
            }
            // A moved reference makes the stored result out of date, and setLabels refreshes the
            // cached clearance text.
            saved = false;
            setLabels();
        }
    }

    /**
     * No such behaviour.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent myPanel, MouseEvent e) {
        return false;
    }

    /**
     * No such behaviour.
     */
    @Override
    public void removeMeasureHandle(ViewerComponent myPanel, MouseEvent e) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> listMeasurement) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent myPanel, ViewerMeasurement[] pixelRect, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] measurePixelPoints, MouseEvent e) {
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
    public void setNewSpatialObject(String spatialCRS, SpatialObject spatialObject) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox sbox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Values are computed from the stored results on each call, not taken from the formatted
     * labels. Codes without a body in the chain below fall through to null, as does any call made
     * before results exist.
     */
    @Override
    public Double getAttributeFormula(int attributeCode, String viewCRS, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }
        if (attributeCode == MeasureAttributeFunction.POINT1_X) {
            // POINT1 X, Y and Z are the same clearance-line position used in the info panel,
            // converted by DisplayCRSUtil into viewCRS.
            return new Double(DisplayCRSUtil.getPointX(crs, DrawUtil.getPosition(clearanceLine, false), viewCRS));
        } else if (attributeCode == MeasureAttributeFunction.POINT1_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, DrawUtil.getPosition(clearanceLine, false), viewCRS));
        } else if (attributeCode == MeasureAttributeFunction.POINT1_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, DrawUtil.getPosition(clearanceLine, false), viewCRS));
        } else if (attributeCode == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
        } else if (attributeCode == MeasureAttributeFunction.POINT2_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT2_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT2_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
        } else if (attributeCode == MeasureAttributeFunction.DISTANCE_XYZ) {
        } else if (attributeCode == MeasureAttributeFunction.DISTANCE_XY) {
        } else if (attributeCode == MeasureAttributeFunction.DISTANCE_X) {
        } else if (attributeCode == MeasureAttributeFunction.DISTANCE_Y) {
        } else if (attributeCode == MeasureAttributeFunction.DISTANCE_Z) {
        } else if (attributeCode == MeasureAttributeFunction.LENGTH_XYZ) {
        } else if (attributeCode == MeasureAttributeFunction.LENGTH_XY) {
        } else if (attributeCode == MeasureAttributeFunction.LENGTH_Z) {
        } else if (attributeCode == MeasureAttributeFunction.AREA_XYZ) {
        } else if (attributeCode == MeasureAttributeFunction.AREA_XY) {
        } else if (attributeCode == MeasureAttributeFunction.SLOPE) {
        } else if (attributeCode == MeasureAttributeFunction.SLANT) {
        } else if (attributeCode == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            // Returned as a raw double in stored units, unlike the 3-decimal label string.
            double dist = MeasureObjectUtil.calculateDistanceOfCurve(curveObject);
            return dist;
        } else if (attributeCode == MeasureAttributeFunction.CLEARANCE) {
            double clearance = DrawUtil.calculateClearance(crs, clearanceLine);
            return clearance;
        } else if (attributeCode == MeasureAttributeFunction.SPAN) {
            double span = MeasureObjectUtil.calculateSpan(curveObject);
            return span;
        } else if (attributeCode == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference and center-Z values are supplied entirely by the manager and do not
            // depend on this curve.
            return manager.getLinearReferenceAttributeFormulaLength();
        } else if (attributeCode == MeasureAttributeFunction.WIDTH_RAIL) {
        } else if (attributeCode == MeasureAttributeFunction.LENGTH_XYZ_2) {
        } else if (attributeCode == MeasureAttributeFunction.LENGTH_XY_2) {
        } else if (attributeCode == MeasureAttributeFunction.LENGTH_Z_2) {
        } else if (attributeCode == MeasureAttributeFunction.RADIUS_CIRCLE) {
        } else if (attributeCode == MeasureAttributeFunction.CENTER_POINT_X) {
        } else if (attributeCode == MeasureAttributeFunction.CENTER_POINT_Y) {
        } else if (attributeCode == MeasureAttributeFunction.CENTER_POINT_Z) {
        } else if (attributeCode == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeCode == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeCode == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeCode == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (attributeCode == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return manager.getCenterZRangeAttributeFormula();
        } else if (attributeCode == MeasureAttributeFunction.CENTER_Z_MIN) {
            return manager.getCenterZMinAttributeFormula();
        } else if (attributeCode == MeasureAttributeFunction.CENTER_Z_MAX) {
            return manager.getCenterZMaxAttributeFormula();
        } else if (attributeCode == MeasureAttributeFunction.POINT3_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT4_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT5_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT6_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT7_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT8_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT9_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT10_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT11_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT12_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT13_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT14_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT15_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT16_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT17_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT18_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT19_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT20_X) {
        } else if (attributeCode == MeasureAttributeFunction.POINT3_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT4_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT5_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT6_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT7_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT8_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT9_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT10_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT11_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT12_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT13_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT14_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT15_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT16_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT17_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT18_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT19_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT20_Y) {
        } else if (attributeCode == MeasureAttributeFunction.POINT3_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT4_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT5_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT6_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT7_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT8_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT9_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT10_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT11_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT12_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT13_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT14_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT15_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT16_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT17_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT18_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT19_Z) {
        } else if (attributeCode == MeasureAttributeFunction.POINT20_Z) {
        } else if (attributeCode == MeasureAttributeFunction.ANGLE) {
        }
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int attributeCode) {
        // Returns null for every code, with or without results.
        if (!hasResults()) {
            return null;
        }
        if (attributeCode == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    /**
     * Lists the codes that this measurement reports to callers: the clearance-line position plus
     * distance over curve, clearance and span, all of which have bodies in getAttributeFormula.
     * The mode argument is not used.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int mode) {
        ArrayList<Integer> vals = new ArrayList<>();
        vals.add(MeasureAttributeFunction.POINT1_X);
        vals.add(MeasureAttributeFunction.POINT1_Y);
        vals.add(MeasureAttributeFunction.POINT1_Z);
        vals.add(MeasureAttributeFunction.DISTANCE_OVER_CURVE);
        vals.add(MeasureAttributeFunction.CLEARANCE);
        vals.add(MeasureAttributeFunction.SPAN);
        return vals;
    }

}
