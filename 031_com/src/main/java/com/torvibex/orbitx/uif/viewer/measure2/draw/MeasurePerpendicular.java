package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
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
 * Measurement control for the perpendicular distance. The first two clicked points define a base
 * line, and the third point is measured against that base line. The result is the line from the
 * third point's projection on the base line (its foot) to the third point.
 */
public class MeasurePerpendicular extends MeasureControl {

    private MeasureManager measureManager;
    /**
     * Doubles as the "has results" flag. It is non-null only while measureObject and
     * perpendicularLine are set, and it is only ever assigned MeasureManager.INTERN_CRS or null.
     */
    private String crs;
    private MeasureObject measureObject;
    /**
     * The base line as drawn, kept in crs. It is transformed back to the target CRS on every draw
     * and when the handle is dragged.
     */
    private SpatialLine perpendicularLine;
    /**
     * Formatted result strings keyed "distanceXYZ", "distanceXY", "distanceZ" and "slope". The
     * same keys are read by getInfoProperties and by the label drawing.
     */
    private HashMap<String, String> labels;
    /**
     * Reset to false whenever the result changes or is cleared, so an edited measurement is not
     * reported as saved.
     */
    private boolean saved;

    /**
     * Handle index under the mouse, written by canReplaceMeasureHandle; -1 means no handle.
     */
    private int measureHandleIndex;

    /**
     * Creates a new measure control perpendicular using a measure manager.
     */
    public MeasurePerpendicular(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // Created once and only cleared afterwards, so the map is never null.
        labels = new HashMap<String, String>();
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
        return 22;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.perpendicular", "Perpendicular Distance");
    }




    /**
     * {@inheritDoc}
     */
    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * Clears the results.
     *
     * @param measure the measure.
     */
    @Override
    public void clearResults(int measure) {
        // Nulling crs is what makes hasResults false. The other fields are reset with it so no
        // stale line or label survives into the next measurement.
        crs = null;
        measureObject = null;
        perpendicularLine = null;
        labels.clear();
        saved = false;
    }

