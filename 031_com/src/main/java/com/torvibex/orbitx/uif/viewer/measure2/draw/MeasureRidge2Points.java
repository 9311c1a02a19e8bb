package com.torvibex.orbitx.uif.viewer.measure2.draw;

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

/**
 * Control for 2-point-measurement (a ridge is searched between the selected points).
 */
public class MeasureRidge2Points extends MeasureControl {
    /**
     * MeasureManager
     */
    private MeasureManager measureManager;

    /**
     * SemiAutomated behavior.
     */
    private SemiAutomated semiAutomated;

    /**
     * CRS of the measurement (only valid if control has results).
     */
    private String crs;

    /**
     * Measured ridge line.
     */
    private MeasureObject measureObject;

    /**
     * Labels.
     */
    private HashMap<String, String> labels;

    /**
     * Measurement was saved.
     */
    private boolean saved;

    /**
     * Edit util to handle several edit operations.
     */
    private EditUtil editUtil;


    /**
     * Creates a new measurement control.
     *
     * @param measureManager MeasureManager.
     */
    public MeasureRidge2Points(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // EditUtil receives this control, so handle edits made through it act on this measurement.
        this.editUtil = new EditUtil(this.measureManager, this, false);
        // The search looks for the ridge feature type, the same one that getMeasureType() uses.
        this.semiAutomated = new SemiAutomated(this.measureManager, DetectorManager.FEATURETYPE_RIDGE);
        this.labels = new HashMap<>();
    }

    /**
     * Returns the type of the measure control.
     *
     * @return Measure control type
     */
    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    /**
     * Returns the measurement object type.
     *
     * @return Measurement object type
     */
    @Override
    public int getMeasureType() {
        // The spatial type is taken from the detector for the ridge feature type, so saved objects
        // use the same type as detected ridges.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_RIDGE, 0);
    }

    /**
     * Returns the mode of the measure control.
     *
     * @return Mode
     */
    @Override
    public int getMode() {
        return 29;
    }

    /**
     * Returns the description for this measurement mode.
     *
     * @return Description
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Returns a short title for the measurement type.
     *
     * @return Title
     */
    public static String getTitle() {
        // getTitle() is static, so the title can be read without an instance. The English text is
        // used when the language key is missing.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.ridge_2points", "Ridge with 2 points");
    }

    /**
     * Returns true if further measure clicks are accepted.
     *
     * @return true if further measure clicks are accepted, false otherwise.
     */
    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are refused while a ridge search is running, so the points cannot change under a
        // search that is still in progress.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    /**
     * Clear the results of measurement control.
     *
     * @param coordSyst Coordinate system.
     */
    @Override
    public void clearResults(int coordSyst) {
        // clear semiAutomated
        semiAutomated.stop();
        // clear results
        crs = null;
        measureObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Returns the measure properties for the panel.
     *
     * @param maxErrorValue Maximal error XYZ
     * @param error         Error
     * @return Measure properties
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double maxErrorValue, boolean error) {
        // Without results the panel shows the same rows with empty values, so the layout does not
        // change once a ridge is found.
        if (!hasResults()) {
            ArrayList<InfoProperty> listInfoProperties = new ArrayList<>();
            // length XY
            listInfoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            // length XYZ
            listInfoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            // length Z
            listInfoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));

            // Linear reference
            measureManager.addLinearReferenceInfoProperty(listInfoProperties, true);

            // Z range
            measureManager.addCenterZRangeInfoProperty(listInfoProperties, true);

