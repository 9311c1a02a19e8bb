/*
 * Provides a rail measurement in which the user picks three points and a semi-automatic rail
 * detector turns them into rail lines. Before any results exist, drawMeasurement previews the
 * picked points; at three positions it starts the detector, and a later repaint collects the
 * detector's objects into a center, left and right line, or into a chain of detected points.
 * Setting the crs field marks that collection step and is the flag that hasResults, the info
 * panel, drawing, export and the spatial-object getters check. setLabels fills a string map that
 * getInfoProperties reads, clearResults resets state at three levels, and handle editing is passed
 * to an EditUtil helper.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPath;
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
 * Measure control for a rail defined by 3 points and detected semi-automatically
 */
public class MeasureRail3Points extends MeasureControl {
    /** measure manager */
    private MeasureManager measureManager;
    /** Semi-automated manager - detection */
    private SemiAutomated semiAutomated;
    /** CRS */
    private String crs;
    /** Central line */
    private MeasureObject centerLine;
    /** Left line */
    private MeasureObject leftLine;
    /** Right line */
    private MeasureObject rightLine;
    /** Detected points */
    private ArrayList<MeasureObject> detectedFeatures;
    /** Pixel points */
    private ArrayList<OPoint3D> pixelPoints;
    /** Rail line built from the detected points */
    private MeasureObject railLine;
    /** Results label map */
    private HashMap<String, String> labels;
    /** Was data saved */
    private boolean saved;
    /** edit Util */
    private EditUtil editUtil;

