/*
 * Measures a circle in a vertical plane from two picked points: the first is the center and the
 * second lies on the circumference. drawMeasurement previews the circle while only one point
 * exists. When a second point arrives it builds the circle with DrawUtil.createCircleAreaVertical
 * and stores the center, the area object and the radius line, all in MeasureManager.INTERN_CRS.
 * setLabels then turns that stored state into formatted area, length and radius text, which the
 * info panel and the viewer labels read back. After that, every paint, handle drag, info query and
 * attribute query works from the stored circle and converts it to whichever CRS is asked for. The
 * only sign that a finished circle exists is a non-null crs, so that field must be set before
 * anything relies on hasResults.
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
import com.torvibex.orbit.core.spath.SPart;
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
 * Holds at most one finished circle at a time. clearResults empties it, and drawMeasurement,
 * setNewSpatialObject and replaceMeasureHandle refill or rebuild it.
 */
public class MeasureCircle2PointsVertical extends MeasureControl {

    /**
     * Shared measure manager, used for unit formatting, Z values, linear-reference and center-Z
     * rows, view focusing and refreshes.
     */
    private MeasureManager manager;

    /**
     * CRS in which center, radiusLine and measureObject are stored. It is null until a circle
     * exists, and hasResults checks nothing else. It is set to MeasureManager.INTERN_CRS before
     * the geometry fields are filled.
     */
    private String crs;

    // center point
    private OPoint3D center;

    /**
     * Radius segment of the stored circle, kept in crs. Its length gives the radius label and the
     * radius attribute, and drawing converts it to the view CRS.
     */
    private SpatialLine radiusLine;
    /**
     * Stored circle area. Painting, area and length calculations, and exports through
     * getSpatialObject and getSpatialObjects all read it.
     */
    private MeasureObject measureObject;

    /**
     * Formatted results under the keys "areaXYZ", "lengthXYZ" and "radius". Only setLabels writes
     * them; getInfoProperties and drawMeasurement read them.
     */
    private HashMap<String, String> labels;

    /**
     * Saved flag. clearResults and every handle drag set it back to false, so an edited circle
     * counts as unsaved again.
     */
    private boolean saved;

    
    /**
     * The labels map is created here rather than on first use, so clearResults and setLabels can
     * call clear before any measurement exists.
     */
    public MeasureCircle2PointsVertical(MeasureManager manager) {
        this.manager = manager;
        labels = new HashMap<String, String>();
    }
    
    @Override
    public int getType() {
        return MeasureControlType.CIRCLE;
    }

    /**
     * Fixed codes returned to the measure framework; neither this nor getMode depends on the
     * stored state.
     */
    @Override
    public int getMeasureType() {
        return 6;
    }

