package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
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
import java.util.TreeMap;

/**
 * Measure multiple ridges (semi-automated)
 */
public class MeasureMultipleRidgeSnap extends MeasureControl {
    private MeasureManager measureManager;
    private SemiAutomated semiAutomated;
    private String crs;
    private MeasureObject[] measureObjects;
    private HashMap<String, String> labels;
    private boolean saved;
    private EditUtil editUtil;

    /**
     * Constructor
     *
     * @param measureManager MeasureManager
     */
    public MeasureMultipleRidgeSnap(MeasureManager measureManager) {
        this.measureManager = measureManager;
        editUtil = new EditUtil(this.measureManager, this, false);
        // The detector is set up for multiple ridges, with single ridge as the second feature
        // type.
        semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_MULTIPLE_RIDGE, DetectorManager.FEATURETYPE_RIDGE);
        labels = new HashMap<String, String>();
    }

    /**
     * Type of control
     *
     * @return Type of control
     */
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    /**
     * Return the measure type (the corresponding spatial type)
     *
     * @return Measure type (LINE, PLANE, ...)
     */
    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_MULTIPLE_RIDGE, 0);
    }

    /**
     * Unique key for the measurement mode
     *
     * @return MeasureMode
     */
    @Override
    public int getMode() {
        // This key must stay distinct from other controls' mode keys.
        return 49;
    }

    /**
     * Get the description of the mode measure measurement.
     *
     * @return Description of the measure control
     */
    @Override
    public String getDescription() {
        return getTitle();
    }


    /**
     * Return the name of the measure. It is used for the mode panel of the user interface
     *
     * @return Name of the measure, as String
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.multiple.ridge.snap", "Multiple snap ridges");
    }


    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are refused while detection runs, so the point list cannot change under it.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }



    @Override
    public void clearResults(int remainingPoints) {
        // Running detection is stopped before the state is cleared. Setting crs to null makes
        // hasResults() false, so the next draw goes back to point collection.
        semiAutomated.stop();
        crs = null;
        measureObjects = null;
        labels.clear();
        saved = false;

    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double resultingRMSError, boolean reset) {
        // Both branches emit the same rows in the same order: XY, XYZ, Z, linear reference, center
        // Z range, then error. The empty variant marks the rows as present but without values.
        if (!hasResults()) {
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));
            measureManager.addLinearReferenceInfoProperty(properties, true);
            measureManager.addCenterZRangeInfoProperty(properties, true);
            // With reset, the error row becomes a default entry instead of an empty or valued one.
            if (!reset) {
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }

            // The list is padded with default entries up to MAX_LABELS_RESULT. If it already has
            // that many, nothing is added.
            int count = properties.size();
            for (int pointIndex = count; pointIndex < MeasureManager.MAX_LABELS_RESULT; pointIndex++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        } else {
            // The labels are filled by setLabels(), so they exist whenever results exist.
            String labelXYZ = labels.get("lengthXYZ");
            String labelXY = labels.get("lengthXY");
            String labelZ = labels.get("lengthZ");
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            properties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"),
                    labelXY, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            properties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"),
                    labelXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            properties.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"),
                    labelZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            measureManager.addLinearReferenceInfoProperty(properties, false);
            measureManager.addCenterZRangeInfoProperty(properties, false);
            if (!reset) {
                properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(resultingRMSError, 3), ""));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            int count = properties.size();
            for (int pointIndex = count; pointIndex < MeasureManager.MAX_LABELS_RESULT; pointIndex++) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        }
    }



    /**
     * Create the 3D point cloud selection.
     * Here nothing has to be done.
     */
    @Override
    public void createPointCloudSelection() {
        //nothing
    }


    /**
     * Set the labels with the actual values (lengths XYZ, XY and Z of the first line).
     */

    @Override
    public void setLabels() {
        labels.clear();
        // Only the first line is measured, so at least one line must exist. The returned array is
        // read as [0] XYZ, [1] XY and [2] Z.
        double[] lengthValues = MeasureObjectUtil.calculateLengths(measureObjects[0], MeasureManager.INTERN_CRS);
        String label = measureManager.getUnitValue1(lengthValues[0], 3, false);
        labels.put("lengthXYZ", label);
        label = measureManager.getUnitValue1(lengthValues[1], 3, false);
        labels.put("lengthXY", label);
        label = measureManager.getUnitValue1(lengthValues[2], 3, false);
        labels.put("lengthZ", label);

        // The center bounds cover all detected lines, not only the first one.
        measureManager.setBoundsCoordinate(MeasureObjectUtil.getCenterBounds(measureObjects));
    }

    /**
     * Is true, when a result is available
     *
     * @return Is true, when a result is available
     */
    @Override
    public boolean hasResults() {
        // Results exist exactly while crs is non-null. crs is set only when detection results are
        // taken over and is reset in clearResults().
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent component, PointMeasurement[] pointMeasurements, ViewerMeasurement[] matchedViewerMeasurements, ViewProjection viewProj, String crs,
                                OPoint3D lastWorldPos, Point pixelCurrentPos, Rectangle bounds, GraphicAttributes attr, boolean handleOfOtherViewer, boolean curPosInOtherViewer, boolean canChangeHandles) {
        if (hasResults()) {
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject mo = measureObjects[i];
                // Lines are stored in INTERN_CRS and transformed to the viewer's CRS on every
                // draw. The stored objects are not replaced.
                MeasureObject moLine = mo.transformTo(crs);
                SpatialObject line1 = moLine.getObject();
                DrawGraphicsUtil.drawSpatialLine(line1, viewProj, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
                DrawGraphicsUtil.drawLimitedSpatialPoints(component, line1, viewProj, pixelCurrentPos, g2, attr.getHandler(), attr.getHandlerComposite(), attr.getLimitedImageValue());
            }
            // Only the first line gets a label, matching the single set of lengths computed in
            // setLabels().
            if (measureObjects.length > 0) {
                MeasureObject mo = measureObjects[0];
                MeasureObject moLine = mo.transformTo(crs);
                SpatialObject line = moLine.getObject();
                if (attr.showLabels()) {
                    String strLength = labels.get("lengthXYZ");
                    DrawGraphicsUtil.drawLineLabel(measureManager, line, viewProj, g2, strLength, attr.getTextColorLabels(), attr.getFontLabels(), attr.getFillColorLabels(),
                            attr.getFillCompositeLabels(), attr.getOutlineColorLabels(), attr.getOutlineCompositeLabels(), attr.getOutlineStrokeLabels());
                }
            }
        } else {
            // While this returns true, only the detection's intermediate drawing is shown in this
            // pass.
            if (semiAutomated.drawIntermediateResults(g2, viewProj)) {
                //do nothing special
            } else if (semiAutomated.hasResults()) {
                // crs is set first because hasResults() depends on it. Inside this method, a bare
                // crs means the viewer's parameter, not this field.
                this.crs = MeasureManager.INTERN_CRS;
                MeasureObject[] mosResult = semiAutomated.getMeasureObjects();
                this.measureObjects = new MeasureObject[mosResult.length];
                for (int mosResultIndex = 0; mosResultIndex < mosResult.length; mosResultIndex++) {
                    // Results are rebuilt as lines in INTERN_CRS. The drawing code and the length
                    // calculations rely on that CRS.
                    measureObjects[mosResultIndex] = MeasureObjectUtil.createMeasureObjectLine(mosResult[mosResultIndex], this.crs);
                }
                // Clearing the detector's results ensures this branch takes them over only once.
                // Later passes go through hasResults() instead.
                semiAutomated.clearResults();
                // Views are focused on the last detected line. setLabels() reads measureObjects,
                // so it must run after the array is filled.
                measureManager.focusAllViews(this.measureObjects[measureObjects.length - 1].getCRSCoordinateForFocusViews(measureManager));
                setLabels();
                // The refresh repaints with results present, so the next pass draws the final
                // lines.
                measureManager.refresh(true);
            } else {
                //Draw the arrow lineString
                int numberOfLinesRidge = ParametersUtils.getNumberOfLinesRidge();
                // This is logged on every repaint of the collection branch.
                Message.print("MeasureMultipleRidgeSnap", "Number of lines : " + numberOfLinesRidge);
                // Detection starts only on the exact count of one start point per ridge line plus
                // one direction point. Example: with 3 lines, the fourth click starts it.
                // Returning here skips the point and arrow preview for this pass.
                if (pointMeasurements.length == numberOfLinesRidge + 1) {
                    ArrayList<OPoint3D> worldPoints = DrawUtil.getWorldPositions(pointMeasurements, crs);
                    // All points must convert to world positions. If any fails, the count drops
                    // and detection does not start, and the method falls through to the two-viewer
                    // handle drawing below.
                    if (worldPoints.size() == numberOfLinesRidge + 1) {
                        TreeMap<String, String> treeMap = new TreeMap<String, String>();
                        // The parameter map passed to detection starts empty.
                        semiAutomated.start(worldPoints.toArray(new OPoint3D[0]), crs, treeMap);
                        return;
                    }
                } else if ((pointMeasurements.length > 0)) {
                    ArrayList<OPoint3D> worldPoints = DrawUtil.getWorldPositions(pointMeasurements, crs);
                    if (worldPoints.size() > 0) {
                        for (int i = 0; i < worldPoints.size(); i++) {
                            OPoint3D wp = worldPoints.get(i);
                            // The arrow is drawn only from the point at index numberOfLinesRidge -
                            // 1, that is once every start point is placed, and it follows the
                            // cursor until the direction click.
                            if (lastWorldPos != null && i + 1 == numberOfLinesRidge) {
                                DrawGraphicsUtil.drawArrowLine(g2, viewProj, wp, lastWorldPos, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
                                DrawGraphicsUtil.drawSpatialCoordinate(wp.getCoordinate(), viewProj, g2, attr.getHandler(), attr.getHandlerComposite());
                                OPoint3D diff = lastWorldPos.subtract(wp);
                                // Parallel arrows for the points before the current one
                                for (int j = 0; j < worldPoints.size() && i != j; j++) {
                                    OPoint3D wpTmp = worldPoints.get(j);
                                    // Every parallel arrow reuses the offset from the last placed
                                    // point to the cursor, so all previewed lines share one
                                    // direction and length.
                                    OPoint3D wpLast = wpTmp.add(diff);
                                    DrawGraphicsUtil.drawArrowLine(g2, viewProj, wpTmp, wpLast, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
                                    DrawGraphicsUtil.drawSpatialCoordinate(wpTmp.getCoordinate(), viewProj, g2, attr.getHandler(),
                                            attr.getHandlerComposite());
                                }

                            } else {
                                DrawGraphicsUtil.drawSpatialCoordinate(wp.getCoordinate(), viewProj, g2, attr.getHandler(), attr.getHandlerComposite());
                            }
                        }
                        return;
                    }
                }
                // This is reached when there are no points yet, or when the count or the
                // conversion did not match above. Handle images are drawn only when measuring
                // across two viewers.
                if (!measureManager.isMeasureIn1Viewer()) {
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(matchedViewerMeasurements, viewProj, g2, bounds, attr.getHandler(), attr.getHandlerComposite());
                }
            }
        }
    }

    /**
     * Return the CRS of the actual points
     *
     * @return CRS as String
     */
    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Stopping this measurement is not possible
     *
     * @return False, it is not possible to stop a measurement (when the user clicks the stop button or right clicks in the viewer)
     */
    @Override
    public boolean canStopMeasurement() {
        // The measurement cannot be stopped by the user. It ends when detection results are taken
        // over in drawMeasurement().
        return false;
    }


    /**
     * Measurement on the 2D map is not possible for this measure
     *
     * @return False
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measureActions) {
        //nothing here
    }


    /**
     * Nothing to do when measure options change
     */
    @Override
    public void changedMeasureOptions() {
        //nothing yet
    }

    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements, ViewDefinition viewDef, AffineTransform viewTransform, OPoint3D lastWorldPos, GraphicAttributes attr) {
        if (hasResults()) {
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject mo = measureObjects[i];
                // The map uses its own CRS, so each stored INTERN_CRS line is transformed for
                // every draw.
                MeasureObject moLine = mo.transformTo(viewDef.getCRS());
                SpatialObject line1 = moLine.getObject();
                DrawGraphicsUtil.drawSpatialLineOnMap2D(line1, viewTransform, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
            }
        } else {
            //Draw the arrow lineString
            int numberOfLinesRidge = ParametersUtils.getNumberOfLinesRidge();
            Message.print("MeasureMultipleRidgeSnap", "Number of lines : " + numberOfLinesRidge);
            ArrayList<OPoint3D> worldPoints = DrawUtil.getWorldPositions(pointMeasurements, viewDef.getCRS());
            if (worldPoints.size() > 0) {
                for (int i = 0; i < worldPoints.size(); i++) {
                    OPoint3D wp = worldPoints.get(i);
                    if (lastWorldPos != null && i + 1 == numberOfLinesRidge) {
                        DrawGraphicsUtil.drawArrowLineOnMap2D(g2, viewTransform, wp, lastWorldPos, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
                        DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(wp.getCoordinate(), viewTransform, g2, attr.getHandler(), attr.getHandlerComposite());
                        OPoint3D diff = lastWorldPos.subtract(wp);
                        // Parallel arrows for the points before the current one
                        for (int j = 0; j < worldPoints.size() && i != j; j++) {
                            OPoint3D wpTmp = worldPoints.get(j);
                            OPoint3D wpLast = wpTmp.add(diff);
                            DrawGraphicsUtil.drawArrowLineOnMap2D(g2, viewTransform, wpTmp, wpLast, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());
                            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(wpTmp.getCoordinate(), viewTransform, g2, attr.getHandler(), attr.getHandlerComposite());
                        }

                    } else {
                        DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(wp.getCoordinate(), viewTransform, g2, attr.getHandler(), attr.getHandlerComposite());
                    }
                }
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return measureObjects;
    }

    @Override
    public MeasureObject getSpatialObject(String nameResult) {
        if (hasResults()) {
            // The lookup by name runs over all detected lines, not only the first.
            MeasureObject spo1 = MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(measureObjects, nameResult);
            return spo1;
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String nameResultIndex) {
        // Currently nothing
        return null;
    }

    /**
     * Get the spatial objects from measurement result
     *
     * @param index      Index of the spatial objects
     * @param nameResult Name for the spatial objects
     * @return ArrayList<MeasureObject>
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String nameResult) {
        if (hasResults()) {
            // This returns null without results, so callers must check for null.
            ArrayList<MeasureObject> line = MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(measureObjects, nameResult);
            return line;
        } else {
            return null;
        }
    }

    /**
     * Get the detected features
     *
     * @return ArrayList<MeasureObject>
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }


    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measureParts) {
        // Measuring across two viewers needs at least as many parts as the single-viewer start
        // condition: one per ridge line plus one direction point.
        if (measureParts.size() >= ParametersUtils.getNumberOfLinesRidge() + 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Can a handle be replaced by the mouse
     *
     * @param mouseOverViewer          Mouse is over this view
     * @param pickedMeasurementParts   Measurement parts from point picking part of the mouse click
     * @param mousePressedOrMiddleDrag Mouse event
     * @return True if it is possible to replace a handle
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent mouseOverViewer, ViewerMeasurement[] pickedMeasurementParts, MouseEvent mousePressedOrMiddleDrag) {
        return editUtil.canReplaceMeasureHandle(mouseOverViewer, pickedMeasurementParts, mousePressedOrMiddleDrag);
    }


    /**
     * Replace handles
     *
     * @param mouseOverViewer          Mouse is over this view
     * @param pickedMeasurementParts   Measurement parts from point picking part of the mouse click
     * @param mousePressedOrMiddleDrag Mouse event
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent mouseOverViewer, ViewerMeasurement[] pickedMeasurementParts, MouseEvent mousePressedOrMiddleDrag) {
        editUtil.replaceMeasureHandle(mouseOverViewer, pickedMeasurementParts, mousePressedOrMiddleDrag);
    }

    /**
     * Can a handle be removed by the mouse
     *
     * @param mouseOverViewer     Mouse is over this view
     * @param rightPressedOrClick Mouse event
     * @return True if it is possible to remove a handle
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent mouseOverViewer, MouseEvent rightPressedOrClick) {
        return editUtil.canRemoveMeasureHandle(mouseOverViewer, rightPressedOrClick, 2);
    }

    /**
     * Remove handles
     *
     * @param mouseOverViewer     Mouse is over this view
     * @param rightPressedOrClick Mouse event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent mouseOverViewer, MouseEvent rightPressedOrClick) {
        editUtil.removeMeasureHandle(mouseOverViewer, rightPressedOrClick);
    }


    /**
     * Can a measurement be stopped after a double click. This method based on the measure points from the eye view (PointMeasurement[]).
     *
     * @param pickedPointMeasurementParts Picked point measurement parts
     * @return False, this measurement is not stopped after a double click
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pickedPointMeasurementParts) {
        return false;
    }


    /**
     * Apply overlay option (magnet to segment), based on view position
     *
     * @param mouseOverViewer Viewer the mouse is over
     * @param epipolarOfPickedMeasurementParts Measurement parts from point picking part of the mouse click
     * @param e               Corresponding mouse event of mouse pressed, mouse released or mouse clicked
     * @return true on success
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent mouseOverViewer, ViewerMeasurement[] epipolarOfPickedMeasurementParts, MouseEvent e) {
        return editUtil.aboveLineSegment(mouseOverViewer, epipolarOfPickedMeasurementParts, e);
    }


    /**
     * Add a point when above a line segment or a point. In such case a points must be added between the start
     * and the end of the selected line segment
     *
     * @param mapViewControl   Viewer the mouse event occurs
     * @param pickedPartsPoint Measurement parts from point picking part of the mouse click
     * @param eMouseOver       Corresponding mouse event (mousePressed, mouseRelease or Click event) of the Map ViewerComponent
     * @return True if it was possible to add point, else false
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewControl, ViewerMeasurement[] pickedPartsPoint, MouseEvent eMouseOver) {
        return editUtil.addPointWhenAboveLineSegment(mapViewControl, pickedPartsPoint, eMouseOver);
    }

    @Override
    public void setSaved() {
        saved = true;
    }

    /**
     * Clear the saved flag for the measure, because there has been done something with the measure
     */
    @Override
    public void clearSaved() {
        saved = false;
    }

    /**
     * Is true when this measure is already saved
     *
     * @return Is true when this measure is already saved
     */
    @Override
    public boolean isSaved() {
        return saved;
    }

    @Override
    public void setNewSpatialObject(String group, SpatialObject spo) {
        //not needed
    }

    @Override
    public SpatialBox getDisplayBox(String group) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
        //do nothing here
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String group) {
        return null;
    }

    /**
     * Return the map pixel as coordinates.
     *
     * @return ArrayList<OPoint3D> with x- and y-coordinates from the map pixel positions
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Get the value for an attribute used in a formula
     *
     * @param attributeTag Unique tag (value) for the attribute formula
     * @param crs          CRS of the view
     * @param mapViewer    MapViewer
     * @return Double Value
     */
    @Override
    public Double getAttributeFormula(int attributeTag, String crs, MapViewer mapViewer) {
        // Without results every tag yields null, so measureObjects is never read while it is
        // unset.
        if (!hasResults()) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT1_X) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT1_Y) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT1_Z) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT2_X) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT2_Y) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT2_Z) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;//currently nothing
        }
        if (attributeTag == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        }

        // Length XYZ
        if (attributeTag == MeasureAttributeFunction.LENGTH_XYZ) {
            // Tags 41, 42 and 43 measure only the first line, in INTERN_CRS, like the labels.
            return MeasureObjectUtil.getLengthXYZ(measureObjects[0], MeasureManager.INTERN_CRS);
        }
        // Length XY
        if (attributeTag == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObjects[0], MeasureManager.INTERN_CRS);
        }
        // Length Z
        if (attributeTag == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObjects[0], MeasureManager.INTERN_CRS);
        }

        if (attributeTag == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.AREA_XY) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.SLOPE) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.SLANT) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.CLEARANCE) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.SPAN) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear reference and center Z values come from the manager, not from this control's
            // lines.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        }
        if (attributeTag == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }

        //Measurement distanceXYZ from a reference position
        if (attributeTag == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        }

        //Measurement distanceXY from a reference position
        if (attributeTag == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        }

        //Measurement distanceZ from a reference position
        if (attributeTag == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        }

        //Timestamp (distance in time to reference measurement)
        if (attributeTag == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        }

        if (attributeTag == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        }

        if (attributeTag == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        }

        if (attributeTag == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        }

        if (attributeTag == MeasureAttributeFunction.POINT3_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT4_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT5_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT6_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT7_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT8_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT9_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT10_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT11_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT12_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT13_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT14_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT15_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT16_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT17_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT18_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT19_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT20_X) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT3_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT4_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT5_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT6_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT7_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT8_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT9_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT10_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT11_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT12_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT13_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT14_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT15_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT16_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT17_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT18_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT19_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT20_Y) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT3_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT4_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT5_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT6_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT7_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT8_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT9_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT10_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT11_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT12_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT13_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT14_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT15_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT16_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT17_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT18_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT19_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.POINT20_Z) {
            return null;
        }
        if (attributeTag == MeasureAttributeFunction.ANGLE) {
            return null;
        }

        // Any tag not handled above yields null as well.
        return null;//currently nothing yet
    }

    /**
     * Get the value for an integer attribute used in a formula
     *
     * @param attributeTag Unique tag (value) for the attribute formula
     * @return Integer Value
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeTag) {
        // Every tag yields null here, with or without results.
        if (!hasResults()) {
            return null;
        }

        if (attributeTag == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;//currently nothing yet
    }

    /**
     * Get the functions (as ArrayList of Integers, using the attribute tags)
     * that can be used to display an attribute: lengths XYZ, XY and Z.
     *
     * @return measureAttributeFunctions
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // These tags are exactly the ones getAttributeFormula() computes from the lines. Both
        // methods must change together.
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XYZ));
        list.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_XY));
        list.add(Integer.valueOf(MeasureAttributeFunction.LENGTH_Z));
        return list;
    }
}
