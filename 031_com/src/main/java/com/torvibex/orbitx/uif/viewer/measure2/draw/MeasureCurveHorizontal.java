/*
 * Builds, previews and stores a catenary measurement across three or more picked points. The first
 * two points are end points. A short line perpendicular to the chord between them is built at each
 * end, inside a reference plane that DisplayCRSUtil supplies for the internal CRS. Each further
 * point is projected onto both end lines, and a catenary (or a straight chord) is fitted through
 * the two projections and that point. drawMeasurement either draws a live preview or, once the
 * manager's conditions allow, commits the lines into the fields, computes the clearance segment
 * and labels, and then only redraws the stored lines. Setting crs is what marks results as
 * present, and clearResults resets every result field.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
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

/**
 * A measure control whose results live in the fields below. They are written only by the commit
 * path of drawMeasurement and by clearResults, and read by the label, info, drawing and attribute
 * methods.
 */
public class MeasureCurveHorizontal
        extends MeasureControl
{
    /**
     * Source of unit formatting, display unit, measurement state flags, the straight-line option,
     * view focusing and save bounds for this control.
     */
    private MeasureManager    measureManager;

    //***** RESULTS *********
    private String            crs;
    /**
     * One line object per curve point picked after the two end points, stored against crs. Index 0
     * feeds the labels and the clearance, and the last entry is the focus target after a commit.
     * It is empty when exactly two points were picked.
     */
    private MeasureObject[]   measureObjects;
    /**
     * Vertical segment from the lowest point of the first curve down to the viewer's ground
     * height, held in crs. No new segment is built when there is no minimum point or no ground
     * height.
     */
    private SpatialLine       minimumPointLine;
    /**
     * Formatted display strings under the keys "distanceXYZ", "span" and "clearance". setLabels
     * writes them and getInfoProperties reads them.
     */
    private HashMap<String,String> labels;
    /**
     * Set by setSaved and cleared by clearSaved and clearResults, so a fresh measurement always
     * starts unsaved.
     */
    private boolean           savedFlag;

    /**
     * The labels map is created here and only ever cleared afterwards, so it is never null.
     */
    public MeasureCurveHorizontal(MeasureManager measureManager)
    {
        this.measureManager = measureManager;
        // Allocating the map up front lets clearResults and setLabels call clear() without a null
        // check.
        labels = new HashMap<>();
    }

    @Override
    public int getType()
    {
        return MeasureControlType.CATENARY;
    }

    @Override
    public int getMeasureType()
    {
        return 5;
    }

    @Override
    public int getMode()
    {
        return 57;
    }

    @Override
    public String getDescription()
    {
        return getTitle();
    }

    /**
     * Static so the title can be read without an instance. The text comes from Settings by
     * language key, with the English wording as the fallback.
     */
    public static String getTitle()
    {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.curve_horizontal", "Catenary curves with oblique reference plane");
    }

    /**
     * Clicks are always accepted, so every click in the viewer adds a point to this measurement.
     */
    @Override
    public boolean acceptsMeasureClick()
    {
        return true;
    }

    /**
     * The measureType argument is ignored and everything is reset. Nulling crs makes hasResults
     * false, so the next drawMeasurement call builds a preview or a new commit instead of
     * redrawing old lines.
     */
    @Override
    public void clearResults(int measureType)
    {
        crs = null;
        measureObjects = null;
        minimumPointLine = null;
        labels.clear();
        savedFlag = false;
    }

    /**
     * Returns rows in a fixed order: distance over curve, clearance, span, then the manager's
     * linear reference and center Z range rows, then the error row. The list is padded to
     * MeasureManager.MAX_LABELS_RESULT rows, so the panel layout is the same with and without
     * results.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXYZ, boolean logicalErrors)
    {
        if (!hasResults())
        {
            // Without results the same three headings are shown with empty values, and the
            // manager's helpers are told (true) to add their empty variants.
            ArrayList<InfoProperty> infos = new ArrayList<>();
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve", "Dist. over Curve")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance", "Clearance")));
            infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.span", "Span")));
            measureManager.addLinearReferenceInfoProperty(infos, true);
            measureManager.addCenterZRangeInfoProperty(infos, true);
            // When logical errors are on, a default row takes the error row's place, so the row
            // count does not depend on the flag.
            if (!logicalErrors)
            {
                infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }
            else infos.add(InfoProperty.getDefaultInfoProperty());
            // Fills the remaining slots up to the maximum. If the list already has that many rows
            // or more, nothing is added.
            for (int i=infos.size();i<MeasureManager.MAX_LABELS_RESULT;i++)
            {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            return infos;
        }
        else
        {
            // These strings come from setLabels. If a key was never written, get returns null and
            // that row shows no value.
            String distance = labels.get("distanceXYZ");
            String span = labels.get("span");
            String clearance = labels.get("clearance");

            ArrayList<InfoProperty> infos = new ArrayList<>();
            // The distance, clearance and span rows all take their unit suffix from the manager's
            // current display unit, matching how setLabels formatted the values.
            infos.add(new InfoProperty(
                    "distanceXYZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve", "Dist. over Curve"),
                    distance,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            infos.add(new InfoProperty(
                    "clearance",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance", "Clearance"),
                    clearance,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            infos.add(new InfoProperty(
                    "span",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.span", "Span"),
                    span,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            measureManager.addLinearReferenceInfoProperty(infos, false);
            measureManager.addCenterZRangeInfoProperty(infos, false);
            if (!logicalErrors)
            {
                // The error value is formatted here to three decimals with an empty unit suffix,
                // unlike the three label rows.
                infos.add(new InfoProperty(
                        "errorXYZ",
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(errorXYZ, 3),""));
            }
            else
            {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            for (int i=infos.size();i<MeasureManager.MAX_LABELS_RESULT;i++)
            {
                infos.add(InfoProperty.getDefaultInfoProperty());
            }
            return infos;
        }
    }

    /**
     * Requires measureObjects to be non-null, so it only runs after a commit. It also requires
     * minimumPointLine to be current, because the clearance is read from it. Distance and span are
     * measured on the first curve only.
     */
    @Override
    public void setLabels()
    {
        labels.clear();
        if (measureObjects.length > 0)
        {
            //*** [DISTANCE ON CURVE] **********************
            MeasureObject object = measureObjects[0];
            // Distance is taken along the first curve and formatted by the manager with three
            // decimals.
            double distanceXYZ = MeasureObjectUtil.calculateDistanceOfCurve(object);
            String value = measureManager.getUnitValue1(distanceXYZ,3,false);
            labels.put("distanceXYZ",value);

            //*** [SPAN] ************************************
            double span = MeasureObjectUtil.calculateSpan(object);
            String valueSpan = measureManager.getUnitValue1(span,3,false);
            labels.put("span", valueSpan);

            //*** [CLEARANCE] *******************************
            double clearance = DrawUtil.calculateClearance(crs,this.minimumPointLine);
            String valueClearance = measureManager.getUnitValue1(clearance,3,false);
            labels.put("clearance", valueClearance);

            //*** [SET BOUNDS FOR SAVE] *********************
            measureManager.setBoundsCoordinate(MeasureObjectUtil.getCenterBounds(measureObjects));
        }
        else
        {
            // With no curve points, every label shows "/" and the save bounds are cleared, so
            // nothing stale is saved.
            labels.put("distanceXYZ", "/");
            labels.put("span", "/");
            labels.put("clearance", "/");
            measureManager.setBoundsCoordinate(null);
        }
    }

    /**
     * crs is the only marker for stored results. It becomes non-null at commit even when no curves
     * were built.
     */
    @Override
    public boolean hasResults()
    {
        if (crs != null) return true;
        else return false;
    }

    /**
     * [CREATE PERPENDICULAR LINE]
     *
     * A perpendicular line is created at point P1 on line (P1,P2).
     *
     * The perpendicular line has a specific width.
     *
     */
    private static OLine3D createPerpendicularLine(OPoint3D p1, OPoint3D p2, double width)
    {
        ReferenceFrame3D frame = DisplayCRSUtil.getTargetPlaneWithPosition(MeasureManager.INTERN_CRS, p1);
        OPoint3D pp1 = frame.globalToLocal(p1);
        OPoint3D pp2 = frame.globalToLocal(p2);

        OPoint2D ppp1 = pp1.to2D();
        OPoint2D ppp2 = pp2.to2D();
        // The final false is passed the same way at every OLine2D construction in this file.
        OLine2D line1 = new OLine2D(ppp1, ppp2, false);
        OLine2D line2 = line1.getPerpendicular(ppp1);

        /**
         * The perpendicular is created at the start point of the line segment
         *
         * Where point1 is the start point of the perpendicular.
         *
         * And then extended in both directions to force a certain width.
         *
         */
        OLine2D pLine = new OLine2D(ppp1, line2.getPoint1(), false);

        // Stepping both ways from p1 centers the segment on p1, so p1 is its midpoint.
        OPoint2D ppp3 = pLine.getPointAtDistance(1.0);
        OPoint2D ppp4 = pLine.getPointAtDistance(-1.0);

        // Reusing p1's local Z keeps both ends in p1's local plane, so the end line does not tilt
        // with the height difference to p2.
        OPoint3D pp3 = OPoint3D.fromPoint2D(ppp3,pp1.getZ(),true);
        OPoint3D pp4 = OPoint3D.fromPoint2D(ppp4,pp1.getZ(),true);
        OPoint3D p3 = frame.localToGlobal(pp3);
        OPoint3D p4 = frame.localToGlobal(pp4);
        OLine3D perpendicular = new OLine3D(p3,p4,false);
        return perpendicular;
    }

    /**
     * Has three outcomes. With stored results, it redraws them and returns. With at least two
     * points and the commit condition met, it computes and stores results and returns. Otherwise
     * it draws a preview when measuring in one viewer. The handle images at the end are drawn only
     * on the preview paths.
     */
    @Override
    public void drawMeasurement(Graphics2D g,ViewerComponent viewer,PointMeasurement[] pvm,ViewerMeasurement[] vmc,ViewProjection projection,
                                String pointCRS,OPoint3D pointMouse,Point cursorLocation, Rectangle portionSelectedPanorama,GraphicAttributes ga, boolean saving,boolean drawSensors,boolean panoramicOrtho)
    {
        // Stored lines are in crs and are moved into the caller's pointCRS before projecting. The
        // early return skips the handle drawing.
        if (hasResults())
        {
            for (int i=0;i<measureObjects.length;i++)
            {
                SpatialObject line = measureObjects[i].transformTo(pointCRS).getObject();
                DrawGraphicsUtil.drawSpatialLine(line,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
            }
            return;
        }

        //******************************************************************************
        //* DRAWING WITH THE MEASUREMENT IN 2 VIEWERS OR 1 VIEWER IN A 3D VIEWER
        //******************************************************************************
        if (pvm.length >= 2)
        {
            // A commit happens when the manager reports no active measurement, or when the
            // two-viewer check on vmc and pvm passes. Otherwise control falls through to the
            // preview.
            if (measureManager.getMeasureActive() == false || DrawUtil.measureIn2ViewersOK(measureManager,vmc,pvm) == true)
            {
                //* CHECK IF THERE ARE ENOUGH POINTS *********
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(pvm,pointCRS);
                // The first two positions are the end points. With exactly two, the curve loop
                // adds nothing and an empty result is committed, so the labels become "/".
                if (positions.size() >= 2)
                {
                    OPoint3D p1 = positions.get(0);
                    OPoint3D p2 = positions.get(1);

                    // The end lines are built in the internal CRS because the reference frame is
                    // requested for that CRS.
                    OPoint3D pp1 = CRSTransform.transformPoint(p1,pointCRS, MeasureManager.INTERN_CRS);
                    OPoint3D pp2 = CRSTransform.transformPoint(p2,pointCRS, MeasureManager.INTERN_CRS);

                    //************************************************
                    OLine3D perpendicularLineStart = MeasureCurveHorizontal.createPerpendicularLine(pp1,pp2,2.0);
                    // Arguments are swapped so that the second line stands at p2, perpendicular to
                    // the same chord.
                    OLine3D perpendicularLineEnd = MeasureCurveHorizontal.createPerpendicularLine(pp2,pp1,2.0);

                    ArrayList<MeasureObject> objects = new ArrayList<>();
                    // Every position from index 2 on is a curve point and yields exactly one
                    // stored line, either a catenary or a straight chord.
                    for (int i=2;i<positions.size();i++)
                    {
                        OPoint3D pp = positions.get(i);
                        //* TRANSFORM INTO CRS SYSTEM
                        OPoint3D pt = CRSTransform.transformPoint(pp,pointCRS,MeasureManager.INTERN_CRS);

                        //* CALCULATE PERPENDICULAR POINT ON FIRST PERPENDICULAR LINE
                        OPoint3D pa = perpendicularLineStart.getProjectionPoint(pt);
                        // Projecting the curve point onto both end lines gives the two anchors of
                        // this curve. They lie on the end lines at the offset the picked point has
                        // from the chord.
                        OPoint3D pa2 = perpendicularLineEnd.getProjectionPoint(pt);

                        //* TRANSFORM POINT BACK TO POINT CRS SYSTEM
                        OPoint3D paa = CRSTransform.transformPoint(pa,MeasureManager.INTERN_CRS,pointCRS);
                        // The anchors go back to pointCRS because the catenary is fitted together
                        // with pp, which is still in pointCRS.
                        OPoint3D paa2 = CRSTransform.transformPoint(pa2,MeasureManager.INTERN_CRS,pointCRS);

                        //********************************************
                        if (measureManager.getCatenaryStraightLine() == true)
                        {
                            SpatialLine line = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                            // The line is built in pointCRS and handed over with both CRS names,
                            // so the stored object matches crs, which is set to the internal CRS
                            // below.
                            MeasureObject object = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line,pointCRS,MeasureManager.INTERN_CRS);
                            objects.add(object);
                        }
                        else
                        {
                            // Fits a catenary through both anchors and the picked point itself.
                            CatenaryCurve curve = Catenary.getCatenary3P(paa,paa2,pp);
                            if (curve != null)
                            {
                                SpatialLine line = DrawUtil.createSpatialLine(curve);
                                MeasureObject object = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line,pointCRS,MeasureManager.INTERN_CRS);
                                objects.add(object);
                            }
                            else
                            {
                                // When no catenary can be fitted, the straight chord between the
                                // anchors is stored instead, so each curve point still yields one
                                // line.
                                SpatialLine line = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                                MeasureObject object = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line,pointCRS,MeasureManager.INTERN_CRS);
                                objects.add(object);
                            }
                        }
                    }

                    /**
                     * Measurements are only saved in the intern CRS
                     */
                    crs = MeasureManager.INTERN_CRS;
                    // crs was assigned just before this, so from this point hasResults is true and
                    // later draws take the redraw branch.
                    measureObjects = objects.toArray(new MeasureObject[0]);

                    if (measureObjects.length > 0)
                    {
                        /**
                         * The clearance line runs vertically from the lowest point of the first curve
                         * down to the ground height of the viewer.
                         */
                        OPoint3D minimum = DrawUtil.findMinimumPointOnCurve(pointCRS,measureObjects[0].transformTo(pointCRS).getObject());
                        Message.print("MeasureCurveHorizontal","MINIMUM POINT : "+minimum);
                        if (minimum !=null)
                        {
                            // Ground height comes from the map viewer behind this viewer
                            // component. Without it no new clearance segment is built and a
                            // message is printed.
                            Double height = viewer.getMapViewer().getGroundHeight();
                            if (height != null)
                            {
                                OPoint3D correspondingPoint = OPoint3D.create();
                                // Keeps X and Y and replaces Z, so the segment is vertical. For
                                // example, a minimum at (x, y, 12.5) with ground height 3.0 gives
                                // a segment to (x, y, 3.0).
                                correspondingPoint.setXYZ(minimum.getX(),minimum.getY(),height.doubleValue());

                                SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(minimum,correspondingPoint);
                                // Moved into crs so that it matches the stored curves and the
                                // clearance, and the attribute code reads it in the same CRS.
                                spatialLine = spatialLine.transformCRS(pointCRS,crs);
                                minimumPointLine = spatialLine;
                            }
                            else
                            {
                                Message.print("MeasureCurveHorizontal","No reference ground height");
                            }
                        }
                    }

                    //****** [FOCUS ALL VIEWERS ON LAST CURVE] **********
                    if (measureObjects.length > 0)
                    {
                        // Every view is focused on the last curve, which for a stroke of several
                        // curves is the most recently picked one.
                        measureManager.focusAllViews(measureObjects[measureObjects.length-1].getCRSCoordinateForFocusViews(measureManager));
                    }
                    // setLabels has to run after minimumPointLine is assigned, because the
                    // clearance label is computed from it. Refreshing then shows the new labels,
                    // and the return skips the preview code.
                    setLabels();
                    measureManager.refresh(true);
                    return;
                }
            }

            // Preview path. It is reached with at least two points when the commit condition
            // failed, or when fewer than two world positions resolved. Here nothing is stored:
            // every line is drawn and then dropped.
            if (measureManager.isMeasureIn1Viewer() == true)
            {
                ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(pvm,pointCRS);

                if (positions.size() >= 2)
                {
                    OPoint3D p1 = positions.get(0);
                    OPoint3D p2 = positions.get(1);

                    OPoint3D pp1 = CRSTransform.transformPoint(p1,pointCRS, MeasureManager.INTERN_CRS);
                    OPoint3D pp2 = CRSTransform.transformPoint(p2,pointCRS, MeasureManager.INTERN_CRS);

                    //************************************************
                    OLine3D perpendicularLineStart = MeasureCurveHorizontal.createPerpendicularLine(pp1,pp2,2.0);
                    OLine3D perpendicularLineEnd = MeasureCurveHorizontal.createPerpendicularLine(pp2,pp1,2.0);

                    // The end lines are drawn only during the preview. Each is converted to a
                    // spatial line and moved back to pointCRS, with fixed color, composite 0.6 and
                    // stroke 2.0.
                    SpatialLine line1 = DrawUtil.createSpatialLineFromOLine3D(perpendicularLineStart);
                    SpatialObject transformedLine = line1.transformCRS(MeasureManager.INTERN_CRS,pointCRS);
                    DrawGraphicsUtil.drawSpatialLine(transformedLine,projection,g,GraphicAttributes.COLOR_HORIZONTAL_CURVE,0.6f,2.0f);

                    SpatialLine line2 = DrawUtil.createSpatialLineFromOLine3D(perpendicularLineEnd);
                    transformedLine = line2.transformCRS(MeasureManager.INTERN_CRS,pointCRS);
                    DrawGraphicsUtil.drawSpatialLine(transformedLine,projection,g,GraphicAttributes.COLOR_HORIZONTAL_CURVE,0.6f,2.0f);

                    // The same construction as the commit loop, but each curve is drawn at once
                    // with the caller's line attributes instead of being stored.
                    for (int i=2;i<positions.size();i++)
                    {
                        OPoint3D pp = positions.get(i);
                        //* TRANSFORM INTO CRS SYSTEM
                        OPoint3D pt = CRSTransform.transformPoint(pp,pointCRS,MeasureManager.INTERN_CRS);

                        //* CALCULATE PERPENDICULAR POINT ON FIRST PERPENDICULAR LINE
                        OPoint3D pa = perpendicularLineStart.getProjectionPoint(pt);
                        OPoint3D pa2 = perpendicularLineEnd.getProjectionPoint(pt);

                        //* TRANSFORM POINT BACK TO POINT CRS SYSTEM
                        OPoint3D paa = CRSTransform.transformPoint(pa,MeasureManager.INTERN_CRS,pointCRS);
                        OPoint3D paa2 = CRSTransform.transformPoint(pa2,MeasureManager.INTERN_CRS,pointCRS);

                        //********************************************
                        if (measureManager.getCatenaryStraightLine() == true)
                        {
                            SpatialLine spatialRay = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                            DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                        }
                        else
                        {
                            CatenaryCurve curve = Catenary.getCatenary3P(paa,paa2,pp);
                            if (curve != null)
                            {
                                SpatialLine spatialRay = DrawUtil.createSpatialLine(curve);
                                DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                            }
                            else
                            {
                                SpatialLine spatialRay = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                                DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                            }
                        }
                    }

                    //******************************************************
                    if (pointMouse != null)
                    {
                        // Rubber-band curve for the current mouse position, anchored the same way
                        // as a picked curve point.
                        OPoint3D pt = CRSTransform.transformPoint(pointMouse,pointCRS,MeasureManager.INTERN_CRS);
                        OPoint3D pa = perpendicularLineStart.getProjectionPoint(pt);
                        OPoint3D pa2 = perpendicularLineEnd.getProjectionPoint(pt);
                        OPoint3D paa = CRSTransform.transformPoint(pa,MeasureManager.INTERN_CRS,pointCRS);
                        OPoint3D paa2 = CRSTransform.transformPoint(pa2,MeasureManager.INTERN_CRS,pointCRS);

                        // With the straight-line option the mouse preview is just the chord
                        // between the two anchors.
                        if (measureManager.getCatenaryStraightLine() == true)
                        {
                            SpatialLine spatialRay = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                            DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                        }
                        else
                        {
                            OPoint3D pm2D = OPoint3D.create();
                            // worldToPixel reports whether the mouse point is visible and writes
                            // its pixel into pm2D.
                            boolean visible = projection.worldToPixel(pointMouse,pm2D);
                            if (visible == true)
                            {
                                // For a visible mouse point, the catenary is fitted through both
                                // anchors and the viewing ray through the mouse pixel, not through
                                // the 3D mouse point.
                                CatenaryCurve curve = Catenary.getCatenary3PAndRay(paa,paa2,DrawUtil.getLineRayFromPixel(projection,pm2D));
                                if (curve != null)
                                {
                                    SpatialLine spatialRay = DrawUtil.createSpatialLine(curve);
                                    DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                                }
                                else
                                {
                                    // A failed fit falls back to the chord between the anchors.
                                    SpatialLine spatialRay = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                                    DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                                }
                            }
                            else
                            {
                                // An invisible mouse point has no usable pixel ray, so the chord
                                // is drawn instead.
                                SpatialLine spatialRay = DrawUtil.createSpatialLineFromPointPair(paa,paa2);
                                DrawGraphicsUtil.drawSpatialLine(spatialRay,projection,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
                            }
                        }
                    }
                }
            }
        }
        else if (pvm.length == 1 && measureManager.isMeasureIn1Viewer() == true)
        {
            // One picked point in one viewer: a band is previewed from that point to the mouse,
            // showing where the two end lines will stand.
            ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(pvm,pointCRS);

            /**
             * With one point set, the reference area between that point and the mouse position is drawn.
             */
            if (positions.size() == 1)
            {
                OPoint3D p1 = positions.get(0);

                // Without a mouse position no band can be drawn, but the handles below still are.
                if (pointMouse != null)
                {
                    OPoint3D pp1 = CRSTransform.transformPoint(p1,pointCRS, MeasureManager.INTERN_CRS);
                    OPoint3D pp2 = CRSTransform.transformPoint(pointMouse,pointCRS, MeasureManager.INTERN_CRS);

                    // Equal points give a chord with no direction and no perpendicular, so the
                    // band is skipped.
                    if (!pp1.isEqual(pp2))
                    {
                        // Both end lines share this one chord. Its first and last points act as
                        // the two end points.
                        OLine3D line = OLine3D.fromPoints(pp1,pp2);

                        //************************************************
                        OLine3D perpendicularLineStart = line;
                        OLine3D perpendicularLineEnd = line;
                        double width = 2.0;

                        //************************************************
                        OPoint3D pa = perpendicularLineStart.getPoint0();
                        OPoint3D pae = perpendicularLineEnd.getPoint1();

                        // As in createPerpendicularLine, the frame is placed at the start point
                        // and both points are flattened in it.
                        ReferenceFrame3D frame = DisplayCRSUtil.getTargetPlaneWithPosition(MeasureManager.INTERN_CRS,pa);
                        OPoint3D paa = frame.globalToLocal(pa);
                        OPoint3D paea = frame.globalToLocal(pae);

                        OPoint2D paa2D = paa.to2D();
                        OPoint2D paea2D = paea.to2D();

                        OLine2D l1 = new OLine2D(paa2D,paea2D,false);
                        // The perpendicular through the start point, with its ends taken at
                        // distance 1.0 and -1.0 below.
                        OLine2D l2 = l1.getPerpendicular(paa2D);
                        OLine2D l3 = new OLine2D(paa2D,l2.getPoint1(),false);
                        OPoint2D p11 = l3.getPointAtDistance(1.0);
                        OPoint2D p12 = l3.getPointAtDistance(-1.0);

                        //************************************************
                        OLine2D l4 = l1.getPerpendicular(paea2D);
                        OLine2D l5 = new OLine2D(paea2D,l4.getPoint1(),false);
                        OPoint2D p13 = l5.getPointAtDistance(1.0);
                        OPoint2D p14 = l5.getPointAtDistance(-1.0);

                        //************************************************
                        OPoint3D p11p = OPoint3D.fromPoint2D(p11,paa.getZ(),true);
                        OPoint3D p12p = OPoint3D.fromPoint2D(p12,paa.getZ(),true);
                        OPoint3D p13p = OPoint3D.fromPoint2D(p13,paea.getZ(),true);
                        OPoint3D p14p = OPoint3D.fromPoint2D(p14,paea.getZ(),true);

                        //************************************************
                        OPoint3D p11pt = frame.localToGlobal(p11p);
                        OPoint3D p12pt = frame.localToGlobal(p12p);
                        OPoint3D p13pt = frame.localToGlobal(p13p);
                        OPoint3D p14pt = frame.localToGlobal(p14p);

                        // The corner order p11, p12, p14, p13 walks down the start side and back
                        // up the end side. Listing p13 before p14 would make the outline cross
                        // itself.
                        SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(p11pt,p12pt,p14pt,p13pt);
                        SpatialObject transformedArea = spatialArea.transformCRS(MeasureManager.INTERN_CRS,pointCRS);
                        // The band is filled with the fixed curve color at composite 0.4 and
                        // outlined with the caller's area outline color.
                        DrawGraphicsUtil.drawSpatialArea(transformedArea,projection,g,GraphicAttributes.COLOR_HORIZONTAL_CURVE,0.4f,ga.getOutlineAreaColor(),ga.getLineComposite(),0.0f);
                    }
                }

                // Handles are drawn whether or not the band was.
                DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(positions,projection,g,portionSelectedPanorama,ga.getHandler(),ga.getHandlerComposite());
            }
        }

        // Handles for two-viewer measuring are drawn on every path that reaches this point; the
        // redraw and commit paths returned earlier.
        if (measureManager.isMeasureIn1Viewer() ==false)
        {
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(vmc,projection,g,portionSelectedPanorama,ga.getHandler(),ga.getHandlerComposite());
        }
    }

    /**
     * Null until a commit, and null again after clearResults. It names the CRS of the stored lines
     * and of minimumPointLine.
     */
    @Override
    public String getCRS()
    {
        return crs;
    }

    @Override
    public boolean canStopMeasurement()
    {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible()
    {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions m2DActions)
    {}

    /**
     * Only stored results are drawn on the 2D map, each curve moved into the view definition's
     * CRS. No preview is drawn here.
     */
    @Override
    public void drawOnMap2D(Graphics2D g,PointMeasurement[] m1,ViewDefinition viewDefinition,AffineTransform tr,OPoint3D pointMouse,GraphicAttributes ga)
    {
        if (hasResults())
        {
            for (int i=0;i<measureObjects.length;i++)
            {
                SpatialObject line = measureObjects[i].transformTo(viewDefinition.getCRS()).getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(line,tr,g,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
            }
        }
    }

    /**
     * The stored curves are exposed through getSpatialObject and getSpatialObjects.
     */
    @Override
    public MeasureObject[] getMeasureObjects()
    {
        return null;
    }

    /**
     * Combines all stored curves into one object in the requested projection, or returns null
     * before a commit.
     */
    @Override
    public MeasureObject getSpatialObject(String projection)
    {
        if (hasResults())
        {
            return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(measureObjects,projection);
        }
        else return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int id,String projection)
    {
        return null;
    }

    /**
     * One object per stored curve in the requested projection, or null before a commit.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureType, String projection)
    {
        if (hasResults())
        {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(measureObjects,projection);
        }
        else return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures()
    {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements)
    {
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent c,ViewerMeasurement[] vms, MouseEvent e)
    {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent c, ViewerMeasurement[] viewerMeasurements, MouseEvent e)
    {}

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent c, MouseEvent e)
    {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent c, MouseEvent e)
    {}

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements)
    {
        /**
         * Measuring can stop once the two end points and at least one curve point are set.
         */
        if (pointMeasurements.size() >= 3) return true;
        else return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent c,ViewerMeasurement[] viewerMeasurements, MouseEvent e)
    {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,ViewerMeasurement[] viewerMeasurements, MouseEvent e)
    {
        return false;
    }

    /**
     * Marks the current results as saved. A new commit does not clear this flag; only clearSaved
     * and clearResults do.
     */
    @Override
    public void setSaved()
    {
        this.savedFlag = true;
    }

    @Override
    public void clearSaved()
    {
        savedFlag = false;
    }

    @Override
    public boolean isSaved()
    {
        return savedFlag;
    }

    @Override
    public void setNewSpatialObject(String newCRS, SpatialObject spatialObject)
    {}

    @Override
    public void changedMeasureOptions()
    {}

    @Override
    public SpatialBox getDisplayBox(String crs)
    {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox)
    {}

    @Override
    public void createPointCloudSelection()
    {}

    @Override
    public DisplayHotspotList getDisplayHandles(String crs)
    {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints()
    {
        return null;
    }

    /**
     * Returns null until a commit. Curve totals use the variants taking all measureObjects,
     * whereas the labels measure only the first curve. The POINT1 coordinates come from a position
     * of the clearance segment, converted from crs into crsTarget. Linear reference and center Z
     * values are delegated to the manager. Every other code, known or not, yields null.
     */
    @Override
    public Double getAttributeFormula(int attributeFormula, String crsTarget,MapViewer mapViewer)
    {
        if (!hasResults()) return null;
        else
        {
            if (attributeFormula == MeasureAttributeFunction.POINT1_X)
            {
                // DrawUtil.getPosition picks one end of the clearance segment (false here), and
                // DisplayCRSUtil returns its X in crsTarget.
                double minX = DisplayCRSUtil.getPointX(crs, DrawUtil.getPosition(minimumPointLine,false),crsTarget);
                return minX;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT1_Y)
            {
                double minY = DisplayCRSUtil.getPointY(crs, DrawUtil.getPosition(minimumPointLine,false),crsTarget);
                return minY;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT1_Z)
            {
                double minZ = DisplayCRSUtil.getPointZ(crs, DrawUtil.getPosition(minimumPointLine,false),crsTarget);
                return minZ;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT2_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT2_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT2_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.DISTANCE_XYZ)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.DISTANCE_XY)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.DISTANCE_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.DISTANCE_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.DISTANCE_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LENGTH_XYZ)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LENGTH_XY)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LENGTH_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.AREA_XYZ)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.AREA_XY)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.SLOPE)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.SLANT)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.DISTANCE_OVER_CURVE)
            {
                // Total distance over all stored curves, not just the first.
                return new Double(MeasureObjectUtil.calculateDistanceOfCurve2(measureObjects));
            }
            else if (attributeFormula == MeasureAttributeFunction.CLEARANCE)
            {
                // The same clearance the label shows, read from the segment in crs.
                return new Double(DrawUtil.calculateClearance(crs,minimumPointLine));
            }
            else if (attributeFormula == MeasureAttributeFunction.SPAN)
            {
                // Span over all stored curves, via the multi-object variant.
                return new Double(MeasureObjectUtil.calculateSpan2(measureObjects));
            }
            else if (attributeFormula == MeasureAttributeFunction.LREF_LENGTH)
            {
                // Linear reference values do not depend on this control's curves; the manager
                // computes them.
                return measureManager.getLinearReferenceAttributeFormulaLength();
            }
            else if (attributeFormula == MeasureAttributeFunction.WIDTH_RAIL)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LENGTH_XYZ_2)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LENGTH_XY_2)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LENGTH_Z_2)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.RADIUS_CIRCLE)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.CENTER_POINT_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.CENTER_POINT_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.CENTER_POINT_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
            {
                return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
            }
            else if (attributeFormula == MeasureAttributeFunction.LREF_DISTANCE_XY)
            {
                return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
            }
            else if (attributeFormula == MeasureAttributeFunction.LREF_DISTANCE_Z)
            {
                return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
            }
            else if (attributeFormula == MeasureAttributeFunction.LREF_TIMESTAMP)
            {
                return measureManager.getLinearReferenceAttributeFormulaTimestamp();
            }
            else if (attributeFormula == MeasureAttributeFunction.CENTER_Z_RANGE)
            {
                return measureManager.getCenterZRangeAttributeFormula();
            }
            else if (attributeFormula == MeasureAttributeFunction.CENTER_Z_MIN)
            {
                return measureManager.getCenterZMinAttributeFormula();
            }
            else if (attributeFormula == MeasureAttributeFunction.CENTER_Z_MAX)
            {
                return measureManager.getCenterZMaxAttributeFormula();
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT3_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT4_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT5_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT6_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT7_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT8_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT9_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT10_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT11_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT12_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT13_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT14_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT15_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT16_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT17_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT18_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT19_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT20_X)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT3_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT4_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT5_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT6_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT7_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT8_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT9_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT10_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT11_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT12_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT13_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT14_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT15_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT16_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT17_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT18_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT19_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT20_Y)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT3_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT4_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT5_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT6_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT7_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT8_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT9_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT10_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT11_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT12_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT13_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT14_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT15_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT16_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT17_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT18_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT19_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.POINT20_Z)
            {
                return null;
            }
            else if (attributeFormula == MeasureAttributeFunction.ANGLE)
            {
                return null;
            }
            else return null;
        }
    }

    /**
     * Returns null in every case, with or without results.
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeFormula)
    {
        if (!hasResults()) return null;
        else
        {
            if (attributeFormula == MeasureAttributeFunction.ATTACHMENTS)
            {
                return null;
            }
            else return null;
        }
    }

    /**
     * Static, and returns null rather than a list of functions.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions()
    {
        return null;
    }
}
