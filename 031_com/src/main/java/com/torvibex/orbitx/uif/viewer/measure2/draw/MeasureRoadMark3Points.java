/*
 * Runs a semi-automatic road marking measurement. The user places three points, a SemiAutomated
 * detector runs on them, and its output is sorted into center, left and right lines that are then
 * drawn, measured and exported. Most of the work happens inside drawMeasurement, which is called
 * again and again: it draws the clicked points until the third arrives, then starts detection,
 * then shows intermediate results while detection runs. On the first call after detection ends it
 * converts the results and sets crs. A non-null crs is the only flag behind hasResults, and
 * clearResults is the only method here that sets it back to null. Lengths, labels and focus come
 * from one primary line, chosen in the order center, left, right.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.geom.OPoint3D;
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

/*
 * Measurement of road marking with three points
 */

public class MeasureRoadMark3Points extends MeasureControl {

    /**
     * Shared manager that supplies unit formatting, display unit, linear reference and center Z
     * values, view focus and refresh. It is also passed to the edit and detection helpers built in
     * the constructor.
     */
    private MeasureManager measureManager;
    
    /**
     * Runs the road mark detection on the three clicked points. drawMeasurement polls it each
     * frame until it reports results, and acceptsMeasureClick refuses new clicks while it is busy.
     */
    private SemiAutomated semiAutomated;
    
    /**
     * Stays null until detection results have been taken over, then holds
     * MeasureManager.INTERN_CRS. hasResults only tests whether it is non-null, so setting it is
     * what moves drawMeasurement from its point drawing branch to its result drawing branch.
     */
    private String crs;
    /**
     * Merged line built from all center line objects, or null when detection produced none. The
     * left and right fields below follow the same rule for their roles.
     */
    private MeasureObject centerLine;
    private MeasureObject leftLine;
    private MeasureObject rightLine;
    
    /**
     * Per-detection line objects for each role, all in INTERN_CRS and tagged with their detector
     * group id. The merged lines are rebuilt from these arrays in drawMeasurement and clearSaved.
     * All three getters that export results read these arrays, not the merged lines.
     */
    private MeasureObject[] centerLineObjects;
    private MeasureObject[] leftLineObjects;
    private MeasureObject[] rightLineObjects;
    
    /**
     * Formatted length strings keyed "lengthXYZ", "lengthXY" and "lengthZ". setLabels fills it and
     * getInfoProperties reads it; the map is empty again after clearResults.
     */
    private HashMap<String, String> labelValues;
    
    /**
     * Handles moving, removing and inserting measurement handles; every handle editing override
     * below passes its call straight to it.
     */
    private EditUtil editUtil;
    
    /**
     * Set by setSaved and cleared by clearResults and clearSaved; isSaved reports it.
     */
    private boolean saved;

