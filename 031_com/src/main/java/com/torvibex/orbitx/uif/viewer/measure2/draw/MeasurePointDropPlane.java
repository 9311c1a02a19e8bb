package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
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
 * Tool for measuring a point drop plane.
 */
public class MeasurePointDropPlane extends MeasureControl {
	
	/**
	 * Two clicks A and B make the result: a vertical segment from B to the point at B's X and Y
	 * and A's height, plus A itself as a marker. The fields crs, point and measureObject are set
	 * together in drawMeasurement and cleared together in clearResults.
	 */
	private MeasureManager measureManager;
	
	/** Coordinate system of the point. */
    private String crs;
    
    /** The point. */
    private OPoint3D point;
    
    /** The measure object. */
    private MeasureObject measureObject;
    
    /** Labels of the measurement results. */
    private HashMap<String, String> labels;
    
    /** Has the measurement been saved? */
    private boolean saved;
    
    /** The handle index that can be replaced. */
    private int handleIndex;
	
    /**
     * Create measure tool.
     * 
     * @param measureManager Measure manager.
     */
	public MeasurePointDropPlane(MeasureManager measureManager) {
		super();
		
		this.measureManager = measureManager;
		// Created once and only cleared after this, so labels is never null.
		labels = new HashMap<String, String>();
	}
	
	/** 
     * Return the button type.
     * @return Measure button type.
     */
	@Override
	public int getType() {
		return MeasureControlType.POINT;
	}
	
	/** 
     * Measure type: point, line, poly, freehand line etc.
     * @return Measure type.
     */
	@Override
	public int getMeasureType() {
		return 1;
	}
	
	/** 
     * Get the measure mode for the control.
     * 
     * @return Measure mode.
     */
	@Override
	public int getMode() {
		return 4;
	}
	
    /** 
     * Return the description of the control.
     * @return Description of the control.
     */
	@Override
	public String getDescription() {
		return getTitle();
	}
	
