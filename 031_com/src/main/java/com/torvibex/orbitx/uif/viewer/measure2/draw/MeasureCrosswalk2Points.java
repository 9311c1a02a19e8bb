/*
 * Lets the user mark a crosswalk with two clicks. While only the first point is set,
 * drawMeasurement previews stripes laid across the line toward the mouse. Once two points exist it
 * passes them to a semi-automated crosswalk detector. When that detector reports results, this
 * control adopts them as its area measurement. The adopted objects are stored in the manager's
 * internal CRS, and a non-null crs is the single flag that results exist, so clearResults must
 * reset it. setLabels sums their 3D and planar areas into the label map that getInfoProperties
 * reads, and the drawing, attribute and spatial-object getters all read the same stored array.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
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
 * An area-type measure control that the user cannot end by stopping or by double click; it is
 * finished only when drawMeasurement adopts the detector's objects.
 */
public class MeasureCrosswalk2Points extends MeasureControl {

    /**
     * Shared manager that supplies display units, the linear-reference and centre-Z rows, view
     * focusing and refresh.
     */
    private MeasureManager measureManager;
    /**
     * Detector for the crosswalk feature type, seeded with the two clicked points; drawMeasurement
     * takes over its objects once and then clears them from it.
     */
    private SemiAutomated semiAutomated;

    /**
     * Non-null only after detector results were adopted, and then always the internal CRS;
     * hasResults tests exactly this field.
     */
    private String crs;
    /**
     * Adopted crosswalk areas in the internal CRS, with the first one flagged as parent; null
     * before adoption and again after clearResults.
     */
    private MeasureObject[] measureObjects;
    /**
     * Formatted totals under the keys areaXYZ and areaXY, written by setLabels and read by
     * getInfoProperties; values are display text, not numbers.
     */
    private HashMap<String, String> labels;
    /**
     * Saved flag set by setSaved and cleared both by clearSaved and by clearResults.
     */
    private boolean saved;
    /**
     * Delegate for moving, removing and inserting handles, built for this control with false as
     * its last argument.
     */
    private EditUtil editUtil;

