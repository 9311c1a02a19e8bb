/*
 * Drives an interactive four-click box measurement: drawMeasurement runs on each repaint with the
 * points clicked so far and the mouse position, draws a rubber-band preview, and once four points
 * resolve it builds a SpatialBoxObject from them. The first two points give one edge of the top
 * rectangle, the third fixes its two remaining corners, and the fourth supplies the Z of the
 * bottom face. Between repaints the class keeps the corners projected under the mouse
 * (secondPoint, thirdPoint) and the corners of the latest preview (clickedCoordinates), which
 * later 3D paints and drawOnMap2D replay when no live mouse data is usable. Once the box exists it
 * feeds the result labels, the spatial-object getters and a BoxSelectionCreator, and clearResults
 * resets all of this state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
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
 * Measure control for the box mode; one instance holds the state of a single box measurement, from
 * its first click until clearResults runs.
 */
public class MeasureBox4Points extends MeasureControl {

    /**
     * Shared manager used for display units, view focus, repaint requests, the bounds coordinate
     * and the extra info rows; it is also handed to the selection creator.
     */
    private MeasureManager measureManager;
    /**
     * Created once per control around the same manager; it is started whenever a box is set,
     * stopped on clear, and while it reports busy acceptsMeasureClick refuses new clicks.
     */
    private BoxSelectionCreator boxSelectionCreator;

    /**
     * The finished box; being non-null is exactly what hasResults tests, so every result getter
     * and both the 3D and 2D paint paths switch on it.
     */
    private SpatialBoxObject spatialBoxObject;
    /**
     * Corner last projected from the mouse while only one point was clicked, stored in the 3D
     * view's CRS; once set, later paints reuse it instead of re-projecting the second clicked
     * point, so the box keeps the edge the user saw in the preview.
     */
    private CRSCoordinate secondPoint;
    /**
     * Same role as secondPoint for the mouse-projected third point, recorded while two points were
     * clicked and reused afterwards in preference to re-projecting the third click.
     */
    private CRSCoordinate thirdPoint;
    /**
     * Corners of the latest preview in the CRS of the 3D view: 1 entry for a point, 2 for an edge,
     * 4 for the top rectangle in the order first corner, second corner, then the two derived
     * corners, and 8 with the bottom face appended in the same order. Paints that cannot use live
     * mouse data redraw from it.
     */
    private ArrayList<CRSCoordinate> clickedCoordinates;
    /**
     * Formatted result strings keyed volume, baseline1, baseline2 and height; setLabels fills
     * them, while getInfoProperties and the 3D box drawing read them, so the keys must match in
     * all three places.
     */
    private HashMap<String, String> labelValues;
    /**
     * Saved flag changed only through setSaved, clearSaved and clearResults.
     */
    private boolean saved;

    public MeasureBox4Points(MeasureManager measureManager) {
        super();

        this.measureManager = measureManager;
        // The selection creator needs the manager, so the manager field is assigned before the
        // creator is built.
        this.boxSelectionCreator = new BoxSelectionCreator(this.measureManager);
        this.clickedCoordinates = new ArrayList<CRSCoordinate>();
        this.labelValues = new HashMap();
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
        return 72;
    }

    @Override
    public String getDescription() {
        // The description is the same localized title exposed by the static getTitle, so it can
        // also be read without an instance.
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.4points", "Box with 4 clicks");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are refused for as long as the box selection creator reports busy, so no new
        // point can be added while it works on the current box.
        if (this.boxSelectionCreator.busy())
            return false;
        else
            return true;
    }

    /**
     * The modes argument is ignored: every call first stops the selection creator and then drops
     * the box, both projected corners, the preview corners, the labels and the saved flag.
     */
    @Override
    public void clearResults(int modes) {
        this.boxSelectionCreator.stop();

        this.spatialBoxObject = null;

        // The stored corners must be cleared too, because drawMeasurement prefers them over fresh
        // projections; keeping them would carry the old box's corners into the next measurement.
        this.secondPoint = null;
        this.thirdPoint = null;
        this.clickedCoordinates.clear();

        this.labelValues.clear();

        this.saved = false;
    }