    /**
     * New MeasureRail3Points instance
     * @param measureManager measure manager
     */
    public MeasureRail3Points(MeasureManager measureManager) {
        // The manager is stored first because both helpers created next are built from
        // this.measureManager, so all three objects share the same manager.
        this.measureManager = measureManager;
        // EditUtil receives this control as well as the manager; every handle-editing method
        // further down only forwards to it.
        editUtil = new EditUtil(this.measureManager, this, false);
        // The detector is created for the rail feature type, the same type that getMeasureType
        // passes to DetectorManager.
        this.semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_RAIL);
        // The label map is created once and only ever cleared afterwards, so setLabels and
        // getInfoProperties can use it without a null check.
        this.labels = new HashMap<String, String>();
    }

    /**
     * Get the  measure control type
     * @return measure control type line
     */
    @Override
    public int getType() {
        // The control always reports the LINE control type, whatever its state.
        return MeasureControlType.LINE;
    }

    /**
     * Type of measurement control. Can be POINT, 2POINTS, POINT2POINTS,...
     * @return measure type
     */
    @Override
    public int getMeasureType() {
        // The spatial type is looked up from DetectorManager for the rail feature type with index
        // 0, rather than being a constant held in this class.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_RAIL, 0);
    }

    /**
     * Get the measure mode
     *
     * @return Mode of the Measure tool
     */
    @Override
    public int getMode() {
        // The mode is a fixed number that does not depend on the control's state.
        return 30;
    }

    /**
     * Get the description of the control
     * All languages needs to be taken from Settings.getLanguage(...)
     *
     * @return description
     */
    @Override
    public String getDescription() {
        // The description is the same localized title that the static getTitle gives.
        return getTitle();
    }

    /**
     * Get title.
     *
     * @return title
     */
    public static String getTitle() {
        // The text comes from the language settings under this key, with the English string as the
        // fallback.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.rail_3points",
                "Rail with 3 points");
    }

    /**
     * Can a new measurement click be made
     *
     * @return boolean
     */
    @Override
    public boolean acceptsMeasureClick() {
        // While the detector is busy, new clicks are refused, so no further point is added while a
        // detection started from three points is still running.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    /**
     * Clear the measure results of control
     * 0 : clear the center, left and right lines
     * 1 : clear the detected points and the line built from them
     * other : clear everything
     * @param clearLevel the level of clear
     */
    @Override
    public void clearResults(int clearLevel) {
        // Level 0 drops only the three lines; crs is kept, so hasResults stays true and any
        // detected pixel points are still drawn.
        if (clearLevel == 0) {
            centerLine = null;
            leftLine = null;
            rightLine = null;
        } else if (clearLevel == 1) {
            // Level 1 drops only the point-based results (features, pixel points and the line
            // built from them); the center, left and right lines stay.
            detectedFeatures = null;
            pixelPoints = null;
            railLine = null;
        } else {
            // A full clear stops the detector before dropping state, then nulls crs so hasResults
            // turns false and the next paint goes back to the preview and detection path; labels
            // and the saved flag are reset too.
            semiAutomated.stop();
            crs = null;
            centerLine = null;
            leftLine = null;
            rightLine = null;
            detectedFeatures = null;
            pixelPoints = null;
            railLine = null;
            labels.clear();
            saved = false;
        }
    }

    /**
     * Returns measure results.
     *
     * @param errorValue the error measurement of result
     * @param hide       show or hide the error
     * @return result
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorValue, boolean hide) {
        // Without results the panel still gets one placeholder row per label, in the same order as
        // the filled rows below, so the panel shows its full layout before any measurement.
        if (!hasResults()) {
            ArrayList<InfoProperty> result = new ArrayList<InfoProperty>();
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxy_1", "Length XY (1)")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxyz_1", "Length XYZ (1)")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxy_2", "Length XY (2)")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxyz_2", "Length XYZ (2)")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.width", "Width")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            // The manager appends its linear-reference and center Z range rows; true is passed
            // here and false in the filled path below.
            measureManager.addLinearReferenceInfoProperty(result, true);
            measureManager.addCenterZRangeInfoProperty(result, true);
            // The error slot is always filled, either as an empty labelled row or as a default
            // entry when hidden, so hiding it does not change the row count.
            if (!hide) {
                result.add(InfoProperty.createEmpty(Settings.getLanguage(
                        "ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                result.add(InfoProperty.getDefaultInfoProperty());
            }
            // Default entries pad the list up to MeasureManager.MAX_LABELS_RESULT.
            for (int i = result.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                result.add(InfoProperty.getDefaultInfoProperty());
            }
            return result;
        }
        // These strings are the ones setLabels stored; a key is absent when its line was missing
        // at that time, and get then returns null.
        String lengthXYZ1 = labels.get("lengthXYZ1");
        String lengthXY1 = labels.get("lengthXY1");
        String lengthXYZ2 = labels.get("lengthXYZ2");
        String lengthXY2 = labels.get("lengthXY2");
        String width = labels.get("width");
        String lengthXYZ = labels.get("lengthXYZ");
        String lengthXY = labels.get("lengthXY");

        // Rows are added only for values that exist, so missing lines leave no placeholder and
        // later rows move up; for example with only a center line the first two rows are Length XY
        // and Length XYZ, followed by the manager's rows.
        ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
        if (lengthXY1 != null) {
            // The left, right and center length rows all use the id "lengthXY" (or "lengthXYZ");
            // they differ only in their localized label.
            list.add(new InfoProperty("lengthXY", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxy_1", "Length XY (1)"),
                    lengthXY1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if (lengthXYZ1 != null) {
            list.add(new InfoProperty("lengthXYZ", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxyz_1", "Length XYZ (1)"),
                    lengthXYZ1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if (lengthXY2 != null) {
            list.add(new InfoProperty("lengthXY", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxy_2", "Length XY (2)"),
                    lengthXY2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if (lengthXYZ2 != null) {
            list.add(new InfoProperty("lengthXYZ", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxyz_2", "Length XYZ (2)"),
                    lengthXYZ2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        // Width exists only when setLabels saw both a left and a right line.
        if (width != null) {
            list.add(new InfoProperty("width", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.width", "Width"),
                    width, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if (lengthXY != null) {
            list.add(new InfoProperty("lengthXY", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxy", "Length XY"),
                    lengthXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        if (lengthXYZ != null) {
            list.add(new InfoProperty("lengthXYZ", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"),
                    lengthXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        }
        // The manager's rows come after the length and width rows, with false for the filled
        // version.
        measureManager.addLinearReferenceInfoProperty(list, false);
        measureManager.addCenterZRangeInfoProperty(list, false);
        // When shown, the error value is formatted by Numbers.doubleToString with 3 as the
        // precision argument and an empty unit suffix.
        if (!hide) {
            list.add(new InfoProperty("errorXYZ", Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(errorValue, 3), ""));
        } else {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        // Default entries pad the list up to MeasureManager.MAX_LABELS_RESULT + 1.
        for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT + 1; i++) {
            list.add(InfoProperty.getDefaultInfoProperty());
        }
        return list;
    }

    /**
     * Create the result labels of the distance.
     */
    @Override
    public void setLabels() {
        // Cleared first so that a value from a line that has since been removed does not survive
        // into the new labels.
        labels.clear();
        // This flag lets only the first existing line set the manager's bounds, in the order left,
        // right, then center or rail line.
        boolean resultBounds = false;
        if (leftLine != null) {
            // calculateLengths works in INTERN_CRS; index 0 is used as the XYZ length and index 1
            // as the XY length, each formatted by getUnitValue1 with 3 as its precision argument.
            double[] lengths = MeasureObjectUtil.calculateLengths(leftLine, MeasureManager.INTERN_CRS);
            String lengthXYZ1 = measureManager.getUnitValue1(lengths[0], 3, false);
            labels.put("lengthXYZ1", lengthXYZ1);
            String lengthXY1 = measureManager.getUnitValue1(lengths[1], 3, false);
            labels.put("lengthXY1", lengthXY1);
            // The left line's bounds are handed to the manager, and the flag stops later lines
            // from replacing them.
            measureManager.setBoundsCoordinate(leftLine.getCRSCoordinateFromBounds());
            resultBounds = true;
        }
        if (rightLine != null) {
            double[] lengths = MeasureObjectUtil.calculateLengths(rightLine, MeasureManager.INTERN_CRS);
            String lengthXYZ2 = measureManager.getUnitValue1(lengths[0], 3, false);
            labels.put("lengthXYZ2", lengthXYZ2);
            String lengthXY2 = measureManager.getUnitValue1(lengths[1], 3, false);
            labels.put("lengthXY2", lengthXY2);
            // The right line sets the bounds only when no left line exists.
            if (!resultBounds) {
                measureManager.setBoundsCoordinate(rightLine.getCRSCoordinateFromBounds());
                resultBounds = true;
            }
        }
        // Width needs both side lines; with one side missing the "width" key stays absent.
        if ((leftLine != null) && (rightLine != null)) {
            double width = MeasureObjectUtil.calculateWidth(leftLine, rightLine);
            String widthValue = measureManager.getUnitValue1(width, 3, false);
            labels.put("width", widthValue);
        }
        // The center line takes priority; railLine, built from detected points, is used only when
        // no center line exists, and both fill the same two keys.
        if (centerLine != null) {
            double[] lengths = MeasureObjectUtil.calculateLengths(centerLine, MeasureManager.INTERN_CRS);
            String lengthXYZ = measureManager.getUnitValue1(lengths[0], 3, false);
            labels.put("lengthXYZ", lengthXYZ);
            String lengthXY = measureManager.getUnitValue1(lengths[1], 3, false);
            labels.put("lengthXY", lengthXY);
            // Bounds from the center line are used only when neither side line exists.
            if (!resultBounds) {
                measureManager.setBoundsCoordinate(centerLine.getCRSCoordinateFromBounds());
            }
        } else if (railLine != null) {
            double[] lengths = MeasureObjectUtil.calculateLengths(railLine, MeasureManager.INTERN_CRS);
            String lengthXYZ = measureManager.getUnitValue1(lengths[0], 3, false);
            labels.put("lengthXYZ", lengthXYZ);
            String lengthXY = measureManager.getUnitValue1(lengths[1], 3, false);
            labels.put("lengthXY", lengthXY);
            // As for the center line, the rail line sets bounds only when neither side line did.
            if (!resultBounds) {
                measureManager.setBoundsCoordinate(railLine.getCRSCoordinateFromBounds());
            }
        }
    }

    /**
     * Does measure have results
     *
     * @return true if it has results
     */
    @Override
    public boolean hasResults() {
        // crs is set only when detector results are collected in drawMeasurement and is nulled
        // only by a full clear, so it serves as the single results flag.
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Draw measurement tool
     *
     * @param g                 Graphics2D
     * @param viewer            viewer
     * @param allMeasurements   all measurements of the measure tool on all viewers
     * @param allViewMeasurements list of all viewer which can display measurement indication
     * @param view              view definition
     * @param displayedCRS      CRS displayed
     * @param last              last mouse position
     * @param mouse             mouse position
     * @param imr		        image rectangle
     * @param graphicAttributes Graphic attributes: primary color, secondary color...
     * @param displayError      display error margin
     * @param hideResults       hide / show results
     * @param forFile           to save as picture
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewer, PointMeasurement[] allMeasurements,
                                ViewerMeasurement[] allViewMeasurements, ViewProjection view, String displayedCRS,
                                OPoint3D last, Point mouse, Rectangle imr, GraphicAttributes graphicAttributes,
                                boolean displayError, boolean hideResults, boolean forFile) {
        // With results, each existing line is moved from its stored CRS into the displayed CRS on
        // every paint and drawn with its point handles.
        if (hasResults()) {
            if (centerLine != null) {
                // Lines are stored in INTERN_CRS, so this transformation is repeated on each paint
                // instead of keeping a display copy.
                SpatialObject line = centerLine.transformTo(displayedCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(line, view, g, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                // Handles are drawn through drawLimitedSpatialPoints, which also gets the viewer,
                // the mouse position and the limit value from the graphic attributes.
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, line, view, mouse, g,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                        graphicAttributes.getLimitedImageValue());
            }
            if (leftLine != null) {
                SpatialObject line = leftLine.transformTo(displayedCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(line, view, g, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, line, view, mouse, g,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                        graphicAttributes.getLimitedImageValue());
            }
            if (rightLine != null) {
                SpatialObject line = rightLine.transformTo(displayedCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(line, view, g, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, line, view, mouse, g,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                        graphicAttributes.getLimitedImageValue());
            }
            // Pixel points are stored in crs and are transformed one by one into the displayed CRS
            // before being drawn as small rectangles.
            if (pixelPoints != null) {
                for (int i = 0; i < pixelPoints.size(); i++) {
                    OPoint3D point = pixelPoints.get(i);
                    OPoint3D work = CRSTransform.transformPoint(point, crs, displayedCRS);
                    DrawGraphicsUtil.drawSmallRectangle(work, view, g, imr, graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
            }
        } else {
            // While the detector has intermediate output it draws only that and returns, so
            // neither the point preview nor the collection step runs during that paint.
            if (semiAutomated.drawIntermediateResults(g, view)) {
                return;
            }
            // Detector output is collected here, inside painting; the first repaint after the
            // detector reports results turns them into this control's lines.
            if (semiAutomated.hasResults()) {
                // A parameter decides whether center-line objects become one line or a list of
                // point features; the choice is printed as a message.
                boolean printCentralRailLineAsPoints = ParametersUtils.checkPrintCentralRailLineAsPoints();
                Message.print("MeasureRail3Points", "Central Rail Line as points : " + printCentralRailLineAsPoints);
                // crs is set before any object is converted, so every line and feature is built in
                // INTERN_CRS; from now on hasResults is true and later paints take the results
                // branch.
                crs = MeasureManager.INTERN_CRS;
                MeasureObject[] list = semiAutomated.getMeasureObjects();
                for (int i = 0; i < list.length; i++) {
                    MeasureObject mo = list[i];
                    TreeMap<String, Object> tProperties = mo.getProperties();
                    // Each object is sorted by its properties into center, left or right; objects
                    // matching none of the three are skipped, and a later object of the same kind
                    // replaces an earlier one.
                    if (DetectionManager.isCenterLine(tProperties)) {
                        if (!printCentralRailLineAsPoints) {
                            centerLine = MeasureObjectUtil.createMeasureObjectLine(mo, crs);
                        } else {
                            if (detectedFeatures == null) {
                                detectedFeatures = new ArrayList<MeasureObject>();
                            }
                            // In points mode every center object is copied into crs and appended,
                            // so the list keeps the detector's order.
                            detectedFeatures.add(mo.copyAndTransformMeasureObject(crs));
                        }
                    } else if (DetectionManager.isLeftLine(tProperties)) {
                        leftLine = MeasureObjectUtil.createMeasureObjectLine(mo, crs);
                    } else if (DetectionManager.isRightLine(tProperties)) {
                        rightLine = MeasureObjectUtil.createMeasureObjectLine(mo, crs);
                    }
                }
                // Exactly one kind of result is marked as parent, in the order center line, then
                // every detected feature, then left line, then right line.
                boolean setParentObject = false;
                if (centerLine != null) {
                    centerLine.setParentObject(true);
                    setParentObject = true;
                }
                if (!setParentObject) {
                    if (detectedFeatures != null) {
                        for (int i = 0; i < detectedFeatures.size(); i++) {
                            (detectedFeatures.get(i)).setParentObject(true);
                        }
                        setParentObject = true;
                    }
                }
                if (!setParentObject) {
                    if (leftLine != null) {
                        leftLine.setParentObject(true);
                        setParentObject = true;
                    }
                }
                if (!setParentObject) {
                    if (rightLine != null) {
                        rightLine.setParentObject(true);
                    }
                }
                // Each detected point is kept as a pixel point and chained into one path: the
                // first point starts the path and each next one adds a segment, so points A, B, C
                // give segments A–B and B–C.
                if (detectedFeatures != null) {
                    pixelPoints = new ArrayList<OPoint3D>();
                    SPath path = new SPath(CoordinateModel.CM_3D);
                    for (int i = 0; i < detectedFeatures.size(); i++) {
                        MeasureObject mo = detectedFeatures.get(i);
                        // The point comes from the copy made in crs, so pixelPoints and the path
                        // are both in INTERN_CRS.
                        OPoint3D point = mo.getPoint();
                        pixelPoints.add(point);
                        if (path.isEmpty()) {
                            path.moveTo(point.getCoordinate());
                        } else {
                            path.lineTo(point.getCoordinate());
                        }
                    }
                    // The rail line is created from the path in crs, with null as the last
                    // argument.
                    railLine = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(new SpatialLine(path), crs, null);
                }
                // The detector's results are cleared after they have been taken over, so they are
                // not collected a second time.
                semiAutomated.clearResults();
                // The views are focused on the first existing result in the order center line,
                // rail line, left line, right line.
                if (centerLine != null) {
                    measureManager.focusAllViews(centerLine.getCRSCoordinateForFocusViews(measureManager));
                } else if (railLine != null) {
                    measureManager.focusAllViews(railLine.getCRSCoordinateForFocusViews(measureManager));
                } else if (leftLine != null) {
                    measureManager.focusAllViews(leftLine.getCRSCoordinateForFocusViews(measureManager));
                } else if (rightLine != null) {
                    measureManager.focusAllViews(rightLine.getCRSCoordinateForFocusViews(measureManager));
                }
                // Labels are built only after every line exists, then a refresh is requested and
                // this paint returns without drawing the preview.
                setLabels();
                measureManager.refresh(true);
                return;
            }
            //draw current measurement lines
            if (allMeasurements.length == 1) {
                // Positions are in the displayed CRS; the size check below makes the branch apply
                // only when every measurement gave a position.
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(allMeasurements, displayedCRS);
                if (positions.size() == 1) {
                    OPoint3D p1 = positions.get(0);
                    // last is the latest mouse position, so the arrow follows the pointer from the
                    // first point.
                    if (last != null) {
                        DrawGraphicsUtil.drawArrowLine(g, view, p1, last, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                    // The first point is converted to INTERN_CRS to ask the manager for a linear
                    // reference object at that place.
                    OPoint3D p1Intern = CRSTransform.transformPoint(p1, displayedCRS, MeasureManager.INTERN_CRS);
                    CRSCoordinate coordinate = new CRSCoordinate(MeasureManager.INTERN_CRS, p1Intern.getCoordinate());
                    Object[] objs = measureManager.getLinearReferenceObject(coordinate);
                    if (objs != null) {
                        // When a reference object is found, its first element is taken as a CRS
                        // spatial line and drawn dashed in the displayed CRS.
                        CRSSpatialObject mo = (CRSSpatialObject) objs[0];
                        SpatialLine line = (SpatialLine) mo.getObject();
                        SpatialObject transformed = line.transformCRS(MeasureManager.INTERN_CRS, displayedCRS);
                        DrawGraphicsUtil.drawSpatialLineDashed(transformed, view, g, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                    // The handle at the first point is drawn last, so it lies on top of the lines.
                    DrawGraphicsUtil.drawSpatialCoordinate(p1.getCoordinate(), view, g,
                            graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    // Returning here skips the multi-viewer indications at the end of the method.
                    return;
                }
            } else if (allMeasurements.length == 2) {
                // With two points, an arrow joins them and, if the mouse is known, a perpendicular
                // to the mouse is added.
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(allMeasurements, displayedCRS);
                if (positions.size() == 2) {
                    OPoint3D p1 = positions.get(0);
                    OPoint3D p2 = positions.get(1);
                    DrawGraphicsUtil.drawArrowLine(g, view, p1, p2, graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    if (last != null) {
                        //draw perpendicular
                        OLine3D line3d = new OLine3D(p1, p2, true);
                        // The mouse point is projected onto the line through p1 and p2; for
                        // example p1 (0,0,0), p2 (10,0,0) and mouse (4,3,0) give the projection
                        // (4,0,0) and a perpendicular 3 units long.
                        OPoint3D perpendicular = line3d.getProjectionPoint(last);
                        SpatialLine line = DrawUtil.createSpatialLineFromPointPair(perpendicular, last);
                        // The perpendicular is drawn dashed when the embedded-rail parameter is
                        // set and solid otherwise.
                        if (ParametersUtils.checkEmbeddedRail()) {
                            DrawGraphicsUtil.drawSpatialLineDashed(line, view, g, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        } else {
                            DrawGraphicsUtil.drawSpatialLine(line, view, g, graphicAttributes.getLineColor(),
                                    graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        }
                    }
                    // The same linear reference lookup and dashed reference line as in the
                    // one-point case follow.
                    OPoint3D p1Intern = CRSTransform.transformPoint(p1, displayedCRS, MeasureManager.INTERN_CRS);
                    CRSCoordinate coordinate = new CRSCoordinate(MeasureManager.INTERN_CRS, p1Intern.getCoordinate());
                    Object[] objs = measureManager.getLinearReferenceObject(coordinate);
                    if (objs != null) {
                        CRSSpatialObject mo = (CRSSpatialObject) objs[0];
                        SpatialLine line = (SpatialLine) mo.getObject();
                        SpatialObject transformed = line.transformCRS(MeasureManager.INTERN_CRS, displayedCRS);
                        DrawGraphicsUtil.drawSpatialLineDashed(transformed, view, g, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                    DrawGraphicsUtil.drawSpatialCoordinate(p1.getCoordinate(), view, g,
                            graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    return;
                }
            } else if (allMeasurements.length == 3) {
                // With three points nothing is drawn; the points start the detector instead.
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(allMeasurements, displayedCRS);
                if (positions.size() == 3) {
                    OPoint3D p1 = positions.get(0);
                    OPoint3D p2 = positions.get(1);
                    OPoint3D p3 = positions.get(2);
                    OPoint3D p1Intern = CRSTransform.transformPoint(p1, displayedCRS, MeasureManager.INTERN_CRS);
                    CRSCoordinate coordinate = new CRSCoordinate(MeasureManager.INTERN_CRS, p1Intern.getCoordinate());
                    Object[] objs = measureManager.getLinearReferenceObject(coordinate);
                    // A trajectory is passed only when a linear reference object exists at the
                    // first point; its data set name goes under the key
                    // "detector.trajectory_path".
                    String trajectory = null;
                    if (objs != null) {
                        trajectory = measureManager.getLinearReferenceDataSetName();
                    }
                    TreeMap<String, String> parameters = new TreeMap<String, String>();
                    if (trajectory != null) {
                        parameters.put("detector.trajectory_path", trajectory);
                    }
                    // The detector receives the three points in the displayed CRS together with
                    // that CRS name, so it does not depend on INTERN_CRS.
                    semiAutomated.start(new OPoint3D[]{p1, p2, p3}, displayedCRS, parameters);
                    // Later paints reach drawIntermediateResults and the collection step above,
                    // because crs is still null until results are collected.
                    return;
                }
            }
            // This part is reached only when none of the point counts above matched; it draws the
            // indications for a measurement spread over several viewers.
            if (!measureManager.isMeasureIn1Viewer()) {
                // With one viewer measurement and a known mouse position, an arrow goes from that
                // measurement to the mouse.
                if ((mouse != null) && (allViewMeasurements.length == 1)) {
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(allViewMeasurements[0], mouse, view, g,
                            imr, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                            graphicAttributes.getLineStroke(), true);
                } else //draw measurements
                if (allViewMeasurements.length == 2) {
                    // With two viewer measurements, an arrow joins them and, if the mouse is
                    // known, a perpendicular toward the mouse is added.
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(allViewMeasurements[0], allViewMeasurements[1],
                            view, g, imr, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                            graphicAttributes.getLineStroke(), true);
                    if (mouse != null) {
                        DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2ViewersMouse(allViewMeasurements[0],
                                allViewMeasurements[1], view, g, mouse, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                } else if (allViewMeasurements.length == 3) {
                    // With three viewer measurements, the third one takes the place of the mouse
                    // as the end of the perpendicular.
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(allViewMeasurements[0], allViewMeasurements[1],
                            view, g, imr, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                            graphicAttributes.getLineStroke(), true);
                    DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2Viewers2(allViewMeasurements[0],
                            allViewMeasurements[1], view, g, allViewMeasurements[2], graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
            }
        }
    }

    /**
     * Get CRS of measurement. Available after hasResult method.
     *
     * @return CRS
     */
    @Override
    public String getCRS() {
        // Null until detector results have been collected, and again after a full clear.
        return crs;
    }

    /**
     * Can stop measurement by double-clicking left mouse button
     *
     * @return false
     */
    @Override
    public boolean canStopMeasurement() {
        // Double-click never ends this measurement; checkWhenMeasureIn2Viewers ends it at three
        // points instead.
        return false;
    }

    //---MEASURE MAP2 ---

    /**
     * Is measure on map possible
     *
     * @return false - measuring on map 2D is not possible
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Measuring on the 2D map is refused, although drawOnMap2D still draws existing results
        // and previews.
        return false;
    }

    /**
     * Get Measure Map Actions
     *
     * @param actions measure 2D actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions  actions) {
    }

    /**
     * Draw on map
     *
     * @param g2d         Graphics2D
     * @param allMeasurements allMeasurements
     * @param view        view definition
     * @param transform   transform
     * @param last        last mouse position
     * @param graphicAttributes Graphic attributes: colors, composites, strokes
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] allMeasurements, ViewDefinition view, AffineTransform transform, OPoint3D last, GraphicAttributes graphicAttributes) {
        // Same drawing as in the viewer but through the map's affine transform and without
        // handles; lines are moved into the map view's CRS.
        if (hasResults()) {
            if (centerLine != null) {
                SpatialObject line = centerLine.transformTo(view.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g2d, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (leftLine != null) {
                SpatialObject line = leftLine.transformTo(view.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g2d, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (rightLine != null) {
                SpatialObject line = rightLine.transformTo(view.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g2d, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (pixelPoints != null) {
                for (int i = 0; i < pixelPoints.size(); i++) {
                    OPoint3D point = pixelPoints.get(i);
                    // Each pixel point is transformed from crs into the map view's CRS before its
                    // rectangle is drawn.
                    OPoint3D work = CRSTransform.transformPoint(point, crs, view.getCRS());
                    DrawGraphicsUtil.drawSmallRectangleOnMap2D(g2d, transform, work,
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
            }
        } else {
            //draw current measurement lines
            ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(allMeasurements, view.getCRS());
            // Only one or two picked points are previewed on the map; three or more draw nothing
            // in this branch.
            if (positions.size() == 1) {
                OPoint3D p1 = positions.get(0);
                // The arrow to the mouse is drawn only while a last mouse position is known.
                if (last != null) {
                    DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, transform, p1, last, graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(p1.getCoordinate(), transform, g2d,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else if (positions.size() == 2) {
                OPoint3D p1 = positions.get(0);
                OPoint3D p2 = positions.get(1);
                DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, transform, p1, p2, graphicAttributes.getLineColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                if (last != null) {
                    //draw perpendicular
                    OLine3D line3d = new OLine3D(p1, p2, true);
                    // Same projection as in the viewer preview: the mouse point is dropped onto
                    // the line through p1 and p2, and a segment joins the two.
                    OPoint3D perpendicular = line3d.getProjectionPoint(last);
                    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(perpendicular, last);
                    // Dashed or solid again follows the embedded-rail parameter.
                    if (ParametersUtils.checkEmbeddedRail()) {
                        DrawGraphicsUtil.drawSpatialLineDashedOnMap2D(line, transform, g2d, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    } else {
                        DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g2d, graphicAttributes.getLineColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                }
                // The handle at the first point is drawn last, so it lies above the arrow and
                // perpendicular.
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(p1.getCoordinate(), transform, g2d,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    // ---- RESULTS ----

    /**
     * get array of measure objects
     *
     * @return measure objects
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Only the center, left and right lines are returned, in that order; detected features and
        // the line built from them are not.
        ArrayList<MeasureObject> result = new ArrayList<MeasureObject>();
        if (centerLine != null) {
            result.add(centerLine);
        }
        if (leftLine != null) {
            result.add(leftLine);
        }
        if (rightLine != null) {
            result.add(rightLine);
        }
        // With no lines the result is an empty array, never null.
        return result.toArray(new MeasureObject[0]);
    }

    /**
     * Get a measure object line built from the center, left and right lines
     *
     * @param id id
     * @return measure object line
     */
    @Override
    public MeasureObject getSpatialObject(String id) {
        // The existing lines, in the order center, left, right, are merged by the utility into one
        // measure object carrying the given id.
        if (hasResults()) {
            ArrayList<MeasureObject> list = new ArrayList<MeasureObject>();
            if (centerLine != null) {
                list.add(centerLine);
            }
            if (leftLine != null) {
                list.add(leftLine);
            }
            if (rightLine != null) {
                list.add(rightLine);
            }
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(list.toArray(new MeasureObject[0]), id);
        }
        // Null whenever no results exist.
        return null;
    }

    /**
     * get measure object corresponding to measure object id as a rectangle
     *
     * @param handleIndex the handle index - not used
     * @param id   id - not used
     * @return measure object rectangle - null
     */
    @Override
    public MeasureObject getSpatialObject2(int handleIndex, String id) {
        // Always returns null, whatever arguments are passed.
        return null;
    }

    /**
     * Get Spatial objects - one for each line.
     *
     * @param handleIndex the handleIndex - not used
     * @param id          id
     * @return list of measure objects
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int handleIndex, String id) {
        // Same line order as getSpatialObject, but the utility returns a list with one object per
        // line, built with the given id.
        if (hasResults()) {
            ArrayList<MeasureObject> list = new ArrayList<MeasureObject>();
            if (centerLine != null) {
                list.add(centerLine);
            }
            if (leftLine != null) {
                list.add(leftLine);
            }
            if (rightLine != null) {
                list.add(rightLine);
            }
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(list.toArray(new MeasureObject[0]), id);
        }
        // Null whenever no results exist.
        return null;
    }

    /**
     * Get the list of detected features
     *
     * @return list of detected features
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        // Returns the field itself, which is null unless detection ran in points mode and has not
        // been cleared since.
        return detectedFeatures;
    }

    // ---- CHECK MEASUREMENT ----

    /**
     * Check measurement to see if it can be stopped when being made in 2 viewers
     *
     * @param allViewMeasurements all viewer measurements
     * @return true if can stop it false otherwise
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> allViewMeasurements) {
        // 3 points for rail
        if (allViewMeasurements.size() >= 3) {
            // The measurement can stop once three or more viewer measurements exist, matching the
            // three points used to start detection.
            return true;
        }
        return false;
    }

    // ---- EDITION OF PRIMARY POINTS ----

    /**
     * Does measure tool accept the replacement of a measure point
     *
     * @param viewer                viewer
     * @param allViewerMeasurements all view measurements
     * @param e                     mouse event
     * @return true if the point can be replaced
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] allViewerMeasurements, MouseEvent e) {
        // Replacing a handle is decided by EditUtil.
        return editUtil.canReplaceMeasureHandle(viewer, allViewerMeasurements, e);
    }

    /**
     * Replace measure point
     *
     * @param viewer                viewer
     * @param allViewerMeasurements all view measurements
     * @param e                     mouse event
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] allViewerMeasurements,
                                     MouseEvent e) {
        // The replacement itself is also done by EditUtil.
        editUtil.replaceMeasureHandle(viewer, allViewerMeasurements, e);
    }

    /**
     * Does measurement allow for the removal of a measure handle
     *
     * @param viewer viewer
     * @param e      mouse event
     * @return true if can remove false otherwise
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
        // Removal is checked by EditUtil, with 2 passed through as its third argument.
        return editUtil.canRemoveMeasureHandle(viewer, e, 2);
    }

    /**
     * Remove a measure handle
     *
     * @param viewer viewer
     * @param e      mouse event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
        // The handle is removed by EditUtil.
        editUtil.removeMeasureHandle(viewer, e);
    }

    /**
     * Can measurement be stopped after double click by mouse
     *
     * @param allMeasurements measurements
     * @return true if it can be stopped
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> allMeasurements) {
        // Always false, in line with canStopMeasurement.
        return false;
    }

    /**
     * Is mouse above an existing line segment
     *
     * @param viewer                viewer
     * @param allViewerMeasurements view measurements
     * @param e                     mouse event
     * @return true if above line segment
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] allViewerMeasurements, MouseEvent e) {
        // The line-segment hit test is done by EditUtil.
        return editUtil.aboveLineSegment(viewer, allViewerMeasurements, e);
    }

    /**
     * Add point when mouse click is above a line segment
     *
     * @param viewer                viewer
     * @param allViewerMeasurements view measurements
     * @param e                     mouse event
     * @return true if added point
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] allViewerMeasurements, MouseEvent e) {
        // Adding a point on a line segment is done by EditUtil, which reports whether a point was
        // added.
        return editUtil.addPointWhenAboveLineSegment(viewer, allViewerMeasurements, e);
    }

    // ---- SAVE STATE ----

    /**
     * Set save state to true
     */
    @Override
    public void setSaved() {
        // The saved flag is reset by clearSaved and by a full clearResults.
        saved = true;
    }

    /**
     * Set save state to false
     */
    @Override
    public void clearSaved() {
        // Marks the current results as not saved.
        saved = false;
    }

    /**
     * Is data saved or not
     *
     * @return true if data is saved
     */
    @Override
    public boolean isSaved() {
        // Reports the flag set by setSaved.
        return saved;
    }

    /**
     * Set new Spatial Object
     *
     * @param id id of spatial object
     * @param so spatial object
     */
    @Override
    public void setNewSpatialObject(String id, SpatialObject so) {
    }

    /**
     * Changed measure options
     */
    @Override
    public void changedMeasureOptions() {
    }

    /**
     * Get the spatial box (if it exists) for the associated parent id
     *
     * @param id id of measure object
     * @return spatial box
     */
    @Override
    public SpatialBox getDisplayBox(String id) {
        // Always null: this control keeps no display box.
        return null;
    }

    /**
     * Set the display box
     *
     * @param sb display box
     **/
    @Override
    public void setDisplayBox(SpatialBox sb) {
    }

    /**
     * Create point cloud selection MO - point cloud
     */
    @Override
    public void createPointCloudSelection() {
    }

    /**
     * Get display handles as a DisplayHotspotList
     *
     * @param transformCRS transformation CRS
     * @return null
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String transformCRS) {
        // Always null, whatever CRS is passed.
        return null;
    }

    /**
     * Get the pixel points
     *
     * @return null
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        // Always returns null.
        return null;
    }

    //-------------- EXPORT ------------

    /**
     * Get attribute of the measurement
     *
     * @param functionId   type of attribute
     * @param export crs
     * @param mapViewer    mapViewer
     * @return attribute value (double)
     */
    @Override
    public Double getAttributeFormula(int functionId, String export, MapViewer mapViewer) {
        // Without results every function gives null.
        if (!hasResults()) {
            return null;
        }
        // Single-point and two-point distance functions all give null for this control.
        if (functionId == MeasureAttributeFunction.POINT1_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT1_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT1_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT2_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT2_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT2_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        }
        // length XYZ of the left line, else of the center line
        if (functionId == MeasureAttributeFunction.LENGTH_XYZ) {
            // The left line takes priority and the center line is the fallback; with only a right
            // line or only a rail line this gives null.
            if (leftLine != null) {
                return MeasureObjectUtil.getLengthXYZ(leftLine, MeasureManager.INTERN_CRS);
            } else if (centerLine != null) {
                return MeasureObjectUtil.getLengthXYZ(centerLine, MeasureManager.INTERN_CRS);
            }
            return null;
        }
        // length XY of the left line, else of the center line
        if (functionId == MeasureAttributeFunction.LENGTH_XY) {
            if (leftLine != null) {
                // Same priority as for the XYZ length: left line first, center line second.
                return MeasureObjectUtil.getLengthXY(leftLine, MeasureManager.INTERN_CRS);
            } else if (centerLine != null) {
                return MeasureObjectUtil.getLengthXY(centerLine, MeasureManager.INTERN_CRS);
            }
            return null;
        }
        // length Z of the left line, else of the center line
        if (functionId == MeasureAttributeFunction.LENGTH_Z) {
            if (leftLine != null) {
                // Same priority for the Z length.
                return MeasureObjectUtil.getLengthZ(leftLine, MeasureManager.INTERN_CRS);
            } else if (centerLine != null) {
                return MeasureObjectUtil.getLengthZ(centerLine, MeasureManager.INTERN_CRS);
            }
            return null;
        }
        // Area, slope, slant, curve distance, clearance and span give null.
        if (functionId == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.AREA_XY) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.SLOPE) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.SLANT) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.SPAN) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear reference values come from the manager and do not depend on this control's
            // lines.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }
        // width between the left and right lines
        if (functionId == MeasureAttributeFunction.WIDTH_RAIL) {
            // Width needs both side lines, as in setLabels.
            if ((leftLine != null) && (rightLine != null)) {
                return MeasureObjectUtil.calculateWidth(leftLine, rightLine);
            }
            return null;
        }

        // The second set of lengths uses only the right line, with no fallback.
        if (functionId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            if (rightLine != null) {
                return MeasureObjectUtil.getLengthXYZ(rightLine, MeasureManager.INTERN_CRS);
            }
            return null;
        }
        if (functionId == MeasureAttributeFunction.LENGTH_XY_2) {
            if (rightLine != null) {
                return MeasureObjectUtil.getLengthXY(rightLine, MeasureManager.INTERN_CRS);
            }
            return null;
        }
        if (functionId == MeasureAttributeFunction.LENGTH_Z_2) {
            if (rightLine != null) {
                return MeasureObjectUtil.getLengthZ(rightLine, MeasureManager.INTERN_CRS);
            }
            return null;
        }
        // Circle and center-point functions give null.
        if (functionId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            // The remaining linear reference values also come straight from the manager.
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        if (functionId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        if (functionId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        if (functionId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }
        if (functionId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z range, minimum and maximum are likewise asked of the manager.
            return measureManager.getCenterZRangeAttributeFormula();
        }
        if (functionId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        }
        if (functionId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        }
        // All values for points 3 to 20, and the angle, give null.
        if (functionId == MeasureAttributeFunction.POINT3_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT4_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT5_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT6_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT7_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT8_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT9_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT10_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT11_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT12_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT13_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT14_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT15_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT16_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT17_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT18_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT19_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT20_X) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT3_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT4_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT5_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT6_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT7_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT8_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT9_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT10_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT11_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT12_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT13_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT14_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT15_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT16_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT17_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT18_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT19_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.POINT20_Z) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        // Any function not listed above also gives null.
        return null;

    }

    /**
     * Get attribute of the measurement
     *
     * @param functionId   type of attribute
     * @return attribute value (integer)
     */
    @Override
    public Integer getAttributeFormulaInt(int functionId) {
        // Every path of this method returns null, with or without results.
        if (!hasResults()) {
            return null;
        }
        if (functionId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    /**
     * Get the measure functions for the Measure Attribute Editor for the measure type
     *
     * @param measureType the measure type
     * @return list of functions
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType) {
        // Measure type 5 and measure type 1 get the same seven functions; any other type gets an
        // empty list.
        ArrayList<Integer> result = new ArrayList<Integer>();
        if (measureType == 5) {
            result.add(MeasureAttributeFunction.LENGTH_XYZ);
            result.add(MeasureAttributeFunction.LENGTH_XY);
            result.add(MeasureAttributeFunction.LENGTH_Z);
            result.add(MeasureAttributeFunction.WIDTH_RAIL);
            result.add(MeasureAttributeFunction.LENGTH_XYZ_2);
            result.add(MeasureAttributeFunction.LENGTH_XY_2);
            result.add(MeasureAttributeFunction.LENGTH_Z_2);
        } else if (measureType == 1) {
            result.add(MeasureAttributeFunction.LENGTH_XYZ);
            result.add(MeasureAttributeFunction.LENGTH_XY);
            result.add(MeasureAttributeFunction.LENGTH_Z);
            result.add(MeasureAttributeFunction.WIDTH_RAIL);
            result.add(MeasureAttributeFunction.LENGTH_XYZ_2);
            result.add(MeasureAttributeFunction.LENGTH_XY_2);
            result.add(MeasureAttributeFunction.LENGTH_Z_2);
        }
        return result;
    }
}
