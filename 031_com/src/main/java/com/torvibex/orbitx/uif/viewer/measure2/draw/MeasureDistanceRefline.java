/*
 * Measures the distance from a picked 3D point to a reference plane, and draws the resulting line
 * in 3D viewers and on the 2D map. The first measure vertex fixes the plane and a circle symbol
 * (symbolCRS, plane, symbolPoints). A second vertex, or the live mouse position for a preview, is
 * then projected onto that plane, and the point pair becomes the line held in measureObject.
 * Setting crs marks the result as present; hasResults, the info panel, the labels, the attribute
 * formulas and handle dragging read measureObject only after that. drawMeasurement must therefore
 * see the first vertex before the second, and clearResults resets the plane, symbol and result
 * state so that the next measurement starts from a new plane.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPlane3D;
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
 * This class draws and defines a line between 2 points
 * 
 */
public class MeasureDistanceRefline extends MeasureControl {

	/**
	 * Supplies unit formatting, info rows, view focusing and refresh for this control.
	 */
	private MeasureManager manager;
	/**
	 * CRS of measureObject. It is set to MeasureManager.INTERN_CRS when the line is built and is
	 * null until then, which is exactly what hasResults tests.
	 */
	private String crs;
	/**
	 * CRS of plane and symbolPoints. It is non-null once the first vertex has fixed the plane, and
	 * it guards every circle drawing and plane transform.
	 */
	private String symbolCRS;
	/**
	 * Reference plane picked at the first vertex and stored in symbolCRS; second points and cursor
	 * positions are projected onto it.
	 */
	private OPlane3D plane;
	/**
	 * Prepared circle points in symbolCRS, transformed into the display CRS each time they are
	 * drawn.
	 */
	private OPoint3D[] symbolPoints;
	/**
	 * Finished line, built with the picked point first and its projection on the plane second;
	 * getInfoProperties and getAttributeFormula rely on this order.
	 */
	private MeasureObject measureObject;
	/**
	 * Formatted result texts keyed by name; setLabels fills only "distanceXYZ".
	 */
	private HashMap<String, String> labels;
	/**
	 * Cleared whenever the line changes through dragging or clearResults, and set only through
	 * setSaved.
	 */
	private boolean saved;
	/**
	 * Handle found by the last canReplaceMeasureHandle hit test, or -1 when none was found.
	 */
	private int handleIndex;
	
	/**
	 * The labels map is created here so that clearResults and setLabels can clear it without a
	 * null check.
	 */
	public MeasureDistanceRefline(MeasureManager manager) {
		this.manager = manager;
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
		return 6;
	}
	
	@Override
	public String getDescription() {
		return getTitle();
	}
	
	/**
	 * Localized title from Settings with "Distance refline" as fallback; getDescription reuses it.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.refline", "Distance refline");
	}
	
	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}
	
	/**
	 * panelIdx is ignored. Nulling crs makes hasResults false, and nulling symbolCRS makes the
	 * next drawMeasurement pick a new plane from the first vertex.
	 */
	@Override
	public void clearResults(int panelIdx) {
		
		/** Results **/
		this.crs 		= null;
		this.symbolCRS	= null;
		this.plane		= null;
		this.symbolPoints = null;
		this.measureObject = null;
		this.labels.clear();
		this.saved = false;
	}

