/*
 * Measures a horizontal four-corner area at a height taken from viewer measurements, together with
 * the vertical distance from the first ground click up to that height. drawMeasurement works as a
 * state machine keyed on how many mouse-up points and viewer measurements exist. With one to three
 * clicks it draws rubber-band previews and caches their world coordinates in cc. With four it
 * builds the final area and vertical line in MeasureManager.INTERN_CRS and sets crs, which is what
 * hasResults tests. setLabels then formats the area and distance for getInfoProperties and the
 * on-screen labels, drawOnMap2D and getAttributeFormula read the same stored objects, and
 * clearResults resets all of this state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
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
 * Holds the state of one measurement; the MeasureManager passed in supplies unit formatting,
 * shared info rows, view focusing and repaint requests.
 */
public class MeasureArea4PointsHorizontalWithGround extends MeasureControl {

    /**
     * Manager used for unit conversion of labels, linear-reference and center-Z rows and attribute
     * values, focusing all views, refresh, bounds and the one-viewer check in drawMeasurement.
     */
    private MeasureManager m;

    /**
     * CRS in which spatialObject and spatialLine are stored. It is assigned only in the four-click
     * branch of drawMeasurement, always to INTERN_CRS, and reset to null in clearResults, so a
     * non-null value means a finished result.
     */
    private String crs;
    /**
     * Finished four-corner area in crs, built from p1P, p2P and the two computed corners; null
     * until the fourth click.
     */
    private MeasureObject spatialObject; //polygon
    /**
     * Line from the ground click p1 up to p1P, stored in crs; setLabels reads its vertical extent
     * for Distance Z.
     */
    private SpatialLine spatialLine; //vertical line for the distance Z
    //coordinates of the measure
    private ArrayList<CRSCoordinate> cc;
    //labels of the area for screen and printing
    private HashMap<String, String> labels;
    //true if the measure is saved on screen
    private boolean saved;

    /**
     * Delegate for replacing, removing and inserting handles; created once, bound to this control
     * and the manager.
     */
    private EditUtil editUtil;

    /**
     * cc and labels are created here and afterwards only cleared, never replaced, so both are
     * non-null from the start and drawMeasurement can call cc.size() before any click.
     */
    public MeasureArea4PointsHorizontalWithGround(MeasureManager m) {
        this.m = m;
        this.editUtil = new EditUtil(this.m, this, false);
        // cc caches preview coordinates between paints, each tagged with the CRS of the
        // drawMeasurement call that stored it: index 0 is the ground click p1, 1 is p1P, 2 is p2P,
        // and 3 and 4 are the computed corners tc1 and tc2. drawMeasurement fills it with 1, 2, 3
        // or 5 entries.
        this.cc = new ArrayList<CRSCoordinate>();
        this.labels = new HashMap<String, String>();
    }

    /**
     * Files this control under MeasureControlType.AREA for the manager.
     */
    @Override
    public int getType() {
        return MeasureControlType.AREA;
    }

    @Override
    public int getMeasureType() {
        return 6;
    }

    @Override
    public int getMode() {
        return 26;
    }

    /**
     * Reuses the localized title, so description and panel caption stay the same text.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the caption is available without an instance; Settings.getLanguage receives the
     * key together with an English text.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.4points.horizontal.with.ground", "Squared area with 4 points horizontal with Ground");
    }
    
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Resets all result and preview state; timeContext is not read. Afterwards hasResults is
     * false, getMeasureObjects returns null and drawMeasurement starts again from the click counts
     * alone.
     */
    @Override
    public void clearResults(int timeContext) {
        // Nulling crs is what turns hasResults false; spatialObject and spatialLine are dropped
        // with it so no stale geometry is drawn.
        this.crs = null;
        this.spatialObject = null;
        this.spatialLine = null;

        // Emptying cc means drawOnMap2D draws nothing and the move-handles branches of
        // drawMeasurement are skipped until new clicks refill it.
        this.cc.clear();
        this.labels.clear();

        // A cleared measurement is no longer marked as saved.
        this.saved = false;
    }