    /**
     * Gets the info properties calculated from the measure object opened between two points (x, y and z).
     *
     * @param error A double representing the distance error.
     * @param noElevationService A boolean indicating that no error property is shown.
     *
     * @return A collection of {@code InfoProperty} containing information about the measure object opened between two points (x, y and z).<br>
     * This collection will contain the following info properties in this order :
     * <ul>
     * <li>distance xyz</li>
     * <li>distance xy</li>
     * <li>distance z</li> 
     * <li>slope</li>
     * <li>linear reference properties</li>
     * <li>center z range properties</li>
     * <li>error</li>
     *</ul>
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean noElevationService) {
        // Without results, the rows come in the same order and count with empty values, so the
        // result panel keeps its layout before the third point is placed.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope")));
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // The error row is always occupied. When noElevationService is set, a default
            // placeholder holds its slot so the rows after it do not shift.
            if (!noElevationService) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default properties up to MeasureManager.MAX_LABELS_RESULT. If the list is
            // already that long or longer, nothing is added.
            int sz = infoProperties.size();
            for (int i = sz; i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }
        String label1 = labels.get("distanceXYZ");
        String label2 = labels.get("distanceXY");
        String label3 = labels.get("distanceZ");
        String label4 = labels.get("slope");

        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        infoProperties.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ"), label1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("distanceXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY"), label2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("distanceZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"), label3, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        // Slope is shown in percent, unlike the three distances, which use the display unit
        // suffix.
        infoProperties.add(new InfoProperty("slope", Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope"), label4, "%"));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!noElevationService) {
            InfoProperty errorInfo = new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), "");
            infoProperties.add(errorInfo);
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        int sz = infoProperties.size();
        for (int i = sz; i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }



    /**
     * Set localized labels.
     */
    @Override
    public void setLabels() {
        // Requires measureObject to be set. Clearing first drops any label left over from an
        // earlier result.
        labels.clear();

        // Distance XYZ
        double distXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
        // Distances are formatted with 3 decimals in the manager's display unit.
        String labelDistXYZ = measureManager.getUnitValue1(distXYZ, 3, false);
        labels.put("distanceXYZ", labelDistXYZ);

        // Distance XY
        double distXY = MeasureObjectUtil.getDistanceXY(measureObject);
        String labelDistXY = measureManager.getUnitValue1(distXY, 3, false);
        labels.put("distanceXY", labelDistXY);

        // Distance Z
        double distZ = MeasureObjectUtil.getDistanceZ(measureObject);
        String labelDistZ = measureManager.getUnitValue1(distZ, 3, false);
        labels.put("distanceZ", labelDistZ);

        // Slope
        double slope = MeasureObjectUtil.getSlope(measureObject);
        // Any slope above 1000.0 is shown as "/", for example 1500.0. NaN also fails the
        // comparison and shows "/".
        String slopeText = "/";
        if (slope <= 1000.0) {
            slopeText = Numbers.doubleToString(slope, 3);
        }
        labels.put("slope", slopeText);

        // Keeps the manager's bounds coordinate in step with the freshly computed result.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }


    /**
     * Focuses all views on the measurement.
     */
    private void focusMeasurement() {
        // Requires measureObject to be set, so this may only run after the result is built.
        CRSCoordinate coord = measureObject.getCRSCoordinateForFocusViews(measureManager);
        measureManager.focusAllViews(coord);
    }

    /**
     * Checks if the measure control has results.
     * 
     * @return True if the measure control has results
     */
    @Override
    public boolean hasResults() {
        // Results exist exactly when crs is set (see the crs field).
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Draw the measurement control on a viewer.
     *
     * @param g2D the graphics.
     * @param viewerComponent the viewer component.
     * @param pointMeasurements the point measurements.
     * @param viewerMeasurements the viewer measurements.
     * @param viewProjection the view projection.
     * @param viewerCrs the viewer CRS.
     * @param highlightPoint the highlight point.
     * @param mousePoint the mouse point.
     * @param labelOffset the rectangle used to draw the handles.
     * @param attributes the graphic attributes.
     * @param isVisible not used here.
     * @param isSelected not used here.
     * @param measureInProgress not used here.
     */
    @Override
    public void drawMeasurement(Graphics2D g2D, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements,
                                ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String viewerCrs,
                                OPoint3D highlightPoint, Point mousePoint, Rectangle labelOffset, GraphicAttributes attributes,
                                boolean isVisible, boolean isSelected, boolean measureInProgress) {
        // Declared here because the third branch assigns it inside its condition.
        ArrayList<OPoint3D> points;
        // A finished measurement is redrawn from the stored fields, converted from crs to the
        // viewer CRS on every call.
        if (hasResults()) {

            // Draw the perpendicular line
            SpatialObject drawPerpendicularLine = perpendicularLine.transformCRS(crs, viewerCrs);
            DrawGraphicsUtil.drawSpatialLine(drawPerpendicularLine, viewProjection, g2D, attributes.getPerpendicularColor(),
                    1.0F, 2.0F);


            // Draw the measure line
            SpatialObject lineSpatialObject = measureObject.transformTo(viewerCrs).getObject();
            DrawGraphicsUtil.drawSpatialLine(lineSpatialObject, viewProjection, g2D, attributes.getLineColor(),
                    attributes.getLineComposite(), attributes.getLineStroke());

            // Draw the handle at the end
            Coordinate coord = DrawUtil.getCoordinate(lineSpatialObject, false);
            DrawGraphicsUtil.drawSpatialCoordinate(coord, viewProjection, g2D, attributes.getHandler(), attributes.getHandlerComposite());

            // Draw the labels line
            if (attributes.showLabels()) {

                // Only the XYZ distance is drawn on the line; the other values appear in the info
                // properties.
                String label = DrawUtil.getLabel(measureManager, labels, "distanceXYZ", 1);

                DrawGraphicsUtil.drawLineLabel(measureManager, lineSpatialObject, viewProjection, g2D, label,
                        attributes.getTextColorLabels(),
                        attributes.getFontLabels(),
                        attributes.getFillColorLabels(),
                        attributes.getFillCompositeLabels(),
                        attributes.getOutlineColorLabels(),
                        attributes.getOutlineCompositeLabels(),
                        attributes.getOutlineStrokeLabels());
            }


        } else if (pointMeasurements.length == 3
                && (points = DrawUtil.getWorldPositions(pointMeasurements, viewerCrs)).size() == 3) {

            OPoint3D pBase1 = points.get(0);
            OPoint3D pBase2 = points.get(1);
            OPoint3D pPoint = points.get(2);
            // The foot of the perpendicular is the third point's projection on the line through
            // the first two points.
            OLine3D baseLine = new OLine3D(pBase1, pBase2, true);
            OPoint3D pProjection = baseLine.getProjectionPoint(pPoint);

            // Setting crs switches every later draw to the results branch. The measure line itself
            // is therefore drawn from the stored fields on the next pass, not in this one.
            crs = MeasureManager.INTERN_CRS;
            // Built with the same 1000.0 argument as the previews, so the stored base line matches
            // what was shown while placing points.
            SpatialLine spatialLine = DrawUtil.getGreenLine(pBase1, pBase2, 1000.0);
            perpendicularLine = spatialLine.transformCRS(viewerCrs, crs);
            // The measure line runs from the foot to the third point, so its first position is the
            // foot and its second is the measured point.
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(pProjection, pPoint, viewerCrs, crs);

            // Focus all views on the measurement.
            focusMeasurement();
            // Must follow the assignment of measureObject; refresh comes last so the repaint sees
            // the labels.
            setLabels();
            measureManager.refresh(true);

        } else if (measureManager.isMeasureIn1Viewer() == false) {

            if (viewerMeasurements.length == 1) { // Draw the perpendicular line for the first point

                DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g2D, mousePoint,
                        attributes.getPerpendicularColor(), 1.0F, 2.0F, 2);

            } else if (viewerMeasurements.length == 2) {

                // Draw the perpendicular line between the two first points
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewProjection, g2D,
                        attributes.getPerpendicularColor(), 1.0F, 2.0F);

                // The measure-line preview needs the mouse position; without it only the base line
                // is drawn.
                if (mousePoint != null) {
                    // Draw the measure line towards the mouse point
                    DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2ViewersMouse(viewerMeasurements[0], viewerMeasurements[1],
                            viewProjection, g2D, mousePoint,
                            attributes.getLineColor(),
                            attributes.getLineComposite(),
                            attributes.getLineStroke());
                }

            } else if (viewerMeasurements.length == 3) {// Draw both lines

                // Draw the perpendicular line between the two first points
                DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0], viewerMeasurements[1], viewProjection, g2D,
                        attributes.getPerpendicularColor(), 1.0F, 2.0F);

                // Draw the measure line towards the third point
                DrawGraphicsUtil.drawPerpendicularLineWhenMeasureIn2Viewers2(viewerMeasurements[0], viewerMeasurements[1],
                        viewProjection, g2D, viewerMeasurements[2],
                        attributes.getLineColor(),
                        attributes.getLineComposite(),
                        attributes.getLineStroke());
            }

