/*
 * Builds a circle measurement from three picked points, for 3D viewers and for a 2D map. Until a
 * result exists, drawMeasurement and drawOnMap2D draw a live preview: a line from the first point
 * to the cursor, or a circle through two points and the cursor. When three measurements resolve to
 * three world positions, whichever draw method runs computes the centre and circle area, stores
 * them in MeasureManager.INTERN_CRS, focuses the views, fills the label map and asks the manager
 * to refresh. The field crs also serves as the result flag: hasResults is true only after that
 * step, and clearResults sets crs back to null. After that, drawing, the info panel,
 * spatial-object export and attribute formulas all read the stored state and convert it to the CRS
 * each caller asks for.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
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
 * A MeasureControl whose result is created inside the draw calls, not on the click itself. It
 * holds at most one circle at a time. Its handles cannot be moved, removed or inserted, so
 * changing the circle means clearing the result and picking three new points.
 */
public class MeasureCircle3PointsFreePlane extends MeasureControl {

    /**
     * Supplies unit formatting, display CRS choices, view focusing, refresh and the
     * linear-reference and centre-Z values. Nearly every method goes through it.
     */
    private MeasureManager manager;

    /**
     * Null before a circle exists and MeasureManager.INTERN_CRS after one is built. hasResults
     * tests only this field. It must be assigned before setLabels runs, because the radius
     * distance is computed in this CRS.
     */
    private String crs;

    /**
     * Circle centre stored in crs. getInfoProperties and getAttributeFormula convert it into the
     * CRS the caller asks for.
     */
    private OPoint3D center;
    /**
     * Line from the centre to the circumference, taken from the circle area and transformed into
     * crs. Its length, as measured by DrawUtil.calculateDistance, is the radius reported in both
     * the labels and the formulas.
     */
    private SpatialLine radiusLine;

    /**
     * The circle area held in the internal CRS. It is the source of the area and length figures,
     * the focus coordinate, the bounds coordinate and every exported spatial object.
     */
    private MeasureObject measureObject;

    /**
     * Formatted value strings keyed "areaXYZ", "lengthXYZ" and "radius". setLabels writes them,
     * and getInfoProperties and both draw methods read them back, so the keys must match in all
     * three places.
     */
    private HashMap<String, String> labels;

    /**
     * Toggled by setSaved and clearSaved and reset by clearResults. This class only stores and
     * reports it.
     */
    private boolean saved;

    /**
     * Stores only the manager and an empty label map. Every result field starts null, so
     * hasResults is false until three points are resolved.
     */
    public MeasureCircle3PointsFreePlane(MeasureManager manager) {
        this.manager = manager;

        labels = new HashMap<String, String>();
    }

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
        return 47;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static, so a caller can show the control's title without creating an instance. The lookup
     * passes the language key together with the English text.
     */
    public static String getTitle() {
        return Settings.getLanguage(
                "ext_panorama.measure.control.panel.title.circle.3points.free_plane",
                "Circle by 3 points on circumference");
    }