    /**
     * Builds the result rows in a fixed order: Area XYZ, Distance Z, the manager's
     * linear-reference and center-Z-range rows, then Error. The layout is the same before and
     * after a result exists, only the values differ; before a result every row of this control
     * carries just its caption.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double pixelError, boolean pixelErrorUnavailable) {
        if (!hasResults()) {
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            // Empty rows hold only the localized caption, so the panel shows the row names before
            // the fourth click.
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));

            // The manager appends its own rows; the flag is true in this empty branch and false in
            // the filled branch below.
            m.addLinearReferenceInfoProperty(properties, true);
            m.addCenterZRangeInfoProperty(properties, true);

            // Either an empty Error row or a default placeholder is added, so the row count does
            // not depend on whether pixelError is available.
            if (!pixelErrorUnavailable) {
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads the list with default rows up to MAX_LABELS_RESULT. For example, with 5 rows so
            // far and a maximum of 8, three defaults are appended; a list already at or above the
            // maximum gets nothing added.
            for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }

            return properties;
        }

        // Both keys exist here because hasResults is true only after the four-click branch, which
        // calls setLabels before returning.
        String labelArea = labels.get("areaXYZ");
        String labelDistanceZ = labels.get("distanceZ");

        ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();

        // Area uses the squared unit suffix getSuffixUnit2 to match getUnitValue2 in setLabels,
        // while Distance Z uses the linear suffix to match getUnitValue1.
        properties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), labelArea, UnitManager.getSuffixUnit2(m.getDisplayUnit())));
        properties.add(new InfoProperty("distanceZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"), labelDistanceZ, UnitManager.getSuffixUnit(m.getDisplayUnit())));

        // Same manager rows as in the empty branch, now with the flag false.
        m.addLinearReferenceInfoProperty(properties, false);
        m.addCenterZRangeInfoProperty(properties, false);

        if (!pixelErrorUnavailable) {
            // The Error value is pixelError formatted by Numbers.doubleToString with 3 as second
            // argument and carries no unit suffix.
            properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(pixelError, 3), ""));
        } else {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }

        // Same padding as in the empty branch, so both branches return at least MAX_LABELS_RESULT
        // rows.
        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }

        return properties;
    }

    /**
     * Recomputes both label texts from the stored objects. It needs spatialObject and spatialLine
     * to be set; drawMeasurement ensures this by calling it right after building them.
     */
    @Override
    public void setLabels() {
        // Clearing first drops the texts of an earlier result, so no stale key survives.
        this.labels.clear();

        double areaXYZValue = 0.0;
        // calculateAreas returns several values for the area, computed in INTERN_CRS; index 0 is
        // used as Area XYZ here and by AREA_XYZ in getAttributeFormula, while index 1 serves
        // AREA_XY.
        double[] areaValueList = MeasureObjectUtil.calculateAreas(spatialObject, MeasureManager.INTERN_CRS);
        areaXYZValue = areaValueList[0];
            
        String areaXYZ;
        // Converted to the manager's display unit and turned into the label text.
        areaXYZ = m.getUnitValue2(areaXYZValue, 5, false);
        labels.put("areaXYZ", areaXYZ);

        // Measured in this.crs, the CRS the line is stored in, so no transform is needed first.
        double distanceZValue = DrawUtil.getDistanceZ(this.crs, this.spatialLine); //length of the vertical line
        String distanceZ = m.getUnitValue1(distanceZValue, 3, false);
        labels.put("distanceZ", distanceZ);
        
        // The area's bounding coordinates are handed to the manager once the labels are in place.
        m.setBoundsCoordinate(spatialObject.getCRSCoordinateFromBounds());
    }

    /**
     * Result presence is keyed only on crs, not on spatialObject or cc, so a preview with cached
     * coordinates still counts as having no result.
     */
    @Override
    public boolean hasResults() {
        if (this.crs != null) {
            return true;
        }

        return false;
    }

