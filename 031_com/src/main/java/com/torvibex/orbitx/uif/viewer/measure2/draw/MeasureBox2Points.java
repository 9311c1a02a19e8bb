/*
 * Turns two picked points into a rectangular 3D box measurement, shows a live preview while only
 * one point is picked, and reports the box's volume, two baselines and height. drawMeasurement
 * does most of the work. Once two point measurements resolve, it builds the box from the first
 * point and a base-plane point, using width and height from ParametersUtils, and stores it in
 * spatialBoxObject. It then fills the label cache, focuses and refreshes the views, and starts
 * boxSelectionCreator. With one point in a single viewer, it draws a preview that follows the
 * handler and caches the preview corners in selectedCoordinates, so later repaints and drawOnMap2D
 * can draw the same shape. A box can also arrive from outside through setNewSpatialObject or
 * setDisplayBox, and clearResults resets every piece of this state together.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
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
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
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
 * A measurement control whose results exist exactly when spatialBoxObject is non-null. Nearly
 * every query returns null or empty placeholders until a box has been built or set.
 */
public class MeasureBox2Points extends MeasureControl {

    /**
     * Shared manager that supplies the display unit, view focusing, refresh and the extra info
     * rows. It is also passed into the box object's label and formula calls.
     */
    private MeasureManager measureManager;
    /**
     * Started each time a box is built or set. While it reports busy, acceptsMeasureClick rejects
     * new clicks.
     */
    private BoxSelectionCreator boxSelectionCreator;
    /**
     * The finished box in its own CRS. A non-null value is the only test hasResults uses.
     */
    private SpatialBoxObject spatialBoxObject;
    /**
     * Base-plane point worked out by the single-viewer preview, kept in the display CRS. When the
     * second measurement arrives it is reused, so the final box matches the last preview instead
     * of being recomputed from the second viewer measurement.
     */
    private CRSCoordinate planeCoordinate;
    /**
     * Preview cache in the display CRS that was current when it was filled. It holds either 1
     * entry (only the first pick) or 8 corners: bottom c, d, b, a at indices 0 to 3, then top c,
     * d, b, a at indices 4 to 7. Both drawing methods depend on this order.
     */
    private ArrayList<CRSCoordinate> selectedCoordinates;
    /**
     * Formatted result strings under the keys volume, baseline1, baseline2 and height. setLabels
     * fills it and getInfoProperties reads it.
     */
    private HashMap<String, String> labelValues;
    private boolean saved;

    /**
     * The selection creator gets the same manager instance, so both work against the same views.
     */
    public MeasureBox2Points(MeasureManager measureManager) {
        this.measureManager = measureManager;
        boxSelectionCreator = new BoxSelectionCreator(measureManager);
        this.selectedCoordinates = new ArrayList<>();
        labelValues = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.BOX;
    }

    @Override
    public int getMeasureType() {
        return 7;
    }

    @Override
    public int getMode() {
        return 70;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static, so the title can be read without an instance. getDescription returns the same text.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.2points", "Box with 2 clicks");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Blocks a new measurement click while the selection for the current box is still running.
        if (boxSelectionCreator.busy()) {
            return false;
        }
        return true;
    }

    /**
     * The to2DType argument is not used. Stopping the creator comes first, so no selection keeps
     * running against a box that is about to be dropped.
     */
    @Override
    public void clearResults(int to2DType) {
        boxSelectionCreator.stop();
        spatialBoxObject = null;
        // Clearing the plane point matters: if it were left set, the next two-point box would
        // reuse the old preview's plane point instead of deriving a new one.
        planeCoordinate = null;
        selectedCoordinates.clear();
        labelValues.clear();
        saved = false;
    }