            // When error is true, the error row is replaced by a default entry rather than
            // removed, so every later row keeps its position.
            if (!error) {
                // error
                listInfoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                listInfoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // add default properties to fill the panel
            for (int i = listInfoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                listInfoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return listInfoProperties;
        }
        // The keys must match those written by setLabels(). The panel order is XY, XYZ, Z, which
        // differs from the order of the lengths array.
        String l1 = labels.get("lengthXYZ");
        String l2 = labels.get("lengthXY");
        String l3 = labels.get("lengthZ");
        ArrayList<InfoProperty> listInfoProperties = new ArrayList<>();
        // length XY
        listInfoProperties.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), l2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        // length XYZ
        listInfoProperties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), l1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        // length Z
        listInfoProperties.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), l3, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        // Linear reference
        measureManager.addLinearReferenceInfoProperty(listInfoProperties, false);

        // Z range
        measureManager.addCenterZRangeInfoProperty(listInfoProperties, false);

        if (!error) {
            // error
            listInfoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(maxErrorValue, 3), ""));
        } else {
            listInfoProperties.add(InfoProperty.getDefaultInfoProperty());
        }

        // add default properties to fill the panel
        for (int i = listInfoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            listInfoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return listInfoProperties;
    }

    /**
     * Sets the labels to show the results of the measurements.
     */
    @Override
    public void setLabels() {
        // Precondition: measureObject is set, because it is read without a null check. Labels are
        // rebuilt from scratch, so no value from an earlier ridge remains.
        labels.clear();

        // length XYZ, XY, Z
        double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        String length1 = measureManager.getUnitValue1(lengths[0], 3, false);
        labels.put("lengthXYZ", length1);
        String length2 = measureManager.getUnitValue1(lengths[1], 3, false);
        labels.put("lengthXY", length2);
        String length3 = measureManager.getUnitValue1(lengths[2], 3, false);
        labels.put("lengthZ", length3);

        // set the bounds coordinate of the measure object
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Returns true if the measure control has results, false otherwise.
     *
     * @return true if the measure control has results, false otherwise
     */
    @Override
    public boolean hasResults() {
        // The result state depends on crs alone. crs is set only together with measureObject, so
        // measureObject is never null while this returns true.
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Draws the measurement (construction lines, labels, final result, handles).
     *
     * @param g                       Graphics
     * @param mapViewer               MapViewer (2D, 3D)
     * @param pointMeasurements       Measure points of all measure ViewerComponent
     * @param survey                  ViewerMeasurements
     * @param viewProjection          ViewProjection of the ViewerComponent to draw the measurement
     * @param crs                     CRS to display the measurement
     * @param indicatorPointCrs       Mouse position in crsDraw (measurement will be drawn from the last
     *                                measurement to the indicator)
     * @param indicatorPointImage     Mouse position in pixels
     * @param visiblePixelRectangle   Rectangle to display
     * @param graphicAttributes       Graphical attributes for drawing
     * @param displayHandles          Drawing handles
     * @param displayAdditionalLabels Draw labels of the measurement?
     * @param errorVisible            Measurement errors possible?
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent mapViewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] survey, ViewProjection viewProjection, String crs, OPoint3D indicatorPointCrs, Point indicatorPointImage, Rectangle visiblePixelRectangle, GraphicAttributes graphicAttributes, boolean displayHandles, boolean displayAdditionalLabels, boolean errorVisible) {
        // Three states are handled in order: a finished ridge is drawn; otherwise a running search
        // may draw its intermediate results; otherwise a finished search is adopted as this
        // control's result. Only when none applies are the clicked points drawn, and a search
        // starts once two points exist. The parameter crs is the display CRS and shadows the
        // field, so the stored result CRS must be written as this.crs.
        if (hasResults()) {
            // line
            SpatialObject spatialObject = measureObject.transformTo(crs).getObject();
            DrawGraphicsUtil.drawSpatialLine(spatialObject, viewProjection, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            // handler
            DrawGraphicsUtil.drawLimitedSpatialPoints(mapViewer, spatialObject, viewProjection, indicatorPointImage, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());
            // label
            if (graphicAttributes.showLabels()) {
                // Only the XYZ length is placed on the line; the XY and Z lengths appear in the
                // info panel alone.
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialObject, viewProjection, g, DrawUtil.getLabel(measureManager, labels, "lengthXYZ", 1), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
        } else if (semiAutomated.drawIntermediateResults(g, viewProjection)) {
            // intermediate results were drawn
        } else if (semiAutomated.hasResults()) {
            // calculate measurements
            this.crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(), this.crs);
            // The search results are cleared once they are copied, so a later redraw cannot adopt
            // them a second time.
            semiAutomated.clearResults();

            // setLabels() reads measureObject, so it can only run after the object is built. The
            // refresh then redraws every view with the finished ridge.
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
            setLabels();
            measureManager.refresh(true);
        } else {
            // With one point there is no search yet. The line runs from that point to the mouse
            // position, and the line is skipped when the mouse is outside the view.
            if (pointMeasurements.length == 1) {
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, crs);
                // If the point has no world position, nothing is drawn here and control falls
                // through to the drawing of connections between two viewers.
                if (points.size() == 1) {
                    OPoint3D point = points.get(0);
                    if (indicatorPointCrs != null) {
                        DrawGraphicsUtil.drawArrowLine(g, viewProjection, point, indicatorPointCrs, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                    }
                    DrawGraphicsUtil.drawSpatialCoordinate(point.getCoordinate(), viewProjection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    return;
                }
            } else if (pointMeasurements.length == 2) {
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, crs);
                if (points.size() == 2) {
                    OPoint3D p1 = points.get(0);
                    OPoint3D p2 = points.get(1);
                    // search
                    semiAutomated.start(new OPoint3D[]{p1, p2}, crs, new TreeMap<>());
                    return;
                }
            }
            // When one point was clicked in each of two viewers, arrows connect the viewers. With
            // one survey point the arrow follows the mouse and needs its pixel position; with two
            // it connects both points.
            if (!measureManager.isMeasureIn1Viewer()) {
                // measurement in 2 viewer, draw the connections
                if (indicatorPointImage != null && survey.length == 1) {
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(survey[0], indicatorPointImage, viewProjection, g, visiblePixelRectangle, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                } else if (survey.length == 2) {
                    DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(survey[0], survey[1], viewProjection, g, visiblePixelRectangle, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), true);
                }
            }
        }
    }

    /**
     * Returns the CRS of the measurement.
     *
     * @return Measurement CRS
     */
    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Returns true if the measurement can be stopped, false otherwise.
     *
     * @return true if the user can stop the measurement, false otherwise
     */
    @Override
    public boolean canStopMeasurement() {
        // The measurement ends on its own once the second point starts the search, so the user is
        // never offered a manual stop.
        return false;
    }

    /**
     * Returns true if the measurement with a MapViewer is possible.
     *
     * @return Measurement is possible
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    /**
     * Transfers the measure actions for a Map2DWindow.
     *
     * @param measure2DActions Measure actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    /**
     * Draws the measurement results in a Map2D.
     *
     * @param g                 Graphics
     * @param pointMeasurements Selected PointMeasurement
     * @param viewDefinition    View definition of the Map2DWindow to draw the measurement
     * @param worldToImage      AffineTransform from world to image pixels
     * @param cursorDraw        Cursor coordinate in world coordinates
     * @param graphicAttributes Graphical attributes for drawing
     */
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform worldToImage, OPoint3D cursorDraw, GraphicAttributes graphicAttributes) {
        // In the 2D map only the finished ridge, or a single first point with its line to the
        // cursor, is drawn. A running search and a second point are not shown here.
        if (hasResults()) {
            // line
            SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject, worldToImage, g, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
        } else {
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
            if (points.size() == 1) {
                OPoint3D point = points.get(0);
                if (cursorDraw != null) {
                    // line
                    DrawGraphicsUtil.drawArrowLineOnMap2D(g, worldToImage, point, cursorDraw, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
                // handler
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(point.getCoordinate(), worldToImage, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    /**
     * Returns the measure objects.
     *
     * @return The measure objects.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // The array always has one element, which is null when there is no result.
        return new MeasureObject[]{this.measureObject};
    }

    /**
     * Returns a spatial object of the measure control (the measure object is transformed into spatialObjectCrs).
     *
     * @param spatialObjectCrs CRS of the measure object
     * @return the measure object
     */
    @Override
    public MeasureObject getSpatialObject(String spatialObjectCrs) {
        // Without a result this returns null, so callers must check before use.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, spatialObjectCrs);
        }
        return null;
    }

    /**
     * Returns a spatial object (second object) of the measure control.
     *
     * @param index            Measure object index
     * @param spatialObjectCrs CRS of the measure object
     * @return the measure object
     */
    @Override
    public MeasureObject getSpatialObject2(int index, String spatialObjectCrs) {
        return null;
    }

    /**
     * Returns the spatial objects of the measure control.
     *
     * @param index            Measure object index
     * @param spatialObjectCrs CRS of the measure object
     * @return the measure objects
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int index, String spatialObjectCrs) {
        if (hasResults()) {
            // Without a result this returns null, not an empty list.
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, spatialObjectCrs);
        }
        return null;
    }

    /**
     * Returns the detected, generated or created spatial objects of the measure control.
     *
     * @return The detected, generated or created spatial objects.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Returns true if a measurement in 2 viewers is possible with the actual measure points.
     *
     * @param  pointMeasurements Selected PointMeasurement
     * @return Measurement in 2 viewers is possible
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> pointMeasurements) {
        // Two viewers need at least two survey points, one for each end of the ridge.
        if (pointMeasurements.size() >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Returns if replace of a measure handle is possible.
     *
     * @param  mapViewer ViewerComponent
     * @param pointMeasurements ViewerMeasurements
     * @param selectedPointMeasurement Mouse event
     * @return Replace is possible
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] pointMeasurements, MouseEvent selectedPointMeasurement) {
        // Handle editing is delegated to EditUtil, which was given this control when it was
        // created.
        return editUtil.canReplaceMeasureHandle(mapViewer, pointMeasurements, selectedPointMeasurement);
    }

    /**
     * Replaces a measure handle in the ViewerComponent.
     *
     * @param  mapViewer ViewerComponent
     * @param pointMeasurements ViewerMeasurements
     * @param selectedPointMeasurement Mouse event
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent mapViewer, ViewerMeasurement[] pointMeasurements, MouseEvent selectedPointMeasurement) {
        editUtil.replaceMeasureHandle(mapViewer, pointMeasurements, selectedPointMeasurement);
    }

    /**
     * Returns if removing of a handle is possible.
     *
     * @param  mapViewer ViewerComponent
     * @param selectedPointMeasurement Mouse event
     * @return Remove is possible
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent mapViewer, MouseEvent selectedPointMeasurement) {
        // min 2 points
        return editUtil.canRemoveMeasureHandle(mapViewer, selectedPointMeasurement, 2);
    }

    /**
     * Removes a measurement point.
     *
     * @param  mapViewer ViewerComponent
     * @param selectedPointMeasurement Mouse event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent mapViewer, MouseEvent selectedPointMeasurement) {
        editUtil.removeMeasureHandle(mapViewer, selectedPointMeasurement);
    }

    /**
     * Returns true if the measurement can be stopped separately after a double click.
     *
     * @param  pointMeasurements Selected PointMeasurement
     * @return Can stop measurement after double click
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return false;
    }

    /**
     * Returns true if the mouse position is above a line segment.
     *
     * @param  mapViewer ViewerComponent
     * @param pointMeasurements ViewerMeasurements
     * @param start_image Mouse event
     * @return Above line segment
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent mapViewer, ViewerMeasurement[] pointMeasurements, MouseEvent start_image) {
        return editUtil.aboveLineSegment(mapViewer, pointMeasurements, start_image);
    }

    /**
     * Adds a measurement point when the mouse position is above a line segment.
     *
     * @param  mapViewer MapViewer
     * @param pointMeasurements ViewerMeasurements
     * @param selectedPointMeasurement Mouse event
     * @return Point is added
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] pointMeasurements, MouseEvent selectedPointMeasurement) {
        return editUtil.addPointWhenAboveLineSegment(mapViewer, pointMeasurements, selectedPointMeasurement);
    }

    /**
     * Measurement was saved.
     */
    @Override
    public void setSaved() {
        saved = true;
    }

    /**
     * Clears the IsSaved flag.
     */
    @Override
    public void clearSaved() {
        saved = false;
    }

    /**
     * Returns IsSaved flag.
     *
     * @return Measurement was saved
     */
    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Sets a new spatial object.
     *
     * @param spatialObjectCrs CRS of the spatial object of the control.
     * @param spatialObject    Spatial object for the selected ViewerComponent.
     */
    @Override
    public void setNewSpatialObject(String spatialObjectCrs, SpatialObject spatialObject) {
    }

    /**
     * Called when the measure options are changed.
     */
    @Override
    public void changedMeasureOptions() {
    }

    /**
     * Returns the display box of the measurement.
     *
     * @param  displayCrs Display CRS
     * @return Display box of the measurement
     */
    @Override
    public SpatialBox getDisplayBox(String displayCrs) {
        return null;
    }

    /**
     * Sets the display box of the measurement.
     *
     * @param box Box
     */
    @Override
    public void setDisplayBox(SpatialBox box) {
    }

    /**
     * Measurement is used for a Point Cloud selection.
     */
    @Override
    public void createPointCloudSelection() {
    }

    /**
     * Returns the display handles.
     *
     * @param displayCrs Display CRS
     * @return Display handles
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String displayCrs) {
        return null;
    }

    /**
     * Returns the pixel points.
     *
     * @return Pixel points
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    //region Attributes
    //=====================

    /**
     * Returns the attributes of the actual meaurement or null, if not supported.
     *
     * @param attributeId     Attribute id of the attribute
     * @param attributeObject Attribute object
     * @param mapViewer       MapViewer
     * @return Attributes of the actual measurement or null, if not supported
     */
    @Override
    public Double getAttributeFormula(int attributeId, String attributeObject, MapViewer mapViewer) {
        // Without a result every attribute is null, because the lengths below need measureObject.
        if (!hasResults()) {
            return null;
        }

        if (attributeId == MeasureAttributeFunction.POINT1_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT1_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT1_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
        } else if (attributeId == MeasureAttributeFunction.POINT2_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT2_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT2_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XYZ) {
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XY) {
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_X) {
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Y) {
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Z) {
            // lengths
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths are always taken in the internal CRS, whatever the display CRS is. Ids 41 to
            // 43 match the attributes listed by getMeasureAttributeFunctions().
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (attributeId == MeasureAttributeFunction.AREA_XYZ) {
        } else if (attributeId == MeasureAttributeFunction.AREA_XY) {
        } else if (attributeId == MeasureAttributeFunction.SLOPE) {
        } else if (attributeId == MeasureAttributeFunction.SLANT) {
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
        } else if (attributeId == MeasureAttributeFunction.CLEARANCE) {
        } else if (attributeId == MeasureAttributeFunction.SPAN) {
            // Linear reference
        } else if (attributeId == MeasureAttributeFunction.LREF_LENGTH) {
            // The linear reference and center Z values come from the measure manager, not from
            // this control's ridge.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (attributeId == MeasureAttributeFunction.WIDTH_RAIL) {
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ_2) {
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY_2) {
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z_2) {
        } else if (attributeId == MeasureAttributeFunction.RADIUS_CIRCLE) {
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_X) {
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Y) {
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Z) {
            // distance between points
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
            // center Z
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.POINT3_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT4_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT5_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT6_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT7_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT8_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT9_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT10_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT11_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT12_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT13_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT14_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT15_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT16_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT17_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT18_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT19_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT20_X) {
        } else if (attributeId == MeasureAttributeFunction.POINT3_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT4_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT5_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT6_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT7_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT8_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT9_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT10_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT11_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT12_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT13_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT14_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT15_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT16_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT17_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT18_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT19_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT20_Y) {
        } else if (attributeId == MeasureAttributeFunction.POINT3_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT4_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT5_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT6_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT7_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT8_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT9_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT10_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT11_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT12_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT13_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT14_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT15_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT16_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT17_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT18_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT19_Z) {
        } else if (attributeId == MeasureAttributeFunction.POINT20_Z) {
        } else if (attributeId == MeasureAttributeFunction.ANGLE) {
        } else {
            return null;
        }
        return null;
    }

    /**
     * Returns the int attributes of the actual measurement or null, if not supported.
     *
     * @param attributeId     Attribute id of the attribute
     * @return Attributes of the actual measurement or null, if not supported
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeId) {
        if (!hasResults()) {
            return null;
        }

        if (attributeId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;

        } else {
            return null;
        }
    }
    //endregion

    //region Static methods
    //=====================

    /**
     * Returns the attribute configuration.
     *
     * @return Attribute configuration
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // These are the attribute ids for which getAttributeFormula returns a value computed from
        // this control's own ridge: XYZ, XY and Z length.
        ArrayList<Integer> attributes = new ArrayList<>();
        attributes.add(MeasureAttributeFunction.LENGTH_XYZ);
        attributes.add(MeasureAttributeFunction.LENGTH_XY);
        attributes.add(MeasureAttributeFunction.LENGTH_Z);
        return attributes;
    }
    //endregion
}
