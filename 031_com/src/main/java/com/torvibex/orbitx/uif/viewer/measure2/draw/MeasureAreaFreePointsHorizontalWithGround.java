/*
 * Turns a series of clicked points into a flat area plus a vertical line from a ground point, and
 * draws it in the 3D viewers and on the 2D map. drawMeasurement drives everything: until its
 * result test passes, it draws a preview and caches the derived corners in crsCoordinates, so that
 * views without full viewer measurements, and drawOnMap2D, can redraw them in their own CRS. Once
 * four or more points resolve, it stores the area object, the ground line and the CRS, then calls
 * setLabels. A non-null crs is the result flag that hasResults reads, and the drawing, info and
 * attribute methods check it first. clearResults resets this shared state, and the handle editing
 * methods pass straight through to one EditUtil.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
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
 * MeasureAreaFreePointsHorizontalWithGround = Measure class for horizontal areas with free points with Ground
 */
public class MeasureAreaFreePointsHorizontalWithGround extends MeasureControl {
    /**
     * Shared manager passed in at construction. This class reads display units, viewer mode,
     * linear reference and centre Z values from it, and asks it to focus views, refresh and store
     * the bounds coordinate once a result exists.
     */
    private MeasureManager measureManager;
    //Type CRS of measure result
    private String crs;
    //MeasureObject of MeasureObjectArea
    private MeasureObject measureObject;
    //Spatial line from ground point to highest point
    private SpatialLine spatialLine;
    //CRSCoordinates: Saved CRS coordinates
    private ArrayList<CRSCoordinate> crsCoordinates;
    //Labels: Keys: areaXYZ, distanceZ
    private HashMap<String, String> resultLabels;
    //MeasureControl saved?
    private boolean saved;
    //Edit handles utility
    private EditUtil editUtil;

    /**
     * Constructor
     *
     * @param measureManager MeasureManager
     */
    public MeasureAreaFreePointsHorizontalWithGround(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // Every handle editing method further down delegates to this single EditUtil, which
        // receives both the manager and this control; the boolean is passed on as given.
        editUtil = new EditUtil(measureManager, this, false);
        // This list is created once and afterwards only cleared, never replaced. The preview cache
        // therefore lives across draw calls until clearResults or one of the preview branches of
        // drawMeasurement clears it.
        crsCoordinates = new ArrayList<CRSCoordinate>();
        // Holds the formatted texts under the keys areaXYZ and distanceZ. setLabels refills it,
        // and getInfoProperties and the label drawing read it.
        resultLabels = new HashMap<String, String>();
    }

    /**
     * Returns the type
     *
     * @return Type (AREA)
     */
    @Override
    public int getType() {
        // Reports the area category from MeasureControlType, whatever the number of points or the
        // result state.
        return MeasureControlType.AREA;
    }

    /**
     * Returns the measure type
     *
     * @return Measure type
     */
    @Override
    public int getMeasureType() {
        // A fixed value, returned in every state of the control.
        return 6;
    }

    /**
     * Returns the measure mode
     *
     * @return Measure mode
     */
    @Override
    public int getMode() {
        // Also fixed; it does not depend on points, viewers or results.
        return 27;
    }

    /**
     * Returns the description
     *
     * @return Description
     */
    @Override
    public String getDescription() {
        // The description is the same localized text that the static getTitle returns, so callers
        // without an instance get the same wording.
        return getTitle();
    }

    /**
     * Return title of MeasureControl
     *
     * @return title
     */
    public static String getTitle() {
        // Looks up the localized title by key; the second argument is the text used when no
        // translation is found.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.free.points.horizontal.with.ground", "Free horizontal area with Ground");
    }

