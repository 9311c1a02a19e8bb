/*
 * Measures a free polyline made of two or more picked points, in the 3D viewers and on the 2D map.
 * While there is no result, drawMeasurement or drawOnMap2D turns the picked points into world
 * positions on each paint call. Once the finishing condition holds, that call builds the measure
 * object in the internal CRS, sets crs, focuses all views, fills the length labels and asks the
 * manager to refresh. After that, hasResults is true and the same drawing methods paint the stored
 * object, transformed into the view or map CRS, with arrowheads, handles, labels and length text.
 * The static methods draw and hit-test a line that the caller supplies, and handle edits are
 * passed on to EditUtil.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPath;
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
 * MeasureFreeLine draws a free line.
 */
public class MeasureFreeLine extends MeasureControl {

	/** Measure manager */
	private MeasureManager manager;

	/** CRS of the measurement result */
	private String crs;

	/** Measured line object */
	private MeasureObject measureObject;

	/** Length values as string */
	private HashMap<String, String> labels;

	/**
	 * Saved flag: setSaved sets it, clearSaved and clearResults clear it, and isSaved reports it;
	 * nothing else in this class reads it.
	 */
	private boolean saved;

	/** Utility methods for editing */
	private EditUtil editUtil;

	/**
	 * Constructor.
	 */
	public MeasureFreeLine(MeasureManager manager) {
		// Must be assigned before EditUtil is built on the next line, because that constructor
		// receives this.manager.
		this.manager = manager;
		// The EditUtil instance is created once and serves all handle edits: replace, remove,
		// segment hit and point insertion.
		editUtil = new EditUtil(this.manager, this, true);
		// Created once and never replaced, so setLabels and clearResults can clear it without a
		// null check.
		labels = new HashMap<String, String>();
	}

	@Override
	public int getType() {
		return MeasureControlType.LINE;
	}

	@Override
	public int getMeasureType() {
		return 5;
	}

	@Override
	public int getMode() {
		return 36;
	}

	@Override
	public String getDescription() {
		// The description shown for this control is the same localized title that the static
		// getTitle returns.
		return getTitle();
	}