	/**
	 * Builds the info panel rows in a fixed order: X, Y, Z, Distance, linear reference, center Z
	 * range, then Error or a default row. Both branches pad with default rows up to
	 * MeasureManager.MAX_LABELS_RESULT, so the panel always gets the same row positions.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double error, boolean noError) {

		// Default
		if (!hasResults()) {
			// Without a result each row is an empty placeholder carrying only its label, so the
			// layout matches the result branch.
			ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
			infoProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
			infoProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
			infoProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
			infoProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.distance", "Distance")));
			manager.addLinearReferenceInfoProperty(infoProperties, true);
			manager.addCenterZRangeInfoProperty(infoProperties, true);
			// When noError is set, a default row takes the error row's place instead of dropping
			// it, so the padding count stays the same.
			if (! noError) {
				infoProperties.add(InfoProperty.createEmpty(
						Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			}
			else {
				infoProperties.add(InfoProperty.getDefaultInfoProperty());				
			}
			
			// add remaining
			for (int idx = infoProperties.size(); idx < MeasureManager.MAX_LABELS_RESULT; idx++) {
				infoProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			return infoProperties;
		}
		
		// Values
		String horizontalCRS = DrawUtil.getHorizontalCRS(manager);
		String verticalCRS = DrawUtil.getVerticalCRS(manager);
		String numberFormat = null;
		// The distance text is taken from labels and so reflects the last setLabels call rather
		// than a fresh computation; it is null if setLabels has not run.
		String from = labels.get("distanceXYZ");
		// Only the first (picked) point is shown. It is transformed once into the horizontal CRS
		// for X and Y and once into the vertical CRS for Z.
		OPoint3D objectPoint1 = MeasureObjectUtil.getPosition(measureObject, true);
		OPoint3D pointHorizontal = CRSTransform.transformPoint(objectPoint1, 
				crs, horizontalCRS);
		OPoint3D pointVertical = CRSTransform.transformPoint(objectPoint1, 
				crs, verticalCRS);
		// Z goes through manager.getZValue and is shown with 3 decimals, while X and Y use the
		// decimals UnitManager gives for the horizontal CRS.
		double value = manager.getZValue(pointVertical.getZ());
		ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
		numberFormat = manager.formatOrdinate(pointHorizontal.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS));
		infoProperties.add(new InfoProperty("x", 
				Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"), numberFormat, ""));
		numberFormat = manager.formatOrdinate(pointHorizontal.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS));
		infoProperties.add(new InfoProperty("y", 
				Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"), 
				numberFormat, ""));
		infoProperties.add(new InfoProperty("z", 
				Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"), 
				manager.formatOrdinate(value, 3), ""));
		// The suffix comes from the manager's display unit, and the value text was produced by
		// manager.getUnitValue1 in setLabels.
		infoProperties.add(new InfoProperty("distanceXYZ", 
				Settings.getLanguage("ext_panorama.measure.control.panel.label.distance", "Distance"), 
				from, 
				UnitManager.getSuffixUnit(manager.getDisplayUnit())));
		manager.addLinearReferenceInfoProperty(infoProperties, false);
		manager.addCenterZRangeInfoProperty(infoProperties, false);
		if (! noError) {
			// The error passed in by the caller is shown with 3 decimals.
			infoProperties.add(new InfoProperty("errorXYZ", 
					Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), 
					Numbers.doubleToString(error, 3), ""));
		}
		else {
			infoProperties.add(InfoProperty.getDefaultInfoProperty());				
		}

		// add remaining
		for (int idx = infoProperties.size(); idx < MeasureManager.MAX_LABELS_RESULT; idx++) {
			infoProperties.add(InfoProperty.getDefaultInfoProperty());
		}
		
		return infoProperties;
	}

	/**
	 * Requires measureObject to be set, because it reads the XYZ distance and the bounds from it;
	 * callers run it right after building or rebuilding the line. The distance is formatted with 3
	 * decimals, and the bounds are handed to the manager for the bounds display.
	 */
	@Override
	public void setLabels() {
		
		// Clear current values
		labels.clear();

		// 1. Distance XYZ
		double distance = MeasureObjectUtil.getDistanceXYZ(measureObject);
		String display = manager.getUnitValue1(distance, 3, false);
		labels.put("distanceXYZ", display);
		
		// 2. Set coordinates for BoundsControl information
		manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}