    /**
     * Creates the crosswalk detector and the edit helper; crs and measureObjects stay null until a
     * detection result is adopted.
     */
    public MeasureCrosswalk2Points(MeasureManager measureManager) {
        this.measureManager = measureManager;
        this.editUtil = new EditUtil(measureManager, this, false);
        this.semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_CROSSWALK);
        this.labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.AREA;
    }

    @Override
    public int getMeasureType() {
        // Spatial type looked up for the crosswalk feature type, with 0 passed as the second
        // argument.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_CROSSWALK, 0);
    }

    @Override
    public int getMode() {
        return 52;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        // Static so the title can be read without an instance; getDescription returns the same
        // text.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title." + "crosswalk_2points", "Crosswalk with 2 points");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Reports false while the detector is busy, so the caller is told not to take clicks
        // during a detection.
        return !semiAutomated.busy();
    }

    @Override
    public void clearResults(int valueInMeters) {

        // The detector is stopped along with the reset of the stored results, so clearing also
        // ends a detection in progress.
        semiAutomated.stop();

        // Setting crs to null is what turns hasResults false; measureObjects and labels are reset
        // with it so no stale totals remain.
        crs = null;
        measureObjects = null;
        labels.clear();

        saved = false;
    }


    /**
     * Builds the panel rows in a fixed order: area XYZ, area XY, the detected-feature row, the
     * linear-reference row, the centre-Z range row, then the error row. Without results every row
     * is an empty placeholder, and the helpers are called with true. With results the area rows
     * show the strings from labels with the squared suffix of the display unit. When defaultValue
     * is true the error row becomes the default property instead.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorInMeasureUnit, boolean defaultValue) {
        ArrayList<InfoProperty> result;

        if (!hasResults()) {
            result = new ArrayList<InfoProperty>();
            result.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label." + "area.xyz", "Area XYZ")));
            result.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label." + "area.xy", "Area XY")));
            semiAutomated.addFeatureDetectedInfoProperty(result, true);
            measureManager.addLinearReferenceInfoProperty(result, true);
            measureManager.addCenterZRangeInfoProperty(result, true);
            if (!defaultValue) {
                result.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label." + "error", "Error")));
            } else {
                result.add(InfoProperty.getDefaultInfoProperty());
            }
        } else {           
            // Both reads depend on setLabels having filled the map, which drawMeasurement does
            // right after adopting results.
            String areaXYZ = labels.get("areaXYZ");
            String areaXY = labels.get("areaXY");
            result = new ArrayList<InfoProperty>();
            result.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label." + "area.xyz", "Area XYZ"), areaXYZ, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
            result.add(new InfoProperty("areaXY", Settings.getLanguage("ext_panorama.measure.control.panel.label." + "area.xy", "Area XY"), areaXY, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
            semiAutomated.addFeatureDetectedInfoProperty(result, false);
            measureManager.addLinearReferenceInfoProperty(result, false);
            measureManager.addCenterZRangeInfoProperty(result, false);
            if (!defaultValue) {
                // Error is shown with 3 decimals and an empty unit suffix.
                result.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label." + "error", "Error"), Numbers.doubleToString(errorInMeasureUnit, 3), ""));
            } else {
                result.add(InfoProperty.getDefaultInfoProperty());
            }
        }

        // set default value for the other labels 
        for (int w = result.size(); w < MeasureManager.MAX_LABELS_RESULT; w++) {
            // Pads up to MAX_LABELS_RESULT; for example with a limit of 10 and six rows built,
            // four default rows are appended, while a list already at the limit gets none.
            result.add(InfoProperty.getDefaultInfoProperty());
        }

        return result;
    }

    /**
     * Recomputes both totals from the stored objects, so measureObjects must be non-null when it
     * runs. Each object's areas come from calculateAreas in the internal CRS, index 0 summed as
     * the 3D area and index 1 as the planar area; for example two stripes of 1.2 and 1.3 give a
     * total of 2.5. It also passes the centre of all objects' bounds to the manager for the linear
     * reference.
     */
    @Override
    public void setLabels() {

        // Cleared first so no total from an earlier result survives the recomputation.
        labels.clear();

        double totalSurface = 0;
        double totalSurfaceXY = 0;

        for (int w = 0; w < measureObjects.length; w++) {
            MeasureObject measureObject = measureObjects[w];
            double[] areas = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
            double areaXYZ = areas[0];
            double areaXY = areas[1];
            totalSurface += areaXYZ;
            totalSurfaceXY += areaXY;
        }

        // Each total is formatted by the manager into display text before it is stored under its
        // key.
        String areaXYZForLabel = measureManager.getUnitValue2(totalSurface, 5, false);
        labels.put("areaXYZ", areaXYZForLabel);

        String areaXYForLabel = measureManager.getUnitValue2(totalSurfaceXY, 5, false);
        labels.put("areaXY", areaXYForLabel);

        // set the bounds coordinate (for linear reference)
        CRSCoordinate boundsCoordinate = MeasureObjectUtil.getCenterBounds(measureObjects);
        measureManager.setBoundsCoordinate(boundsCoordinate);

    }

    /**
     * True exactly when crs is set, which in this class happens only when detector results are
     * adopted in drawMeasurement.
     */
    @Override
    public boolean hasResults() {
        return crs != null;
    }

    /**
     * Called on each repaint, and it also moves the measurement forward. In turn it draws adopted
     * results, lets the detector draw its progress, adopts finished detector results, draws the
     * one-point stripe preview, or starts detection once two points exist. Each of these branches
     * returns, so at most one happens per call. The two-viewer guide arrows at the end are drawn
     * only when none of them returned.
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewerComponent, PointMeasurement[] points, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String viewCRS, OPoint3D pixelPointToWorldPosition, Point currentMouseDrag, Rectangle bounds, GraphicAttributes gmt, boolean measuring, boolean moving, boolean drawAWhenOneHandleAtMouse) {
        if (this.hasResults()) {
            // the results were created already
            for (int w = 0; w < this.measureObjects.length; w++) {

                MeasureObject measureObject = this.measureObjects[w];
                // The result of transformTo is kept in a local variable, so the stored array keeps
                // its internal-CRS objects and a conversion is done on every draw.
                measureObject = measureObject.transformTo(viewCRS);
                SpatialObject transformedObject = measureObject.getObject();

                // Area fill and outline are drawn before the handles, so the handles paint on top.
                DrawGraphicsUtil.drawSpatialArea(transformedObject, viewProjection, g, gmt.getFillAreaColor(), gmt.getFillComposite(), gmt.getOutlineAreaColor(), gmt.getLineComposite(), gmt.getOutlineAreaStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent, transformedObject, viewProjection, currentMouseDrag, g, gmt.getHandler(), gmt.getHandlerComposite(), gmt.getLimitedImageValue());
            }

            return;
        }

        // While the detector has intermediate output to draw, it owns the frame and the rest of
        // this method is skipped.
        if (semiAutomated.drawIntermediateResults(g, viewProjection)) {
            return;
        }

        // Detector finished: its objects are taken over here once.
        if (semiAutomated.hasResults()) {

            // Setting crs makes hasResults true, so from the next repaint onward the first branch
            // draws these stored results instead.
            this.crs = MeasureManager.INTERN_CRS;
            // The detector's objects are converted into area objects in the internal CRS, the same
            // CRS setLabels and the attribute formulas use.
            this.measureObjects = MeasureObjectUtil.getMultipleMeasureObjectAreasFromMultipleMeasureObjectAreas(semiAutomated.getMeasureObjects(), this.crs);

            // set parent
            if (this.measureObjects.length > 0) {
                // Only the first object gets the parent flag. The detector's list is cleared right
                // after, so it will not report the same objects again on the next repaint.
                this.measureObjects[0].setParentObject(true);
            }

            // reset the list of detected crosswalks
            semiAutomated.clearResults();

            // set it to view 
            measureManager.focusAllViews(measureObjects[measureObjects.length - 1].getCRSCoordinateForFocusViews(measureManager));
            // Labels are computed after the objects are stored because setLabels reads
            // measureObjects; the refresh then lets the panel show the new totals.
            setLabels();
            measureManager.refresh(true);

            return;
        }

        // one point selected 
        if (points.length == 1) {

            // not yet finished
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(points, viewCRS);
            // The preview is drawn only when the single point resolves to one world position in
            // the view CRS; otherwise control falls through to the two-viewer arrows.
            if (worldPositions.size() == 1) {
                OPoint3D point0 = worldPositions.get(0);

                // This is the mouse position in world coordinates; without it only the first
                // point's handle is drawn.
                if (pixelPointToWorldPosition != null) {
                    DrawGraphicsUtil.drawArrowLine(g, viewProjection, point0, pixelPointToWorldPosition, gmt.getLineColor(), gmt.getLineComposite(), gmt.getLineStroke());

                    // Equal points would give a zero-length line, so the stripe preview is skipped
                    // and only the arrow and handle remain.
                    if (!point0.isEqual(pixelPointToWorldPosition)) {

                        // Line from the first point to the mouse, in the internal CRS, so the
                        // stripe sizes from ParametersUtils are applied in that CRS's local frame.
                        OLine3D origLine = OLine3D.fromPoints(CRSTransform.transformPoint(point0, viewCRS, MeasureManager.INTERN_CRS), CRSTransform.transformPoint(pixelPointToWorldPosition, viewCRS, MeasureManager.INTERN_CRS));

                        double currentLinePos = 0;
                        while (true) {
                            SpatialArea space = null;
                            // Local frame on the target plane at the first point; corners are
                            // built there in 2D and mapped back with localToGlobal.
                            ReferenceFrame3D frame = DisplayCRSUtil.getTargetPlaneWithPosition(MeasureManager.INTERN_CRS, origLine.getPoint0());
                            OPoint3D localOrigin = frame.globalToLocal(origLine.getPoint0());
                            OLine3D refLine = OLine3D.fromPoints(localOrigin, frame.globalToLocal(origLine.getPoint1()));

                            // Once the centre reaches the line's end no stripe is built, space
                            // stays null and the loop breaks below.
                            if (currentLinePos < refLine.getLength()) {
                                // length is the stripe's depth along the line and width is half of
                                // it, so each stripe spans from currentLinePos minus width to
                                // currentLinePos plus width.
                                double length = ParametersUtils.getStripeSizeCrosswalk();
                                double width = length / 2;

                                double newPosition = currentLinePos + length;

                                // build one stripe perpendicular to the line between the 2 points
                                OLine3D tmpLine3D = OLine3D.fromPoints(localOrigin, refLine.getPointAtDistance(refLine.getLength() + 1));
                                // tmpLine3D runs from the origin to a point 1 unit past the mouse
                                // end in the same direction; its end serves as the 2D direction
                                // point for the perpendiculars below.
                                OPoint3D linePoint = tmpLine3D.getPoint1();
                                OPoint2D directionPoint2D = linePoint.to2D();

                                // Half the crosswalk length, so each stripe reaches this far to
                                // each side of the line.
                                double distance2 = ParametersUtils.getLengthCrosswalk() / 2;

                                // First edge of the stripe, half a stripe before currentLinePos;
                                // with a stripe size of 0.5 the first stripe's edge lies at -0.25.
                                OPoint3D centerPoint3D1 = tmpLine3D.getPointAtDistance(currentLinePos - width);
                                OPoint2D centerPoint2D1 = centerPoint3D1.to2D();
                                OLine2D line2D1 = new OLine2D(centerPoint2D1, directionPoint2D, false);
                                // A perpendicular through the edge centre; line2D2 then yields
                                // points at signed distances along it, giving the left and right
                                // corners.
                                OLine2D lineAt901 = line2D1.getPerpendicular(centerPoint2D1);


                                OLine2D line2D2 = new OLine2D(centerPoint2D1, lineAt901.getPoint1(), false);
                                OPoint2D pointALeft = line2D2.getPointAtDistance(distance2);
                                OPoint2D pointARight = line2D2.getPointAtDistance(-distance2);

                                // Second edge: newPosition minus width equals currentLinePos plus
                                // width, half a stripe after the centre, for example 0.25 for the
                                // first stripe.
                                OPoint3D centerPoint3D2 = tmpLine3D.getPointAtDistance(newPosition - width);
                                OPoint2D centerPoint2D2 = centerPoint3D2.to2D();
                                OLine2D line2D3 = new OLine2D(centerPoint2D2, directionPoint2D, false);
                                OLine2D lineAt902 = line2D3.getPerpendicular(centerPoint2D2);


                                OLine2D line2D4 = new OLine2D(centerPoint2D2, lineAt902.getPoint1(), false);
                                OPoint2D pointBLeft = line2D4.getPointAtDistance(distance2);
                                OPoint2D pointBRight = line2D4.getPointAtDistance(-distance2);

                                // Each corner takes the Z of its edge centre in the local frame,
                                // so each edge keeps one height across the line.
                                OPoint3D pointALeft3D = OPoint3D.fromPoint2D(pointALeft, centerPoint3D1.getZ(), true);
                                OPoint3D pointARight3D = OPoint3D.fromPoint2D(pointARight, centerPoint3D1.getZ(), true);

                                OPoint3D pointBLeft3D = OPoint3D.fromPoint2D(pointBLeft, centerPoint3D2.getZ(), true);
                                OPoint3D pointBRight3D = OPoint3D.fromPoint2D(pointBRight, centerPoint3D2.getZ(), true);

                                // Corners go back from the local frame to global coordinates in
                                // the internal CRS.
                                OPoint3D newPointALeft3D = frame.localToGlobal(pointALeft3D);
                                OPoint3D newPointARight3D = frame.localToGlobal(pointARight3D);
                                OPoint3D newPointBLeft3D = frame.localToGlobal(pointBLeft3D);
                                OPoint3D newPointBRight3D = frame.localToGlobal(pointBRight3D);

                                // The corner order A-left, A-right, B-right, B-left walks around
                                // the rectangle, so its outline does not cross itself.
                                space = DrawUtil.createSpatialAreaFromPointTriplet(newPointALeft3D, newPointARight3D, newPointBRight3D, newPointBLeft3D);
                            }

                            if (space != null) {
                                // The preview stripe is converted into the view's CRS before
                                // drawing.
                                space = space.transformCRS(MeasureManager.INTERN_CRS, viewCRS);

                                // Fixed preview style: fill in the perpendicular-area colour at
                                // 0.4 opacity and an outline width of 0.
                                float opacity = 0.4F;
                                float width = 0;

                                DrawGraphicsUtil.drawSpatialArea(space, viewProjection, g, GraphicAttributes.COLOR_PERPENDICULAR_AREA, opacity, gmt.getOutlineAreaColor(), gmt.getLineComposite(), width);

                                // Next stripe centre is one gap plus one stripe further along.
                                currentLinePos += ParametersUtils.getSpaceSizeCrosswalk() + ParametersUtils.getStripeSizeCrosswalk();
                            } else {
                                // The only exit from the loop, taken once no stripe was built for
                                // the current position.
                                break;
                            }
                        }
                    }
                }

                // The first point's handle is drawn after the preview, so it stays visible above
                // the stripes.
                DrawGraphicsUtil.drawSpatialCoordinate(point0.getCoordinate(), viewProjection, g, gmt.getHandler(), gmt.getHandlerComposite());

                return; // not finished
            }
        } // two point selected
        else if (points.length == 2) {
            // not yet finished
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(points, viewCRS);
            // Both clicks resolved: detection starts with them and an empty options map, and its
            // output is picked up later by the detector branches above.
            if (worldPositions.size() == 2) {
                OPoint3D point0 = worldPositions.get(0);
                OPoint3D point1 = worldPositions.get(1);

                TreeMap options = new TreeMap();
                semiAutomated.start(new OPoint3D[]{point0, point1}, viewCRS, options);

                return; // not finished
            }
        }

        // Reached only when no branch above returned. When measuring across two viewers, the guide
        // arrow runs from the one viewer measurement to the mouse drag, or between the two viewer
        // measurements.
        if (!measureManager.isMeasureIn1Viewer()) {
            if (currentMouseDrag != null && viewerMeasurements.length == 1) {
                DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(viewerMeasurements[0], currentMouseDrag, viewProjection, g, bounds, gmt.getHandler(), gmt.getHandlerComposite(), gmt.getLineColor(), gmt.getLineComposite(), gmt.getLineStroke(), true);
            } else if (viewerMeasurements.length == 2) {
                DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewProjection, g, bounds, gmt.getHandler(), gmt.getHandlerComposite(), gmt.getLineColor(), gmt.getLineComposite(), gmt.getLineStroke(), true);
            }
        }
    }

    @Override
    public String getCRS() {
        // Null until results exist, then the internal CRS in which measureObjects are kept.
        return this.crs;
    }

    /**
     * The measurement ends when drawMeasurement adopts detector results, not when the user stops
     * it.
     */
    @Override
    public boolean canStopMeasurement() {
        // two points are needed 
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Reported as not possible, although drawOnMap2D still draws stored results and the
        // one-point preview.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions MeasureMap2DActionsObject) {
        // not implemented for map2DMeasure
    }

    /**
     * On the 2D map, adopted results are drawn as filled areas in the map's CRS without handles.
     * Before that, with one resolved point, only the arrow to the mouse and the handle are drawn;
     * there is no stripe preview here, and detection is never started from this method.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] points, ViewDefinition viewDefinition, AffineTransform at, OPoint3D pixelPointToWorldPosition, GraphicAttributes gmt) {
        if (this.hasResults()) {
            // the results were created already
            for (int w = 0; w < this.measureObjects.length; w++) {
                MeasureObject measureObject = this.measureObjects[w];
                measureObject = measureObject.transformTo(viewDefinition.getCRS());
                SpatialObject transformedObject = measureObject.getObject();

                DrawGraphicsUtil.drawSpatialAreaOnMap2D(transformedObject, at, g, gmt.getFillAreaColor(), gmt.getFillComposite(), gmt.getOutlineAreaColor(), gmt.getLineComposite(), gmt.getOutlineAreaStroke());
            }

            return;
        }

        // one point selected, not yet finished
        ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(points, viewDefinition.getCRS());
        // Any other number of resolved points draws nothing on the map.
        if (worldPositions.size() == 1) {
            OPoint3D point0 = worldPositions.get(0);

            if (pixelPointToWorldPosition != null) {
                DrawGraphicsUtil.drawArrowLineOnMap2D(g, at, point0, pixelPointToWorldPosition, gmt.getLineColor(), gmt.getLineComposite(), gmt.getLineStroke());
            }

            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point0.getCoordinate(), at, g, gmt.getHandler(), gmt.getHandlerComposite());
        }
    }


    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns the stored array itself, which is null without results.
        return this.measureObjects;
    }

    @Override
    public MeasureObject getSpatialObject(String crsCode) {
        // The stored areas are merged into one object in the requested CRS; without results the
        // method returns null.
        if (hasResults()) {
            MeasureObject spatialObject = MeasureObjectUtil.getMeasureObjectAreaFromMultipleMeasureObjectAreas(measureObjects, crsCode);
            return spatialObject;
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int code, String crsCode) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int code, String crsCode) {
        if (hasResults()) {
            // One object per stored area, each in the requested CRS.
            ArrayList<MeasureObject> spatialObjects = MeasureObjectUtil.getListMeasureObjectAreaFromMultipleMeasureObjectAreas(measureObjects, crsCode);
            return spatialObjects;
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }


    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // at least 2 clicks must be done in the views
        if (viewerMeasurements.size() >= 2) {
            return true;
        } else {
            // not enough viewer measurements
            return false;
        }
    }


    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // Handle editing is forwarded to EditUtil, which holds this control.
        return editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurements, mouseEvent);
    }
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurements, mouseEvent);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        // at least 3 handles must be there 
        return editUtil.canRemoveMeasureHandle(viewerComponent, mouseEvent, 3);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        editUtil.removeMeasureHandle(viewerComponent, mouseEvent);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
        // A double click never ends this measurement either.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return editUtil.aboveLineSegment(viewerComponent, viewerMeasurements, mouseEvent);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return editUtil.addPointWhenAboveLineSegment(mapViewer, viewerMeasurements, mouseEvent);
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

    /**
     * The given object is ignored; measureObjects is filled only from detector results.
     */
    @Override
    public void setNewSpatialObject(String crsInternMeasurement, SpatialObject spatialObject) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    // methods for point clouds
    @Override
    public SpatialBox getDisplayBox(String crsIntern) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    @Override
    public void createPointCloudSelection() {        
    }    
    
    @Override
    public DisplayHotspotList getDisplayHandles(String crsIntern) {
        return null;
    }


    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    // for Formula about the attributes ****************************************
    @Override
    public Double getAttributeFormula(int selectedMeasureAttribute, String crsIntern, MapViewer mapViewer) {
        // Null until results exist. Point, distance, length and the other geometric codes give
        // null. Code 51 and code 52 are recomputed from the stored objects with
        // calculateAreasForList, and the linear-reference and centre-Z codes are answered by the
        // manager.
        if (!hasResults()) {
            return null;
        }

        if (selectedMeasureAttribute == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (selectedMeasureAttribute == 51) {
            // Code 51 returns index 1 of the computed pair and code 52 returns index 0; setLabels
            // reads the same indices from calculateAreas as the XY and XYZ areas.
            return new Double(MeasureObjectUtil.calculateAreasForList(measureObjects, MeasureManager.INTERN_CRS)[1]);
        } else if (selectedMeasureAttribute == 52) {
            return new Double(MeasureObjectUtil.calculateAreasForList(measureObjects, MeasureManager.INTERN_CRS)[0]);
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LREF_LENGTH) {
            // Answered by the manager rather than from this control's objects.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Centre-Z range, minimum and maximum all come from the manager as well.
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (selectedMeasureAttribute == MeasureAttributeFunction.ANGLE) {
            return null;
        } else {
            // Any code not matched above also yields null.
            return null;
        }
    }

    @Override
    public Integer getAttributeFormulaInt(int selectedMeasureAttribute) {
        // Every path in this method returns null, with or without results.
        if (!hasResults()) {
            return null;
        }

        if (selectedMeasureAttribute == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Static list of the attribute ids this control offers, area XYZ first and then area XY.
     * measureType is not read, and a new list is built on each call.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType) {

        // attribute function ids
        ArrayList<Integer> functionNames = new ArrayList<Integer>();
        functionNames.add(Integer.valueOf(MeasureAttributeFunction.AREA_XYZ));
        functionNames.add(Integer.valueOf(MeasureAttributeFunction.AREA_XY));

        return functionNames;
    }
}
