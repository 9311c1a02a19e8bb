/*
 * Measures a road mark from two clicked points by handing them to a semi-automated road-mark
 * detection and keeping the lines it returns. drawMeasurement is the main path. With one point it
 * draws an arrow toward the mouse. With two points it starts the detection. On a later repaint,
 * once the detection reports results, it sorts them into center, left and right line groups and
 * merges each group into one line. It then focuses the views and fills the length labels. The
 * field crs acts as the results flag: hasResults and every draw, export and attribute method
 * branch on it, and clearResults resets all of this state. Handle editing is passed on to an
 * EditUtil built around this control.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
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

/**
 * RoadMark two points measurement.
 */
public class MeasureRoadMark2Points extends MeasureControl {

    /**
     * Shared manager used for display units, info rows, view focusing, repainting and the
     * linear-reference and center-Z attribute values.
     */
    private MeasureManager measureManager;
    /**
     * Detection helper bound to the road-mark feature type. It is started in drawMeasurement once
     * two points exist. While it is busy, new clicks are refused. Its results are read once and
     * then cleared.
     */
    private SemiAutomated semiAutomated;
    /**
     * Helper that all handle-editing methods below pass their calls to; it is given this control
     * so it can work on it.
     */
    private EditUtil editUtil;

    //Measurements
    private String crs;
    /**
     * Single line merged from centerLines. getActiveMeasureObject prefers it over leftLine and
     * rightLine, so lengths and view focus come from it whenever it is non-null.
     */
    private MeasureObject centerLine;
    /**
     * Single line merged from leftLines; used for labels and attributes only when centerLine is
     * null.
     */
    private MeasureObject leftLine;
    /**
     * Single line merged from rightLines; used for labels and attributes only when both centerLine
     * and leftLine are null.
     */
    private MeasureObject rightLine;
    /**
     * Per-group lines as converted from the detection results. Export methods return these arrays,
     * not the merged single lines. clearSaved rebuilds the merged lines from them.
     */
    private MeasureObject[] centerLines;
    private MeasureObject[] leftLines;
    private MeasureObject[] rightLines;
    /**
     * Formatted length strings under the keys lengthXYZ, lengthXY and lengthZ. setLabels writes
     * them and getInfoProperties reads them.
     */
    private HashMap<String, String> labels;
    /**
     * Set by setSaved and cleared by clearSaved or clearResults; the value is only stored and
     * reported back through isSaved.
     */
    private boolean saved;

