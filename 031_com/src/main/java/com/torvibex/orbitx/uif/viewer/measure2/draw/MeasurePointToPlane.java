/*
 * Measures the vertical distance from a second picked point to the horizontal plane through a
 * first picked point, inside the shared measure framework. Once two picks resolve to world
 * positions, drawMeasurement builds the result: the first point becomes a draggable handle, and a
 * line runs from the second point down or up to the first point's height. The result lives in crs,
 * handlePoint, measureObject and labels, and these are always set or cleared together. setLabels
 * must follow every change to measureObject, so that the info panel and the drawn label show the
 * current distance. Drags run as canReplaceMeasureHandle, which records handleIndex, followed by
 * replaceMeasureHandle, which acts on it.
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
 * Keeps one result at a time; clearResults discards it before a new pick sequence starts.
 */
public class MeasurePointToPlane extends MeasureControl {

    /**
     * Supplies formatting, unit conversion, view focus, refresh and the linear-reference and
     * Z-range info rows this control does not compute itself.
     */
    private MeasureManager measureManager;

    /**
     * CRS in which handlePoint and measureObject are stored, always MeasureManager.INTERN_CRS once
     * set; non-null is the sole test hasResults uses.
     */
    private String crs;
    /**
     * First picked point, stored in crs; drawn as a circle and hit-tested as handle index 1.
     */
    private OPoint3D handlePoint;
    /**
     * Line from the second picked point to the point with its X/Y and the first point's Z; its
     * length is the measured distance.
     */
    private MeasureObject measureObject;
    /**
     * Cached formatted texts, filled only under the key "distanceXYZ" by setLabels and read by
     * getInfoProperties and drawMeasurement.
     */
    private HashMap<String, String> labels;

    private boolean savedFlag;
    /**
     * Handle under the mouse: 1 for handlePoint, 0 for the line end, -1 for none; written by
     * canReplaceMeasureHandle and read by the following replaceMeasureHandle.
     */
    private int handleIndex;

    public MeasurePointToPlane(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // Created once here and only cleared afterwards, so the label reads never see a null map.
        this.labels = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.POINT;
    }

    @Override
    public int getMeasureType() { return 1; }

