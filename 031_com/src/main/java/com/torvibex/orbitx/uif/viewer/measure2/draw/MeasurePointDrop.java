/*
 * Measures a point drop: one measured 3D point is joined by a vertical line to the viewer's
 * reference ground height, and the length of that line is reported as the height. drawMeasurement
 * creates the result. On a redraw with exactly one viewer point, it builds the ground point under
 * that point, stores the line in the internal CRS, fills the height label through setLabels and
 * refreshes. After that, each paint only draws the stored line, its handle and its label. The crs
 * field doubles as the has-results flag, so crs and measureObject are set and cleared together.
 * Dragging runs canReplaceMeasureHandle and then replaceMeasureHandle, which share handleIndex;
 * getInfoProperties and getAttributeFormula read the stored line and give empty rows or null while
 * nothing is measured.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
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
 * Holds at most one result at a time. A new point only becomes a result while none is stored,
 * because drawMeasurement checks hasResults before anything else.
 */
public class MeasurePointDrop extends MeasureControl {
    /**
     * Shared manager used for CRS choice, formatting, view focus, bounds and refresh; it is set
     * once in the constructor.
     */
    private MeasureManager measureManager;

    /**
     * Also serves as the results flag: hasResults is true exactly when this is non-null, and it is
     * only assigned together with measureObject.
     */
    private String crs; // CRS of the measure object coordinates
    /**
     * Line built from the measured point and the ground point under it, stored in crs; it is set
     * and cleared together with crs.
     */
    private MeasureObject measureObject; // MeasureObjectLine
    // HashMap with the labels
    private HashMap<String, String> labels;
    // True when the measurement has been saved
    private boolean saved;
    /**
     * Written by canReplaceMeasureHandle and read by replaceMeasureHandle, so the first must run
     * before the second for the drag to move the intended vertex.
     */
    private int handleIndex; // Index of the handle under the mouse, -1 if none

    /**
     * Starts with no result: crs and measureObject stay null until drawMeasurement sees one point.
     * The label map is created here so that clear and put never meet null.
     */
    public MeasurePointDrop(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.labels = new HashMap<String, String>();
    }


    @Override
    public int getType() {
        return MeasureControlType.POINT;
    }


    @Override
    public int getMeasureType() {
        return 1;
    }


    @Override
    public int getMode() {
        return 3;
    }


    @Override
    public String getDescription() {
        return getTitle();
    }