    /**
     * Paints the current state. pointMeasurementList holds the mouse-up points and
     * viewerMeasurementList the viewer measurements, and their counts pick the branch. Equal
     * counts N from 1 to 4 compute from the clicks; when the counts differ at N from 1 to 3, the
     * move-handles branches redraw from cc. The parameter crs is the view's CRS and shadows the
     * field, so the method writes this.crs wherever it means the stored result CRS.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurementList, ViewerMeasurement[] viewerMeasurementList, ViewProjection eagleView, String crs,
                                OPoint3D ptEagleMapOffsetted, Point lastMouseLocation, Rectangle componentRect, GraphicAttributes ga, boolean pointMovementStopped, boolean handlesMovementStopped, boolean cursorIn2D) {
        //draw measure, if there is a measure
        if (this.hasResults()) {
            //transform
            SpatialObject sLine = this.spatialLine.transformCRS(this.crs, crs);

            //draw vertical line
            DrawGraphicsUtil.drawSpatialLine(sLine, eagleView, g2d, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());

            //point in the center of the line
            Coordinate cLine = DrawUtil.getCoordinate(sLine, true);
            // Drawn after the vertical line and before the area, so where they overlap the area
            // fill and its handles paint over both.
            DrawGraphicsUtil.drawSpatialCoordinate(cLine, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());
            //text Distance Z
            if (ga.showLabels()) {
                // Distance Z text comes from the labels map filled by setLabels and is placed
                // along the transformed line.
                DrawGraphicsUtil.drawLineLabel(this.m, sLine, eagleView, g2d, DrawUtil.getLabel(this.m, labels, "distanceZ", 1), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                               ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
            }

            //transform
            SpatialObject obj = this.spatialObject.transformTo(crs).getObject();

            //draw area
            DrawGraphicsUtil.drawSpatialArea(obj, eagleView, g2d,
                                             ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
            //handles
            DrawGraphicsUtil.drawSpatialPoints(obj, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());
            //text Area
            if (ga.showLabels()) {
                // Area XYZ text comes from the same labels map, placed on the area after it has
                // been transformed into the view CRS.
                DrawGraphicsUtil.drawAreaLabel(this.m, obj, eagleView, g2d, 0.0, DrawUtil.getLabel(this.m, labels, "areaXYZ", 2), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                               ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
            }

            // A finished result returns here, so neither the click branches nor the connector
            // lines for several viewers are drawn over it.
            return;
        }

        // The two counts are compared branch by branch below; the ground click and height clicks
        // stay apart because each count is read separately.
        int mouseUpCount = pointMeasurementList.length;
        int mouseLeftCount = viewerMeasurementList.length;

        // Example: 3 mouse-ups with 3 viewer measurements take the second branch. 3 mouse-ups with
        // 2 viewer measurements fail it and reach the move-handles branch if cc holds at least 3
        // entries. 4 mouse-ups with fewer than 4 viewer measurements match no branch, and only the
        // connector lines below are drawn.
        if (mouseUpCount == 4
                && mouseLeftCount == 4) {
            //get the positions of the mouse ups
            ArrayList<OPoint3D> opp = DrawUtil.getWorldPositions(pointMeasurementList, crs);
            if (opp.size() == 4) { //if there are failures, the size can be lower
                OPoint3D p1 = opp.get(0);
                OPoint3D p2 = opp.get(1);
                OPoint3D p3 = opp.get(2);
                OPoint3D p4 = opp.get(3);

                //get the points, which are in the height of the viewer points
                OPoint3D p1P = DrawUtil.getIntersectionPointWithViewerMeasurement2(m, eagleView, p1, viewerMeasurementList[1], p2);
                OPoint3D p2P = DrawUtil.getPlanePointWithViewerMeasurement2(p1P, eagleView, viewerMeasurementList[2], p3);
                OPoint3D p3P = DrawUtil.getPlanePointWithViewerMeasurement2(p1P, eagleView, viewerMeasurementList[3], p4);
                //points of the area (4 corner points)
                OPoint3D tc1 = DrawUtil.getHorizontalPosition(p1P, p2P, p3P);
                OPoint3D tc2 = DrawUtil.getHorizontalPosition(p2P, p1P, p3P);

                // Results are kept in INTERN_CRS rather than the view CRS, so setLabels,
                // getAttributeFormula and later paints all measure in one fixed CRS and transform
                // only for display. Setting this.crs is also what makes hasResults true.
                this.crs = MeasureManager.INTERN_CRS;
                //get MeasureObject
                this.spatialObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(p1P, p2P, tc1, tc2, crs, this.crs);

                //get the spatialLine of the vertical line
                SpatialObject sLine = DrawUtil.createSpatialLineFromPointPair(p1, p1P);
                // The line is created from p1 and p1P in the view CRS and converted from the crs
                // parameter to this.crs; the cast throws ClassCastException if transformCRS
                // returns anything other than a SpatialLine.
                this.spatialLine = (SpatialLine) sLine.transformCRS(crs, this.crs);

                //set focus on the measure
                m.focusAllViews(this.spatialObject.getCRSCoordinateForFocusViews(m));

                //set labels
                setLabels();

                // Labels are set before refresh, and the next drawMeasurement call takes the
                // result branch because crs is now set.
                m.refresh(true);
                // Returning skips the connector lines for this frame.
                return;
            }
        } else if (mouseUpCount == 3
                   && mouseLeftCount == 3) {
            //get the positions of the mouse ups
            ArrayList<OPoint3D> opp = DrawUtil.getWorldPositions(pointMeasurementList, crs);
            // Three clicks: draws the vertical line, the edge p1P–p2P and, when a mouse location
            // is known, a rubber-band area whose third height point follows the mouse.
            if (opp.size() == 3) { //if there are failures, the size can be lower
                OPoint3D p1 = opp.get(0);
                OPoint3D p2 = opp.get(1);
                OPoint3D p3 = opp.get(2);

                //get the points, which are in the height of the viewer points
                OPoint3D p1P = DrawUtil.getIntersectionPointWithViewerMeasurement2(m, eagleView, p1, viewerMeasurementList[1], p2);

                //draw vertical line
                if (p1.getZ() < p1P.getZ()) { //only if p1 is below p1P
                    //get the line p1 to p1P
                    SpatialLine p1p1 = DrawUtil.createSpatialLineFromPointPair(p1, p1P);
                    // The vertical line is drawn only when the ground click lies below p1P, yet
                    // p1P is still stored in cc below, so later paints and the 2D map keep its
                    // position in either case.
                    DrawGraphicsUtil.drawHighestSpatialLine(this.m, p1p1, eagleView, g2d, null, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(),
                                                            ga.getShowLabels(), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                                            ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
                }

                //draw handle first point
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, eagleView, g2d, componentRect, ga.getHandler(), ga.getHandlerComposite());

                //get the point, which is in the height of the viewer point
                OPoint3D p2P = DrawUtil.getPlanePointWithViewerMeasurement2(p1P, eagleView, viewerMeasurementList[2], p3);

                // With a mouse location, p3P is computed from it with p1P as reference, so the
                // previewed area changes as the mouse moves; without one only the edge p1P–p2P is
                // shown.
                if (lastMouseLocation != null) {
                    OPoint3D p3P = DrawUtil.getPlanePoint(p1P, eagleView, lastMouseLocation);
                    //points of the area (4 corner points)
                    OPoint3D tc1 = DrawUtil.getHorizontalPosition(p1P, p2P, p3P);
                    OPoint3D tc2 = DrawUtil.getHorizontalPosition(p2P, p1P, p3P);

                    //draw area
                    SpatialArea sp = DrawUtil.createSpatialAreaFromPointTriplet(p1P, p2P, tc1, tc2);
                    // The preview uses the same fill and outline attributes as the finished area,
                    // so the shape keeps its look when the fourth click completes it.
                    DrawGraphicsUtil.drawSpatialArea(sp, eagleView, g2d,
                                                     ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialPoints(sp, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());

                    //set cc
                    this.cc.clear();
                    // Five entries are stored so that the move-handles branch with cc.size() == 5
                    // and drawOnMap2D can rebuild the area; each is tagged with the crs parameter,
                    // the CRS the points were computed in.
                    cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p1P.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p2P.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, tc1.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, tc2.getCoordinate()));
                } else {
                    //draw line
                    SpatialObject sLine = DrawUtil.createSpatialLineFromPointPair(p1P, p2P);
                    // Without a mouse position the edge p1P–p2P is drawn in the area outline
                    // style, with handles at both ends.
                    DrawGraphicsUtil.drawSpatialLine(sLine, eagleView, g2d, ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialPoints(sLine, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());

                    //set cc
                    this.cc.clear();
                    // Only three entries are kept, so the area cannot be rebuilt from cc until a
                    // paint with a mouse location adds the corners.
                    cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p1P.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p2P.getCoordinate()));
                }
            }
        } else if (mouseUpCount == 3
                   && this.cc.size() >= 3) { //move handles
            //get Coordinates
            OPoint3D p1 = OPoint3D.fromCoordinate(this.cc.get(0).transformTo(eagleView.getCRS()).getCoordinate(), true);
            // In this branch p2 holds cc[1] (p1P) and p3 holds cc[2] (p2P), not raw clicks; each
            // cached coordinate is transformed from its stored CRS into the eagle view's CRS
            // before drawing.
            OPoint3D p2 = OPoint3D.fromCoordinate(this.cc.get(1).transformTo(eagleView.getCRS()).getCoordinate(), true);
            OPoint3D p3 = OPoint3D.fromCoordinate(this.cc.get(2).transformTo(eagleView.getCRS()).getCoordinate(), true);

            //draw line
            SpatialLine p1p1P = DrawUtil.createSpatialLineFromPointPair(p1, p2);
            // Unlike the click branches, the vertical line here is drawn without the check that p1
            // lies below p1P.
            DrawGraphicsUtil.drawHighestSpatialLine(this.m, p1p1P, eagleView, g2d, null, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(),
                                                    ga.getShowLabels(), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                                    ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());

            //draw handle first point
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, eagleView, g2d, componentRect, ga.getHandler(), ga.getHandlerComposite());

            //draw the area and the points
            if (this.cc.size() == 5) {
                // cc holds five entries only after the three-click branch ran with a mouse
                // location; the area is rebuilt from the cached p1P, p2P and corners without
                // recomputing any height.
                OPoint3D tc1 = OPoint3D.fromCoordinate(this.cc.get(3).transformTo(eagleView.getCRS()).getCoordinate(), true);
                OPoint3D tc2 = OPoint3D.fromCoordinate(this.cc.get(4).transformTo(eagleView.getCRS()).getCoordinate(), true);

                //draw area
                SpatialArea sp = DrawUtil.createSpatialAreaFromPointTriplet(p2, p3, tc1, tc2);
                DrawGraphicsUtil.drawSpatialArea(sp, eagleView, g2d,
                                                 ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialPoints(sp, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());
            } else {
                //draw line
                SpatialObject pp = DrawUtil.createSpatialLineFromPointPair(p2, p3);
                // Otherwise only the edge p1P–p2P is redrawn, with handles at its ends.
                DrawGraphicsUtil.drawSpatialLine(pp, eagleView, g2d, ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialPoints(pp, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());
            }
        } else if (mouseUpCount == 2
                   && mouseLeftCount == 2) {
            //get the positions of the mouse ups
            ArrayList<OPoint3D> opp = DrawUtil.getWorldPositions(pointMeasurementList, crs);
            // Two clicks: p1P is fixed from viewer measurement 1, and with a mouse location a
            // rubber-band edge from p1P to a point derived from the mouse is drawn.
            if (opp.size() == 2) { //if there are failures, the size can be lower
                OPoint3D p1 = opp.get(0);
                OPoint3D p2 = opp.get(1);

                //get the points, which are in the height of the viewer points
                OPoint3D p1P = DrawUtil.getIntersectionPointWithViewerMeasurement2(m, eagleView, p1, viewerMeasurementList[1], p2);

                //draw vertical line
                if (p1.getZ() < p1P.getZ()) { //only if p1 is below p1P
                    //get the line p1 to p1P
                    SpatialLine p1p1 = DrawUtil.createSpatialLineFromPointPair(p1, p1P);
                    // Same check as in the three-click branch that the ground click lies below
                    // p1P; the handle for p1P is drawn further down in either case.
                    DrawGraphicsUtil.drawHighestSpatialLine(this.m, p1p1, eagleView, g2d, null, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(),
                                                            ga.getShowLabels(), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                                            ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
                }

                //draw handle first point
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, eagleView, g2d, componentRect, ga.getHandler(), ga.getHandlerComposite());

                if (lastMouseLocation != null) {
                    // p2P follows the mouse and is computed with p1P as reference; caching it as a
                    // third entry lets the two-click move-handles branch redraw the edge.
                    OPoint3D p2P = DrawUtil.getPlanePoint(p1P, eagleView, lastMouseLocation);
                    //draw line
                    SpatialObject p1p1P = DrawUtil.createSpatialLineFromPointPair(p1P, p2P);
                    DrawGraphicsUtil.drawSpatialLine(p1p1P, eagleView, g2d, ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());

                    //set cc
                    this.cc.clear();
                    cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p1P.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p2P.getCoordinate()));
                } else {
                    //set cc
                    this.cc.clear();
                    // Without a mouse position only the ground click and p1P are cached.
                    cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                    cc.add(new CRSCoordinate(crs, p1P.getCoordinate()));
                }

                // The p1P handle is drawn last, so it sits on top of the vertical line and the
                // edge.
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1P, eagleView, g2d, componentRect, ga.getHandler(), ga.getHandlerComposite());
            }
        } else if (mouseUpCount == 2
                   && this.cc.size() >= 2) { // move handles
            //get Coordinates
            OPoint3D p1 = OPoint3D.fromCoordinate(this.cc.get(0).transformTo(eagleView.getCRS()).getCoordinate(), true);
            // p1 is cc[0], the ground click, and p2 is cc[1] (p1P); the line between them is the
            // vertical line, and drawSpatialPoints puts handles on both ends.
            OPoint3D p2 = OPoint3D.fromCoordinate(this.cc.get(1).transformTo(eagleView.getCRS()).getCoordinate(), true);

            //draw line
            SpatialLine p1p1 = DrawUtil.createSpatialLineFromPointPair(p1, p2);
            DrawGraphicsUtil.drawHighestSpatialLine(this.m, p1p1, eagleView, g2d, null, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(),
                                                    ga.getShowLabels(), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                                    ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());

            //draw handle point
            DrawGraphicsUtil.drawSpatialPoints(p1p1, eagleView, g2d, ga.getHandler(), ga.getHandlerComposite());

            // A third entry means a mouse-driven p2P was cached, so its edge from p1P is redrawn
            // as well.
            if (this.cc.size() == 3) {
                OPoint3D p3 = OPoint3D.fromCoordinate(this.cc.get(2).transformTo(eagleView.getCRS()).getCoordinate(), true);

                SpatialObject p2P3 = DrawUtil.createSpatialLineFromPointPair(p2, p3);
                DrawGraphicsUtil.drawSpatialLine(p2P3, eagleView, g2d, ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
            }
        } else if (mouseUpCount == 1
                   && mouseLeftCount == 1) {
            //get the positions of the mouse ups
            ArrayList<OPoint3D> opp = DrawUtil.getWorldPositions(pointMeasurementList, crs);
            // One click: while the mouse moves, a tentative p1P is taken from the live mouse
            // location instead of a viewer measurement.
            if (opp.size() == 1) { //if there are failures, the size can be lower
                OPoint3D p1 = opp.get(0);

                if (lastMouseLocation != null) {
                    // getIntersectionPoint may return null, which the condition below tests before
                    // reading the Z value.
                    OPoint3D p1P = DrawUtil.getIntersectionPoint(this.m, eagleView, p1, lastMouseLocation);
                    if (p1P != null && p1.getZ() < p1P.getZ()) { //only if p1 is below p1P
                        //get the line p1 to p1P
                        SpatialLine p1p1 = DrawUtil.createSpatialLineFromPointPair(p1, p1P);
                        DrawGraphicsUtil.drawHighestSpatialLine(this.m, p1p1, eagleView, g2d, null, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(),
                                                                ga.getShowLabels(), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                                                ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());

                        //set cc
                        this.cc.clear();
                        // Two entries let the one-click move-handles branch redraw the vertical
                        // line.
                        cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                        cc.add(new CRSCoordinate(crs, p1P.getCoordinate()));
                    } else {
                        //set cc
                        this.cc.clear();
                        // When p1P is missing or not above the ground point, only p1 is kept, so
                        // the handle-move branch below draws no vertical line.
                        cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                    }
                } else {
                    //set cc
                    this.cc.clear();
                    // Without a mouse location only the ground click is cached.
                    cc.add(new CRSCoordinate(crs, p1.getCoordinate()));
                }

                // The ground-click handle is drawn in every sub-case of this branch.
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, eagleView, g2d, componentRect, ga.getHandler(), ga.getHandlerComposite());
            }
        } else if (mouseUpCount == 1
                   && this.cc.size() > 0) { // move handles
            //get Coordinates
            OPoint3D p1 = OPoint3D.fromCoordinate(this.cc.get(0).transformTo(eagleView.getCRS()).getCoordinate(), true);

            // A second entry exists only when p1P was cached above p1, so the vertical line is
            // redrawn from cc[0] to cc[1].
            if (this.cc.size() > 1) {
                //draw line
                SpatialLine p1p1 = DrawUtil.createSpatialLineFromPointPair(p1, OPoint3D.fromCoordinate(this.cc.get(1).transformTo(eagleView.getCRS()).getCoordinate(), true));
                DrawGraphicsUtil.drawHighestSpatialLine(this.m, p1p1, eagleView, g2d, null, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(),
                                                        ga.getShowLabels(), ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(),
                                                        ga.getFillCompositeLabels(), ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
            }

            //draw handle first point
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, eagleView, g2d, componentRect, ga.getHandler(), ga.getHandlerComposite());
        }

        //draw the lines between the points of the measure if it passes more than one viewer
        if (!m.isMeasureIn1Viewer()) {
            // Connector lines between viewer measurements are drawn only when the measurement
            // spans more than one viewer. This part is reached only without a result and without a
            // completed four-click branch, since both return before it.
            if (viewerMeasurementList.length == 1) {
                //only draw line between the measure points
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurementList, eagleView, g2d,
                                                                lastMouseLocation, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(), 2);
            } else if (viewerMeasurementList.length == 2) {
                //only draw line between the measure points
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurementList[0], viewerMeasurementList[1], eagleView, g2d,
                                                               ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                // A rubber-band line from the last viewer measurement to the mouse is added while
                // the mouse location is known.
                if (lastMouseLocation != null) {
                    //draw line between the measure points and the actual mouse position
                    DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurementList[1], eagleView, g2d, lastMouseLocation,
                                                                        ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                }
            } else if (viewerMeasurementList.length == 3) {
                //draw line between the measure points
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurementList[0], viewerMeasurementList[1], eagleView, g2d,
                                                               ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurementList[1], viewerMeasurementList[2], eagleView, g2d,
                                                               ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                // Same rubber-band line, now starting from the third viewer measurement.
                if (lastMouseLocation != null) {
                    //draw line between the measure points and the actual mouse position
                    DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurementList[2], eagleView, g2d, lastMouseLocation,
                                                                        ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                }
            } else if (viewerMeasurementList.length == 4) {
                //draw line between the measure points
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurementList[0], viewerMeasurementList[1], eagleView, g2d,
                                                               ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                // With four viewer measurements the three consecutive segments are drawn, and no
                // line to the mouse is added.
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurementList[1], viewerMeasurementList[2], eagleView, g2d,
                                                               ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurementList[2], viewerMeasurementList[3], eagleView, g2d,
                                                               ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            }
            //draw handles
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurementList, eagleView, g2d,
                                                                    componentRect, ga.getHandler(), ga.getHandlerComposite());
        }
    }

    /**
     * Returns the field, the stored result CRS, which is null before a result; it is never the CRS
     * of a view.
     */
    @Override
    public String getCRS() {
        return this.crs;
    }