	/**
	 * A result exists exactly when crs is set; drawMeasurement assigns measureObject right after
	 * setting crs.
	 */
	@Override
	public boolean hasResults() {
		
		if (crs != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * With a result, draws the finished line. Otherwise it runs the picking steps: the first
	 * vertex fixes the plane and circle, two vertices finish the line, and one vertex plus a mouse
	 * position in a single viewer draws a preview. The crs parameter shadows the field, so the
	 * field is written as this.crs.
	 */
	@Override
	public void drawMeasurement(Graphics2D g, ViewerComponent viewer, PointMeasurement[] measureVerticesWorld, 
			ViewerMeasurement[] measureVertices, ViewProjection projection, String crs, OPoint3D mousePosition, 
			Point mousePoint, Rectangle mapRectangle, GraphicAttributes graphicAttributes, 
			boolean drawBasePoints, boolean isDigitizing, boolean isSelected) {
		
		if (hasResults()) {
			
			// Draw oval and disc
			if (symbolCRS != null) {
				// The circle is stored in symbolCRS and transformed into the projection CRS on
				// every frame, so it follows view changes.
				OPoint3D[] displayPoints = DrawUtil.transformPoints(symbolPoints, symbolCRS, projection.getCRS());
				DrawGraphicsUtil.drawPreparedCircle(g, projection, displayPoints, graphicAttributes.getHelpColor(), 
						0.5f, graphicAttributes.getHelpColor(), 1f, 2f);
			}
			
			// Draw line
			SpatialObject line = measureObject.transformTo(crs).getObject();
			DrawGraphicsUtil.drawSpatialLine(line, projection, g, graphicAttributes.getLineColor(), 
					graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

			// Draw handler of first point
			OPoint3D point1 = DrawUtil.getPosition(line, true);
			DrawGraphicsUtil.drawHandleImageWithWorldPosition(point1, projection, g, mapRectangle, 
					graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			
			// Draw labels
			if (graphicAttributes.showLabels()) {
				// The label text is read from labels under "distanceXYZ", as filled by setLabels.
				String label = DrawUtil.getLabel(manager, labels, "distanceXYZ", 1);
				DrawGraphicsUtil.drawLineLabel(manager, line, projection, g, label, graphicAttributes.getTextColorLabels(), 
						graphicAttributes.getFontLabels(), 
						graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), 
						graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), 
						graphicAttributes.getOutlineStrokeLabels());
			}
			// Returning here skips the picking steps below, so later frames never rebuild a
			// finished measurement.
			return;
		}
		
		// Draw oval and disc
		if (symbolCRS != null) {
			OPoint3D[] displayPoints = DrawUtil.transformPoints(symbolPoints, symbolCRS, projection.getCRS());
			DrawGraphicsUtil.drawPreparedCircle(g, projection, displayPoints, graphicAttributes.getHelpColor(), 
					0.5f, graphicAttributes.getHelpColor(), 1f, 2f);
		}
		else if (mousePoint != null && measureVerticesWorld.length == 1) {
			// Plane and circle are derived once, on the first frame that has exactly one vertex
			// and a mouse point. After that symbolCRS is non-null, and only the stored circle is
			// redrawn. Both are kept in MeasureManager.INTERN_CRS and transformed to each view
			// when used.
			symbolCRS = MeasureManager.INTERN_CRS;
			plane = DrawUtil.getObjectPlane(viewer, mousePoint, projection.getCRS(), symbolCRS);
			this.symbolPoints = DrawUtil.getSymbolPoints(viewer, mousePoint, projection.getCRS(), symbolCRS);
			OPoint3D[] displayPoints = DrawUtil.transformPoints(symbolPoints, symbolCRS, projection.getCRS());
			DrawGraphicsUtil.drawPreparedCircle(g, projection, displayPoints, graphicAttributes.getHelpColor(), 
					0.5f, graphicAttributes.getHelpColor(), 1f, 2f);
		}
		
		// Draw line
		ArrayList<OPoint3D> points3;
		// The line is closed only when the plane exists and both vertices resolve to world
		// positions in crs. The assignment inside the condition keeps those positions for use
		// below, and it runs only when the first two checks pass.
		if (symbolCRS != null && measureVerticesWorld.length == 2 && 
				(points3 = DrawUtil.getWorldPositions(measureVerticesWorld, crs)).size() == 2) {
			// The plane is transformed into crs so that the projection works in the same CRS as
			// the second point.
			OPlane3D localPlane = DrawUtil.transformPlane(plane, symbolCRS, crs);
			OPoint3D pointPosition = points3.get(1);
			// The second vertex is projected onto the plane; the line from the vertex to this
			// projected point is what gets measured.
			OPoint3D pointDisc = localPlane.getProjection(pointPosition);
			// Setting this.crs here makes hasResults true from now on. The line is built from
			// points in crs and held in the internal CRS.
			this.crs = MeasureManager.INTERN_CRS;
			measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(pointPosition, pointDisc, crs, this.crs);
			// Once built, all views are focused on the line, the labels are computed and a refresh
			// is requested; the next frame then takes the result branch above.
			manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));
			setLabels();
			manager.refresh(true);
			return;
		}
		else if (manager.isMeasureIn1Viewer()) {
			// With one vertex, the live mouse position is projected onto the plane and a preview
			// line is drawn. Nothing is stored, so the preview follows the mouse from frame to
			// frame.
			ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(measureVerticesWorld, crs);
			if (symbolCRS != null && mousePosition != null && points.size() == 1) {
				OPlane3D localPlane = DrawUtil.transformPlane(plane, symbolCRS, crs);
				OPoint3D pointDisc = localPlane.getProjection(mousePosition);
				SpatialLine line = DrawUtil.createSpatialLineFromPointPair(mousePosition, pointDisc);
				DrawGraphicsUtil.drawSpatialLine(line, projection, g, graphicAttributes.getLineColor(), 
						graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			}
		}
	}

	/**
	 * Null until a result exists.
	 */
	@Override
	public String getCRS() {
		return crs;
	}
	
	@Override
	public boolean canStopMeasurement() {

		// Do not stop when display measurement
		return false;
	}

	@Override
	public boolean isMeasureOnMap2DPossible() {
		
		return false;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions actions) {
		
		// Nothing to do
	}

	/**
	 * Draws the same circle, and then either the finished line with a handle on its first point
	 * or, with one vertex and a mouse position, a preview line. The plane and vertices are read in
	 * viewDefinition's CRS, and the preview line runs from the plane point to the mouse position.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g, PointMeasurement[] measureVertices, ViewDefinition viewDefinition, 
			AffineTransform transform, OPoint3D mousePosition, GraphicAttributes graphicAttributes) {
		
		// Draw oval and disc
		if (symbolCRS != null) {
			OPoint3D[] displayPoints = DrawUtil.transformPoints(symbolPoints, symbolCRS, viewDefinition.getCRS());
			DrawGraphicsUtil.drawPreparedCircleOnMap2D(g, transform, displayPoints, graphicAttributes.getHelpColor(), 
					0.5f, graphicAttributes.getHelpColor(), 1f, 2f);
		}
		
		// The circle is drawn before this check, so it shows both while picking and once there is
		// a result.
		if (hasResults()) {
			
			// Draw line
			SpatialObject line = measureObject.transformTo(viewDefinition.getCRS()).getObject();
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g, graphicAttributes.getLineColor(), 
					graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

			// Draw handler of first point
			Coordinate pointPosition = DrawUtil.getCoordinate(line, true);
			DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pointPosition, transform, g, graphicAttributes.getHandler(), 
					graphicAttributes.getHandlerComposite());
			return;
		}
		
		// Draw line
		ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(measureVertices, viewDefinition.getCRS());
		// The preview needs the plane and exactly one resolved vertex. With zero or two vertices
		// and no result, only the circle is drawn.
		if (symbolCRS != null && mousePosition != null && points.size() == 1) {
			OPlane3D localPlane = DrawUtil.transformPlane(plane, symbolCRS, viewDefinition.getCRS());
			OPoint3D pointDisc = localPlane.getProjection(mousePosition);
			SpatialLine line = DrawUtil.createSpatialLineFromPointPair(pointDisc, mousePosition);
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g, graphicAttributes.getLineColor(), 
					graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
		}
	}
	
	@Override
	public MeasureObject[] getMeasureObjects() {
		
		return null;
	}
	
	/**
	 * Returns a line built from measureObject for the requested crs, or null when there is no
	 * result.
	 */
	@Override
	public MeasureObject getSpatialObject(String crs) {
		
		if (hasResults()) {
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
		}
		else {
			return null;
		}
	}

	@Override
	public MeasureObject getSpatialObject2(int panelIdx, String crs) {
		
		return null;
	}

	/**
	 * panelIdx is ignored. The list is built from measureObject for the requested crs, and null is
	 * returned when there is no result.
	 */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int panelIdx, String crs) {

		if (hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(
					measureObject, crs);
		}
		else {
			return null;
		}
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		
		return null;
	}

	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		
		return null;
	}

	/**
	 * When measuring across two viewers, the measurement is ready once two or more vertices exist.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measureVerticesWorld) {
		
		if (measureVerticesWorld.size() >= 2) {
			return true;
		}
		return false;
	}

	/**
	 * Hit-tests the stored line, transformed into the viewer's view CRS, against the mouse event.
	 * Only handle 0, the picked point, may be dragged, because the other end is always derived
	 * from the plane. handleIndex is reset to -1 first so that no stale index remains when there
	 * is no result.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer, 
			ViewerMeasurement[] measureVertices, MouseEvent e) {
		
		handleIndex = -1;
		if (! hasResults()) {
			return false;
		}

		String crs = viewer.getMapViewer().getViewCRS();
		SpatialObject path = measureObject.transformTo(crs).getObject();
		handleIndex = DrawUtil.hasMeasureHandle(path, viewer, e);
		if (handleIndex != -1 && handleIndex == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Moves the picked point to the cursor and projects it onto the stored plane again, so the
	 * line stays tied to that plane. Both points are transformed from the view CRS into this.crs
	 * before the line is rebuilt.
	 */
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measureVertices, MouseEvent e) {
		
		if (! hasResults()) {
			return;
		}
		
		OPoint3D pointPosition = DrawUtil.getCurrentCursorPosition(viewer, e.getX(), e.getY());
		// If the cursor hits no 3D position, the line stays unchanged.
		if (pointPosition == null) {
			return;
		}
		String crs = viewer.getMapViewer().getViewCRS();
		// The plane is brought into the view CRS so that the cursor point and the plane share a
		// CRS before projecting.
		OPlane3D localPlane = DrawUtil.transformPlane(plane, symbolCRS, crs);
		OPoint3D pointDisc = localPlane.getProjection(pointPosition);
		measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(
				CRSTransform.transformPoint(pointPosition, crs, this.crs), 
				CRSTransform.transformPoint(pointDisc, crs, this.crs), this.crs, null);
		// The changed line is marked unsaved and its distance label recomputed; no refresh is
		// requested here.
		saved = false;
		setLabels();
	}

	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e) {

		return false;
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e) {
		
		// Nothing to do
	}

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measureVerticesWorld) {
		
		return false;
	}

	@Override
	public boolean aboveLineSegment(ViewerComponent viewer, 
			ViewerMeasurement[] measureVertices, MouseEvent e) {
		
		// Do nothing
		return false;
	}

	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer viewer, 
			ViewerMeasurement[] measureVertices, MouseEvent e) {
		
		// Do nothing
		return false;
	}
	
	@Override
	public void changedMeasureOptions() {
		
		// Nothing to do
	}
	
	/**
	 * saved is set only here. It is cleared by clearSaved, clearResults and replaceMeasureHandle.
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
	public void setNewSpatialObject(String crs, SpatialObject object) {
		
		// Nothing to do
	}

	@Override
	public SpatialBox getDisplayBox(String crs) {
		
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox box) {
		
		// Nothing to do
	}

	@Override
	public void createPointCloudSelection() {
		
		// Nothing to do
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String prefix) {
		
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		
		return null;
	}

	/**
	 * Maps an attribute function to a value for the line. POINT1 reads the first (picked) point
	 * and POINT2 the second (plane) point, each converted from crs into VDCRS. Distances, slope
	 * and slant come from measureObject, lengths are taken in MeasureManager.INTERN_CRS, and
	 * linear reference and center Z values come from the manager. Functions with no value for this
	 * line return null, and so does every function when there is no result.
	 */
	@Override
	public Double getAttributeFormula(int function, String VDCRS, MapViewer viewer) {
		
		if (! hasResults()) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT1_X) {
			return DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), VDCRS);
		}
		else if (function == MeasureAttributeFunction.POINT1_Y) {
			return DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), VDCRS);
		}
		else if (function == MeasureAttributeFunction.POINT1_Z) {
			return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), VDCRS);
		}
		else if (function == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {			
			OPoint3D drawPoint3D = MeasureObjectUtil.getPosition(measureObject, true);
			return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, drawPoint3D, VDCRS));
		}
		else if (function == MeasureAttributeFunction.POINT2_X) {
			return DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), VDCRS);
		}
		else if (function == MeasureAttributeFunction.POINT2_Y) {
			return DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), VDCRS);
		}
		else if (function == MeasureAttributeFunction.POINT2_Z) {
			return DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), VDCRS);
		}
		else if (function == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {			
			OPoint3D drawPoint3D = MeasureObjectUtil.getPosition(measureObject, false);
			return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, drawPoint3D, VDCRS));
		}		
		else if (function == MeasureAttributeFunction.DISTANCE_XYZ) {			
			return MeasureObjectUtil.getDistanceXYZ(measureObject);
		}
		else if (function == MeasureAttributeFunction.DISTANCE_XY) {			
			return MeasureObjectUtil.getDistanceXY(measureObject);
		}
		else if (function == MeasureAttributeFunction.DISTANCE_X) {			
			return MeasureObjectUtil.getDistanceX(measureObject);
		}
		else if (function == MeasureAttributeFunction.DISTANCE_Y) {			
			return MeasureObjectUtil.getDistanceY(measureObject);
		}
		else if (function == MeasureAttributeFunction.DISTANCE_Z) {			
			return MeasureObjectUtil.getDistanceZ(measureObject);
		}
		else if (function == MeasureAttributeFunction.LENGTH_XYZ) {
			// Lengths are evaluated in MeasureManager.INTERN_CRS, the same CRS that this.crs holds
			// once a result is built.
			return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
		}
		else if (function == MeasureAttributeFunction.LENGTH_XY) {			
			return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
		}
		else if (function == MeasureAttributeFunction.LENGTH_Z) {			
			return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
		}
		else if (function == MeasureAttributeFunction.AREA_XYZ) {			
			return null;
		}
		else if (function == MeasureAttributeFunction.AREA_XY) {			
			return null;
		}
		else if (function == MeasureAttributeFunction.SLOPE) {			
			return MeasureObjectUtil.getSlope(measureObject);
		}
		else if (function == MeasureAttributeFunction.SLANT) {			
			return MeasureObjectUtil.getSlant(measureObject);
		}
		else if (function == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {			
			return null;
		}
		else if (function == MeasureAttributeFunction.CLEARANCE) {			
			return null;
		}
		else if (function == MeasureAttributeFunction.SPAN) {			
			return null;
		}
		else if (function == MeasureAttributeFunction.LREF_LENGTH) {
			// Linear reference values do not read measureObject; they come from the manager's own
			// state, though they are still gated by hasResults above.
			return manager.getLinearReferenceAttributeFormulaLength();
		}
		else if (function == MeasureAttributeFunction.WIDTH_RAIL) {
			return null;
		}
		else if (function == MeasureAttributeFunction.LENGTH_XYZ_2) {
			return null;
		}
		else if (function == MeasureAttributeFunction.LENGTH_XY_2) {
			return null;
		}
		else if (function == MeasureAttributeFunction.LENGTH_Z_2) {
			return null;
		}
		else if (function == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		}
		else if (function == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}
		else if (function == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return manager.getLinearReferenceAttributeFormulaDistanceXY();
		}
		else if (function == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return manager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		else if (function == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return manager.getLinearReferenceAttributeFormulaTimestamp();
		}
		else if (function == MeasureAttributeFunction.CENTER_Z_RANGE) {
			return manager.getCenterZRangeAttributeFormula();
		}
		else if (function == MeasureAttributeFunction.CENTER_Z_MIN) {
			return manager.getCenterZMinAttributeFormula();
		}
		else if (function == MeasureAttributeFunction.CENTER_Z_MAX) {
			return manager.getCenterZMaxAttributeFormula();
		}
		else if (function == MeasureAttributeFunction.POINT3_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT4_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT5_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT6_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT7_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT8_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT9_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT10_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT11_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT12_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT13_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT14_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT15_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT16_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT17_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT18_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT19_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT20_X) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT3_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT4_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT5_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT6_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT7_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT8_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT9_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT10_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT11_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT12_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT13_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT14_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT15_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT16_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT17_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT18_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT19_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT20_Y) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT3_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT4_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT5_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT6_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT7_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT8_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT9_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT10_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT11_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT12_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT13_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT14_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT15_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT16_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT17_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT18_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT19_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.POINT20_Z) {
			return null;
		}
		else if (function == MeasureAttributeFunction.ANGLE) {
			return null;
		}
		else {
			return null;
		}
	}
	
	@Override
	public Integer getAttributeFormulaInt(int function) {
		
		if (! hasResults()) {
			return null;
		}
		if (function == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		}
		else {
			return null;
		}
	}
}