    /**
     * Returns null rather than a list, so callers must treat null as "no attribute functions
     * offered" by this control.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    @Override
    public void clearResults(int updateGraphicsMode) {
        // Nulling crs is what turns hasResults false. The other fields are cleared so no stale
        // circle is reused.
        crs = null;

        center = null;
        radiusLine = null;

        measureObject = null;

        labels.clear();

        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double zInfoMode,
            boolean firstNanMode) {
        ArrayList<InfoProperty> properties;

        // With no circle yet, the same captions are emitted with empty values, so the panel layout
        // does not jump when the result appears.
        if (!hasResults()) {
            properties = new ArrayList<InfoProperty>();

            properties.add(InfoProperty
                    .createEmpty(Settings.getLanguage(
                            "ext_panorama.measure.control.panel.label.area.xyz",
                            "Area XYZ")));
            properties
                    .add(InfoProperty
                            .createEmpty(Settings
                                    .getLanguage(
                                            "ext_panorama.measure.control.panel.label.lenxyz",
                                            "Length XYZ")));

            properties
                    .add(InfoProperty
                            .createEmpty(Settings
                                    .getLanguage(
                                            "ext_panorama.measure.control.panel.label.radius",
                                            "Radius")));

            properties
                    .add(InfoProperty
                            .createEmpty(Settings
                                    .getLanguage(
                                            "ext_panorama.measure.control.panel.label.center_x",
                                            "Center X")));
            properties
                    .add(InfoProperty
                            .createEmpty(Settings
                                    .getLanguage(
                                            "ext_panorama.measure.control.panel.label.center_y",
                                            "Center Y")));
            properties
                    .add(InfoProperty
                            .createEmpty(Settings
                                    .getLanguage(
                                            "ext_panorama.measure.control.panel.label.center_z",
                                            "Center Z")));

            // The manager adds its own rows. The true argument marks the empty variant, matching
            // the false used in the result branch below.
            manager.addLinearReferenceInfoProperty(properties, true);

            manager.addCenterZRangeInfoProperty(properties, true);

            // When firstNanMode is set, the error caption is replaced by a default property so
            // that the row count stays the same.
            if (!firstNanMode) {
                properties
                        .add(InfoProperty
                                .createEmpty(Settings
                                        .getLanguage(
                                                "ext_panorama.measure.control.panel.label.error",
                                                "Error")));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads with default properties until the list reaches MAX_LABELS_RESULT. For example,
            // with a limit of 10 and 8 rows already added, two defaults are appended; if the list
            // already has that many rows or more, the loop adds nothing.
            for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }

            return properties;
        }

        // Horizontal and vertical display CRS can differ, so the centre is transformed once into
        // each. X and Y come from the horizontal result and Z from the vertical one.
        String displayCRS = DrawUtil.getHorizontalCRS(manager);
        String displayVCRS = DrawUtil.getVerticalCRS(manager);

        OPoint3D displayCenter = CRSTransform.transformPoint(center, crs,
                displayCRS);

        OPoint3D displayZCenter = CRSTransform.transformPoint(center, crs,
                displayVCRS);

        // Area, length and radius are read from the cache filled by setLabels, not recomputed
        // here. They therefore show what was formatted when the circle was built.
        String areaValue = labels.get("areaXYZ");

        String lengthValue = labels.get("lengthXYZ");

        String radiusValue = labels.get("radius");

        // The vertical Z is passed through the manager's getZValue before it is formatted.
        double zValue = manager.getZValue(displayZCenter.getZ());

        properties = new ArrayList<InfoProperty>();

        // The area value gets the getSuffixUnit2 suffix for the display unit, while length and
        // radius below use getSuffixUnit.
        properties
                .add(new InfoProperty(
                        "areaXYZ",
                        Settings.getLanguage(
                                "ext_panorama.measure.control.panel.label.area.xyz",
                                "Area XYZ"), areaValue, UnitManager
                                .getSuffixUnit2(manager.getDisplayUnit())));

        properties
                .add(new InfoProperty(
                        "lengthXYZ",
                        Settings.getLanguage(
                                "ext_panorama.measure.control.panel.label.lenxyz",
                                "Length XYZ"), lengthValue, UnitManager
                                .getSuffixUnit(manager.getDisplayUnit())));

        properties
                .add(new InfoProperty(
                        "radius",
                        Settings.getLanguage(
                                "ext_panorama.measure.control.panel.label.radius",
                                "Radius"), radiusValue, UnitManager
                                .getSuffixUnit(manager.getDisplayUnit())));

        // X and Y take their decimal count from the display CRS, Z is formatted with 3 decimals,
        // and all three carry an empty unit suffix.
        properties
                .add(new InfoProperty(
                        "x",
                        Settings.getLanguage(
                                "ext_panorama.measure.control.panel.label.center_x",
                                "Center X"), manager.formatOrdinate(
                                displayCenter.getX(),
                                UnitManager.getDecimalsWithCRS(displayCRS)), ""));
        properties
                .add(new InfoProperty(
                        "y",
                        Settings.getLanguage(
                                "ext_panorama.measure.control.panel.label.center_y",
                                "Center Y"), manager.formatOrdinate(
                                displayCenter.getY(),
                                UnitManager.getDecimalsWithCRS(displayCRS)), ""));

        properties
                .add(new InfoProperty(
                        "z",
                        Settings.getLanguage(
                                "ext_panorama.measure.control.panel.label.center_z",
                                "Center Z"), manager.formatOrdinate(zValue, 3), ""));

        manager.addLinearReferenceInfoProperty(properties, false);

        manager.addCenterZRangeInfoProperty(properties, false);

        // zInfoMode is shown as the Error value with 3 decimals. In firstNanMode a default
        // property takes its place, exactly as in the empty branch.
        if (!firstNanMode) {
            properties
                    .add(new InfoProperty(
                            "errorXYZ",
                            Settings.getLanguage(
                                    "ext_panorama.measure.control.panel.label.error",
                                    "Error"), Numbers.doubleToString(zInfoMode, 3),
                            ""));
        } else {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }

        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }

        return properties;
    }

    @Override
    public void setLabels() {
        labels.clear();

        // Only the first element of the returned area array is used. The area is computed in the
        // internal CRS, not in any display CRS.
        double[] areas = MeasureObjectUtil.calculateAreas(measureObject,
                MeasureManager.INTERN_CRS);

        // The area string is formatted with getUnitValue2, while length and radius use
        // getUnitValue1.
        String areaSuffixUnit = manager.getUnitValue2(areas[0], 5, false);

        labels.put("areaXYZ", areaSuffixUnit);

        double[] lengths = MeasureObjectUtil.calculateLengths(measureObject,
                MeasureManager.INTERN_CRS);

        String lengthSuffixUnit = manager.getUnitValue1(lengths[0], 3, false);

        labels.put("lengthXYZ", lengthSuffixUnit);

        // Radius
        double radius = DrawUtil.calculateDistance(crs, radiusLine);

        String radiusSuffixUnit = manager.getUnitValue1(radius, 3, false);

        labels.put("radius", radiusSuffixUnit);

        // Lets the manager know the result's extent as soon as the labels are rebuilt.
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Asks the manager to focus every view on a coordinate derived from the circle. It is called
     * once, at the moment the circle is completed.
     */
    private void focusViews() {
        manager.focusAllViews(measureObject
                .getCRSCoordinateForFocusViews(manager));
    }

