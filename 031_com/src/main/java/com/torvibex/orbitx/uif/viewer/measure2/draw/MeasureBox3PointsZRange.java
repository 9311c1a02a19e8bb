/*
 * Measures a 3D box from three clicks and hands its base area to a semi-automated box detector.
 * The first click fixes a corner, and the second and third clicks, each combined with the first,
 * give two back-plane points from which a four-corner base area is built. drawMeasurement does
 * both the painting and the stepping: on each repaint it checks the stored result, the detector
 * state, the click count and the cached plane points, then draws a preview or moves to the next
 * stage. When the detector has a result, that result becomes a SpatialBoxObject, labels are
 * computed and a point-cloud selection is started from the box. clickCoordinates keeps the latest
 * preview corners so that views without the live points, including the 2D map, can redraw them,
 * and clearResults stops both helpers and resets all of this state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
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
import java.util.TreeMap;

public class MeasureBox3PointsZRange extends MeasureControl {

    /**
     * Shared manager used for display units, info rows, refresh, view focusing and the bounds
     * coordinate; all label text is computed through it.
     */
    private MeasureManager measureManager;

    /**
     * Runs box detection on the three-click base area; while it is busy, clicks are refused and
     * drawMeasurement only shows its progress.
     */
    private SemiAutomated semiAutomated;
    /**
     * Started with the finished box to build a point-cloud selection; while it is busy, clicks are
     * refused as well.
     */
    private BoxSelectionCreator boxSelectionCreator;

    /**
     * The finished box. A non-null value is the sole test in hasResults, and every result getter
     * returns null while it is null.
     */
    private SpatialBoxObject measureBoxObject;

    /**
     * Back-plane point taken from the mouse while only one click exists, rewritten on each such
     * repaint. Once set, the two- and three-click stages reuse it rather than recomputing from
     * viewerMeasure[1], so the last previewed position is kept. Only clearResults resets it.
     */
    private CRSCoordinate planePoint1;
    /**
     * Same role for the second side: set from the mouse in the two-click stage and reused by the
     * three-click stage instead of recomputing from viewerMeasure[2].
     */
    private CRSCoordinate planePoint2;

    /**
     * Preview corners in the measure CRS, rewritten on every live draw with one, two or four
     * entries. The fallback drawing, the detector-progress drawing and drawOnMap2D read them back,
     * transforming each one into their own CRS.
     */
    private ArrayList<CRSCoordinate> clickCoordinates;

    /**
     * Keys are volume, baseline1, baseline2 and height. setLabels fills it, getInfoProperties
     * reads it, and it is passed to the 3D box drawing.
     */
    private HashMap<String, String> labelValues;
    /**
     * Saved flag toggled by setSaved and clearSaved; clearResults also resets it.
     */
    private boolean saved;


    public MeasureBox3PointsZRange(MeasureManager measureManager) {
        this.measureManager = measureManager;

        // Builds the detector helper for the box feature type, which is the detector later started
        // from the three-click area.
        semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_BOX);

        boxSelectionCreator = new BoxSelectionCreator(this.measureManager);

        clickCoordinates = new ArrayList<>();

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
        return 74;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.3points_zrange", "Box with 3 clicks and Z-range");
    }

    /**
     * Refuses new clicks while detection or selection building is still running, so the click list
     * cannot change under a running helper.
     */
    @Override
    public boolean acceptsMeasureClick() {
        if(boxSelectionCreator.busy() || semiAutomated.busy())
            return false;

        return true;
    }

    /**
     * measureNr is not used; the whole measurement is discarded. Both helpers are stopped first,
     * then every field of state, including the cached plane points and the saved flag, is reset,
     * so the next click starts again at the one-click stage.
     */
    @Override
    public void clearResults(int measureNr) {
        semiAutomated.stop();
        boxSelectionCreator.stop();
        measureBoxObject = null;
        planePoint1 = null;
        planePoint2 = null;
        clickCoordinates.clear();
        labelValues.clear();
        saved = false;
    }


    /**
     * Always returns the rows in the same order (volume, baseline1, baseline2, height, the
     * manager's linear-reference and centre Z-range rows, then error), padded with default rows.
     * Without a result the same layout is returned with empty values, so the panel keeps its
     * shape.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double measureError, boolean is2ViewerMeasure) {
        if(!hasResults()) {
            ArrayList<InfoProperty> infoProps = new ArrayList<>();

            infoProps.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            infoProps.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            infoProps.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            infoProps.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));

            // The true flag asks the manager for its empty form of these rows, matching the empty
            // branch; the result branch passes false.
            measureManager.addLinearReferenceInfoProperty(infoProps, true);
            measureManager.addCenterZRangeInfoProperty(infoProps, true);

            // The error row appears only for single-viewer measuring; in the two-viewer case a
            // default row takes its slot, so the row count stays the same.
            if(!is2ViewerMeasure)
                infoProps.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            else
                infoProps.add(InfoProperty.getDefaultInfoProperty());

            // Pads up to MeasureManager.MAX_LABELS_RESULT; when the list already has that many
            // rows, the loop adds none.
            for(int i=infoProps.size(); i<MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProps.add(InfoProperty.getDefaultInfoProperty());
            }

            return infoProps;
        }

        // Values come from the labels cached by setLabels; a missing key yields null here rather
        // than an error.
        String volumeLabel = labelValues.get("volume");
        String baseline1Label = labelValues.get("baseline1");
        String baseline2Label = labelValues.get("baseline2");
        String heightLabel = labelValues.get("height");

        ArrayList<InfoProperty> infoProps = new ArrayList<>();
        // Volume takes its suffix from getSuffixUnit3, while the three lengths below use
        // getSuffixUnit, all for the manager's current display unit.
        infoProps.add(new InfoProperty("volume", Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"),
                volumeLabel, UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
        infoProps.add(new InfoProperty("baseline1", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"),
                baseline1Label, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProps.add(new InfoProperty("baseline2", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"),
                baseline2Label, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProps.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
                heightLabel, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        measureManager.addLinearReferenceInfoProperty(infoProps, false);
        measureManager.addCenterZRangeInfoProperty(infoProps, false);

        // measureError is formatted by Numbers.doubleToString with 3 as its digit argument, and
        // the row gets an empty unit suffix.
        if(!is2ViewerMeasure)
            infoProps.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                Numbers.doubleToString(measureError, 3), ""));
        else
            infoProps.add(InfoProperty.getDefaultInfoProperty());

        for(int i=infoProps.size(); i<MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProps.add(InfoProperty.getDefaultInfoProperty());
        }

        return infoProps;
    }


    /**
     * Requires measureBoxObject to be non-null. Callers either have just created it or check
     * hasResults first. The four values are computed by the box through the manager and stored as
     * ready-made strings; the box centre is also handed to the manager as its bounds coordinate.
     */
    @Override
    public void setLabels() {
        labelValues.clear();
        labelValues.put("volume", measureBoxObject.getVolume(measureManager));
        labelValues.put("baseline1", measureBoxObject.getBaseline1(measureManager));
        labelValues.put("baseline2", measureBoxObject.getBaseline2(measureManager));
        labelValues.put("height", measureBoxObject.getHeight(measureManager));

        measureManager.setBoundsCoordinate(measureBoxObject.getBoundsCenter());
    }

    @Override
    public boolean hasResults() {
        if(measureBoxObject != null) {
            return true;
        }

        return false;
    }


    /**
     * Called on each repaint of a viewer; the stages below are checked in order and each one that
     * draws returns at once. Reading viewerMeasure[1] and viewerMeasure[2] assumes at least three
     * viewer measurements, which is the count checkWhenMeasureIn2Viewers requires.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent pointViewer,
            PointMeasurement[] pointMeasures, ViewerMeasurement[] viewerMeasure,
            ViewProjection viewProjection, String measureCrs, OPoint3D snapPoint,
            Point p, Rectangle dim, GraphicAttributes graphicAttributes,
            boolean isMouseMovement, boolean isAppendingMeasure,
            boolean isMeasureIn2Viewers) {

        // Once a box exists, nothing else is drawn or recomputed; only the box with its labels is
        // shown.
        if(hasResults()) {
            measureBoxObject.drawBoxObjectOn3DView(measureManager, g2d, pointViewer, viewProjection, measureCrs, graphicAttributes, labelValues);
            return;
        }

        // While the detector reports intermediate drawing, the four-corner base area stored when
        // it was started is drawn over its progress.
        if(semiAutomated.drawIntermediateResults(g2d, viewProjection)) {
            //show semiautomation progress

            if(clickCoordinates.size() == 4) {
                // Corners are stored in the measure CRS, so each one is transformed into the
                // view's CRS on every repaint.
                SpatialArea areaFeature = DrawUtil.createSpatialAreaFromPointTriplet(OPoint3D.fromCoordinate(clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true),
                    OPoint3D.fromCoordinate(clickCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(),true),
                    OPoint3D.fromCoordinate(clickCoordinates.get(2).transformTo(viewProjection.getCRS()).getCoordinate(), true),
                    OPoint3D.fromCoordinate(clickCoordinates.get(3).transformTo(viewProjection.getCRS()).getCoordinate(), true));
                DrawGraphicsUtil.drawSpatialArea(areaFeature, viewProjection, g2d, GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f,
                    graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                // The arrow is drawn at 0.7 (the same value as every other up-arrow call here)
                // with the line colour and stroke.
                DrawGraphicsUtil.drawUpArrowInSpatialArea(areaFeature, viewProjection, g2d, graphicAttributes.getLineColor(),
                    0.7f, graphicAttributes.getLineStroke());
            }
            return;
        }
        else if(semiAutomated.hasResults()) {
            measureBoxObject = MeasureObjectUtil.createSpatialBox(semiAutomated.getMeasureObject(), measureCrs);

            semiAutomated.clearResults();

            measureManager.focusAllViews(measureBoxObject.getBoundsCenter());

            setLabels();

            measureManager.refresh(true);

            boxSelectionCreator.start(measureBoxObject);
            return;
        }

        // Three clicks exist: the base area is fixed and detection starts. The branch applies only
        // if all three clicks resolve to world positions; otherwise it falls through to the
        // preview stages.
        if(pointMeasures.length == 3) {

            ArrayList<OPoint3D> clickPositions = DrawUtil.getWorldPositions(pointMeasures, measureCrs);
            if(clickPositions.size() == 3) {
                OPoint3D clickPosition1 = clickPositions.get(0), clickPosition2 = clickPositions.get(1), clickPosition3 = clickPositions.get(2);
                OPoint3D backPlane1, backPlane2, backPlane3, backPlane4;

                // The cached point from the one-click preview wins; without it, the plane point is
                // rebuilt from the first click, the second click and viewerMeasure[1].
                if(planePoint1 == null)
                    backPlane1 = DrawUtil.getPlanePointWithViewerMeasurement2(clickPosition1, viewProjection, viewerMeasure[1], clickPosition2);
                else
                    backPlane1 = OPoint3D.fromCoordinate(planePoint1.transformTo(measureCrs).getCoordinate(), true);

                // Same rule for the second side, using the third click and viewerMeasure[2].
                if(planePoint2 == null)
                    backPlane2 = DrawUtil.getPlanePointWithViewerMeasurement2(clickPosition1, viewProjection, viewerMeasure[2], clickPosition3);
                else
                    backPlane2 = OPoint3D.fromCoordinate(planePoint2.transformTo(measureCrs).getCoordinate(), true);


                // The remaining two corners come from getHorizontalPosition with backPlane2 as the
                // third argument. The first two arguments swap between the calls, so one corner is
                // derived from click 1 and backPlane1, and the other from backPlane1 and click 1.
                backPlane3 = DrawUtil.getHorizontalPosition(clickPosition1, backPlane1, backPlane2);
                backPlane4 = DrawUtil.getHorizontalPosition(backPlane1, clickPosition1, backPlane2);

                // Corner order is click 1, backPlane1, backPlane3, backPlane4, the same order used
                // to build the area, so later redraws rebuild the same quadrilateral.
                clickCoordinates.clear();
                clickCoordinates.add(new CRSCoordinate(measureCrs, clickPosition1.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane1.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane3.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane4.getCoordinate()));

                SpatialArea areaFeature = DrawUtil.createSpatialAreaFromPointTriplet(clickPosition1, backPlane1, backPlane3, backPlane4);

                // The only option passed to the detector, under the key boxdetector.option.
                TreeMap<String, String> params = new TreeMap<>();
                params.put("boxdetector.option", "get_top");
                // After starting, the method returns without drawing; the base area stays in
                // clickCoordinates for the detector-progress branch above.
                semiAutomated.start(areaFeature, measureCrs, params);
                return;
            }
        }


        // When measuring across two viewers, only the connecting lines and handles are drawn (the
        // trailing 3 is passed to the line drawing), and no click state is updated.
        if(!measureManager.isMeasureIn1Viewer()) {
            //measure switching to different ViewerComponents
            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasure, viewProjection, g2d, p, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                graphicAttributes.getLineStroke(), 3);

            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasure, viewProjection, g2d, dim, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }

        ArrayList<OPoint3D> clickPositions = DrawUtil.getWorldPositions(pointMeasures, measureCrs);

        // One click plus a mouse position: the first side is previewed from the click towards a
        // plane point under the mouse.
        if(clickPositions.size() == 1 && p != null) {
            //measure 1st side of box

            OPoint3D clickPosition = clickPositions.get(0);

            OPoint3D backPlane1 = DrawUtil.getPlanePoint(clickPosition, viewProjection, p);
            // When the plane point equals the click, there is no side to show yet, so only the
            // click handle is drawn and only one coordinate is kept.
            if(backPlane1.isEqual(clickPosition)) {
                DrawGraphicsUtil.drawSpatialPoint(clickPosition, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                //save results
                clickCoordinates.clear();
                clickCoordinates.add(new CRSCoordinate(measureCrs, clickPosition.getCoordinate()));
                return;
            }

            // Cached on every such repaint, so the value at the moment of the second click is the
            // one later stages reuse.
            planePoint1 = new CRSCoordinate(measureCrs, backPlane1.getCoordinate());

            SpatialLine areaHandle = DrawUtil.createSpatialLineFromPointPair(clickPosition, backPlane1);
            DrawGraphicsUtil.drawSpatialLine(areaHandle, viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                graphicAttributes.getLineStroke());

            DrawGraphicsUtil.drawSpatialPoints(areaHandle, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());


            //save results
            clickCoordinates.clear();
            clickCoordinates.add(new CRSCoordinate(measureCrs, clickPosition.getCoordinate()));
            clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane1.getCoordinate()));
        }
        else if(clickPositions.size() == 2 && p != null) {
            //measure 2nd side of box

            OPoint3D clickPosition1 = clickPositions.get(0), clickPosition2 = clickPositions.get(1);
            OPoint3D backPlane1, backPlane2, backPlane3, backPlane4;

            if(planePoint1 == null)
                backPlane1 = DrawUtil.getPlanePointWithViewerMeasurement2(clickPosition1, viewProjection, viewerMeasure[1], clickPosition2);
            else
                backPlane1 = OPoint3D.fromCoordinate(planePoint1.transformTo(measureCrs).getCoordinate(), true);

            backPlane2 = DrawUtil.getPlanePoint(clickPosition1, viewProjection, p);
            // When the mouse plane point coincides with the first side's plane point, no area can
            // be formed, so only the first side is drawn and two coordinates are kept.
            if(backPlane2.isEqual(backPlane1)) {
                SpatialLine lineHandle = DrawUtil.createSpatialLineFromPointPair(clickPosition1, backPlane1);
                DrawGraphicsUtil.drawSpatialLine(lineHandle, viewProjection, g2d,
                    graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                DrawGraphicsUtil.drawSpatialPoints(lineHandle, viewProjection, g2d,
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                //save results
                clickCoordinates.clear();
                clickCoordinates.add(new CRSCoordinate(measureCrs, clickPosition1.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane1.getCoordinate()));
                return;
            }


            // Cached like planePoint1, so the three-click stage reuses the last previewed second
            // side.
            planePoint2 = new CRSCoordinate(measureCrs, backPlane2.getCoordinate());

            backPlane3 = DrawUtil.getHorizontalPosition(clickPosition1, backPlane1, backPlane2);
            backPlane4 = DrawUtil.getHorizontalPosition(backPlane1, clickPosition1, backPlane2);

            // The live preview uses the default fill colour with a 0 fill composite, while the
            // stored-corner redraw below uses the configured fill colour and composite.
            SpatialArea areaHandle = DrawUtil.createSpatialAreaFromPointTriplet(clickPosition1, backPlane1, backPlane3, backPlane4);
            DrawGraphicsUtil.drawSpatialArea(areaHandle, viewProjection, g2d, GraphicAttributes.FILL_COLOR_DEFAULT, 0f,
                graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            DrawGraphicsUtil.drawSpatialPoints(areaHandle, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            DrawGraphicsUtil.drawUpArrowInSpatialArea(areaHandle, viewProjection, g2d, graphicAttributes.getLineColor(),
                0.7f, graphicAttributes.getLineStroke());

            //save results
            clickCoordinates.clear();
            clickCoordinates.add(new CRSCoordinate(measureCrs, clickPosition1.getCoordinate()));
            clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane1.getCoordinate()));
            clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane3.getCoordinate()));
            clickCoordinates.add(new CRSCoordinate(measureCrs, backPlane4.getCoordinate()));
        }
        else {
            //don't have this measuring point on view -> show saved measurements

            if(clickCoordinates.size() == 1) {
                OPoint3D clickPosition = OPoint3D.fromCoordinate(clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                DrawGraphicsUtil.drawSpatialPoint(clickPosition, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                return;
            }
            else if(clickCoordinates.size() == 2) {
                OPoint3D clickPosition1 = OPoint3D.fromCoordinate(clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                OPoint3D clickPosition2 = OPoint3D.fromCoordinate(clickCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);

                SpatialLine lineHandle = DrawUtil.createSpatialLineFromPointPair(clickPosition1, clickPosition2);
                DrawGraphicsUtil.drawSpatialLine(lineHandle, viewProjection, g2d,
                    graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                DrawGraphicsUtil.drawSpatialPoints(lineHandle, viewProjection, g2d,
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                return;
            }
            else if(clickCoordinates.size() == 4) {
                OPoint3D clickPosition1 = OPoint3D.fromCoordinate(clickCoordinates.get(0).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                OPoint3D clickPosition2 = OPoint3D.fromCoordinate(clickCoordinates.get(1).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                OPoint3D clickPosition3 = OPoint3D.fromCoordinate(clickCoordinates.get(2).transformTo(viewProjection.getCRS()).getCoordinate(), true);
                OPoint3D clickPosition4 = OPoint3D.fromCoordinate(clickCoordinates.get(3).transformTo(viewProjection.getCRS()).getCoordinate(), true);

                SpatialArea areaHandle = DrawUtil.createSpatialAreaFromPointTriplet(clickPosition1, clickPosition2, clickPosition3, clickPosition4);
                DrawGraphicsUtil.drawSpatialArea(areaHandle, viewProjection, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
                    graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

                DrawGraphicsUtil.drawSpatialPoints(areaHandle, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                DrawGraphicsUtil.drawUpArrowInSpatialArea(areaHandle, viewProjection, g2d, graphicAttributes.getLineColor(),
                    0.7f, graphicAttributes.getLineStroke());

            }

        }

    }

    @Override
    public String getCRS() {
        // Returns the CRS of the finished box, or null before there is one.
        if(measureBoxObject == null)
            return null;

        return measureBoxObject.getCRS();
    }

    @Override
    public boolean canStopMeasurement() {
        // Always false, together with canStopMeasurementAfterDoubleClick below.
        return false;
    }

    /**
     * Is Measurement allowed on Map 2D View
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    /**
     * Set actions on mouse events when measurement is possible on Map 2D View
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2DActions) {

    }

    /**
     * Draw measurement on Map2D View
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasures,
            ViewDefinition viewDefinition,
            AffineTransform map2DAffineTransform, OPoint3D nearestPoint,
            GraphicAttributes handle) {
        // A finished box draws itself on the map; otherwise the stored preview corners are drawn
        // by count, each transformed into the map view's CRS first.
        if(hasResults()) {
            measureBoxObject.drawBoxObjectOnMap2D(g2d, viewDefinition, map2DAffineTransform, handle);
            return;
        }

        if(clickCoordinates.size() == 1) {
            //show single click position

            Coordinate clickPosition = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            return;
        }
        else if(clickCoordinates.size() == 2) {
            //show line between 2 clicks

            Coordinate clickPosition1 = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition2 = clickCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(DrawUtil.createSpatialLineFromCoordinatePair(clickPosition1, clickPosition2), map2DAffineTransform, g2d,
                handle.getLineColor(), handle.getLineComposite(), handle.getLineStroke());

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition1, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition2, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            return;
        }
        else if(clickCoordinates.size() == 4) {
            //show area defined by 4 clicks

            Coordinate clickPosition1 = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition2 = clickCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition3 = clickCoordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition4 = clickCoordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();

            DrawGraphicsUtil.drawSpatialAreaOnMap2D(DrawUtil.createSpatialAreaFromPointTripletCoordinates(clickPosition1, clickPosition2, clickPosition3, clickPosition4),
                map2DAffineTransform, g2d,
                handle.getFillAreaColor(), handle.getFillComposite(),
                handle.getOutlineAreaColor(), handle.getLineComposite(), handle.getOutlineAreaStroke());

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition1, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition2, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition3, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition4, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());

            return;
        }
        else if(clickCoordinates.size() == 8) {
            //show base area of the 8 box coordinates

            Coordinate clickPosition1 = clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition2 = clickCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition3 = clickCoordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate clickPosition4 = clickCoordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();

            DrawGraphicsUtil.drawSpatialAreaOnMap2D(DrawUtil.createSpatialAreaFromPointTripletCoordinates(clickPosition1, clickPosition2, clickPosition3, clickPosition4),
                map2DAffineTransform, g2d,
                handle.getFillAreaColor(), handle.getFillComposite(),
                handle.getOutlineAreaColor(), handle.getLineComposite(), handle.getOutlineAreaStroke());

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition1, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition2, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition3, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(clickPosition4, map2DAffineTransform, g2d, handle.getHandler(), handle.getHandlerComposite());

        }

    }

    /**
     * Get measurement results
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * Converts the finished box into a measure object in the requested CRS; null before a box
     * exists.
     */
    @Override
    public MeasureObject getSpatialObject(String getCRS) {
        if(!hasResults()) {
            return null;
        }

        MeasureObject measureObject = MeasureObjectUtil.getSpatialObject(measureBoxObject, getCRS);
        return measureObject;
    }

    /**
     * Same conversion, restricted by spatialType.
     */
    @Override
    public MeasureObject getSpatialObject2(int spatialType, String getCRS) {
        if(!hasResults()) {
            return null;
        }

        MeasureObject measureObject = MeasureObjectUtil.getSpatialObjectWithSpatialType(measureBoxObject, spatialType, getCRS);
        return measureObject;
    }

    /**
     * List form for spatialType; null (not an empty list) before a box exists.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int spatialType, String getCRS) {
        if(!hasResults()) {
            return null;
        }

        ArrayList<MeasureObject> measureObjects = MeasureObjectUtil.getSpatialObjects(measureBoxObject, spatialType, getCRS);
        return measureObjects;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Accepts two-viewer measuring only with at least three viewer measurements, one per click,
     * matching the viewerMeasure[1] and viewerMeasure[2] reads in drawMeasurement.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
            if(viewerMeasurements.size() >= 3)
                return true;
            return false;
    }

    /**
     * Handles cannot be moved, removed or inserted by mouse here: each can-hook below returns
     * false and each action hook is empty.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent targetViewer,
            ViewerMeasurement[] allViewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent targetViewer, ViewerMeasurement[] allViewerMeasurements, MouseEvent mouseEvent) {

    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent targetViewer,
            MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent targetViewer, MouseEvent mouseEvent) {

    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(
            List<PointMeasurement> pointMeasurements) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent targetViewer,
            ViewerMeasurement[] allViewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer targetViewer,
            ViewerMeasurement[] allViewerMeasurements, MouseEvent mouseEvent) {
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


    /**
     * Builds the box from an external spatial object and starts the selection with it as given,
     * even when no box results. Labels are only computed when a box exists, keeping setLabels'
     * non-null precondition.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        measureBoxObject = SpatialBoxObject.getSpatialBoxObject(crs, spatialObject);

        boxSelectionCreator.start(measureBoxObject);

        if(hasResults())
            setLabels();
    }

    @Override
    public void changedMeasureOptions() {
        //do nothing
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        if(!hasResults())
            return null;

        return measureBoxObject.getTransformedSpatialBox(crs);
    }

    /**
     * Replaces the box with one wrapping the given display box. A constructor never yields null,
     * so labels are always recomputed here. Unlike setNewSpatialObject, this does not restart the
     * selection creator.
     */
    @Override
    public void setDisplayBox(SpatialBox newDisplaySpatialBox) {
        measureBoxObject = new SpatialBoxObject(newDisplaySpatialBox);

        if(hasResults())
            setLabels();
    }

    /**
     * Starts the selection from the current box, which is null when no result exists yet.
     */
    @Override
    public void createPointCloudSelection() {
        boxSelectionCreator.start(measureBoxObject);
    }


    /**
     * Handles in the requested CRS, or null before a box exists.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        if(!hasResults())
            return null;

        return measureBoxObject.getDisplayHandles(crs);
    }


    /**
     * Get measurement pixelPoints for CrossSection
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Formula values come from the box itself, given the manager, CRS and target viewer; null
     * before a box exists.
     */
    @Override
    public Double getAttributeFormula(int formulaId, String crs, MapViewer targetViewer) {
        if(!hasResults())
            return null;

        return measureBoxObject.getAttributeFormula(measureManager, formulaId, crs, targetViewer);
    }

    @Override
    public Integer getAttributeFormulaInt(int formulaId) {
        if(!hasResults())
            return null;

         if(formulaId == MeasureAttributeFunction.ATTACHMENTS)
            return null;

        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