    /**
     * Static so the title can be read without an instance; getDescription returns the same
     * localized text.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.point.drop", "Point drop");
    }


    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }


    /**
     * The index argument is ignored because only one result is kept. Nulling crs makes hasResults
     * false, and saved is reset so a new measurement starts unsaved.
     */
    @Override
    public void clearResults(int index) {
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }


    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXY, boolean resetErrorXY) {
        // Both branches add rows in the same order (X, Y, Z, Height, linear reference, center Z
        // range, error slot, then padding), so each panel row keeps its meaning whether or not a
        // result exists.
        if (hasResults()) {
            String crsHorizontal = DrawUtil.getHorizontalCRS(measureManager);
            String crsOrdinate = DrawUtil.getVerticalCRS(measureManager);

            String label_height = labels.get("height");

            // The point chosen by false is the same one getAttributeFormula reports as POINT1. It
            // is transformed twice because X and Y are shown in the horizontal CRS while Z comes
            // from the vertical CRS.
            OPoint3D point = MeasureObjectUtil.getPosition(measureObject, false);
            OPoint3D p1 = CRSTransform.transformPoint(point, crs, crsHorizontal);
            OPoint3D p2 = CRSTransform.transformPoint(point, crs, crsOrdinate);
            // Z goes through the manager's getZValue before display and is always formatted with 3
            // decimals, while X and Y take their decimal count from the horizontal CRS.
            double z = measureManager.getZValue(p2.getZ());

            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"),
                    measureManager.formatOrdinate(p1.getX(), UnitManager.getDecimalsWithCRS(crsHorizontal)), ""));
            list.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"),
                    measureManager.formatOrdinate(p1.getY(), UnitManager.getDecimalsWithCRS(crsHorizontal)), ""));
            list.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"),
                    measureManager.formatOrdinate(z, 3), ""));
            // Height is not recomputed here; the row reuses the text that setLabels stored, so
            // setLabels must run after every change of measureObject.
            list.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
                    label_height,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            // The empty branch makes these same two manager calls with true instead of false.
            measureManager.addLinearReferenceInfoProperty(list, false);
            measureManager.addCenterZRangeInfoProperty(list, false);
            // When resetErrorXY is set, the error slot gets a default placeholder row; otherwise
            // errorXY is shown with 3 decimals.
            if (!resetErrorXY) {
                list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(errorXY, 3), ""));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default rows up to MAX_LABELS_RESULT; for example, 8 rows and a limit of
            // 10 get two placeholders. A list already at or above the limit is returned unchanged.
            for(int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
               list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        } else {
            // No result yet: the rows carry only their localized captions and no values.
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));
            measureManager.addLinearReferenceInfoProperty(list, true);
            measureManager.addCenterZRangeInfoProperty(list, true);
            if (!resetErrorXY) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            for(int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }
    }


    // Calculate the height and set the labels (HashMap)
    @Override
    public void setLabels() {
        // Requires measureObject to be set, because it is dereferenced directly. The map is
        // cleared first so that only the current height entry remains.
        labels.clear();
        // Height is the 3D length of the stored line. Both ends share X and Y where
        // drawMeasurement builds them, so there the length is the vertical gap; for example, a
        // point at Z 15.2 over ground 12.0 gives 3.2.
        double height = MeasureObjectUtil.getDistanceXYZ(measureObject);
        // Formatted by the manager with 3 decimals. getInfoProperties and the drawn label both
        // read this stored text rather than the raw double.
        String label_height = measureManager.getUnitValue1(height, 3, false);
        labels.put("height", label_height);
        // Hands the manager the coordinate chosen by false, which is the same end that
        // drawMeasurement focuses all views on.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateStartOrEnd(false));
    }


    @Override
    public boolean hasResults() {
        // crs is the only flag checked; drawMeasurement sets it together with measureObject, and
        // clearResults clears both together.
        if (crs != null) return true;
        return false;
    }


    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent map, PointMeasurement[] viewer1Points,
                                ViewerMeasurement[] viewer2Points, ViewProjection vp, String crsView,
                                OPoint3D mouse, Point location, Rectangle clip,
                                GraphicAttributes ga, boolean mouseMeasureSnap,
                                boolean mouseSnapPointCloudActive, boolean errorMeasureClick) {
        // Once a result exists, each paint redraws it from measureObject in the current view CRS,
        // regardless of the viewer points passed in.
        if (hasResults()) { // Draw on MapViewer
            SpatialObject geom = measureObject.transformTo(crsView).getObject();
            DrawGraphicsUtil.drawSpatialLine(geom, vp, g2d, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
            // The handle is placed on the end chosen by false, the same end that the info rows and
            // POINT1 report.
            OPoint3D point = DrawUtil.getPosition(geom, false);
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(point, vp, g2d, clip, ga.getHandler(), ga.getHandlerComposite());
            if (ga.showLabels()) {
                DrawGraphicsUtil.drawLineLabel(measureManager, geom, vp, g2d, DrawUtil.getLabel(measureManager, labels, "height", 1),
                        ga.getTextColorLabels(), ga.getFontLabels(), ga.getFillColorLabels(), ga.getFillCompositeLabels(),
                        ga.getOutlineColorLabels(), ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
            }
        } else {
            // Exactly one picked point turns into a result inside this paint call. Drawing the new
            // line is left to the refresh that follows.
            if (viewer1Points.length == 1) {
                ArrayList<OPoint3D> list = DrawUtil.getWorldPositions(viewer1Points, crsView);
                // If the point does not resolve to exactly one world position, nothing is stored
                // and control falls through to the two-viewer handle drawing below.
                if (list.size() == 1) {
                    OPoint3D p1 = list.get(0);
                    // Without a ground height nothing is stored, so the message is printed and the
                    // same attempt repeats on every later redraw while the point remains.
                    Double ground = map.getMapViewer().getGroundHeight();
                    if (ground == null) {
                        Message.print("MeasurePointDrop", "No reference ground height");
                        return;
                    }
                    // Keeps the picked X and Y and replaces Z with the ground height, so the line
                    // is vertical in crsView; for example, (100, 200, 15.2) with ground 12.0 gives
                    // (100, 200, 12.0).
                    OPoint3D p2 = new OPoint3D(p1.getX(), p1.getY(), ground, true);
                    // Assigning crs marks results as present. measureObject is kept in the
                    // internal CRS, and each view transforms it into its own CRS when drawing.
                    crs = MeasureManager.INTERN_CRS;
                    measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(p1, p2, crsView, crs);
                    // Views are focused and the labels are filled before refresh(true), so the
                    // repaint that follows takes the first branch and draws the stored line with
                    // its label.
                    measureManager.focusAllViews(measureObject.getCRSCoordinateStartOrEnd(false));
                    setLabels();
                    measureManager.refresh(true);
                    // Returning skips the handle drawing below, which serves only the unfinished
                    // two-viewer case.
                    return;
                }
            } else {
                // With no point picked yet in single-viewer mode, a preview line follows the
                // mouse, running between the ground height under the cursor and the cursor itself.
                if (mouse != null && measureManager.isMeasureIn1Viewer()) {
                    Double ground = map.getMapViewer().getGroundHeight();
                    if (ground == null) {
                        Message.print("MeasurePointDrop", "No reference ground height");
                        return;
                    }
                    // Uses the mouse X and Y with Z taken from the ground, so the preview has the
                    // same vertical shape as the final line.
                    OPoint3D p1 = new OPoint3D(mouse.getX(), mouse.getY(), ground, true);
                    SpatialLine line = DrawUtil.createSpatialLineFromPointPair(p1, mouse);
                    DrawGraphicsUtil.drawSpatialLine(line, vp, g2d, ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke());
                }
            }
            // In two-viewer mode the picked points are shown as handles until one of them resolves
            // into a result.
            if (!measureManager.isMeasureIn1Viewer()) {
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewer2Points, vp, g2d, clip, ga.getHandler(), ga.getHandlerComposite());
            }
        }
    }


    @Override
    public String getCRS() {
        return crs;
    }


    @Override
    public boolean canStopMeasurement() {
        // Stopping is never offered; the result is created as soon as a single point resolves in
        // drawMeasurement.
        return false;
    }


    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }


    @Override
    public void getMeasureMap2Actions(Measure2DActions mActions) {
    }


    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] viewer1Points, ViewDefinition vd,
                            AffineTransform transform, OPoint3D mouse, GraphicAttributes ga) {
         if (hasResults()) {
             // With a result, only the end chosen by false is drawn on the 2D map, as a handle,
             // after transforming into the map's view CRS.
             SpatialObject geom = measureObject.transformTo(vd.getCRS()).getObject();;
             Coordinate coord = DrawUtil.getCoordinate(geom, false);
             DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coord, transform, g2d, ga.getHandler(), ga.getHandlerComposite());
         } else {
             // Before a result exists, the picked points are drawn together with the mouse
             // position.
             ArrayList<OPoint3D> list = DrawUtil.getWorldPositions(viewer1Points, vd.getCRS());
             DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(list, transform, g2d,  ga.getLineColor(),
                     ga.getLineComposite(), ga.getLineStroke(), ga.getHandler(), ga.getHandlerComposite(), mouse, false);
         }
    }


    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null rather than an array; the stored line is exposed through getSpatialObject
        // and getSpatialObjects instead.
        return null;
    }


    @Override
    public MeasureObject getSpatialObject(String crsDisplay) {
        if (hasResults()) {
            // Derives a point object in crsDisplay from the stored line, using the end chosen by
            // false; returns null before a result.
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectLine(measureObject, crsDisplay, false);
        }
        return null;
    }


    @Override
    public MeasureObject getSpatialObject2(int typePoint, String crsDisplay) {
        return null;
    }


    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int typePoint, String crsDisplay) {
        if (hasResults()) {
             // Returns the stored line split into point objects in crsDisplay; returns null, not
             // an empty list, before a result.
             return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectLine(measureObject, crsDisplay, false);
         }
        return null;
    }


    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }


    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> list) {
        // Accepts any non-empty list of second-viewer measurements; an empty list gives false.
        if (list.size() > 0) return true;
        return false;
    }


    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent map, ViewerMeasurement[] listSpatialObjects, MouseEvent m) {
        // Reset before the checks, so that an index from an earlier drag is not reused when
        // nothing is hit.
        handleIndex = -1;
        if (!hasResults()) return false;
        String crsView = map.getMapViewer().getViewCRS();
        // Hit-testing runs against the line in the viewer's own CRS, in which the mouse event is
        // located.
        SpatialObject geom = measureObject.transformTo(crsView).getObject();
        handleIndex = DrawUtil.hasMeasureHandle(geom, map, m);
        // Only the handle with index 1 can be dragged. Index 0 and a miss (-1) both return false,
        // so the vertex at index 0 stays fixed.
        if ((handleIndex != -1) && (handleIndex == 1)) {
            return true;
        } else return false;
    }


    @Override
    public void replaceMeasureHandle(ViewerComponent map, ViewerMeasurement[] listSpatialObjects, MouseEvent m) {
        if (!hasResults()) return;
        String crsView = map.getMapViewer().getViewCRS();
        // Converted into the viewer's CRS because the mouse point is applied there.
        SpatialLine srsLine = (SpatialLine)measureObject.transformTo(crsView).getObject();
        // Moves the vertex at handleIndex vertically toward the mouse point; the next step reads
        // the edited geometry back from srsLine.
        DrawUtil.replaceMeasureHandleVertical(handleIndex, srsLine, crsView, map, m.getPoint());
        // Converts the edited line from crsView back to crs and replaces the stored result; crs
        // itself stays unchanged, so hasResults remains true.
        measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(srsLine, crsView, crs);
        // The geometry has changed, so the measurement counts as unsaved and the height label is
        // recomputed.
        saved = false;
        setLabels();
    }


    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent map, MouseEvent m) {
        return false;
    }


    @Override
    public void removeMeasureHandle(ViewerComponent map, MouseEvent m) {
    }


    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> list) {
        return false;
    }


    @Override
    public boolean aboveLineSegment(ViewerComponent map, ViewerMeasurement[] aboveSpatialObject, MouseEvent m) {
        return false;
    }


    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer map, ViewerMeasurement[] aboveSpatialObject, MouseEvent m) {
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
    public void setNewSpatialObject(String viewCRS, SpatialObject spatialObject) {

    }


    @Override
    public void changedMeasureOptions() {
    }


    @Override
    public SpatialBox getDisplayBox(String crsDisplay) {
        return null;
    }


    @Override
    public void setDisplayBox(SpatialBox box) {
    }


    @Override
    public void createPointCloudSelection() {
    }


    @Override
    public DisplayHotspotList getDisplayHandles(String crsDisplay) { return null; }


    @Override
    public ArrayList<OPoint3D> getPixelPoints() { return null; }


    // Doubles: value of the given attribute code, null when not provided by this control
    @Override
    public Double getAttributeFormula(int attributeType, String crsForResult, MapViewer map) {
        // Every attribute is null until a result exists, so callers must treat null as not
        // available.
        if (!hasResults()) {
            return null;
        }
        // POINT1 uses the end chosen by false and POINT2 the end chosen by true; each is converted
        // from crs into crsForResult.
        if (attributeType == MeasureAttributeFunction.POINT1_X) {
             return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), crsForResult));
        }
        if (attributeType == MeasureAttributeFunction.POINT1_Y) {
             return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), crsForResult));
        }
        if (attributeType == MeasureAttributeFunction.POINT1_Z) {
             return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), crsForResult));
        }
        if (attributeType == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
             // Ground height is derived by DrawUtil from this point's Z in crsForResult, together
             // with the given map.
             double z = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), crsForResult);
             return DrawUtil.getGroundHeight(map, z);
        }
        if (attributeType == MeasureAttributeFunction.POINT2_X) {
             return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), crsForResult));
        }
        if (attributeType == MeasureAttributeFunction.POINT2_Y) {
             return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), crsForResult));
        }
        if (attributeType == MeasureAttributeFunction.POINT2_Z) {
             return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), crsForResult));
        }
        if (attributeType == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
             double z = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), crsForResult);
             return DrawUtil.getGroundHeight(map, z);
         }
        // Raw 3D length of the stored line, not the formatted label text held in labels.
        if (attributeType == MeasureAttributeFunction.DISTANCE_XYZ) {
             return MeasureObjectUtil.getDistanceXYZ(measureObject);
        }
        if (attributeType == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        }
        // Vertical component of the stored line, as computed by MeasureObjectUtil.
        if (attributeType == MeasureAttributeFunction.DISTANCE_Z) {
            return MeasureObjectUtil.getDistanceZ(measureObject);
        }
         if (attributeType == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.LENGTH_XY) {
             return null;
        }
         if (attributeType == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.AREA_XY) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.SLOPE) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.SLANT) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
             return null;
        }
         if (attributeType == MeasureAttributeFunction.CLEARANCE) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.SPAN) {
            return null;
        }
        // Linear reference values come from the manager, not from this control's line.
        if (attributeType == MeasureAttributeFunction.LREF_LENGTH) {
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }
         if (attributeType == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.LENGTH_XYZ_2) {
             return null;
        }
         if (attributeType == MeasureAttributeFunction.LENGTH_XY_2) {
             return null;
        }
          if (attributeType == MeasureAttributeFunction.LENGTH_Z_2) {
             return null;
        }
          if (attributeType == MeasureAttributeFunction.RADIUS_CIRCLE) {
             return null;
        }
          if (attributeType == MeasureAttributeFunction.CENTER_POINT_X) {
             return null;
        }
          if (attributeType == MeasureAttributeFunction.CENTER_POINT_Y) {
             return null;
        }
          if (attributeType == MeasureAttributeFunction.CENTER_POINT_Z) {
             return null;
        }
        if (attributeType == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
             return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        if (attributeType == MeasureAttributeFunction.LREF_DISTANCE_XY) {
             return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        if (attributeType == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        if (attributeType == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }
        if (attributeType == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z range, minimum and maximum are likewise delegated to the manager.
            return measureManager.getCenterZRangeAttributeFormula();
        }
        if (attributeType == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        }
        if (attributeType == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        }
        if (attributeType == MeasureAttributeFunction.POINT3_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT4_X) {
             return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT5_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT6_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT7_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT8_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT9_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT10_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT11_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT12_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT13_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT14_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT15_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT16_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT17_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT18_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT19_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT20_X) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT3_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT4_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT5_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT6_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT7_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT8_Y) {
             return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT9_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT10_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT11_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT12_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT13_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT14_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT15_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT16_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT17_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT18_Y) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.POINT19_Y) {
            return null;
        }
         if (attributeType == MeasureAttributeFunction.POINT20_Y) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT3_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT4_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT5_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT6_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT7_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT8_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT9_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT10_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT11_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT12_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT13_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT14_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT15_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT16_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT17_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT18_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT19_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.POINT20_Z) {
            return null;
        }
        if (attributeType == MeasureAttributeFunction.ANGLE) {
             return null;
        }
        // Any code not listed above also yields null.
        return null;
    }

    // Integers
    @Override
    public Integer getAttributeFormulaInt(int attributeType) {
       // No integer attribute is provided: the result is null with or without a result,
       // ATTACHMENTS included.
       if (!hasResults()) {
           return null;
       }
       if (attributeType == MeasureAttributeFunction.ATTACHMENTS) {
           return null;
       }
       return null;
   }


    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // Returns null, not an empty list.
        return null;
    }

}
