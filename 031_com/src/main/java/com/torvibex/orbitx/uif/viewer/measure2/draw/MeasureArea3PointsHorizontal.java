/*
 * Measures a horizontal four-corner area from three picked points and draws it, either as a live
 * preview or as the finished result. While no result exists, drawMeasurement and drawOnMap2D draw
 * previews from the picked points plus the pointer: one dot, a line held at the first point's
 * height, or a four-corner area. When drawMeasurement gets exactly three points that resolve to
 * world positions, it levels the second point to the first one's height and derives two more
 * corners. It then stores them as measureObject with crs set to MeasureManager.INTERN_CRS, and
 * fills labelValues through setLabels. A non-null crs marks a result, which info properties,
 * attribute formulas and spatial-object queries then read, until clearResults resets it; handle
 * editing is passed on to EditUtil.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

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
 * Measure control for the three-point horizontal area. Its result state lives in the crs,
 * measureObject and labelValues fields, which are written together in drawMeasurement and cleared
 * together in clearResults.
 */
public class MeasureArea3PointsHorizontal extends MeasureControl{

    /**
     * Shared manager that supplies display units, linear-reference and center Z values, view
     * focusing and refresh; also handed to EditUtil and the draw helpers.
     */
    private MeasureManager measureManager;
    /*
    The CRS of measureObject; null as long as there are no results.
     */
    private String crs;
    /**
     * Finished area in MeasureManager.INTERN_CRS coordinates, with corners in the order point1,
     * point2, point4, point5 as built in drawMeasurement; it is null whenever crs is null.
     */
    private MeasureObject measureObject;
    /**
     * Formatted result strings under the keys "areaXYZ" and "areaXY"; setLabels writes them, and
     * getInfoProperties and drawMeasurement read them by the same keys, so renaming a key means
     * changing all three places.
     */
    private HashMap<String, String> labelValues;
    /**
     * Flag set by setSaved and cleared by clearSaved and by clearResults, so a new measurement
     * always starts out unsaved.
     */
    private boolean saved;
    /**
     * Helper that carries out handle replace, remove and insert operations for this control; every
     * edit method below only forwards to it.
     */
    private EditUtil editUtil;
    
    /**
     * Create a MeasureArea3PointsHorizontal object.
     * @param measureManager the manager of the measurements
     */
    public MeasureArea3PointsHorizontal(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // EditUtil receives both the manager and this control, so it can act on the measurement it
        // edits; the construction order matters because measureManager must already be assigned
        // here.
        editUtil = new EditUtil(measureManager, this, false);
        labelValues = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        // Reports this control as an area measurement, the same kind as the other area controls.
        return MeasureControlType.AREA;
    }

    @Override
    public int getMeasureType() {
        return 6;
    }

    @Override
    public int getMode() {
        return 13;
    }
    
    @Override
    public String getDescription() {
        // The description is the same localized title that getTitle returns, so both stay in step
        // when the language setting changes.
        return getTitle();
    }
    
    public static String getTitle() {
        // Looks up the localized title, with the English text as fallback when the key is missing
        // from the language settings.
        String title = Settings.getLanguage(
                "ext_panorama.measure.control.panel.title.area.3points.horizontal", 
                "Squared area with 3 points horizontal");
        return title;
    }
    
    @Override
    public boolean acceptsMeasureClick() {
        // Returning true lets measure clicks reach this control, which is how the three points are
        // gathered before drawMeasurement can build a result.
        return true;
    }