    @Override
    public int getMode() {
        return 44;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static, so the title can be read without an instance; getDescription returns the same text.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.circle.2points.vertical", "Vertical circular area with radius");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Nulling crs makes hasResults false, so the next drawMeasurement goes back to collecting
     * points instead of painting the old circle.
     */
    @Override
    public void clearResults(int posPanel) {
        crs = null;
        center = null;
        radiusLine = null;
        measureObject = null;

        labels.clear();
        saved = false;
    }

    /**
     * Builds the result rows in a fixed order: area, length, radius, center X/Y/Z, the manager's
     * linear-reference and center-Z-range rows, then an error row or a default row, padded to
     * MAX_LABELS_RESULT. Both branches keep that order so the panel layout is the same with or
     * without a result. metric is shown as the error, with 3 decimals, only when isEmpty is false.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double metric, boolean isEmpty) {
        ArrayList<InfoProperty> properties;
        // With no circle yet, each row keeps its caption but has an empty value, and the manager
        // helpers are called with true.
        if (!hasResults()) {
            properties = new ArrayList<InfoProperty>();

            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius")));

            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z")));

            manager.addLinearReferenceInfoProperty(properties, true);
            manager.addCenterZRangeInfoProperty(properties, true);

            if (!isEmpty) {
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads with default rows up to the fixed count. If the list already holds that many
            // rows or more, the loop adds nothing. For example, 9 rows with a limit of 12 would
            // get 3 default rows appended.
            for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        }
        
        // The center is converted twice: to the horizontal CRS for the X and Y values, and to the
        // vertical CRS for Z. The Z is then passed through manager.getZValue before it is
        // formatted.
        String horizontalCRS = DrawUtil.getHorizontalCRS(manager);
        String verticalCRS = DrawUtil.getVerticalCRS(manager);
        OPoint3D tmpCenterSurface = CRSTransform.transformPoint(center, crs, horizontalCRS);
        OPoint3D tmpCenterZValue = CRSTransform.transformPoint(center, crs, verticalCRS);
        // These strings are the ones setLabels stored. If setLabels has not run since the geometry
        // was set, the map lookups return null.
        String strAreaXYZ = labels.get("areaXYZ");
        String strLengthXYZ = labels.get("lengthXYZ");
        String strRadius = labels.get("radius");
        double tmpCenterZ = manager.getZValue(tmpCenterZValue.getZ());

        properties = new ArrayList<InfoProperty>();
        // The area row takes its unit suffix from getSuffixUnit2, while the length and radius rows
        // use getSuffixUnit, all based on the manager's display unit.
        properties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), strAreaXYZ, UnitManager.getSuffixUnit2(manager.getDisplayUnit())));
        properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), strLengthXYZ, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
        properties.add(new InfoProperty("radius", Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius"), strRadius, UnitManager.getSuffixUnit(manager.getDisplayUnit())));

        // X and Y use as many decimals as UnitManager gives for the horizontal CRS; Z below is
        // always formatted with 3 decimals.
        properties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X"), manager.formatOrdinate(tmpCenterSurface.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        properties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y"), manager.formatOrdinate(tmpCenterSurface.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        properties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z"), manager.formatOrdinate(tmpCenterZ, 3), ""));

        manager.addLinearReferenceInfoProperty(properties, false);
        manager.addCenterZRangeInfoProperty(properties, false);

        if (!isEmpty) {
            properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(metric, 3), ""));
        } else {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }

        // Same padding as in the empty branch, so both branches return the same number of rows
        // when they stay under the limit.
        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;
    }

    /**
     * Requires measureObject, radiusLine and crs to be set already. It rebuilds all three label
     * strings from the stored geometry and also hands the circle's bounds coordinate to the
     * manager.
     */
    @Override
    public void setLabels() {
        labels.clear();

        // calculateAreas and calculateLengths return arrays; only element 0 of each is used here,
        // computed in INTERN_CRS.
        double[] tmpAreas = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
        String strAreaXYZ = manager.getUnitValue2(tmpAreas[0], 5, false);
        labels.put("areaXYZ", strAreaXYZ);

        double[] tmpLengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        String strLengthXYZ = manager.getUnitValue1(tmpLengths[0], 3, false);
        labels.put("lengthXYZ", strLengthXYZ);

        // The radius is the length of the stored radius line, measured in crs.
        double tmpRadius = DrawUtil.getDistance(crs, radiusLine);
        String strRadius = manager.getUnitValue1(tmpRadius, 3, false);
        labels.put("radius", strRadius);
        
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent comp, PointMeasurement[] pointMeasurementsViewer,
            ViewerMeasurement[] viewerMeasurementsWhenMeasureIn2Viewers, ViewProjection viewProjection,
            String viewCRS, OPoint3D currentCursorPosition, Point currentMousePosition, Rectangle viewerRectangle,
            GraphicAttributes graphicAttributes, boolean hasLeaveViewer, boolean zoomGlassPaneEnabled,
            boolean focus3d) {

        // Finished circle: the stored geometry is converted to the view CRS on each paint and
        // drawn, and the method returns before any preview logic runs.
        if (hasResults()) {
            // transformTo returns an object in viewCRS and its geometry is drawn; measureObject
            // itself stays in INTERN_CRS.
            SpatialObject areaHorizontal = measureObject.transformTo(viewCRS).getObject();
            DrawGraphicsUtil.drawSpatialArea(areaHorizontal,
                    viewProjection, g2d, 
                    graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), 
                    graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            // The radius segment is drawn only when the graphic attributes ask for it, in the same
            // colour and stroke as the area outline.
            if (graphicAttributes.showCircleRadius()) {
                SpatialObject radiusVertical = radiusLine.transformCRS(crs, viewCRS);
                DrawGraphicsUtil.drawSpatialLine(radiusVertical,
                        viewProjection, g2d, 
                        graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            }
            OPoint3D centerVertical = CRSTransform.transformPoint(center, crs, viewCRS);
            DrawGraphicsUtil.drawSpatialCoordinate(centerVertical.getCoordinate(),
                    viewProjection, g2d, 
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            // Draws the formatted area text on the circle, using the "areaXYZ" entry from labels.
            if (graphicAttributes.showLabels()) {
                DrawGraphicsUtil.drawAreaLabel(manager,
                        areaHorizontal,viewProjection, g2d,
                        5, DrawUtil.getLabel(manager, labels, "areaXYZ", 2),
                        graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
                        graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
                        graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(),
                        graphicAttributes.getOutlineStrokeLabels());
            }
            return;
        }

        // Completion step: with exactly two clicked points that both resolve to world positions,
        // the first becomes the center and the second a point on the circumference. If fewer than
        // two points resolve, control falls through to the preview code below.
        if (pointMeasurementsViewer.length == 2) {
            ArrayList<OPoint3D> tmpWorldPoints = DrawUtil.getWorldPositions(pointMeasurementsViewer, viewCRS);
            if (tmpWorldPoints.size() == 2) {
                OPoint3D tmpFirstWorldPoint = tmpWorldPoints.get(0);
                OPoint3D tmpSecondWorldPoint = tmpWorldPoints.get(1);

                // crs must be set first, because the transforms that follow convert from viewCRS
                // into it. Setting it also makes hasResults true, so later paints take the
                // finished-circle branch.
                crs = MeasureManager.INTERN_CRS;

                center = CRSTransform.transformPoint(tmpFirstWorldPoint, viewCRS, crs);

                // The circle is built in viewCRS from the two world points and only then converted
                // into crs, together with its radius line.
                SpatialArea tmpArea = DrawUtil.createCircleAreaVertical(tmpFirstWorldPoint, tmpSecondWorldPoint);
                
                measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(tmpArea, viewCRS, crs);

                radiusLine = DrawUtil.getRadiusLine(tmpArea).transformCRS(viewCRS, crs);
                
                // Focuses every view on the new circle, fills the labels, then asks the manager to
                // refresh. This call draws nothing itself; the finished circle appears on a later
                // paint.
                manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));

                setLabels();
                manager.refresh(true);
                return;
            }            
        }
        
        // When measuring across two viewers, only the handle images of the viewer measurements are
        // drawn and no circle preview is shown.
        if (!manager.isMeasureIn1Viewer()) {
            // We are in measurement in 2 viewers.
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurementsWhenMeasureIn2Viewers,
                    viewProjection, g2d, viewerRectangle,
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }
        
        // Preview with one point: a circle from that point to the cursor, plus the handle at the
        // point. Without a cursor position only the handle is drawn. With zero resolved points
        // nothing is drawn.
        ArrayList<OPoint3D> tmpWorldPoints = DrawUtil.getWorldPositions(pointMeasurementsViewer, viewCRS);
        if (tmpWorldPoints.size() == 1) {
            OPoint3D tmpFirstWorldPoint = tmpWorldPoints.get(0);
            if (currentCursorPosition != null) {
                SpatialArea tmpArea = DrawUtil.createCircleAreaVertical(tmpFirstWorldPoint, currentCursorPosition);
                DrawGraphicsUtil.drawSpatialArea(tmpArea,
                        viewProjection, g2d,
                        graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
                        graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                if (graphicAttributes.showCircleRadius()) {
                    SpatialLine tmpLine = DrawUtil.getRadiusLine(tmpArea);
                    DrawGraphicsUtil.drawSpatialLine(tmpLine,
                            viewProjection, g2d,
                            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());                    
                }
                DrawGraphicsUtil.drawSpatialPoint(tmpFirstWorldPoint,
                        viewProjection, g2d, 
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else {
                DrawGraphicsUtil.drawSpatialPoint(tmpFirstWorldPoint, viewProjection, g2d,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    /**
     * Returns null when no circle exists; otherwise returns INTERN_CRS.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Returns false; the circle is completed by drawMeasurement once two points exist.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2Actions) {
    }

    /**
     * 2D map counterpart of drawMeasurement, using viewDef's CRS and an affine transform. Unlike
     * drawMeasurement it never completes a measurement: with two points and no result it draws
     * nothing.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurementsMap2D, ViewDefinition viewDef,
            AffineTransform affineTransform, OPoint3D currentMap2DCursorPosition, GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            // The stored circle, radius and center are converted to the map's CRS on each call,
            // just as drawMeasurement converts them to the viewer CRS.
            SpatialObject areaHorizontal = measureObject.transformTo(viewDef.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(areaHorizontal,
                    affineTransform, g2,
                    graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            if (graphicAttributes.showCircleRadius()) {
                SpatialObject radiusVertical = radiusLine.transformCRS(crs, viewDef.getCRS());
                DrawGraphicsUtil.drawSpatialLineOnMap2D(radiusVertical, affineTransform, g2,
                graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());                
            }
            OPoint3D centerHorizontal = CRSTransform.transformPoint(center, crs, viewDef.getCRS());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(centerHorizontal.getCoordinate(), affineTransform, g2,
                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            return;
        }
        
        // Preview circle based on center and a point on the circumference.
        ArrayList<OPoint3D> tmpWorldPoints = DrawUtil.getWorldPositions(pointMeasurementsMap2D, viewDef.getCRS());
        // One-point preview: the circle runs to the map cursor when there is one, otherwise only
        // the first point's handle is drawn.
        if (tmpWorldPoints.size() == 1) {
            OPoint3D tmpFirstWorldPoint = tmpWorldPoints.get(0);
            if (currentMap2DCursorPosition != null) {
                SpatialArea tmpArea = DrawUtil.createCircleAreaVertical(tmpFirstWorldPoint, currentMap2DCursorPosition); 
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(tmpArea,
                        affineTransform, g2,
                        graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(),
                        graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                if (graphicAttributes.showCircleRadius()) {
                    SpatialLine tmpLine = DrawUtil.getRadiusLine(tmpArea);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(tmpLine, affineTransform, g2,
                            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                }
                DrawGraphicsUtil.drawSpatialPointOnMap2D(tmpFirstWorldPoint,
                        affineTransform, g2, 
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else {
                DrawGraphicsUtil.drawSpatialPointOnMap2D(tmpFirstWorldPoint, affineTransform, g2,
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }
    
    /**
     * Returns the stored area converted to the requested CRS, or null when there is no circle.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, crs);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int idObject, String crs) {
        return null;
    }

    /**
     * Same as getSpatialObject but returns a list; idObject is not consulted, and null comes back
     * when there is no circle.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int idObject, String crs) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, crs);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Two-viewer measuring can go ahead only once at least two viewer measurements exist.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurementsWhenMeasureIn2Viewers) {
        if (viewerMeasurementsWhenMeasureIn2Viewers.size() < 2) {
            return false;
        }
        return true;
    }

    /**
     * Handle index found by canReplaceMeasureHandle and read by replaceMeasureHandle, so the two
     * calls must run in that order for the same drag. It is -1 when nothing was hit.
     */
    private int idxHandle;

    /**
     * Hit-tests the center first and the circle outline second, both in the viewer's CRS, so the
     * center wins when the pointer is near both. It resets idxHandle to -1 before testing, so an
     * old hit never carries over.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent comp, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        this.idxHandle = -1;

        if (!hasResults()) {
            return false;
        }
        // Pick distance passed to the center hit-test; the outline test below takes no distance
        // argument.
        int distMaxPix = 100;

        MapViewer map2d = comp.getMapViewer();
        String viewCRS = map2d.getViewCRS();

        OPoint3D tmpCenter = CRSTransform.transformPoint(center, crs, viewCRS);
        this.idxHandle = DrawUtil.hasMeasureHandlePoint(tmpCenter, comp, e, distMaxPix);
        if (idxHandle != -1) {
            return true;
        }

        SpatialObject tmpObject = measureObject.transformTo(viewCRS).getObject();
        this.idxHandle = DrawUtil.hasMeasureHandleWhenCircle(tmpObject, comp, e);
        if (idxHandle != -1) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the circle from the cursor's world position, using the handle index stored by
     * canReplaceMeasureHandle. If the cursor has no world position, the method returns and the
     * circle is left as it was.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent comp, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        if (!hasResults()) {
            return;
        }
        OPoint3D currentWorldPosition = DrawUtil.getCurrentCursorPosition(comp, e.getX(), e.getY());
        if (currentWorldPosition == null) {
            return;
        }

        MapViewer map2d = comp.getMapViewer();
        String viewCRS = map2d.getViewCRS();

        // An index of 100 takes the translation branch; any other index found by
        // canReplaceMeasureHandle resizes the circle around the fixed center.
        if (idxHandle == 100) {
            // Moving the center handle shifts the whole circle.
            OPoint3D tmpCenter = CRSTransform.transformPoint(center, crs, viewCRS);
            SpatialArea tmpCircle = (SpatialArea) measureObject.transformTo(viewCRS).getObject();
            radiusLine.transformCRS(crs, viewCRS);
            
            // A vertex is read from the first part of the circle's outline in viewCRS, so that
            // path must have a coordinate at that index.
            SPart tmpPart = tmpCircle.getPath().getFirstPart();
            OPoint3D tmpPoint = OPoint3D.fromCoordinate(tmpPart.getCoordinate(15), true);

            // The vertex is moved by the same offset as the center, so the center-to-vertex
            // distance and therefore the size stay the same. For example, center (10,0,5), cursor
            // (12,0,5) and vertex (13,0,5) give an offset of (2,0,0) and a new vertex at (15,0,5);
            // the radius is 3 both times.
            OPoint3D diff = currentWorldPosition.subtract(tmpCenter);
            OPoint3D clone = currentWorldPosition.copy(true);

            SpatialArea tmpArea = DrawUtil.createCircleAreaVertical(clone, tmpPoint.add(diff));
            // calculate new radius.
            SpatialLine tmpCreatedRadius = DrawUtil.getRadiusLine(tmpArea);

            // The new center, area and radius are converted back from viewCRS to crs, so the
            // stored fields stay in one CRS.
            center = CRSTransform.transformPoint(clone, viewCRS, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(tmpArea, viewCRS, crs);

            radiusLine = tmpCreatedRadius.transformCRS(viewCRS, crs);
        } else {
            // Resize: the center stays where it is and the cursor becomes the new circumference
            // point, so the new radius is the distance from the center to the cursor.
            OPoint3D tmpCenter = CRSTransform.transformPoint(center, crs, viewCRS);

            SpatialArea tmpArea = DrawUtil.createCircleAreaVertical(tmpCenter, currentWorldPosition.copy(true));
            // calculate new radius.
            SpatialLine tmpCreatedRadius = DrawUtil.getRadiusLine(tmpArea);

            center = CRSTransform.transformPoint(tmpCenter, viewCRS, crs);
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(tmpArea, viewCRS, crs);

            radiusLine = tmpCreatedRadius.transformCRS(viewCRS, crs);
        }

        // Any edit marks the circle unsaved and recomputes the labels. No refresh is requested
        // here.
        saved = false;
        setLabels();
    }

    /**
     * Circle handles can never be removed, and no points are inserted on line segments; the
     * following overrides all return false or do nothing.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent comp, MouseEvent e) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent comp, MouseEvent e) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurementsWithLeaveViewerMeasurement) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent comp, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer map2d, ViewerMeasurement[] viewerMeasurement, MouseEvent e) {
        return false;
    }

    /**
     * The saved flag is set and cleared only through these methods, clearResults and
     * replaceMeasureHandle.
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
        return saved;
    }

    /**
     * Loads an existing area as the current circle. Inputs that are not a SpatialArea leave every
     * field untouched, including crs, so hasResults is unchanged.
     */
    @Override
    public void setNewSpatialObject(String sourceCRS, SpatialObject spatialObject) {
        if (spatialObject instanceof SpatialArea) {
            this.crs = MeasureManager.INTERN_CRS;
            // The area goes through checkSpatialArea, while the center and radius come from a
            // separate copy transformed into crs. The center is the center of that copy's bounds.
            this.measureObject = MeasureObjectUtil.checkSpatialArea(spatialObject, sourceCRS, crs);

            SpatialObject tmpObject = spatialObject.transformCRS(sourceCRS, crs);

            center = DrawUtil.getCenterBounds(tmpObject);
            radiusLine = DrawUtil.getRadiusLine(tmpObject);

            // Labels are recomputed only after all the fields are set, because setLabels reads
            // measureObject, crs and radiusLine.
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    /**
     * The following overrides supply no display box, handles or pixel points and take no action on
     * option changes or point-cloud selection.
     */
    @Override
    public SpatialBox getDisplayBox(String crsView) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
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
     * Static, and returns null.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

    /**
     * Returns null when there is no circle. Otherwise only some codes give a value: radius, XYZ
     * length, XYZ area, the center's X, Y and Z in viewCRS, and the manager's linear-reference and
     * center-Z values. Every other code, including ones not listed, returns null. map2d is not
     * read.
     */
    @Override
    public Double getAttributeFormula(int attFonc, String viewCRS, MapViewer map2d) {
        if (!hasResults()) {
            return null;
        }
        Double resFonc = null;

        if (attFonc == MeasureAttributeFunction.POINT1_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT1_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT1_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT2_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT2_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT2_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            resFonc = null;
        } else if (attFonc == 31) {
            resFonc = new Double(DrawUtil.calculateDistance(crs, radiusLine));
        } else if (attFonc == MeasureAttributeFunction.DISTANCE_XY) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.DISTANCE_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.DISTANCE_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.DISTANCE_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.LENGTH_XYZ) {
            // Length and area come from element 0 of the arrays that MeasureObjectUtil computes in
            // INTERN_CRS, the same values setLabels formats.
            resFonc = new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[0]);
        } else if (attFonc == MeasureAttributeFunction.LENGTH_XY) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.LENGTH_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.AREA_XYZ) {
            resFonc = new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0]);
        } else if (attFonc == MeasureAttributeFunction.AREA_XY) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.SLOPE) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.SLANT) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.CLEARANCE) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.SPAN) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.LREF_LENGTH) {
            // The linear-reference and center-Z values are taken as-is from the manager and may
            // themselves be null.
            resFonc = manager.getLinearReferenceAttributeFormulaLength();
        } else if (attFonc == MeasureAttributeFunction.WIDTH_RAIL) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.LENGTH_XYZ_2) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.LENGTH_XY_2) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.LENGTH_Z_2) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.RADIUS_CIRCLE) {
            // The radius is measured on the stored radius line in crs.
            resFonc = new Double(DrawUtil.calculateDistance(crs, radiusLine));
        } else if (attFonc == MeasureAttributeFunction.CENTER_POINT_X) {
            // Each center axis is converted from crs to the caller's viewCRS by DisplayCRSUtil.
            resFonc = new Double(DisplayCRSUtil.getPointX(crs, center, viewCRS));
        } else if (attFonc == MeasureAttributeFunction.CENTER_POINT_Y) {
            resFonc = new Double(DisplayCRSUtil.getPointY(crs, center, viewCRS));
        } else if (attFonc == MeasureAttributeFunction.CENTER_POINT_Z) {
            resFonc = new Double(DisplayCRSUtil.getPointZ(crs, center, viewCRS));
        } else if (attFonc == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            resFonc = manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attFonc == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            resFonc = manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attFonc == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            resFonc = manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attFonc == MeasureAttributeFunction.LREF_TIMESTAMP) {
            resFonc = manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (attFonc == MeasureAttributeFunction.CENTER_Z_RANGE) {
            resFonc = manager.getCenterZRangeAttributeFormula();
        } else if (attFonc == MeasureAttributeFunction.CENTER_Z_MIN) {
            resFonc = manager.getCenterZMinAttributeFormula();
        } else if (attFonc == MeasureAttributeFunction.CENTER_Z_MAX) {
            resFonc = manager.getCenterZMaxAttributeFormula();
        } else if (attFonc == MeasureAttributeFunction.POINT3_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT4_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT5_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT6_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT7_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT8_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT9_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT10_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT11_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT12_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT13_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT14_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT15_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT16_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT17_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT18_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT19_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT20_X) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT3_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT4_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT5_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT6_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT7_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT8_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT9_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT10_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT11_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT12_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT13_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT14_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT15_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT16_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT17_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT18_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT19_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT20_Y) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT3_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT4_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT5_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT6_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT7_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT8_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT9_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT10_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT11_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT12_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT13_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT14_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT15_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT16_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT17_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT18_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT19_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.POINT20_Z) {
            resFonc = null;
        } else if (attFonc == MeasureAttributeFunction.ANGLE) {
            resFonc = null;
        }
        return resFonc;
    }

    /**
     * Returns null for every input: when there is no circle, and also when there is one, since the
     * ATTACHMENTS branch sets null too.
     */
    @Override
    public Integer getAttributeFormulaInt(int attFonc) {
        if (!hasResults()) {
            return null;
        }
        Integer resFoncInt = null;
        if (attFonc == MeasureAttributeFunction.ATTACHMENTS) {
            resFoncInt = null;
        }
        return resFoncInt;
    }

}