    @Override
    public int getMode() { return 5; }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so the panel can show the title without an instance; the second argument is the
     * fallback when no translation exists for the key.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.point.to.plane", "Point to plane");
    }

    @Override
    public boolean acceptsMeasureClick() { return true; }

    /**
     * Resets every result field, which makes hasResults false; the button is ignored, and
     * handleIndex is left for canReplaceMeasureHandle to reset on its next call.
     */
    @Override
    public void clearResults(int button) {
        this.crs = null;
        this.handlePoint = null;
        this.measureObject = null;
        this.labels.clear();
        this.savedFlag = false;
    }

    /**
     * Returns the same row order in both branches (X, Y, Z, distance, linear reference, Z range,
     * error or default), padded to MAX_LABELS_RESULT, so the panel layout does not jump when a
     * result appears.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double maxError, boolean hideDefaultInfoProperties) {
        // Without a result the rows keep their labels but have no values, and the manager is told
        // to add empty variants of its rows.
        if(!hasResults()) {
            ArrayList<InfoProperty> infoPropertyList = new ArrayList<>();
            infoPropertyList.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            infoPropertyList.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            infoPropertyList.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            infoPropertyList.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance", "Distance")));
            measureManager.addLinearReferenceInfoProperty(infoPropertyList, true);
            measureManager.addCenterZRangeInfoProperty(infoPropertyList, true);
            if(!hideDefaultInfoProperties) {
                infoPropertyList.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoPropertyList.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default rows up to MAX_LABELS_RESULT; if the list already has that many or
            // more, nothing is added.
            int i = infoPropertyList.size();
            while(i < MeasureManager.MAX_LABELS_RESULT) {
                infoPropertyList.add(InfoProperty.getDefaultInfoProperty());
                i++;
            }
            return infoPropertyList;
        }

        // The horizontal and vertical display CRS can differ, so the same position is transformed
        // once for X/Y and once for Z.
        String horizontalCRS = DrawUtil.getHorizontalCRS(measureManager);
        String verticalCRS = DrawUtil.getVerticalCRS(measureManager);
        // Comes from the cache filled by setLabels, so setLabels must have run since measureObject
        // was last changed.
        String distanceText = labels.get("distanceXYZ");

        // The end of the line that MeasureObjectUtil selects with true supplies the X, Y and Z
        // shown.
        OPoint3D position = MeasureObjectUtil.getPosition(measureObject, true);
        OPoint3D point1 = CRSTransform.transformPoint(position, crs, horizontalCRS);
        OPoint3D point2 = CRSTransform.transformPoint(position, crs, verticalCRS);
        // The vertical-CRS height is passed through the manager before display and is then always
        // shown with 3 decimals, while X/Y take their decimals from the horizontal CRS.
        double zValue = measureManager.getZValue(point2.getZ());

        ArrayList<InfoProperty> infoPropertyList = new ArrayList<>();
        infoPropertyList.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(point1.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        infoPropertyList.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(point1.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
        infoPropertyList.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), measureManager.formatOrdinate(zValue, 3), ""));
        infoPropertyList.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance", "Distance"), distanceText, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        measureManager.addLinearReferenceInfoProperty(infoPropertyList, false);
        measureManager.addCenterZRangeInfoProperty(infoPropertyList, false);
        if(!hideDefaultInfoProperties) {
            // Shows the caller's maxError with 3 decimals; when defaults are hidden a default row
            // takes its slot so the row count stays the same.
            infoPropertyList.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(maxError, 3), ""));
        } else {
            infoPropertyList.add(InfoProperty.getDefaultInfoProperty());
        }
        int i = infoPropertyList.size();
        while(i < MeasureManager.MAX_LABELS_RESULT) {
            infoPropertyList.add(InfoProperty.getDefaultInfoProperty());
            i++;
        }
        return infoPropertyList;
    }

    /**
     * Requires a non-null measureObject; both callers invoke it only after assigning one.
     */
    @Override
    public void setLabels() {
        labels.clear();
        double distanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
        // Converts the length to the display unit with 3 decimals, e.g. a line of 4.0 in the
        // internal unit becomes "4.000" if the display unit is the same.
        String distanceTextXYZ = measureManager.getUnitValue1(distanceXYZ, 3, false);
        labels.put("distanceXYZ", distanceTextXYZ);
        // Gives the manager the selected line end as the bounds coordinate, the same end used for
        // the X/Y/Z rows.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateStartOrEnd(true));
    }

    @Override
    public boolean hasResults() {
        // crs is assigned only together with handlePoint and measureObject and cleared with them,
        // so it stands for the whole result.
        return crs != null;
    }

    /**
     * Besides painting, this method computes the result when exactly two picks become available;
     * after that it only draws the stored result, and before that it draws previews.
     */
    @Override
    public void drawMeasurement(Graphics2D g2D, ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection,
                                String viewerCRS, OPoint3D pixel, Point currentMousePoint, Rectangle clipBounds, GraphicAttributes graphicAttributes, boolean showGeometry, boolean showHandles,
                                boolean showDistances) {
        if(hasResults()) {
            // Stored results are in the internal CRS, so each paint transforms them into the
            // viewer's CRS.
            OPoint3D position = CRSTransform.transformPoint(handlePoint, crs, viewerCRS);
            DrawGraphicsUtil.drawCircle3D(g2D, measureManager, viewProjection, position, 0.8, graphicAttributes.getHelpColor(), 0.5f,
                    graphicAttributes.getHelpColor(), 1.0f, 2.0f, true, graphicAttributes.getImageReferencePlane());

            // The line is transformed once and reused for the line, handle and label, so all three
            // share one geometry.
            SpatialObject spatialObject = measureObject.transformTo(viewerCRS).getObject();
            DrawGraphicsUtil.drawSpatialLine(spatialObject, viewProjection, g2D, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            // The line end drawn here as a handle image is the one canReplaceMeasureHandle tests
            // as index 0.
            OPoint3D center = DrawUtil.getPosition(spatialObject, true);
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(center, viewProjection, g2D, clipBounds, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            if(graphicAttributes.showLabels()) {
                // The label text comes from the cache; the integer argument is passed to DrawUtil
                // as is.
                String labelPoint = DrawUtil.getLabel(measureManager, labels, "distanceXYZ", 1);
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialObject, viewProjection, g2D, labelPoint, graphicAttributes.getTextColorLabels(),
                        graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
                        graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
        } else {
            // Two picks complete the measurement; any other count falls through to the preview
            // drawing below.
            if(pointMeasurements.length == 2) {
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
                // Guards against the picks yielding fewer world positions than there are picks, in
                // which case the preview is drawn instead.
                if(worldPositions.size() == 2) {
                    OPoint3D firstPosition = worldPositions.get(0);
                    OPoint3D secondPosition = worldPositions.get(1);
                    OPoint3D thirdPosition = OPoint3D.create();
                    // Example: first (10, 20, 5) and second (12, 25, 9) give third (12, 25, 5), a
                    // vertical segment of length 4 from the second point to the first point's
                    // height.
                    thirdPosition.setXYZ(secondPosition.getX(), secondPosition.getY(), firstPosition.getZ());

                    // Storing in the internal CRS keeps the result independent of which viewer and
                    // CRS produced the picks.
                    crs = MeasureManager.INTERN_CRS;
                    handlePoint = CRSTransform.transformPoint(firstPosition, viewerCRS, crs);
                    // The line is built in the viewer CRS from the second and third positions and
                    // stored in crs, the same CRS as handlePoint.
                    measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(secondPosition, thirdPosition, viewerCRS, crs);
                    measureManager.focusAllViews(measureObject.getCRSCoordinateStartOrEnd(true));
                    // Labels are filled before the refresh so the next paint and info panel
                    // already have the distance text.
                    setLabels();
                    measureManager.refresh(true);
                    // Nothing is drawn in this pass; with hasResults now true, the next paint
                    // takes the first branch.
                    return;
                }
            }
            // Not measuring in one viewer: one pick shows a circle, and each viewer measurement
            // gets a handle image, the first with the reference-plane image and the rest with the
            // handler image.
            if(!measureManager.isMeasureIn1Viewer()) {
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
                if(worldPositions.size() == 1) {
                    OPoint3D position = worldPositions.get(0);
                    OPoint3D realPosition = position;
                    DrawGraphicsUtil.drawCircle3D(g2D, measureManager, viewProjection, realPosition, 0.8, graphicAttributes.getHelpColor(), 0.5f,
                            graphicAttributes.getHelpColor(), 1.0f, 2.0f, true, graphicAttributes.getImageReferencePlane());
                }
                for(int i = 0; i < viewerMeasurements.length; i++) {
                    ViewerMeasurement viewerMeasurement = viewerMeasurements[i];
                    if(i == 0) {
                        DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(viewerMeasurement, viewProjection, g2D, clipBounds, graphicAttributes.getImageReferencePlane(),
                                graphicAttributes.getHandlerComposite());
                    } else {
                        DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(viewerMeasurement, viewProjection, g2D, clipBounds, graphicAttributes.getHandler(),
                                graphicAttributes.getHandlerComposite());
                    }
                }
            } else {
                // Single viewer: one pick shows a circle, and when the cursor position is known a
                // line previews the segment the second pick would produce.
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewerCRS);
                if(worldPositions.size() == 1) {
                    OPoint3D position = worldPositions.get(0);
                    OPoint3D realPosition = position;
                    DrawGraphicsUtil.drawCircle3D(g2D, measureManager, viewProjection, realPosition, 0.8, graphicAttributes.getHelpColor(), 0.5f,
                            graphicAttributes.getHelpColor(), 1.0f, 2.0f, true, graphicAttributes.getImageReferencePlane());
                    if(pixel != null) {
                        // Keeps the cursor's X/Y and takes the first pick's Z, matching how the
                        // third position is built once the second point is picked.
                        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(pixel, new OPoint3D(pixel.getX(), pixel.getY(), realPosition.getZ(), true));
                        DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2D, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                }
            }
        }
    }

    /**
     * Null while no result exists.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() { return false; }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    /**
     * Draws the handle point as a circle and the selected line end as a handle, or a circle for a
     * single pending pick; the radius comes from DrawUtil for the map CRS and position.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2D, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform affineTransform, OPoint3D pixel, GraphicAttributes graphicAttributes) {
        if(hasResults()) {
            OPoint3D position = CRSTransform.transformPoint(handlePoint, crs, viewDefinition.getCRS());
            DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2D, affineTransform, position, DrawUtil.getRadiusCircle(viewDefinition.getCRS(), position),
                    graphicAttributes.getHelpColor(), 0.5f, graphicAttributes.getHelpColor(), 1.0f, 2.0f);
            // Reuses the same line end that the viewers draw as handle 0.
            SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            Coordinate coordinate = DrawUtil.getCoordinate(spatialObject, true);
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate, affineTransform, g2D, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else {
            // Only a lone pick gets a preview here; two picks are turned into a result by
            // drawMeasurement, not by this method.
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
            if(worldPositions.size() == 1) {
                OPoint3D position = worldPositions.get(0);
                DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2D, affineTransform, position, DrawUtil.getRadiusCircle(viewDefinition.getCRS(), position),
                        graphicAttributes.getHelpColor(), 0.5f, graphicAttributes.getHelpColor(), 1.0f, 2.0f);
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() { return null; }

    /**
     * Returns the line reduced to a point object at the end selected with true, in the requested
     * CRS, or null without a result.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if(hasResults()) {
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectLine(measureObject, crs, true);
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String crs) {
        return null;
    }

    /**
     * The index is ignored; the point list is derived from the line with false as the flag.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String crs) {
        if(hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectLine(measureObject, crs, false);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Two or more viewer measurements satisfy the check; fewer return false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        if(viewerMeasurements.size() >= 2) { return true; }
        return false;
    }

    /**
     * Tests the handle point before the line end, so when both are under the mouse the handle
     * point (index 1) wins; handleIndex is set as a side effect for replaceMeasureHandle.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Reset first so a call without results leaves no index from an earlier drag.
        handleIndex = -1;
        if(!hasResults()) {
            return false;
        }
        // Hit testing happens in the viewer's CRS, so the stored internal-CRS positions are
        // transformed first.
        String viewerCRS = viewer.getMapViewer().getViewCRS();
        OPoint3D position = CRSTransform.transformPoint(handlePoint, crs, viewerCRS);
        handleIndex = DrawUtil.hasMeasureHandlePoint(position, viewer, mouseEvent, 1);
        if(handleIndex == 1) return true;

        SpatialObject spatialObject = measureObject.transformTo(viewerCRS).getObject();
        position = DrawUtil.getPosition(spatialObject, true);
        handleIndex = DrawUtil.hasMeasureHandlePoint(position, viewer, mouseEvent, 0);
        if(handleIndex == 0) return true;

        // handleIndex here is the result of the line-end test, so any value other than -1 reports
        // a hit.
        if(handleIndex == -1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Acts on the handleIndex chosen by the preceding canReplaceMeasureHandle; any other index
     * only clears the saved flag and recomputes labels.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        if(!hasResults()) {
            return;
        }
        if(handleIndex == 1) {
            String viewerCRS = viewer.getMapViewer().getViewCRS();
            OPoint3D position = CRSTransform.transformPoint(handlePoint, crs, viewerCRS);
            // The handle point is moved in viewer coordinates and converted back so it stays
            // stored in the internal CRS.
            DrawUtil.replaceMeasureHandlePoint(position, viewerCRS, viewer, mouseEvent.getPoint());
            handlePoint = CRSTransform.transformPoint(position, viewerCRS, crs);
            // measureObject is always built as a line, so the cast holds; the line is edited in
            // viewer coordinates and then rebuilt in crs.
            SpatialLine spatialLine = (SpatialLine) measureObject.transformTo(viewerCRS).getObject();
            // Index 1 is passed on, so DrawUtil updates the line's Z for a moved handle point
            // rather than for the line end.
            DrawUtil.replaceMeasureHandleZValue(handleIndex, spatialLine, viewer, mouseEvent.getPoint());
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(spatialLine, viewerCRS, crs);
        } else if(handleIndex == 0) {
            // Dragging the line end changes only the line; handlePoint stays where it was.
            String viewerCRS = viewer.getMapViewer().getViewCRS();
            SpatialLine spatialLine = (SpatialLine) measureObject.transformTo(viewerCRS).getObject();
            DrawUtil.replaceMeasureHandleZValue(handleIndex, spatialLine, viewer, mouseEvent.getPoint());
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(spatialLine, viewerCRS, crs);
        }
        // The result changed, so it is marked unsaved and the cached distance text is recomputed.
        this.savedFlag = false;
        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    /**
     * setSaved, clearSaved and isSaved only track the flag; replaceMeasureHandle and clearResults
     * also clear it.
     */
    @Override
    public void setSaved() {
        this.savedFlag = true;
    }

    @Override
    public void clearSaved() { this.savedFlag = false; }

    @Override
    public boolean isSaved() {
        return savedFlag;
    }

    @Override
    public void setNewSpatialObject(String crs, SpatialObject transformSpatialReferenceObject) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) { return null; }

    @Override
    public void setDisplayBox(SpatialBox displayBox) { }

    @Override
    public void createPointCloudSelection() {}

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Point 1 is the line end selected with true and point 2 the end selected with false, each
     * converted to the display CRS; distances come from the line, linear-reference and Z-range
     * values come from the manager, and every other formula returns null.
     */
    @Override
    public Double getAttributeFormula(int formulaId, String displayCRS, MapViewer mapViewer) {
        if(!hasResults()) {
            return null;
        }

        if(formulaId == MeasureAttributeFunction.POINT1_X) {
            double x = DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS);
            return new Double(x);
        } else if(formulaId == MeasureAttributeFunction.POINT1_Y) {
            double y = DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS);
            return new Double(y);
        } else if(formulaId == MeasureAttributeFunction.POINT1_Z) {
            double z = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS);
            return new Double(z);
        } else if(formulaId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            double z = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS);
            // Ground height is derived by DrawUtil from the point's display-CRS Z and can be null,
            // which is returned as is.
            Double heightGround = DrawUtil.getGroundHeight(mapViewer, z);
            return heightGround;
        } else if(formulaId == MeasureAttributeFunction.POINT2_X) {
            double x = DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS);
            return new Double(x);
        } else if(formulaId == MeasureAttributeFunction.POINT2_Y) {
            double y = DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS);
            return new Double(y);
        } else if(formulaId == MeasureAttributeFunction.POINT2_Z) {
            double z = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS);
            return new Double(z);
        } else if(formulaId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            double z = DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS);
            Double heightGround = DrawUtil.getGroundHeight(mapViewer, z);
            return heightGround;
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_XYZ) {
            double distanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
            // The line length, e.g. 4.0 for the segment from (12, 25, 9) to (12, 25, 5).
            return distanceXYZ;
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_Z) {
            double distanceZ = MeasureObjectUtil.getDistanceZ(measureObject);
            return distanceZ;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear-reference values do not depend on this control's line; they are delegated to
            // the manager as the panel rows are.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if(formulaId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if(formulaId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if(formulaId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        } else if(formulaId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if(formulaId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if(formulaId == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if(formulaId == MeasureAttributeFunction.ANGLE) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns null in every case, with or without a result.
     */
    @Override
    public Integer getAttributeFormulaInt(int formulaId) {
        if(!hasResults()) {
            return null;
        }

        if(formulaId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than a list.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() { return null; }
}