    @Override
    public void clearResults(int unit) {
        // The unit argument is ignored; setting crs to null is what makes hasResults false, so the
        // next draw goes back to the preview path.
        crs = null;
        // Dropped together with crs so that getMeasureObjects, which checks this field rather than
        // crs, also reports no result.
        measureObject = null;
        labelValues.clear();
        // A cleared measurement counts as unsaved, whatever state it was in before.
        saved = false;
    }
    
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double accuracy, boolean showOnlyDefaultValues) {
        // Without a result, empty rows with the same labels and order as the result case are
        // returned, so the panel layout does not shift when the result appears.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty( Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            infoProperties.add(InfoProperty.createEmpty( Settings.getLanguage(
                    "ext_panorama.measure.control.panel.label.area.xy", "Area XY")));
            // The true argument here, and false in the result branch below, is the only difference
            // between the two calls, which keeps the linear reference row in the same slot in both
            // cases.
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // The error row appears only when all values are wanted; otherwise a default row takes
            // its place so that the row count stays the same.
            if (!showOnlyDefaultValues) {
                infoProperties.add(InfoProperty.createEmpty(
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }
            else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list with default rows up to MeasureManager.MAX_LABELS_RESULT; for example,
            // six rows already present and a limit of eight add two rows, and a list already at or
            // past the limit gets none.
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        // Reads the strings that setLabels cached instead of recomputing the areas, so a value is
        // only as fresh as the last setLabels call.
        String areaXYZ = labelValues.get("areaXYZ");
        String areaXY = labelValues.get("areaXY");
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        // Both area rows take their unit suffix from the manager's current display unit, the same
        // unit setLabels used when it formatted the values.
        infoProperties.add(new InfoProperty("areaXYZ", Settings.getLanguage(
                "ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), 
                areaXYZ, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit()) ));
        infoProperties.add(new InfoProperty("areaXY", Settings.getLanguage(
                "ext_panorama.measure.control.panel.label.area.xy", "Area XY"), 
                areaXY, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit()) ));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        // The error value shows the accuracy argument passed in by the caller, not anything
        // computed from this measurement, and it has an empty unit suffix.
        if (!showOnlyDefaultValues) {
            infoProperties.add(new InfoProperty("errorXYZ", 
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), 
                    Numbers.doubleToString(accuracy, 3), "" ));
        }
        else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        // Same padding as in the empty case, so both branches return lists of the same minimum
        // length.
        for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }
    
    @Override
    public void setLabels() {
        // Clearing first ensures that no stale key survives if a lookup below fails partway
        // through.
        labelValues.clear();
        /*
        Set the label for area.
        */
        double[] areas = MeasureObjectUtil.calculateAreas(measureObject, 
                MeasureManager.INTERN_CRS);
        // Each area goes through the manager's unit conversion and formatting, with 5 and false as
        // the fixed extra arguments, so the label follows the current display unit.
        String areaXYZ = measureManager.getUnitValue2(areas[0], 5, false);
        labelValues.put("areaXYZ", areaXYZ);
        String areaXY = measureManager.getUnitValue2(areas[1], 5, false);
        labelValues.put("areaXY", areaXY);
        // Passes the bounds coordinate of the new area to the manager, which shares it with the
        // rest of the measurement panel.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }
    
    @Override
    public boolean hasResults() {
        // A non-null crs is the only sign of a finished measurement; crs, measureObject and
        // labelValues are set together, so checking crs is enough.
        if (crs != null) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent viewer, 
           PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, 
           ViewProjection viewProjection, String crsMapViewer, OPoint3D pointerPosition, Point anchorPoint, Rectangle visibleRect, GraphicAttributes graphicAttributes, 
           boolean asPreview, boolean asEditing, boolean asInfoProperty) {
        SpatialObject spatialObject;
        if ( hasResults() ) {
            // The stored area stays in INTERN_CRS and is transformed into the viewer's CRS on
            // every draw, so the same result can be shown in viewers with different CRSs.
            spatialObject = measureObject.transformTo(crsMapViewer).getObject();
            /*
            Draw the area.
            */
            DrawGraphicsUtil.drawSpatialArea(spatialObject, viewProjection, 
                    graphics, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), 
                    graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            /*
            Draw the points.
            */
            DrawGraphicsUtil.drawSpatialPoints(spatialObject, viewProjection, 
                    graphics, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            /*
            Draw the labels.
            */
            if (graphicAttributes.showLabels()) {
                // Only the XYZ area is drawn as a label on the area; the XY value appears in the
                // info properties.
                DrawGraphicsUtil.drawAreaLabel(measureManager, spatialObject, viewProjection, 
                        graphics, 0, DrawUtil.getLabel(measureManager, labelValues, "areaXYZ", 2), 
                        graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), 
                        graphicAttributes.getFillColorLabels(), 
                        graphicAttributes.getFillCompositeLabels(), 
                        graphicAttributes.getOutlineColorLabels(), 
                        graphicAttributes.getOutlineCompositeLabels(), 
                        graphicAttributes.getOutlineStrokeLabels());
            }
        }
        else {
            /*
            Use the measure points to draw the graphics or, with 3 points, 
            create the result.
            */
            ArrayList<OPoint3D> worldPoints;
            // The length check runs first, and thanks to the && short-circuit, getWorldPositions
            // is only called when exactly three points exist. The result is then built only if all
            // three resolve to world positions, so a point that cannot be placed keeps the control
            // in preview mode.
            if ((pointMeasurements.length == 3) 
                    && ((worldPoints = DrawUtil.getWorldPositions(pointMeasurements, crsMapViewer)).size() == 3)) {
                OPoint3D point1 = worldPoints.get(0);
                OPoint3D point2 = worldPoints.get(1);
                OPoint3D point3 = worldPoints.get(2);
                // Lifts or lowers the second point to the first one's height, making the baseline
                // horizontal before the other corners are derived from it.
                point2.setZ(point1.getZ());
                // getHorizontalPosition is called twice with the baseline ends swapped, giving one
                // derived corner per end. The third picked point only steers those corners; it is
                // not itself a corner of the stored area, which uses point1, point2, point4 and
                // point5.
                OPoint3D point4 = DrawUtil.getHorizontalPosition(point1, point2, point3);
                OPoint3D point5 = DrawUtil.getHorizontalPosition(point2, point1, point3);
                // crs must be set before the next call, which uses it as the target CRS. Setting
                // it here also makes hasResults true, so later draws take the result branch
                // instead of rebuilding the area.
                crs = MeasureManager.INTERN_CRS;
                measureObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(
                        point1, point2, point4, point5, crsMapViewer, crs);
                // Points every view at the new area, using the coordinate that the measure object
                // derives for this manager.
                measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
                // Must run after measureObject is assigned, because setLabels computes the areas
                // and bounds from it.
                setLabels();
                // Asks the manager to redraw, so the finished area with its label replaces the
                // preview that was drawn on this pass.
                measureManager.refresh(true);
            }
            else if (measureManager.isMeasureIn1Viewer()) {
                worldPoints = DrawUtil.getWorldPositions(pointMeasurements, crsMapViewer);
                if (worldPoints.size() == 1) {
                    /*
                    Create one point and draw it.
                    */
                    OPoint3D point1 = worldPoints.get(0);
                    // Without a pointer position only the picked point can be shown, so a single
                    // handle is drawn.
                    if (pointerPosition == null) {
                        DrawGraphicsUtil.drawSpatialPoint(point1, viewProjection, graphics, 
                                graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    }
                    else {
                        /*
                        Create the second point at the height of the first one.
                        */
                        OPoint3D point2 = pointerPosition.copy(true);
                        // Holds the rubber-band end at the first point's height, the same
                        // levelling that is later applied to the second picked point.
                        point2.setZ(point1.getZ());
                        /*
                        Create a line and draw it and the points.
                        */
                        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(point1, point2);
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, graphics, graphicAttributes.getOutlineAreaColor(), 
                                graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewProjection, 
                                graphics, graphicAttributes.getHandler(), 
                                graphicAttributes.getHandlerComposite());
                    }
                }
                else if (worldPoints.size() == 2) {
                    OPoint3D point1 = worldPoints.get(0);
                    OPoint3D point2 = worldPoints.get(1);
                    // Levels the second picked point just as the final result does, so the preview
                    // area matches what three clicks will produce.
                    point2.setZ(point1.getZ());
                    // With a pointer present, the pointer stands in for the third point and gets
                    // the same two getHorizontalPosition calls as in the result branch.
                    if (pointerPosition != null) {
                        /*
                        Create the remaining points and the SpatialArea.
                        */
                        SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(point1, point2, 
                                DrawUtil.getHorizontalPosition(point1, point2, pointerPosition),
                                DrawUtil.getHorizontalPosition(point2, point1, pointerPosition));
                        /*
                        Draw the area and the points.
                        */
                        DrawGraphicsUtil.drawSpatialArea(spatialArea, viewProjection, 
                                graphics, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), 
                                graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                        // Handles are drawn for the points of the preview area object, i.e. the
                        // two picked points and the two derived corners, not for the pointer
                        // itself.
                        DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewProjection, 
                                graphics, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    }
                    else {
                        /*
                        Create a line and draw it and the points.
                        */
                        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(point1, point2);
                        // Without a pointer, only the levelled baseline between the two picked
                        // points is shown.
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, graphics, 
                                graphicAttributes.getOutlineAreaColor(), 
                                graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                        DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewProjection, 
                                graphics, graphicAttributes.getHandler(), 
                                graphicAttributes.getHandlerComposite());
                    }
                }
            }
            else {
                /*
                Draw lines if the measurement is in two viewers.
                */
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, 
                        viewProjection, graphics, anchorPoint, graphicAttributes.getLineColor(), 
                        graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 
                        3);
                // In the two-viewer case, handle images are placed per viewer measurement and
                // clipped against visibleRect instead of being drawn from world positions.
                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(
                        viewerMeasurements, viewProjection, graphics, visibleRect, 
                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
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
        return false;
    }
    
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
        
    }

    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] pointMeasurements, 
            ViewDefinition viewDefinition, AffineTransform affineTransform, OPoint3D pointerPosition, 
            GraphicAttributes graphicAttributes) {
        // Mirrors drawMeasurement for the 2D map, but it never creates a result: three points only
        // become a result through drawMeasurement.
        SpatialObject spatialObject;
        if ( hasResults() ) {
            // The stored area is transformed into the map view's CRS, and the affine transform
            // then maps it to screen space.
            spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            /*
            Draw the area.
            */
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialObject, affineTransform, 
                    graphics, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), 
                    graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            /*
            Draw the points.
            */
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialObject, affineTransform, 
                    graphics, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
        else {
            /*
            Use the measure points to draw the graphics.
            */
            ArrayList<OPoint3D> worldPoints = 
                    DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
            // Preview rules are the same as in the single-viewer branch of drawMeasurement: one
            // point gives a dot or a pointer line, two points give a line or an area with the
            // pointer; any other count draws nothing.
            if (worldPoints.size() == 1) {
                /*
                Create one point and draw it.
                */
                OPoint3D point1 = worldPoints.get(0);
                if (pointerPosition == null) {
                    DrawGraphicsUtil.drawSpatialPointOnMap2D(point1, affineTransform, graphics, 
                            graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
                else {
                    /*
                    Create the second point at the height of the first one.
                    */
                    OPoint3D point2 = pointerPosition.copy(true);
                    // Sets the height on the copy of the pointer position, not on the pointer
                    // itself, so the pointer's own height is left unchanged.
                    point2.setZ(point1.getZ());
                    /*
                    Create a line and draw it and the points.
                    */
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(point1, point2);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, graphics, graphicAttributes.getOutlineAreaColor(), 
                            graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialLine, affineTransform, 
                             graphics, graphicAttributes.getHandler(), 
                             graphicAttributes.getHandlerComposite());
               }
            }
            else if (worldPoints.size() == 2) {
                OPoint3D point1 = worldPoints.get(0);
                OPoint3D point2 = worldPoints.get(1);
                // Levels the second point before any preview shape is built, the same as in the 3D
                // preview and in the result.
                point2.setZ(point1.getZ());
                // The pointer stands in for the third point, so the area outline follows the mouse
                // until the third click.
                if (pointerPosition != null) {
                    /*
                    Create the remaining points and the SpatialArea.
                    */
                    SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(point1, point2, 
                            DrawUtil.getHorizontalPosition(point1, point2, pointerPosition),
                            DrawUtil.getHorizontalPosition(point2, point1, pointerPosition));
                    /*
                    Draw the area and the points.
                    */
                    DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea, affineTransform, 
                            graphics, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), 
                            graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialArea, affineTransform, 
                            graphics, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
                else {
                    /*
                    Create a line and draw it and the points.
                    */
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(point1, point2);
                    DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, affineTransform, graphics, 
                            graphicAttributes.getOutlineAreaColor(), 
                            graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialLine, affineTransform, 
                            graphics, graphicAttributes.getHandler(), 
                            graphicAttributes.getHandlerComposite());
                }
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Checks measureObject directly instead of hasResults; both are cleared and set together,
        // so the outcomes agree.
        if (measureObject == null)
            return null;
        // There is never more than one measure object, so the array always has length one.
        MeasureObject[] measureObjects = new MeasureObject[1];
        measureObjects[0] = measureObject;
        return measureObjects;
    }
    
    @Override
    public MeasureObject getSpatialObject(String crsDestination) {
        // The stored INTERN_CRS area is converted by MeasureObjectUtil into crsDestination, which
        // leaves measureObject itself as it is.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(
                    measureObject, crsDestination);
        }
        else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int groupNumber, String crsDestination) {
        return null;
    }
    
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int groupNumber, String crsDestination) {
        // groupNumber is ignored; the list is built from the single stored area in crsDestination.
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(
                    measureObject, crsDestination);
        }
        else {
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }
    
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        /*
        At least 3 measure points are needed.
        */
        if (viewerMeasurements.size() >= 3) {
            return true;
        }
        else {
            return false;
        }
    }
    
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, 
            ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Forwarded unchanged, so the rules for grabbing a handle are those of EditUtil.
        return editUtil.canReplaceMeasureHandle(viewer, viewerMeasurements, mouseEvent);
    }
    
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, 
            ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        editUtil.replaceMeasureHandle(viewer, viewerMeasurements, mouseEvent);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent mouseEvent) {
        // Forwards to EditUtil, together with the fixed value 3 that this control passes for
        // removal checks.
        return editUtil.canRemoveMeasureHandle(viewer, mouseEvent, 3);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent mouseEvent) {
        editUtil.removeMeasureHandle(viewer, mouseEvent);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(
            List<PointMeasurement> pointMeasurements) {
        return false;
    }
    
    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, 
            ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Forwarded unchanged; EditUtil decides whether the mouse is over a segment of this
        // measurement.
        return editUtil.aboveLineSegment(viewer, viewerMeasurements, mouseEvent);
    }
    
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, 
            ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Forwarded unchanged; any point insertion on a segment is handled entirely by EditUtil.
        return editUtil.addPointWhenAboveLineSegment(viewer, viewerMeasurements, 
                mouseEvent);
    }
    
    @Override
    public void setSaved() {
        // Marks the current result as saved; clearResults and clearSaved reset the flag.
        saved = true;
    }

    @Override
    public void clearSaved() {
        saved = false;
    }
    
    @Override
    public boolean isSaved() {
        // Reports the flag as last set, without checking whether a result currently exists.
        return saved;
    }

    @Override
    public void setNewSpatialObject(String objectIdentifier, SpatialObject spatialObject) {
        
    }

    @Override
    public void changedMeasureOptions() {
        
    }
    
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }
    
    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
        
    }
    
    @Override
    public void createPointCloudSelection() {
        
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crsDestination) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int function, String crsDestination, MapViewer mapViewer) {
        // Every formula requires a result, because the branches below read crs and measureObject.
        if ( !hasResults() ) {
            return null;
        }
        // Point formulas transform one corner from crs, the internal CRS, into crsDestination;
        // POINT1 reads corner index 0, which is the first picked point.
        if (function == MeasureAttributeFunction.POINT1_X) {
            /*
            Transform the first position of the area to the destination CRS.
            */
            return new Double(DisplayCRSUtil.getPointX(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 0), crsDestination));
                    }
        else if (function == MeasureAttributeFunction.POINT1_Y) {
            /*
            Transform the first position of the area to the destination CRS.
            */
            return new Double(DisplayCRSUtil.getPointY(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 0), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT1_Z) {
            /*
            Transform the first position of the area to the destination CRS.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 0), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            /*
            Transform the first position of the area to the destination CRS.
            */
            double pointZ = DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 0), crsDestination);
            // The ground height is derived from the transformed z value through the given map
            // viewer.
            return DrawUtil.getGroundHeight(mapViewer, pointZ);
        }
        else if (function == MeasureAttributeFunction.POINT2_X) {
            /*
            Transform the second position of the area to the destination CRS.
            */
            return new Double(DisplayCRSUtil.getPointX(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 1), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT2_Y) {
            /*
            Transform the second position of the area to the destination CRS.
            */
            return new Double(DisplayCRSUtil.getPointY(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 1), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT2_Z) {
            /*
            Transform the second position of the area to the destination CRS.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 1), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            /*
            Transform the second position of the area to the destination CRS.
            */
            double pointZ = DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 1), crsDestination);
            // Same ground-height derivation as for POINT1, applied to the second corner.
            return DrawUtil.getGroundHeight(mapViewer, pointZ);
        }
        else if (function == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        }
        else if (function == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        }
        else if (function == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        }
        else if (function == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths are computed in MeasureManager.INTERN_CRS whatever crsDestination is; index
            // 0 is taken for XYZ, 1 for XY and 2 for Z.
            double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, 
                    MeasureManager.INTERN_CRS);
            return new Double(lengths[0]);
        }
        else if (function == MeasureAttributeFunction.LENGTH_XY) {
            double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, 
                    MeasureManager.INTERN_CRS);
            return new Double(lengths[1]);
        }
        else if (function == MeasureAttributeFunction.LENGTH_Z) {
            double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, 
                    MeasureManager.INTERN_CRS);
            return new Double(lengths[2]);
        }
        else if (function == MeasureAttributeFunction.AREA_XYZ) {
            // Areas come from the same calculation as setLabels, but unformatted; index 0 is the
            // XYZ area and index 1 the XY area.
            double[] areas = MeasureObjectUtil.calculateAreas(measureObject, 
                    MeasureManager.INTERN_CRS);
            return new Double(areas[0]);
        }
        else if (function == MeasureAttributeFunction.AREA_XY) {
            double[] areas = MeasureObjectUtil.calculateAreas(measureObject, 
                    MeasureManager.INTERN_CRS);
            return new Double(areas[1]);
        }
        else if (function == MeasureAttributeFunction.SLOPE) {
            return null;
        }
        else if (function == MeasureAttributeFunction.SLANT) {
            return null;
        }
        else if (function == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        }
        else if (function == MeasureAttributeFunction.CLEARANCE) {
            return null;
        }
        else if (function == MeasureAttributeFunction.SPAN) {
            return null;
        }
        else if (function == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference values come from the manager, not from this measurement's geometry.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }
        else if (function == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        }
        else if (function == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        }
        else if (function == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        }
        else if (function == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        }
        else if (function == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        }
        else if (function == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }
        else if (function == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }
        else if (function == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }
        else if (function == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }
        else if (function == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }
        else if (function == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // The center Z range, minimum and maximum are also read from the manager and not
            // computed here.
            return measureManager.getCenterZRangeAttributeFormula();
        }
        else if (function == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        }
        else if (function == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        }
        else if (function == MeasureAttributeFunction.POINT3_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT4_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT5_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT6_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT7_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT8_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT9_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT10_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT11_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT12_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT13_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT14_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT15_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT16_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT17_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT18_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT19_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT20_X) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT3_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT4_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT5_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT6_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT7_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT8_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT9_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT10_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT11_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT12_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT13_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT14_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT15_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT16_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT17_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT18_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT19_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT20_Y) {
            return null;
        }
        else if (function == MeasureAttributeFunction.POINT3_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 2), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT4_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 3), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT5_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 4), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT6_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 5), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT7_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 6), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT8_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 7), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT9_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 8), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT10_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 9), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT11_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 10), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT12_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 11), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT13_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 12), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT14_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 13), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT15_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 14), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT16_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 15), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT17_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 16), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT18_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 17), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT19_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 18), crsDestination));
        }
        else if (function == MeasureAttributeFunction.POINT20_Z) {
            /*
            Transform the position to the destination CRS and get the z coordinate.
            */
            return new Double(DisplayCRSUtil.getPointZ(crs, 
                    MeasureObjectUtil.getPositionIndex(measureObject, 19), crsDestination));
        }
        else if (function == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        else {
            // Any function not listed above gives no value.
            return null;
        }
    }

    @Override
    public Integer getAttributeFormulaInt(int function) {
        // Without a result there is nothing to count, so null is returned before the function is
        // even checked.
        if ( !hasResults() ) {
            return null;
        }
        if (function == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        else {
            return null;
        }
    }
    
    /**
     * Get the functions (formulas) that return a number. This control 
     * provides none.
     * @return null
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

}