    public MeasureRoadMark3Points(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The edit helper gets a reference back to this control, so it is built with the manager
        // already assigned on the line above.
        this.editUtil = new EditUtil(this.measureManager, this, false);
        // The detector is configured for the road mark feature type, the same type getMeasureType
        // turns into a spatial type.
        this.semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_ROAD_MARK);
        this.labelValues = new HashMap<String, String>();
    }
    
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_ROAD_MARK, 0);
    }

    @Override
    public int getMode() {
        return 32;
    }

    @Override
    public String getDescription() {
        return MeasureRoadMark3Points.getTitle();
    }
    
    static public String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.roadmark_3points", "Road mark with 3 points");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // While detection is running, any further measure click is refused, so the point list
        // cannot change under a running detection.
        if (semiAutomated.busy()) {
            return false;
        } else {
            return true;
        }
    }
    
    @Override
    public void clearResults(int index) {
        // Detection is stopped first, so a detection that is still running cannot deliver results
        // into the state that is reset below.
        semiAutomated.stop();
        // Nulling crs makes hasResults false, which sends the next drawMeasurement call back to
        // collecting points.
        crs = null;
        centerLine = null;
        leftLine = null;
        rightLine = null;
        centerLineObjects = null;
        leftLineObjects = null;
        rightLineObjects = null;
        labelValues.clear();
        this.saved = false;
    }

    /**
     * Returns the result panel rows in a fixed order: length XY, length XYZ, length Z, then the
     * linear reference and center Z range rows added by the manager, then the error row. Without
     * results, the same rows are created as empty placeholders. The threshold is shown as the
     * error only when minimumThreshold is false; otherwise that slot gets a default row.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double threshold, boolean minimumThreshold) {
        if (!hasResults()) {
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));
            measureManager.addLinearReferenceInfoProperty(list, true);
            measureManager.addCenterZRangeInfoProperty(list, true);
            if (minimumThreshold == false) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list with default rows until it has MeasureManager.MAX_LABELS_RESULT
            // entries, so the panel always gets the same row count. A list that is already that
            // long or longer is left as it is.
            for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        } else {
            // These values come from setLabels; if it has not run since the last clear, the
            // lookups return null and the rows carry null values.
            String lxyz = labelValues.get("lengthXYZ");
            String lxy = labelValues.get("lengthXY");
            String lz = labelValues.get("lengthZ");
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lxy, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            list.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lxyz, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            list.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), lz, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            measureManager.addLinearReferenceInfoProperty(list, false);
            measureManager.addCenterZRangeInfoProperty(list, false);
            if (minimumThreshold == false) {
                list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(threshold, 3), ""));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }
    }
    
    //Return the main measurement object, either the center line, left or right line
    private MeasureObject getPrimaryMeasureObject() {
        // Priority order is center, then left, then right. For example, a detection with no center
        // line but one left and one right line measures the left line.
        if (centerLine != null) {
            return centerLine;
        } else if (leftLine != null) {
            return leftLine;
        } else if (rightLine != null) {
            return rightLine;
        } else {
            return null;
        }
    }

    /**
     * Recomputes the three length labels from the primary line. With no line at all, the map stays
     * empty and the bounds coordinate is not updated.
     */
    @Override
    public void setLabels() {
        labelValues.clear();
        
        MeasureObject mo = getPrimaryMeasureObject();
        if (mo != null) {
            // The returned array is read as XYZ length at index 0, XY length at index 1 and Z
            // length at index 2, computed in the internal CRS the lines were built in.
            double[] aLengths = MeasureObjectUtil.calculateLengths(mo, MeasureManager.INTERN_CRS);
            String strLxyz = measureManager.getUnitValue1(aLengths[0], 3, false);
            labelValues.put("lengthXYZ", strLxyz);
            String strLxy = measureManager.getUnitValue1(aLengths[1], 3, false);
            labelValues.put("lengthXY", strLxy);
            String strLz = measureManager.getUnitValue1(aLengths[2], 3, false);
            labelValues.put("lengthZ", strLz);
            
            // Hands the manager a coordinate taken from the primary line's bounds, alongside the
            // labels.
            measureManager.setBoundsCoordinate(mo.getCRSCoordinateFromBounds());
        }   
    }

    /**
     * True only once drawMeasurement has taken over the detection results and set crs.
     */
    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }
    
    /**
     * Besides drawing, this method advances the measurement. With fewer than three points it draws
     * the user's points. On the third point it starts detection. While detection runs it draws
     * intermediate results. On the first call after detection ends it turns the results into
     * stored lines. Callers therefore need to keep repainting for results to appear.
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewerComponent, PointMeasurement listPoints[], ViewerMeasurement listPointsViewers[], ViewProjection viewProjection, String defaultCRS, OPoint3D roverPos, Point mousePos, Rectangle renderingArea, GraphicAttributes graphicAttributes, boolean drawMeasureHandles, boolean drawDetectionTarget, boolean evaluationMode) { 
        if (hasResults()) {
            //Draw the detected lines, transformed to the view's CRS
            if (centerLine != null) {
                // Stored lines are in the internal CRS, so each one is transformed to the view's
                // CRS before projection. The stored field itself is left unchanged.
                MeasureObject cl = centerLine.transformTo(defaultCRS);
                SpatialObject so = cl.getObject();
                DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                // Draws the line's vertices as handle images through the viewer component, using
                // the mouse position and the limited image value from the graphic attributes.
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent, so, viewProjection, mousePos, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            }
            if (leftLine != null) {
                MeasureObject ll = leftLine.transformTo(defaultCRS);
                SpatialObject so = ll.getObject();
                DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent, so, viewProjection, mousePos, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            }
            if (rightLine != null) {
                MeasureObject rl = rightLine.transformTo(defaultCRS);
                SpatialObject so = rl.getObject();
                DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent, so, viewProjection, mousePos, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            }
        } else {
            //Calculate semi-detection and draw the result
            boolean inProcess = semiAutomated.drawIntermediateResults(g, viewProjection);
            // While the detector reports that it is still working, only its intermediate drawing
            // is shown; results are not collected and no points are drawn this frame.
            if (inProcess) {
                return;
            }

            // Runs once per detection. Setting crs here makes hasResults true, so later frames
            // take the result branch above.
            if (semiAutomated.hasResults()) {
                this.crs = MeasureManager.INTERN_CRS;
                ArrayList<MeasureObject> centerLineList = new ArrayList<MeasureObject>();
                ArrayList<MeasureObject> leftLineList = new ArrayList<MeasureObject>();
                ArrayList<MeasureObject> rightLineList = new ArrayList<MeasureObject>();
                MeasureObject[] measureObjects = semiAutomated.getMeasureObjects();
                // Each detected object is sorted by the role found in its properties and copied as
                // a line in the internal CRS, keeping its group id. An object matching none of the
                // three roles is dropped.
                for (int i = 0; i < measureObjects.length; i++) {
                    MeasureObject mm = measureObjects[i];
                    TreeMap<String, Object> map = mm.getProperties();
                    int groupId = DetectionManager.getGroupId(map);
                    if (DetectionManager.isCenterLine(map)) {
                        MeasureObject mml = MeasureObjectUtil.createMeasureObjectLine(mm, this.crs);
                        mml.setGroupId(groupId);
                        centerLineList.add(mml);
                    } else if (DetectionManager.isLeftLine(map)) {
                        MeasureObject mml = MeasureObjectUtil.createMeasureObjectLine(mm, this.crs);
                        mml.setGroupId(groupId);
                        leftLineList.add(mml);
                    } else if (DetectionManager.isRightLine(map)) {
                        MeasureObject mml = MeasureObjectUtil.createMeasureObjectLine(mm, this.crs);
                        mml.setGroupId(groupId);
                        rightLineList.add(mml);
                    }
                }
                // Exactly one role group is marked as parent: center lines if any exist, otherwise
                // left lines, otherwise right lines. For example, with 0 center, 2 left and 1
                // right objects, both left objects are marked and the right one is not. This
                // follows the same order as getPrimaryMeasureObject.
                boolean parentFound = false;
                centerLineObjects = centerLineList.toArray(new MeasureObject[0]);
                if (centerLineObjects.length > 0) {
                    for (int i = 0; i < centerLineObjects.length; i++) {
                        centerLineObjects[i].setParentObject(true);
                    }
                    parentFound = true;
                }
                leftLineObjects = leftLineList.toArray(new MeasureObject[0]);
                if ((parentFound == false) && (leftLineObjects.length > 0)) {
                    for (int i = 0; i < leftLineObjects.length; i++) {
                        leftLineObjects[i].setParentObject(true);
                    }
                    parentFound = true;
                }
                rightLineObjects = rightLineList.toArray(new MeasureObject[0]);
                if ((parentFound == false) && (rightLineObjects.length > 0)) {
                    for (int i = 0; i < rightLineObjects.length; i++) {
                        rightLineObjects[i].setParentObject(true);
                    }
                    parentFound = true;
                }

                //Fill these objects with points from lines
                this.centerLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(centerLineObjects, null);
                // Passing null as the CRS argument, as for the center line above, builds the
                // merged left and right lines from the per-detection arrays just filled.
                this.leftLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(leftLineObjects, null);
                this.rightLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(rightLineObjects, null);
                
                // The detector's results are cleared after they have been copied into this
                // control's fields.
                semiAutomated.clearResults();
                
                // Views are focused on the primary line, if one exists. If detection found no line
                // of any role, focusing is skipped, yet crs is already set and the measurement
                // counts as having results.
                MeasureObject mo = getPrimaryMeasureObject();
                if (mo != null) {
                    measureManager.focusAllViews(mo.getCRSCoordinateForFocusViews(measureManager));
                }
                
                // Labels are computed before the refresh so the panel shows the new lengths on the
                // redraw the refresh triggers.
                setLabels();
                measureManager.refresh(true);
            } else {
                // Branches on how many points the user has placed. Each case returns only if every
                // point converted to a world position. Otherwise it falls through to the
                // two-viewer arrows below.
                if (listPoints.length == 1) {
                    ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(listPoints, defaultCRS);
                    if (points.size() == 1) {
                        OPoint3D point = points.get(0);
                        if (roverPos != null) {
                            // With one point, an arrow runs from the point to the rover position,
                            // when that position is known.
                            DrawGraphicsUtil.drawArrowLine(g, viewProjection, point, roverPos, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        }
                        DrawGraphicsUtil.drawSpatialCoordinate(point.getCoordinate(), viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                        return;
                    }
                } else if (listPoints.length == 2) {
                    ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(listPoints, defaultCRS);
                    if (points.size() == 2) {
                        OPoint3D p1 = points.get(0);
                        OPoint3D p2 = points.get(1);
                        DrawGraphicsUtil.drawArrowLine(g, viewProjection, p1, p2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                        // Only the first point gets a handle here. The second is linked to the
                        // rover by an arrow drawn with a 0.3 composite, fainter than the main
                        // line.
                        DrawGraphicsUtil.drawSpatialCoordinate(p1.getCoordinate(), viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                        if (roverPos != null) {
                            DrawGraphicsUtil.drawArrowLine(g, viewProjection, p2, roverPos, graphicAttributes.getLineColor(), 0.3f, graphicAttributes.getLineStroke());
                        }
                        return;
                    }
                } else if (listPoints.length == 3) {
                    ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(listPoints, defaultCRS);
                    if (points.size() == 3) {
                        OPoint3D p1 = points.get(0);
                        OPoint3D p2 = points.get(1);
                        OPoint3D p3 = points.get(2);
                        
                        // The third point starts detection with an empty property map. Later
                        // frames take the intermediate drawing path until the detector finishes.
                        semiAutomated.start(new OPoint3D[] { p1, p2, p3 }, defaultCRS, new TreeMap<String, String>());
                        return;
                    }
                }
                
                // Drawn only when points are being taken in more than one viewer. These arrows use
                // the per-viewer point list, whose length can differ from listPoints.
                if (measureManager.isMeasureIn1Viewer() == false) {
                    // With one viewer point, an arrow runs from it to the mouse position.
                    if ((mousePos != null) && (listPointsViewers.length == 1)) {
                        DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(listPointsViewers[0], mousePos, viewProjection, g, renderingArea, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                    } else if (listPointsViewers.length == 2) {
                        DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(listPointsViewers[0], listPointsViewers[1], viewProjection, g, renderingArea, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                        if (mousePos != null) {
                            DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(listPointsViewers[1], mousePos, viewProjection, g, renderingArea, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), 0.3f, graphicAttributes.getLineStroke(), false);
                        }
                    } else if (listPointsViewers.length == 3) {
                        // With three viewer points, the second segment is drawn with a 0.3
                        // composite, in the same way as the segment to the mouse above.
                        DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(listPointsViewers[0], listPointsViewers[1], viewProjection, g, renderingArea, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                        DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(listPointsViewers[1], listPointsViewers[2], viewProjection, g, renderingArea, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), 0.3f, graphicAttributes.getLineStroke(), false);
                    }
                }
            }
        }
    }

    /**
     * Null until results exist, then the internal CRS in which the stored lines were built.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
    	return false;
    }
    
    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2Action) {
    	
    }
    
    /**
     * Draws onto a 2D map through the given affine transform, using the view definition's CRS.
     * Unlike drawMeasurement, it never starts detection or converts results. Only one or two
     * converted points are drawn; three or more points draw nothing here.
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement listPoints[], ViewDefinition viewDef, AffineTransform toMap2DPrinter, OPoint3D roverPos, GraphicAttributes graphicAttributes) {
    	if (hasResults()) {
            if (centerLine != null) {
                MeasureObject cl = centerLine.transformTo(viewDef.getCRS());
                SpatialObject so = cl.getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, toMap2DPrinter, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (leftLine != null) {
                MeasureObject ll = leftLine.transformTo(viewDef.getCRS());
                SpatialObject so = ll.getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, toMap2DPrinter, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
            if (rightLine != null) {
                MeasureObject rl = rightLine.transformTo(viewDef.getCRS());
                SpatialObject so = rl.getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(so, toMap2DPrinter, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            }
        } else {
            // Branches on the number of converted points rather than on listPoints.length, so
            // points that fail to convert reduce the count.
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(listPoints, viewDef.getCRS());
            if (points.size() == 1) {
                OPoint3D point = points.get(0);
                if (roverPos != null) {
                    DrawGraphicsUtil.drawArrowLineOnMap2D(g, toMap2DPrinter, point, roverPos, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point.getCoordinate(), toMap2DPrinter, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else if (points.size() == 2) {
                OPoint3D p1 = points.get(0);
                OPoint3D p2 = points.get(1);
                DrawGraphicsUtil.drawArrowLineOnMap2D(g, toMap2DPrinter, p1, p2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(p1.getCoordinate(), toMap2DPrinter, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                if (roverPos != null) {
                    // As in the viewer drawing, the segment to the rover uses a 0.3 composite.
                    DrawGraphicsUtil.drawArrowLineOnMap2D(g, toMap2DPrinter, p2, roverPos, graphicAttributes.getLineColor(), 0.3f, graphicAttributes.getLineStroke());
                }
            }
        }
    }

    /**
     * Concatenates the per-detection lines in the order center, left, right. With no results the
     * arrays are null and an empty array is returned.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        ArrayList<MeasureObject> aList = new ArrayList<MeasureObject>();
        if (centerLineObjects != null) {
            for (int i = 0; i < centerLineObjects.length; i++) {
                aList.add(centerLineObjects[i]);
            }
        }
        if (leftLineObjects != null) {
            for (int i = 0; i < leftLineObjects.length; i++) {
                aList.add(leftLineObjects[i]);
            }
        }
        if (rightLineObjects != null) {
            for (int i = 0; i < rightLineObjects.length; i++) {
                aList.add(rightLineObjects[i]);
            }
        }
        // A new array is returned each time, but it holds the same MeasureObject instances as the
        // fields.
        return aList.toArray(new MeasureObject[0]);
    }
    
    /**
     * Merges every per-detection line of all three roles into one line object in defaultCRS.
     * Returns null when there are no results.
     */
    @Override
    public MeasureObject getSpatialObject(String defaultCRS) {
        if (hasResults()) {
            ArrayList<MeasureObject> aList = new ArrayList<MeasureObject>();
            if (centerLineObjects != null) {
                for (int i = 0; i < centerLineObjects.length; i++) {
                    aList.add(centerLineObjects[i]);
                }
            }
            if (leftLineObjects != null) {
                for (int i = 0; i < leftLineObjects.length; i++) {
                    aList.add(leftLineObjects[i]);
                }
            }
            if (rightLineObjects != null) {
                for (int i = 0; i < rightLineObjects.length; i++) {
                    aList.add(rightLineObjects[i]);
                }
            }
            // The merge is done again on each call and is not cached.
            MeasureObject lineC = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(aList.toArray(new MeasureObject[0]), defaultCRS);
            return lineC;
        }
        return null;
    }
    
    /**
     * Gathers the same center, left, right sequence as getSpatialObject but returns the list form
     * from MeasureObjectUtil in defaultCRS. Returns null when there are no results.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int lineWidth, String defaultCRS) {
        if (hasResults()) {
            ArrayList<MeasureObject> aList = new ArrayList<MeasureObject>();
            if (centerLineObjects != null) {
                for (int i = 0; i < centerLineObjects.length; i++) {
                    aList.add(centerLineObjects[i]);
                }
            }
            if (leftLineObjects != null) {
                for (int i = 0; i < leftLineObjects.length; i++) {
                    aList.add(leftLineObjects[i]);
                }
            }
            if (rightLineObjects != null) {
                for (int i = 0; i < rightLineObjects.length; i++) {
                    aList.add(rightLineObjects[i]);
                }
            }
            ArrayList<MeasureObject> list = MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(aList.toArray(new MeasureObject[0]), defaultCRS);
            return list;
        }
        return null;
    }
    
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }
    
    @Override
    public MeasureObject getSpatialObject2(int lineWidth, String defaultCRS) {
        return null;
    }
    
    @Override
    public SpatialBox getDisplayBox(String defaultCRS) {
        return null;
    }
    
    @Override
    public void setDisplayBox(SpatialBox box) {
        
    }
    
    @Override
    public void changedMeasureOptions() {
        
    }
    
    /**
     * Measuring across two viewers is accepted once at least three points are collected, matching
     * the three points that start detection.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> listPoints) {
        if (listPoints.size() >= 3) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement listPointsViewers[], MouseEvent evt) {
        return editUtil.canReplaceMeasureHandle(viewerComponent, listPointsViewers, evt);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement listPointsViewers[], MouseEvent evt) {
        editUtil.replaceMeasureHandle(viewerComponent, listPointsViewers, evt);
    }

    /**
     * The edit helper is called with the constant 2 as its extra argument.
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent evt) {
        return editUtil.canRemoveMeasureHandle(viewerComponent, evt, 2);
    }
    
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent evt) {
        editUtil.removeMeasureHandle(viewerComponent, evt);
    }
    
    /**
     * A double click never ends this measurement; it progresses only through the third point and
     * detection.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> listPoints) {
        return false;
    }
    
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement listPoints2d[], MouseEvent evt) {
        return editUtil.aboveLineSegment(viewerComponent, listPoints2d, evt);
    }
    
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement listPoints[], MouseEvent evt) {
        return editUtil.addPointWhenAboveLineSegment(mapViewer, listPoints, evt);
    } 
    
    /**
     * Only sets the flag; the line fields are left unchanged.
     */
    @Override
    public void setSaved() {
        this.saved = true;
    }
    
    @Override
    public void clearSaved() {
        this.saved = false;
        // Clearing the saved state rebuilds the merged lines from the per-detection arrays, the
        // same way drawMeasurement first built them after detection.
        this.centerLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(centerLineObjects, null);
        this.leftLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(leftLineObjects, null);
        this.rightLine = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(rightLineObjects, null);
    }
    
    @Override
    public boolean isSaved() {
        return saved;
    }
    
    @Override
    public DisplayHotspotList getDisplayHandles(String defaultCRS) {
    	return null;
    }
    
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
    	return null;
    }
    
    /**
     * Returns null for every id until results exist. Lengths are measured on the primary line in
     * the internal CRS. Linear reference and center Z values come from the manager. Any id not
     * listed also falls through to null.
     */
    @Override
    public Double getAttributeFormula(int id, String crs, MapViewer mapViewer) {
        if (hasResults() == false) {
            return null;
        }
        // Only the length, linear reference and center Z attributes have a value for this measurement
        if (id == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_XYZ) {
            // With all three merged lines null, getPrimaryMeasureObject returns null and that null
            // is what the length helper receives.
            return MeasureObjectUtil.getLengthXYZ(getPrimaryMeasureObject(), MeasureManager.INTERN_CRS);
        } else if (id == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(getPrimaryMeasureObject(), MeasureManager.INTERN_CRS);
        } else if (id == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(getPrimaryMeasureObject(), MeasureManager.INTERN_CRS);
        } else if (id == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (id == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (id == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (id == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (id == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (id == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (id == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (id == MeasureAttributeFunction.LREF_LENGTH) {
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (id == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (id == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (id == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (id == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (id == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (id == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (id == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (id == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (id == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (id == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (id == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (id == MeasureAttributeFunction.ANGLE) {
            return null;
        }
        return null;
    }

    /**
     * Returns null for every id, with or without results, including ATTACHMENTS.
     */
    @Override
    public Integer getAttributeFormulaInt(int id) {
        if (hasResults() == false) {
            return null;
        }
        if (id == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }
    
    /**
     * Lists the attribute ids offered for this measurement: the three lengths, in XYZ, XY, Z
     * order. A new list is built on each call.
     */
    static public ArrayList<Integer> getMeasureAttributeFunctions() {
        ArrayList<Integer> aList = new ArrayList<Integer>();
        aList.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XYZ));
        aList.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XY));
        aList.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_Z));
        return aList;
    }
    
    @Override
    public void setNewSpatialObject(String defaultCRS, SpatialObject so) {
    	
    }
    
    @Override
    public void createPointCloudSelection() {
        
    }
}
