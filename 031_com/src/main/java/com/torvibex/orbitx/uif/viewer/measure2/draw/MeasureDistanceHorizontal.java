/*
 * Horizontal distance measurement control. Two picked points become a line in
 * MeasureManager.INTERN_CRS, and the second point's Z is set to the first's. The line's XY
 * distance becomes a formatted label, which is then shown in the info panel, in 3D viewers and on
 * the 2D map. The line and label are built inside drawMeasurement once both points have known
 * world positions; afterwards the same method only renders the stored line. The fields crs,
 * measureObject, labels and saved hold that result, and hasResults reads crs to tell whether a
 * result exists. Dragging an endpoint takes canReplaceMeasureHandle first, which records
 * handleIndex, then replaceMeasureHandle, which reads it.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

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

public class MeasureDistanceHorizontal extends MeasureControl {

    private MeasureManager measureManager;
    /**
     * Acts as the result flag: hasResults is true whenever this is non-null. It is set to
     * MeasureManager.INTERN_CRS when a line is created and set back to null by clearResults.
     */
    private String crs; //crs of the measure object
    /**
     * Set by setSaved. It is cleared by clearSaved and clearResults, and by every edit that
     * rebuilds the line, so a changed measurement reads as unsaved.
     */
    private boolean saved;
    /**
     * The measured line, stored in crs. It is null while there are no results, so each read below
     * is guarded by hasResults or follows its creation.
     */
    private MeasureObject measureObject;
    /**
     * Formatted result text keyed by name; only "distanceXY" is written, by setLabels.
     */
    private HashMap<String, String> labels;
    /**
     * Set to -1 or to the hit endpoint by canReplaceMeasureHandle. replaceMeasureHandle treats 0
     * as the first endpoint and any other value as the second.
     */
    private int handleIndex; //index of the handle that will be moved

    public MeasureDistanceHorizontal(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.DISTANCE;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 20;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.horizontal", "Horizontal Distance");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * The index argument is not used; all result state is reset, so hasResults becomes false and
     * the next two clicks build a new line.
     */
    @Override
    public void clearResults(int index) {
        this.crs = null;
        this.measureObject = null;
        this.labels.clear();
        this.saved = false;
    }

    /**
     * Returns the rows shown in the measure panel: the distance, linear reference and center Z
     * range rows, an error row, then default entries. Without results the same rows are created
     * empty, so the panel keeps its layout before a line exists.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXYZ, boolean infoAboutError) {
        if (!hasResults()) {
            ArrayList<InfoProperty> ip = new ArrayList<InfoProperty>();
            ip.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY")));
            measureManager.addLinearReferenceInfoProperty(ip, true);
            measureManager.addCenterZRangeInfoProperty(ip, true);
            // The error row appears only when infoAboutError is false; when it is true that slot
            // holds a default entry instead.
            if (!infoAboutError)
                ip.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            else
                ip.add(InfoProperty.getDefaultInfoProperty());
            // Pads from the current size up to MeasureManager.MAX_LABELS_RESULT, so the list ends
            // at that length whenever fewer rows were added; if it is already that long or longer,
            // nothing is appended.
            for (int j = ip.size(); j < MeasureManager.MAX_LABELS_RESULT; j++)
                ip.add(InfoProperty.getDefaultInfoProperty());
            return ip;
        }
        // Text prepared by setLabels, already converted to the display unit with 3 decimals; only
        // the unit suffix is added here.
        String distanceXY = this.labels.get("distanceXY");
        ArrayList<InfoProperty> ip = new ArrayList<InfoProperty>();
        ip.add(new InfoProperty("distanceXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY"), distanceXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        measureManager.addLinearReferenceInfoProperty(ip, false);
        measureManager.addCenterZRangeInfoProperty(ip, false);
        // errorXYZ is passed in by the caller and printed with 3 decimals and no unit suffix.
        if (!infoAboutError)
            ip.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(errorXYZ, 3), ""));
        else
            ip.add(InfoProperty.getDefaultInfoProperty());
        // Same padding as the empty case, so both branches return lists of equal length.
        for (int j = ip.size(); j < MeasureManager.MAX_LABELS_RESULT; j++)
            ip.add(InfoProperty.getDefaultInfoProperty());
        return ip;
    }

    /**
     * Requires measureObject to be non-null. It recomputes the XY distance, formats it through the
     * manager's unit conversion, and hands the line's bounds coordinate to the manager.
     */
    @Override
    public void setLabels() {
        labels.clear();
        // Only the horizontal component is measured. After creation both endpoints share one Z, so
        // this is the full length of the stored line at that point.
        double distanceXY = MeasureObjectUtil.getDistanceXY(measureObject);
        String distanceXYText = measureManager.getUnitValue1(distanceXY, 3, false);
        labels.put("distanceXY", distanceXYText);
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * True once crs is set; a non-null measureObject follows from it because both are assigned
     * together.
     */
    @Override
    public boolean hasResults() {
        if (this.crs != null)
            return true;
        return false;
    }

    /**
     * Has two roles. With results it renders the stored line, its handles and optionally its
     * label. Without results it builds the result as soon as two points with world positions
     * exist. Otherwise it draws a preview from the points picked so far.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, PointMeasurement[] points, ViewerMeasurement[] measuresInViewers, ViewProjection currentProjection, String viewCRS,
                                OPoint3D currentPosition, Point currentPositionInViewer, Rectangle viewerArea, GraphicAttributes gca, boolean isDoubleClick, boolean validateMeasurement, boolean isShiftPressed) {
        if (hasResults()) {
            // The stored line stays in the internal CRS; a transformed copy is drawn in the
            // viewer's CRS each time.
            SpatialObject spatialLine = measureObject.transformTo(viewCRS).getObject();
            //draw line delimited by cursor (handle when moving, rotating, resizing..)
            DrawGraphicsUtil.drawSpatialLine(spatialLine, currentProjection, g2d, gca.getLineColor(), gca.getLineComposite(), gca.getLineStroke());
            //draw line handles when moving, rotating,..
            DrawGraphicsUtil.drawSpatialPoints(spatialLine, currentProjection, g2d, gca.getHandler(), gca.getHandlerComposite());
            //draw text result
            if (gca.showLabels()) {
                // The label key "distanceXY" matches the entry written by setLabels.
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialLine, currentProjection, g2d, DrawUtil.getLabel(measureManager, labels, "distanceXY", 1), gca.getTextColorLabels(), gca.getFontLabels(), gca.getFillColorLabels(), gca.getFillCompositeLabels(), gca.getOutlineColorLabels(), gca.getOutlineCompositeLabels(), gca.getOutlineStrokeLabels());
            }
        } else {
            // Because the condition short-circuits, linePoints is only filled when exactly two
            // points were picked. The result branch is taken only if both of them resolve to world
            // positions.
            ArrayList<OPoint3D> linePoints;
            //no results, two points added and their world positions are known
            if (points.length == 2 && (linePoints = DrawUtil.getWorldPositions(points, viewCRS)).size() == 2) {
                //set 2nd point to the same z as first point to create a horizontal line 
                linePoints.get(1).setZ(linePoints.get(0).getZ());
                //create line entity
                this.crs = MeasureManager.INTERN_CRS;
                // Example: picks at (10,20,5) and (13,24,9) become (10,20,5) and (13,24,5). The
                // line holds these in the internal CRS, and setLabels then reports an XY distance
                // of 5. Because crs is now set, the next draw takes the result branch instead of
                // rebuilding.
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(linePoints, viewCRS, this.crs);
                //focus all viewers
                measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
                //set labels with result
                setLabels();
                //refresh measures in viewers
                measureManager.refresh(true);
            } else {
                // With the measurement split over two viewers, the preview is drawn from
                // measuresInViewers instead of from the picked points.
                if (!measureManager.isMeasureIn1Viewer()) {
                    //draw lines delimited by cursor (handle when moving, rotating, resizing..) 
                    DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(measuresInViewers, currentProjection, g2d, currentPositionInViewer, gca.getLineColor(), gca.getLineComposite(), gca.getLineStroke(), 2);
                    //draw line handles when moving, rotating,..
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measuresInViewers, currentProjection, g2d, viewerArea, gca.getHandler(), gca.getHandlerComposite());
                } else {
                    // In single-viewer mode a preview appears only when exactly one picked point
                    // has a world position; with none known, nothing is drawn here.
                    ArrayList<OPoint3D> linePoints2 = DrawUtil.getWorldPositions(points, viewCRS);
                    if (linePoints2.size() == 1) {
                        OPoint3D firstPoint = linePoints2.get(0);
                        // Without a cursor position only the first point's handle is drawn, not
                        // the rubber-band segment.
                        if (currentPosition != null) {
                            //draw horizontal line only 1 point already in the line 
                            currentPosition = currentPosition.copy(true);
                            // The preview segment gets the first point's Z so it is horizontal
                            // like the final line. The change is made on the result of copy(true),
                            // not on the passed-in position.
                            currentPosition.setZ(firstPoint.getZ());
                            //draw horizontal line delimited by cursor (handle when moving, rotating, resizing..) 
                            DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(linePoints2, currentProjection, g2d, currentPosition, gca.getLineColor(), gca.getLineComposite(), gca.getLineStroke(), false);
                        }
                        //show first point after having been added
                        DrawGraphicsUtil.drawHandleImageWithWorldPosition(firstPoint, currentProjection, g2d, viewerArea, gca.getHandler(), gca.getHandlerComposite());
                    }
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
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions ma) {
    }

    /**
     * Mirrors drawMeasurement on the 2D map. With results it draws the stored line and handles in
     * the map's CRS. Otherwise it draws the picked points with currentMapPoint as the moving end,
     * but never creates a result.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] points, ViewDefinition viewDefinition, AffineTransform viewerTransform, OPoint3D currentMapPoint, GraphicAttributes gca) {
        if (hasResults()) {
            //transform measure line to view CRS
            SpatialObject spatialLine = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, viewerTransform, g2d, gca.getLineColor(), gca.getLineComposite(), gca.getLineStroke());
            //draw line handles
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialLine, viewerTransform, g2d, gca.getHandler(), gca.getHandlerComposite());
        } else {
            // Points without a known world position cannot be placed; the list holds the resolved
            // ones, in the map's CRS.
            ArrayList<OPoint3D> spatialLine = DrawUtil.getWorldPositions(points, viewDefinition.getCRS());
            DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(spatialLine, viewerTransform, g2d, gca.getLineColor(), gca.getLineComposite(), gca.getLineStroke(), gca.getHandler(), gca.getHandlerComposite(), currentMapPoint, false);
        }
    }

    /**
     * Returns null whether or not a result exists; callers use getSpatialObject or
     * getSpatialObjects for the line.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * Returns the line rebuilt for viewCRS, or null when no result exists.
     */
    @Override
    public MeasureObject getSpatialObject(String viewCRS) {
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, viewCRS);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int displacement, String displayCRS) {
        return null;
    }

    /**
     * The displacement argument is not used; the line is returned as a list for displayCRS, or
     * null without results.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int displacement, String displayCRS) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, displayCRS);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Accepts the two-viewer case only when at least two viewer measurements exist; fewer entries
     * return false.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> vm) {
        if (vm.size() >= 2) //the 2 points must be in different viewers
            return true;
        return false;
    }

    /**
     * Hit-tests the cursor against the line's endpoints in this viewer's CRS. handleIndex is reset
     * to -1 first, so a failed test or a missing result leaves no index from an earlier drag.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measuresInViewers, MouseEvent me) {
        this.handleIndex = -1;
        if (!hasResults()) //no results then no moving
            return false;
        //check whether the cursor is on a point and return the point index else -1
        String viewCRS = viewer.getMapViewer().getViewCRS();
        SpatialObject spatialLine = measureObject.transformTo(viewCRS).getObject();
        // -1 means the cursor is over neither endpoint; the method then returns false and no drag
        // starts.
        this.handleIndex = DrawUtil.hasMeasureHandle(spatialLine, viewer, me);
        if (this.handleIndex == -1)
            return false;
        return true;
    }

    /**
     * Moves the endpoint selected by the preceding canReplaceMeasureHandle to the cursor. Only X
     * and Y change, so each endpoint keeps its height. Example: the line (0,0,5)-(3,4,5),
     * handleIndex 0 and cursor (6,8,12) give a first point of (6,8,5). The rebuilt line then has
     * an XY distance of 5.
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measuresInViewers, MouseEvent me) {
        if (!hasResults()) //no results then no moving
            return;
        //get cursor position else null
        OPoint3D newPoint = DrawUtil.getCurrentCursorPosition(viewer, me.getX(), me.getY());
        // When the cursor has no world position under it, the line stays unchanged.
        if (newPoint == null) //no new point
            return;
        String viewCRS = viewer.getMapViewer().getViewCRS();
        //transform measure line to viewer CRS
        SpatialObject spatialLine = measureObject.transformTo(viewCRS).getObject();
        // Endpoints are read from the copy transformed to the viewer CRS, because the cursor
        // position is in that CRS.
        OPoint3D pt1 = DrawUtil.getPosition(spatialLine, true);
        OPoint3D pt2 = DrawUtil.getPosition(spatialLine, false);
        if (handleIndex == 0) {
            pt1.setX(newPoint.getX());
            pt1.setY(newPoint.getY());
        } else {
            pt2.setX(newPoint.getX());
            pt2.setY(newPoint.getY());
        }
        // Both endpoints go back to the internal CRS, since measureObject is always stored in crs.
        pt1 = CRSTransform.transformPoint(pt1, viewCRS, this.crs);
        pt2 = CRSTransform.transformPoint(pt2, viewCRS, this.crs);
        measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(pt1, pt2, this.crs, null);
        // The moved line is a new result, so it is marked unsaved and its label is recomputed.
        saved = false;
        setLabels();
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent me) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent me) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> lpm) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] measuresInViewers, MouseEvent me) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] measuresInViewers, MouseEvent me) {
        return false;
    }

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
     * Replaces the result with a given line. The crs parameter is the source CRS of so, and the
     * line is converted into the internal CRS kept in the field. Objects that are not a
     * SpatialLine are ignored and leave the current result untouched. Unlike a line built from
     * clicks, Z values are kept as given.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject so) {
        if (so instanceof SpatialLine) {
            this.crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) so, crs, this.crs);
            saved = false;
            //set labels
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String viewCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String viewCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Returns null; no attribute function list is given for this control.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

    /**
     * Computes a value for an attribute function id. Endpoint X, Y and Z values are converted from
     * crs to displayCRS, and ground heights are derived from the converted Z. DISTANCE_XY is the
     * same XY distance shown in the label, and the linear reference and center Z values come from
     * the manager. Every other listed id returns null, and so does every call without results.
     */
    @Override
    public Double getAttributeFormula(int currentParameter, String displayCRS, MapViewer viewer) {
        if (!hasResults())
            return null;
        //point 1 of line
        if (currentParameter == MeasureAttributeFunction.POINT1_X)
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.POINT1_Y)
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.POINT1_Z)
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
            return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
            //point 2 of line
        else if (currentParameter == MeasureAttributeFunction.POINT2_X)
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.POINT2_Y)
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.POINT2_Z)
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
            return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        else if (currentParameter == MeasureAttributeFunction.DISTANCE_XYZ)
            return null;
        else if (currentParameter == MeasureAttributeFunction.DISTANCE_XY)
            return MeasureObjectUtil.getDistanceXY(measureObject);
        else if (currentParameter == MeasureAttributeFunction.DISTANCE_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.DISTANCE_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.DISTANCE_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LENGTH_XYZ)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LENGTH_XY)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LENGTH_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.AREA_XYZ)
            return null;
        else if (currentParameter == MeasureAttributeFunction.AREA_XY)
            return null;
        else if (currentParameter == MeasureAttributeFunction.SLOPE)
            return null;
        else if (currentParameter == MeasureAttributeFunction.SLANT)
            return null;
        else if (currentParameter == MeasureAttributeFunction.DISTANCE_OVER_CURVE)
            return null;
        else if (currentParameter == MeasureAttributeFunction.CLEARANCE)
            return null;
        else if (currentParameter == MeasureAttributeFunction.SPAN)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LREF_LENGTH)
            return measureManager.getLinearReferenceAttributeFormulaLength();
        else if (currentParameter == MeasureAttributeFunction.WIDTH_RAIL)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LENGTH_XYZ_2)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LENGTH_XY_2)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LENGTH_Z_2)
            return null;
        else if (currentParameter == MeasureAttributeFunction.RADIUS_CIRCLE)
            return null;
        else if (currentParameter == MeasureAttributeFunction.CENTER_POINT_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.CENTER_POINT_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.CENTER_POINT_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        else if (currentParameter == MeasureAttributeFunction.LREF_DISTANCE_XY)
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        else if (currentParameter == MeasureAttributeFunction.LREF_DISTANCE_Z)
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        else if (currentParameter == MeasureAttributeFunction.LREF_TIMESTAMP)
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        else if (currentParameter == MeasureAttributeFunction.CENTER_Z_RANGE)
            return measureManager.getCenterZRangeAttributeFormula();
        else if (currentParameter == MeasureAttributeFunction.CENTER_Z_MIN)
            return measureManager.getCenterZMinAttributeFormula();
        else if (currentParameter == MeasureAttributeFunction.CENTER_Z_MAX)
            return measureManager.getCenterZMaxAttributeFormula();
        else if (currentParameter == MeasureAttributeFunction.POINT3_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT4_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT5_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT6_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT7_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT8_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT9_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT10_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT11_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT12_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT13_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT14_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT15_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT16_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT17_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT18_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT19_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT20_X)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT3_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT4_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT5_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT6_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT7_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT8_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT9_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT10_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT11_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT12_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT13_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT14_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT15_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT16_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT17_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT18_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT19_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT20_Y)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT3_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT4_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT5_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT6_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT7_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT8_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT9_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT10_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT11_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT12_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT13_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT14_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT15_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT16_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT17_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT18_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT19_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.POINT20_Z)
            return null;
        else if (currentParameter == MeasureAttributeFunction.ANGLE)
            return null;
        // Ids not matched above also give null.
        return null;
    }

    /**
     * Every path returns null, with or without results, including for ATTACHMENTS.
     */
    @Override
    public Integer getAttributeFormulaInt(int currentParameter) {
        if (!hasResults())
            return null;
        if (currentParameter == MeasureAttributeFunction.ATTACHMENTS)
            return null;
        return null;
    }
}