    /**
     * Returns false in every state.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    /**
     * Returns false in every state, even though drawOnMap2D below paints both results and
     * previews.
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    /**
     * No 2D map actions are added; measure2DActions is left untouched.
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    /**
     * Paints the same state on a 2D map: coordinates are transformed to the view definition's CRS
     * and placed through the AffineTransform. A result shows the vertical line's center point plus
     * the area and its handles; without one, the number of entries in cc picks what is drawn.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasurementList, ViewDefinition vd, AffineTransform at, OPoint3D refPoint, GraphicAttributes ga) {
        if (this.hasResults()) {
            //transform
            SpatialObject sLine = this.spatialLine.transformCRS(this.crs, vd.getCRS());

            //point in the center of the line
            Coordinate cLine = DrawUtil.getCoordinate(sLine, true);
            // Only this coordinate of the vertical line is drawn, not the line itself as in
            // drawMeasurement.
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(cLine, at, g2d, ga.getHandler(), ga.getHandlerComposite());

            //transform
            SpatialObject obj = this.spatialObject.transformTo(vd.getCRS()).getObject();

            //draw area
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(obj, at, g2d,
                                                    ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());

            //handles
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(obj, at, g2d, ga.getHandler(), ga.getHandlerComposite());

            return;
        }

        //draw handles
        if (this.cc.size() == 1) {
            // One entry: just the ground click.
            Coordinate c = this.cc.get(0).transformTo(vd.getCRS()).getCoordinate();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c, at, g2d, ga.getHandler(), ga.getHandlerComposite());
        } else if (this.cc.size() == 2) {
            Coordinate c1 = this.cc.get(0).transformTo(vd.getCRS()).getCoordinate();
            // Two entries: only cc[0], the ground click, is drawn; cc[1] (p1P) gets no handle
            // here.
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, at, g2d, ga.getHandler(), ga.getHandlerComposite());
        } else if (this.cc.size() == 3) {
            Coordinate c1 = this.cc.get(0).transformTo(vd.getCRS()).getCoordinate();
            Coordinate c2 = this.cc.get(1).transformTo(vd.getCRS()).getCoordinate();
            Coordinate c3 = this.cc.get(2).transformTo(vd.getCRS()).getCoordinate();

            //draw line
            SpatialObject sp = DrawUtil.createSpatialLineFromCoordinatePair(c2, c3);
            // Three entries: the edge p1P–p2P, with handles at the ground click c1 and at p2P; p1P
            // gets no separate handle.
            DrawGraphicsUtil.drawSpatialLineOnMap2D(sp, at, g2d, ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c1, at, g2d, ga.getHandler(), ga.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(c3, at, g2d, ga.getHandler(), ga.getHandlerComposite());
        } else if (this.cc.size() == 5) {
            // Five entries: cc[0], the ground click, is skipped and the area is built from p1P,
            // p2P and the two corners, matching the preview in drawMeasurement.
            Coordinate p1 = this.cc.get(1).transformTo(vd.getCRS()).getCoordinate();
            Coordinate p2 = this.cc.get(2).transformTo(vd.getCRS()).getCoordinate();
            Coordinate p3 = this.cc.get(3).transformTo(vd.getCRS()).getCoordinate();
            Coordinate p4 = this.cc.get(4).transformTo(vd.getCRS()).getCoordinate();

            //draw area
            SpatialObject sp = DrawUtil.createSpatialAreaFromPointTripletCoordinates(p1, p2, p3, p4);
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(sp, at, g2d,
                                                    ga.getFillAreaColor(), ga.getFillComposite(), ga.getOutlineAreaColor(), ga.getLineComposite(), ga.getOutlineAreaStroke());

            //handles
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(sp, at, g2d, ga.getHandler(), ga.getHandlerComposite());
        }
    }

    /**
     * The area is the only measure object returned; the vertical line is not included. Null is
     * returned while spatialObject is unset.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        if (spatialObject == null) {
            return null;
        }
        MeasureObject[] msList = new MeasureObject[1];
        msList[0] = spatialObject;
        return msList;
    }

    @Override
    public MeasureObject getSpatialObject(String sCRS) {
        // The area for sCRS is built by MeasureObjectUtil from the stored area; null without a
        // result.
        if (this.hasResults()) {
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(spatialObject, sCRS);
        }
        return null;
    }

    /**
     * No second object is kept by this control, so null for any result1To2.
     */
    @Override
    public MeasureObject getSpatialObject2(int result1To2, String sCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureObjectIndex, String sCRS) {
        // measureObjectIndex is not read; the list is built from the single stored area.
        if (this.hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(spatialObject, sCRS);
        }
        return null;
    }

