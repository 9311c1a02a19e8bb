package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame3D;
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
import java.util.TreeMap;

/**
 * Class to measure a wall with two points.
 */
public class MeasureWall2Points extends MeasureControl {

    /**
     * Measure manager.
     */
    private MeasureManager measureManager;

    /**
     * Semi-automated measure tool.
     */
    private SemiAutomated semiAutomated;

    /**
     * CRS of the measure object.
     */
    private String crs;

    /**
     * Measure object.
     */
    private MeasureObject measureObject;

    /**
     * Labels
     */
    private HashMap<String, String> labels;

    /**
     * Measure saved
     */
    private boolean saved;

    /**
     * Edit utility for measuring.
     */
    private EditUtil editUtil;

    /**
     * Creates a measure control.
     *
     * @param measureManager measure manager
     */
    public MeasureWall2Points(MeasureManager measureManager) {
        super();
        this.measureManager = measureManager;
        editUtil = new EditUtil(measureManager, this, false);
        // The semi-automated detection is set up for walls. It produces the line once two points
        // are placed.
        semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_WALL);
        labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_WALL, 0);
    }

    @Override
    public int getMode() {
        return 55;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Gets the title of the measure tool.
     *
     * @return The title
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.wall_2points", "Wall with 2 points");
    }

    /**
     * Clicks are refused while the semi-automated wall detection is running.
     */
    @Override
    public boolean acceptsMeasureClick() {
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    /**
     * Stops the semi-automated run and empties the result fields. Setting crs to null makes
     * hasResults false. The viewer measurement count is not used.
     */
    @Override
    public void clearResults(int viewerMeasurementsNbr) {
        semiAutomated.stop();
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Both branches build the same row order: length XY, length XYZ, length Z, linear reference,
     * center Z range, then the error row, or a default row when error is true. The list is then
     * padded with default properties up to MAX_LABELS_RESULT. A list that is already that long is
     * neither padded nor cut.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double maximalError, boolean error) {
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy", "Length XY")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz", "Length XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z", "Length Z")));
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            if (!error) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        // These entries are filled by setLabels, which runs right after crs is set in
        // drawMeasurement. Before that, the lookups give null.
        String lengthXYZ = labels.get("lengthXYZ");
        String lengthXY = labels.get("lengthXY");
        String lengthZ = labels.get("lengthZ");
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        infoProperties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lengthXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), lengthZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!error) {
            // The error is shown with 3 decimals and no unit suffix.
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(maximalError, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }

    /**
     * Requires measureObject to be set. Within this class it runs only after drawMeasurement has
     * adopted a result.
     */
    @Override
    public void setLabels() {
        // Labels for the text properties in the information panel
        labels.clear();
        // Lengths come back in the order XYZ, XY, Z. They are computed in the internal CRS
        // whatever the display CRS is, and each is formatted with 3 decimals in the display unit.
        double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        String lengthXYZ = measureManager.getUnitValue1(lengths[0], 3, false);
        labels.put("lengthXYZ", lengthXYZ);
        String lengthXY = measureManager.getUnitValue1(lengths[1], 3, false);
        labels.put("lengthXY", lengthXY);
        String lengthZ = measureManager.getUnitValue1(lengths[2], 3, false);
        labels.put("lengthZ", lengthZ);
        // Bounds of the measure object
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * A result exists exactly when crs is set. crs and measureObject are assigned together in
     * drawMeasurement and cleared together in clearResults.
     */
    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Drawing also drives the measure. Each call checks, in order, for a finished line, a
     * detection still drawing intermediate results, a detection result to adopt, and then the
     * one-point preview or the two-point start. Changing this order changes when a result is
     * picked up.
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent view, PointMeasurement[] measures, ViewerMeasurement[] measures2D, ViewProjection viewProjection, String crs, OPoint3D tempPoint, Point tempPicking, Rectangle tempRect, GraphicAttributes attr, boolean inactive, boolean snapOnVectorLayer, boolean active) {
        // A finished line is drawn in the viewer's CRS, and nothing else is shown for it.
        if (hasResults()) {
            // Measure object and transform to the active CRS if necessary
            SpatialObject so = measureObject.transformTo(crs).getObject();
            // Draw line
            DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
            // Draw handles
            DrawGraphicsUtil.drawLimitedSpatialPoints(view, so, viewProjection, tempPicking, g, attr.getHandler(), attr.getHandlerComposite(), attr.getLimitedImageValue());
            return;
        }
        // While the detection draws intermediate results, no handles or previews are drawn.
        if (semiAutomated.drawIntermediateResults(g, viewProjection)) {
            return;
        }
        // A completed detection is adopted on the next repaint and becomes a line in the internal
        // CRS. Once crs is set, later repaints take the first branch and do not reach this block
        // again until clearResults.
        if (semiAutomated.hasResults()) {
            this.crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(), this.crs);
            // Clear semi-automated results
            semiAutomated.clearResults();
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
            // setLabels reads measureObject, so it must come after the assignment above. The
            // refresh then redraws with the finished line.
            setLabels();
            measureManager.refresh(true);
            return;
        }
        // With one point, a band perpendicular to the display is previewed between the point and
        // the cursor. If the world position count does not match the measure count, execution
        // falls through to the handle drawing for two viewers.
        if (measures.length == 1) {
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(measures, crs);
            if (points.size() == 1) {
                OPoint3D originPoint = points.get(0);
                if (tempPoint != null) {
                    // Move the points to the internal CRS
                    OPoint3D origin = CRSTransform.transformPoint(originPoint, crs, MeasureManager.INTERN_CRS);
                    // tempPoint is reassigned here, so from this line on it is in the internal
                    // CRS, not the view CRS.
                    tempPoint = CRSTransform.transformPoint(tempPoint, crs, MeasureManager.INTERN_CRS);
                    // Draw a perpendicular area
                    ReferenceFrame3D display = DisplayCRSUtil.getTargetPlaneWithPosition(MeasureManager.INTERN_CRS, origin);
                    // Local coordinates of tempPoint and origin
                    OPoint3D localOrigin = display.globalToLocal(origin);
                    OPoint3D localTempPoint = display.globalToLocal(tempPoint);
                    // The band spans the z range of both points in the local frame, extended by 1
                    // unit on each side, so it stays visible when both points share the same z.
                    // Example: local z values of 2.0 and 5.0 give a band from 1.0 to 6.0, and two
                    // equal z values of 3.0 give 2.0 to 4.0.
                    double maxZ = localOrigin.getZ();
                    if (localTempPoint.getZ() > maxZ) {
                        maxZ = localTempPoint.getZ();
                    }
                    double minZ = localOrigin.getZ();
                    if (localTempPoint.getZ() < minZ) {
                        minZ = localTempPoint.getZ();
                    }
                    OPoint2D local2DO = localOrigin.to2D();
                    OPoint2D local2DT = localTempPoint.to2D();
                    // Points of a rectangle perpendicular to the display
                    OPoint3D localP1 = OPoint3D.fromPoint2D(local2DO, maxZ + 1, true);
                    OPoint3D localP2 = OPoint3D.fromPoint2D(local2DO, minZ - 1, true);
                    OPoint3D localP3 = OPoint3D.fromPoint2D(local2DT, maxZ + 1, true);
                    OPoint3D localP4 = OPoint3D.fromPoint2D(local2DT, minZ - 1, true);
                    // To global CRS
                    OPoint3D globalP1 = display.localToGlobal(localP1);
                    OPoint3D globalP2 = display.localToGlobal(localP2);
                    OPoint3D globalP3 = display.localToGlobal(localP3);
                    OPoint3D globalP4 = display.localToGlobal(localP4);
                    // Corners are passed as top-origin, top-temp, bottom-temp, bottom-origin. This
                    // walks around the rectangle instead of crossing it.
                    SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(globalP1, globalP3, globalP4, globalP2);
                    // The area is built in the internal CRS and transformed back to the view CRS
                    // for drawing.
                    SpatialObject so = spatialArea.transformCRS(MeasureManager.INTERN_CRS, crs);
                    DrawGraphicsUtil.drawSpatialArea(so, viewProjection, g, GraphicAttributes.COLOR_PERPENDICULAR_AREA, 0.4f, attr.getOutlineAreaColor(), attr.getLineComposite(), 0);
                }
                // Draw point
                DrawGraphicsUtil.drawSpatialCoordinate(originPoint.getCoordinate(), viewProjection, g, attr.getHandler(), attr.getHandlerComposite());
                return;
            }
        } else if (measures.length == 2) {
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(measures, crs);
            if (points.size() == 2) {
                OPoint3D origin = points.get(0);
                OPoint3D end = points.get(1);
                // The occlusion list passed to the detection is always empty for this tool.
                TreeMap<Integer, Integer> occlusionList = new TreeMap<Integer, Integer>();
                // With two points, the semi-automated wall detection takes over. Nothing else is
                // drawn in this call, and its result is adopted in a later call.
                semiAutomated.start(new OPoint3D[]{origin, end}, crs, occlusionList);
                return;
            }
        }
        // Reached when no branch above returned, for example with zero points, three or more
        // points, or positions that could not be resolved.
        if (!measureManager.isMeasureIn1Viewer()) {
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measures2D, viewProjection, g, tempRect, attr.getHandler(), attr.getHandlerComposite());
        }
    }

    /**
     * Gets the CRS when the measure is successful.
     *
     * @return CRS when the measure is successful; null else.
     */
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

    /**
     * Draws the finished line, or the first point with an arrow to the cursor. With no point, or
     * with two or more points and no result, nothing is drawn.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] measures, ViewDefinition viewDefinition, AffineTransform transformation, OPoint3D tempPoint, GraphicAttributes attr) {
        if (hasResults()) {
            // Measure object and transform to the active CRS if necessary
            SpatialObject so = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            // Draw line
            DrawGraphicsUtil.drawSpatialLineOnMap2D(so, transformation, g, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
            return;
        }
        ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(measures, viewDefinition.getCRS());
        if (points.size() == 1) {
            OPoint3D originPoint = points.get(0);
            if (tempPoint != null) {
                // Draw line
                DrawGraphicsUtil.drawArrowLineOnMap2D(g, transformation, originPoint, tempPoint, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
            }
            // Draw point
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(originPoint.getCoordinate(), transformation, g, attr.getHandler(), attr.getHandlerComposite());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // The array always has one element, which is null while there is no result.
        MeasureObject[] measureObjects = new MeasureObject[1];
        measureObjects[0] = measureObject;
        return measureObjects;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        // Returns null when there is no result, as getSpatialObjects does.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String crs) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int step, String crs) {
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> sortedMeasuresInViews) {
        // Requires at least two sorted viewer measurements. Fewer returns false.
        if (sortedMeasuresInViews.size() >= 2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent view, ViewerMeasurement[] measures, MouseEvent me) {
        return editUtil.canReplaceMeasureHandle(view, measures, me);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent view, ViewerMeasurement[] measures, MouseEvent me) {
        editUtil.replaceMeasureHandle(view, measures, me);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent view, MouseEvent me) {
        return editUtil.canRemoveMeasureHandle(view, me, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent view, MouseEvent me) {
        editUtil.removeMeasureHandle(view, me);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> sortedMeasures) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent view, ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
        return editUtil.aboveLineSegment(view, viewerMeasurements, me);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
        return editUtil.addPointWhenAboveLineSegment(mapViewer, viewerMeasurements, me);
    }

    /**
     * saved is also reset to false by clearResults.
     */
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
    public void setNewSpatialObject(String spatialType, SpatialObject spatialObject) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String toCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String CRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Only these indexes give a value: 41, 42 and 43 for the XYZ, XY and Z lengths of the line in
     * the internal CRS; 67 and 76 to 79 from the manager's linear reference; 80 to 82 from its
     * center Z range. Every other index, listed or not, returns null, and so does any index before
     * a result exists.
     */
    @Override
    public Double getAttributeFormula(int tableIndexValue, String column, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }
        if (tableIndexValue == MeasureAttributeFunction.POINT1_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT1_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT1_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT2_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT2_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT2_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.DISTANCE_XY) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.DISTANCE_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.DISTANCE_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.DISTANCE_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.LENGTH_XYZ) {

            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);

        } else if (tableIndexValue == MeasureAttributeFunction.LENGTH_XY) {

            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);

        } else if (tableIndexValue == MeasureAttributeFunction.LENGTH_Z) {

            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);

        } else if (tableIndexValue == MeasureAttributeFunction.AREA_XYZ) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.AREA_XY) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.SLOPE) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.SLANT) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.CLEARANCE) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.SPAN) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.LREF_LENGTH) {

            return measureManager.getLinearReferenceAttributeFormulaLength();

        } else if (tableIndexValue == MeasureAttributeFunction.WIDTH_RAIL) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.LENGTH_XYZ_2) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.LENGTH_XY_2) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.LENGTH_Z_2) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.RADIUS_CIRCLE) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.CENTER_POINT_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.CENTER_POINT_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.CENTER_POINT_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {

            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();

        } else if (tableIndexValue == MeasureAttributeFunction.LREF_DISTANCE_XY) {

            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();

        } else if (tableIndexValue == MeasureAttributeFunction.LREF_DISTANCE_Z) {

            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();

        } else if (tableIndexValue == MeasureAttributeFunction.LREF_TIMESTAMP) {

            return measureManager.getLinearReferenceAttributeFormulaTimestamp();

        } else if (tableIndexValue == MeasureAttributeFunction.CENTER_Z_RANGE) {

            return measureManager.getCenterZRangeAttributeFormula();

        } else if (tableIndexValue == MeasureAttributeFunction.CENTER_Z_MIN) {

            return measureManager.getCenterZMinAttributeFormula();

        } else if (tableIndexValue == MeasureAttributeFunction.CENTER_Z_MAX) {

            return measureManager.getCenterZMaxAttributeFormula();

        } else if (tableIndexValue == MeasureAttributeFunction.POINT3_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT4_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT5_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT6_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT7_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT8_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT9_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT10_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT11_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT12_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT13_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT14_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT15_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT16_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT17_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT18_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT19_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT20_X) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT3_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT4_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT5_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT6_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT7_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT8_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT9_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT10_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT11_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT12_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT13_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT14_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT15_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT16_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT17_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT18_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT19_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT20_Y) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT3_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT4_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT5_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT6_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT7_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT8_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT9_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT10_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT11_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT12_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT13_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT14_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT15_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT16_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT17_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT18_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT19_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.POINT20_Z) {
            // Not possible for this measure tool
        } else if (tableIndexValue == MeasureAttributeFunction.ANGLE) {
            // Not possible for this measure tool
        }
        return null;
    }

    /**
     * No integer attribute is available for this tool, so the result is always null.
     */
    @Override
    public Integer getAttributeFormulaInt(int tableIndexValue) {
        if (!hasResults()) {
            return null;
        }
        if (tableIndexValue == MeasureAttributeFunction.ATTACHMENTS) {

            // Not possible for this measure tool

        }
        return null;
    }

    /**
     * Gets the measure attribute functions.
     * The attribute indexes are returned.
     *
     * @param steps Steps of the measure.
     * @return Measure attribute functions. Attribute index.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int steps) {
        // steps is ignored. The list holds the three length indexes answered by
        // getAttributeFormula, in the order XYZ, XY, Z.
        ArrayList<Integer> result = new ArrayList<Integer>();
        result.add(MeasureAttributeFunction.LENGTH_XYZ);
        result.add(MeasureAttributeFunction.LENGTH_XY);
        result.add(MeasureAttributeFunction.LENGTH_Z);
        return result;
    }
}
