/*
 * Implements a measuring tool that builds a horizontal circle from two picked points. The first
 * point is the center, and the 2D distance to the second point is the radius; the circle lies at
 * the second point's height. Once two points exist, drawMeasurement or drawOnMap2D stores the
 * result in MeasureManager.INTERN_CRS. The stored result is the center, the radius line and the
 * circle area, plus label strings from setLabels. A non-null crs is the single flag that results
 * exist; every other method checks it through hasResults. Dragging a handle is a two-call
 * sequence: canReplaceMeasureHandle records handleIndex, which replaceMeasureHandle then reads.
 * The static methods draw and hit-test already stored circle areas in 3D views and on the 2D map.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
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
 * Horizontal circular area with radius
 */
public class MeasureCircle2PointsHorizontal extends MeasureControl {
    /**
     * Supplies unit formatting, view focusing, bounds and refresh for this control; it is set once
     * in the constructor and never replaced.
     */
    private MeasureManager manager;
    /**
     * CRS in which centerPoint, radiusLine and measureObject are held. It is null until results
     * exist and always MeasureManager.INTERN_CRS afterwards, so hasResults depends on this field
     * alone.
     */
    private String crs;
    /**
     * Circle center in crs; the only handle point drawn for a finished circle.
     */
    private OPoint3D centerPoint;
    /**
     * Line from the center to the rim in crs; its 2D length is the radius shown in labels and
     * returned as RADIUS_CIRCLE.
     */
    private SpatialLine radiusLine;
    /**
     * The circle as an area object in crs, from which area, circumference, bounds and drawing
     * geometry are derived.
     */
    private MeasureObject measureObject;
    /**
     * Formatted results keyed "areaXYZ", "lengthXYZ" and "radius"; filled only by setLabels and
     * read by getInfoProperties and the area label drawing.
     */
    private HashMap<String, String> labels;
    /**
     * Set only through setSaved. It is cleared by clearResults, clearSaved and by each handle
     * drag, so an edited circle counts as unsaved.
     */
    private boolean saved;
    /**
     * Handle hit found by canReplaceMeasureHandle and consumed by replaceMeasureHandle. The value
     * 100 selects moving the whole circle; any other value resizes it around its center.
     */
    private int handleIndex;

    /**
     * The labels map is created here, not lazily, so clearResults and setLabels can clear it
     * without a null check.
     */
    public MeasureCircle2PointsHorizontal(MeasureManager manager) {
        this.manager = manager;
        labels = new HashMap<>();
    }


    /**
     * Reports the circle control type; the manager uses it to tell this control apart from other
     * measuring tools.
     */
    @Override
    public int getType() {
        return MeasureControlType.CIRCLE;
    }

    @Override
    public int getMeasureType() {
        return 6;
    }

    @Override
    public int getMode() {
        return 34;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Localized title looked up in Settings, with an English fallback used when no translation is
     * configured; getDescription reuses it.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.circle.2points.horizontal", "Horizontal circular area with radius");
    }