    /**
     * Creates a new measurement of a roadmark.
     *
     * @param measureManager Measure manager
     */
    public MeasureRoadMark2Points(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The false flag is passed as is to EditUtil; this control is handed over so handle edits
        // act on it.
        this.editUtil = new EditUtil(measureManager, this, false);
        // Binding the helper to the road-mark feature type decides which kind of object the two
        // clicked points are turned into.
        this.semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_ROAD_MARK);
        // Starts empty, so getInfoProperties would read null values until setLabels has run.
        this.labels = new HashMap<String, String>();
    }

    /**
     * Type of measure control.
     *
     * @return Type
     */
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        // The spatial type is asked from the detector manager for the road-mark feature type, so
        // it follows whatever that manager maps road marks to.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_ROAD_MARK, 0);
    }

    @Override
    public int getMode() {
        return 31;
    }

    /**
     * Short description of measure control.
     *
     * @return Measure description
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Title of the measure control.
     *
     * @return Title
     */
    public static String getTitle() {
        // The second argument is the fallback text used when the language key has no entry.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.roadmark_2points", "Road mark with 2 points");
    }

    /**
     * When this measure control can accept more measure points.
     *
     * @return Accept
     */
    @Override
    public boolean acceptsMeasureClick() {
        // While a detection is running, more clicks are refused, so the points it was started with
        // stay as they are.
        if (semiAutomated.busy())
            return false;
        return true;
    }

    /**
     * Clears the results.
     *
     * @param maxNumberOfPoints Max number of points
     */
    @Override
    public void clearResults(int maxNumberOfPoints) {
        // Any running detection is stopped before the fields are reset.
        semiAutomated.stop();

        // Setting crs to null makes hasResults false, so the next repaint goes back into the
        // point-and-detection branch of drawMeasurement.
        this.crs = null;
        this.centerLine = null;
        this.leftLine = null;
        this.rightLine = null;
        this.centerLines = null;
        this.leftLines = null;
        this.rightLines = null;
        // The map is cleared, not replaced, so the same instance stays in use for later setLabels
        // calls.
        labels.clear();

        this.saved = false;
    }

    /**
     * This method displays results in measure control panel grid.
     *
     * @param threshold_zMic Error value
     * @param hideZMic       Hide the error
     * @return List of info properties.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double threshold_zMic, boolean hideZMic) {
        // Values come from the labels map. If setLabels found no active line, the map is empty and
        // each value is null even though results exist.
        if (hasResults()) {
            String lengthXYZ_display = labels.get("lengthXYZ");
            String lengthXY_display = labels.get("lengthXY");
            String lengthZ_display = labels.get("lengthZ");
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            properties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"),
                    lengthXY_display, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"),
                    lengthXYZ_display, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            properties.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"),
                    lengthZ_display, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            // The results branch passes false here and the empty branch below passes true; the
            // manager decides what rows that flag adds.
            measureManager.addLinearReferenceInfoProperty(properties, false);
            measureManager.addCenterZRangeInfoProperty(properties, false);
            // Either the error row or a default placeholder is added, so the row count is the same
            // whether the error is shown or hidden.
            if (!hideZMic)
                properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(threshold_zMic, 3), ""));
            else
                properties.add(InfoProperty.getDefaultInfoProperty());
            // Pads with default rows up to MAX_LABELS_RESULT so the grid always gets a fixed
            // number of rows. For example, six rows with a limit of ten gets four defaults. A list
            // already at or above the limit is left as is.
            for (int a = properties.size(); a < MeasureManager.MAX_LABELS_RESULT; a++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        } else {
            // Mirrors the layout of the results branch with empty values, so the grid keeps the
            // same rows before any detection has finished.
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));
            measureManager.addLinearReferenceInfoProperty(properties, true);
            measureManager.addCenterZRangeInfoProperty(properties, true);
            if (!hideZMic)
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            else
                properties.add(InfoProperty.getDefaultInfoProperty());
            for (int a = properties.size(); a < MeasureManager.MAX_LABELS_RESULT; a++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        }
    }

    /**
     * Picks one merged line in the fixed order center, left, right. For example, with only left
     * and right lines present, the left line is returned. It returns null when none of the three
     * is set.
     */
    private MeasureObject getActiveMeasureObject() {
        if (centerLine != null)
            return centerLine;
        else if (leftLine != null)
            return leftLine;
        else if (rightLine != null)
            return rightLine;
        return null;
    }

    @Override
    public void setLabels() {
        // Clearing first means stale lengths disappear when there is no active line to measure.
        labels.clear();
        MeasureObject mr = getActiveMeasureObject();
        if (mr != null) {
            // The result array is read as r[0] for the XYZ length, r[1] for the XY length and r[2]
            // for the Z length, all computed in the internal CRS.
            double[] r = MeasureObjectUtil.calculateLengths(mr, MeasureManager.INTERN_CRS);
            // Each length is formatted in the manager's display unit with three decimals.
            String lengthXYZ_display = measureManager.getUnitValue1(r[0], 3, false);
            labels.put("lengthXYZ", lengthXYZ_display);
            String lengthXY_display = measureManager.getUnitValue1(r[1], 3, false);
            labels.put("lengthXY", lengthXY_display);
            String lengthZ_display = measureManager.getUnitValue1(r[2], 3, false);
            labels.put("lengthZ", lengthZ_display);

            // Also hands the active line's bounds coordinate to the manager, so this call updates
            // more than the label map.
            measureManager.setBoundsCoordinate(mr.getCRSCoordinateFromBounds());
        }
    }

    @Override
    public boolean hasResults() {
        // crs is set only in drawMeasurement when detection results are taken over, and it is
        // reset to null in clearResults.
        if (crs != null)
            return true;
        return false;
    }

    @Override
    public void drawMeasurement(Graphics2D g2,
                                ViewerComponent insetViewer,
                                PointMeasurement[] pointMeasurements,
                                ViewerMeasurement[] viewerMeasurements,
                                ViewProjection viewProjection,
                                String measuresCRS,
                                OPoint3D mouse3DPosition,
                                Point mouse2DPosition,
                                Rectangle viewerRect,
                                GraphicAttributes graphicAttributes,
                                boolean selected,
                                boolean selectedPoint,
                                boolean selectedPointAdd) {
        // With results, each merged line that exists is drawn along with its handle points. The
        // per-group arrays are not drawn one by one.
        if (hasResults()) {
            //Draw lines
            if (centerLine != null) {
                // Each merged line is transformed into the viewer's measurement CRS on every
                // repaint; the stored line stays in its own CRS.
                SpatialObject so = centerLine.transformTo(measuresCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(insetViewer, so, viewProjection, mouse2DPosition, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            }
            if (leftLine != null) {
                SpatialObject so = leftLine.transformTo(measuresCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(insetViewer, so, viewProjection, mouse2DPosition, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            }
            if (rightLine != null) {
                SpatialObject so = rightLine.transformTo(measuresCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(insetViewer, so, viewProjection, mouse2DPosition, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            }
        } else {
            // While the detection still has intermediate output to draw, nothing else is painted
            // in this frame.
            if (semiAutomated.drawIntermediateResults(g2, viewProjection))
                return;
            else if (semiAutomated.hasResults()) {
                // Setting crs here turns hasResults true for every later call, so this branch runs
                // once per detection result.
                crs = MeasureManager.INTERN_CRS;
                ArrayList<MeasureObject> centerLinesL = new ArrayList<MeasureObject>();
                ArrayList<MeasureObject> leftLinesL = new ArrayList<MeasureObject>();
                ArrayList<MeasureObject> rightLinesL = new ArrayList<MeasureObject>();
                // Each returned object is sorted by its properties into exactly one of the three
                // groups, checked as center, then left, then right. Objects matching none of them
                // are dropped.
                MeasureObject[] mos = semiAutomated.getMeasureObjects();
                for (int a = 0; a < mos.length; a++) {
                    MeasureObject m = mos[a];
                    TreeMap properties = m.getProperties();
                    int groupID = DetectionManager.getGroupId(properties);
                    if (DetectionManager.isCenterLine(properties)) {
                        // Each matching object becomes a line in the internal CRS and keeps its
                        // detection group id.
                        MeasureObject mo = MeasureObjectUtil.createMeasureObjectLine(m, crs);
                        mo.setGroupId(groupID);
                        centerLinesL.add(mo);
                    } else if (DetectionManager.isLeftLine(properties)) {
                        MeasureObject mo = MeasureObjectUtil.createMeasureObjectLine(m, crs);
                        mo.setGroupId(groupID);
                        leftLinesL.add(mo);
                    } else if (DetectionManager.isRightLine(properties)) {
                        MeasureObject mo = MeasureObjectUtil.createMeasureObjectLine(m, crs);
                        mo.setGroupId(groupID);
                        rightLinesL.add(mo);
                    }
                }
                // Only the first non-empty group of lines is marked as parent
                boolean parent = false;
                // Parent marking works as an example: with no center lines, two left lines and one
                // right line, both left lines are marked as parent and the right line is not.
                this.centerLines = centerLinesL.toArray(new MeasureObject[0]);
                if (centerLines.length > 0) {
                    for (int a = 0; a < centerLines.length; a++) {
                        centerLines[a].setParentObject(true);
                    }
                    parent = true;
                }
                this.leftLines = leftLinesL.toArray(new MeasureObject[0]);
                if (!parent && leftLines.length > 0) {
                    for (int a = 0; a < leftLines.length; a++) {
                        leftLines[a].setParentObject(true);
                    }
                    parent = true;
                }
                this.rightLines = rightLinesL.toArray(new MeasureObject[0]);
                if (!parent && rightLines.length > 0) {
                    for (int a = 0; a < rightLines.length; a++) {
                        rightLines[a].setParentObject(true);
                    }
                }
                // Each group is merged into one line with a null CRS argument. These merged lines
                // are what get drawn and measured.
                this.centerLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(centerLines, null);
                this.leftLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(leftLines, null);
                this.rightLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(rightLines, null);

                // The detection's results are discarded once they have been copied into this
                // control's fields.
                semiAutomated.clearResults();

                MeasureObject mRefer;
                // The views are focused on the line that getActiveMeasureObject picks, so the
                // center line is preferred.
                if ((mRefer = getActiveMeasureObject()) != null)
                    measureManager.focusAllViews(mRefer.getCRSCoordinateForFocusViews(measureManager));
                // Labels are computed only after the merged lines are set, because setLabels reads
                // getActiveMeasureObject.
                setLabels();
                // The repaint request lets the next frame take the results branch and draw the
                // lines.
                measureManager.refresh(true);
                return;
            } else if (pointMeasurements.length == 1) {
                // If fewer world positions come back than points were given, the size check fails
                // and drawing falls through to the two-viewer arrow code below.
                ArrayList<OPoint3D> ps = DrawUtil.getWorldPositions(pointMeasurements, measuresCRS);
                if (ps.size() == 1) {
                    OPoint3D p = ps.get(0);
                    if (mouse3DPosition != null)
                        DrawGraphicsUtil.drawArrowLine(g2, viewProjection, p, mouse3DPosition, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    DrawGraphicsUtil.drawSpatialCoordinate(p.getCoordinate(), viewProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    return;
                }
            } else if (pointMeasurements.length == 2) {
                // With two resolved points, the detection is started on them in the measurement
                // CRS with an empty hints map. Its output is picked up by the branches above on
                // later repaints.
                ArrayList<OPoint3D> ps = DrawUtil.getWorldPositions(pointMeasurements, measuresCRS);
                if (ps.size() == 2) {
                    OPoint3D p1 = ps.get(0);
                    OPoint3D p2 = ps.get(1);
                    TreeMap hints = new TreeMap();
                    semiAutomated.start(new OPoint3D[]{p1, p2}, measuresCRS, hints);
                    return;
                }
            }

            // Reached only when no earlier branch returned. When measuring across two viewers, it
            // draws a guide arrow from one viewer point toward the mouse, or between two viewer
            // points.
            if (!measureManager.isMeasureIn1Viewer()) {
                if (mouse2DPosition != null && viewerMeasurements.length == 1) {
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(viewerMeasurements[0], mouse2DPosition, viewProjection, g2, viewerRect,
                            graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                } else if (viewerMeasurements.length == 2) {
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewProjection, g2, viewerRect,
                            graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(),
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                }
            }
        }
    }

    @Override
    public String getCRS() {
        // Stays null until detection results have been taken over, which also makes it the results
        // flag that hasResults checks.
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
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {

    }

    @Override
    public void drawOnMap2D(Graphics2D g2,
                            PointMeasurement[] pointMeasurements,
                            ViewDefinition viewDefinition,
                            AffineTransform viewTransform,
                            OPoint3D mouse3DPosition,
                            GraphicAttributes graphicAttributes) {
        // The map view draws the same three merged lines, transformed into the map view's CRS and
        // placed by the view transform, with no handle points.
        if (hasResults()) {
            //Draw lines
            if (centerLine != null) {
                SpatialObject so = centerLine.transformTo(viewDefinition.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, viewTransform, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (leftLine != null) {
                SpatialObject so = leftLine.transformTo(viewDefinition.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, viewTransform, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (rightLine != null) {
                SpatialObject so = rightLine.transformTo(viewDefinition.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, viewTransform, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
        } else {
            // Without results, only the single-point case is drawn on the map. With two points
            // nothing is drawn here while detection runs.
            ArrayList<OPoint3D> ps = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
            if (ps.size() == 1) {
                OPoint3D p = ps.get(0);
                if (mouse3DPosition != null)
                    DrawGraphicsUtil.drawArrowLineOnMap2D(g2, viewTransform, p, mouse3DPosition, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(p.getCoordinate(), viewTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Collects the per-group lines in center, left, right order. It returns an empty array
        // when no groups have been set.
        ArrayList<MeasureObject> mos = new ArrayList<MeasureObject>();
        if (centerLines != null) {
            for (int a = 0; a < centerLines.length; a++) {
                mos.add(centerLines[a]);
            }
        }
        if (leftLines != null) {
            for (int a = 0; a < leftLines.length; a++) {
                mos.add(leftLines[a]);
            }
        }
        if (rightLines != null) {
            for (int a = 0; a < rightLines.length; a++) {
                mos.add(rightLines[a]);
            }
        }
        return mos.toArray(new MeasureObject[0]);
    }

    /**
     * Returns all lines combined into one line in the given CRS.
     *
     * @param crs CRS
     * @return Spatial object
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        // All groups are joined into one list and merged into a single line in the requested CRS.
        // Null is returned without results.
        if (hasResults()) {
            ArrayList<MeasureObject> mos = new ArrayList<MeasureObject>();
            if (centerLines != null) {
                for (int a = 0; a < centerLines.length; a++) {
                    mos.add(centerLines[a]);
                }
            }
            if (leftLines != null) {
                for (int a = 0; a < leftLines.length; a++) {
                    mos.add(leftLines[a]);
                }
            }
            if (rightLines != null) {
                for (int a = 0; a < rightLines.length; a++) {
                    mos.add(rightLines[a]);
                }
            }
            // The merge receives every group line together, so center, left and right lines end up
            // in one object.
            MeasureObject mo = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(mos.toArray(new MeasureObject[0]), crs);
            return mo;
        } else
            return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int choice, String crs) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int choice, String crs) {
        // Same collection as getSpatialObject, but converted into a list of lines in the requested
        // CRS instead of one merged object; the choice argument is not used.
        if (hasResults()) {
            ArrayList<MeasureObject> mos = new ArrayList<MeasureObject>();
            if (centerLines != null) {
                for (int a = 0; a < centerLines.length; a++) {
                    mos.add(centerLines[a]);
                }
            }
            if (leftLines != null) {
                for (int a = 0; a < leftLines.length; a++) {
                    mos.add(leftLines[a]);
                }
            }
            if (rightLines != null) {
                for (int a = 0; a < rightLines.length; a++) {
                    mos.add(rightLines[a]);
                }
            }
            ArrayList<MeasureObject> mosL = MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(mos.toArray(new MeasureObject[0]), crs);
            return mosL;
        } else
            return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // Two or more viewer measurements are enough for the two-viewer check to pass.
        if (viewerMeasurements.size() >= 2)
            return true;
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent imageViewer, MouseEvent e) {
        // Passes 2 as the extra argument when asking EditUtil whether a handle may be removed.
        return editUtil.canRemoveMeasureHandle(imageViewer, e, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent imageViewer, MouseEvent e) {
        editUtil.removeMeasureHandle(imageViewer, e);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return editUtil.aboveLineSegment(viewerComponent, viewerMeasurements, e);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return editUtil.addPointWhenAboveLineSegment(mapViewer, viewerMeasurements, e);
    }

    @Override
    public void setSaved() {
        this.saved = true;
    }

    @Override
    public void clearSaved() {
        this.saved = false;
        // Rebuilds the three merged lines from the group arrays with a null CRS, the same way
        // drawMeasurement first builds them.
        this.centerLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(centerLines, null);
        this.leftLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(leftLines, null);
        this.rightLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(rightLines, null);
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void setNewSpatialObject(String crs, SpatialObject newActiveSpatialObject) {

    }

    @Override
    public void changedMeasureOptions() {

    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {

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
     * The measureType argument is not used. The same three length functions, XYZ, XY and Z, are
     * reported for every type.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType) {
        ArrayList<Integer> functions = new ArrayList<Integer>();
        functions.add(MeasureAttributeFunction.LENGTH_XYZ);
        functions.add(MeasureAttributeFunction.LENGTH_XY);
        functions.add(MeasureAttributeFunction.LENGTH_Z);
        return functions;
    }

    /**
     * Returns the value of an attribute function for this measurement.
     *
     * @param function  Attribute function
     * @param crs       CRS
     * @param mapViewer Map viewer
     * @return Value, or null when the function isn't supported
     */
    @Override
    public Double getAttributeFormula(int function, String crs, MapViewer mapViewer) {
        // Without results every function yields null. Only the length functions and the
        // linear-reference and center-Z functions give values; every other listed function returns
        // null.
        if (!hasResults())
            return null;
        if (function == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else if (function == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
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
            // Lengths come from the active merged line and are always computed in the internal
            // CRS. Neither the crs argument nor mapViewer is used.
            return MeasureObjectUtil.getLengthXYZ(getActiveMeasureObject(), MeasureManager.INTERN_CRS);
        } else if (function == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(getActiveMeasureObject(), MeasureManager.INTERN_CRS);
        } else if (function == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(getActiveMeasureObject(), MeasureManager.INTERN_CRS);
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
            // Linear-reference values are taken from the measure manager, not computed from this
            // control's lines.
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
            // The center-Z range, minimum and maximum are also taken from the measure manager.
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
            return null;
        }
        // Function codes not listed above also yield null.
        return null;
    }

    /**
     * Returns the integer value of an attribute function for this measurement.
     *
     * @return Formula, if formula isn't used than return null
     */
    @Override
    public Integer getAttributeFormulaInt(int function) {
        // Without results null is returned. With results every function, ATTACHMENTS included,
        // still yields null.
        if (!hasResults())
            return null;
        if (function == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

}