    /**
     * Both branches build the same row layout: volume, baseline1, baseline2, height, the
     * linear-reference row, the center Z range row, then the error row. During a drag the error
     * row is replaced by a default placeholder. The list is then padded with default entries up to
     * MAX_LABELS_RESULT.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double detectionError, boolean dragInProgress) {
        if (!hasResults()) {
            // No box yet, so each row is created empty with only its label, and the manager's
            // extra rows are added in their empty form (flag true).
            ArrayList<InfoProperty> res = new ArrayList<>();
            res.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            res.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            res.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            res.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));

            measureManager.addLinearReferenceInfoProperty(res, true);
            measureManager.addCenterZRangeInfoProperty(res, true);

            if (!dragInProgress) {
                res.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                res.add(InfoProperty.getDefaultInfoProperty());
            }

            // Padding only ever appends. For example, with 8 rows and a maximum of 10, two
            // defaults are added. If the list already has the maximum or more, nothing is added
            // and nothing is removed.
            for (int i = res.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                res.add(InfoProperty.getDefaultInfoProperty());
            }
            return res;
        } else {
            // The values come from the cache filled by setLabels and are not recomputed here.
            // Changing the display unit changes only the suffix until setLabels runs again.
            String volume = labelValues.get("volume");
            String baseline1 = labelValues.get("baseline1");
            String baseline2 = labelValues.get("baseline2");
            String height = labelValues.get("height");

            ArrayList<InfoProperty> res = new ArrayList<>();
            // Volume uses the cubic unit suffix, while the three lengths below use the linear
            // suffix of the same display unit.
            res.add(new InfoProperty("volume", Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"),
                    volume,
                    UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
            res.add(new InfoProperty("baseline1", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"),
                    baseline1,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            res.add(new InfoProperty("baseline2", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"),
                    baseline2,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            res.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
                    height,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            // With a result present, the manager's extra rows are added in their filled form (flag
            // false).
            measureManager.addLinearReferenceInfoProperty(res, false);
            measureManager.addCenterZRangeInfoProperty(res, false);

            if (!dragInProgress) {
                // The detection error comes from the caller and is shown with 3 decimals and no
                // unit suffix.
                res.add(new InfoProperty("errorXYZ",
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(detectionError, 3),
                        ""));
            } else {
                res.add(InfoProperty.getDefaultInfoProperty());
            }

            for (int i = res.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                res.add(InfoProperty.getDefaultInfoProperty());
            }
            return res;
        }
    }

    @Override
    public void setLabels() {
        labelValues.clear();
        labelValues.put("volume", spatialBoxObject.getVolume(measureManager));
        labelValues.put("baseline1", spatialBoxObject.getBaseline1(measureManager));
        labelValues.put("baseline2", spatialBoxObject.getBaseline2(measureManager));
        labelValues.put("height", spatialBoxObject.getHeight(measureManager));
        measureManager.setBoundsCoordinate(spatialBoxObject.getBoundsCenter());
    }

    @Override
    public boolean hasResults() {
        return spatialBoxObject != null;
    }

    /**
     * This draw call also changes state. When a second measurement appears, it builds and stores
     * the final box and returns, and every later paint takes the hasResults branch. Otherwise, in
     * a single viewer it draws or caches the preview, and with two viewers it draws the per-viewer
     * lines and handles.
     */
    @Override
    public void drawMeasurement(
            Graphics2D g,
            ViewerComponent component,
            PointMeasurement[] measurements,
            ViewerMeasurement[] viewerMeasurements,
            ViewProjection viewProjection,
            String displayCRS,
            OPoint3D cameraPoint,
            Point handler,
            Rectangle rectPolygonPoint,
            GraphicAttributes graphicAttributes,
            boolean dragInProgress,
            boolean selectInProgress,
            boolean mouseIn) {
        if (hasResults()) {
            spatialBoxObject.drawBoxObjectOn3DView(measureManager, g, component, viewProjection, displayCRS, graphicAttributes, labelValues);
        } else {
            // Builds the box only when exactly two world points come back from the two
            // measurements. Otherwise control falls through to the preview or two-viewer drawing
            // below.
            if (measurements.length == 2) {
                ArrayList<OPoint3D> pts = DrawUtil.getWorldPositions(measurements, displayCRS);
                if (pts.size() == 2) {
                    double width = ParametersUtils.getBoxWidth();
                    double heigth = ParametersUtils.getBoxHeight();
                    OPoint3D topPoint = pts.get(0);
                    OPoint3D point2 = pts.get(1);

                    OPoint3D basePlanePoint;
                    // A null plane point means no single-viewer preview produced one, so it is
                    // derived from the first point, the projection and the second viewer
                    // measurement. Otherwise the cached preview point is converted into the
                    // display CRS.
                    if (planeCoordinate == null) {
                        basePlanePoint = DrawUtil.getPlanePointWithViewerMeasurement2(topPoint, viewProjection, viewerMeasurements[1], point2);
                    } else {
                        basePlanePoint = OPoint3D.fromCoordinate(planeCoordinate.transformTo(displayCRS).getCoordinate(), true);
                    }

                    // In plan view, the axis runs from the base-plane point to the top point, and
                    // perpendiculars are taken at both ends. Each pair of corners lies halfWidth
                    // either side of the axis. For example, with base (0,0), top (10,0) and width
                    // 4, c and d are (0,2) and (0,-2) in some order, and a and b are (10,2) and
                    // (10,-2). That gives a 10 by 4 footprint.
                    double halfWidth = width / 2.0;
                    OPoint2D basePlanePoint2D = basePlanePoint.to2D();
                    OPoint2D topPoint2D = topPoint.to2D();
                    OLine2D topEdge12D = new OLine2D(basePlanePoint2D, topPoint2D, true);
                    OLine2D leftGuideline2D = topEdge12D.getPerpendicular(basePlanePoint2D);
                    OLine2D segLeft = new OLine2D(basePlanePoint2D, leftGuideline2D.getPoint1(), false);
                    OPoint2D c2 = segLeft.getPointAtDistance(halfWidth);
                    OPoint2D d2 = segLeft.getPointAtDistance(-halfWidth);

                    OLine2D topGuideline2D = topEdge12D.getPerpendicular(topPoint2D);
                    OLine2D segRight = new OLine2D(topPoint2D, topGuideline2D.getPoint1(), false);
                    OPoint2D a2 = segRight.getPointAtDistance(halfWidth);
                    OPoint2D b2 = segRight.getPointAtDistance(-halfWidth);

                    // All four top corners take the first point's Z, and the base-plane point's Z
                    // is dropped. The top face is therefore level at the first pick's height.
                    OPoint3D a = new OPoint3D(a2.getX(), a2.getY(), topPoint.getZ(), true);
                    OPoint3D b = new OPoint3D(b2.getX(), b2.getY(), topPoint.getZ(), true);
                    OPoint3D c = new OPoint3D(c2.getX(), c2.getY(), topPoint.getZ(), true);
                    OPoint3D d = new OPoint3D(d2.getX(), d2.getY(), topPoint.getZ(), true);

                    // The bottom corners are the top corners moved down by the configured height,
                    // passed bottom c, d, b, a then top c, d, b, a. This is the same corner order
                    // the preview cache uses.
                    SpatialBoxObject box = DrawBoxUtil.fromPoints(displayCRS,
                            new OPoint3D(c.getX(), c.getY(), c.getZ() - heigth, true),
                            new OPoint3D(d.getX(), d.getY(), d.getZ() - heigth, true),
                            new OPoint3D(b.getX(), b.getY(), b.getZ() - heigth, true),
                            new OPoint3D(a.getX(), a.getY(), a.getZ() - heigth, true),
                            c, d, b, a);
                    spatialBoxObject = box;
                    // Labels are computed only after the box is assigned, because setLabels reads
                    // spatialBoxObject. The refresh causes the next paint to draw the finished
                    // box.
                    measureManager.focusAllViews(spatialBoxObject.getBoundsCenter());
                    setLabels();
                    measureManager.refresh(true);
                    boxSelectionCreator.start(spatialBoxObject);
                    // Returning here skips the preview drawing for this paint, since the box now
                    // exists.
                    return;
                }
            }
            if (measureManager.isMeasureIn1Viewer()) {
                ArrayList<OPoint3D> pts = DrawUtil.getWorldPositions(measurements, displayCRS);
                // The live preview needs exactly one resolved point and a handler position.
                // Without a handler, the cached preview below is redrawn instead.
                if (pts.size() == 1 && handler != null) {
                    OPoint3D point1 = pts.get(0);
                    OPoint3D basePlanePoint = DrawUtil.getPlanePoint(point1, viewProjection, handler);
                    // When the plane point found under the handler coincides with the first point,
                    // only the pick is drawn and cached as a single coordinate. The previously
                    // stored planeCoordinate is left unchanged.
                    if (basePlanePoint.isEqual(point1)) {
                        DrawGraphicsUtil.drawSpatialPoint(point1, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                        selectedCoordinates.clear();
                        selectedCoordinates.add(new CRSCoordinate(displayCRS, point1.getCoordinate()));
                        return;
                    } else {
                        // Stored for the two-measurement branch above, which prefers it over
                        // recomputing a plane point.
                        planeCoordinate = new CRSCoordinate(displayCRS, basePlanePoint.getCoordinate());
                    }

                    // Same corner construction as the final box, with the first pick as the top
                    // point and the handler's plane point as the base.
                    double width = ParametersUtils.getBoxWidth();
                    double heigth = ParametersUtils.getBoxHeight();
                    double halfWidth = width / 2.0;
                    OPoint2D basePlanePoint2D = basePlanePoint.to2D();
                    OPoint2D point1_2D = point1.to2D();
                    OLine2D topEdge12D = new OLine2D(basePlanePoint2D, point1_2D, true);
                    OLine2D leftGuideline2D = topEdge12D.getPerpendicular(basePlanePoint2D);
                    OLine2D segLeft = new OLine2D(basePlanePoint2D, leftGuideline2D.getPoint1(), false);
                    OPoint2D c2 = segLeft.getPointAtDistance(halfWidth);
                    OPoint2D d2 = segLeft.getPointAtDistance(-halfWidth);

                    OLine2D leftGuideline12D = topEdge12D.getPerpendicular(point1_2D);
                    OLine2D segRight = new OLine2D(point1_2D, leftGuideline12D.getPoint1(), false);
                    OPoint2D a2 = segRight.getPointAtDistance(halfWidth);
                    OPoint2D b2 = segRight.getPointAtDistance(-halfWidth);

                    OPoint3D a = new OPoint3D(a2.getX(), a2.getY(), point1.getZ(), true);
                    OPoint3D b = new OPoint3D(b2.getX(), b2.getY(), point1.getZ(), true);
                    OPoint3D c = new OPoint3D(c2.getX(), c2.getY(), point1.getZ(), true);
                    OPoint3D d = new OPoint3D(d2.getX(), d2.getY(), point1.getZ(), true);

                    // Bottom corners sit one configured height below the matching top corners.
                    OPoint3D bga = new OPoint3D(a.getX(), a.getY(), a.getZ() - heigth, true);
                    OPoint3D bgb = new OPoint3D(b.getX(), b.getY(), b.getZ() - heigth, true);
                    OPoint3D bgc = new OPoint3D(c.getX(), c.getY(), c.getZ() - heigth, true);
                    OPoint3D bgd = new OPoint3D(d.getX(), d.getY(), d.getZ() - heigth, true);

                    // Drawn as outline and handles in the line style rather than the area fill
                    // used for the cached preview: bottom face, the four vertical edges, then the
                    // top face.
                    SpatialArea sp_area = DrawUtil.createSpatialAreaFromPointTriplet(bgc, bgd, bgb, bga);
                    DrawGraphicsUtil.drawSpatialArea(sp_area, viewProjection, g,
                            GraphicAttributes.FILL_COLOR_DEFAULT, 0, graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(bgc, c), viewProjection, g,
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(bgd, d), viewProjection, g,
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(bgb, b), viewProjection, g,
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(bga, a), viewProjection, g,
                            graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    SpatialArea sp_area2 = DrawUtil.createSpatialAreaFromPointTriplet(c, d, b, a);
                    DrawGraphicsUtil.drawSpatialArea(sp_area2, viewProjection, g,
                            GraphicAttributes.FILL_COLOR_DEFAULT, 0, graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    DrawGraphicsUtil.drawSpatialPoints(sp_area2, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    DrawGraphicsUtil.drawSpatialPoints(sp_area, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    // The cache is rebuilt on every preview paint, bottom face first, so indices 0
                    // to 3 and 4 to 7 keep matching the readers in the cached branch and in
                    // drawOnMap2D.
                    selectedCoordinates.clear();
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, bgc.getCoordinate()));
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, bgd.getCoordinate()));
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, bgb.getCoordinate()));
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, bga.getCoordinate()));

                    selectedCoordinates.add(new CRSCoordinate(displayCRS, c.getCoordinate()));
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, d.getCoordinate()));
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, b.getCoordinate()));
                    selectedCoordinates.add(new CRSCoordinate(displayCRS, a.getCoordinate()));
                } else {
                    // Redraws whatever the last live preview cached. A size of 1 draws just the
                    // pick, 8 draws the whole box, and any other size, such as an empty cache,
                    // draws nothing.
                    if (selectedCoordinates.size() == 1) {
                        CRSCoordinate coord = selectedCoordinates.get(0);
                        // Cached coordinates are in the display CRS that was current when they
                        // were stored, so each one is transformed into the current projection's
                        // CRS before drawing.
                        OPoint3D point1 = OPoint3D.fromCoordinate(coord.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        DrawGraphicsUtil.drawSpatialPoint(point1, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    } else if (selectedCoordinates.size() == 8) {
                        CRSCoordinate lb1 = selectedCoordinates.get(0);
                        CRSCoordinate rb1 = selectedCoordinates.get(1);
                        CRSCoordinate rt1 = selectedCoordinates.get(2);
                        CRSCoordinate lt1 = selectedCoordinates.get(3);
                        CRSCoordinate lb2 = selectedCoordinates.get(4);
                        CRSCoordinate rb2 = selectedCoordinates.get(5);
                        CRSCoordinate rt2 = selectedCoordinates.get(6);
                        CRSCoordinate lt2 = selectedCoordinates.get(7);
                        OPoint3D point1 = OPoint3D.fromCoordinate(lb1.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point2 = OPoint3D.fromCoordinate(rb1.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point3 = OPoint3D.fromCoordinate(rt1.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point4 = OPoint3D.fromCoordinate(lt1.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point5 = OPoint3D.fromCoordinate(lb2.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point6 = OPoint3D.fromCoordinate(rb2.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point7 = OPoint3D.fromCoordinate(rt2.transformTo(viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D point8 = OPoint3D.fromCoordinate(lt2.transformTo(viewProjection.getCRS()).getCoordinate(), true);

                        // Each vertical edge joins corner i of the bottom face to corner i + 4 of
                        // the top face.
                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(point1, point5), viewProjection, g,
                                graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(point2, point6), viewProjection, g,
                                graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(point3, point7), viewProjection, g,
                                graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(point4, point8), viewProjection, g,
                                graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        SpatialArea sp_area = DrawUtil.createSpatialAreaFromPointTriplet(point1, point2, point3, point4);
                        // The cached preview fills both faces using the area fill and outline
                        // attributes, and draws handles at the corners of each face.
                        DrawGraphicsUtil.drawSpatialArea(sp_area, viewProjection, g,
                                graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
                                graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                                graphicAttributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints(sp_area, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                        sp_area = DrawUtil.createSpatialAreaFromPointTriplet(point5, point6, point7, point8);
                        DrawGraphicsUtil.drawSpatialArea(sp_area, viewProjection, g,
                                graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
                                graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                                graphicAttributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints(sp_area, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    }
                }
            } else {
                // With the measurement spread over two viewers there is no box preview, only the
                // per-viewer guide lines and handle images.
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g, handler, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                        graphicAttributes.getLineStroke(), 3);
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g, rectPolygonPoint, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());
            }
        }
    }

    /**
     * Null until a box exists. Afterwards it is the box's own CRS, which may differ from the
     * display CRS.
     */
    @Override
    public String getCRS() {
        if (spatialBoxObject == null) {
            return null;
        }
        return spatialBoxObject.getCRS();
    }

    /**
     * Always false for this control, together with the double-click stop below.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Map measuring is not offered, so the action hook below adds nothing. drawOnMap2D still
        // shows the box or preview.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    /**
     * Only the bottom face is drawn on the map. Top and bottom corners share the same X and Y, so
     * the top face would cover exactly the same footprint.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] pointMeasurements, ViewDefinition map2DViewDefinition, AffineTransform wcTr, OPoint3D rotationPoint, GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            spatialBoxObject.drawBoxObjectOnMap2D(g, map2DViewDefinition, wcTr, graphicAttributes);
        } else {
            // Uses the same preview cache as the 3D view: one pick, or the first four (bottom)
            // corners transformed into the map's CRS.
            if (selectedCoordinates.size() == 1) {
                CRSCoordinate coord = selectedCoordinates.get(0);
                Coordinate point1 = coord.transformTo(map2DViewDefinition.getCRS()).getCoordinate();
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point1, wcTr, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else if (selectedCoordinates.size() == 8) {
                CRSCoordinate lb1 = selectedCoordinates.get(0);
                CRSCoordinate rb1 = selectedCoordinates.get(1);
                CRSCoordinate rt1 = selectedCoordinates.get(2);
                CRSCoordinate lt1 = selectedCoordinates.get(3);
                Coordinate point1 = lb1.transformTo(map2DViewDefinition.getCRS()).getCoordinate();
                Coordinate point2 = rb1.transformTo(map2DViewDefinition.getCRS()).getCoordinate();
                Coordinate point3 = rt1.transformTo(map2DViewDefinition.getCRS()).getCoordinate();
                Coordinate point4 = lt1.transformTo(map2DViewDefinition.getCRS()).getCoordinate();

                SpatialArea sp_area = DrawUtil.createSpatialAreaFromPointTripletCoordinates(point1, point2, point3, point4);
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(sp_area, wcTr, g,
                        graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
                        graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                        graphicAttributes.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point1, wcTr, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point2, wcTr, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point3, wcTr, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point4, wcTr, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * These three lookups all return null without a result and otherwise hand the box to
     * MeasureObjectUtil with the requested CRS and, where given, the spatial type.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObject(spatialBoxObject, crs);
    }

    @Override
    public MeasureObject getSpatialObject2(int specificType, String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObjectWithSpatialType(spatialBoxObject, specificType, crs);
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int specificType, String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObjects(spatialBoxObject, specificType, crs);
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * True once the measurement involves two or more viewer measurements.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        if (viewerMeasurements.size() >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Handle editing is disabled here: none of the replace, remove or insert-on-segment checks
     * ever accepts, and the matching actions do nothing.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] vm, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] vm, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent mapViewer, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent mapViewer, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent mapViewer, ViewerMeasurement[] vm, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] vm, MouseEvent mouseEvent) {
        return false;
    }

    /**
     * The saved flag is set and cleared only by these methods and by clearResults, so building a
     * new box through clearing also resets it.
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

    /**
     * The incoming object is converted into the box form for the given CRS. Labels are computed
     * only when that conversion produced a box, because setLabels needs one.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        spatialBoxObject = SpatialBoxObject.getSpatialBoxObject(crs, spatialObject);
        boxSelectionCreator.start(spatialBoxObject);
        if (hasResults()) {
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    /**
     * Null without a result; otherwise the box transformed into the requested CRS.
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
        if (!hasResults()) {
            return null;
        }
        return spatialBoxObject.getTransformedSpatialBox(crs);
    }

    /**
     * Replaces the box directly and refreshes the labels. Unlike setNewSpatialObject, this does
     * not start the selection creator.
     */
    @Override
    public void setDisplayBox(SpatialBox displayBox) {
        spatialBoxObject = new SpatialBoxObject(displayBox);
        if (hasResults()) {
            setLabels();
        }
    }

    /**
     * Starts the creator with whatever box is current at the time of the call.
     */
    @Override
    public void createPointCloudSelection() {
        boxSelectionCreator.start(spatialBoxObject);
    }

    /**
     * Handles come from the box in the requested CRS, and are null while there is no result.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        if (!hasResults()) {
            return null;
        }
        return spatialBoxObject.getDisplayHandles(crs);
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * The formula is computed by the box itself with the manager, the CRS option and the map, and
     * is null when no box exists.
     */
    @Override
    public Double getAttributeFormula(int specific_type, String crs_option, MapViewer map) {
        if (!hasResults()) {
            return null;
        }

        return spatialBoxObject.getAttributeFormula(measureManager, specific_type, crs_option, map);

    }

    @Override
    public Integer getAttributeFormulaInt(int specific_type) {
        if (!hasResults()) {
            return null;
        }
        if (specific_type == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

}