    /**
     * Returns null for every call.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * True once four or more viewer measurements exist, the count at which drawMeasurement
     * completes the area.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurementList) {
        if (viewerMeasurementList.size() >= 4) {
            return true;
        }

        return false;
    }

    /**
     * Handle editing is delegated to EditUtil; apart from cc this control keeps no handle state of
     * its own.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurementList, MouseEvent mouseEvent) {
        return editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurementList, mouseEvent);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurementList, MouseEvent mouseEvent) {
        editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurementList, mouseEvent);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        // The value 3 is passed to EditUtil as given.
        return editUtil.canRemoveMeasureHandle(viewerComponent, mouseEvent, 3);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        editUtil.removeMeasureHandle(viewerComponent, mouseEvent);
    }

    /**
     * A double-click never ends this measurement, whatever the list holds.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurementList) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurementList, MouseEvent mouseEvent) {
        // Delegated to EditUtil like the other edit operations.
        return editUtil.aboveLineSegment(viewerComponent, viewerMeasurementList, mouseEvent);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer currentMapViewer, ViewerMeasurement[] viewerMeasurementList, MouseEvent mouseEvent) {
        return editUtil.addPointWhenAboveLineSegment(currentMapViewer, viewerMeasurementList, mouseEvent);
    }

    /**
     * saved is changed only by setSaved, clearSaved and clearResults, and isSaved reports it.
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
        return this.saved;
    }

    /**
     * Ignored: spatialObject is assigned only by drawMeasurement.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject so) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    /**
     * No display box is kept: null for any vCrs, and setDisplayBox below discards its argument.
     */
    @Override
    public SpatialBox getDisplayBox(String vCrs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox sb) {
    }
    
