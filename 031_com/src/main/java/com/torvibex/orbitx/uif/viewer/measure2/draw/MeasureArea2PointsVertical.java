/*
 * Builds a vertical rectangular area from two picked 3D points and reports its area. While no
 * result exists, drawMeasurement draws a preview rectangle between the first point and
 * screenPoint. Once two world positions are available, it builds the four corners, stores them as
 * a MeasureObject in MeasureManager.INTERN_CRS, focuses the views, fills the label map and asks
 * the manager to refresh. The fields crs, measureObject and labelValues hold the result: a
 * non-null crs is the one thing hasResults tests, and clearResults resets all of them along with
 * the saved flag. Later paints, the 2D map, the info panel and the attribute formulas all read
 * that stored object, while handle editing is handed to EditUtil.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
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

/**
 * Two-point vertical rectangular measure area control
 */
public class MeasureArea2PointsVertical extends MeasureControl {

    /**
     * Measure manager received by the constructor and never reassigned; it supplies units, view
     * focus, refresh and the linear reference and center Z rows, and is also given to editUtil.
     */
    private MeasureManager manager;

    /**
     * CRS of measureObject, set to MeasureManager.INTERN_CRS when the rectangle is built;
     * drawMeasurement sets it together with measureObject and clearResults nulls both, so a
     * non-null value tells hasResults that a result exists.
     */
    private String crs;
    /**
     * Four-corner rectangle in the crs above; it is transformed to the viewer or map CRS on every
     * draw rather than kept per view.
     */
    private MeasureObject measureObject;

    // Results
    private HashMap<String, String> labelValues;
    
    /**
     * Set by setSaved and reset by clearSaved and clearResults, so a cleared result always starts
     * out unsaved.
     */
    private boolean saved;

    /**
     * Helper for replacing, removing and inserting handles; every handle-editing override below
     * forwards to it.
     */
    private EditUtil editUtil;

    /**
     * Constructor (MeasureManager)
     *
     * @param manager Measure manager
     */
    public MeasureArea2PointsVertical(MeasureManager manager) {
        this.manager = manager;

        // The manager must be assigned first because EditUtil receives this.manager; creating the
        // helper before that line would hand it null.
        editUtil = new EditUtil(this.manager, this, false);

        // The label map is created once here and afterwards only cleared, so setLabels,
        // clearResults and getInfoProperties never see a null map.
        labelValues = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.AREA;
    }

    @Override
    public int getMeasureType() {
        return 6;
    }

    @Override
    public int getMode() {
        return 12;
    }

    @Override
    public String getDescription() {
        // The description is the same localized title that the static getTitle returns.
        return getTitle();
    }

    /**
     * Returns the title of the measure control
     *
     * @return Title of the measure control
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.2points_vertical", "Vertical rectangular area");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Measure clicks are always accepted; the rectangle is completed in drawMeasurement as
        // soon as two points are present, not by a separate stop step.
        return true;
    }

    /**
     * The zone argument is not used; every call drops the whole result, including the formatted
     * labels and the saved flag.
     */
    @Override
    public void clearResults(int zone) {
        // Nulling crs alone makes hasResults false; measureObject is nulled too, so
        // getMeasureObjects returns null instead of an old rectangle.
        crs = null;
        measureObject = null;
        labelValues.clear();
        
        saved = false;
    }

