/*
 * Measures a box from two clicks in a 3D view: the first click fixes the middle of the box's long
 * axis, and the second click (or, in a single viewer, the point under the cursor) fixes one end,
 * with the other end placed on the opposite side of the first point along the same line. Width and
 * height do not come from the clicks; they are read from ParametersUtils, and the box hangs
 * boxHeight below the clicked height. All of the geometry is worked out while painting.
 * drawMeasurement previews the box as the cursor moves and caches its corners in clickCoordinates,
 * so the cached-preview branch and drawOnMap2D can redraw that preview, and it builds the final
 * SpatialBoxObject once two 3D points exist. Building the box fills the label map, focuses the
 * views and starts the point-cloud selection; clearResults stops that selection and resets all
 * cached state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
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
 * Holds at most one box result at a time. measureBox stays null until drawMeasurement builds a box
 * or setNewSpatialObject or setDisplayBox supplies one, and the result getters return null or
 * empty placeholder rows while it is null. Handle replacing and removing, double-click stopping,
 * line-segment insertion and measuring on the 2D map are all switched off here.
 */
public class MeasureBox2PointsCenter extends MeasureControl {
    /**
     * Shared manager that supplies the display unit, label bounds, view focusing and refresh, and
     * is also passed to the box so the box can format its label values.
     */
    private MeasureManager measureManager;
    /**
     * Created once, with the same manager, in the constructor. It is started each time a box is
     * built or set, and stopped in clearResults; while it is busy, acceptsMeasureClick refuses new
     * clicks.
     */
    private BoxSelectionCreator boxSelectionCreator;

    /**
     * The result; hasResults is true exactly when this is non-null.
     */
    private SpatialBoxObject measureBox;

    /**
     * End point under the cursor from the last single-viewer preview, kept with its CRS. When it
     * is set, the two-click build reuses it instead of projecting the second click, so the final
     * box matches the last preview drawn. Only clearResults resets it.
     */
    private CRSCoordinate referenceCoordinate;
    /**
     * Holds 0, 1 or 8 entries: one for a lone first click, or the eight preview corners. Indices 0
     * to 3 are the bottom corners and 4 to 7 the top corners, each group in the order 2+, 2-, 3+,
     * 3-. Each entry keeps its CRS, so any view or map can transform it into its own CRS.
     */
    private ArrayList<CRSCoordinate> clickCoordinates;

    /**
     * Formatted strings under the keys volume, baseline1, baseline2 and height. setLabels fills
     * it, getInfoProperties reads it, and it is handed to the box when the box draws itself.
     */
    private HashMap<String, String> labelValues;

    /**
     * Toggled only by setSaved and clearSaved, and reset by clearResults.
     */
    private boolean saved;

    /**
     * Both collections start empty and no box exists yet, so hasResults is false until a box is
     * built or set.
     */
    public MeasureBox2PointsCenter(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.boxSelectionCreator = new BoxSelectionCreator(this.measureManager);

        this.clickCoordinates = new ArrayList<CRSCoordinate>();
        this.labelValues = new HashMap<String, String>();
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
        return 69;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the title is available without an instance; getDescription reuses it. The second
     * argument is the default text given together with the language key.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.2points_center", "Box with 2 clicks (center)");
    }

    //a measure click is not accepted while the point cloud selection is busy
    @Override
    public boolean acceptsMeasureClick() {
        // Refuses clicks while the selection started from the current box is still running, so a
        // new click cannot change the measure under it.
        if (this.boxSelectionCreator.busy()) {
            return false;
        } else {
            return true;
        }
    }

    //stops the selection and clears the results of this measure
    @Override
    public void clearResults(int mode) {
        // The selection is stopped before the box is dropped, because it was started from that
        // box.
        this.boxSelectionCreator.stop();

        this.measureBox = null;

        // Clearing the preview point makes the next two-click build project the second click again
        // instead of reusing a stale preview point.
        this.referenceCoordinate = null;
        this.clickCoordinates.clear();

        this.labelValues.clear();

        this.saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double maxError, boolean disableErrorFactor) {
        ArrayList<InfoProperty> infoList;

        // With no result, the same rows come out in the same order with empty values (volume, two
        // baselines, height, linear reference, center Z range, error slot, padding), so the panel
        // layout does not shift once a result exists. The manager helpers receive true here and
        // false in the filled branch.
        if (!this.hasResults()) {
            infoList = new ArrayList<InfoProperty>();

            infoList.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            infoList.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            infoList.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            infoList.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));