    /**
     * Returning true lets point clicks reach this control; the two points those clicks create
     * drive the build step in the draw methods.
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Drops every stored result whatever keepVertex says. Nulling crs makes hasResults false, so
     * the next draw starts again from picked points. handleIndex is not reset here because
     * canReplaceMeasureHandle sets it on each use.
     */
    @Override
    public void clearResults(int keepVertex) {
        crs = null;
        centerPoint = null;
        radiusLine = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Builds the info panel rows in a fixed order: area, length, radius, center X, Y and Z, linear
     * reference, center Z range, then error. With results, the values come from the cached labels
     * and from the center transformed into the display CRSs. Without results, the same rows are
     * empty placeholders. Either way, the list is padded to MeasureManager.MAX_LABELS_RESULT so
     * the panel always gets the same row count.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean existsError) {
        ArrayList<InfoProperty> properties;
        if (hasResults()) {
            String horizontalCRS = DrawUtil.getHorizontalCRS(manager);
            String verticalCRS = DrawUtil.getVerticalCRS(manager);

            // The center is transformed twice because X and Y are shown in the horizontal display
            // CRS and Z in the vertical one; the two CRSs may differ.
            OPoint3D pc_horizontal = CRSTransform.transformPoint(centerPoint, crs, horizontalCRS);
            OPoint3D pc_vertical = CRSTransform.transformPoint(centerPoint, crs, verticalCRS);

            // These strings come from setLabels, so labels must have been computed since the last
            // geometry change or the panel shows stale or missing values.
            String s1 = labels.get("areaXYZ");
            String s2 = labels.get("lengthXYZ");
            String s3 = labels.get("radius");
            // The height shown is not the raw transformed Z. It passes through manager.getZValue
            // first and is then formatted with three decimals.
            double zValue = manager.getZValue(pc_vertical.getZ());

            properties = new ArrayList<>();
            properties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), s1, UnitManager.getSuffixUnit2(manager.getDisplayUnit())));
            properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), s2, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
            properties.add(new InfoProperty("radius", Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius"), s3, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
            properties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X"), manager.formatOrdinate(pc_horizontal.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
            properties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y"), manager.formatOrdinate(pc_horizontal.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
            properties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z"), manager.formatOrdinate(zValue, 3), ""));
            manager.addLinearReferenceInfoProperty(properties, false);
            manager.addCenterZRangeInfoProperty(properties, false);
            // When existsError is false, the supplied error is shown with three decimals.
            // Otherwise a default property keeps the slot so later rows do not shift.
            if (!existsError) {
                properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
        } else {
            properties = new ArrayList<>();
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z")));
            // Passing true asks the manager for empty variants of the linear reference and Z range
            // rows, matching the empty rows above.
            manager.addLinearReferenceInfoProperty(properties, true);
            manager.addCenterZRangeInfoProperty(properties, true);
            if (!existsError) {
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
        }

        // Pads only while the list is shorter than the maximum; a list already at or above it is
        // returned unchanged. For example, nine built rows against a maximum of twelve would get
        // three default entries.
        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;
    }

    /**
     * Recomputes all three cached strings from the current geometry and publishes the circle
     * bounds to the manager. measureObject and radiusLine must both be set first. Every place that
     * changes geometry calls this afterwards: the build step, the handle drag and
     * setNewSpatialObject.
     */
    @Override
    public void setLabels() {
        labels.clear();

        // Area and circumference are computed in INTERN_CRS, and only the first element of each
        // returned array is used. The precision argument is 5 for area and 3 for lengths here,
        // versus 2 in the on-screen value labels.
        double[] areaValues = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
        String s_area = manager.getUnitValue2(areaValues[0], 5, false);
        labels.put("areaXYZ", s_area);

        double[] lengthValues = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        String s_length = manager.getUnitValue1(lengthValues[0], 3, false);
        labels.put("lengthXYZ", s_length);

        // The radius is measured on the stored radius line in crs, not from the area, so it
        // matches the value returned for RADIUS_CIRCLE.
        double radius = DrawUtil.calculateDistance(crs, radiusLine);
        String s_radius = manager.getUnitValue1(radius, 3, false);
        labels.put("radius", s_radius);

        // Hands the circle's bounds coordinate to the manager; setLabels is therefore also what
        // keeps the manager's bounds in step with the geometry.
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    private void focusViews() {
        // Asks the manager to bring every view to the focus coordinate derived from the circle;
        // called once when a circle is first built from two points.
        manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));
    }

    @Override
    public boolean hasResults() {
        // crs is the only flag checked. Every assignment of the geometry fields in this class
        // comes with, or follows, crs being set, and clearResults nulls them all together.
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }

    //Show cursor when 3D hovering spatial object
    public static boolean cursorSpatialObject(ViewProjection viewProjection, OPoint3D cursorPoint, SpatialObject spatialObject, Point cursorPointScreen) {
        // Two-stage hover test for a stored circle in a 3D view. The world cursor point must first
        // pass DrawUtil.canHovering. Then the projected outline's extended screen bounds must
        // contain the screen cursor. Anything that is not a SpatialArea, or whose projection is
        // null, is never hovered.
        if (spatialObject instanceof SpatialArea) {
            boolean insideHovering = DrawUtil.canHovering(cursorPoint, spatialObject);
            if (!insideHovering) {
                return false;
            }

            //check spath
            SpatialObject displayObject = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
            if (displayObject != null) {
                SpatialBounds bounds = DrawUtil.getExtendSpatialBoundsSpath(displayObject.getPath());
                // The test uses the extended bounds rectangle of the projected path, not the
                // circle itself, so corners just outside the outline also count as hovering.
                boolean result = bounds.containsXY(cursorPointScreen.getX(), cursorPointScreen.getY());
                return result;
            }
        }
        return false;
    }

    //Draw 3D spatial object
    public static void drawSpatialObject(MeasureManager manager, Graphics2D g2, ViewProjection viewProjection,
                                         SpatialObject spatialObject, Rectangle rectEqualize, GraphicAttributes graphicAttributes,
                                         boolean hovering, DisplayHotspotHandler displayHotspotHandler, String idObjectSource,
                                         DisplayHotspotList list, Point tooltipPoint) {
        // Draws a stored circle area that may not belong to this control, using only the object
        // and the attributes passed in. Each decoration is switched on by its own
        // graphicAttributes flag. Shown values are recomputed per call by transforming the area
        // from the view CRS to INTERN_CRS, so they are measured in the same CRS as setLabels uses.
        if (spatialObject instanceof SpatialArea) {
            SpatialArea area = (SpatialArea) spatialObject;
            //Draw area
            DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2, graphicAttributes.getFillAreaColor(),
                    graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                    graphicAttributes.getOutlineAreaStroke());
            //Draw radius and label value of CircleRadius
            if (graphicAttributes.showCircleRadius()) {
                // The radius line is drawn from the area in view coordinates, but its length is
                // taken from a copy transformed to INTERN_CRS, so the label does not depend on the
                // view projection.
                SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
                DrawGraphicsUtil.drawSpatialLine(radiusLine, viewProjection, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                SpatialArea areaBounds = area.transformCRS(viewProjection.getCRS(), MeasureManager.INTERN_CRS);
                double radius = DrawUtil.calculateDistance(MeasureManager.INTERN_CRS, DrawUtil.getRadiusLine(areaBounds));
                String s_radius1 = manager.getUnitValue1(radius, 2, true);
                DrawGraphicsUtil.drawLineValue(radiusLine, viewProjection, g2, s_radius1, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite());
            }
            //Draw label value Area
            if (graphicAttributes.getShowAreaValue()) {
                SpatialArea areaBounds = area.transformCRS(viewProjection.getCRS(), MeasureManager.INTERN_CRS);
                double[] areaValues = DrawUtil.calculateAreas(MeasureManager.INTERN_CRS, areaBounds, MeasureManager.INTERN_CRS);
                String s_area = manager.getUnitValue2(areaValues[0], 2, true);
                DrawGraphicsUtil.drawAreaValue(area, viewProjection, g2, s_area, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0);
            }
            //Draw circle circumference and label value of Length
            if (graphicAttributes.showCircleCircumference()) {
                // The circumference label is anchored at the position DrawUtil.getPosition returns
                // for the line from getRadiusLine2, not at the center or the radius line.
                SpatialLine circleCircumference = DrawUtil.getRadiusLine2(area);
                OPoint3D pi = DrawUtil.getPosition(circleCircumference, false);

                SpatialArea areaBounds = area.transformCRS(viewProjection.getCRS(), MeasureManager.INTERN_CRS);
                double[] circumferenceValues = DrawUtil.calculateLengths(MeasureManager.INTERN_CRS, areaBounds, MeasureManager.INTERN_CRS);
                String s_circumference = manager.getUnitValue1(circumferenceValues[0], 2, true);
                DrawGraphicsUtil.drawPointValue(pi, viewProjection, g2, s_circumference, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0, 2);
            }
            //Draw hovering
            if (hovering) {
                // The hover frame uses the same extended screen bounds as cursorSpatialObject, so
                // the drawn frame matches the region that reports hovering.
                SpatialObject displayObject = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if (displayObject != null) {
                    SpatialBounds hoverBounds = DrawUtil.getExtendSpatialBoundsSpath(displayObject.getPath());
                    DrawGraphicsUtil.drawHoverBounds(g2, hoverBounds);
                }
            }
            //Add to list display hotspots
            if (list != null) {
                // A hotspot is registered only when the projected object lies inside rectEqualize.
                // Its bounds are the extended screen bounds, so clicks are detected over the same
                // area as hovering.
                SpatialObject displayObject = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if (DrawUtil.insideSpatialObject(rectEqualize, displayObject)) {
                    list.add(DrawUtil.getDisplayHotspotWithBounds(displayHotspotHandler, idObjectSource, DrawUtil.getExtendSpatialBoundsSpath(displayObject.getPath())));
                }
            }
            //Draw tooltip point
            if (tooltipPoint != null) {
                DrawGraphicsUtil.drawTooltipWithPoint(g2, tooltipPoint, graphicAttributes);
            }
            //Draw hyperlink label
            if (graphicAttributes.hasHyperlinkLabel()) {
                // The hyperlink label uses the same inside test as the hotspot, so a label is only
                // drawn for objects that can also be clicked.
                SpatialObject displayObject = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if (DrawUtil.insideSpatialObject(rectEqualize, displayObject)) {
                    SpatialBounds objectBounds = DrawUtil.getExtendSpatialBoundsSpath(displayObject.getPath());
                    DrawGraphicsUtil.drawLabelPoint(g2, objectBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
                }
            }
        }
    }

    /**
     * Has two modes. With results, it draws the stored circle in the cursor CRS with its labels
     * and center handle. Without results, it either builds the circle once two points are picked,
     * or draws a live preview from the first point to the cursor. The build path stores state and
     * returns without drawing; the stored circle is then drawn by the results branch on a later
     * call.
     */
    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements,
                                ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crsCursorPosition,
                                OPoint3D cursorPosition, Point cursorPointScreen, Rectangle rectEqualize, GraphicAttributes graphicAttributes,
                                boolean moveCursor, boolean circlePi, boolean squareCursor) {
        if (hasResults()) {
            // The stored area in INTERN_CRS is transformed on every draw, so a change of view CRS
            // is reflected without rebuilding the circle.
            SpatialObject area = measureObject.transformTo(crsCursorPosition).getObject();
            //Draw area
            DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2, graphicAttributes.getFillAreaColor(),
                    graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                    graphicAttributes.getOutlineAreaStroke());
            //Draw circle radius and label value of Radius
            if (graphicAttributes.showCircleRadius()) {
                SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
                DrawGraphicsUtil.drawSpatialLine(radiusLine, viewProjection, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                //Value Radius
                double radius = DrawUtil.calculateDistance(crs, MeasureObjectUtil.getRadiusLine(measureObject));
                String s_radius = manager.getUnitValue1(radius, 2, true);
                DrawGraphicsUtil.drawLineValue(radiusLine, viewProjection, g2, s_radius, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite());
            }
            //Draw handle points
            OPoint3D point3D = CRSTransform.transformPoint(centerPoint, crs, crsCursorPosition);
            DrawGraphicsUtil.drawSpatialCoordinate(point3D.getCoordinate(), viewProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            //Draw label area
            if (graphicAttributes.showLabels()) {
                // The area label is placed with a 5 percent setting in 3D views, whereas
                // drawOnMap2D uses 10 percent.
                double percent = 5.0;
                DrawGraphicsUtil.drawAreaLabel(manager, area, viewProjection, g2, percent, DrawUtil.getLabel(manager, labels, "areaXYZ", 2), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(),
                        graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
            //Draw label value Area
            if (graphicAttributes.getShowAreaValue()) {
                double[] areaValues = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
                String s_area = manager.getUnitValue2(areaValues[0], 2, true);
                DrawGraphicsUtil.drawAreaValue(area, viewProjection, g2, s_area, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0);
            }
            //Draw circle circumference and label value of Length
            if (graphicAttributes.showCircleCircumference()) {
                SpatialLine circleCircumference = DrawUtil.getRadiusLine2(area);
                OPoint3D pi = DrawUtil.getPosition(circleCircumference, false);

                double[] circumferenceValues = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
                String s_circumference = manager.getUnitValue1(circumferenceValues[0], 2, true);
                DrawGraphicsUtil.drawPointValue(pi, viewProjection, g2, s_circumference, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0, 2);
            }
            //Draw hyperlink label
            if (graphicAttributes.hasHyperlinkLabel()) {
                SpatialObject displayObject = ObjectProjection.projectSpatialObject(area, null, viewProjection);
                if (displayObject != null) {
                    SpatialBounds objectBounds = DrawUtil.getExtendSpatialBoundsSpath(displayObject.getPath());
                    DrawGraphicsUtil.drawLabelPoint(g2, objectBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
                }
            }
        } else {
            // Build step, reached only while no results exist. Point one is the center; the radius
            // is the 2D distance to point two, with height ignored, and the circle sits at point
            // two's Z. Example: centre (0,0,5) and second point (3,4,9) give radius sqrt(9+16)=5
            // and a circle at height 9.
            if (pointMeasurements.length == 2) {
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, crsCursorPosition);
                if (points.size() == 2) {
                    OPoint3D point1 = points.get(0);
                    OPoint3D point2 = points.get(1);
                    double radius = point1.getDistance2D(point2);

                    //Set crs, points and spatialobject
                    crs = MeasureManager.INTERN_CRS;
                    centerPoint = CRSTransform.transformPoint(point1, crsCursorPosition, crs);
                    // The circle is built in the cursor CRS where the points were picked, then
                    // converted; measureObject and radiusLine are both stored in crs.
                    SpatialArea area = DrawUtil.createCircleAreaHorizontal(point1, radius, point2.getZ());
                    measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area, crsCursorPosition, crs);
                    radiusLine = DrawUtil.getRadiusLine(area).transformCRS(crsCursorPosition, crs);
                    // The order matters. focusViews and setLabels both read measureObject, and
                    // setLabels also reads radiusLine, so both must be assigned first. Labels are
                    // ready before the manager refreshes and the info panel reads them.
                    focusViews();
                    setLabels();
                    manager.refresh(true);
                    return;
                }
            }
            //Draw when measure in 2 viewers
            if (!manager.isMeasureIn1Viewer()) {
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2, rectEqualize,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                return;
            }
            //Draw handle when cursor position
            ArrayList<OPoint3D> cursorPositions = DrawUtil.getWorldPositions(pointMeasurements, crsCursorPosition);
            if (cursorPositions.size() == 1) {
                OPoint3D pointEnd = cursorPositions.get(0);
                if (cursorPosition != null) {
                    double radius = pointEnd.getDistance2D(cursorPosition);
                    SpatialArea area = DrawUtil.createCircleAreaHorizontal(pointEnd, radius, cursorPosition.getZ());

                    DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2, graphicAttributes.getFillAreaColor(),
                            graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());
                    if (graphicAttributes.showCircleRadius()) {
                        SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
                        DrawGraphicsUtil.drawSpatialLine(radiusLine, viewProjection, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    }
                    DrawGraphicsUtil.drawSpatialPoint(pointEnd, viewProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                } else {
                    DrawGraphicsUtil.drawSpatialPoint(pointEnd, viewProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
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
        // Always false. Completion happens in the draw methods as soon as two points exist, not
        // through an explicit stop.
        return false;
    }

    //Determine if 2D Display
    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Always true, so this control also takes part in 2D map drawing through drawOnMap2D.
        return true;
    }

    //Get possible measure Actions for 2D Display
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
        // On the 2D map, only handle replacement is enabled for this control; removing handles or
        // inserting points is refused by the methods below.
        measure2DActions.setCanReplace();
    }

    //Detect SpatialObject when cursor in 2D Display
    public static boolean cursorSpatialObjectOnMap2D(AffineTransform transform, OPoint3D cursorPoint, SpatialObject spatialObject,
                                              Point cursorPointScreen) {
        // Same two-stage hover test as cursorSpatialObject, but the outline is mapped to screen
        // space with the map's AffineTransform instead of a view projection.
        if (spatialObject instanceof SpatialArea) {
            boolean insideHovering = DrawUtil.canHovering(cursorPoint, spatialObject);
            if (!insideHovering) {
                return false;
            }

            //check spath
            SPath displayPath = DrawUtil.transformSPath(spatialObject.getPath(), transform);
            if (displayPath != null) {
                SpatialBounds bounds = DrawUtil.getExtendSpatialBoundsSpath(displayPath);
                boolean result = bounds.containsXY(cursorPointScreen.getX(), cursorPointScreen.getY());
                return result;
            }
        }
        return false;
    }

    //Draw 2D spatial object (bounds for hovering, label value, hyperlink label, etc.)
    public static void drawSpatialObjectOnMap2D(MeasureManager manager, Graphics2D g2, AffineTransform transform, String crsMap2D,
                                         SpatialObject spatialObject, SpatialBounds rectEqualize, GraphicAttributes graphicAttributes,
                                         boolean hovering, String measureId, DisplayHotspotList list, Point tooltipPoint) {
        // 2D map counterpart of drawSpatialObject: it draws a stored circle area given in
        // crsMap2D. Values are recomputed after transforming the area to INTERN_CRS. The radius
        // text uses formatUnitValue1, while area and circumference use getUnitValue1 and
        // getUnitValue2.
        if (spatialObject instanceof SpatialArea) {
            SpatialArea area = (SpatialArea) spatialObject;
            //Draw area
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g2, graphicAttributes.getFillAreaColor(),
                    graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                    graphicAttributes.getOutlineAreaStroke());
            //Draw radius and label value of CircleRadius
            if (graphicAttributes.showCircleRadius()) {
                SpatialLine radius = DrawUtil.getRadiusLine(area);
                DrawGraphicsUtil.drawSpatialLineOnMap2D(radius, transform, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                //Draw label value Radius
                SpatialArea areaBounds = area.transformCRS(crsMap2D, MeasureManager.INTERN_CRS);
                double lengthRadius = DrawUtil.calculateDistance(MeasureManager.INTERN_CRS, DrawUtil.getRadiusLine(areaBounds));
                String s_length = manager.formatUnitValue1(lengthRadius, 2, true);
                DrawGraphicsUtil.drawLineValueOnMap2D(radius, transform, g2, s_length, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite());
            }
            //Draw label value Area
            if (graphicAttributes.getShowAreaValue()) {
                SpatialArea areaBounds = area.transformCRS(crsMap2D, MeasureManager.INTERN_CRS);
                double[] areaValues = DrawUtil.calculateAreas(MeasureManager.INTERN_CRS, areaBounds, MeasureManager.INTERN_CRS);
                String s_area = manager.getUnitValue2(areaValues[0], 2, true);
                DrawGraphicsUtil.drawAreaValueOnMap2D(area, transform, g2, s_area, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0);
            }
            //Draw label value Circumference
            if (graphicAttributes.showCircleCircumference()) {
                SpatialLine circleCircumference = DrawUtil.getRadiusLine2(area);
                OPoint3D pi = DrawUtil.getPosition(circleCircumference, false);

                SpatialArea areaBounds = area.transformCRS(crsMap2D, MeasureManager.INTERN_CRS);
                double[] circumferenceValues = DrawUtil.calculateLengths(MeasureManager.INTERN_CRS, areaBounds, MeasureManager.INTERN_CRS);
                String s_circumference = manager.getUnitValue1(circumferenceValues[0], 2, true);
                DrawGraphicsUtil.drawPointValueOnMap2D(pi, transform, g2, s_circumference, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0, 2);
            }
            //Draw hovering
            if (hovering) {
                SPath displayPath = DrawUtil.transformSPath(area.getPath(), transform);
                if (displayPath != null) {
                    SpatialBounds hoverBounds = DrawUtil.getExtendSpatialBoundsSpath(displayPath);
                    DrawGraphicsUtil.drawHoverBounds(g2, hoverBounds);
                }
            }
            //Add to list display hotspots
            if (list != null) {
                // The inside test runs on the world object against rectEqualize before any screen
                // transform. The hotspot is registered with a null handler and measureId as its
                // source.
                if (DrawUtil.insideSpatialObject2(rectEqualize, spatialObject)) {
                    SPath displayPath = DrawUtil.transformSPath(area.getPath(), transform);
                    if (displayPath != null) {
                        list.add(DrawUtil.getDisplayHotspotWithBounds(null, measureId, DrawUtil.getExtendSpatialBoundsSpath(displayPath)));
                    }
                }
            }
            //Draw tooltip point
            if (tooltipPoint != null) {
                DrawGraphicsUtil.drawTooltipWithPoint(g2, tooltipPoint, graphicAttributes);
            }
            //Draw hyperlink label
            if (graphicAttributes.hasHyperlinkLabel()) {
                // Uses the same world-space inside test as the hotspot list, then places the label
                // on the extended screen bounds of the transformed outline.
                if (DrawUtil.insideSpatialObject2(rectEqualize, spatialObject)) {
                    SPath displayPath = DrawUtil.transformSPath(area.getPath(), transform);
                    if (displayPath != null) {
                        SpatialBounds objectBounds = DrawUtil.getExtendSpatialBoundsSpath(displayPath);
                        DrawGraphicsUtil.drawLabelPoint(g2, objectBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
                    }
                }
            }
        }
    }

    //Draw measurement on 2D Display
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition,
                            AffineTransform transform, OPoint3D cursorPosition, GraphicAttributes graphicAttributes) {
        // Mirrors drawMeasurement for the 2D map, using the view definition's CRS and the map
        // transform. Unlike the 3D path, the radius line drawn is the stored radiusLine
        // transformed from crs. There is no separate two-viewer branch here.
        if (hasResults()) {
            SpatialObject area = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            //Draw area
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g2, graphicAttributes.getFillAreaColor(),
                    graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                    graphicAttributes.getOutlineAreaStroke());
           //Draw radius and label value of radius
            if (graphicAttributes.showCircleRadius()) {
                SpatialObject radius = radiusLine.transformCRS(crs, viewDefinition.getCRS());
                DrawGraphicsUtil.drawSpatialLineOnMap2D(radius, transform, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                        graphicAttributes.getOutlineAreaStroke());
                //Value radius
                double length = DrawUtil.calculateDistance(crs, MeasureObjectUtil.getRadiusLine(measureObject));
                String s_length = manager.formatUnitValue1(length, 2, true);
                DrawGraphicsUtil.drawLineValueOnMap2D(radius, transform, g2, s_length, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite());
            }
            //Draw handle points
            OPoint3D point3D = CRSTransform.transformPoint(centerPoint, crs, viewDefinition.getCRS());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point3D.getCoordinate(), transform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            //Draw label area
            if (graphicAttributes.showLabels()) {
                // Uses a 10 percent placement setting for the area label, twice the 3D value.
                double percent = 10.0;
                DrawGraphicsUtil.drawAreaLabelOnMap2D(area, transform, g2, percent, DrawUtil.getLabel(manager, labels, "areaXYZ", 2), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(),
                        graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
            //Draw label value Area
            if (graphicAttributes.getShowAreaValue()) {
                double[] areaValue = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
                String s_area = manager.getUnitValue2(areaValue[0], 2, true);
                DrawGraphicsUtil.drawAreaValueOnMap2D(area, transform, g2, s_area, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0);
            }
            //Draw label value Circumference
            if (graphicAttributes.showCircleCircumference()) {
                SpatialLine circleCircumference = DrawUtil.getRadiusLine2(area);
                OPoint3D pi = DrawUtil.getPosition(circleCircumference, false);
                double[] circumferenceValues = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
                String s_circumference = manager.getUnitValue1(circumferenceValues[0], 2, true);
                DrawGraphicsUtil.drawPointValueOnMap2D(pi, transform, g2, s_circumference, graphicAttributes.getTextColorText(), graphicAttributes.getTextFont(), graphicAttributes.getLabelComposite(), 0, 2);
            }
            //Draw hyperlink label
            if (graphicAttributes.hasHyperlinkLabel()) {
                SPath displayPath = DrawUtil.transformSPath(area.getPath(), transform);
                if (displayPath != null) {
                    SpatialBounds objectBounds = DrawUtil.getExtendSpatialBoundsSpath(displayPath);
                    DrawGraphicsUtil.drawLabelPoint(g2, objectBounds, graphicAttributes.getHyperlinkLabel(), graphicAttributes);
                }
            }
        } else {
            if (pointMeasurements.length == 2) {
                // This local crs, the map CRS, shadows the field. The field is reached only
                // through this.crs, so the two must not be confused when editing the build step.
                String crs = viewDefinition.getCRS();
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, crs);
                if (points.size() == 2) {
                    OPoint3D point1 = points.get(0);
                    OPoint3D point2 = points.get(1);
                    // Same rule as in 3D: the radius is the 2D distance between the points and the
                    // height comes from point two. For example, (1,1,0) and (4,5,2) give radius 5
                    // at Z 2.
                    double radius = point1.getDistance2D(point2);

                    //Set crs, points and spatialobject
                    this.crs = MeasureManager.INTERN_CRS;
                    centerPoint = CRSTransform.transformPoint(point1, crs, this.crs);
                    SpatialArea area = DrawUtil.createCircleAreaHorizontal(point1, radius, point2.getZ());
                    measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area, crs, this.crs);
                    radiusLine = DrawUtil.getRadiusLine(area).transformCRS(crs, this.crs);
                    // As in drawMeasurement, geometry must be complete before focusViews and
                    // setLabels run, and the method returns without drawing this pass.
                    focusViews();
                    setLabels();
                    manager.refresh(true);
                    return;
                }
            }
            //Draw handle when cursor position
            ArrayList<OPoint3D> cursorPositions = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
            if (cursorPositions.size() == 1) {
                OPoint3D pointEnd = cursorPositions.get(0);
                if (cursorPosition != null) {
                    double radius = pointEnd.getDistance2D(cursorPosition);
                    SpatialArea area = DrawUtil.createCircleAreaHorizontal(pointEnd, radius, cursorPosition.getZ());
                    DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g2, graphicAttributes.getFillAreaColor(),
                            graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());
                    if (graphicAttributes.showCircleRadius()) {
                        SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
                        DrawGraphicsUtil.drawSpatialLineOnMap2D(radiusLine, transform, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    }
                    DrawGraphicsUtil.drawSpatialPointOnMap2D(pointEnd, transform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                } else {
                    DrawGraphicsUtil.drawSpatialPointOnMap2D(pointEnd, transform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        // Returns the circle converted to the requested CRS by MeasureObjectUtil, or null before
        // any result exists.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, crs);
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int attributeId, String idSource) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int idAttribute, String idSource) {
        // idAttribute is not used; the list is derived from the stored circle and tagged with
        // idSource, and is null without results.
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, idSource);
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    //Enough 2 viewers to measure
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // Requires at least two viewer measurements; zero or one returns false.
        if (viewerMeasurements.size() >= 2) {
            return true;
        }
        return false;
    }

    //Can Replace measure handle
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements,
                                           MouseEvent e) {
        // handleIndex is reset to -1 first so a miss never leaves an old hit for
        // replaceMeasureHandle. The center is tested before the outline, so when both are under
        // the cursor the whole-circle move wins. Both tests run in the viewer's CRS, and -1 from
        // either helper means no hit.
        handleIndex = -1;
        if (!hasResults()) {
            return false;
        }
        String crsViewer = viewerComponent.getMapViewer().getViewCRS();
        //Check handle at center point
        OPoint3D point3D = CRSTransform.transformPoint(centerPoint, crs, crsViewer);
        // 100 is passed as the index to report for a center hit; replaceMeasureHandle treats
        // exactly that value as a move of the whole circle.
        handleIndex = DrawUtil.hasMeasureHandlePoint(point3D, viewerComponent, e, 100);
        if (handleIndex != -1) {
            return true;
        }
        //Check handle circle area
        SpatialObject area = measureObject.transformTo(crsViewer).getObject();
        handleIndex = DrawUtil.hasMeasureHandleWhenCircle(area, viewerComponent, e);
        if (handleIndex != -1) {
            return true;
        }
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        // Applies the drag chosen by the last canReplaceMeasureHandle call. A missing result or a
        // null world cursor position leaves everything unchanged. Both branches rebuild the circle
        // in viewer coordinates and store it back in crs, then mark it unsaved and recompute
        // labels. This method itself does not refresh the manager or refocus views.
        if (!hasResults()) {
            return;
        }
        OPoint3D posWorld = DrawUtil.getCurrentCursorPosition(viewerComponent, e.getX(), e.getY());
        if (posWorld == null) {
            return;
        }
        String crsViewer = viewerComponent.getMapViewer().getViewCRS();
        // Moving the center keeps the radius and height. The circle is rebuilt around the cursor,
        // with radius equal to the 2D length of the current radius line and Z taken from its end
        // point.
        if (handleIndex == 100) {
            //Moved circle handle
            OPoint3D centerPoint = CRSTransform.transformPoint(this.centerPoint, crs, crsViewer);
            measureObject.transformTo(crsViewer).getObject();
            SpatialLine radiusLine = this.radiusLine.transformCRS(crs, crsViewer);
            OPoint3D p = posWorld.copy(true);
            // The radius comes from the start and end of the first part of the radius line,
            // measured in 2D. For example, ends (0,0) and (6,8) give radius 10.
            OPoint3D start = OPoint3D.fromCoordinate(radiusLine.getPath().getPart(0).getStartCoordinate(), true);
            OPoint3D end = OPoint3D.fromCoordinate(radiusLine.getPath().getPart(0).getEndCoordinate(), true);
            double radius = start.getDistance2D(end);

            SpatialArea area = DrawUtil.createCircleAreaHorizontal(p, radius, end.getZ());
            radiusLine = DrawUtil.getRadiusLine(area);
            this.centerPoint = CRSTransform.transformPoint(p, crsViewer, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area, crsViewer, crs);
            this.radiusLine = radiusLine.transformCRS(crsViewer, crs);
        } else {
            //Moved other handle
            OPoint3D centerPoint = CRSTransform.transformPoint(this.centerPoint, crs, crsViewer);
            measureObject.transformTo(crsViewer).getObject();

            OPoint3D p1 = centerPoint;
            OPoint3D p2 = posWorld.copy(true);

            double radius = p1.getDistance2D(p2);

            SpatialArea area = DrawUtil.createCircleAreaHorizontal(p1, radius, p2.getZ());
            SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
            this.centerPoint = CRSTransform.transformPoint(p1, crsViewer, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area, crsViewer, crs);
            this.radiusLine = radiusLine.transformCRS(crsViewer, crs);
        }
        // saved is cleared because the geometry changed, and setLabels runs last since it reads
        // the new measureObject and radiusLine.
        saved = false;
        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        // Always false; a circle has no removable vertices, so removeMeasureHandle below is never
        // expected to act.
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {

    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        // Always false; double-click never ends this measurement, since it completes on its second
        // point.
        return false;
    }

    /**
     * Return true if we can add point to this measure
     *
     * @param viewerComponent   viewer
     * @param viewerMeasurement the other measurements
     * @param e                 the mouse event that add a new point
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        // Always false, so no point can be inserted into the circle outline.
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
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
    public void setNewSpatialObject(String crsSpatialObject, SpatialObject spatialObject) {
        // Adopts an existing area as this control's result; any other object type is ignored and
        // leaves state unchanged. The area is stored in INTERN_CRS. The center is the center of
        // its bounds and the radius line comes from DrawUtil.getRadiusLine. saved is left as it
        // was.
        if (spatialObject instanceof SpatialArea) {
            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.checkSpatialArea(spatialObject, crsSpatialObject, crs);
            SpatialObject spatialObjectCrs = spatialObject.transformCRS(crsSpatialObject, crs);

            // The center is derived from the transformed bounds, not from an input point, so it is
            // only exact when the area is a symmetric circle.
            centerPoint = DrawUtil.getCenterBounds(spatialObjectCrs);
            radiusLine = DrawUtil.getRadiusLine(spatialObjectCrs);

            // Labels and manager bounds are refreshed here because no draw-time build step runs
            // for an adopted object.
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String idObject) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // Returns null rather than a list of supported attribute ids; getAttributeFormula below
        // shows which ids actually yield values.
        return null;
    }

    @Override
    public Double getAttributeFormula(int idAttribute, String crs, MapViewer mapViewer) {
        // Maps an attribute id to a value for the current circle. Only LENGTH_XYZ, AREA_XYZ,
        // RADIUS_CIRCLE and the center X, Y and Z are computed here. The linear reference and
        // center Z range ids are delegated to the manager. Every other id, and any id before
        // results exist, returns null.
        if (!hasResults()) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.LENGTH_XYZ) {
            // LENGTH_XYZ is the circle's circumference: the first value from calculateLengths in
            // INTERN_CRS, the same figure as the "lengthXYZ" label.
            return MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[0];
        } else if (idAttribute == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.AREA_XYZ) {
            return MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0];
        } else if (idAttribute == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.LREF_LENGTH) {
            return manager.getLinearReferenceAttributeFormulaLength();
        } else if (idAttribute == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.RADIUS_CIRCLE) {
            // Measured in the stored crs regardless of the requested CRS, matching the "radius"
            // label.
            return DrawUtil.calculateDistance(this.crs, radiusLine);
        } else if (idAttribute == MeasureAttributeFunction.CENTER_POINT_X) {
            // Here the parameter crs shadows the field. this.crs is the CRS the center is stored
            // in, and crs is the CRS the caller wants the ordinate in.
            return DisplayCRSUtil.getPointX(this.crs, centerPoint, crs);
        } else if (idAttribute == MeasureAttributeFunction.CENTER_POINT_Y) {
            return DisplayCRSUtil.getPointY(this.crs, centerPoint, crs);
        } else if (idAttribute == MeasureAttributeFunction.CENTER_POINT_Z) {
            return DisplayCRSUtil.getPointZ(this.crs, centerPoint, crs);
        } else if (idAttribute == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (idAttribute == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (idAttribute == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (idAttribute == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (idAttribute == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return manager.getCenterZRangeAttributeFormula();
        } else if (idAttribute == MeasureAttributeFunction.CENTER_Z_MIN) {
            return manager.getCenterZMinAttributeFormula();
        } else if (idAttribute == MeasureAttributeFunction.CENTER_Z_MAX) {
            return manager.getCenterZMaxAttributeFormula();
        } else if (idAttribute == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (idAttribute == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int idAttribute) {
        // Always yields null, including for ATTACHMENTS; the results check only makes the
        // missing-result case explicit.
        if (!hasResults()) {
            return null;
        }
        if (idAttribute == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }
}