    @Override
    public boolean hasResults() {
        return (crs != null);
    }

    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer,
            PointMeasurement[] measurements,
            ViewerMeasurement[] viewerMeasurements, ViewProjection view,
            String displayCRS, OPoint3D currentDisplayPoint,
            Point currentScreenPoint, Rectangle mapViewRect,
            GraphicAttributes graphicAttributes, boolean isCameraType2D,
            boolean isCameraTypePropertiesInterface, boolean showLabels) {
        if (hasResults()) {
            // The stored internal-CRS object is transformed into this viewer's displayCRS on every
            // draw, so one result can appear in viewers that use different CRS.
            SpatialObject spatialArea = measureObject.transformTo(displayCRS)
                    .getObject();
            DrawGraphicsUtil.drawSpatialArea(spatialArea, view, g2d,
                    graphicAttributes.getFillAreaColor(),
                    graphicAttributes.getFillComposite(),
                    graphicAttributes.getOutlineAreaColor(),
                    graphicAttributes.getLineComposite(),
                    graphicAttributes.getOutlineAreaStroke());

            // The area label text is fetched from the labels cache with key "areaXYZ". It is drawn
            // with a 5.0 offset here, while the 2D map uses 0.0.
            if (graphicAttributes.showLabels()) {
                String areaSuffixUnit = DrawUtil.getLabel(manager, labels,
                        "areaXYZ", 2);

                DrawGraphicsUtil.drawAreaLabel(manager, spatialArea, view, g2d,
                        5.0, areaSuffixUnit,
                        graphicAttributes.getTextColorLabels(),
                        graphicAttributes.getFontLabels(),
                        graphicAttributes.getFillColorLabels(),
                        graphicAttributes.getFillCompositeLabels(),
                        graphicAttributes.getOutlineColorLabels(),
                        graphicAttributes.getOutlineCompositeLabels(),
                        graphicAttributes.getOutlineStrokeLabels());
            }
        } else {
            // Three measurements alone are not enough. If any of them gives no world position in
            // this CRS, planePoints has fewer than three entries and the code falls through to the
            // preview paths below.
            if (measurements.length == 3) {
                ArrayList<OPoint3D> planePoints = DrawUtil.getWorldPositions(
                        measurements, displayCRS);

                if (planePoints.size() == 3) {
                    OPoint3D point1 = planePoints.get(0);
                    OPoint3D point2 = planePoints.get(1);
                    OPoint3D point3 = planePoints.get(2);

                    // The centre comes from all three picked points in display coordinates, using
                    // the XYZ helper.
                    OPoint3D circleXYZCenter = DrawUtil.getCircleCenterXYZ(
                            point1, point2, point3);

                    // Setting crs here marks the result as present. It also comes before
                    // setLabels, which measures the radius in this CRS.
                    crs = MeasureManager.INTERN_CRS;

                    // The centre is stored in the internal CRS so that later readers do not depend
                    // on which viewer completed the circle.
                    center = CRSTransform.transformPoint(circleXYZCenter,
                            displayCRS, crs);

                    // The area is built from the centre and the first two points only; the third
                    // point affects the result only through the centre.
                    SpatialArea spatialArea = DrawUtil.createCircleArea(
                            circleXYZCenter, point1, point2);

                    // Converts the display-CRS area into the stored measure object in the internal
                    // CRS.
                    measureObject = MeasureObjectUtil
                            .getMeasureObjectAreaFromSpatialArea(spatialArea,
                                    displayCRS, crs);

                    // The radius line is taken from the display-CRS area and then transformed, so
                    // it ends up in the same CRS as center.
                    radiusLine = DrawUtil.getRadiusLine(
                            spatialArea).transformCRS(displayCRS, crs);

                    // focusViews and setLabels both read measureObject, so they must follow its
                    // assignment. refresh(true) comes last, so the redraw it triggers finds
                    // complete state and takes the result branch.
                    focusViews();

                    setLabels();

                    manager.refresh(true);

                    // Nothing is painted in this pass; the refresh above repaints with the
                    // finished circle.
                    return;
                }
            }

            // When the measurement is spread across two viewers, only the handle images are drawn
            // and no preview geometry is shown.
            if (!manager.isMeasureIn1Viewer()) {
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(
                        viewerMeasurements, view, g2d, mapViewRect,
                        graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());

                return;
            }

            // The world positions are resolved again for the preview, because the three-point path
            // above may have been skipped.
            ArrayList<OPoint3D> planePoints = DrawUtil.getWorldPositions(
                    measurements, displayCRS);

            // With one point, a line follows the cursor when a cursor position exists, and the
            // point's handle is always drawn.
            if (planePoints.size() == 1) {
                OPoint3D point1 = planePoints.get(0);

                if (currentDisplayPoint != null) {
                    SpatialLine spatialLine = DrawUtil
                            .createSpatialLineFromPointPair(point1,
                                    currentDisplayPoint);

                    DrawGraphicsUtil.drawSpatialLine(spatialLine, view, g2d,
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());
                }

                DrawGraphicsUtil.drawSpatialPoint(point1, view, g2d,
                        graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());

            } else if (planePoints.size() == 2) {
                // With two points and a cursor, the preview circle passes through both points and
                // the cursor, just as the finished circle will.
                OPoint3D point1 = planePoints.get(0);
                OPoint3D point2 = planePoints.get(1);

                if (currentDisplayPoint != null) {
                    OPoint3D circleCenter = DrawUtil.getCircleCenterXYZ(point1,
                            point2, currentDisplayPoint);

                    SpatialArea spatialArea = DrawUtil.createCircleArea(
                            circleCenter, point1, point2);

                    DrawGraphicsUtil.drawSpatialArea(spatialArea, view, g2d,
                            graphicAttributes.getFillAreaColor(),
                            graphicAttributes.getFillComposite(),
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());
                } else {
                    // Without a cursor position, only the segment between the two points and its
                    // end handles are drawn.
                    SpatialLine spatialLine = DrawUtil
                            .createSpatialLineFromPointPair(point1, point2);

                    DrawGraphicsUtil.drawSpatialLine(spatialLine, view, g2d,
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());

                    DrawGraphicsUtil.drawSpatialPoints(spatialLine, view, g2d,
                            graphicAttributes.getHandler(),
                            graphicAttributes.getHandlerComposite());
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
        return true;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {

    }

    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] measurements,
            ViewDefinition view, AffineTransform globalTransform,
            OPoint3D currentDisplayPoint, GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            // The stored object is transformed into the map's CRS on each draw.
            SpatialObject spatialArea = measureObject.transformTo(view.getCRS())
                    .getObject();
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea,
                    globalTransform, g2d, graphicAttributes.getFillAreaColor(),
                    graphicAttributes.getFillComposite(),
                    graphicAttributes.getOutlineAreaColor(),
                    graphicAttributes.getLineComposite(),
                    graphicAttributes.getOutlineAreaStroke());

            if (graphicAttributes.showLabels()) {
                String areaSuffixUnit = DrawUtil.getLabel(manager, labels,
                        "areaXYZ", 2);

                // The map label is drawn with a 0.0 offset and without the manager argument that
                // the 3D label call takes.
                DrawGraphicsUtil.drawAreaLabelOnMap2D(spatialArea,
                        globalTransform, g2d, 0.0, areaSuffixUnit,
                        graphicAttributes.getTextColorLabels(),
                        graphicAttributes.getFontLabels(),
                        graphicAttributes.getFillColorLabels(),
                        graphicAttributes.getFillCompositeLabels(),
                        graphicAttributes.getOutlineColorLabels(),
                        graphicAttributes.getOutlineCompositeLabels(),
                        graphicAttributes.getOutlineStrokeLabels());
            }
        } else {
            if (measurements.length == 3) {
                // The map view's CRS plays the role that displayCRS plays in the 3D draw.
                String displayCRS = view.getCRS();

                ArrayList<OPoint3D> planePoints = DrawUtil.getWorldPositions(
                        measurements, displayCRS);

                if (planePoints.size() == 3) {
                    OPoint3D point1 = planePoints.get(0);
                    OPoint3D point2 = planePoints.get(1);
                    OPoint3D point3 = planePoints.get(2);

                    // The finished circle uses the XYZ centre here too, so a circle completed on
                    // the map matches one completed in a 3D viewer.
                    OPoint3D circleXYZCenter = DrawUtil.getCircleCenterXYZ(
                            point1, point2, point3);

                    crs = MeasureManager.INTERN_CRS;

                    center = CRSTransform.transformPoint(circleXYZCenter,
                            displayCRS, crs);

                    SpatialArea spatialArea = DrawUtil.createCircleArea(
                            circleXYZCenter, point1, point2);

                    measureObject = MeasureObjectUtil
                            .getMeasureObjectAreaFromSpatialArea(spatialArea,
                                    displayCRS, crs);

                    radiusLine = DrawUtil.getRadiusLine(
                            spatialArea).transformCRS(displayCRS, crs);

                    focusViews();

                    setLabels();

                    manager.refresh(true);

                    return;
                }
            }

            ArrayList<OPoint3D> planePoints = DrawUtil.getWorldPositions(
                    measurements, view.getCRS());

            if (planePoints.size() == 1) {
                OPoint3D point1 = planePoints.get(0);

                if (currentDisplayPoint != null) {
                    SpatialLine spatialLine = DrawUtil
                            .createSpatialLineFromPointPair(point1,
                                    currentDisplayPoint);

                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine,
                            globalTransform, g2d,
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());
                }

                DrawGraphicsUtil.drawSpatialPointOnMap2D(point1,
                        globalTransform, g2d, graphicAttributes.getHandler(),
                        graphicAttributes.getHandlerComposite());

            } else if (planePoints.size() == 2) {
                OPoint3D point1 = planePoints.get(0);
                OPoint3D point2 = planePoints.get(1);

                if (currentDisplayPoint != null) {
                    // The map preview uses the XY centre helper, while the completed circle above
                    // uses the XYZ one.
                    OPoint3D circleXYCenter = DrawUtil.getCircleCenterXY(point1,
                            point2, currentDisplayPoint);

                    SpatialArea spatialArea = DrawUtil.createCircleArea(
                            circleXYCenter, point1, point2);

                    DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea,
                            globalTransform, g2d,
                            graphicAttributes.getFillAreaColor(),
                            graphicAttributes.getFillComposite(),
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());
                } else {
                    SpatialLine spatialLine = DrawUtil
                            .createSpatialLineFromPointPair(point1, point2);

                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine,
                            globalTransform, g2d,
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(),
                            graphicAttributes.getOutlineAreaStroke());

                    // The end handles are drawn by passing the whole line to
                    // drawSpatialObjectOnMap2D.
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialLine,
                            globalTransform, g2d,
                            graphicAttributes.getHandler(),
                            graphicAttributes.getHandlerComposite());
                }
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String displayCRS) {
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(
                    measureObject, displayCRS);
        }

        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int spatialTypeId, String displayCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int spatialTypeId,
            String displayCRS) {
        if (hasResults()) {
            return MeasureObjectUtil
                    .getListMeasureObjectAreasFromMeasureObjectArea(
                            measureObject, displayCRS);
        }

        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(
            List<ViewerMeasurement> viewerMeasurementList) {
        if (viewerMeasurementList.size() >= 3) {
            return true;
        }

        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer,
            ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewer,
            ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(
            List<PointMeasurement> pointMeasurementList) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer,
            ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,
            ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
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
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String displayCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String displayCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int functionId, String displayCRS,
            MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }

        // Only radius, length, area, center and manager-provided values are available for this control
        if (functionId == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (functionId == 31) {
            // The radius is recomputed from radiusLine on each call instead of being parsed from
            // the label.
            return new Double(DrawUtil.calculateDistance(crs, radiusLine));
        } else if (functionId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (functionId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.LENGTH_XYZ) {
            // Only the first element of the length array is returned, the same one the "lengthXYZ"
            // label uses.
            double[] lengths = MeasureObjectUtil.calculateLengths(
                    measureObject, MeasureManager.INTERN_CRS);

            return new Double(lengths[0]);
        } else if (functionId == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (functionId == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.AREA_XYZ) {
            // Only the first element of the area array is returned, the same one the "areaXYZ"
            // label uses.
            double[] areas = MeasureObjectUtil.calculateAreas(measureObject,
                    MeasureManager.INTERN_CRS);

            return new Double(areas[0]);
        } else if (functionId == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (functionId == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (functionId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (functionId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (functionId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (functionId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (functionId == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference values come entirely from the manager and do not depend on the
            // stored circle.
            return manager.getLinearReferenceAttributeFormulaLength();
        } else if (functionId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (functionId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (functionId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (functionId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (functionId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return new Double(DrawUtil.calculateDistance(crs, radiusLine));
        } else if (functionId == MeasureAttributeFunction.CENTER_POINT_X) {
            // Each centre ordinate is converted separately from crs into the requested displayCRS
            // by DisplayCRSUtil.
            return new Double(DisplayCRSUtil.getPointX(this.crs, center, displayCRS));
        } else if (functionId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs, center, displayCRS));
        } else if (functionId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, center, displayCRS));
        } else if (functionId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (functionId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (functionId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (functionId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (functionId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // The centre-Z range, minimum and maximum are supplied by the manager, just as in the
            // info panel rows.
            return manager.getCenterZRangeAttributeFormula();
        } else if (functionId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return manager.getCenterZMinAttributeFormula();
        } else if (functionId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return manager.getCenterZMaxAttributeFormula();
        } else if (functionId == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (functionId == MeasureAttributeFunction.ANGLE) {
            return null;
        }

        // Ids not listed above also give null.
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int functionId) {
        if (!hasResults()) {
            return null;
        }

        if (functionId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }

        return null;
    }
}