            // Draw the handles
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2D,
                    labelOffset, attributes.getHandler(), attributes.getHandlerComposite());

        } else { // measurements in 1 viewer

            // Single-viewer preview. With no points, or with a count other than one or two,
            // nothing is drawn.
            points = DrawUtil.getWorldPositions(pointMeasurements, viewerCrs);

            if (highlightPoint != null && points.size() == 1) {

                // Draw the perpendicular line
                OPoint3D pBase1 = points.get(0);
                // The highlighted point stands in for the missing second base point while the
                // first one is placed.
                OPoint3D pBase2 = highlightPoint.copy(true);
                SpatialLine spatialLine = DrawUtil.getGreenLine(pBase1, pBase2, 1000.0);
                DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2D, attributes.getPerpendicularColor(),
                        1.0F, 2.0F);

            } else if (points.size() == 2) {

                OPoint3D pBase1 = points.get(0);
                OPoint3D pBase2 = points.get(1);

                // Draw the perpendicular line
                SpatialLine spatialLine = DrawUtil.getGreenLine(pBase1, pBase2, 1000.0);
                DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2D, attributes.getPerpendicularColor(),
                        1.0F, 2.0F);

                // With both base points placed, the measure preview follows the highlight point
                // along the perpendicular.
                if (highlightPoint != null) {
                    OLine3D baseLine = new OLine3D(pBase1, pBase2, true);
                    OPoint3D pProjection = baseLine.getProjectionPoint(highlightPoint);

                    // Draw the measure line from the projection to the highlight point
                    spatialLine = DrawUtil.createSpatialLineFromPointPair(pProjection, highlightPoint);
                    DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2D, attributes.getLineColor(),
                            attributes.getLineComposite(),
                            attributes.getLineStroke());


                }
            }
        }
    }

    /**
     * Gets the CRS.
     *
     * @return The CRS.
     */
    @Override
    public String getCRS() {
        return crs;
    }


    /**
     * Can stop measurement.
     *
     * @return True if the measurement can be stopped
     */
    @Override
    public boolean canStopMeasurement() {
        // Returns false, so the measurement finishes only when the third point is placed, not on
        // an explicit stop.
        return false;
    }

    /**
     * Is a measure on the 2D map possible?
     *
     * @return True if can make a measure on the 2D map
     */
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return true;
    }

    /**
     * Adds no actions to the Map 2D measure actions.
     *
     * @param measure2DActions The Measure 2D actions
     */
    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    /**
     * Draws the measure control on the Map 2D.
     *
     * @param g2D              The graphics 2D
     * @param pointMeasurements The point measurements
     * @param mapViewer        The view definition of the map
     * @param viewportTransform The viewport transform of the map
     * @param mousePosition    The mouse position
     * @param attributes       The graphics attributes to draw the measure control
     */
    @Override
    public void drawOnMap2D(Graphics2D g2D, PointMeasurement[] pointMeasurements,
			ViewDefinition mapViewer, AffineTransform viewportTransform,
			OPoint3D mousePosition, GraphicAttributes attributes) {

    	ArrayList<OPoint3D> points;
    	// Same flow as drawMeasurement, using the map CRS and viewport transform. There is no
    	// two-viewer case here.
    	if (hasResults()) {

    		// Draw the perpendicular line
    		SpatialObject drawPerpendicularLine = perpendicularLine.transformCRS(crs, mapViewer.getCRS());
    		DrawGraphicsUtil.drawSpatialLineOnMap2D(drawPerpendicularLine, viewportTransform, g2D, attributes.getPerpendicularColor(),
    				1.0F, 2.0F);

    		// Draw the measure line
    		SpatialObject lineSpatialObject = measureObject.transformTo(mapViewer.getCRS()).getObject();
    		DrawGraphicsUtil.drawSpatialLineOnMap2D(lineSpatialObject, viewportTransform, g2D, attributes.getLineColor(),
    				attributes.getLineComposite(), attributes.getLineStroke());

    		// Draw the handle at the end
    		Coordinate coord = DrawUtil.getCoordinate(lineSpatialObject, false);
    		DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coord, viewportTransform, g2D, attributes.getHandler(), attributes.getHandlerComposite());

    		// Draw the labels line
    		if (attributes.showLabels()) {

    			String label = DrawUtil.getLabel(measureManager, labels, "distanceXYZ", 1);

    			DrawGraphicsUtil.drawLineLabelOnMap2D(lineSpatialObject, viewportTransform, g2D, label,
    					attributes.getTextColorLabels(),
    					attributes.getFontLabels(),
    					attributes.getFillColorLabels(),
    					attributes.getFillCompositeLabels(),
    					attributes.getOutlineColorLabels(),
    					attributes.getOutlineCompositeLabels(),
    					attributes.getOutlineStrokeLabels());
    		}


    	} else if (pointMeasurements.length == 3
    			&& (points = DrawUtil.getWorldPositions(pointMeasurements, mapViewer.getCRS())).size() == 3) {

    		OPoint3D pBase1 = points.get(0);
    		OPoint3D pBase2 = points.get(1);
    		OPoint3D pPoint = points.get(2);
    		OLine3D baseLine = new OLine3D(pBase1, pBase2, true);
    		OPoint3D pProjection = baseLine.getProjectionPoint(pPoint);

    		crs = MeasureManager.INTERN_CRS;
    		SpatialLine spatialLine = DrawUtil.getGreenLine(pBase1, pBase2, 1000.0);
    		perpendicularLine = spatialLine.transformCRS(mapViewer.getCRS(), crs);
    		measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(pProjection, pPoint, mapViewer.getCRS(), crs);

    		// Focus all views on the measurement.
    		focusMeasurement();
    		setLabels();
    		measureManager.refresh(true);

    	} else {

    			points = DrawUtil.getWorldPositions(pointMeasurements, mapViewer.getCRS());

    			if (mousePosition != null && points.size() == 1) {

    				// Draw the perpendicular line
    				OPoint3D pBase1 = points.get(0);
    				// The mouse position is used directly as the provisional second base point.
    				OPoint3D pBase2 = mousePosition;
    				SpatialLine spatialLine = DrawUtil.getGreenLine(pBase1, pBase2, 1000.0);
    				DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, viewportTransform, g2D, attributes.getPerpendicularColor(),
    						1.0F, 2.0F);

    			} else if (points.size() == 2) {

    				OPoint3D pBase1 = points.get(0);
    				OPoint3D pBase2 = points.get(1);

    				// Draw the perpendicular line
    				SpatialLine spatialLine = DrawUtil.getGreenLine(pBase1, pBase2, 1000.0);
    				DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, viewportTransform, g2D, attributes.getPerpendicularColor(),
    						1.0F, 2.0F);

    				if (mousePosition != null) {
    					OLine3D baseLine = new OLine3D(pBase1, pBase2, true);
    					OPoint3D pProjection = baseLine.getProjectionPoint(mousePosition);

    					// Draw the measure line from the projection to the mouse position
    					spatialLine = DrawUtil.createSpatialLineFromPointPair(pProjection, mousePosition);
    					DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, viewportTransform, g2D, attributes.getLineColor(),
    							attributes.getLineComposite(),
    							attributes.getLineStroke());
    				}
    			}
    	}
	}

    /**
     * Gets the measure objects.
     *
     * @return The measure objects
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        // This control exposes no measure-object array; callers receive null.
        return null;
    }

    /**
     * Gets the measure object.
     *
     * @param crs The CRS
     * @return The measure object
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        // Returns null until the third point has been placed.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    /**
     * Gets the measure object 2.
     *
     * @param measure The measure
     * @param crs     The CRS
     * @return The measure object 2
     */
    @Override
    public MeasureObject getSpatialObject2(int measure, String crs) {
        return null;
    }

    /**
     * Gets the measure objects.
     *
     * @param measure The measure
     * @param crs     The CRS
     * @return The measure objects
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measure, String crs) {
        // Returns null until the third point has been placed.
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    /**
     * Get the features detected by measures.
     *
     * @return The features.
     */
    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }


    /**
     * Checks whether enough measurements were taken in 2 viewers.
     *
     * @param lst The viewer measurements
     * @return True if there are at least 3 measurements.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> lst) {
        // A perpendicular measurement needs two base points plus the measured point, so three or
        // more measurements suffice.
        if (lst.size() >= 3) {
            return true;
        }
        return false;
    }

    /**
     * Can replace the measure handle.
     *
     * @param viewerComponent    The viewer component
     * @param viewerMeasurements The viewer measurements
     * @param event              The mouse event
     * @return True if can replace the measure handle
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {

        // Reset before the early return so a stale index never outlives a cleared result.
        measureHandleIndex = -1;

        if (!hasResults()) {
            return false;
        }

        // View CRS
        String crsView = viewerComponent.getMapViewer().getViewCRS();

        // Transform the measure line
        MeasureObject obj = measureObject.transformTo(crsView);

        // Can replace the measure handle ?
        measureHandleIndex = DrawUtil.hasMeasureHandle(obj.getObject(), viewerComponent, event);
        // Only the measured end (index 1) can be dragged. The foot is always recomputed from the
        // base line, so it has no handle of its own.
        if (measureHandleIndex != -1 && measureHandleIndex == 1) {
            return true;
        }
        return false;
    }

    /**
     * Replace the measure handle.
     *
     * @param viewerComponent    The viewer component
     * @param viewerMeasurements The viewer measurements
     * @param event              The mouse event
     */
    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {

        if (!hasResults()) {
            return;
        }

        OPoint3D p0 = DrawUtil.getCurrentCursorPosition(viewerComponent, event.getX(), event.getY());
        // No position under the cursor leaves the current result unchanged.
        if (p0 == null)
            return;

        // View CRS
        String crsView = viewerComponent.getMapViewer().getViewCRS();

        // Transform the perpendicular line
        SpatialObject drawPerpendicularLine = perpendicularLine.transformCRS(crs, crsView);

        // Create the base line
        OPoint3D pBase1 = DrawUtil.getPosition(drawPerpendicularLine, true);
        OPoint3D pBase2 = DrawUtil.getPosition(drawPerpendicularLine, false);
        OLine3D baseLine = new OLine3D(pBase1, pBase2, true);
        OPoint3D pProjection = baseLine.getProjectionPoint(p0);

        // Create the measure line
        measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(
                CRSTransform.transformPoint(pProjection, crsView, crs),
                CRSTransform.transformPoint(p0, crsView, crs),
                crs, null);
        // The dragged result differs from any saved one, so it counts as unsaved and its labels
        // are recomputed.
        saved = false;
        setLabels();
    }

    /**
     * Can remove the measure handle.
     *
     * @param viewerComponent The viewer component
     * @param event           The mouse event
     * @return True if can remove a measure handle
     */
    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent event) {
        // The three points are fixed once placed; handles can be dragged but never removed.
        return false;
    }

    /**
     * Removes the measure handle.
     *
     * @param viewerComponent The viewer component
     * @param event           The mouse event
     */
    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent event) {

    }


    /**
     * Can stop the measure after a double click.
     *
     * @param listSelection The list selection
     * @return True if can stop the measure after double click
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> listSelection) {
        // Double click does not end this measurement; it always needs its third point.
        return false;
    }

    /**
     * Is above the line segment ?
     *
     * @param viewerComponent    The viewer component
     * @param viewerMeasurements The viewer measurements
     * @param event              The mouse event
     * @return True if above a line segment
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }

    /**
     * Can add points when above the line segment.
     *
     * @param viewer             The map viewer
     * @param viewerMeasurements The viewer measurements
     * @param event              The mouse event
     * @return True if can add the points
     */
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }


    /**
     * Sets the measure object saved.
     */
    @Override
    public void setSaved() {
        saved = true;
    }

    /**
     * Clear the measure object saved.
     */
    @Override
    public void clearSaved() {
        saved = false;
    }

    /**
     * Is the measure object saved ?
     *
     * @return True if the measure object is saved.
     */
    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Ignores a new spatial object; this control does not support it.
     *
     * @param property The CRS
     * @param value    The spatial object
     */
    @Override
    public void setNewSpatialObject(String property, SpatialObject value) {
    }

    /**
     * Changed the measure options.
     */
    @Override
    public void changedMeasureOptions() {
    }


    /**
     * Gets the display box of the measure object.
     *
     * @param crs The CRS
     * @return The display box of the measure object
     */
    @Override
    public SpatialBox getDisplayBox(String crs) {
        return null;
    }

    /**
     * Sets the display box of the measure object.
     *
     * @param displayBox The display box
     */
    @Override
    public void setDisplayBox(SpatialBox displayBox) {
    }

    /**
     * Creates no point cloud selection for this control.
     */
    @Override
    public void createPointCloudSelection() {
    }

    /**
     * Gets the list of the hotspot displays.
     *
     * @param crs The CRS
     * @return The display hotspot list
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        return null;
    }

    /**
     * Get the pixel points.
     *
     * @return The pixel points
     */
    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }


    /**
     * Get the formula attribute value.
     *
     * @param formulaID The formula ID
     * @param crs       The CRS
     * @param mapViewer The map viewer
     * @return The value of the formula
     */
    @Override
    public Double getAttributeFormula(int formulaID, String crs, MapViewer mapViewer) {

        if (!hasResults()) {
            return null;
        }

        // p1 is the first position of the measure line (the foot on the base line), and p2 is the
        // measured point. Every formula ID not handled by an expression yields null, the same as
        // an unlisted ID.
        switch (formulaID) {

            case MeasureAttributeFunction.POINT1_X: // p1.x
                // this.crs is the CRS the result is stored in; the crs parameter is the CRS the
                // coordinate is reported in.
                return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs));

            case MeasureAttributeFunction.POINT1_Y: // p1.y
                return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs));

            case MeasureAttributeFunction.POINT1_Z: // p1.z
                return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs));

            case MeasureAttributeFunction.POINT1_GROUND_HEIGHT: // ground.z1
                return DrawUtil.getGroundHeight(mapViewer,
                        DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, true), crs));

            case MeasureAttributeFunction.POINT2_X: // p2.x
                return new Double(DisplayCRSUtil.getPointX(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs));

            case MeasureAttributeFunction.POINT2_Y: // p2.y
                return new Double(DisplayCRSUtil.getPointY(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs));

            case MeasureAttributeFunction.POINT2_Z: // p2.z
                return new Double(DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs));

            case MeasureAttributeFunction.POINT2_GROUND_HEIGHT: // ground.z2
                return DrawUtil.getGroundHeight(mapViewer,
                        DisplayCRSUtil.getPointZ(this.crs, MeasureObjectUtil.getPosition(measureObject, false), crs));

            case MeasureAttributeFunction.DISTANCE_XYZ: // distance.xyz
                return MeasureObjectUtil.getDistanceXYZ(measureObject);

            case MeasureAttributeFunction.DISTANCE_XY: // distance.xy
                return MeasureObjectUtil.getDistanceXY(measureObject);

            case MeasureAttributeFunction.DISTANCE_X: // distance.x
                return MeasureObjectUtil.getDistanceX(measureObject);

            case MeasureAttributeFunction.DISTANCE_Y: // distance.y
                return MeasureObjectUtil.getDistanceY(measureObject);

            case MeasureAttributeFunction.DISTANCE_Z: // distance.z
                return MeasureObjectUtil.getDistanceZ(measureObject);

            case MeasureAttributeFunction.LENGTH_XYZ: // line.xyz
                // INTERN_CRS is the same CRS as this.crs whenever results exist.
                return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);

            case MeasureAttributeFunction.LENGTH_XY: // line.xy
                return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);

            case MeasureAttributeFunction.LENGTH_Z: // line.z
                return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);

            // IDs without a meaning for this control return null, the same as the default.
            case MeasureAttributeFunction.AREA_XYZ:
                return null;

            case MeasureAttributeFunction.AREA_XY:
                return null;

            case MeasureAttributeFunction.SLOPE: // slope
                return MeasureObjectUtil.getSlope(measureObject);

            case MeasureAttributeFunction.SLANT: // slant
                return MeasureObjectUtil.getSlant(measureObject);

            case MeasureAttributeFunction.DISTANCE_OVER_CURVE:
                return null;

            case MeasureAttributeFunction.CLEARANCE:
                return null;

            case MeasureAttributeFunction.SPAN:
                return null;

            case MeasureAttributeFunction.LREF_LENGTH: // linear ref: length
                // Linear-reference and center-Z values come from the manager, not from this
                // control's line.
                return measureManager.getLinearReferenceAttributeFormulaLength();
            case MeasureAttributeFunction.WIDTH_RAIL:
                return null;
            case MeasureAttributeFunction.LENGTH_XYZ_2:
                return null;
            case MeasureAttributeFunction.LENGTH_XY_2:
                return null;
            case MeasureAttributeFunction.LENGTH_Z_2:
                return null;
            case MeasureAttributeFunction.RADIUS_CIRCLE:
                return null;
            case MeasureAttributeFunction.CENTER_POINT_X:
                return null;
            case MeasureAttributeFunction.CENTER_POINT_Y:
                return null;
            case MeasureAttributeFunction.CENTER_POINT_Z:
                return null;
            case MeasureAttributeFunction.LREF_DISTANCE_XYZ: // linear ref: distance xyz
                return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
            case MeasureAttributeFunction.LREF_DISTANCE_XY: // linear ref: distance xy
                return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
            case MeasureAttributeFunction.LREF_DISTANCE_Z: // linear ref: distance z
                return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
            case MeasureAttributeFunction.LREF_TIMESTAMP: // linear ref: timestamp
                return measureManager.getLinearReferenceAttributeFormulaTimestamp();

            case MeasureAttributeFunction.CENTER_Z_RANGE: // centerz
                return measureManager.getCenterZRangeAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MIN: // minz
                return measureManager.getCenterZMinAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MAX: // maxz
                return measureManager.getCenterZMaxAttributeFormula();

            case MeasureAttributeFunction.POINT3_X:
                return null;
            case MeasureAttributeFunction.POINT4_X:
                return null;
            case MeasureAttributeFunction.POINT5_X:
                return null;
            case MeasureAttributeFunction.POINT6_X:
                return null;
            case MeasureAttributeFunction.POINT7_X:
                return null;

            case MeasureAttributeFunction.POINT8_X:
                return null;
            case MeasureAttributeFunction.POINT9_X:
                return null;

            case MeasureAttributeFunction.POINT10_X:
                return null;
            case MeasureAttributeFunction.POINT11_X:
                return null;
            case MeasureAttributeFunction.POINT12_X:
                return null;
            case MeasureAttributeFunction.POINT13_X:
                return null;
            case MeasureAttributeFunction.POINT14_X:
                return null;
            case MeasureAttributeFunction.POINT15_X:
                return null;
            case MeasureAttributeFunction.POINT16_X:
                return null;
            case MeasureAttributeFunction.POINT17_X:
                return null;
            case MeasureAttributeFunction.POINT18_X:
                return null;
            case MeasureAttributeFunction.POINT19_X:
                return null;
            case MeasureAttributeFunction.POINT20_X:
                return null;
            case MeasureAttributeFunction.POINT3_Y:
                return null;
            case MeasureAttributeFunction.POINT4_Y:
                return null;
            case MeasureAttributeFunction.POINT5_Y:
                return null;
            case MeasureAttributeFunction.POINT6_Y:
                return null;
            case MeasureAttributeFunction.POINT7_Y:
                return null;
            case MeasureAttributeFunction.POINT8_Y:
                return null;
            case MeasureAttributeFunction.POINT9_Y:
                return null;
            case MeasureAttributeFunction.POINT10_Y:
                return null;
            case MeasureAttributeFunction.POINT11_Y:
                return null;
            case MeasureAttributeFunction.POINT12_Y:
                return null;
            case MeasureAttributeFunction.POINT13_Y:
                return null;
            case MeasureAttributeFunction.POINT14_Y:
                return null;
            case MeasureAttributeFunction.POINT15_Y:
                return null;
            case MeasureAttributeFunction.POINT16_Y:
                return null;
            case MeasureAttributeFunction.POINT17_Y:
                return null;
            case MeasureAttributeFunction.POINT18_Y:
                return null;
            case MeasureAttributeFunction.POINT19_Y:
                return null;
            case MeasureAttributeFunction.POINT20_Y:
                return null;

            case MeasureAttributeFunction.POINT3_Z:
                return null;
            case MeasureAttributeFunction.POINT4_Z:
                return null;
            case MeasureAttributeFunction.POINT5_Z:
                return null;

            case MeasureAttributeFunction.POINT6_Z:
                return null;
            case MeasureAttributeFunction.POINT7_Z:
                return null;
            case MeasureAttributeFunction.POINT8_Z:
                return null;

            case MeasureAttributeFunction.POINT9_Z:
                return null;
            case MeasureAttributeFunction.POINT10_Z:
                return null;
            case MeasureAttributeFunction.POINT11_Z:
                return null;

            case MeasureAttributeFunction.POINT12_Z:
                return null;
            case MeasureAttributeFunction.POINT13_Z:
                return null;
            case MeasureAttributeFunction.POINT14_Z:
                return null;

            case MeasureAttributeFunction.POINT15_Z:
                return null;
            case MeasureAttributeFunction.POINT16_Z:
                return null;
            case MeasureAttributeFunction.POINT17_Z:
                return null;

            case MeasureAttributeFunction.POINT18_Z:
                return null;
            case MeasureAttributeFunction.POINT19_Z:
                return null;
            case MeasureAttributeFunction.POINT20_Z:
                return null;

            case MeasureAttributeFunction.ANGLE:
                return null;
        }
        // Unknown formula IDs also return null.
        return null;
    }

    /**
     * Get the int attribute value.
     *
     * @param formulaID The formula ID
     * @return The attribute value
     */
    @Override
    public Integer getAttributeFormulaInt(int formulaID) {

        if (!hasResults()) {
            return null;
        }

        // Integer formulas are not supported here; 137 returns null like any other ID.
        switch (formulaID) {
            case MeasureAttributeFunction.ATTACHMENTS:
                return null;
        }
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
    	// Callers receive null rather than an empty list.
    	return null;
    }



}
