/*
 * Measures a purely vertical distance between two picked points and keeps the result as a
 * two-vertex line whose vertices share X and Y. drawMeasurement does more than paint: once two
 * picked points resolve to world positions, it aligns the second point's X/Y to the first, builds
 * the result in MeasureManager.INTERN_CRS, fills the labels and requests a refresh. After that,
 * drag handling goes through canReplaceMeasureHandle and then replaceMeasureHandle, which share
 * the handleIndex field, and changes only a vertex's Z. A non-null crs field is the single marker
 * that results exist, and clearResults resets it together with the line, labels and saved flag.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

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

public class MeasureDistanceVertical extends MeasureControl {
	
	/**
	 * Shared manager used for unit formatting, info rows, view focusing and refresh; set once in
	 * the constructor and never replaced.
	 */
	private MeasureManager measureManager;
	/**
	 * Whenever results are built it is set to MeasureManager.INTERN_CRS, so every coordinate in
	 * measureObject is in that CRS and has to be transformed before drawing or hit testing in a
	 * viewer.
	 */
	private String crs; // not null if results of a measurement exist
	/**
	 * Handle drags replace this object with a new one instead of editing it; getPosition(...,
	 * true) reads the first vertex and false reads the second.
	 */
	private MeasureObject measureObject; // the result of the measurement as linestring with 2 vertices
	/**
	 * Formatted text keyed by "distanceZ". setLabels rebuilds it each time measureObject changes;
	 * getInfoProperties and drawMeasurement read it.
	 */
	private HashMap<String, String> labelValues;
	/**
	 * Reset by clearResults, clearSaved and every handle replacement; setNewSpatialObject leaves
	 * it unchanged.
	 */
	private boolean saved;
	/**
	 * Written by canReplaceMeasureHandle and read by replaceMeasureHandle, so the hit test must
	 * run before the replacement; any value other than 0 moves the second vertex.
	 */
	private int handleIndex; // index of the selected handle, -1 if none
	
	public MeasureDistanceVertical(MeasureManager measureManager) {
		this.measureManager = measureManager;
		labelValues = new HashMap<String, String>();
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
		return 21;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}
	
	public static String getTitle() {
		// Localized lookup with an English fallback text; static, so callers can get the title
		// without an instance.
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.vertical", "Vertical Distance");
	}


	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}

	@Override
	public void clearResults(int viewerId) {
		// viewerId is ignored; setting crs to null alone already makes hasResults false, and the
		// other fields are cleared so stale labels or lines cannot reappear.
		crs = null;
		measureObject = null;
		labelValues.clear();
		saved = false;
	}

	@Override
	public ArrayList<InfoProperty> getInfoProperties(double distanceError, boolean noError) {
		if (!hasResults()) { // no measurement results
			ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
			// distance Z
			infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));
			// add linear reference and center Z range properties
			measureManager.addLinearReferenceInfoProperty(infos, true);
			measureManager.addCenterZRangeInfoProperty(infos, true);
			// error
			if (!noError) {
				// With errors shown but no result yet, the error row is present but empty; when
				// noError is set, a default placeholder takes its slot so the row count does not
				// shift.
				infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			}
			else {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			int numberLabels = infos.size();
			// Pads with default entries; e.g. four rows with MAX_LABELS_RESULT at 6 gets two
			// placeholders appended, and a list already at or above the maximum is neither padded
			// nor cut.
			for (int i = numberLabels; i < MeasureManager.MAX_LABELS_RESULT; i++) {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			return infos;
		}
		else { // measurement results exist
			// get the distance Z label
			String distanceZ = labelValues.get("distanceZ");
			// set info properties
			ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
			// distance Z
			infos.add(new InfoProperty("distanceZ",
					Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"),
					distanceZ,
					UnitManager.getSuffixUnit(measureManager.getDisplayUnit())
					));
			// add linear reference and center Z range properties
			measureManager.addLinearReferenceInfoProperty(infos, false);
			measureManager.addCenterZRangeInfoProperty(infos, false);
			// error
			if (!noError) {
				// The error is printed with 3 decimals and an empty unit suffix, unlike the
				// distance row, which takes its suffix from the manager's display unit.
				infos.add(new InfoProperty("errorXYZ",
						Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
						Numbers.doubleToString(distanceError, 3),
						""
						));
			}
			else {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			int numberLabels = infos.size();
			for (int i = numberLabels; i < MeasureManager.MAX_LABELS_RESULT; i++) {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			return infos;
		}
	}

	@Override
	public void setLabels() {
		// Needs a non-null measureObject; every caller assigns one right before calling. The old
		// text is cleared first so only the current distance remains.
		labelValues.clear();
		// distance Z
		double distanceZ = MeasureObjectUtil.getDistanceZ(measureObject);
		// The raw Z difference from MeasureObjectUtil is converted into the manager's display unit
		// with 3 decimals.
		String distanceZText = measureManager.getUnitValue1(distanceZ, 3, false);
		labelValues.put("distanceZ", distanceZText);
		// set the bounds coordinate
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}

	@Override
	public boolean hasResults() {
		// crs is the only marker consulted; measureObject is assigned together with it everywhere
		// it is set.
		if (crs != null) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent viewerComponent, PointMeasurement[] pointsMeasurement, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String crs1, OPoint3D currentCursorPosition, Point mouseEndPoint, Rectangle viewport, GraphicAttributes graphicAttributes, boolean is3dView, boolean bothCapture, boolean dragPointOverOtherViewer) {
		// Two roles: with a result it draws the stored line in the viewer's CRS; without one it
		// either creates the result from two picked points or draws a live preview.
		if (hasResults()) {
			// get spatial line
			SpatialObject line = measureObject.transformTo(crs1).getObject();
			// draw line
			DrawGraphicsUtil.drawSpatialLine(line, viewProjection, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			// draw handler
			DrawGraphicsUtil.drawSpatialPoints(line, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			// draw the label
			if (graphicAttributes.showLabels()) {
				// The single label line is drawn along the line from the "distanceZ" entry in
				// labelValues.
				DrawGraphicsUtil.drawLineLabel(measureManager, line, viewProjection, g2d, DrawUtil.getLabel(measureManager, labelValues, "distanceZ", 1),
						graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
						graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels()
						);
			}
		}
		else { // no measurement
			// both points are measured
			if (pointsMeasurement.length == 2) {
				// get coordinates (of both points for measurement)
				ArrayList<OPoint3D> p3Ds = DrawUtil.getWorldPositions(pointsMeasurement, crs1);
				// Proceeds only if both picked points resolve to world positions; otherwise
				// control falls through to the preview drawing below.
				if (p3Ds.size() == 2) {
					// set X and Y of the second point to those of the first point
					p3Ds.get(1).setX(p3Ds.get(0).getX());
					p3Ds.get(1).setY(p3Ds.get(0).getY());
					// create measure object
					crs = MeasureManager.INTERN_CRS;
					measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(p3Ds, crs1, crs);
					// focus all views
					measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
					// set labels
					setLabels();
					// refresh
					measureManager.refresh(true);
					// Stops this paint before the preview code; the refresh just requested redraws
					// all views through the result branch.
					return;
				}
			}
			// When the points are collected across two viewers, the shared helpers draw the
			// connecting line and handle images for both measurements.
			if (!measureManager.isMeasureIn1Viewer()) {
				// measurement in 2 viewers
				// draw line
				DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, g2d, mouseEndPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 2);
				// draw handler
				DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2d, viewport, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
			else {
				// measure in one viewer: 1 point exists, draw just a line
				ArrayList<OPoint3D> p3Ds = DrawUtil.getWorldPositions(pointsMeasurement, crs1); // get coordinates of points
				// In a single viewer, preview needs exactly one picked point; with none or with
				// two unresolved points nothing is drawn here.
				if (p3Ds.size() == 1) { // 1 point exists
					// set figure of Z as Z position of cursor
					OPoint3D p3D = p3Ds.get(0); // position of measured point (start point)
					// With no cursor position (e.g. the mouse is not over a surface), only the
					// start handle is drawn.
					if (currentCursorPosition != null) {
						// set Z value of end point
						OPoint3D endPoint = currentCursorPosition.copy(true);
						// The preview end keeps the cursor's Z but takes the start point's X and
						// Y, so the rubber-band line is vertical like the final result.
						endPoint.setX(p3D.getX());
						endPoint.setY(p3D.getY());
						DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(p3Ds, viewProjection, g2d, endPoint, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), false);
					}
					// draw handler at start point
					DrawGraphicsUtil.drawHandleImageWithWorldPosition(p3D, viewProjection, g2d, viewport, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				}
			}
		}
	}

	@Override
	public String getCRS() {
		// Null while no result exists; otherwise always the internal CRS.
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		// Returns false because the result is built inside drawMeasurement once two points exist,
		// not by an explicit stop.
		return false;
	}

	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
		// nothing
		
	}

	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointsMeasurement, ViewDefinition viewDef2, AffineTransform trans, OPoint3D currentCursorPosition, GraphicAttributes graphicAttributes) {
		// With a result, one handle is drawn: both vertices were given the same X and Y, so one
		// coordinate marks the line's place in plan view.
		if (hasResults()) {
			// get coordinate from spatial object
			SpatialObject spatialObject = measureObject.transformTo(viewDef2.getCRS()).getObject();
			Coordinate coordinate = DrawUtil.getCoordinate(spatialObject, true);
			// draw handler
			DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(coordinate, trans, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
		else {
			// get coordinates (of both points for measurement)
			ArrayList<OPoint3D> p3Ds = DrawUtil.getWorldPositions(pointsMeasurement, viewDef2.getCRS());
			// draw the points
			DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(p3Ds, trans, g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),
					graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite(), null, false
					);
		}
		
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		// This control exposes its result only through getSpatialObject and getSpatialObjects.
		return null;
	}
	
	@Override
	public MeasureObject getSpatialObject(String destinationCRS) {
		if (hasResults()) {
			// Returns a line converted to destinationCRS via MeasureObjectUtil, or null without a
			// result.
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, destinationCRS);
		}
		else {
			return null;
		}
	}

	@Override
	public MeasureObject getSpatialObject2(int viewerId, String destinationCRS) {
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int tab, String destinationCRS) {
		if (hasResults()) {
			// List form of getSpatialObject for the given destination CRS; tab is ignored, and
			// null is returned without a result.
			return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, destinationCRS);
		}
		else {
			return null;
		}
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements) {
		// Two collected measurements are enough, because a vertical distance has exactly two ends.
		if (measurements.size() >= 2) {
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements,
			MouseEvent mouseEvent) {
		// Reset first, so a failed or skipped hit test never leaves an older index for
		// replaceMeasureHandle.
		handleIndex = -1;
		if (!hasResults()) {
			return false;
		}
		else {
			// get viewer
			MapViewer viewer = viewerComponent.getMapViewer();
			String crs1 = viewer.getViewCRS();
			// get spatial line
			SpatialObject line = measureObject.transformTo(crs1).getObject();
			// check if an existing handler was pressed
			handleIndex = DrawUtil.hasMeasureHandle(line, viewerComponent, mouseEvent);
			// DrawUtil.hasMeasureHandle gives -1 for a miss, otherwise the vertex index that was
			// hit.
			if (handleIndex == -1) { // no handler was pressed
				return false;
			}
			else { // a handler was pressed
				return true;
			}
		}
	}

	@Override
	public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
		if (!hasResults()) {
			return;
		}
		// get cursor position
		OPoint3D p3D = DrawUtil.getCurrentCursorPosition(viewerComponent, mouseEvent.getX(), mouseEvent.getY());
		// No world position under the mouse means the drag has no Z to take, so the line stays as
		// it is.
		if (p3D == null) {
			return;
		}
		// get viewer
		MapViewer viewer = viewerComponent.getMapViewer();
		String crs1 = viewer.getViewCRS();
		// get spatial line
		SpatialObject line = measureObject.transformTo(crs1).getObject();
		// get point 1 (index 0) and point 2 (index 1) of spatial line
		OPoint3D p1 = DrawUtil.getPosition(line, true);
		OPoint3D p2 = DrawUtil.getPosition(line, false);
		// replace point coordinate with new one, modify Z of point
		if (handleIndex == 0) {
			// replace Z in point p1 with Z of cursor position
			p1.setZ(p3D.getZ());
		}
		else {
			// replace Z in point p2 with Z of cursor position
			p2.setZ(p3D.getZ());
		}
		// transform points
		p1 = CRSTransform.transformPoint(p1, crs1, crs);
		p2 = CRSTransform.transformPoint(p2, crs1, crs);
		// set spatial line
		measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(p1, p2, crs, null);
		// the measurement was changed, so it is not yet saved
		saved = false;
		// update labels
		setLabels();
	}

	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
		// Handles can never be removed, so the line always keeps its two vertices.
		return false;
	}

	@Override
	public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
		// nothing
	}

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
		return false;
	}

	@Override
	public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] measurements,
			MouseEvent mouseEvent) {
		return false;
	}

	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] measurements, MouseEvent mouseEvent) {
		return false;
	}

	@Override
	public void setSaved() {
		// Marks the current result as saved until clearResults, clearSaved or a handle drag resets
		// it.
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
	public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
		// Only a SpatialLine is taken; any other object is ignored and the existing state stays.
		// The parameter crs is the source CRS, while the field this.crs becomes the internal
		// target CRS. The vertices are used as given; their X and Y are not aligned as in
		// drawMeasurement.
		if (spatialObject instanceof SpatialLine) {
			// save spatial line
			this.crs = MeasureManager.INTERN_CRS;
			measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) spatialObject, crs, this.crs);
			// set labels
			setLabels();
		}
	}

	@Override
	public void changedMeasureOptions() {
		// nothing to be done here
	}

	@Override
	public SpatialBox getDisplayBox(String destinationCRS) {
		// No display box or handles are kept for this control; these return null.
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox spatialBox) {
		// nothing to be done here
	}

	@Override
	public void createPointCloudSelection() {
		// nothing to be done here
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String displayCRS) {
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}
	
	/**
	 * No attribute function list is provided for this control.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}
	
	@Override
	public Double getAttributeFormula(int attribute, String selectionCRS, MapViewer mapViewer) {
		if (!hasResults()) {
			return null;
		}
		
		// attributes of the first point
		if (attribute == MeasureAttributeFunction.POINT1_X) { // X coordinate
			return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.POINT1_Y) { // Y coordinate
			return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.POINT1_Z) { // Z coordinate
			return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) { // H ground
			// The ground height is looked up by DrawUtil from the first vertex's Z after
			// conversion to selectionCRS, together with the given map viewer.
			return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), selectionCRS));
		}
		// attributes of the second point
		else if (attribute == MeasureAttributeFunction.POINT2_X) { // X coordinate
			return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.POINT2_Y) { // Y coordinate
			return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.POINT2_Z) { // Z coordinate
			return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) { // H ground
			// Same lookup as for the first point, using the second vertex's converted Z.
			return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), selectionCRS));
		}
		else if (attribute == MeasureAttributeFunction.DISTANCE_XYZ) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.DISTANCE_XY) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.DISTANCE_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.DISTANCE_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.DISTANCE_Z) { // distance Z
			// Returns the unformatted Z difference, the same value setLabels formats for the
			// label, auto-boxed to Double.
			return MeasureObjectUtil.getDistanceZ(measureObject);
		}
		else if (attribute == MeasureAttributeFunction.LENGTH_XYZ) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.LENGTH_XY) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.LENGTH_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.AREA_XYZ) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.AREA_XY) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.SLOPE) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.SLANT) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.CLEARANCE) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.SPAN) {
			return null;
		}
		
		// linear reference
		else if (attribute == MeasureAttributeFunction.LREF_LENGTH) {
			// Linear reference values come from the manager's own state, not from this line, but
			// are still returned only while a result exists.
			return measureManager.getLinearReferenceAttributeFormulaLength();
		}
		else if (attribute == MeasureAttributeFunction.WIDTH_RAIL) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.LENGTH_XYZ_2) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.LENGTH_XY_2) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.LENGTH_Z_2) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}
		else if (attribute == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		}
		else if (attribute == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		else if (attribute == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		}
		
		// centerZRange
		else if (attribute == MeasureAttributeFunction.CENTER_Z_RANGE) {
			// Center Z range, min and max are also delegated to the manager.
			return measureManager.getCenterZRangeAttributeFormula();
		}
		else if (attribute == MeasureAttributeFunction.CENTER_Z_MIN) {
			return measureManager.getCenterZMinAttributeFormula();
		}
		else if (attribute == MeasureAttributeFunction.CENTER_Z_MAX) {
			return measureManager.getCenterZMaxAttributeFormula();
		}
		else if (attribute == MeasureAttributeFunction.POINT3_X) {
			// Points 3 to 20 do not exist on a two-vertex line, so each gives null.
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT4_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT5_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT6_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT7_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT8_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT9_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT10_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT11_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT12_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT13_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT14_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT15_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT16_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT17_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT18_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT19_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT20_X) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT3_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT4_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT5_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT6_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT7_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT8_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT9_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT10_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT11_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT12_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT13_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT14_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT15_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT16_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT17_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT18_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT19_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT20_Y) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT3_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT4_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT5_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT6_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT7_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT8_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT9_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT10_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT11_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT12_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT13_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT14_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT15_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT16_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT17_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT18_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT19_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.POINT20_Z) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.ANGLE) {
			return null;
		}
		else {
			// Unknown attribute codes also give null, never an exception.
			return null;
		}
	}

	@Override
	public Integer getAttributeFormulaInt(int attribute) {
		// Every branch returns null, so this control never supplies integer attributes.
		if (!hasResults()) {
			return null;
		}
		else if (attribute == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		}
		else {
			return null;
		}
	}

}