    /**
     * Builds the result panel rows in a fixed order: volume, baseline1, baseline2, height, the
     * manager's linear reference and center Z range rows, an error slot, then default rows up to
     * MeasureManager.MAX_LABELS_RESULT. Without a box the same layout is produced with empty
     * values, so the panel shows the same rows before and after the box is finished.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean errorEmpty) {
        if (!hasResults()) {
            ArrayList list = new ArrayList();
            list.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.volume",
                    "Volume")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.baseline1",
                    "Baseline1")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.baseline2",
                    "Baseline2")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.height",
                    "Height")));

            // Passing true here and false in the result branch below is the only difference
            // between the two layouts for these manager-supplied rows.
            this.measureManager.addLinearReferenceInfoProperty(list, true);
            this.measureManager.addCenterZRangeInfoProperty(list, true);

            // When errorEmpty is false an empty Error row holds the slot, otherwise a default row
            // does, so the error slot takes one position either way and later rows keep their
            // places.
            if (!errorEmpty)
                list.add(InfoProperty.createEmpty(Settings.getLanguage(
                        "ext_panorama.measure.control.panel.label.error",
                        "Error")));
            else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads to the fixed row count; if the list already holds MAX_LABELS_RESULT rows or
            // more, nothing is added. For example, 7 rows against a limit of 10 gets 3 default
            // rows appended.
            for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }

            return list;
        }

        // These lookups return null for any key setLabels has not filled since the last clear.
        String volume = this.labelValues.get("volume");
        String baseline1 = this.labelValues.get("baseline1");
        String baseline2 = this.labelValues.get("baseline2");
        String height = this.labelValues.get("height");

        ArrayList resultLabels = new ArrayList();
        // Volume takes its suffix from getSuffixUnit3 while the three lengths use getSuffixUnit,
        // both for the manager's current display unit, which is read afresh on each call.
        resultLabels.add(new InfoProperty("volume", Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"), volume, UnitManager.getSuffixUnit3(this.measureManager.getDisplayUnit())));
        resultLabels.add(new InfoProperty("baseline1", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"), baseline1, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));
        resultLabels.add(new InfoProperty("baseline2", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"), baseline2, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));
        resultLabels.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"), height, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));

        this.measureManager.addLinearReferenceInfoProperty(resultLabels, false);
        this.measureManager.addCenterZRangeInfoProperty(resultLabels, false);

        // The error value is formatted with three decimals through Numbers.doubleToString and
        // carries an empty unit string; when errorEmpty is true a default row fills this slot
        // instead.
        if (!errorEmpty) {
            resultLabels.add(new InfoProperty("errorXYZ",
                    Settings.getLanguage(
                            "ext_panorama.measure.control.panel.label.error",
                            "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            resultLabels.add(InfoProperty.getDefaultInfoProperty());
        }

        for (int i = resultLabels.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            resultLabels.add(InfoProperty.getDefaultInfoProperty());
        }

        return resultLabels;
    }

    /**
     * Requires a non-null box, since it dereferences spatialBoxObject, so callers run it only
     * after assigning the box. It recomputes all four strings through the box with the manager,
     * replacing earlier values, then publishes the box's bounds center to the manager.
     */
    @Override
    public void setLabels() {
        this.labelValues.clear();

        this.labelValues
                .put("volume", this.spatialBoxObject
                        .getVolume(this.measureManager));
        this.labelValues
                .put("baseline1", this.spatialBoxObject
                        .getBaseline1(this.measureManager));
        this.labelValues
                .put("baseline2", this.spatialBoxObject
                        .getBaseline2(this.measureManager));
        this.labelValues
                .put("height", this.spatialBoxObject
                        .getHeight(this.measureManager));

        this.measureManager.setBoundsCoordinate(this.spatialBoxObject.getBoundsCenter());
    }

    @Override
    public boolean hasResults() {
        if (this.spatialBoxObject != null)
            return true;
        else
            return false;
    }