    /**
     * Returns if the Measure-control accepts Measure click
     * (always true)
     *
     * @return True if Measure-control accepts Measure click
     */
    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are accepted in every state, including after a result has been built.
        return true;
    }

    /**
     * Clears the results
     *
     * @param status Status
     */
    @Override
    public void clearResults(int status) {
        // Nulling crs is what ends the result state: hasResults tests only crs, so the next
        // drawMeasurement call builds a preview again instead of returning early.
        crs = null;
        measureObject = null;
        spatialLine = null;
        // The preview cache is emptied too, so drawOnMap2D and the cache-based preview branches
        // draw nothing left over from the previous measurement.
        crsCoordinates.clear();
        resultLabels.clear();
        // The saved mark is dropped as well, so a new measurement starts unsaved. The status
        // argument is not read.
        saved = false;
    }

    /**
     * Returns the information PropertyNames
     *
     * @return Array with PropertyNames
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double maxError, boolean stopped) {
        // Both branches produce the same row order: area, distance Z, the manager's linear
        // reference and centre Z rows, then the error row or a default row, then default rows up
        // to MAX_LABELS_RESULT. Only whether the values are filled differs, which keeps the panel
        // layout stable before and after a result.
        if (hasResults()) {
            //Process properties
            //areaXYZ (unit: suffix square)
            String areaXYZ = resultLabels.get("areaXYZ");
            //distanceZ (unit: suffix)
            String distanceZ = resultLabels.get("distanceZ");
            //Make ArrayList
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            // The area row pairs the text setLabels made with getUnitValue2 with the squared unit
            // suffix of the current display unit.
            properties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), areaXYZ, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
            // The distance row uses the plain unit suffix, matching the getUnitValue1 text from
            // setLabels.
            properties.add(new InfoProperty("distanceZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"), distanceZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            //Add specific values to ArrayList properties (if defined)
            measureManager.addLinearReferenceInfoProperty(properties, false);
            measureManager.addCenterZRangeInfoProperty(properties, false);
            // While the measurement is still running, the error row shows maxError formatted by
            // Numbers.doubleToString with 3. Once it has stopped, a default row keeps the same
            // slot so later rows do not move.
            if (!stopped) {
                properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(maxError, 3), ""));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            //Add empty elements to ArrayList
            for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                // Pads to a fixed row count; if the rows already reach MAX_LABELS_RESULT, nothing
                // is added. For example, if the limit were eight and five rows exist, three
                // default rows are appended.
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            //Return result
            return properties;
        } else {
            //No results
            //Make ArrayList
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            // With no result, the rows keep their localized labels but have empty values.
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));
            //Add specific values to ArrayList properties (if defined)
            measureManager.addLinearReferenceInfoProperty(properties, true);
            measureManager.addCenterZRangeInfoProperty(properties, true);
            if (!stopped) {
                // Same error slot as in the result branch, but without a value.
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            //Add empty elements to ArrayList
            for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                // Same padding as above, so both branches return lists of at least the same
                // length.
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            //Return result
            return properties;
        }
    }

    /**
     * Sets the labels
     */
    @Override
    public void setLabels() {
        // Recomputes both texts from the stored result. Index 0 of the areas that
        // MeasureObjectUtil calculates in INTERN_CRS becomes areaXYZ, and the Z distance of the
        // stored ground line, read in crs, becomes distanceZ; afterwards the area's bounds go to
        // the manager. Because it reads measureObject, spatialLine and crs, it may run only after
        // drawMeasurement has set all three. Clearing first ensures the map holds only the keys of
        // the current result.
        resultLabels.clear();
        //Areas
        double[] areas = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
        //areaXYZ
        double areaXYZ = areas[0];
        //Convert to valueText (unit is suffix2)
        String areaXYZText = measureManager.getUnitValue2(areaXYZ, 5, false);
        //Put in map
        resultLabels.put("areaXYZ", areaXYZText);
        //distanceZ
        double distanceZ = DrawUtil.getDistanceZ(crs, spatialLine);
        //Convert to valueText (unit is suffix)
        String distanceZText = measureManager.getUnitValue1(distanceZ, 3, false);
        //Put in map
        resultLabels.put("distanceZ", distanceZText);
        //Set boundsCoordinate
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Returns if intermediate or final results are available
     *
     * @return True if intermediate or final results are available
     */
    @Override
    public boolean hasResults() {
        // A result exists exactly when crs is set. drawMeasurement assigns it in the same block as
        // measureObject and spatialLine, and clearResults nulls it.
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the measurement-info
     *
     * @param g2                        Graphics2D
     * @param viewerComponent           ViewerComponent
     * @param pointMeasurements         PointMeasurement[]
     * @param viewerMeasurements        ViewerMeasurement[]
     * @param viewerProjection          ViewProjection
     * @param spatialReferenceSystem    Spatial reference-system
     * @param worldPositionFrom         WorldPosition of start
     * @param worldPositionTo           Mouse position
     * @param windowSize                WindowSize
     * @param graphicAttributes         GraphicAttributes
     * @param measureLineExtensions     MeasureLineExtensions
     * @param canStopMeasurementEarlier Measurement can be stopped earlier
     * @param altitudeRelative2Ground   Altitude relative to the ground
     */
    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewerProjection, String spatialReferenceSystem, OPoint3D worldPositionFrom, Point worldPositionTo, Rectangle windowSize, GraphicAttributes graphicAttributes, boolean measureLineExtensions, boolean canStopMeasurementEarlier, boolean altitudeRelative2Ground) {
        //Display measure-result (if defined)
        if (hasResults()) {
            //Transform line
            SpatialObject spatialLineC = spatialLine.transformCRS(crs, spatialReferenceSystem);
            //Draw spatial line
            DrawGraphicsUtil.drawSpatialLine(spatialLineC, viewerProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
            //Draw handle
            Coordinate highestPointCoordinate = DrawUtil.getCoordinate(spatialLineC, true);
            // In the result view, only the line end that DrawUtil.getCoordinate picks with true,
            // held as highestPointCoordinate, gets a handle; the ground end gets none here.
            DrawGraphicsUtil.drawSpatialCoordinate(highestPointCoordinate, viewerProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            //Draw line label
            if (graphicAttributes.showLabels()) {
                // The distance label is built from the distanceZ text stored by setLabels, so it
                // changes only when setLabels runs again.
                String labelDistanceZ = DrawUtil.getLabel(measureManager, resultLabels, "distanceZ", 1);
                // The label follows the line after it was transformed from the stored crs into
                // this viewer's reference system, so one stored result serves every viewer.
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialLineC, viewerProjection, g2, labelDistanceZ, graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
            //Draw area
            SpatialObject spatialAreaC = measureObject.transformTo(spatialReferenceSystem).getObject();
            //Draw spatial area
            DrawGraphicsUtil.drawSpatialArea(spatialAreaC, viewerProjection, g2, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            //Draw handlers of spatial area
            DrawGraphicsUtil.drawSpatialPoints(spatialAreaC, viewerProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            //Draw area label
            if (graphicAttributes.showLabels()) {
                //Display-height of label
                double height = 0.0;
                //Make label
                String labelAreaXYZ = DrawUtil.getLabel(measureManager, resultLabels, "areaXYZ", 2);
                // The area label uses the areaXYZ text and the display height of 0.0 set just
                // above; the area was transformed into this viewer's system like the line.
                DrawGraphicsUtil.drawAreaLabel(measureManager, spatialAreaC, viewerProjection, g2, height, labelAreaXYZ, graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
            // Returning here skips the preview branches and the two-viewer guide lines, so a
            // finished result is drawn alone. crsCoordinates keeps whatever the last preview left
            // in it.
            return;
        }
        //At least 4 points (and MeasurePoint in 2 viewers OK if Measure operation is active): make the measure-result
        ArrayList<OPoint3D> positions;
        // A result is built only when all three tests pass: at least four points with one viewer
        // measurement each, at least four of them resolving to world positions, and, while a
        // measure action is active, the two-viewer consistency check. positions is assigned inside
        // the condition; short-circuit evaluation sets it before its size is read, and it is only
        // used inside the block.
        if ((pointMeasurements.length >= 4) && (pointMeasurements.length == viewerMeasurements.length)
                && (positions = DrawUtil.getWorldPositions(pointMeasurements, spatialReferenceSystem)).size() >= 4
                && (!measureManager.getMeasureActive() || DrawUtil.measureIn2ViewersOK(measureManager, viewerMeasurements, pointMeasurements))) {
            //Make verticalPoints: points above worldPositions
            ArrayList<OPoint3D> verticalPoints = new ArrayList<OPoint3D>();
            //First and second point
            OPoint3D worldPositionA = positions.get(0);
            // The first point is the ground point A. The second point, with viewer measurement 1,
            // yields the intersection point, which becomes both the top of the ground line and the
            // first corner of the area.
            OPoint3D worldPositionB = positions.get(1);
            OPoint3D intersectionPoint = DrawUtil.getIntersectionPointWithViewerMeasurement2(measureManager, viewerProjection, worldPositionA, viewerMeasurements[1], worldPositionB);
            // The third point is related to the intersection point through viewer measurement 2
            // and gives the second corner. Every later corner is also derived against this same
            // intersection point.
            OPoint3D verticalPointFirst = DrawUtil.getPlanePointWithViewerMeasurement2(intersectionPoint, viewerProjection, viewerMeasurements[2], positions.get(2));
            // The ground point itself is not added, so the area has one corner fewer than there
            // are points.
            verticalPoints.add(intersectionPoint);
            verticalPoints.add(verticalPointFirst);
            // previous and current hold the two most recent corners. getHorizontalPosition derives
            // each new corner from them and a plane point, then the pair moves one step forward.
            OPoint3D worldPositionPrevious = intersectionPoint.copy(true);
            OPoint3D worldPositionCurrent = verticalPointFirst.copy(true);
            //From last point
            for (int i = 2; i < positions.size(); i++) {
                // The last index is skipped because each step reads the point after i. With n
                // positions, steps run for i from 2 to n-2 and add corners from positions 3 to
                // n-1. For example, four positions give the intersection point, the corner from
                // position 2 and one corner from position 3: a triangle.
                if (i != positions.size() - 1) {
                    //worldPositionB = next worldPosition
                    worldPositionB = positions.get(i + 1).copy(true);
                    //Make horizontal position on the plane of the intersection point
                    OPoint3D horizontalPosition = DrawUtil.getHorizontalPosition(worldPositionPrevious, worldPositionCurrent, DrawUtil.getPlanePointWithViewerMeasurement2(intersectionPoint, viewerProjection, viewerMeasurements[i + 1], worldPositionB));
                    // The pair moves forward only after the new corner is computed, so the next
                    // step works from the two latest corners.
                    worldPositionPrevious = worldPositionCurrent.copy(true);
                    worldPositionCurrent = horizontalPosition.copy(true);
                    verticalPoints.add(horizontalPosition);
                }
            }
            //Make SpatialObject
            crs = MeasureManager.INTERN_CRS;
            // crs is set to INTERN_CRS just before, and the corners are converted from the
            // viewer's reference system into it. The stored result therefore no longer depends on
            // the viewer that produced it.
            measureObject = MeasureObjectUtil.getMeasureObjectAreaFromMultiple3DPoints(verticalPoints, spatialReferenceSystem, crs);
            // The stored ground line runs from A to the intersection point, the same segment the
            // previews draw. setLabels reads its Z distance, and the result view and drawOnMap2D
            // draw it.
            spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, intersectionPoint).transformCRS(spatialReferenceSystem, crs);
            //Make Measure-result
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
            // setLabels must come after crs, measureObject and spatialLine are set, since it reads
            // each of them. refresh then repaints, and the next draw takes the result branch at
            // the top.
            setLabels();
            measureManager.refresh(true);
            // Returning skips the preview and the two-viewer guide lines for this frame.
            return;
        }
        // Preview in a single viewer with at least three points. The corner construction matches
        // the result branch, but the last step uses the mouse position, and every derived point is
        // also cached in crsCoordinates for the other views.
        if (measureManager.isMeasureIn1Viewer() && (pointMeasurements.length >= 3) && (pointMeasurements.length == viewerMeasurements.length)) {
            //Make positions
            ArrayList<OPoint3D> measurePoints = DrawUtil.getWorldPositions(pointMeasurements, spatialReferenceSystem);
            if (measurePoints.size() >= 3) {
                //Draw while Measure in 1 viewer
                //Make verticalPoints: points above worldPositions
                ArrayList<OPoint3D> verticalPoints = new ArrayList<OPoint3D>();
                //First and second point
                OPoint3D worldPositionA = measurePoints.get(0);
                OPoint3D worldPositionB = measurePoints.get(1);
                // Computed the same way as in the result branch, so the preview matches the result
                // the next click would produce.
                OPoint3D intersectionPoint = DrawUtil.getIntersectionPointWithViewerMeasurement2(measureManager, viewerProjection, worldPositionA, viewerMeasurements[1], worldPositionB);
                // The ground line is drawn only when the intersection point lies above A;
                // otherwise only A's handle appears.
                if (worldPositionA.getZ() < intersectionPoint.getZ()) {
                    // This local spatialLine shadows the field of the same name, so previews never
                    // overwrite the stored result line.
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, intersectionPoint);
                    //Draw the highest line
                    DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialLine, viewerProjection, g2, null, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
                }
                //Draw handle
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(worldPositionA, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                //Make planePointFirst
                OPoint3D verticalPointFirst = DrawUtil.getPlanePointWithViewerMeasurement2(intersectionPoint, viewerProjection, viewerMeasurements[2], measurePoints.get(2));
                verticalPoints.add(intersectionPoint);
                verticalPoints.add(verticalPointFirst);
                // The cache is rebuilt from scratch on every call of this branch, in a fixed
                // order: ground point, intersection point, first plane point, then one entry per
                // later corner. The cache-based branches and drawOnMap2D rely on index 0 being the
                // ground point and index 1 the intersection point.
                crsCoordinates.clear();
                // Each entry carries the viewer's reference system along with it, so readers can
                // transform it into their own projection's CRS.
                crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, worldPositionA.getCoordinate()));
                crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, intersectionPoint.getCoordinate()));
                crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, verticalPointFirst.getCoordinate()));
                OPoint3D worldPositionPrevious = intersectionPoint.copy(true);
                OPoint3D worldPositionCurrent = verticalPointFirst.copy(true);
                //From last point
                for (int i = 2; i < measurePoints.size(); i++) {
                    // At the last index there is no next clicked point, so the mouse position,
                    // passed through getPlanePoint, gives a moving corner; with no mouse position
                    // nothing is added. The pair is not moved forward here because the loop ends.
                    if (i == measurePoints.size() - 1) {
                        //Last point = mouseCursor position
                        if (worldPositionTo != null) {
                            //Calculate horizontal position
                            OPoint3D horizontalPosition = DrawUtil.getHorizontalPosition(worldPositionPrevious, worldPositionCurrent, DrawUtil.getPlanePoint(intersectionPoint, viewerProjection, worldPositionTo));
                            //Add if > 0 to verticalPoints
                            if (!horizontalPosition.isEqual(worldPositionCurrent)) {
                                // A corner equal to the current one is left out of the polygon,
                                // which avoids a zero-length edge. It is still cached below, so
                                // the cache can hold more entries than the drawn polygon has
                                // corners.
                                verticalPoints.add(horizontalPosition);
                            }
                            crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, horizontalPosition.getCoordinate()));
                        }
                    } else {
                        //worldPositionB = next worldPosition
                        worldPositionB = measurePoints.get(i + 1).copy(true);
                        //Make horizontal position on the plane of the intersection point
                        OPoint3D horizontalPosition = DrawUtil.getHorizontalPosition(worldPositionPrevious, worldPositionCurrent, DrawUtil.getPlanePointWithViewerMeasurement2(intersectionPoint, viewerProjection, viewerMeasurements[i + 1], worldPositionB));
                        //Add if > 0 to verticalPoints
                        if (!horizontalPosition.isEqual(worldPositionCurrent)) {
                            verticalPoints.add(horizontalPosition);
                        }
                        crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, horizontalPosition.getCoordinate()));
                        // Intermediate steps move the pair forward, even when the new corner was
                        // not added to the polygon.
                        worldPositionPrevious = worldPositionCurrent.copy(true);
                        worldPositionCurrent = horizontalPosition.copy(true);
                    }
                }
                //Make spatialObject
                SpatialArea spatialArea = DrawUtil.createSpatialArea(verticalPoints);
                //Draw area
                DrawGraphicsUtil.drawSpatialArea(spatialArea, viewerProjection, g2, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                //Draw handlers (on corners)
                DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewerProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        } else if ((pointMeasurements.length >= 3) && (crsCoordinates.size() >= 3)) {
            //Make worldPositionA, worldPositionB and planePointFirst from crsPositions
            OPoint3D worldPositionA = OPoint3D.fromCoordinate(crsCoordinates.get(0).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
            // Reached with at least three points when this view cannot compute them itself, for
            // example in two-viewer mode or when the counts differ. It redraws from the cache,
            // converting each entry into the projection's CRS. Index 1 is the intersection point,
            // so worldPositionB here is not the second clicked point.
            OPoint3D worldPositionB = OPoint3D.fromCoordinate(crsCoordinates.get(1).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
            // Index 2 is the first plane point, as written by the single-viewer or two-point
            // branch.
            OPoint3D planePointFirst = OPoint3D.fromCoordinate(crsCoordinates.get(2).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
            //Make spatialLine
            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, worldPositionB);
            //Draw the highest line
            DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialLine, viewerProjection, g2, null, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            //Draw handle
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(worldPositionA, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            // With exactly three entries, only the edge from the intersection point to the first
            // plane point exists, so it is drawn as a line with end handles. From four entries on,
            // the entries from index 1 form the polygon. The ground line here is drawn without the
            // height comparison the computing branches make.
            if (crsCoordinates.size() == 3) {
                // This assigns the local line declared above, not the field, so the stored result
                // line is untouched.
                spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionB, planePointFirst);
                //Draw line
                DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewerProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else {
                //Make list of planePoints
                ArrayList<OPoint3D> planePoints = new ArrayList<OPoint3D>();
                // Starting at 1 leaves out the ground point. For example, five cached entries give
                // a polygon of four corners.
                for (int i = 1; i < crsCoordinates.size(); i++) {
                    planePoints.add(OPoint3D.fromCoordinate(crsCoordinates.get(i).transformTo(viewerProjection.getCRS()).getCoordinate(), true));
                }
                //Make spatialObject
                SpatialArea spatialArea = DrawUtil.createSpatialArea(planePoints);
                //Draw area
                DrawGraphicsUtil.drawSpatialArea(spatialArea, viewerProjection, g2, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                //Draw handlers
                DrawGraphicsUtil.drawSpatialPoints(spatialArea, viewerProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        } else if ((pointMeasurements.length == 2) && (viewerMeasurements.length == 2)) {
            //Make positions with device positions
            ArrayList<OPoint3D> twoPositions = DrawUtil.getWorldPositions(pointMeasurements, spatialReferenceSystem);
            // Two points, each with a viewer measurement: the intersection point can be computed,
            // and the mouse position, if present, previews the first plane point.
            if (twoPositions.size() == 2) {
                //Make worldPositions
                OPoint3D worldPositionA = twoPositions.get(0);
                OPoint3D worldPositionB = twoPositions.get(1);
                // Uses viewer measurement 1, the same call the three-point and result branches
                // make, so the intersection point stays the same as more points are added.
                OPoint3D intersectionPoint = DrawUtil.getIntersectionPointWithViewerMeasurement2(measureManager, viewerProjection, worldPositionA, viewerMeasurements[1], worldPositionB);
                if (worldPositionA.getZ() < intersectionPoint.getZ()) {
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, intersectionPoint);
                    DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialLine, viewerProjection, g2, null, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
                }
                //Draw handle
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(worldPositionA, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                //Draw planePoint for mouse position
                if (worldPositionTo != null) {
                    //Create line from intersectionPoint to plane point
                    OPoint3D verticalPoint = DrawUtil.getPlanePoint(intersectionPoint, viewerProjection, worldPositionTo);
                    SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(intersectionPoint, verticalPoint);
                    //Draw line
                    DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                    //Fill crsPositions
                    crsCoordinates.clear();
                    // The cache then holds three entries, which lets the cache-based branch and
                    // drawOnMap2D show the pending edge from the intersection point to the mouse
                    // corner.
                    crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, worldPositionA.getCoordinate()));
                    crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, intersectionPoint.getCoordinate()));
                    crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, verticalPoint.getCoordinate()));
                } else {
                    //Fill crsPositions
                    crsCoordinates.clear();
                    // Without a mouse position, only the ground point and the intersection point
                    // are cached, so other views show just the ground line.
                    crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, worldPositionA.getCoordinate()));
                    crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, intersectionPoint.getCoordinate()));
                }
                //Draw handle intersection point
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(intersectionPoint, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        } else if ((pointMeasurements.length == 2) && (crsCoordinates.size() >= 2)) {
            //Make worldPositionA and worldPositionB
            OPoint3D worldPositionA = OPoint3D.fromCoordinate(crsCoordinates.get(0).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
            // Used when there are two points but not two viewer measurements. It draws from cached
            // entries 0 and 1, and also from entry 2 when a mouse corner was cached.
            OPoint3D worldPositionB = OPoint3D.fromCoordinate(crsCoordinates.get(1).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
            //Make spatialLine
            SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, worldPositionB);
            //Draw the highest line
            DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialLine, viewerProjection, g2, null, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            // Both ends of the cached ground line get handles here.
            DrawGraphicsUtil.drawSpatialPoints(spatialLine, viewerProjection, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            //Draw planePoint
            if (crsCoordinates.size() == 3) {
                // Reassigns the local line, not the field. It runs only for exactly three entries,
                // the layout the two-point branch writes when a mouse position is present.
                spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionB, OPoint3D.fromCoordinate(crsCoordinates.get(2).transformTo(viewerProjection.getCRS()).getCoordinate(), true));
                //Draw line
                DrawGraphicsUtil.drawSpatialLine(spatialLine, viewerProjection, g2, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            }
        } else if ((pointMeasurements.length == 1) && (viewerMeasurements.length == 1)) {
            //Make positions with device positions
            ArrayList<OPoint3D> onePosition = DrawUtil.getWorldPositions(pointMeasurements, spatialReferenceSystem);
            // The branch does nothing if the single point does not resolve to a world position.
            if (onePosition.size() == 1) {
                //Make worldPositions
                OPoint3D worldPositionA = onePosition.get(0);
                if (worldPositionTo != null) {
                    // With one point, the mouse position is used as the second point when
                    // computing the intersection point.
                    OPoint3D intersectionPoint = DrawUtil.getIntersectionPoint(measureManager, viewerProjection, worldPositionA, worldPositionTo);
                    // The result is checked for null before use, and the height test keeps a line
                    // from being drawn when the intersection point is not above A.
                    if (intersectionPoint != null && worldPositionA.getZ() < intersectionPoint.getZ()) {
                        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, intersectionPoint);
                        //Draw the highest line
                        DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialLine, viewerProjection, g2, null, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
                        //Fill crsPositions
                        crsCoordinates.clear();
                        // Coordinates are replaced only when an intersection point exists above
                        // the ground point; otherwise the list keeps what an earlier frame stored.
                        crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, worldPositionA.getCoordinate()));
                        crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, intersectionPoint.getCoordinate()));
                    }
                } else {
                    //Fill crsPositions
                    crsCoordinates.clear();
                    // Without a mouse position, only the ground point is cached, which drawOnMap2D
                    // shows as a single coordinate.
                    crsCoordinates.add(new CRSCoordinate(spatialReferenceSystem, worldPositionA.getCoordinate()));
                }
                //Draw handle
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(worldPositionA, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        } else if ((pointMeasurements.length == 1) && (crsCoordinates.size() > 0)) {
            //Make worldPositionA and worldPositionB
            OPoint3D worldPositionA = OPoint3D.fromCoordinate(crsCoordinates.get(0).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
            if (crsCoordinates.size() > 1) {
                OPoint3D worldPositionB = OPoint3D.fromCoordinate(crsCoordinates.get(1).transformTo(viewerProjection.getCRS()).getCoordinate(), true);
                //Make spatialLine
                SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(worldPositionA, worldPositionB);
                //Draw the highest line
                DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialLine, viewerProjection, g2, null, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(), graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
            //Draw handle
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(worldPositionA, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }

        //Draw lines when measure in 2 viewers
        if (!measureManager.isMeasureIn1Viewer()) {
            // The two-viewer guide lines are drawn in every preview frame. With one viewer
            // measurement, they run to the mouse; the literal 2 is passed on as given.
            if (viewerMeasurements.length == 1) {
                //Draw lines from lower viewerMeasurement to mouse
                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewerProjection, g2, worldPositionTo, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 2);
            } else if (viewerMeasurements.length >= 2) {
                //Draw lines between MeasurePoints
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewerProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                //During measure-action
                for (int i = 1; i < viewerMeasurements.length - 1; i++) {
                    // The first call above draws 0 to 1 and this loop starts at 1, so each
                    // consecutive pair is joined exactly once. For example, four measurements give
                    // 0-1, 1-2 and 2-3.
                    DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[i], viewerMeasurements[i+1], viewerProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
                // Finally, the newest measurement is joined to the mouse when its position is
                // known.
                if (worldPositionTo != null) {
                    //Draw lines from higher viewerMeasurement to mouse
                    DrawGraphicsUtil.drawLineWhenMeasureIn2ViewersMouse(viewerMeasurements[viewerMeasurements.length - 1], viewerProjection, g2, worldPositionTo, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
                }
            }

            //Draw handle image
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewerProjection, g2, windowSize, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
    }

    /**
     * Returns the CRS of the created measureObject
     *
     * @return CRS of created measureObject
     */
    @Override
    public String getCRS() {
        // Null until a result is built and again after clearResults; otherwise INTERN_CRS, the
        // system the result is stored in.
        return crs;
    }

    /**
     * Returns if it is allowed to stop the set of points with the StopButton
     *
     * @return if it is allowed to stop the set of points with the StopButton
     */
    @Override
    public boolean canStopMeasurement() {
        // Stopping by button is always allowed. A result still appears only when drawMeasurement's
        // four-point test passes.
        return true;
    }

    /**
     * Returns if MeasureControl can draw on map2D
     *
     * @return True/false
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Reports that measuring on the 2D map is not offered; drawOnMap2D below still draws the
        // state held here.
        return false;
    }

    /**
     * Sets the Measure-actions on map2D
     *
     * @param measureMap2Actions Measure2DAction
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2Actions) {
    }

    /**
     * Draws the measurement on the map2D
     *
     * @param g2                     Graphics2D
     * @param pointMeasurements      Array with PointMeasurements
     * @param viewerProjection       ViewDefinition
     * @param affineTransform        Screen transform
     * @param worldPositionTo        Position to (= mouse position)
     * @param graphicAttributes      GraphicAttributes
     */
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements, ViewDefinition viewerProjection, AffineTransform affineTransform, OPoint3D worldPositionTo, GraphicAttributes graphicAttributes) {
        // On the 2D map, a result is shown as the handle at the line end chosen by getCoordinate
        // with true, plus the area and its corner handles, each transformed from crs into the
        // map's CRS.
        if (hasResults()) {
            //Draw spatialCoordinate (point)
            SpatialObject spatialCoordinateC = spatialLine.transformCRS(crs, viewerProjection.getCRS());
            //Draw coordinate
            Coordinate highestPointCoordinate = DrawUtil.getCoordinate(spatialCoordinateC, true);
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(highestPointCoordinate, affineTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            //Draw area
            SpatialObject spatialAreaC = measureObject.transformTo(viewerProjection.getCRS()).getObject();
            //Draw spatial area
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialAreaC, affineTransform, g2, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
            //Draw handlers of spatial area
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialAreaC, affineTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else {
            // Without a result, the cache from the last preview frame is drawn. One entry shows
            // the ground point; two entries still show only the ground point; three or more give
            // an area built from index 1 on.
            if (crsCoordinates.size() == 1) {
                //Draw spatialCoordinate (point)
                Coordinate coordinateA = crsCoordinates.get(0).transformTo(viewerProjection.getCRS()).getCoordinate();
                //Draw coordinate
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinateA, affineTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            } else if (crsCoordinates.size() == 2) {
                //Draw spatialCoordinate (point) when 2 crsCoordinates are found
                Coordinate coordinateA = crsCoordinates.get(0).transformTo(viewerProjection.getCRS()).getCoordinate();
                //Draw handle
                DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinateA, affineTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                return;
            } else if (crsCoordinates.size() >= 3) {
                //Make list of positions
                ArrayList<OPoint3D> positions = new ArrayList<OPoint3D>();
                // Index 0 is skipped because it holds the ground point, which is not a corner. For
                // example, with three entries the area is built from just the intersection point
                // and the first plane point.
                for (int i = 1; i < crsCoordinates.size(); i++) {
                    positions.add(OPoint3D.fromCoordinate(crsCoordinates.get(i).transformTo(viewerProjection.getCRS()).getCoordinate(), true));
                }
                //Make spatialObject
                SpatialArea spatialArea = DrawUtil.createSpatialArea(positions);
                //Draw area
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialArea, affineTransform, g2, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
                //Draw handlers (on corners)
                DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialArea, affineTransform, g2, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
            }
        }
    }

    /**
     * Returns the measureObject (only 1)
     *
     * @return MeasureObject[]
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // This tests measureObject rather than crs. null, not an empty array, signals that there
        // is no result; otherwise exactly one object is returned.
        if (measureObject == null) {
            return null;
        } else {
            return new MeasureObject[]{measureObject};
        }
    }

    /**
     * Returns the MeasureObject
     *
     * @param crs CRS
     * @return MeasureObject
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            // MeasureObjectUtil converts the stored area into the requested crs; the crs field
            // itself is not changed.
            return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, crs);
        } else {
            return null;
        }
    }

    /**
     * Returns the MeasureObject
     *
     * @param nr  Object number
     * @param crs CRS
     * @return MeasureObject
     */
    @Override
    public MeasureObject getSpatialObject2(int nr, String crs) {
        // This control holds a single object, so the numbered lookup returns null in every state.
        return null;
    }

    /**
     * Returns the total MeasureObjects
     *
     * @param nrSelectObjects Number of Select-objects
     * @param crs             CRS
     * @return MeasureObject
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int nrSelectObjects, String crs) {
        if (hasResults()) {
            // nrSelectObjects is not read; the list comes from the single area object converted to
            // crs.
            return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, crs);
        } else {
            return null;
        }
    }

    /**
     * Returns the detected features
     *
     * @return ArrayList with MeasureObjects
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        // This control does no feature detection and returns null in every state.
        return null;
    }

    /**
     * Checks the measurements in case of Measure in 2 Viewers
     *
     * @param measurements ViewerMeasurements
     * @return Result of the check (always false)
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements) {
        // Returns false for every list without inspecting it.
        return false;
    }

    /**
     * Returns if replace of Measure-action is possible
     *
     * @param viewerComponent    ViewerComponent
     * @param measurements       Array with MeasurePoints
     * @param mouseEvent MouseEvent
     * @return replace of Measurement is possible
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
        // Hit testing for handles is done entirely by the EditUtil created in the constructor.
        return editUtil.canReplaceMeasureHandle(viewerComponent, measurements, mouseEvent);
    }

    /**
     * Replaces the point
     *
     * @param viewerComponent    ViewerComponent
     * @param measurements       Array with MeasurePoints
     * @param mouseEvent MouseEvent
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
        // The actual moving of the handle happens in EditUtil; this control only forwards the
        // call.
        editUtil.replaceMeasureHandle(viewerComponent, measurements, mouseEvent);
    }

    /**
     * Returns if removing of a handle is possible
     *
     * @param viewerComponent ViewerComponent
     * @param mouseEvent      MouseEvent
     * @return if removing of a handle is possible
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        // The literal 3 is passed to EditUtil as given; the decision itself is made there.
        return editUtil.canRemoveMeasureHandle(viewerComponent, mouseEvent, 3);
    }

    /**
     * Process removing of handle
     *
     * @param viewerComponent ViewerComponent
     * @param mouseEvent      MouseEvent
     */
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        // Removal is forwarded to EditUtil like the other handle operations.
        editUtil.removeMeasureHandle(viewerComponent, mouseEvent);
    }

    /**
     * Returns if the Measurement can be stopped after a doubleClick
     *
     * @param pointMeasurements List of PointMeasurements
     * @return if Measure can be stopped after doubleClick
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        //Ground point + min 3 area points
        if (pointMeasurements.size() >= 4) {
            // Four is the same minimum that drawMeasurement needs to build a result: one ground
            // point plus at least three area points. For example, four points yield a triangle
            // made of the intersection point and two derived corners.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns if mouse-down click is detected above LineSegment of Measure
     *
     * @param viewerComponent ViewerComponent
     * @param measurements    Array with MeasurePoints
     * @param mouseEvent      MouseEvent
     * @return if mouse-down click is detected above LineSegment of Measure
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
        // Segment hit testing is delegated to EditUtil.
        return editUtil.aboveLineSegment(viewerComponent, measurements, mouseEvent);
    }

    /**
     * Process adding an extra point when above line-segment has been detected
     *
     * @param mapViewer  MapViewer
     * @param measurements Array with MeasurePoints
     * @param mouseEvent MouseEvent
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
        // The returned flag comes straight from EditUtil.
        return editUtil.addPointWhenAboveLineSegment(mapViewer, measurements, mouseEvent);
    }

    /**
     * Sets the Measure-control saved
     */
    @Override
    public void setSaved() {
        // The saved mark is independent of the result state, but clearResults also resets it.
        saved = true;
    }

    /**
     * Clears the Measure-control saved
     */
    @Override
    public void clearSaved() {
        // Resets only the mark; the result and the cache stay as they are.
        saved = false;
    }

    /**
     * Returns if the Measure-control is saved
     *
     * @return if the Measure-control is saved
     */
    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Set new spatialObject
     *
     * @param crs           CRS
     * @param spatialObject SpatialObject
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
    }

    /**
     * New value of Display-unit has been set
     */
    @Override
    public void changedMeasureOptions() {
    }

    /**
     * Returns the displayed box
     *
     * @param spatialReferenceSystem Spatial reference system
     * @return SpatialBox
     */
    @Override
    public SpatialBox getDisplayBox(String spatialReferenceSystem) {
        // No display box is kept, so null is returned in every state.
        return null;
    }

    /**
     * Sets the new displayed box
     *
     * @param newBox SpatialBox
     */
    @Override
    public void setDisplayBox(SpatialBox newBox) {
    }

    /**
     * Create PointCloudSelection with measured positions
     */
    @Override
    public void createPointCloudSelection() {
    }

    /**
     * Returns the display handles
     *
     * @param crs CRS
     * @return DisplayHotspotList
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        // No hotspot list is provided; null is returned in every state.
        return null;
    }

    /**
     * Returns the points in screen pixels
     *
     * @return ArrayList with points in screen pixels
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        // No pixel points are kept; null is returned in every state.
        return null;
    }

    /**
     * Returns DoubleValue of AttributeFormula (only in this MeasureObjectType)
     *
     * @param attributeId Id of Attribute
     * @param crs         CRS of SpatialObject
     * @param mapViewer  MapViewer
     * @return DoubleValue of AttributeFormula
     */
    @Override
    public Double getAttributeFormula(int attributeId, String crs, MapViewer mapViewer) {
        // Without a result, every attribute is null. The parameter crs shadows the field: this.crs
        // is the system the result is stored in, and crs is the one requested for coordinate
        // values.
        if (!hasResults()) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT1_X) {
            // Point 1 is index 0 of the stored area object, whose corners drawMeasurement passes
            // in starting with the intersection point. The ground point is not a corner, so no
            // attribute here reads it.
            return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT1_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT1_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // The Z value converted to the requested crs is passed together with the map viewer to
            // DrawUtil.getGroundHeight, and that result is returned directly.
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT2_X) {
            // Point 2 is index 1, the corner derived from the third clicked point.
            return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT2_Y) {
            return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT2_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), crs));
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distance attributes are not offered for this area and return null.
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ) {
            // Lengths are always computed in INTERN_CRS, whatever crs was requested; array entries
            // 0, 1 and 2 map to XYZ, XY and Z. Every call recomputes the whole array.
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[0]);
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY) {
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[1]);
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z) {
            return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[2]);
        } else if (attributeId == MeasureAttributeFunction.AREA_XYZ) {
            // Area values are likewise taken in INTERN_CRS; index 0 is the same value that
            // setLabels shows as areaXYZ.
            return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0]);
        } else if (attributeId == MeasureAttributeFunction.AREA_XY) {
            return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[1]);
        } else if (attributeId == MeasureAttributeFunction.SLOPE) {
            // Slope, slant and the other line-type values below are not offered here.
            return null;
        } else if (attributeId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear reference values come from the manager, not from this object's geometry.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (attributeId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Centre Z values are delegated to the manager as well.
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (attributeId == MeasureAttributeFunction.POINT3_X) {
            // From point 3 upward, only Z is offered; X and Y return null.
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.POINT3_Z) {
            // POINTn_Z reads index n-1, so POINT3_Z reads index 2 and POINT20_Z reads index 19.
            // For an area with fewer corners, the outcome depends on how
            // MeasureObjectUtil.getPositionIndex treats a missing index.
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT4_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT5_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT6_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT7_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 6), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT8_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 7), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT9_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 8), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT10_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 9), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT11_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 10), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT12_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 11), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT13_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 12), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT14_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 13), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT15_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 14), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT16_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 15), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT17_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 16), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT18_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 17), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT19_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 18), crs));
        } else if (attributeId == MeasureAttributeFunction.POINT20_Z) {
            return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPositionIndex(measureObject, 19), crs));
        } else if (attributeId == MeasureAttributeFunction.ANGLE) {
            // Angle is not offered for this area.
            return null;
        }
        // Any id not listed above also falls through to null.
        return null;
    }

    /**
     * Returns IntegerValue of AttributeFormula (only in this MeasureObjectType)
     *
     * @param attributeId Id of Attribute
     * @return IntegerValue of AttributeFormula
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeId) {
        // Integer attributes are never available: both the no-result case and ATTACHMENTS return
        // null.
        if (!hasResults()) {
            return null;
        } else if (attributeId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    /**
     * Returns the MeasureAttributeFunction-Ids that are possible with this MeasurementControl
     *
     * @return MeasureAttributeFunction-Ids that are possible with this MeasurementControl
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // No list of supported functions is given, so callers receive null.
        return null;
    }
}