	/** 
     * Get the title of the control.
     * 
     * @return Title of the control.
     */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.point.drop.plane", "Point drop plane");
	}
	
	/**
	 * Return true when this measure tool accepts a measure click.
	 * 
	 * @return True when this measure tool accepts a measure click.
	 */
	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}
	
	/** 
     * Clear results.
     * @param measureObjectClick Measure object click.
     */
	@Override
	public void clearResults(int measureObjectClick) {
		// Setting crs to null is what makes hasResults false. The other fields are reset too, so a
		// later result never mixes with old values.
		crs = null;
		point = null;
		measureObject = null;
		labels.clear();
		saved = false;
	}
	
	/** 
     * Get the info of all properties, for showing the info property panel and for saving the measure object.
     * @return Info of the properties.
     */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double fixedErrorDistanceXyz, boolean hideError) {
		ArrayList<InfoProperty> arrayProperties;
		// Without results, the rows come in the same order as in the result branch below, but with
		// empty values. A panel keyed by position then keeps its layout.
		if (!hasResults()) {
			arrayProperties = new ArrayList<InfoProperty>();
			arrayProperties.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.x", "X")));
			arrayProperties.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.y", "Y")));
			arrayProperties.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.z", "Z")));
			arrayProperties.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.distance", "Distance")));
			measureManager.addLinearReferenceInfoProperty(arrayProperties, true);
			measureManager.addCenterZRangeInfoProperty(arrayProperties, true);
			// The error row is swapped for a default row rather than dropped, so the rows after it
			// keep their positions.
			if (!hideError) {
				arrayProperties.add(InfoProperty.createEmpty(Settings.getLanguage(
						"ext_panorama.measure.control.panel.label.error", "Error")));
			} else {
				arrayProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads up to MAX_LABELS_RESULT rows. If the list already has that many or more,
			// nothing is added and nothing is cut off.
			for ( int i = arrayProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
	        	arrayProperties.add(InfoProperty.getDefaultInfoProperty());
	        }
			return arrayProperties;
		}
		// when measure object has results
		String measurementCRS = DrawUtil.getHorizontalCRS(measureManager);
		String measurementCRSZ = DrawUtil.getVerticalCRS(measureManager);
		// This key must match the one written in setLabels. If no label is stored under it, the
		// value here is null.
		String distanceXYZ = labels.get("distanceXYZ");
		
		OPoint3D pos = MeasureObjectUtil.getPosition(measureObject, false);
		// X and Y come from the horizontal measurement CRS and Z from the vertical one, so the
		// same position is transformed twice.
		OPoint3D pos2D = CRSTransform.transformPoint(pos, crs, measurementCRS);
		OPoint3D posZ = CRSTransform.transformPoint(pos, crs, measurementCRSZ);
		// The Z row uses getZValue on the vertically transformed Z and always shows 3 decimals. X
		// and Y use the decimals of the measurement CRS.
		double zAbs = measureManager.getZValue(posZ.getZ()); // absolute z-value
		
		arrayProperties = new ArrayList<InfoProperty>();
		arrayProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), measureManager.formatOrdinate(pos2D.getX(),
				UnitManager.getDecimalsWithCRS(measurementCRS)), ""));
		arrayProperties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), measureManager.formatOrdinate(pos2D.getY(),
				UnitManager.getDecimalsWithCRS(measurementCRS)), ""));
		arrayProperties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), measureManager.formatOrdinate(zAbs, 3), ""));
		arrayProperties.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance", "Distance"), distanceXYZ,
				UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		measureManager.addLinearReferenceInfoProperty(arrayProperties, false);
		measureManager.addCenterZRangeInfoProperty(arrayProperties, false);
		if (!hideError) {
			arrayProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers
					.doubleToString(fixedErrorDistanceXyz, 3), ""));
		} else {
			arrayProperties.add(InfoProperty.getDefaultInfoProperty());
		}
		// Same padding as in the branch without results, so both branches return lists of equal
		// length.
		for ( int i = arrayProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
        	arrayProperties.add(InfoProperty.getDefaultInfoProperty());
        }
		return arrayProperties;
	}
	
	/** 
     * Set the labels of the measurement.
     */
	@Override
	public void setLabels() {
		// Requires measureObject to be set. It is only called after the two-click result is built
		// or after a handle moved.
		labels.clear();
		// The segment is vertical, so its length is the height difference. For example, B at Z 9
		// and A at Z 5 give 4.
		double distanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
		String distanceXYZ2 = measureManager.getUnitValue1(distanceXYZ, 3, false);
		labels.put("distanceXYZ", distanceXYZ2);
		CRSCoordinate pointA = measureObject.getCRSCoordinateStartOrEnd(false);
		measureManager.setBoundsCoordinate(pointA);
	}
	
	/** 
     * Has results.
     * @return True if there are results.
     */
	@Override
	public boolean hasResults() {
		// crs alone marks a result. It is only set together with point and measureObject, so
		// callers that check this may use those two.
		if (crs != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Draw the result in the given viewer. Without results, the clicks made so far are drawn; as soon as two points
	 * have been measured, the drop line is created.
	 * 
	 * @param g2 Graphics2D of the viewer panel.
	 * @param viewer Viewer.
	 * @param clicks Clicks already made by the user.
	 * @param viewerMeasurements Viewer measurements. Each point has a reference in this array with a viewer-component in it.
	 * @param viewProjection View projection of the view component.
	 * @param crsDisplay  All points must be transformed to this crs before rendering.
	 * @param cursorPoint Position of cursor in map.
	 * @param correction Correction point.
	 * @param panelRect Rect with the sizes of the image panel.
	 * @param graphicAttributes Graphic attributes of the measure control.
	 * @param hasStarted Has user started measuring yet?
	 * @param hasStopped Has user stopped measuring yet?
	 * @param hasMouse has the mouse been moved over the view component?
	 */
	@Override
	public void drawMeasurement(Graphics2D g2, ViewerComponent viewer, PointMeasurement[] clicks,
			ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crsDisplay, OPoint3D cursorPoint,
			Point correction, Rectangle panelRect, GraphicAttributes graphicAttributes, boolean hasStarted, boolean hasStopped,
			boolean hasMouse) {
		// The result branch redraws stored state on every paint. The else branch builds the result
		// itself once two clicks have world positions.
		if (hasResults()) {
			// draw results
			// draw circle at icon
			OPoint3D posDisplay = CRSTransform.transformPoint(point, crs, crsDisplay);
			DrawGraphicsUtil.drawCircle3D(g2, measureManager, viewProjection, posDisplay, 0.8, graphicAttributes.getHelpColor(), 0.5f,
					graphicAttributes.getHelpColor(), 1f, 2f, true, graphicAttributes.getImageReferencePlane());
			// draw line segment
			SpatialObject line = measureObject.transformTo(crsDisplay).getObject();
			DrawGraphicsUtil.drawSpatialLine(line, viewProjection, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
					graphicAttributes.getLineStroke());
			OPoint3D pos3D2 = DrawUtil.getPosition(line, false);
			DrawGraphicsUtil.drawHandleImageWithWorldPosition(pos3D2, viewProjection, g2, panelRect, graphicAttributes.getHandler(),
					graphicAttributes.getHandlerComposite());
			// label of point
			if (graphicAttributes.showLabels()) {
				DrawGraphicsUtil.drawLineLabel(measureManager, line, viewProjection, g2, DrawUtil.getLabel(measureManager, labels, "distanceXYZ", 1), graphicAttributes.getTextColorLabels(),
						graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(),
					graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
			}
		} else {
			// two clicks with two world positions: create the drop point
			ArrayList<OPoint3D> pointsPair;
			// The world positions are only fetched when there are exactly two clicks. If one of
			// those clicks gives no world position, the size check fails and the preview branches
			// below run instead.
			if (clicks.length == 2 && (pointsPair = DrawUtil.getWorldPositions(clicks, crsDisplay)).size() == 2) {
				OPoint3D pA = pointsPair.get(0);
				OPoint3D pB = pointsPair.get(1);
				// create the drop point
				OPoint3D pC = OPoint3D.create();
				// Drop point C takes X and Y from B and Z from A. For example, A (10, 20, 5) and B
				// (12, 25, 9) give C (12, 25, 5), a vertical segment of length 4.
				pC.setXYZ(pB.getX(), pB.getY(), pA.getZ());
				// crs must be set before the next line, because it is the target of that
				// transform. From here on hasResults is true.
				crs = MeasureManager.INTERN_CRS;
				// save the point
				point = CRSTransform.transformPoint(pA, crsDisplay, crs);
				// create the point measure object
				measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(pB, pC, crsDisplay, crs);
				measureManager.focusAllViews(measureObject.getCRSCoordinateStartOrEnd(false));
				// Labels are filled only after measureObject exists, because setLabels reads it.
				setLabels();
				measureManager.refresh(true);
			} else if (!measureManager.isMeasureIn1Viewer()) { // measure in multiple viewers
				// draw circle at the measured point; draw a handle icon per viewer measurement
				ArrayList<OPoint3D> pointsXYZ = DrawUtil.getWorldPositions(clicks, crsDisplay);
				if (pointsXYZ.size() == 1) {
					OPoint3D posA = pointsXYZ.get(0);
					DrawGraphicsUtil.drawCircle3D(g2, measureManager, viewProjection, posA, 0.8, graphicAttributes.getHelpColor(), 0.5f,
							graphicAttributes.getHelpColor(), 1f, 2f, true, graphicAttributes.getImageReferencePlane());
				}
				// The first viewer measurement gets the reference-plane image as its handle, and
				// the others get the normal handler image.
				for (int i = 0; i < viewerMeasurements.length; i++) {
					ViewerMeasurement viewerMeasurement = viewerMeasurements[i];
					if (i == 0) {
						DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(viewerMeasurement, viewProjection, g2, panelRect, graphicAttributes
								.getImageReferencePlane(), graphicAttributes.getHandlerComposite());
					} else {
						DrawGraphicsUtil.drawHandleImageWhenMeasureIn2Viewers(viewerMeasurement, viewProjection, g2, panelRect, graphicAttributes
								.getHandler(), graphicAttributes.getHandlerComposite());
					}
				}
			} else { // measure in 1 viewer only
				ArrayList<OPoint3D> pointsXYZ = DrawUtil.getWorldPositions(clicks, crsDisplay);
				// The circle and the preview line are drawn only after exactly one click with a
				// world position.
				if (pointsXYZ.size() == 1) {
					OPoint3D posA = pointsXYZ.get(0);
					DrawGraphicsUtil.drawCircle3D(g2, measureManager, viewProjection, posA, 0.8, graphicAttributes.getHelpColor(), 0.5f,
							graphicAttributes.getHelpColor(), 1f, 2f, true, graphicAttributes.getImageReferencePlane());
					// draw line segment from the cursor point down to the height of the measured point
					if (cursorPoint != null) {
						// The preview runs from the cursor straight down or up to A's height. It
						// shows the segment that a second click at the cursor would create.
						OPoint3D posB = new OPoint3D(cursorPoint.getX(), cursorPoint.getY(), posA.getZ(), true);
						SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(cursorPoint, posB);
						DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2, graphicAttributes.getLineColor(),
								graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
					}
				}
			}
		}
	}
	
	/**
	 * Return the crs of the measurement.
	 * @return Crs of the measurement.
	 */
	@Override
	public String getCRS() {
		return crs;
	}
	
	/**
	 * Can stop measurement when cursor clicks in second time?
	 * @return Can stop measurement.
	 */
	@Override
	public boolean canStopMeasurement() {
		return false;
	}
	
	/** 
     * Measure is possible on the Map2D.
     * 
     * @return Measure is possible on the Map2D.
     */
	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false;
	}
	
	/**
	 * Get the Map2D actions of this control. This tool has none.
	 */
	@Override
	public void getMeasureMap2Actions(Measure2DActions measureMap2Actions) {
	}
	
	/** 
     * Draw measurement on Map2D.
     * 
     * @param g2 Graphics2D of the Map2D component.
	 * @param clicks All pixel coordinates of all clicks of the user in the map.
	 * @param mapViewDefinition The Map2D view definition.
	 * @param worldToMapTransform The 2D world to pixel transform of the Map2D component.
	 * @param cursorPoint Position of cursor in map.
	 * @param graphicAttributes Graphic attributes of the measure control.
     */
	@Override
	public void drawOnMap2D(Graphics2D g2, PointMeasurement[] clicks, ViewDefinition mapViewDefinition,
			AffineTransform worldToMapTransform, OPoint3D cursorPoint, GraphicAttributes graphicAttributes) {
		if (hasResults()) {
			// has results: display measure object point in map 2D
			// draw icon circle
			OPoint3D posMap2D = CRSTransform.transformPoint(point, crs, mapViewDefinition.getCRS());
			// The circle radius is derived from the map CRS and the position, not from a fixed
			// pixel size.
			DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2, worldToMapTransform, posMap2D, DrawUtil.getRadiusCircle(mapViewDefinition.getCRS(), posMap2D), 
					graphicAttributes.getHelpColor(), 0.5f, graphicAttributes.getHelpColor(), 1f, 2f);
			Coordinate coord = DrawUtil.getCoordinate(measureObject.transformTo(mapViewDefinition.getCRS()).getObject(), false);
			DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coord, worldToMapTransform, g2, graphicAttributes.getHandler(),
					graphicAttributes.getHandlerComposite());
		} else {
			// draw only the first measured point
			ArrayList<OPoint3D> pointsXYZMap2D = DrawUtil.getWorldPositions(clicks, mapViewDefinition.getCRS());
			if (pointsXYZMap2D.size() == 1) {
				OPoint3D posA = pointsXYZMap2D.get(0);
				DrawGraphicsUtil.drawCircleWithRadiusOnMap2D(g2, worldToMapTransform, posA, DrawUtil.getRadiusCircle(mapViewDefinition.getCRS(), posA), 
						graphicAttributes.getHelpColor(), 0.5f, graphicAttributes.getHelpColor(), 1f, 2f);
			}
		}
	}

	/** 
     * Get the measure objects.
     * 
     * @return Measure objects.
     */
	@Override
	public MeasureObject[] getMeasureObjects() {
		// Always null for this tool, so callers must not expect an array here.
		return null;
	}
	
	/** 
     * Return the measure object.
     * @param crsMeasurement Output coordinate system.
     * @return Measure object.
     */
	@Override
	public MeasureObject getSpatialObject(String crsMeasurement) {
		if (hasResults()) {
			// Null without results. Otherwise the line is converted into a point measure object in
			// the requested CRS.
			return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectLine(measureObject, crsMeasurement, false);
		} else {
			return null;
		}
	}
	
	/** 
     * Return the second measure object.
     * 
     * @param index 0 = first measure object, 1 = second measure object.
     * @param crsMeasurement Output coordinate system.
     * @return Measure object.
     */
	@Override
	public MeasureObject getSpatialObject2(int index, String crsMeasurement) {
		return null;
	}
	
	/** 
     * Return the measure objects of the last measure object.
     * 
     * @param measureObjectClick Measure object click.
     * @param crsMeasurement Output coordinate system.
     * @return Measure objects.
     */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int measureObjectClick, String crsMeasurement) {
		if (hasResults()) {
			ArrayList<MeasureObject> objects = MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectLine(measureObject, crsMeasurement, false);
			return objects;
		} else {
			// Returns null rather than an empty list when there are no results.
			return null;
		}
	}
	
	/** 
     * Get the detected features of the selected features.
     * 
     * @return Detected points.
     */
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}
	
	/**
	 * Check whether at least two points have been measured when measuring in two viewers.
	 * @param viewerMeasurements Viewer measurements so far.
	 * @return True when at least two viewer measurements are present.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		// Two or more viewer measurements count as enough.
		if (viewerMeasurements.size() >= 2) {
			return true;
		} else {
			return false;
		}
	}

	/** 
     * Check if measure handle point can be replaced.
     * @param viewer Viewer component.
     * @param measurementPointsComponent The measurement points in the view component.
     * @param e Mouse event.
     * @return Can handle be replaced.
     */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measurementPointsComponent, MouseEvent e) {
		// Reset on every call. replaceMeasureHandle acts on whatever index the last call here left
		// behind.
		handleIndex = -1;
		if (!hasResults()) {
			return false;
		}
		String iViewCRS = viewer.getMapViewer().getViewCRS();
		// check first point
		OPoint3D point = CRSTransform.transformPoint(this.point, crs, iViewCRS);
        int hasPoint = DrawUtil.hasMeasureHandlePoint(point, viewer, e, 1);
        // Overwritten by the second check below when this one does not return 1.
        handleIndex = hasPoint;
        if (hasPoint == 1) {
        	return true;
        }
        // check second point
        SpatialObject pos = this.measureObject.transformTo(iViewCRS).getObject();
        OPoint3D pos2 = DrawUtil.getPosition(pos, false);
        int hasPoint2 = DrawUtil.hasMeasureHandlePoint(pos2, viewer, e, 2);
        handleIndex = hasPoint2;
        if (hasPoint2 == 2) {
        	return true;
        }
        // no handle found
        if(hasPoint2 == -1) {
        	return false;
        } else {
    		return true;
    	}
	}
	
	/** 
     * Replace measure handle by a new position.
     * @param viewer The view component.
     * @param measurementPointsComponent The measurement points in the view component.
     * @param e Mouse event.
     */
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measurementPointsComponent, MouseEvent e) {
		if (!hasResults()) {
			return;
		}
       	// Index 1 moves marker A. The segment's Z then follows the new position, so the drop
       	// height stays tied to A.
       	if (handleIndex == 1) {
            String iViewCRS = viewer.getMapViewer().getViewCRS();
            // replace point
            OPoint3D point = CRSTransform.transformPoint(this.point, crs, iViewCRS);
            DrawUtil.replaceMeasureHandlePoint(point, iViewCRS, viewer, e.getPoint());
            this.point = CRSTransform.transformPoint(point, iViewCRS, crs);
            // set Z value
            SpatialLine point2 = (SpatialLine)this.measureObject.transformTo(iViewCRS).getObject();
            // Runs after the point has moved, using the same mouse position, so the segment's
            // height matches the moved point.
            DrawUtil.replaceMeasureHandleZValue(handleIndex, point2, viewer, e.getPoint());
            this.measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(point2, iViewCRS, crs);
        } else if (handleIndex == 2) {
        	String iViewCRS = viewer.getMapViewer().getViewCRS();
            // replace drop point
            SpatialLine point2 = (SpatialLine)this.measureObject.transformTo(iViewCRS).getObject();
            DrawUtil.replaceMeasureHandleVertical(handleIndex, point2, iViewCRS, viewer, e.getPoint());
            this.measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(point2, iViewCRS, crs);
            // replace Z value of the original point
            OPoint3D point = CRSTransform.transformPoint(this.point, crs, iViewCRS);
            DrawUtil.replaceMeasureHandlePointZValue(point, viewer, e.getPoint());
            this.point = CRSTransform.transformPoint(point, iViewCRS, crs);
		}
       	// set the measure saved to false
		saved = false;
        setLabels();
	}
	
	/** 
     * Can remove a handle of a measured diagram.
     * @param viewer View component.
     * @param e Mouse event.
     * @return Can remove measure handle.
     */
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {
		return false;
	}
	
	/** 
     * Remove a handle of a measured diagram.
     * @param viewer View component.
     * @param e Mouse event.
     */
	@Override
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
	}
	
	/**
	 * Can stop measurement after double click of the cursor?
	 * 
	 * @param clicks Clicks of the measurement so far.
	 * 
	 * @return Can stop measurement when cursor has double clicked.
	 */
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> clicks) {
		return false;
	}
	
	/** 
     * Above the line segment. Insert a new point.
     * @param viewer View component.
     * @param measurementPointsComponent The measurement points in the view component.
     * @param e Mouse event.
	 * @return Must the measurement object be updated?
     */
	@Override
	public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] measurementPointsComponent, MouseEvent e) {
		return false;
	}
	
	/**
	 * Above line segment. Add a cursor point.
	 * @param activeViewer Viewer on which point is added.
	 * @param measurementPointsComponent The measurement points in the view component.
	 * @param mouseEvent Mouse event.	 
	 * @return Point has been added?
	 */
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer activeViewer, ViewerMeasurement[] measurementPointsComponent, MouseEvent mouseEvent) {
		return false;
	}
	
	/** 
     * Set the saved status: measurement has been saved.
     */
	@Override
	public void setSaved() {
		saved = true;
	}
	
	/** 
     * Clear the saved status: measurement has not been saved.
     */
	@Override
	public void clearSaved() {
		saved = false;
	}
	
	/** 
     * The saved status: measurement has been saved.
     * @return Has measure object been saved.
     */
	@Override
	public boolean isSaved() {
		return saved;
	}
	
    /**
     * Set a new spatial object.
     * @param measurementCrs The crs of the measure operation.
     * @param object Spatial object.
     */
	@Override
	public void setNewSpatialObject(String measurementCrs, SpatialObject object) {
	}

    /**
     * Has changed the measure options.
     */
	@Override
	public void changedMeasureOptions() {
	}
	
    /**
     * Get the display box. When null, no box is available.
     * 
     * @param crs Coordinate system.
     * @return Display box. When null: no box is available.
     */
	@Override
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}
	
    /**
     * Set the display box.
     * @param box New box.
     */
	@Override
	public void setDisplayBox(SpatialBox box) {
	}
	
	/** 
     * Create point cloud selection; not used by this tool.
     */
	@Override
	public void createPointCloudSelection() {
	}
	
    /** 
     * Get the hotspots.
     * 
     * @param crs Coordinate system.
     * @return Hotspots.
     */
	@Override
	public DisplayHotspotList getDisplayHandles(String crs) {
		return null;
	}
	
	/** 
     * Get the pixels of the measured objects.
     * @return Pixels of the measured objects.
     */
	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}
	
	/** 
     * Return the measure attribute of attribute id.
     * @param measureAttributeId Measure attribute id.
     * @param iViewCRS Coordinate system of the view.
     * @param activeViewer Active viewer.
     * @return Attribute value.
     */
	@Override
	public Double getAttributeFormula(int measureAttributeId, String iViewCRS, MapViewer activeViewer) {
		// Without results every id gives null. With results, ids that are not listed also give
		// null.
		if (!hasResults()) {
			return null;
		}
		
		// numeric value of measure attribute
		Double resultValue = null;
		// properties; ids without a value for this tool keep null
		if (measureAttributeId == MeasureAttributeFunction.POINT1_X) {
			// Ids 11, 12, 13 and 17 read the position with flag false. Ids 21, 22, 23 and 27 read
			// it with flag true.
			resultValue = new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT1_Y) {
			resultValue = new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT1_Z) {
			resultValue = new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			// Ground height is derived from the Z of the same position in the view CRS.
			resultValue = DrawUtil.getGroundHeight(activeViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT2_X) {
			resultValue = new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT2_Y) {
			resultValue = new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT2_Z) {
			resultValue = new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			resultValue = DrawUtil.getGroundHeight(activeViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), iViewCRS));
		} else if (measureAttributeId == MeasureAttributeFunction.DISTANCE_XYZ) {
			// For this vertical segment the XYZ distance and the Z distance both equal the height
			// difference.
			resultValue = MeasureObjectUtil.getDistanceXYZ(measureObject);
		} else if (measureAttributeId == MeasureAttributeFunction.DISTANCE_XY) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.DISTANCE_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.DISTANCE_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.DISTANCE_Z) {
			resultValue = MeasureObjectUtil.getDistanceZ(measureObject);
		} else if (measureAttributeId == MeasureAttributeFunction.LENGTH_XYZ) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LENGTH_XY) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LENGTH_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.AREA_XYZ) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.AREA_XY) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.SLOPE) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.SLANT) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.CLEARANCE) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.SPAN) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LREF_LENGTH) {
			// The linear-reference and center-Z ids are answered by the manager, not by this
			// tool's geometry.
			resultValue = measureManager.getLinearReferenceAttributeFormulaLength();
		} else if (measureAttributeId == MeasureAttributeFunction.WIDTH_RAIL) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LENGTH_XYZ_2) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LENGTH_XY_2) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LENGTH_Z_2) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.RADIUS_CIRCLE) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.CENTER_POINT_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.CENTER_POINT_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.CENTER_POINT_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			resultValue = measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		} else if (measureAttributeId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			resultValue = measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		} else if (measureAttributeId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			resultValue = measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		} else if (measureAttributeId == MeasureAttributeFunction.LREF_TIMESTAMP) {
			resultValue = measureManager.getLinearReferenceAttributeFormulaTimestamp();
		} else if (measureAttributeId == MeasureAttributeFunction.CENTER_Z_RANGE) {
			resultValue = measureManager.getCenterZRangeAttributeFormula();
		} else if (measureAttributeId == MeasureAttributeFunction.CENTER_Z_MIN) {
			resultValue = measureManager.getCenterZMinAttributeFormula();
		} else if (measureAttributeId == MeasureAttributeFunction.CENTER_Z_MAX) {
			resultValue = measureManager.getCenterZMaxAttributeFormula();
		} else if (measureAttributeId == MeasureAttributeFunction.POINT3_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT4_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT5_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT6_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT7_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT8_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT9_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT10_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT11_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT12_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT13_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT14_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT15_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT16_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT17_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT18_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT19_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT20_X) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT3_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT4_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT5_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT6_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT7_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT8_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT9_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT10_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT11_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT12_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT13_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT14_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT15_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT16_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT17_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT18_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT19_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT20_Y) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT3_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT4_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT5_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT6_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT7_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT8_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT9_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT10_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT11_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT12_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT13_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT14_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT15_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT16_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT17_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT18_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT19_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.POINT20_Z) {
			resultValue = null;
		} else if (measureAttributeId == MeasureAttributeFunction.ANGLE) {
			resultValue = null;
		}
		
		return resultValue;
	}
	
	/** 
     * Return the measure attribute of attribute id.
     * @param measureAttributeId Measure attribute id.
     * @return Attribute value.
     */
	@Override
	public Integer getAttributeFormulaInt(int measureAttributeId) {
		// Returns null for every id, including the single one listed.
		if (!hasResults()) {
			return null;
		}
		
		Integer resultValue = null;
		
		if (measureAttributeId == MeasureAttributeFunction.ATTACHMENTS) {
			resultValue = null;
		}
		
		return resultValue;
	}
	
	/** 
     * Return the measure attribute functions.
     * @return Measure attribute functions.
     */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		// Always null, so callers must handle a missing list.
		return null;
	}
	
}