    /**
     * Called on each repaint; the branches are tried in order: draw the finished box, build the
     * box once four clicked points resolve, draw two-viewer guides, preview from the live mouse
     * according to how many points resolved, or replay the last preview from clickedCoordinates.
     * Each early branch returns and the rest form one else-if chain, so only one of these runs per
     * call.
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent mapViewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crs, OPoint3D mouseWorldPoint, Point mousePoint, Rectangle rect, GraphicAttributes graphicAttributes, boolean showDisplayHandles, boolean showDetectedFeatures, boolean canShowSelectionObjects) {
        if (hasResults()) {
            // The finished box draws itself with the current label strings, and nothing below runs
            // once a box exists.
            this.spatialBoxObject.drawBoxObjectOn3DView(this.measureManager, g, mapViewer, viewProjection, crs, graphicAttributes, this.labelValues);
            return;
        }

        // The box is created only here: four point measurements must exist and all four must
        // resolve to world positions in crs, which the size check on the returned list confirms.
        if (pointMeasurements.length == 4) {
            ArrayList points = DrawUtil.getWorldPositions(pointMeasurements, crs);
            if (points.size() == 4) {
                OPoint3D pt1 = (OPoint3D) points.get(0);
                OPoint3D pt2 = (OPoint3D) points.get(1);
                OPoint3D pt3 = (OPoint3D) points.get(2);
                OPoint3D pt4 = (OPoint3D) points.get(3);

                OPoint3D xy2 = null;
                // The stored mouse-projected corner wins over re-projecting the second click
                // through viewerMeasurements[1]; it is transformed from its stored CRS into crs
                // first.
                if (this.secondPoint == null) {
                    xy2 = DrawUtil.getPlanePointWithViewerMeasurement2(pt1, viewProjection, viewerMeasurements[1], pt2);
                } else {
                    xy2 = OPoint3D.fromCoordinate(
                            this.secondPoint.transformTo(crs).getCoordinate(), true);
                }
                OPoint3D xy3 = null;
                // Likewise the stored third corner is preferred over re-projecting the third click
                // through viewerMeasurements[2].
                if (this.thirdPoint == null) {
                    xy3 = DrawUtil.getPlanePointWithViewerMeasurement2(pt1, viewProjection, viewerMeasurements[2], pt3);
                } else {
                    xy3 = OPoint3D.fromCoordinate(
                            this.thirdPoint.transformTo(crs).getCoordinate(), true);
                }

                // the two remaining corners of the top rectangle
                OPoint3D xy4 = DrawUtil.getHorizontalPosition(pt1, xy2, xy3);
                OPoint3D xy5 = DrawUtil.getHorizontalPosition(xy2, pt1, xy3);

                // the fourth click gives the height of the bottom rectangle
                OPoint3D bottomPoint1 = new OPoint3D(pt1.getX(), pt1.getY(), pt4.getZ(), true);
                // Like bottomPoint1 above, each bottom corner copies X and Y from its top corner
                // and takes only Z from pt4, so the bottom face is horizontal at the fourth
                // click's height and the side edges are vertical.
                OPoint3D bottomPoint2 = new OPoint3D(xy2.getX(), xy2.getY(), pt4.getZ(), true);
                OPoint3D bottomPoint3 = new OPoint3D(xy4.getX(), xy4.getY(), pt4.getZ(), true);
                OPoint3D bottomPoint4 = new OPoint3D(xy5.getX(), xy5.getY(), pt4.getZ(), true);

                // Top corners go in the order pt1, xy2, xy4, xy5 and the bottom corners follow in
                // the same order, matching the order used by the preview quads.
                this.spatialBoxObject = DrawBoxUtil.fromPoints(crs, pt1, xy2, xy4, xy5, bottomPoint1, bottomPoint2, bottomPoint3, bottomPoint4);

                // Focusing and labelling both read the new box, so they must follow its creation;
                // setLabels would fail on a null box.
                this.measureManager.focusAllViews(this.spatialBoxObject.getBoundsCenter());

                setLabels();

                // The refresh comes after the labels are set, so the next repaint takes the
                // hasResults branch and shows the finished box with its values.
                this.measureManager.refresh(true);

                // The selection creator starts last, on the completed box; while it is busy
                // acceptsMeasureClick rejects clicks.
                this.boxSelectionCreator.start(this.spatialBoxObject);
                return;
            }
        }

        // When measuring across two viewers no rubber-band geometry is built: only guide lines and
        // handle images are drawn from the viewer measurements, and clickedCoordinates is left
        // unchanged.
        if (!this.measureManager.isMeasureIn1Viewer()) {
            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g, mousePoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 3);
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g, rect, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }

        // From here the preview depends on how many clicks resolved to world points and whether
        // mouse data is present; each live branch rewrites clickedCoordinates so the replay
        // branches further down can redraw the same shape later.
        ArrayList points = DrawUtil.getWorldPositions(pointMeasurements, crs);
        if (points.size() == 1 && mousePoint != null) {
            OPoint3D pt = (OPoint3D) points.get(0);
            // Projects the mouse onto a plane through the first point; if the result equals that
            // point there is no edge yet, so only the point is drawn and recorded.
            OPoint3D xy2 = DrawUtil.getPlanePoint(pt, viewProjection, mousePoint);
            if (xy2.isEqual(pt)) {
                DrawGraphicsUtil.drawSpatialPoint(pt, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                this.clickedCoordinates.clear();
                this.clickedCoordinates.add(new CRSCoordinate(crs, pt.getCoordinate()));
            } else {
                // Remembered so that, after the second click, the corner shown here is reused
                // rather than re-projected.
                this.secondPoint = new CRSCoordinate(crs, xy2.getCoordinate());

                SpatialLine dynamicLine = null;
                dynamicLine = DrawUtil.createSpatialLineFromPointPair(pt, xy2);

                DrawGraphicsUtil.drawSpatialLine(dynamicLine, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawSpatialPoints(dynamicLine, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                this.clickedCoordinates.clear();
                this.clickedCoordinates.add(new CRSCoordinate(crs, pt.getCoordinate()));
                this.clickedCoordinates.add(new CRSCoordinate(crs, xy2.getCoordinate()));
            }
        } else if (points.size() == 2 && mousePoint != null) {
            OPoint3D pt1 = (OPoint3D) points.get(0);
            OPoint3D pt2 = (OPoint3D) points.get(1);

            OPoint3D xy2 = null;
            // Same preference as in the four-point branch: the stored corner, if any, replaces the
            // projection of the second click.
            if (this.secondPoint == null) {
                xy2 = DrawUtil.getPlanePointWithViewerMeasurement2(pt1, viewProjection, viewerMeasurements[1], pt2);
            } else {
                xy2 = OPoint3D.fromCoordinate(
                        this.secondPoint.transformTo(crs).getCoordinate(), true);
            }

            // The mouse now drives the third point, projected from the first point's plane; when
            // it coincides with xy2 the rectangle has no width, so only the edge is previewed and
            // recorded.
            OPoint3D xy3 = DrawUtil.getPlanePoint(pt1, viewProjection, mousePoint);
            if (xy3.isEqual(xy2)) {
                SpatialLine dynamicLine = null;
                dynamicLine = DrawUtil.createSpatialLineFromPointPair(pt1, xy2);

                DrawGraphicsUtil.drawSpatialLine(dynamicLine, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawSpatialPoints(dynamicLine, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                this.clickedCoordinates.clear();
                this.clickedCoordinates.add(new CRSCoordinate(crs, pt1.getCoordinate()));
                this.clickedCoordinates.add(new CRSCoordinate(crs, xy2.getCoordinate()));
            } else {
                // Stored like secondPoint, so the rectangle seen at the third click is the one
                // kept once the click lands.
                this.thirdPoint = new CRSCoordinate(crs, xy3.getCoordinate());

                // xy4 and xy5 are derived from the edge pt1 to xy2 together with the mouse point,
                // with the first two arguments swapped between the two calls; xy3 itself is not
                // one of the drawn corners.
                OPoint3D xy4 = DrawUtil.getHorizontalPosition(pt1, xy2, xy3);
                OPoint3D xy5 = DrawUtil.getHorizontalPosition(xy2, pt1, xy3);

                SpatialArea dynamicArea = null;
                dynamicArea = DrawUtil.createSpatialAreaFromPointTriplet(pt1, xy2, xy4, xy5);
                // Live preview areas use the default fill colour with a 0.0F fill composite,
                // whereas the replay branches below use the configured fill colour and composite.
                DrawGraphicsUtil.drawSpatialArea(dynamicArea, viewProjection, g, GraphicAttributes.FILL_COLOR_DEFAULT, 0.0F, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawSpatialPoints(dynamicArea, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                this.clickedCoordinates.clear();
                this.clickedCoordinates.add(new CRSCoordinate(crs, pt1.getCoordinate()));
                this.clickedCoordinates.add(new CRSCoordinate(crs, xy2.getCoordinate()));
                this.clickedCoordinates.add(new CRSCoordinate(crs, xy4.getCoordinate()));
                this.clickedCoordinates.add(new CRSCoordinate(crs, xy5.getCoordinate()));
            }
        } else if (points.size() == 3 && mouseWorldPoint != null) {
            OPoint3D pt1 = (OPoint3D) points.get(0);
            OPoint3D pt2 = (OPoint3D) points.get(1);
            OPoint3D pt3 = (OPoint3D) points.get(2);

            OPoint3D xy2 = null;
            // The two stored corners again take precedence over re-projecting the second and third
            // clicks.
            if (this.secondPoint == null) {
                xy2 = DrawUtil.getPlanePointWithViewerMeasurement2(pt1, viewProjection, viewerMeasurements[1], pt2);
            } else {
                xy2 = OPoint3D.fromCoordinate(
                        this.secondPoint.transformTo(crs).getCoordinate(), true);
            }
            OPoint3D xy3 = null;
            if (this.thirdPoint == null) {
                xy3 = DrawUtil.getPlanePointWithViewerMeasurement2(pt1, viewProjection, viewerMeasurements[2], pt3);
            } else {
                xy3 = OPoint3D.fromCoordinate(
                        this.thirdPoint.transformTo(crs).getCoordinate(), true);
            }

            OPoint3D xy4 = DrawUtil.getHorizontalPosition(pt1, xy2, xy3);
            OPoint3D xy5 = DrawUtil.getHorizontalPosition(xy2, pt1, xy3);

            // Bottom corners copy the top corners' X and Y and take Z from the mouse, previewing
            // the final box before the fourth click arrives.
            OPoint3D bottomPoint1 = new OPoint3D(pt1.getX(), pt1.getY(), mouseWorldPoint.getZ(), true);
            OPoint3D bottomPoint2 = new OPoint3D(xy2.getX(), xy2.getY(), mouseWorldPoint.getZ(), true);
            OPoint3D bottomPoint3 = new OPoint3D(xy4.getX(), xy4.getY(), mouseWorldPoint.getZ(), true);
            OPoint3D bottomPoint4 = new OPoint3D(xy5.getX(), xy5.getY(), mouseWorldPoint.getZ(), true);

            SpatialArea topArea = null;
            topArea = DrawUtil.createSpatialAreaFromPointTriplet(pt1, xy2, xy4, xy5);
            DrawGraphicsUtil.drawSpatialArea(topArea, viewProjection, g, GraphicAttributes.FILL_COLOR_DEFAULT, 0.0F, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            // Four vertical edges join each top corner to the bottom corner with the same X and Y.
            SpatialLine line1 = DrawUtil.createSpatialLineFromPointPair(pt1, bottomPoint1);
            DrawGraphicsUtil.drawSpatialLine(line1, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            SpatialLine line2 = DrawUtil.createSpatialLineFromPointPair(xy2, bottomPoint2);
            DrawGraphicsUtil.drawSpatialLine(line2, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            SpatialLine line3 = DrawUtil.createSpatialLineFromPointPair(xy4, bottomPoint3);
            DrawGraphicsUtil.drawSpatialLine(line3, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            SpatialLine line4 = DrawUtil.createSpatialLineFromPointPair(xy5, bottomPoint4);
            DrawGraphicsUtil.drawSpatialLine(line4, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            SpatialArea bottomArea = null;
            bottomArea = DrawUtil.createSpatialAreaFromPointTriplet(bottomPoint1, bottomPoint2, bottomPoint3, bottomPoint4);
            DrawGraphicsUtil.drawSpatialArea(bottomArea, viewProjection, g, GraphicAttributes.FILL_COLOR_DEFAULT, 0.0F, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            DrawGraphicsUtil.drawSpatialPoints(bottomArea, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialPoints(topArea, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            // Records all eight corners, top four first, so the 8-entry replay branch here and in
            // drawOnMap2D can redraw this box.
            this.clickedCoordinates.clear();
            this.clickedCoordinates.add(new CRSCoordinate(crs, pt1.getCoordinate()));
            this.clickedCoordinates.add(new CRSCoordinate(crs, xy2.getCoordinate()));
            this.clickedCoordinates.add(new CRSCoordinate(crs, xy4.getCoordinate()));
            this.clickedCoordinates.add(new CRSCoordinate(crs, xy5.getCoordinate()));

            this.clickedCoordinates.add(new CRSCoordinate(crs, bottomPoint1.getCoordinate()));
            this.clickedCoordinates.add(new CRSCoordinate(crs, bottomPoint2.getCoordinate()));
            this.clickedCoordinates.add(new CRSCoordinate(crs, bottomPoint3.getCoordinate()));
            this.clickedCoordinates.add(new CRSCoordinate(crs, bottomPoint4.getCoordinate()));
        } else if (this.clickedCoordinates.size() == 1) {
            OPoint3D pt1 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);

            DrawGraphicsUtil.drawSpatialPoint(pt1, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else if (this.clickedCoordinates.size() == 2) {
            OPoint3D pt1 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt2 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);

            SpatialLine dynamicLine = null;
            dynamicLine = DrawUtil.createSpatialLineFromPointPair(pt1, pt2);

            DrawGraphicsUtil.drawSpatialLine(dynamicLine, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            DrawGraphicsUtil.drawSpatialPoints(dynamicLine, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else if (this.clickedCoordinates.size() == 4) {
            OPoint3D pt1 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt2 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt3 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(2).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt4 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(3).transformTo(viewProjection.getCRS()).getCoordinate(), true);

            SpatialArea dynamicArea = null;
            dynamicArea = DrawUtil.createSpatialAreaFromPointTriplet(pt1, pt2, pt3, pt4);
            DrawGraphicsUtil.drawSpatialArea(dynamicArea, viewProjection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialPoints(dynamicArea, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else if (this.clickedCoordinates.size() == 8) {
            OPoint3D pt1 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt2 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt3 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(2).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D pt4 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(3).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D bottomPoint1 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(4).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D bottomPoint2 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(5).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D bottomPoint3 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(6).transformTo(viewProjection.getCRS()).getCoordinate(), true);
            OPoint3D bottomPoint4 = OPoint3D.fromCoordinate(this.clickedCoordinates.get(7).transformTo(viewProjection.getCRS()).getCoordinate(), true);

            SpatialLine line1 = DrawUtil.createSpatialLineFromPointPair(pt1, bottomPoint1);
            DrawGraphicsUtil.drawSpatialLine(line1, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            SpatialLine line2 = DrawUtil.createSpatialLineFromPointPair(pt2, bottomPoint2);
            DrawGraphicsUtil.drawSpatialLine(line2, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            SpatialLine line3 = DrawUtil.createSpatialLineFromPointPair(pt3, bottomPoint3);
            DrawGraphicsUtil.drawSpatialLine(line3, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            SpatialLine line4 = DrawUtil.createSpatialLineFromPointPair(pt4, bottomPoint4);
            DrawGraphicsUtil.drawSpatialLine(line4, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            SpatialArea topArea = null;
            topArea = DrawUtil.createSpatialAreaFromPointTriplet(pt1, pt2, pt3, pt4);
            DrawGraphicsUtil.drawSpatialArea(topArea, viewProjection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialPoints(topArea, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            SpatialArea bottomArea = null;
            bottomArea = DrawUtil.createSpatialAreaFromPointTriplet(bottomPoint1, bottomPoint2, bottomPoint3, bottomPoint4);
            DrawGraphicsUtil.drawSpatialArea(bottomArea, viewProjection, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialPoints(bottomArea, viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
    }

    /**
     * Reports the CRS of the finished box, or null while no box exists.
     */
    @Override
    public String getCRS() {
        if (this.spatialBoxObject == null) {
            return null;
        } else {
            return this.spatialBoxObject.getCRS();
        }
    }