            measureManager.addLinearReferenceInfoProperty(infoList, true);

            measureManager.addCenterZRangeInfoProperty(infoList, true);

            // Either an error row or a default placeholder is added, so the rows after it keep
            // their positions whether or not the error factor is disabled.
            if (!disableErrorFactor) {
                infoList.add(InfoProperty.createEmpty(
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoList.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads the list up to MAX_LABELS_RESULT. Because the loop starts at the current size,
            // it adds nothing when the list is already at or above the limit; for example, 7 rows
            // with a limit of 10 gives 3 default rows.
            for (int ii = infoList.size(); ii < MeasureManager.MAX_LABELS_RESULT; ii++) {
                infoList.add(InfoProperty.getDefaultInfoProperty());
            }

            return infoList;
        }

        // Always filled when a result exists, because every assignment of a non-null box in this
        // class is followed by setLabels.
        String volume = labelValues.get("volume");
        String baseline1 = labelValues.get("baseline1");
        String baseline2 = labelValues.get("baseline2");
        String height = labelValues.get("height");

        infoList = new ArrayList<InfoProperty>();
        // Volume takes its suffix from getSuffixUnit3, while the three length rows use
        // getSuffixUnit. Both are called for the manager's current display unit.
        infoList.add(new InfoProperty(
                "volume",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"),
                volume,
                UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));

        infoList.add(new InfoProperty(
                "baseline1",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"),
                baseline1,
                UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        infoList.add(new InfoProperty(
                "baseline2",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"),
                baseline2,
                UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        infoList.add(new InfoProperty(
                "height",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
                height,
                UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));


        // false asks the manager for the filled variants of the linear-reference and center Z
        // rows.
        measureManager.addLinearReferenceInfoProperty(infoList, false);

        measureManager.addCenterZRangeInfoProperty(infoList, false);

        // maxError is shown with three decimals, so 0.0123 appears as 0.012. The unit suffix is
        // left empty.
        if (!disableErrorFactor) {
            infoList.add(new InfoProperty(
                    "errorXYZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(maxError, 3),
                    ""));
        } else {
            infoList.add(InfoProperty.getDefaultInfoProperty());
        }

        for (int ii = infoList.size(); ii < MeasureManager.MAX_LABELS_RESULT; ii++) {
            infoList.add(InfoProperty.getDefaultInfoProperty());
        }

        return infoList;
    }

    //sets the label results
    @Override
    public void setLabels() {
        // Precondition: measureBox must be non-null. Clearing first leaves no value from an
        // earlier box behind. The box computes each string through the manager, so the labels
        // follow the display unit that is current when this runs.
        this.labelValues.clear();

        labelValues.put("volume", measureBox.getVolume(measureManager));
        labelValues.put("baseline1", measureBox.getBaseline1(measureManager));
        labelValues.put("baseline2", measureBox.getBaseline2(measureManager));
        labelValues.put("height", measureBox.getHeight(measureManager));

        // Hands the box's bounds center to the manager after the labels are ready.
        measureManager.setBoundsCoordinate(measureBox.getBoundsCenter());
    }

    //checks the results
    @Override
    public boolean hasResults() {
        if (this.measureBox != null) {
            return true;
        }

        return false;
    }

    //drawing related functions START

    //draws the measurement (graphics and/or icons)
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewerComponent, PointMeasurement[] measurements3D, ViewerMeasurement[] measurements2D, ViewProjection viewProjection, String CRS, OPoint3D offset, Point cursorPosition, Rectangle imageRect, GraphicAttributes graphicAttributes, boolean drawGraphics, boolean drawIcons, boolean isEditingInProgress) {
        // Works in three stages. An existing result draws itself. Two resolved 3D points build the
        // result. Anything else draws the partial input or the cached preview.
        if (this.hasResults()) {
            //draw measured object
            this.measureBox.drawBoxObjectOn3DView(measureManager, g2d, viewerComponent, viewProjection, CRS, graphicAttributes, this.labelValues);
        } else {
            // Filled inside the condition below, which requires both two 3D measurements and two
            // resolved world positions before building.
            ArrayList<OPoint3D> coordinates;

            //if there are two click points in 3D view, create a measure box
            if ((measurements3D.length == 2) && ((coordinates = DrawUtil.getWorldPositions(measurements3D, CRS)).size() == 2)) {
                //detect box from input parameters

                double boxWidth = ParametersUtils.getBoxWidth();
                double boxHeight = ParametersUtils.getBoxHeight();

                // coor0 is the first click, the middle of the box's axis. coor1 is the second
                // click.
                OPoint3D coor0 = coordinates.get(0);
                OPoint3D coor1 = coordinates.get(1);
                OPoint3D coor2;

                // With no preview point, the end point is derived from coor0, the second 2D
                // measurement and coor1, which is why checkWhenMeasureIn2Viewers requires two 2D
                // measurements. With a preview point, that point is transformed into the drawing
                // CRS and coor1 is not used.
                if (this.referenceCoordinate == null) {
                    //2nd click is in 3D view, calculate base point in current baseline
                    coor2 = DrawUtil.getPlanePointWithViewerMeasurement2(coor0, viewProjection, measurements2D[1], coor1);
                } else {
                    coor2 = OPoint3D.fromCoordinate(this.referenceCoordinate.transformTo(CRS).getCoordinate(), true);
                }

                // coor3 is the point at minus the line's length, on the side of coor0 away from
                // coor2. For example, coor0 = (0,0,10) and coor2 = (3,0,10) give length 3 and
                // coor3 = (-3,0,10).
                OLine3D linePlane = new OLine3D(coor0, coor2, true);
                OPoint3D coor3 = linePlane.getPointAtDistance(-linePlane.getLength());


                // Half the configured width goes to each side of the axis; a boxWidth of 2 gives 1
                // on each side.
                double parameterWidth = boxWidth/2;
                // The footprint is built in the XY plane; heights are applied again when the 3D
                // corners are made.
                OPoint2D coor2v = coor2.to2D();
                OPoint2D coor3v = coor3.to2D();

                OLine2D line2vPlane = new OLine2D(coor2v, coor3v, true);

                OLine2D linePerpendicular1;
                // The perpendicular through coor2v supplies a direction, and the corners are taken
                // at plus and minus half the width along it. In the example, the axis runs along
                // X, so the corners at the near end are (3,1) and (3,-1).
                OLine2D line1Perpendicular = line2vPlane.getPerpendicular(coor2v);
                linePerpendicular1 = new OLine2D(coor2v, line1Perpendicular.getPoint1(),  false);

                OPoint2D coor2pPlus = linePerpendicular1.getPointAtDistance(parameterWidth);
                OPoint2D coor2pMinus = linePerpendicular1.getPointAtDistance(-parameterWidth);


                OLine2D linePerpendicular2;
                // The same construction at the far end gives (-3,1) and (-3,-1) in the example.
                OLine2D line2PPerpendicular = line2vPlane.getPerpendicular(coor3v);
                linePerpendicular2 = new OLine2D(coor3v, line2PPerpendicular.getPoint1(),  false);

                OPoint2D coor3pPlus = linePerpendicular2.getPointAtDistance(parameterWidth);
                OPoint2D coor3pMinus = linePerpendicular2.getPointAtDistance(-parameterWidth);



                // All four top corners take coor0's height, so the final box has a flat top at the
                // first click's height even when coor2 lies higher or lower.
                OPoint3D coor2pPlusZ = new OPoint3D(coor2pPlus.getX(),coor2pPlus.getY(),coor0.getZ(), true);
                OPoint3D coor2pMinusZ = new OPoint3D(coor2pMinus.getX(),coor2pMinus.getY(),coor0.getZ(), true);
                // The names are crossed at the far end: coor3pPlusZ takes the 2D minus point and
                // coor3pMinusZ the plus point. The corner order passed to DrawBoxUtil.fromPoints
                // and cached in the preview depends on this.
                OPoint3D coor3pPlusZ = new OPoint3D(coor3pMinus.getX(),coor3pMinus.getY(),coor0.getZ(), true);
                OPoint3D coor3pMinusZ = new OPoint3D(coor3pPlus.getX(),coor3pPlus.getY(),coor0.getZ(), true);

                //create result box

                this.measureBox = DrawBoxUtil.fromPoints(CRS,
                        new OPoint3D(coor2pPlusZ.getX(), coor2pPlusZ.getY(), coor2pPlusZ.getZ() - boxHeight, true),
                        new OPoint3D(coor2pMinusZ.getX(), coor2pMinusZ.getY(), coor2pMinusZ.getZ() - boxHeight, true),
                        new OPoint3D(coor3pPlusZ.getX(), coor3pPlusZ.getY(), coor3pPlusZ.getZ() - boxHeight, true),
                        new OPoint3D(coor3pMinusZ.getX(), coor3pMinusZ.getY(), coor3pMinusZ.getZ() - boxHeight, true),

                        coor2pPlusZ,
                        coor2pMinusZ,
                        coor3pPlusZ,
                        coor3pMinusZ);

                // The box above is built from four bottom corners set boxHeight below the four top
                // corners, which follow them; with the top at Z 10 and a height of 1, the bottom
                // sits at Z 9. The views are then focused on the box's bounds center.
                measureManager.focusAllViews(this.measureBox.getBoundsCenter());

                // Must follow the assignment of measureBox. The refresh comes after it so the
                // repaint shows the labels, and that repaint takes the result branch, so the build
                // runs only once until clearResults.
                this.setLabels();

                measureManager.refresh(true);

                //create pointcloud selection
                this.boxSelectionCreator.start(this.measureBox);
            } else {
                //draw click points and connection graphics as 2D

                if (!measureManager.isMeasureIn1Viewer()) {
                    // In two-viewer mode, only the connecting lines and the handles of the 2D
                    // measurements are drawn; no box preview is shown.
                    DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(measurements2D, viewProjection, g2d, cursorPosition, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 3);

                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measurements2D, viewProjection, g2d, imageRect, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                } else {
                    // In single-viewer mode, the box is previewed from the one 3D click and the
                    // current cursor position.
                    ArrayList<OPoint3D> measurements3DList;
                    OPoint3D coorres;

                    // Needs exactly one resolved point and a cursor position. Otherwise control
                    // falls through to redrawing whatever clickCoordinates holds.
                    if (((measurements3DList = DrawUtil.getWorldPositions(measurements3D, CRS)).size() == 1) && (cursorPosition != null)) {
                        //click point is inside 3D view
                        OPoint3D coor0 = measurements3DList.get(0);

                        // When the plane point under the cursor equals the click itself, there is
                        // no second point to preview, so only the click is drawn and cached.
                        if ((coorres = DrawUtil.getPlanePoint(coor0, viewProjection, cursorPosition)).isEqual(coor0)) {
                            //draw point (g2d)

                            DrawGraphicsUtil.drawSpatialPoint(coor0, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                            // Clearing before adding leaves exactly one cached entry, which the
                            // size-1 branches here and in drawOnMap2D look for.
                            this.clickCoordinates.clear();
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor0.getCoordinate()));
                        } else {
                            // Kept so the final build reuses exactly this end point.
                            this.referenceCoordinate = new CRSCoordinate(CRS, coorres.getCoordinate());

                            //detect box from input parameters

                            double boxWidth = ParametersUtils.getBoxWidth();
                            // The parameters are read on every paint, so a changed width or height
                            // shows in the next preview.
                            double boxHeight = ParametersUtils.getBoxHeight();

                            // Same construction as the build, with coorres as the near end and
                            // coor1 as the mirrored far end.
                            OLine3D linePlane = new OLine3D(coor0, coorres, true);
                            OPoint3D coor1 = linePlane.getPointAtDistance(-linePlane.getLength());


                            double parameterWidth = boxWidth/2;
                            OPoint2D coor2v = coorres.to2D();
                            OPoint2D coor3v = coor1.to2D();

                            OLine2D line2vPlane = new OLine2D(coor2v, coor3v, true);

                            OLine2D linePerpendicular1;
                            OLine2D line1Perpendicular = line2vPlane.getPerpendicular(coor2v);
                            linePerpendicular1 = new OLine2D(coor2v, line1Perpendicular.getPoint1(),  false);

                            OPoint2D coor2pPlus = linePerpendicular1.getPointAtDistance(parameterWidth);
                            OPoint2D coor2pMinus = linePerpendicular1.getPointAtDistance(-parameterWidth);


                            OLine2D linePerpendicular2;
                            OLine2D line2PPerpendicular = line2vPlane.getPerpendicular(coor3v);
                            linePerpendicular2 = new OLine2D(coor3v, line2PPerpendicular.getPoint1(),  false);

                            OPoint2D coor3pPlus = linePerpendicular2.getPointAtDistance(parameterWidth);
                            OPoint2D coor3pMinus = linePerpendicular2.getPointAtDistance(-parameterWidth);



                            // Unlike the final build, the preview gives each end its own height:
                            // coorres's Z at the near end and coor1's Z at the far end. The
                            // previewed top can therefore tilt, while the built box has a flat
                            // top.
                            OPoint3D coor2pPlusZ = new OPoint3D(coor2pPlus.getX(),coor2pPlus.getY(),coorres.getZ(), true);
                            OPoint3D coor2pMinusZ = new OPoint3D(coor2pMinus.getX(),coor2pMinus.getY(),coorres.getZ(), true);

                            OPoint3D coor3pPlusZ = new OPoint3D(coor3pMinus.getX(),coor3pMinus.getY(),coor1.getZ(), true);
                            OPoint3D coor3pMinusZ = new OPoint3D(coor3pPlus.getX(),coor3pPlus.getY(),coor1.getZ(), true);


                            // Each bottom corner lies boxHeight directly below its top corner.
                            OPoint3D coor2pPlusZp = new OPoint3D(coor2pPlusZ.getX(),coor2pPlusZ.getY(),coor2pPlusZ.getZ() - boxHeight, true);
                            OPoint3D coor2pMinusZp = new OPoint3D(coor2pMinusZ.getX(),coor2pMinusZ.getY(),coor2pMinusZ.getZ() - boxHeight, true);
                            OPoint3D coor3pPlusZp = new OPoint3D(coor3pPlusZ.getX(),coor3pPlusZ.getY(),coor3pPlusZ.getZ() - boxHeight, true);
                            OPoint3D coor3pMinusZp = new OPoint3D(coor3pMinusZ.getX(),coor3pMinusZ.getY(),coor3pMinusZ.getZ() - boxHeight, true);

                            //draw the preview box
                            SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(
                                    coor2pPlusZp, coor2pMinusZp, coor3pPlusZp, coor3pMinusZp);

                            // The bottom outline uses the default fill color with 0.0F passed
                            // where the cached-preview branch passes the fill composite. The four
                            // vertical edges follow.
                            DrawGraphicsUtil.drawSpatialArea(spatialArea, viewProjection, g2d, GraphicAttributes.FILL_COLOR_DEFAULT,
                                    0.0F, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                            DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor2pPlusZp, coor2pPlusZ),
                                    viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke());

                            DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor2pMinusZp, coor2pMinusZ),
                                    viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke());

                            DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor3pPlusZp, coor3pPlusZ),
                                    viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke());

                            DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor3pMinusZp, coor3pMinusZ),
                                    viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                    graphicAttributes.getLineStroke());

                            // The top face is drawn the same way, and handles are then put on the
                            // corners of both faces.
                            SpatialArea topArea = DrawUtil.createSpatialAreaFromPointTriplet(
                                    coor2pPlusZ, coor2pMinusZ, coor3pPlusZ, coor3pMinusZ);

                            DrawGraphicsUtil.drawSpatialArea(topArea, viewProjection, g2d, GraphicAttributes.FILL_COLOR_DEFAULT,
                                    0.0F, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                            //draw corner handles (g2d)
                            DrawGraphicsUtil.drawSpatialPoints(topArea, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                            DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                            // Cache layout: bottom corners at 0 to 3 and top corners at 4 to 7.
                            // The size-8 branch below and drawOnMap2D read by these indices, so
                            // this order has to stay in step with them.
                            this.clickCoordinates.clear();
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor2pPlusZp.getCoordinate()));
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor2pMinusZp.getCoordinate()));
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor3pPlusZp.getCoordinate()));
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor3pMinusZp.getCoordinate()));

                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor2pPlusZ.getCoordinate()));
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor2pMinusZ.getCoordinate()));
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor3pPlusZ.getCoordinate()));
                            this.clickCoordinates.add(new CRSCoordinate(CRS, coor3pMinusZ.getCoordinate()));
                        }
                    } else if (clickCoordinates.size() == 1) {
                        // Redraws the lone cached click after transforming it into this view's
                        // CRS.
                        OPoint3D coor0t = OPoint3D.fromCoordinate(this.clickCoordinates.get(0).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);

                        DrawGraphicsUtil.drawSpatialPoint(coor0t, viewProjection, g2d, graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
                    } else if (clickCoordinates.size() == 8) {
                        // Redraws the cached preview in this view's CRS. Here the faces use the
                        // fill color, fill composite and outline settings from graphicAttributes.
                        OPoint3D coor2pPlusZp = OPoint3D.fromCoordinate(this.clickCoordinates.get(0).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D coor2pMinusZp = OPoint3D.fromCoordinate(this.clickCoordinates.get(1).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D coor3pPlusZp = OPoint3D.fromCoordinate(this.clickCoordinates.get(2).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D coor3pMinusZp = OPoint3D.fromCoordinate(this.clickCoordinates.get(3).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);

                        OPoint3D coor2pPlusZ = OPoint3D.fromCoordinate(this.clickCoordinates.get(4).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D coor2pMinusZ = OPoint3D.fromCoordinate(this.clickCoordinates.get(5).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D coor3pPlusZ = OPoint3D.fromCoordinate(this.clickCoordinates.get(6).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);
                        OPoint3D coor3pMinusZ = OPoint3D.fromCoordinate(this.clickCoordinates.get(7).transformTo(
                                viewProjection.getCRS()).getCoordinate(), true);

                        // Vertical edges pair each bottom corner at index i with the top corner at
                        // index i+4.
                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor2pPlusZp, coor2pPlusZ),
                                viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke());

                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor2pMinusZp, coor2pMinusZ),
                                viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke());

                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor3pPlusZp, coor3pPlusZ),
                                viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke());

                        DrawGraphicsUtil.drawSpatialLine(DrawUtil.createSpatialLineFromPointPair(coor3pMinusZp, coor3pMinusZ),
                                viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                                graphicAttributes.getLineStroke());

                        // The bottom face and then the top face are drawn, each with handles on
                        // its corners.
                        SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(
                                coor2pPlusZp, coor2pMinusZp, coor3pPlusZp, coor3pMinusZp);

                        DrawGraphicsUtil.drawSpatialArea(spatialArea, viewProjection, g2d,
                                graphicAttributes.getFillAreaColor(),
                                graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

                        DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewProjection, g2d, graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());

                        spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(
                                coor2pPlusZ, coor2pMinusZ, coor3pPlusZ, coor3pMinusZ);

                        DrawGraphicsUtil.drawSpatialArea(spatialArea, viewProjection, g2d,
                                graphicAttributes.getFillAreaColor(),
                                graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(),
                                graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

                        DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewProjection, g2d, graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
                    }
                }
            }
        }
    }

    //returns the CRS in which the result is displayed, null if no result is displayed at the moment
    @Override
    public String getCRS() {
        if (this.measureBox == null) {
            return null;
        }

        return this.measureBox.getCRS();
    }

    //drawing related functions END

    //the measurement might not be stopped after a specific measure click in this measure
    @Override
    public boolean canStopMeasurement() {
        return false;
    }


    //special measure related functions START

    //is measurement of the active measure possible on 2D map
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    //fills the specific actions for the measure on 2D map with the info provided by the active measure, requires isMeasureOnMap2DPossible == true
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    //draws the measurement specific information on 2D Map
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] measurements3d, ViewDefinition viewDefinition, AffineTransform at, OPoint3D offset, GraphicAttributes graphicAttributes) {
        // A result draws itself on the map; otherwise the cached click or preview is drawn.
        if (this.hasResults()) {
            //draw measured object
            this.measureBox.drawBoxObjectOnMap2D(g2d, viewDefinition, at, graphicAttributes);
        } else {
            // Only the first four cached entries, the bottom corners, are used; they share their
            // XY positions with the top corners, so they outline the footprint.
            if (this.clickCoordinates.size() == 1) {
                Coordinate coor0 = this.clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();

                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coor0, at, g2d, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());
            } else if (this.clickCoordinates.size() == 8) {
                // Each corner is transformed into the map's CRS before drawing.
                Coordinate coor2pPlusZp = this.clickCoordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
                Coordinate coor2pMinusZp = this.clickCoordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
                Coordinate coor3pPlusZp = this.clickCoordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
                Coordinate coor3pMinusZp = this.clickCoordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();

                // Draws the footprint area and then a handle at each of its four corners.
                SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTripletCoordinates(
                        coor2pPlusZp, coor2pMinusZp, coor3pPlusZp, coor3pMinusZp);

                DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea, at, g2d, graphicAttributes.getFillAreaColor(),
                        graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(),
                        graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coor2pPlusZp, at, g2d, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());

                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coor2pMinusZp, at, g2d, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());

                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coor3pPlusZp, at, g2d, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());

                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coor3pMinusZp, at, g2d, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());
            }
        }
    }

    //measure object related functions START

    //returns all 3D objects that can be used for measurements, null if no object can be measured in this measure
    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    //tries to find a specific SpatialObjectSelection
    @Override
    public MeasureObject getSpatialObject(String id) {
        // Each lookup returns null without a result; otherwise it delegates to MeasureObjectUtil
        // with the box.
        if (!this.hasResults()) {
            return null;
        }

        return MeasureObjectUtil.getSpatialObject(this.measureBox, id);
    }

    //tries to find a specific SpatialObjectSelection with spatial type
    @Override
    public MeasureObject getSpatialObject2(int spatialType, String id) {
        if (!this.hasResults()) {
            return null;
        }

        return MeasureObjectUtil.getSpatialObjectWithSpatialType(this.measureBox, spatialType, id);
    }

    //tries to find spatialobjectselections
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int spatialType, String id) {
        if (!this.hasResults()) {
            return null;
        }

        return MeasureObjectUtil.getSpatialObjects(this.measureBox, spatialType, id);
    }

    //returns all selected objects form all pending recognitions in an ArrayList
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    //measure object related functions END

    //measure in two viewers related functions START

    //checks if all input is valid when the measure in two viewers is used
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements2D) {
        // At least two 2D measurements are needed, because the two-click build reads
        // measurements2D[1].
        if (measurements2D.size() >= 2) {
            return true;
        } else {
            return false;
        }
    }

    //measure in two viewers related functions END

    //measure related events START

    //checks if the handle of a specific measurement can be replaced to intersect the currently active view
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent e) {
        return false;
    }

    //replaces the handle of a specific measurement so it intersects the currently active view
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent e) {
    }

    //checks if a handle of a specific measurement can be removed
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        return false;
    }

    //removes the handle of a specific measurement
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
    }

    //checks if the measure can be stopped after a double click event
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurements3D) {
        return false;
    }

    //checks if the click position is above a line segment
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent e) {
        return false;
    }

    //if the click position is above a line segment, the measure adds a point at that location
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] measurements, MouseEvent e) {
        return false;
    }

    //measure related events END

    //saved state related functions START

    //sets measure as "saved"
    @Override
    public void setSaved() {
        this.saved = true;
    }

    //sets measure as "not saved"
    @Override
    public void clearSaved() {
        this.saved = false;
    }

    //returns true if the measure is saved
    @Override
    public boolean isSaved() {
        return this.saved;
    }

    //saved state related functions END

    //building related functions START

    //sets a new detected object in the active measure, converting the detected spatial object to a box
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        // The detected object is converted to a box, and the selection is started with whatever
        // the conversion returned. Labels are computed only when the conversion produced a box.
        this.measureBox = SpatialBoxObject.getSpatialBoxObject(crs, spatialObject);
        this.boxSelectionCreator.start(this.measureBox);

        if (this.hasResults()) {
            this.setLabels();
        }
    }

    //parameters of the active measure have changed; nothing to recalculate for this measure
    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        if (!this.hasResults()) {
            return null;
        }

        // Returns the box transformed into the requested CRS, or null without a result.
        return this.measureBox.getTransformedSpatialBox(crs);
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {
        // Wraps the given box and refreshes the labels. The point-cloud selection is not restarted
        // here; createPointCloudSelection does that.
        this.measureBox = new SpatialBoxObject(displayBox);

        if (this.hasResults()) {
            this.setLabels();
        }
    }

    @Override
    public void createPointCloudSelection() {
        // Starts the selection from the current measureBox, which is null when there is no result.
        this.boxSelectionCreator.start(this.measureBox);
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String displayCRS) {
        if (!this.hasResults()) {
            return null;
        }

        // Handles are produced by the box in the requested display CRS.
        return this.measureBox.getDisplayHandles(displayCRS);
    }

    //building related functions END

    //exports a collection of two-dimensional points created from the active measure
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int formulaType, String crs, MapViewer mapViewer) {
        if (!this.hasResults()) {
            return null;
        }

        // Delegated to the box together with the manager; null without a result.
        return this.measureBox.getAttributeFormula(measureManager, formulaType, crs, mapViewer);
    }

    @Override
    public Integer getAttributeFormulaInt(int formulaType) {
        if (!this.hasResults()) {
            return null;
        }

        if (formulaType == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

}