	/**
	 * Static, so callers can show the control's title without creating an instance.
	 */
	public static String getTitle() {
		// Looks up the localized text by key and falls back to the English "Free line" when the
		// key has no entry.
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.free_line", "Free line");
	}

	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}

	@Override
	public void clearResults(int viewIndex) {
		// Setting crs to null makes hasResults false, so the next paint pass goes back to
		// collecting picked points.
		crs = null;
		measureObject = null;
		labels.clear();
		saved = false;
	}

	@Override
	public ArrayList<InfoProperty> getInfoProperties(double errorValue, boolean resultsHidden) {
		// Both branches add rows in the same order (XY, XYZ, Z, linear reference, center Z range,
		// error), so the panel rows keep their places when a result appears.
		if (!hasResults()) {
			ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
			infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy",
					"Length XY")));
			infos.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
			infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz",
					"Length Z")));
			// The manager appends the linear reference row; true asks for the empty form because
			// there is no result yet.
			manager.addLinearReferenceInfoProperty(infos, true);
			manager.addCenterZRangeInfoProperty(infos, true);
			// When results are hidden, a default property takes the error row's slot, so the row
			// count does not change.
			if (!resultsHidden) {
				infos.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
						"Error")));
			} else {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			// Add empty info values.
			for (int i = infos.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			return infos;
		}
		else {
			// Reads the text that setLabels stored under these keys; the keys must match the ones
			// used in setLabels.
			String lengthXYZ = labels.get("lengthXYZ");
			String lengthXY = labels.get("lengthXY");
			String lengthZ = labels.get("lengthZ");
			ArrayList<InfoProperty> infos = new ArrayList<InfoProperty>();
			// Each length row has the manager's current display unit as its suffix, so the suffix
			// follows the unit the manager reports at the time of this call.
			infos.add(new InfoProperty("lengthXY", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lengthXY, UnitManager
					.getSuffixUnit(manager.getDisplayUnit())));
			infos.add(new InfoProperty("lengthXYZ", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXYZ, UnitManager
					.getSuffixUnit(manager.getDisplayUnit())));
			infos.add(new InfoProperty("lengthZ", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenz", "Length Z"), lengthZ, UnitManager
					.getSuffixUnit(manager.getDisplayUnit())));
			manager.addLinearReferenceInfoProperty(infos, false);
			manager.addCenterZRangeInfoProperty(infos, false);
			if (!resultsHidden) {
				// The error is formatted with Numbers.doubleToString to 3 decimal places and has
				// an empty unit suffix, unlike the length rows.
				infos.add(new InfoProperty("errorXYZ", Settings.getLanguage(
						"ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(
						errorValue, 3), ""));
			} else {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			// Add empty info values.
			for (int i = infos.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				infos.add(InfoProperty.getDefaultInfoProperty());
			}
			return infos;
		}
	}

	@Override
	public void setLabels() {
		// Clears first, so text from an earlier object cannot stay next to new values.
		labels.clear();
		
		// Needs measureObject to be set. The array is read as index 0 for XYZ length, 1 for XY
		// length and 2 for Z length, all computed in the internal CRS.
		double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
		// The manager turns each raw length into the text stored under its key; getInfoProperties
		// and drawMeasurement read that text back later.
		String lengthXYZ = manager.getUnitValue1(lengths[0], 3, false);
		labels.put("lengthXYZ", lengthXYZ);
		String lengthXY = manager.getUnitValue1(lengths[1], 3, false);
		labels.put("lengthXY", lengthXY);
		String lengthZ = manager.getUnitValue1(lengths[2], 3, false);
		labels.put("lengthZ", lengthZ);
		// Also passes the object's bounds coordinate to the manager, so other panels see the
		// extent of the new line.
		manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}

	/**
	 * Focuses all views on the measured object.
	 */
	private void focusAllViewsOnMeasure() {
		// Every view is focused on the coordinate that the measure object derives for focusing,
		// using the manager.
		manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));
	}

	@Override
	public boolean hasResults() {
		// crs is the only completion flag. It is assigned together with measureObject when a line
		// is finished or replaced, and cleared together with it in clearResults.
		if (crs != null) {
			return true;
		}
		return false;
	}

	/**
	 * Calculate if the pixel point (mouse point) is above the measured free line.
	 * 
	 * @param viewProj
	 *            Current viewProjection.
	 * @param cameraPosition
	 *            Current camera position in the given view projection.
	 * @param spatialObj
	 *            Measured spatial object in CRS of the view projection. Normally the spatial object is already
	 *            transformed.
	 * @param mousePoint
	 *            Current Pixel point in the current view projection.
	 * @return True If the mouse is above the free line.
	 */
	public static boolean cursorSpatialObject(ViewProjection viewProj, OPoint3D cameraPosition, SpatialObject spatialObj,
			Point mousePoint) {
		// Any object that is not a SpatialLine is never reported as hovered.
		if (spatialObj instanceof SpatialLine) {
			// The camera-position check runs before projecting; when DrawUtil.canHovering rejects,
			// the line is not projected at all.
			if (!DrawUtil.canHovering(cameraPosition, spatialObj)) {
				return false;
			}
			// Projects the line into pixel space of this view; if the projection gives null, the
			// method falls through to false.
			spatialObj = ObjectProjection.projectSpatialObject(spatialObj, null, viewProj);
			if (spatialObj != null) {
				// The hit test uses the extended bounding box of the projected path, not the
				// distance to a segment. For example, for a line from pixel (0,0) to (100,100),
				// the mouse at (90,10) lies inside the box and counts as hovering.
				SpatialBounds bounds = DrawUtil.getExtendSpatialBoundsSpath(spatialObj.getPath());
				// Checks if the point is inside the bounds.
				return bounds.containsXY(mousePoint.getX(), mousePoint.getY());
			}
		}
		return false;
	}

	/**
	 * Draws the measure object. If the spatialObj is not a free line object, nothings happens here.
	 * 
	 * @param manager
	 *            Measure manager.
	 * @param g2d
	 *            Graphics object to draw.
	 * @param viewProj
	 *            Current viewProjection.
	 * @param spatialObj
	 *            Measured spatial object in CRS of the view projection.
	 * @param mousePoint
	 *            Current pixel point in the current view projection. This is only filled if the cursor is above a
	 *            measured objects.
	 */
	public static void drawSpatialObject(MeasureManager manager, Graphics2D g2d, ViewProjection viewProj,
			SpatialObject spatialObj, Rectangle clipBounds, GraphicAttributes graphAttributes, boolean cursorOnToObject,
			DisplayHotspotHandler displayHandler, String type, DisplayHotspotList handlers, Point mousePoint) {
		// Draws a line that the caller supplies, already in the view CRS, independent of this
		// instance's stored result; other spatial types draw nothing.
		if (spatialObj instanceof SpatialLine) {
			SpatialLine line = (SpatialLine) spatialObj;
			
			// Draw line.
			DrawGraphicsUtil.drawSpatialLine(line, viewProj, g2d, graphAttributes.getLineColor(),
					graphAttributes.getLineComposite(), graphAttributes.getLineStroke());
			
			// First arrowhead.
			if (graphAttributes.getShowFirstArrowhead()) {
				// First segment.
				SpatialLine firstPart = DrawUtil.getNewPart(line, true);
				if (firstPart != null) {
					// The segment runs from its start to its end position; the true/false flags
					// place the head at the start point only.
					DrawGraphicsUtil.drawArrowheads(g2d, viewProj, DrawUtil.getPosition(firstPart, true),
							DrawUtil.getPosition(firstPart, false), true, false, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			// Last arrowhead.
			if (graphAttributes.getShowLastArrowhead()) {
				// Last segment.
				SpatialLine lastPart = DrawUtil.getNewPart(line, false);
				if (lastPart != null) {
					// Same as the first arrowhead, but for the last segment with the flags
					// reversed, so the head sits at the end point.
					DrawGraphicsUtil.drawArrowheads(g2d, viewProj, DrawUtil.getPosition(lastPart, true),
							DrawUtil.getPosition(lastPart, false), false, true, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			if (graphAttributes.getShowLengthValue()) {
				// Draws the length value.
				SpatialLine internLine = line.transformCRS(viewProj.getCRS(), MeasureManager.INTERN_CRS);
				double lenXYZ = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS, internLine);
				String text = manager.getUnitValue1(lenXYZ, 2, true);
				DrawGraphicsUtil.drawLineValue(line, viewProj, g2d, text, graphAttributes.getTextColorText(),
						graphAttributes.getTextFont(), graphAttributes.getLabelComposite());
			}
			
			// Draw hovering bounds.
			if (cursorOnToObject) {
				// Hover bounds use the same extended box of the projected path that
				// cursorSpatialObject tests, so the highlight matches the hit area.
				SpatialObject projLine = ObjectProjection.projectSpatialObject(spatialObj, null, viewProj);
				if (projLine != null) {
					DrawGraphicsUtil.drawHoverBounds(g2d, DrawUtil.getExtendSpatialBoundsSpath(projLine.getPath()));
				}
			}
			if (handlers != null) {
				// Projects again for the hotspot; the hotspot is added only when the projected
				// line lies within clipBounds, so the handler gets click targets only for visible
				// lines.
				SpatialObject projLine = ObjectProjection.projectSpatialObject(spatialObj, null, viewProj);
				if (DrawUtil.insideSpatialObject(clipBounds, projLine)) {
					handlers.add(DrawUtil.getDisplayHotspotWithBounds(displayHandler, type,
							DrawUtil.getExtendSpatialBoundsSpath(projLine.getPath())));
				}
			}
			// mousePoint is set by the caller only when the cursor is over a measured object, so
			// the tooltip appears only then.
			if (mousePoint != null) {
				DrawGraphicsUtil.drawTooltipWithPoint(g2d, mousePoint, graphAttributes);
			}
			if (graphAttributes.hasHyperlinkLabel()) {
				// The hyperlink label is anchored on the extended bounds of the projected path and
				// drawn only inside the clip bounds.
				SpatialObject projLine = ObjectProjection.projectSpatialObject(spatialObj, null, viewProj);
				if (DrawUtil.insideSpatialObject(clipBounds, projLine)) {
					DrawGraphicsUtil.drawLabelPoint(g2d, DrawUtil.getExtendSpatialBoundsSpath(projLine.getPath()),
							graphAttributes.getHyperlinkLabel(), graphAttributes);
				}
			}
		}
	}

	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent component, PointMeasurement[] points,
			ViewerMeasurement[] viewerMeasures, ViewProjection viewProj, String cameraCRS, OPoint3D cameraPosition,
			Point cursorPoint, Rectangle clipBounds, GraphicAttributes graphAttributes, boolean cursorOnToObject,
			boolean drawZInfo, boolean isMeasureIn2Viewers) {
		// Two phases: with a result, the stored object is drawn; without one, this call collects
		// the picked points and may finish the line.
		if (hasResults()) {
			// Measure is finished.
			SpatialObject mObj = measureObject.transformTo(cameraCRS).getObject();
			
			// Draw line.
			DrawGraphicsUtil.drawSpatialLine(mObj, viewProj, g2d, graphAttributes.getLineColor(),
					graphAttributes.getLineComposite(), graphAttributes.getLineStroke());
			
			// First arrowhead.
			if (graphAttributes.getShowFirstArrowhead()) {
				// First segment.
				SpatialLine line = DrawUtil.getNewPart(mObj, true);
				// The stored object is transformed to the camera CRS first, so the segments used
				// for the arrowheads are in the same CRS as the drawn line.
				if (line != null) {
					DrawGraphicsUtil.drawArrowheads(g2d, viewProj, DrawUtil.getPosition(line, true),
							DrawUtil.getPosition(line, false), true, false, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			// Last arrowhead.
			if (graphAttributes.getShowLastArrowhead()) {
				// Last segment.
				SpatialLine line = DrawUtil.getNewPart(mObj, false);
				if (line != null) {
					DrawGraphicsUtil.drawArrowheads(g2d, viewProj, DrawUtil.getPosition(line, true),
							DrawUtil.getPosition(line, false), false, true, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			// Draw handles.
			DrawGraphicsUtil.drawSpatialPoints(mObj, viewProj, g2d, graphAttributes.getHandler(),
					graphAttributes.getHandlerComposite());
			
			// The label text comes from the stored labels map under "lengthXYZ", so it changes
			// only when setLabels runs again.
			if (graphAttributes.showLabels()) {
				// Draw label for length.
				String length = DrawUtil.getLabel(manager, labels, "lengthXYZ", 1);
				DrawGraphicsUtil.drawLineLabel(manager, mObj, viewProj, g2d, length, graphAttributes.getTextColorLabels(),
						graphAttributes.getFontLabels(), graphAttributes.getFillColorLabels(),
						graphAttributes.getFillCompositeLabels(), graphAttributes.getOutlineColorLabels(),
						graphAttributes.getOutlineCompositeLabels(), graphAttributes.getOutlineStrokeLabels());
			}
			
			// The length value is measured again from measureObject on every paint, unlike the
			// label, which uses the stored text.
			if (graphAttributes.getShowLengthValue()) {
				// Draws the length value.
				double lenXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
				String text = manager.getUnitValue1(lenXYZ, 2, true);
				DrawGraphicsUtil.drawLineValue(mObj, viewProj, g2d, text, graphAttributes.getTextColorText(),
						graphAttributes.getTextFont(), graphAttributes.getLabelComposite());
			}
			
			if (graphAttributes.hasHyperlinkLabel()) {
				// Projection into pixel space is needed here only to place the hyperlink label;
				// when it gives null, the label is skipped.
				SpatialObject projLine = ObjectProjection.projectSpatialObject(mObj, null, viewProj);
				if (projLine != null) {
					DrawGraphicsUtil.drawLabelPoint(g2d, DrawUtil.getExtendSpatialBoundsSpath(projLine.getPath()),
							graphAttributes.getHyperlinkLabel(), graphAttributes);
				}
			}
		}
		else {
			// A line needs at least two picked points; with fewer, only the in-progress preview
			// below can be drawn.
			if (points.length >= 2) {
				// Picked points become world positions in the camera CRS, and the count is checked
				// again on this converted list before finishing.
				ArrayList<OPoint3D> p = DrawUtil.getWorldPositions(points, cameraCRS);
				if (p.size() >= 2) {
					// Finishes when the manager reports that measuring is no longer active, or
					// when it is still active and the two-viewer check for these points passes.
					if (!manager.getMeasureActive()
							|| DrawUtil.measureIn2ViewersOK(manager, viewerMeasures, points)) {
						
						// Stop measurement.
						crs = MeasureManager.INTERN_CRS;
						// The internal CRS is assigned to crs before the object is built, because
						// it is the target CRS of that conversion.
						ArrayList<OPoint3D> crsPoints = p;
						// Converts the world positions from the camera CRS into one line measure
						// object in the internal CRS.
						measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(crsPoints, cameraCRS, crs);
						// Set to resize Bounds to fit on all view components.
						focusAllViewsOnMeasure();
						// Must run after measureObject is assigned, because setLabels measures
						// that object and sends its bounds to the manager.
						setLabels();
						// Refresh the views.
						manager.refresh(true);
						// Returns without drawing anything in this call; the finished line is
						// drawn by the hasResults branch on later calls.
						return;
					}
				}
			}
			// The in-progress lines and handle images are drawn only when measuring in one viewer;
			// otherwise nothing is painted until the line is finished.
			if (manager.isMeasureIn1Viewer()) {
				ArrayList<OPoint3D> p = DrawUtil.getWorldPositions(points, cameraCRS);
				DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(p, viewProj, g2d, cameraPosition,
						graphAttributes.getLineColor(), graphAttributes.getLineComposite(),
						graphAttributes.getLineStroke(), false);
				DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(p, viewProj, g2d, clipBounds,
						graphAttributes.getHandler(), graphAttributes.getHandlerComposite());
			}
		}
	}

	@Override
	public String getCRS() {
		// Null until a line is finished or set by setNewSpatialObject, then the internal CRS.
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		// This control lets the measurement be stopped.
		return true;
	}

	// 2D map support

	@Override
	public boolean isMeasureOnMap2DPossible() {
		return true;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions actions) {
		// On the 2D map this line allows replacing a handle, adding a point and removing a point.
		actions.setCanReplace();
		actions.setCanAddPoint();
		actions.setCanRemove();
	}

	/**
	 * Calculate if the pixel point (mouse point) is above the measured free line.
	 * 
	 * @param mapToPixelTransform
	 *            Current transformation to the 2D map.
	 * @param cameraPosition
	 *            Current camera position in the given view projection.
	 * @param spatialObj
	 *            Measured spatial object in CRS of the view projection. Normally the spatial object is already
	 *            transformed.
	 * @param mousePoint
	 *            Current Pixel point of the current transformation.
	 * @return True If the mouse is above the free line.
	 */
	public static boolean cursorSpatialObjectOnMap2D(AffineTransform mapToPixelTransform, OPoint3D cameraPosition,
			SpatialObject spatialObj, Point mousePoint) {
		// Same test as cursorSpatialObject, but the path is moved into pixels by the affine map
		// transform instead of a view projection.
		if (spatialObj instanceof SpatialLine) {
			if (!DrawUtil.canHovering(cameraPosition, spatialObj)) {
				return false;
			}
			SpatialLine line = (SpatialLine) spatialObj;
			SPath linePath = line.getPath();
			// If the transformed path is null, the method falls through to false.
			linePath = DrawUtil.transformSPath(linePath, mapToPixelTransform);
			if (linePath != null) {
				SpatialBounds bounds = DrawUtil.getExtendSpatialBoundsSpath(linePath);
				// Checks if the point is inside the bounds.
				return bounds.containsXY(mousePoint.getX(), mousePoint.getY());
			}
		}
		return false;
	}

	/**
	 * Draws the measure object. If the spatialObj is not a free line object, nothings happens here.
	 * 
	 * @param manager
	 *            Measure manager.
	 * @param g2d
	 *            Graphics object to draw.
	 * @param mapToPixelTransform
	 *            Current transformation to the 2D map.
	 * @param spatialObj
	 *            Measured spatial object in the map CRS.
	 * @param mousePoint
	 *            Current pixel point of the current transformation. This is only filled if the cursor is above a
	 *            measured objects.
	 */
	public static void drawSpatialObjectOnMap2D(MeasureManager manager, Graphics2D g2d,
			AffineTransform mapToPixelTransform, String mapCRS, SpatialObject spatialObj, SpatialBounds clipBounds,
			GraphicAttributes graphAttributes, boolean cursorOnToObject, String type,
			DisplayHotspotList handlers, Point mousePoint) {
		// 2D counterpart of drawSpatialObject for a line given in mapCRS; other spatial types draw
		// nothing.
		if (spatialObj instanceof SpatialLine) {
			SpatialLine line = (SpatialLine) spatialObj;
			
			// Draw line.
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line, mapToPixelTransform, g2d, graphAttributes.getLineColor(),
					graphAttributes.getLineComposite(), graphAttributes.getLineStroke());
			
			// First arrowhead.
			if (graphAttributes.getShowFirstArrowhead()) {
				// First segment.
				SpatialLine firstPart = DrawUtil.getNewPart(line, true);
				if (firstPart != null) {
					DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d, mapToPixelTransform, DrawUtil.getPosition(firstPart, true),
							DrawUtil.getPosition(firstPart, false), true, false, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			// Last arrowhead.
			if (graphAttributes.getShowLastArrowhead()) {
				// Last segment.
				SpatialLine lastPart = DrawUtil.getNewPart(line, false);
				if (lastPart != null) {
					DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d, mapToPixelTransform, DrawUtil.getPosition(lastPart, true),
							DrawUtil.getPosition(lastPart, false), false, true, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			if (graphAttributes.getShowLengthValue()) {
				// Draws the length value.
				SpatialLine internLine = line.transformCRS(mapCRS, MeasureManager.INTERN_CRS);
				double lenXYZ = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS, internLine);
				String text = manager.getUnitValue1(lenXYZ, 2, true);
				DrawGraphicsUtil.drawLineValueOnMap2D(line, mapToPixelTransform, g2d, text,
						graphAttributes.getTextColorText(), graphAttributes.getTextFont(),
						graphAttributes.getLabelComposite());
			}
			
			// Draw hovering bounds.
			if (cursorOnToObject) {
				// Hover bounds come from the same transformed path and extended box that
				// cursorSpatialObjectOnMap2D tests.
				SPath path = DrawUtil.transformSPath(line.getPath(), mapToPixelTransform);
				if (path != null) {
					DrawGraphicsUtil.drawHoverBounds(g2d, DrawUtil.getExtendSpatialBoundsSpath(path));
				}
			}
			if (handlers != null) {
				// The clip test runs on the line in map coordinates, before the pixel transform,
				// using insideSpatialObject2.
				if (DrawUtil.insideSpatialObject2(clipBounds, spatialObj)) {
					SPath path = DrawUtil.transformSPath(line.getPath(), mapToPixelTransform);
					if (path != null) {
						// No display handler is passed on the map; the hotspot carries only the
						// type and the pixel bounds.
						handlers.add(DrawUtil.getDisplayHotspotWithBounds(null, type,
								DrawUtil.getExtendSpatialBoundsSpath(path)));
					}
				}
			}
			if (mousePoint != null) {
				DrawGraphicsUtil.drawTooltipWithPoint(g2d, mousePoint, graphAttributes);
			}
			// The hyperlink label is drawn only when the line passes the same map-space clip test
			// and its pixel path is not null.
			if (graphAttributes.hasHyperlinkLabel()) {
				if (DrawUtil.insideSpatialObject2(clipBounds, spatialObj)) {
					SPath path = DrawUtil.transformSPath(line.getPath(), mapToPixelTransform);
					if (path != null) {
						DrawGraphicsUtil.drawLabelPoint(g2d, DrawUtil.getExtendSpatialBoundsSpath(path),
								graphAttributes.getHyperlinkLabel(), graphAttributes);
					}
				}
			}
		}
	}

	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] points, ViewDefinition viewDef,
			AffineTransform mapToPixelTransform, OPoint3D pixelOnMap, GraphicAttributes graphAttributes) {
		// Same two phases as drawMeasurement, but in the map view's CRS and with the map-to-pixel
		// transform.
		if (hasResults()) {
			// Measure is finished.
			SpatialObject mObj = measureObject.transformTo(viewDef.getCRS()).getObject();
			
			// Draw line.
			DrawGraphicsUtil.drawSpatialLineOnMap2D(mObj, mapToPixelTransform, g2d, graphAttributes.getLineColor(),
					graphAttributes.getLineComposite(), graphAttributes.getLineStroke());
			
			// First arrowhead.
			if (graphAttributes.getShowFirstArrowhead()) {
				// First segment.
				SpatialLine line = DrawUtil.getNewPart(mObj, true);
				// The arrowhead segments come from the object already transformed to the map CRS.
				if (line != null) {
					DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d, mapToPixelTransform, DrawUtil.getPosition(line, true),
							DrawUtil.getPosition(line, false), true, false, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			// Last arrowhead.
			if (graphAttributes.getShowLastArrowhead()) {
				// Last segment.
				SpatialLine line = DrawUtil.getNewPart(mObj, false);
				if (line != null) {
					DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d, mapToPixelTransform, DrawUtil.getPosition(line, true),
							DrawUtil.getPosition(line, false), false, true, graphAttributes.getLineColor(),
							graphAttributes.getLineComposite());
				}
			}
			
			// Draw handles.
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(mObj, mapToPixelTransform, g2d, graphAttributes.getHandler(),
					graphAttributes.getHandlerComposite());
			
			// Unlike the 3D pass, no length label box is drawn here; only the length value text
			// and the hyperlink label.
			if (graphAttributes.getShowLengthValue()) {
				// Draws the length value.
				double lenXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
				String text = manager.getUnitValue1(lenXYZ, 2, true);
				DrawGraphicsUtil.drawLineValueOnMap2D(mObj, mapToPixelTransform, g2d, text,
						graphAttributes.getTextColorText(), graphAttributes.getTextFont(),
						graphAttributes.getLabelComposite());
			}
			
			if (graphAttributes.hasHyperlinkLabel()) {
				// The hyperlink label is anchored on the extended bounds of the pixel path; a null
				// path skips it.
				SPath path = DrawUtil.transformSPath(mObj.getPath(), mapToPixelTransform);
				if (path != null) {
					DrawGraphicsUtil.drawLabelPoint(g2d, DrawUtil.getExtendSpatialBoundsSpath(path),
							graphAttributes.getHyperlinkLabel(), graphAttributes);
				}
			}
		}
		else {
			// Picked points become world positions in the map's CRS, which is also the source CRS
			// when the line is finished.
			ArrayList<OPoint3D> p = DrawUtil.getWorldPositions(points, viewDef.getCRS());
			// Finishing on the map needs only two or more positions and an inactive measurement;
			// there is no two-viewer check here.
			if (p.size() >= 2 && !manager.getMeasureActive()) {
				// Stop measurement.
				crs = MeasureManager.INTERN_CRS;
				ArrayList<OPoint3D> crsPoints = p;
				measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(crsPoints,
						viewDef.getCRS(), crs);
				// Set to resize Bounds to fit on all view components.
				focusAllViewsOnMeasure();
				// Labels are set after the object is built, so they describe the new line.
				setLabels();
				// Refresh the views.
				manager.refresh(true);
				// Returns so the finished line is not drawn again as an in-progress preview during
				// this call.
				return;
			}
			// Draw normal spatial object with handles.
			DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(p, mapToPixelTransform, g2d, graphAttributes.getLineColor(),
					graphAttributes.getLineComposite(), graphAttributes.getLineStroke(),
					graphAttributes.getHandler(), graphAttributes.getHandlerComposite(), pixelOnMap, false);
		}
	}

	/**
	 * Get all measured objects controlled by this instance.
	 * 
	 * @return Measured object or null.
	 */
	@Override
	public MeasureObject[] getMeasureObjects() {
		// Returns null, not an empty array, when nothing has been measured.
		if (measureObject == null) {
			return null;
		}
		return new MeasureObject[] { measureObject };
	}

	@Override
	public MeasureObject getSpatialObject(String targetCRS) {
		// Without a result, null is returned; otherwise a line measure object in targetCRS is
		// built from the stored one.
		if (hasResults()) {
			MeasureObject newMObj = MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject,
					targetCRS);
			return newMObj;
		}
		return null;
	}

	@Override
	public MeasureObject getSpatialObject2(int viewIndex, String targetCRS) {
		// This control gives no second spatial object, for any view index or CRS.
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int viewIndex, String targetCRS) {
		// List form of getSpatialObject; the view index does not change the result, and the method
		// returns null when there is no result.
		if (hasResults()) {
			ArrayList<MeasureObject> newMeasureObjs = MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(
					measureObject, targetCRS);
			return newMeasureObjs;
		}
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		// Not used for free line.
		return null;
	}

	// Edit

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasures) {
		// Always returns false for a free line.
		return false;
	}

	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewComp, ViewerMeasurement[] viewerMeasures,
			MouseEvent e) {
		// All handle editing is passed to the EditUtil built in the constructor.
		return editUtil.canReplaceMeasureHandle(viewComp, viewerMeasures, e);
	}

	@Override
	public void replaceMeasureHandle(ViewerComponent viewComp, ViewerMeasurement[] viewerMeasures, MouseEvent e) {
		editUtil.replaceMeasureHandle(viewComp, viewerMeasures, e);
	}

	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewComp, MouseEvent e) {
		return editUtil.canRemoveMeasureHandle(viewComp, e, 2);
	}

	@Override
	public void removeMeasureHandle(ViewerComponent viewComp, MouseEvent e) {
		editUtil.removeMeasureHandle(viewComp, e);
	}

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> mPoints) {
		// At least two points are needed for a line.
		if (mPoints.size() >= 2) {
			// With one picked point a double click cannot finish; with two or more it can.
			return true;
		}
		return false;
	}

	@Override
	public boolean aboveLineSegment(ViewerComponent viewComp, ViewerMeasurement[] viewerMeasures, MouseEvent e) {
		return editUtil.aboveLineSegment(viewComp, viewerMeasures, e);
	}

	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasures, MouseEvent e) {
		return editUtil.addPointWhenAboveLineSegment(mapViewer, viewerMeasures, e);
	}

	// General edit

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
	public void setNewSpatialObject(String sourceCRS, SpatialObject spatialObj) {
		// Other spatial types are ignored and the current result stays as it is.
		if (spatialObj instanceof SpatialLine) {
			crs = MeasureManager.INTERN_CRS;
			// Replaces the stored object with the given line, converted from sourceCRS into the
			// internal CRS.
			measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) spatialObj, sourceCRS,
					crs);
			// The label text is updated for the new line. Views are not focused or refreshed here,
			// unlike when a line is finished while drawing.
			setLabels();
		}
	}

	@Override
	public void changedMeasureOptions() {
	}

	// Point cloud measurement.

	@Override
	public SpatialBox getDisplayBox(String targetCRS) {
		// Point-cloud display boxes do not apply to a free line, so there is no box.
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox box) {
	}

	@Override
	public void createPointCloudSelection() {
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String targetCRS) {
		// No display handles are given for point-cloud measurement.
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		// No pixel points are kept by this control.
		return null;
	}

	// Filter formula

	@Override
	public Double getAttributeFormula(int id, String targetCRS, MapViewer mapViewer) {
		// Without a finished line, every attribute is null.
		if (!hasResults()) {
			return null;
		}
		// Only the length, linear reference and center Z attributes give a value for a free line.
		if (id == MeasureAttributeFunction.POINT1_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT1_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT1_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT2_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT2_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT2_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			return null;
		}
		if (id == MeasureAttributeFunction.DISTANCE_XYZ) {
			return null;
		}
		if (id == MeasureAttributeFunction.DISTANCE_XY) {
			return null;
		}
		if (id == MeasureAttributeFunction.DISTANCE_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.DISTANCE_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.DISTANCE_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.LENGTH_XYZ) {
			// The length is measured again from the stored object in the internal CRS, so the
			// filter gets the full double, not the formatted label text.
			return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
		}
		if (id == MeasureAttributeFunction.LENGTH_XY) {
			return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
		}
		if (id == MeasureAttributeFunction.LENGTH_Z) {
			return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
		}
		if (id == MeasureAttributeFunction.AREA_XYZ) {
			return null;
		}
		if (id == MeasureAttributeFunction.AREA_XY) {
			return null;
		}
		if (id == MeasureAttributeFunction.SLOPE) {
			return null;
		}
		if (id == MeasureAttributeFunction.SLANT) {
			return null;
		}
		if (id == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			return null;
		}
		if (id == MeasureAttributeFunction.CLEARANCE) {
			return null;
		}
		if (id == MeasureAttributeFunction.SPAN) {
			return null;
		}
		if (id == MeasureAttributeFunction.LREF_LENGTH) {
			// Linear reference and center Z values come from the manager, not from this line's
			// geometry.
			return manager.getLinearReferenceAttributeFormulaLength();
		}
		if (id == MeasureAttributeFunction.WIDTH_RAIL) {
			return null;
		}
		if (id == MeasureAttributeFunction.LENGTH_XYZ_2) {
			return null;
		}
		if (id == MeasureAttributeFunction.LENGTH_XY_2) {
			return null;
		}
		if (id == MeasureAttributeFunction.LENGTH_Z_2) {
			return null;
		}
		if (id == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		}
		if (id == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}
		if (id == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return manager.getLinearReferenceAttributeFormulaDistanceXY();
		}
		if (id == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return manager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		if (id == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return manager.getLinearReferenceAttributeFormulaTimestamp();
		}
		if (id == MeasureAttributeFunction.CENTER_Z_RANGE) {
			// The center Z range, minimum and maximum are also taken from the manager.
			return manager.getCenterZRangeAttributeFormula();
		}
		if (id == MeasureAttributeFunction.CENTER_Z_MIN) {
			return manager.getCenterZMinAttributeFormula();
		}
		if (id == MeasureAttributeFunction.CENTER_Z_MAX) {
			return manager.getCenterZMaxAttributeFormula();
		}
		if (id == MeasureAttributeFunction.POINT3_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT4_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT5_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT6_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT7_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT8_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT9_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT10_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT11_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT12_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT13_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT14_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT15_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT16_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT17_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT18_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT19_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT20_X) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT3_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT4_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT5_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT6_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT7_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT8_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT9_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT10_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT11_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT12_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT13_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT14_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT15_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT16_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT17_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT18_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT19_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT20_Y) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT3_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT4_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT5_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT6_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT7_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT8_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT9_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT10_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT11_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT12_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT13_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT14_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT15_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT16_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT17_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT18_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT19_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.POINT20_Z) {
			return null;
		}
		if (id == MeasureAttributeFunction.ANGLE) {
			return null;
		}
		// Any id not listed above also gives null.
		return null;
	}

	@Override
	public Integer getAttributeFormulaInt(int id) {
		// No integer attribute, including attachments, has a value for a free line, with or
		// without a result.
		if (!hasResults()) {
			return null;
		}
		if (id == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		}
		return null;
	}

	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		// Returns null rather than an empty list.
		return null;
	}
	
}