    @Override
    public boolean canStopMeasurement() {
        // Returns false unconditionally, as do canStopMeasurementAfterDoubleClick and the handle
        // replace and remove checks; the box is completed inside drawMeasurement when the fourth
        // point resolves.
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Measuring on the 2D map is reported as not possible, yet drawOnMap2D below still draws
        // the box or its preview there.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
    }

    /**
     * Mirrors the 3D replay branches on the 2D map: a finished box draws itself, otherwise
     * clickedCoordinates is transformed into the view definition's CRS and drawn through
     * worldToScreenTransform. Bottom corners share X and Y with the top ones, so with 8 entries
     * only the first four are drawn, giving the box's footprint.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform worldToScreenTransform, OPoint3D mouseWorldPoint, GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            this.spatialBoxObject.drawBoxObjectOnMap2D(g, viewDefinition, worldToScreenTransform, graphicAttributes);
        } else if (this.clickedCoordinates.size() == 1) {
            Coordinate pt1 = this.clickedCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else if (this.clickedCoordinates.size() == 2) {
            Coordinate pt1 = this.clickedCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt2 = this.clickedCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();

            SpatialLine dynamicLine = null;
            dynamicLine = DrawUtil.createSpatialLineFromCoordinatePair(pt1, pt2);

            DrawGraphicsUtil.drawSpatialLineOnMap2D(dynamicLine, worldToScreenTransform, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt2, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else if (this.clickedCoordinates.size() == 4) {
            Coordinate pt1 = this.clickedCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt2 = this.clickedCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt3 = this.clickedCoordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt4 = this.clickedCoordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();

            SpatialArea dynamicArea = null;
            dynamicArea = DrawUtil.createSpatialAreaFromPointTripletCoordinates(pt1, pt2, pt3, pt4);
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(dynamicArea, worldToScreenTransform, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt2, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt3, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt4, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else if (this.clickedCoordinates.size() == 8) {
            Coordinate pt1 = this.clickedCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt2 = this.clickedCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt3 = this.clickedCoordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt4 = this.clickedCoordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();

            SpatialArea dynamicArea = null;
            dynamicArea = DrawUtil.createSpatialAreaFromPointTripletCoordinates(pt1, pt2, pt3, pt4);
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(dynamicArea, worldToScreenTransform, g, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt2, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt3, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt4, worldToScreenTransform, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // This control exposes no measure objects through this getter; the box is reached through
        // the getSpatialObject methods below.
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (!hasResults()) {
            return null;
        }

        // Delegates to MeasureObjectUtil with the box and the requested CRS; the two variants
        // below add a spatial type, and all three return null without a box.
        return MeasureObjectUtil.getSpatialObject(this.spatialBoxObject, crs);
    }

    @Override
    public MeasureObject getSpatialObject2(int spatialType, String crs) {
        if (!hasResults()) {
            return null;
        }

        return MeasureObjectUtil.getSpatialObjectWithSpatialType(this.spatialBoxObject, spatialType, crs);
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int spatialType, String crs) {
        if (!hasResults()) {
            return null;
        }

        return MeasureObjectUtil.getSpatialObjects(this.spatialBoxObject, spatialType, crs);
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // A two-viewer measurement counts as complete once at least four viewer measurements
        // exist, matching the four clicks of the one-viewer flow: 3 gives false, 4 or 5 give true.
        if (viewerMeasurements.size() >= 4) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent mapViewer, MouseEvent e) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent mapViewer, MouseEvent e) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return false;
    }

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
        return this.saved;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    /**
     * Replaces the box from an external spatial object and starts the selection creator with the
     * result before labels are computed; labels are set only when the conversion produced a box.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject object) {
        this.spatialBoxObject = SpatialBoxObject.getSpatialBoxObject(crs, object);

        this.boxSelectionCreator.start(this.spatialBoxObject);

        if (hasResults())
            setLabels();
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        if (!hasResults()) {
            return null;
        }

        return this.spatialBoxObject.getTransformedSpatialBox(crs);
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
        // Wraps the given box directly; unlike setNewSpatialObject, the selection creator is not
        // started here.
        this.spatialBoxObject = new SpatialBoxObject(box);

        if (hasResults())
            setLabels();
    }

    @Override
    public void createPointCloudSelection() {
        // Starts a selection from whichever box is current when this is called.
        this.boxSelectionCreator.start(this.spatialBoxObject);
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        if (!hasResults()) {
            return null;
        }

        // Handles come from the box in the requested CRS, or null while no box exists.
        return this.spatialBoxObject.getDisplayHandles(crs);
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int attributeType, String crs, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }

        // The box computes the attribute value itself from the manager, the attribute type, the
        // requested CRS and the viewer.
        return this.spatialBoxObject.getAttributeFormula(this.measureManager, attributeType, crs, mapViewer);
    }

    @Override
    public Integer getAttributeFormulaInt(int attributeType) {
        // Returns null in every case, whether or not a box exists and for any attribute type.
        if (!hasResults()) {
            return null;
        }

        if (attributeType == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns null for this control.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