    // Returns the info properties
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double measureError, boolean isProductActive) {
        // Without a result the panel still gets the same row layout: an Area XYZ row with no
        // value, the manager's linear reference and center Z rows, then the error row. The row
        // order therefore matches the result branch below.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();

            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));

            // The manager helpers get true in this branch and false in the result branch, which is
            // the only difference between the two calls.
            manager.addLinearReferenceInfoProperty(infoProperties, true);

            manager.addCenterZRangeInfoProperty(infoProperties, true);
            // When a product is active, both branches replace the error row with a default
            // placeholder entry, so the row count stays the same.
            if (!isProductActive) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            // Pads with default entries up to MeasureManager.MAX_LABELS_RESULT; if the list
            // already has that many or more, the loop does not run and nothing is removed.
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            return infoProperties;
        } else {
            // The area text is the string cached by setLabels, while the unit suffix is looked up
            // from the manager's display unit each time this method runs.
            String areaXYZ = labelValues.get("areaXYZ");

            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"),
                    areaXYZ, UnitManager.getSuffixUnit2(manager.getDisplayUnit())));

            manager.addLinearReferenceInfoProperty(infoProperties, false);

            manager.addCenterZRangeInfoProperty(infoProperties, false);
            if (!isProductActive) {
                // The error value is shown with three decimals and an empty unit string.
                infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(measureError, 3), ""));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            // We fill the remaining list up to MAX_LABELS_RESULT entries
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            return infoProperties;
        }
    }

    /**
     * Expects measureObject to be set, since it is read for the areas and the bounds;
     * drawMeasurement calls this right after building the rectangle.
     */
    @Override
    public void setLabels() {
        // Clearing first ensures no stale key survives; only areaXYZ is written back.
        labelValues.clear();

        // areaXYZ
        double[] areas = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
        
        // Only index 0 of the computed areas is shown; getAttributeFormula reads the same index 0
        // for AREA_XYZ and index 1 for AREA_XY.
        String areaXYZ = manager.getUnitValue2(areas[0], 5, false);
        labelValues.put("areaXYZ", areaXYZ);

        // Box used for focus views
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    // Indicates if we have measure results
    @Override
    public boolean hasResults() {
        // A non-null crs is the only test; the shown code sets crs in drawMeasurement's build
        // block and clears it in clearResults, alongside measureObject.
        if (crs != null) {
            return true;
        }

        return false;
    }

    // Draw graphic measure
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String displayCRS, OPoint3D screenPoint, Point clickPoint, Rectangle viewerScreenRect, GraphicAttributes attributes, boolean events, boolean trackMeasureHandle, boolean trackMeasureLabel) {
        // With a stored result, every paint redraws from measureObject, and the incoming
        // pointMeasurements are not read at all.
        if (hasResults()) {
            // The stored object stays in INTERN_CRS and is converted to this viewer's displayCRS
            // on each paint, so viewers with different CRSs draw the same result.
            SpatialObject spatialObject = measureObject.transformTo(displayCRS).getObject();

            // We draw the filled measure area
            DrawGraphicsUtil.drawSpatialArea(spatialObject, viewProjection, g, attributes.getFillAreaColor(),
                    attributes.getFillComposite(), attributes.getOutlineAreaColor(),
                    attributes.getLineComposite(), attributes.getOutlineAreaStroke());

            // We draw the measurement handles
            DrawGraphicsUtil.drawSpatialPoints(spatialObject, viewProjection, g, attributes.getHandler(), attributes.getHandlerComposite());

            // We draw a label
            if (attributes.showLabels()) {
                // The label is drawn at angle 0.0, and its text comes from the areaXYZ entry
                // cached by setLabels, not from a fresh computation.
                DrawGraphicsUtil.drawAreaLabel(manager, spatialObject, viewProjection, g, 0.0, DrawUtil.getLabel(manager, labelValues, "areaXYZ",
                        2), attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
            }
        } else {
            // If there is exactly two points, we create the rectangular area
            if (pointMeasurements.length == 2) {
                // If these two points do not yield two positions in displayCRS, the rectangle is
                // not built on this paint, and control falls through to the drawing code below.
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, displayCRS);

                if (worldPositions.size() == 2) {
                    // We create the area
                    OPoint3D p1 = worldPositions.get(0);
                    OPoint3D p2 = worldPositions.get(1);
                    // Two XY locations make the rectangle vertical: p3 sits at p1's XY with p2's
                    // height, and p4 sits at p2's XY with p1's height. For example, p1 (10, 20, 5)
                    // and p2 (30, 40, 15) give p3 (10, 20, 15) and p4 (30, 40, 5).
                    OPoint3D p3 = new OPoint3D(p1.getX(), p1.getY(), p2.getZ(), true);
                    OPoint3D p4 = new OPoint3D(p2.getX(), p2.getY(), p1.getZ(), true);

                    // Assigning crs is what turns hasResults true for every later call, including
                    // the repaint triggered below.
                    crs = MeasureManager.INTERN_CRS;
                    // Corners are passed as p1, p4, p2, p3, which traces the outline. With the
                    // example above that is (10,20,5), (30,40,5), (30,40,15), (10,20,15): the
                    // bottom edge, up, the top edge back, then down to the start. The points are
                    // given in displayCRS, and the object is stored in crs.
                    measureObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(p1, p4, p2, p3, displayCRS, crs);

                    // Focus the view into the area
                    manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));

                    // Labels can only be computed once measureObject exists; setLabels also hands
                    // the manager the bounds used by the focus views.
                    setLabels();

                    // Repaint views
                    manager.refresh(true);
                    // Nothing is drawn on this pass; the finished rectangle appears on the
                    // repaints requested just above, which take the hasResults branch.
                    return;
                }
            }

            // If the measure is not in 1 viewer, we draw the points and a line defined by these points
            // in each viewers.
            if (!manager.isMeasureIn1Viewer()) {
                // When the points come from different viewers, each viewer draws lines and handle
                // images from viewerMeasurements instead of an area; the rectangle preview below
                // is used only when the whole measure is in one viewer.
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g, clickPoint,
                        attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(),
                        2);

                DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g, viewerScreenRect,
                        attributes.getHandler(), attributes.getHandlerComposite());
            } else {
                // If there is only one point, we draw the point
                ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, displayCRS);

                // A preview is drawn only for exactly one resolved position; any other count draws
                // nothing on this paint.
                if (worldPositions.size() == 1) {
                    OPoint3D startPoint = worldPositions.get(0);

                    // screenPoint plays the role of the second point for the preview; when it is
                    // null, only the first handle is drawn.
                    if (screenPoint != null) {
                        // Follows the same corner pattern as the finished rectangle, with
                        // screenPoint as the second point. For start (0, 0, 2) and screenPoint (4,
                        // 3, 7), the corners are (0,0,2), (4,3,2), (4,3,7), (0,0,7).
                        OPoint3D linePoint = new OPoint3D(startPoint.getX(), startPoint.getY(), screenPoint.getZ(), true);
                        SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(startPoint,
                                new OPoint3D(screenPoint.getX(), screenPoint.getY(), startPoint.getZ(), true), screenPoint, linePoint);
                        // The preview uses the same fill, outline and handle attributes as the
                        // finished area, so the two look the same.
                        DrawGraphicsUtil.drawSpatialArea(spatialArea, viewProjection, g, attributes.getFillAreaColor(),
                                attributes.getFillComposite(), attributes.getOutlineAreaColor(),
                                attributes.getLineComposite(), attributes.getOutlineAreaStroke());

                        // We draw the handles
                        DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewProjection, g, attributes.getHandler(), attributes.getHandlerComposite());
                    } else {
                        // We draw the handles
                        DrawGraphicsUtil.drawSpatialPoint(startPoint, viewProjection, g, attributes.getHandler(), attributes.getHandlerComposite());
                    }
                }
            }
        }
    }

    /**
     * Returns the measure CRS
     *
     * @return Measure CRS
     */
    @Override
    public String getCRS() {
        // Null before the rectangle is built and after clearResults; otherwise
        // MeasureManager.INTERN_CRS, as assigned in drawMeasurement.
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        // A stop is never offered; the measure completes on its own once drawMeasurement sees the
        // second point.
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Reports that measuring on the 2D map is not possible, and getMeasureMap2Actions below
        // adds no actions.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {

    }

    // Draw measure on the map 2D
    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform transform, OPoint3D screenPoint, GraphicAttributes attributes) {
        // Mirrors drawMeasurement for the 2D map, converting to viewDefinition's CRS and drawing
        // through the affine transform. It never builds the rectangle, so a result appears here
        // only after drawMeasurement has created it.
        if (hasResults()) {
            SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();

            // We draw the measure area
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialObject, transform, g, attributes.getFillAreaColor(),
                    attributes.getFillComposite(), attributes.getOutlineAreaColor(),
                    attributes.getLineComposite(), attributes.getOutlineAreaStroke());

            // We draw the handles
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialObject, transform, g, attributes.getHandler(), attributes.getHandlerComposite());
        } else {
            // If there is only one point, we draw the start point
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());

            // Only a single resolved position draws a preview; with two points and no result yet,
            // nothing is drawn on the map.
            if (worldPositions.size() == 1) {
                OPoint3D startPoint = worldPositions.get(0);

                // Uses the same corner pattern as drawMeasurement; without screenPoint, only the
                // start handle is drawn.
                if (screenPoint != null) {
                    OPoint3D linePoint = new OPoint3D(startPoint.getX(), startPoint.getY(), screenPoint.getZ(), true);
                    SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(startPoint,
                            new OPoint3D(screenPoint.getX(), screenPoint.getY(), startPoint.getZ(), true), screenPoint, linePoint);
                    DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea, transform, g, attributes.getFillAreaColor(),
                            attributes.getFillComposite(), attributes.getOutlineAreaColor(),
                            attributes.getLineComposite(), attributes.getOutlineAreaStroke());

                    // We draw the handles
                    DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialArea, transform, g, attributes.getHandler(), attributes.getHandlerComposite());
                } else {
                    DrawGraphicsUtil.drawSpatialPointOnMap2D(startPoint, transform, g, attributes.getHandler(), attributes.getHandlerComposite());
                }
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null rather than an empty array when there is no result, so callers have to
        // check for null.
        if (measureObject == null) {
            return null;
        }

        return new MeasureObject[]{measureObject};
    }

    // Returns a spatial object corresponding to measure results
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            // The parameter crs shadows the field; the stored rectangle is converted into the
            // requested CRS, and the field itself is not changed.
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, crs);
        }

        return null;
    }

    /**
     * This measure has no second spatial object
     *
     * @param id Geometry index
     * @param crs CRS to use
     * @return null
     */
    @Override
    public MeasureObject getSpatialObject2(int id, String crs) {
        return null;
    }

    // Returns a list of spatial objects corresponding to measure results
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int id, String crs) {
        if (hasResults()) {
            // Same conversion as getSpatialObject but returned as a list; id is ignored, and
            // without a result the method returns null, not an empty list.
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, crs);
        }

        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        // This control reports no detected features, with or without a result.
        return null;
    }

    // Indicates if the measure can be started when it's made in 2 viewers
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurement) {
        // Any list with two or more viewer measurements is accepted; an empty or single-entry list
        // returns false.
        if (viewerMeasurement.size() >= 2) {
            return true;
        }

        return false;
    }

    // Indicates if a measure point can be replaced
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        // The handle checks and edits below hold no state in this class; each forwards the viewer,
        // measurements and mouse event to editUtil.
        return editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }

    // Replace a measure point
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurements, e);
    }

    // Indicates if a measure point can be removed
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        return editUtil.canRemoveMeasureHandle(viewerComponent, e, 3);

    }

    // Remove a measure point
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
        editUtil.removeMeasureHandle(viewerComponent, e);
    }

    // Indicates if a measure can be stopped after a double click
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurements) {
        // Double clicks never stop this measure, which matches canStopMeasurement returning false.
        return false;
    }

    // Indicates if we are above a line segment
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] pointMeasurements, MouseEvent e) {
        // Segment hit testing and point insertion are decided entirely by editUtil.
        return editUtil.aboveLineSegment(viewerComponent, pointMeasurements, e);
    }

    // Add a point if we are above a line segment
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] pointMeasurements, MouseEvent e) {
        return editUtil.addPointWhenAboveLineSegment(viewer, pointMeasurements, e);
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
     * The given object is ignored; in this class the rectangle is assigned only in
     * drawMeasurement.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        
    }

    /**
     * Changed options trigger no recomputation here; the area text is refreshed only when
     * setLabels runs again.
     */
    @Override
    public void changedMeasureOptions() {
        
    }

    @Override
    public SpatialBox getDisplayBox(String wUnit) {
        // No display box is returned for any unit, and setDisplayBox below discards the box it
        // receives.
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox sb) {
        
    }

    @Override
    public void createPointCloudSelection() {

    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        // No display hotspots are returned for any CRS, and getPixelPoints below also returns
        // null.
        return null;
    }

    // Return the list of displayed pixel points
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }
    
    // Compute the value of a measure attribute
    @Override
    public Double getAttributeFormula(int formulaId, String crs, MapViewer mapViewer) {
        // Without a result every id yields null, so callers get null both for a missing measure
        // and for an id this control does not support.
        if (!hasResults()) {
            return null;

        }

        // this.crs is the field holding the CRS the corners are stored in, while crs is the
        // caller's target CRS; each point value is converted from the first to the second.
        if (formulaId == MeasureAttributeFunction.POINT1_X) {
            // P1 X position 
            return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT1_Y) {
            // P1 Y position 
            return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT1_Z) {
            // P1 Z position 
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // P1 height above ground level
            Double z = DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs);

            // The Z value, already converted to the target CRS, is handed to DrawUtil with the map
            // viewer to derive the height above ground.
            return DrawUtil.getGroundHeight(mapViewer, z);
        } else if (formulaId == MeasureAttributeFunction.POINT2_X) {
            // P2 X position 
            return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT2_Y) {
            // P2 Y position 
            return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT2_Z) {
            // P2 Z position 
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            // P2 height above ground level
            Double z = DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), crs);

            // Point 2 reads X and Y from position 1 but Z and ground height from position 2. In
            // the corner order p1, p4, p2, p3 built in drawMeasurement, positions 1 and 2 both
            // carry the second click's X and Y, and only position 2 carries its Z.
            return DrawUtil.getGroundHeight(mapViewer, z);
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distances, slope, slant and other line-measure values have no meaning for this area
            // and return null.
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XYZ) {
            // First length value
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[0]);
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XY) {
            // Second length value
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[1]);
        } else if (formulaId == MeasureAttributeFunction.LENGTH_Z) {
            // Third length value
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[2]);
        } else if (formulaId == MeasureAttributeFunction.AREA_XYZ) {
            // First area value
            return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0]);
        } else if (formulaId == MeasureAttributeFunction.AREA_XY) {
            // Second area value
            return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[1]);
        } else if (formulaId == MeasureAttributeFunction.SLOPE) {
            // The lengths and areas above are recomputed from measureObject in INTERN_CRS on every
            // call, unlike the cached label, and are returned as raw numbers rather than formatted
            // text.
            return null;
        } else if (formulaId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LREF_LENGTH) {
            // Total Length
            return manager.getLinearReferenceAttributeFormulaLength();
        } else if (formulaId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            // Total Distance 3D        
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (formulaId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            // Total Distance 2D
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (formulaId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            // Total Distance Z
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (formulaId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            // Timestamp
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (formulaId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center-OZ Range
            return manager.getCenterZRangeAttributeFormula();
        } else if (formulaId == MeasureAttributeFunction.CENTER_Z_MIN) {
            // Center-OZ Min
            return manager.getCenterZMinAttributeFormula();
        } else if (formulaId == MeasureAttributeFunction.CENTER_Z_MAX) {
            // Center-OZ Max
            return manager.getCenterZMaxAttributeFormula();
        } else if (formulaId == MeasureAttributeFunction.POINT3_X) {
            // Points 3 to 20 have no X or Y here; only their Z values further down are mapped.
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT3_Z) {
            // Z of position 2
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT4_Z) {
            // Z of position 3
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT5_Z) {
            // Z of position 4
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT6_Z) {
            // Z of position 5
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT7_Z) {
            // Z of position 6
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 6), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT8_Z) {
            // Z of position 7
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 7), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT9_Z) {
            // Z of position 8
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 8), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT10_Z) {
            // Z of position 9
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 9), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT11_Z) {
            // Z of position 10
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 10), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT12_Z) {
            // Z of position 11
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 11), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT13_Z) {
            // Z of position 12
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 12), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT14_Z) {
            // Z of position 13
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 13), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT15_Z) {
            // Z of position 14
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 14), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT16_Z) {
            // Z of position 15
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 15), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT17_Z) {
            // Z of position 16
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 16), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT18_Z) {
            // Z of position 17
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 17), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT19_Z) {
            // Z of position 18
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 18), crs));
        } else if (formulaId == MeasureAttributeFunction.POINT20_Z) {
            // Z of position 19
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 19), crs));
        } else if (formulaId == MeasureAttributeFunction.ANGLE) {
            return null;
        }

        // For the Z ids above, POINTn_Z reads position n - 1, so POINT4_Z reads position 3. Any id
        // not matched by a branch, like ANGLE, returns null.
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int formulaId) {
        // Integer attributes are never provided; with or without a result, including for
        // ATTACHMENTS, the method returns null.
        if (!hasResults()) {
            return null;
        }

        if (formulaId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }

        return null;
    }

    /**
     * Return the measure attributes formula available for this measure.
     *
     * @return null, this measure provides no attribute functions list
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