    /**
     * Makes no point cloud selection.
     */
    @Override
    public void createPointCloudSelection() {
    }

    /**
     * Returns null rather than an empty list for any calculationCRS.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String calculationCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Static and returns null; no list of attribute functions is offered here.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
    
    /**
     * Answers attribute formulas from the area stored in this.crs, converted to calculationCRS by
     * DisplayCRSUtil; returns null without a result and for every function not handled below. X
     * and Y exist only for vertices 0 and 1, while Z is given for POINT1 to POINT20, with POINTn_Z
     * reading vertex index n-1.
     */
    @Override
    public Double getAttributeFormula(int attributeFunction, String calculationCRS, MapViewer mapViewer) {
        if (!this.hasResults()) {
            return null;
        }
        
        if (attributeFunction == MeasureAttributeFunction.POINT1_X) {
            // POINT1 values are read from vertex 0 of the stored area.
            return DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 0), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT1_Y) {
            return DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 0), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT1_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 0), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Ground height is looked up through the map viewer from the vertex Z that has already
            // been converted to calculationCRS.
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 0), calculationCRS));
        } else if (attributeFunction == MeasureAttributeFunction.POINT2_X) {
            // POINT2 values are read from vertex 1 in the same way.
            return DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 1), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT2_Y) {
            return DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 1), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT2_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 1), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 1), calculationCRS));
        } else if (attributeFunction == MeasureAttributeFunction.DISTANCE_XYZ) {
            // The distance functions have no value for this control.
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths and areas are computed in INTERN_CRS, not calculationCRS; calculateLengths
            // index 0, 1 and 2 serve LENGTH_XYZ, LENGTH_XY and LENGTH_Z.
            return MeasureObjectUtil.calculateLengths(spatialObject, MeasureManager.INTERN_CRS)[0];
        } else if (attributeFunction == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.calculateLengths(spatialObject, MeasureManager.INTERN_CRS)[1];
        } else if (attributeFunction == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.calculateLengths(spatialObject, MeasureManager.INTERN_CRS)[2];
        } else if (attributeFunction == MeasureAttributeFunction.AREA_XYZ) {
            // Same array and index as in setLabels, so AREA_XYZ agrees in value with the Area XYZ
            // label.
            return MeasureObjectUtil.calculateAreas(spatialObject, MeasureManager.INTERN_CRS)[0];
        } else if (attributeFunction == MeasureAttributeFunction.AREA_XY) {
            return MeasureObjectUtil.calculateAreas(spatialObject, MeasureManager.INTERN_CRS)[1];
        } else if (attributeFunction == MeasureAttributeFunction.SLOPE) {
            // Slope, slant, distance over curve, clearance and span yield no value here.
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference values come from the manager, not from this control's geometry.
            return this.m.getLinearReferenceAttributeFormulaLength();
        } else if (attributeFunction == MeasureAttributeFunction.WIDTH_RAIL) {
            // Second lengths, radius and center point are not offered by this control.
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return this.m.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return this.m.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return this.m.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeFunction == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return this.m.getLinearReferenceAttributeFormulaTimestamp();
        } else if (attributeFunction == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z values are taken from the manager as well.
            return this.m.getCenterZRangeAttributeFormula();
        } else if (attributeFunction == MeasureAttributeFunction.CENTER_Z_MIN) {
            return this.m.getCenterZMinAttributeFormula();
        } else if (attributeFunction == MeasureAttributeFunction.CENTER_Z_MAX) {
            return this.m.getCenterZMaxAttributeFormula();
        } else if (attributeFunction == MeasureAttributeFunction.POINT3_X) {
            // X of vertices beyond the second is not provided.
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (attributeFunction == MeasureAttributeFunction.POINT3_Z) {
            // POINT3_Z to POINT20_Z read vertex indices 2 to 19; for example, POINT4_Z reads index
            // 3.
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 2), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT4_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 3), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT5_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 4), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT6_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 5), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT7_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 6), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT8_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 7), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT9_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 8), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT10_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 9), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT11_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 10), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT12_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 11), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT13_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 12), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT14_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 13), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT15_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 14), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT16_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 15), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT17_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 16), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT18_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 17), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT19_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 18), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.POINT20_Z) {
            return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(spatialObject, 19), calculationCRS);
        } else if (attributeFunction == MeasureAttributeFunction.ANGLE) {
            // Angle and any function not listed fall through to null.
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns null for every input: the no-result guard and both branches all yield null,
     * ATTACHMENTS included.
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeFunction) {
        if (!this.hasResults()) {
            return null;
        }
        
        if (attributeFunction == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }
}
