/*
 * Turns points clicked in a viewer or on a 2D map into a measured polygon, and draws either a
 * preview of it or the finished result. Once at least three world positions are available, the
 * instance draw methods (drawMeasurement, drawOnMap2D) build the polygon in
 * MeasureManager.INTERN_CRS. They then focus all views, fill the label map and ask the manager to
 * refresh. After that, later draws take the result branch and draw the stored object transformed
 * into the display CRS. The crs field doubles as the "has results" flag, and clearResults resets
 * it together with measureObject, labels and saved. Static methods draw and hit-test stored area
 * objects passed in by the caller, and handle editing is delegated to an EditUtil built around
 * this control.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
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

public class MeasureAreaFree extends MeasureControl {
	/**
	 * Formatted result strings under the keys "areaXYZ", "areaXY", "lengthXYZ", "lengthXY" and
	 * "lengthZ". setLabels fills them; getInfoProperties reads them, and the draw methods read
	 * them through DrawUtil.getLabel.
	 */
	private HashMap<String, String> labels;
	/**
	 * The polygon built from the measured points, stored in MeasureManager.INTERN_CRS and
	 * transformed on each draw. It stays null until a result exists and again after clearResults.
	 */
	private MeasureObject measureObject;
	private MeasureManager measureManager;
	/**
	 * Receives every handle replace, remove and insert request from the methods near the end of
	 * the class.
	 */
	private EditUtil editUtil;
	/**
	 * Set by setSaved and cleared by clearSaved and clearResults; isSaved is its only reader here.
	 */
	private boolean saved;
	/**
	 * A non-null value means a result exists (see hasResults). Every assignment in this class
	 * except the reset in clearResults sets it to MeasureManager.INTERN_CRS, and DisplayCRSUtil
	 * converts from it when attribute formulas read vertex coordinates.
	 */
	private String crs;

	/**
	 * The manager passed in supplies unit formatting, info rows, view focusing and refresh for
	 * every later step, so it must not be null.
	 */
	public MeasureAreaFree(MeasureManager measureManager) {
		super();
		this.measureManager = measureManager;
		editUtil = new EditUtil(measureManager, this, true);

		labels = new HashMap<String, String>();
	}

	public int getType() {
		return MeasureControlType.AREA;
	}

	public int getMeasureType() {
		return 6;
	}

	public int getMode() {
		return 11;
	}

	public String getDescription() {
		return getTitle();
	}

	/**
	 * Static so callers can show the title without an instance. It is looked up in the language
	 * settings with "Free area" as the fallback, and getDescription returns the same text.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.free",
				"Free area");
	}

	public boolean acceptsMeasureClick() {
		return true;
	}

	/**
	 * viewerId is not used. Resetting crs makes hasResults false, so the next draw call goes back
	 * to collecting points and may build a new polygon.
	 */
	@Override
	public void clearResults(int viewerId) {
		crs = null;
		measureObject = null;
		labels.clear();
		saved = false;
	}

	/**
	 * Builds the info-panel rows in a fixed order: Area XYZ, Area XY, Length XY, Length XYZ,
	 * Length Z, the rows the manager adds for linear reference and center Z range, one error row,
	 * then placeholders. With results, each row carries the label value and a unit suffix, using
	 * getSuffixUnit2 for areas and getSuffixUnit for lengths. Without results, only captions are
	 * shown. Both branches produce the same row layout so the panel keeps its shape.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double distance,
			boolean cleared) {
		if (hasResults()) {
			// hasResults and the label map stay in step because each path that sets crs calls
			// setLabels right after it. If a key were still missing, get would return null for
			// that row.
			String areaXYZ = labels.get("areaXYZ");
			String areaXY = labels.get("areaXY");
			String lengthXYZ = labels.get("lengthXYZ");
			String lengthXY = labels.get("lengthXY");
			String lengthZ = labels.get("lengthZ");

			ArrayList<InfoProperty> info = new ArrayList<InfoProperty>();
			info.add(new InfoProperty("areaXYZ", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.area.xyz",
					"Area XYZ"), areaXYZ,
					UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
			info.add(new InfoProperty("areaXY", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.area.xy",
					"Area XY"), areaXY,
					UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
			info.add(new InfoProperty("lengthXY", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenxy",
					"Length XY"), lengthXY,
					UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
			info.add(new InfoProperty("lengthXYZ", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenxyz",
					"Length XYZ"), lengthXYZ,
					UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
			info.add(new InfoProperty("lengthZ", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.lenz",
					"Length Z"), lengthZ,
					UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

			// Linear reference and center Z range properties.
			measureManager.addLinearReferenceInfoProperty(info, false);
			measureManager.addCenterZRangeInfoProperty(info, false);

			// When cleared is true, a default placeholder takes the error row's slot, so the row
			// count is the same either way. Otherwise distance is shown with three decimals and no
			// unit suffix.
			if (!cleared)
				info.add(new InfoProperty("errorXYZ", Settings.getLanguage(
						"ext_panorama.measure.control.panel.label.error",
						"Error"),
						Numbers.doubleToString(distance, 3), ""));
			else
				info.add(InfoProperty.getDefaultInfoProperty());

			// Pads up to MAX_LABELS_RESULT. For example, with 8 rows built and a limit of 10, two
			// placeholders are appended. If the list is already at or above the limit, nothing is
			// added and nothing is removed.
			for (int i = info.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
				info.add(InfoProperty.getDefaultInfoProperty());

			return info;
		} else {
			// Same layout as the branch above, but each row is a caption with no value, so the
			// panel shows empty fields before the first polygon exists.
			ArrayList<InfoProperty> info = new ArrayList<InfoProperty>();

			info.add(InfoProperty
					.createEmpty(Settings
							.getLanguage(
									"ext_panorama.measure.control.panel.label.area.xyz",
									"Area XYZ")));
			info.add(InfoProperty
					.createEmpty(Settings
							.getLanguage(
									"ext_panorama.measure.control.panel.label.area.xy",
									"Area XY")));
			info.add(InfoProperty
					.createEmpty(Settings
							.getLanguage(
									"ext_panorama.measure.control.panel.label.length.xy",
									"Length XY")));
			info.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.length.xyz",
					"Length XYZ")));
			info.add(InfoProperty.createEmpty(Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.length.z",
					"Length Z")));

			// Linear reference and center Z range properties.
			measureManager.addLinearReferenceInfoProperty(info, true);
			measureManager.addCenterZRangeInfoProperty(info, true);

			// Mirrors the results branch: an empty error row when not cleared, a default
			// placeholder when cleared.
			if (!cleared)
				info.add(InfoProperty.createEmpty(Settings.getLanguage(
						"ext_panorama.measure.control.panel.label.error",
						"Error")));
			else
				info.add(InfoProperty.getDefaultInfoProperty());

			for (int i = info.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
				info.add(InfoProperty.getDefaultInfoProperty());

			return info;
		}
	}

	/**
	 * Requires measureObject to be non-null. Lengths come back as an array read at index 0 (XYZ),
	 * 1 (XY) and 2 (Z); areas are read at index 0 (XYZ) and 1 (XY). All are computed in INTERN_CRS
	 * and then formatted by the manager, with getUnitValue1 for lengths and getUnitValue2 for
	 * areas, so the labels follow the manager's display unit.
	 */
	public void setLabels() {
		// Clearing first means a failure partway through leaves keys missing rather than mixing
		// values from a previous polygon with new ones.
		labels.clear();
		String length = null;

		double[] distances = MeasureObjectUtil.calculateLengths(measureObject,
				MeasureManager.INTERN_CRS);

		length = measureManager.getUnitValue1(distances[0], 3, false);
		labels.put("lengthXYZ", length);

		length = measureManager.getUnitValue1(distances[1], 3, false);
		labels.put("lengthXY", length);

		length = measureManager.getUnitValue1(distances[2], 3, false);
		labels.put("lengthZ", length);

		String area = null;

		double[] bufferAreas = MeasureObjectUtil.calculateAreas(measureObject,
				MeasureManager.INTERN_CRS);
		area = measureManager.getUnitValue2(bufferAreas[0], 5, false);
		labels.put("areaXYZ", area);

		area = measureManager.getUnitValue2(bufferAreas[1], 5, false);
		labels.put("areaXY", area);

		// Each relabel, including the one from setNewSpatialObject, also hands the manager a
		// bounds coordinate taken from the current object, so the manager never keeps bounds of a
		// replaced polygon.
		CRSCoordinate bounds = measureObject.getCRSCoordinateFromBounds();
		measureManager.setBoundsCoordinate(bounds);
	}

	/**
	 * Computes a focus coordinate from the measure object with the manager's help and centres all
	 * views on it. It is called only when a draw method has just built a new polygon, never from
	 * setNewSpatialObject.
	 */
	private void focusViews() {
		CRSCoordinate bounds = measureObject
				.getCRSCoordinateForFocusViews(measureManager);
		measureManager.focusAllViews(bounds);
	}

	/**
	 * Tests crs, not measureObject; the two are set together in every path shown, so either marks
	 * a finished polygon.
	 */
	public boolean hasResults() {
		return crs != null;
	}

	/**
	 * Hit test for a stored area in a projected view. It returns false for anything that is not a
	 * SpatialArea, for objects DrawUtil.canHovering rejects, and when projection yields null.
	 * Otherwise the screen point is tested in XY against the extended bounds of the projected path
	 * rather than against the polygon outline itself.
	 */
	public static boolean cursorSpatialObject(ViewProjection camera,
			OPoint3D origin, SpatialObject so, Point screenPoint) {
		if (so instanceof SpatialArea) {
			if (!DrawUtil.canHovering(origin, so))
				return false;

			SpatialObject displaySO = ObjectProjection
					.projectSpatialObject(so, null, camera);

			if (displaySO != null) {
				SPath path = displaySO.getPath();
				SpatialBounds bounds = DrawUtil
						.getExtendSpatialBoundsSpath(path);
				return bounds.containsXY(screenPoint.getX(), screenPoint.getY());
			}
		}

		return false;
	}

	/**
	 * Draws a stored area in a projected view, in this order: fill and outline, the optional area
	 * value, optional angles, hover bounds, a hotspot entry, the tooltip, and the hyperlink label.
	 * Objects that are not a SpatialArea are skipped entirely. The steps that need screen geometry
	 * each project the object again with ObjectProjection.
	 */
	public static void drawSpatialObject(MeasureManager measureManager,
			Graphics2D g, ViewProjection camera, SpatialObject so,
			Rectangle clippingExtent, GraphicAttributes sharedAttributes,
			boolean isMouseOver, DisplayHotspotHandler hotspotHandler,
			String id, DisplayHotspotList listSODrawn, Point toolTipPoint) {
		if (so instanceof SpatialArea) {
			SpatialArea area = (SpatialArea) so;

			// Fill area and draw outline.
			DrawGraphicsUtil.drawSpatialArea(area, camera, g,
					sharedAttributes.getFillAreaColor(),
					sharedAttributes.getFillComposite(),
					sharedAttributes.getOutlineAreaColor(),
					sharedAttributes.getLineComposite(),
					sharedAttributes.getOutlineAreaStroke());

			if (sharedAttributes.getShowAreaValue()) {
				// The area is moved from the camera CRS into INTERN_CRS before measuring, so the
				// value shown does not depend on which CRS the view uses. Only index 0 of the
				// result, the XYZ area, is displayed.
				SpatialArea areaInternCRS = area
						.transformCRS(camera.getCRS(),
								MeasureManager.INTERN_CRS);
				double[] areas = DrawUtil.calculateAreas(
						MeasureManager.INTERN_CRS, areaInternCRS,
						MeasureManager.INTERN_CRS);

				String areaXYZ = measureManager.getUnitValue2(areas[0], 2, true);

				DrawGraphicsUtil.drawAreaValue(area, camera, g, areaXYZ,
						sharedAttributes.getTextColorText(),
						sharedAttributes.getTextFont(),
						sharedAttributes.getLabelComposite(),
						1);
			}

			if (sharedAttributes.getShowAngleValuesArea()) {
				DrawGraphicsUtil.drawAnglesValue(area, camera, g,
						sharedAttributes.getTextColorText(),
						sharedAttributes.getTextFont(),
						sharedAttributes.getLabelComposite());
			}

			// A null projection simply skips the hover outline.
			if (isMouseOver) {
				SpatialObject displaySO = ObjectProjection
						.projectSpatialObject(so, null, camera);

				if (displaySO != null)
					DrawGraphicsUtil.drawHoverBounds(g, DrawUtil
							.getExtendSpatialBoundsSpath(displaySO.getPath()));
			}

			// A hotspot is recorded only when the caller passes a list and the projected object
			// lies inside clippingExtent. Its bounds are the same extended bounds used by
			// cursorSpatialObject, so drawn hotspots and hover hits cover the same region.
			if (listSODrawn != null) {
				SpatialObject displaySO = ObjectProjection
						.projectSpatialObject(so, null, camera);

				if (DrawUtil.insideSpatialObject(clippingExtent, displaySO)) {
					listSODrawn.add(DrawUtil
							.getDisplayHotspotWithBounds(hotspotHandler, id,
									DrawUtil.getExtendSpatialBoundsSpath(displaySO
											.getPath())));
				}
			}

			if (toolTipPoint != null)
				DrawGraphicsUtil.drawTooltipWithPoint(g, toolTipPoint,
						sharedAttributes);

			// Like the hotspot, the hyperlink label is drawn only when the projected object lies
			// inside clippingExtent, anchored on the extended bounds of its screen path.
			if (sharedAttributes.hasHyperlinkLabel()) {
				SpatialObject displaySO = ObjectProjection
						.projectSpatialObject(so, null, camera);

				if (DrawUtil.insideSpatialObject(clippingExtent, displaySO)) {
					DrawGraphicsUtil
							.drawLabelPoint(
									g,
									DrawUtil.getExtendSpatialBoundsSpath(displaySO
											.getPath()), sharedAttributes
											.getHyperlinkLabel(),
									sharedAttributes);
				}
			}
		}
	}

	/**
	 * Paints this control's own measurement in a projected view. With a result, it draws the
	 * stored polygon with handles and optional labels. Without one, it first tries to finish the
	 * polygon from the clicked points and returns as soon as it does. If the polygon cannot be
	 * finished yet, it draws a temporary preview for either one-viewer or two-viewer measuring.
	 */
	public void drawMeasurement(Graphics2D g, ViewerComponent viewer,
			PointMeasurement[] measurements,
			ViewerMeasurement[] viewerMeasurements, ViewProjection camera,
			String displayCRS, OPoint3D firstPoint, Point toolTipPoint,
			Rectangle clippingExtent, GraphicAttributes attributes,
			boolean mouseOver, boolean mousePressed, boolean isDoubleClick) {
		// The stored object is transformed into displayCRS on every call; the INTERN_CRS copy is
		// never replaced.
		if (hasResults()) {
			// Draw the area object.
			SpatialObject area = measureObject.transformTo(displayCRS)
					.getObject();

			// Draw area outline and fill.
			DrawGraphicsUtil.drawSpatialArea(area, camera, g,
					attributes.getFillAreaColor(),
					attributes.getFillComposite(),
					attributes.getOutlineAreaColor(),
					attributes.getLineComposite(),
					attributes.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialPoints(area, camera, g,
					attributes.getHandler(), attributes.getHandlerComposite());

			// The centre label reads the formatted "areaXYZ" entry from the label map through
			// DrawUtil.getLabel instead of computing it again.
			if (attributes.showLabels()) {
				// Area label in middle of area.
				DrawGraphicsUtil.drawAreaLabel(measureManager, area, camera, g,
						0.0, DrawUtil.getLabel(measureManager, labels,
								"areaXYZ", 2),
						attributes.getTextColorLabels(),
						attributes.getFontLabels(),
						attributes.getFillColorLabels(),
						attributes.getFillCompositeLabels(),
						attributes.getOutlineColorLabels(),
						attributes.getOutlineCompositeLabels(),
						attributes.getOutlineStrokeLabels());
			}

			// The area is recomputed from measureObject in INTERN_CRS on each draw instead of
			// reusing the label map, and it is formatted with a different flag from setLabels.
			if (attributes.getShowAreaValue()) {
				double[] areas = MeasureObjectUtil.calculateAreas(
						measureObject, MeasureManager.INTERN_CRS);
				String areaXYZ = measureManager.getUnitValue2(areas[0], 2, true);

				DrawGraphicsUtil.drawAreaValue(area, camera, g, areaXYZ,
						attributes.getTextColorText(),
						attributes.getTextFont(),
						attributes.getLabelComposite(),
						1);
			}

			if (attributes.getShowAngleValuesArea()) {
				DrawGraphicsUtil.drawAnglesValue(area, camera, g,
						attributes.getTextColorText(),
						attributes.getTextFont(),
						attributes.getLabelComposite());
			}

			if (attributes.hasHyperlinkLabel()) {
				SpatialObject displaySO = ObjectProjection
						.projectSpatialObject(area, null, camera);

				if (displaySO != null)
					DrawGraphicsUtil.drawLabelPoint(g, DrawUtil
							.getExtendSpatialBoundsSpath(displaySO.getPath()),
							attributes.getHyperlinkLabel(), attributes);
			}
		} else {
			// Counts are checked twice: first the clicks, then the positions converted from them.
			// For example, if three clicks yield only two positions, no polygon is built and the
			// preview below is drawn instead.
			if (measurements.length >= 3) {
				// Create a new object.
				ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(
						measurements, displayCRS);

				if (positions.size() >= 3) {
					// While the manager reports an active measure, the points must also pass the
					// two-viewer consistency check. When no measure is active, the polygon is
					// built right away.
					if (!measureManager.getMeasureActive()
							|| DrawUtil.measureIn2ViewersOK(measureManager,
									viewerMeasurements, measurements)) {
						// Setting crs first flips hasResults, so every later call takes the result
						// branch. The positions are converted from displayCRS into INTERN_CRS for
						// storage.
						crs = MeasureManager.INTERN_CRS;
						measureObject = MeasureObjectUtil
								.getMeasureObjectAreaFromMultiple3DPoints(
										positions, displayCRS, crs);

						// Focus, then labels, then refresh, then return. Nothing is drawn in this
						// call; the new polygon is painted by later calls through the result
						// branch.
						focusViews();
						setLabels();

						measureManager.refresh(true);
						return;
					}
				}
			}

			// Draw temporary object while measurement is performed.
			if (!measureManager.isMeasureIn1Viewer()) {
				// In two-viewer mode the preview is only lines and handle images taken from
				// viewerMeasurements; no filled area is drawn.
				DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(
						viewerMeasurements, camera, g, toolTipPoint,
						attributes.getLineColor(),
						attributes.getLineComposite(),
						attributes.getLineStroke(), null);
				DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(
						viewerMeasurements, camera, g, clippingExtent,
						attributes.getHandler(),
						attributes.getHandlerComposite());

			} else {
				// The preview polygon is built from getWorldPositions2, which also receives
				// firstPoint. The handle images are then placed at the plain positions of the
				// measurements alone.
				ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions2(
						measurements, displayCRS, firstPoint);
				SpatialArea area = DrawUtil.createSpatialArea(positions);
				DrawGraphicsUtil.drawSpatialArea(area, camera, g,
						attributes.getFillAreaColor(),
						attributes.getFillComposite(),
						attributes.getOutlineAreaColor(),
						attributes.getLineComposite(),
						attributes.getOutlineAreaStroke());

				positions = DrawUtil.getWorldPositions(measurements, displayCRS);
				DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(
						positions, camera, g, clippingExtent,
						attributes.getHandler(),
						attributes.getHandlerComposite());
			}
		}
	}

	/**
	 * Returns null when there is no result, which is the same test hasResults uses.
	 */
	public String getCRS() {
		return crs;
	}

	public boolean canStopMeasurement() {
		return true;
	}

	public boolean isMeasureOnMap2DPossible() {
		return true;
	}

	/**
	 * Enables every 2D map action for this control.
	 */
	public void getMeasureMap2Actions(Measure2DActions measureActions) {
		measureActions.setAll();
	}

	/**
	 * 2D-map version of the hit test: the path is mapped to the screen with the AffineTransform
	 * instead of being projected. A null transformed path counts as a miss.
	 */
	public static boolean cursorSpatialObjectOnMap2D(
			AffineTransform transform, OPoint3D origin, SpatialObject so,
			Point screenPoint) {
		if (so instanceof SpatialArea) {
			if (!DrawUtil.canHovering(origin, so))
				return false;

			SPath path = DrawUtil.transformSPath(so.getPath(), transform);

			if (path != null) {
				SpatialBounds bounds = DrawUtil
						.getExtendSpatialBoundsSpath(path);
				return bounds.containsXY(screenPoint.getX(), screenPoint.getY());
			}
		}

		return false;
	}

	/**
	 * 2D-map version of drawSpatialObject with the same drawing order. The area value is measured
	 * after moving the object from the given CRS into INTERN_CRS, and screen geometry comes from
	 * transforming the path with the affine transform.
	 */
	public static void drawSpatialObjectOnMap2D(MeasureManager measureManager,
			Graphics2D g, AffineTransform transform, String CRS,
			SpatialObject so, SpatialBounds bounds,
			GraphicAttributes sharedAttributes, boolean isMouseOver,
			String id, DisplayHotspotList listSODrawn, Point toolTipPoint) {
		if (so instanceof SpatialArea) {
			SpatialArea area = (SpatialArea) so;

			// Fill area and draw outline.
			DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g,
					sharedAttributes.getFillAreaColor(),
					sharedAttributes.getFillComposite(),
					sharedAttributes.getOutlineAreaColor(),
					sharedAttributes.getLineComposite(),
					sharedAttributes.getOutlineAreaStroke());

			if (sharedAttributes.getShowAreaValue()) {
				SpatialArea areaInternCRS = area
						.transformCRS(CRS, MeasureManager.INTERN_CRS);
				double[] areas = DrawUtil.calculateAreas(
						MeasureManager.INTERN_CRS, areaInternCRS,
						MeasureManager.INTERN_CRS);

				String areaXYZ = measureManager.getUnitValue2(areas[0], 2, true);

				DrawGraphicsUtil.drawAreaValueOnMap2D(area, transform, g,
						areaXYZ, sharedAttributes.getTextColorText(),
						sharedAttributes.getTextFont(),
						sharedAttributes.getLabelComposite(),
						1);
			}

			if (sharedAttributes.getShowAngleValuesArea()) {
				DrawGraphicsUtil.drawAnglesValueOnMap2D(area, transform, g,
						sharedAttributes.getTextColorText(),
						sharedAttributes.getTextFont(),
						sharedAttributes.getLabelComposite());
			}

			if (isMouseOver) {
				SPath path = DrawUtil.transformSPath(so.getPath(), transform);

				if (path != null)
					DrawGraphicsUtil.drawHoverBounds(g, DrawUtil
							.getExtendSpatialBoundsSpath(path));
			}

			if (listSODrawn != null) {
				// Unlike the projected version, the clipping test runs on the untransformed object
				// against the world-space bounds. The hotspot is also created with a null handler.
				if (DrawUtil.insideSpatialObject2(bounds, so)) {
					SPath path = DrawUtil.transformSPath(area.getPath(),
							transform);

					if (path != null) {
						listSODrawn.add(DrawUtil
								.getDisplayHotspotWithBounds(null, id,
										DrawUtil.getExtendSpatialBoundsSpath(path)));
					}
				}
			}

			if (toolTipPoint != null)
				DrawGraphicsUtil.drawTooltipWithPoint(g, toolTipPoint,
						sharedAttributes);

			// The hyperlink label uses the same world-space bounds test and is skipped when the
			// transformed path is null.
			if (sharedAttributes.hasHyperlinkLabel()) {
				if (DrawUtil.insideSpatialObject2(bounds, so)) {
					SPath path = DrawUtil.transformSPath(area.getPath(),
							transform);

					if (path != null) {
						DrawGraphicsUtil
								.drawLabelPoint(
										g,
										DrawUtil.getExtendSpatialBoundsSpath(path),
										sharedAttributes.getHyperlinkLabel(),
										sharedAttributes);
					}
				}
			}
		}
	}

	/**
	 * 2D-map version of drawMeasurement. The display CRS is taken from the camera, and the stored
	 * polygon, or the preview, is drawn through the affine transform.
	 */
	public void drawOnMap2D(Graphics2D g, PointMeasurement[] measurements,
			ViewDefinition camera, AffineTransform transform, OPoint3D firstPoint,
			GraphicAttributes attributes) {
		if (hasResults()) {
			SpatialObject area = measureObject.transformTo(camera.getCRS())
					.getObject();

			// Fill area and draw outline.
			DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g,
					attributes.getFillAreaColor(),
					attributes.getFillComposite(),
					attributes.getOutlineAreaColor(),
					attributes.getLineComposite(),
					attributes.getOutlineAreaStroke());
			// The handle images are drawn through drawSpatialObjectOnMap2D using the handler image
			// and its composite.
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(area, transform, g,
					attributes.getHandler(), attributes.getHandlerComposite());

			if (attributes.showLabels()) {
				DrawGraphicsUtil.drawAreaLabelOnMap2D(area, transform, g, 0.0,
						DrawUtil.getLabel(measureManager, labels, "areaXYZ", 2),
						attributes.getTextColorLabels(),
						attributes.getFontLabels(),
						attributes.getFillColorLabels(),
						attributes.getFillCompositeLabels(),
						attributes.getOutlineColorLabels(),
						attributes.getOutlineCompositeLabels(),
						attributes.getOutlineStrokeLabels());
			}

			if (attributes.getShowAreaValue()) {
				double[] areas = MeasureObjectUtil.calculateAreas(
						measureObject, MeasureManager.INTERN_CRS);
				String areaXYZ = measureManager.getUnitValue2(areas[0], 2, true);

				DrawGraphicsUtil.drawAreaValueOnMap2D(area, transform, g,
						areaXYZ, attributes.getTextColorText(),
						attributes.getTextFont(),
						attributes.getLabelComposite(),
						1);
			}

			if (attributes.getShowAngleValuesArea()) {
				DrawGraphicsUtil.drawAnglesValueOnMap2D(area, transform, g,
						attributes.getTextColorText(),
						attributes.getTextFont(),
						attributes.getLabelComposite());
			}

			// The hyperlink label is anchored on the extended bounds of the transformed path and
			// is skipped when that path is null.
			if (attributes.hasHyperlinkLabel()) {
				SPath path = DrawUtil.transformSPath(area.getPath(), transform);

				if (path != null)
					DrawGraphicsUtil.drawLabelPoint(g,
							DrawUtil.getExtendSpatialBoundsSpath(path),
							attributes.getHyperlinkLabel(), attributes);
			}
		} else {
			// The same two-stage count check as in drawMeasurement: at least three clicks, then at
			// least three converted positions.
			if (3 <= measurements.length) {
				// Create a new object.
				String displayCRS = camera.getCRS();
				ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(
						measurements, displayCRS);

				if (3 <= positions.size()) {
					// Unlike drawMeasurement, there is no two-viewer check here. While a measure
					// is active the polygon is never built on the map, and the preview below is
					// drawn on every call.
					if (!measureManager.getMeasureActive()) {
						crs = MeasureManager.INTERN_CRS;
						measureObject = MeasureObjectUtil
								.getMeasureObjectAreaFromMultiple3DPoints(
										positions, displayCRS, crs);

						focusViews();
						setLabels();

						measureManager.refresh(true);
						return;
					}
				}
			}

			// Draw temporary object while measurement is performed.
			ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions2(
					measurements, camera.getCRS(), firstPoint);

			SpatialArea area = DrawUtil.createSpatialArea(positions);
			DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g,
					attributes.getFillAreaColor(),
					attributes.getFillComposite(),
					attributes.getOutlineAreaColor(),
					attributes.getLineComposite(),
					attributes.getOutlineAreaStroke());

			positions = DrawUtil.getWorldPositions(measurements,
					camera.getCRS());

			SpatialObject point = DrawUtil.createSpatialArea(positions);
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(point, transform, g,
					attributes.getHandler(), attributes.getHandlerComposite());
		}
	}

	/**
	 * Returns null, meaning this control offers no list of attribute functions.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}

	/**
	 * Tests measureObject rather than crs, and returns null, not an empty array, when there is
	 * nothing to return.
	 */
	public MeasureObject[] getMeasureObjects() {
		if (measureObject == null)
			return null;
		else
			return new MeasureObject[] { measureObject };
	}

	/**
	 * Returns a converted copy of the stored polygon for displayCRS, or null without a result; the
	 * stored INTERN_CRS object is passed in, not replaced.
	 */
	public MeasureObject getSpatialObject(String displayCRS) {
		if (hasResults()) {
			return MeasureObjectUtil
					.getMeasureObjectAreaFromMeasureObjectArea(measureObject,
							displayCRS);
		} else
			return null;
	}

	public MeasureObject getSpatialObject2(int index, String displayCRS) {
		return null;
	}

	/**
	 * index is ignored; the list is derived from the single stored polygon, or null without a
	 * result.
	 */
	public ArrayList<MeasureObject> getSpatialObjects(int index,
			String displayCRS) {
		if (hasResults()) {
			return MeasureObjectUtil
					.getListMeasureObjectAreasFromMeasureObjectArea(
							measureObject, displayCRS);
		} else
			return null;
	}

	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	/**
	 * Returns false whatever viewer measurements are passed.
	 */
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		return false;
	}

	public boolean canReplaceMeasureHandle(ViewerComponent viewer,
			ViewerMeasurement[] viewerMeasurements, MouseEvent toolEvent) {
		return editUtil.canReplaceMeasureHandle(viewer, viewerMeasurements,
				toolEvent);
	}

	public void replaceMeasureHandle(ViewerComponent viewer,
			ViewerMeasurement[] viewerMeasurements, MouseEvent toolEvent) {
		editUtil.replaceMeasureHandle(viewer, viewerMeasurements, toolEvent);
	}

	/**
	 * Passes 3 as the point count, the same minimum used to build the polygon and to allow
	 * stopping after a double click.
	 */
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent toolEvent) {
		return editUtil.canRemoveMeasureHandle(viewer, toolEvent, 3);
	}

	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent toolEvent) {
		editUtil.removeMeasureHandle(viewer, toolEvent);
	}

	/**
	 * Allows stopping once at least three points exist. For example, 2 points gives false and 3
	 * points gives true.
	 */
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasures) {
		int minPoints = 3;

		if (minPoints <= pointMeasures.size())
			return true;
		else
			return false;
	}

	public boolean aboveLineSegment(ViewerComponent viewer,
			ViewerMeasurement[] viewerMeasurements, MouseEvent toolEvent) {
		return editUtil.aboveLineSegment(viewer, viewerMeasurements, toolEvent);
	}

	/**
	 * Both this and aboveLineSegment forward the viewer, measurements and event to EditUtil
	 * without changing them.
	 */
	public boolean addPointWhenAboveLineSegment(MapViewer viewer,
			ViewerMeasurement[] viewerMeasurements, MouseEvent toolEvent) {
		return editUtil.addPointWhenAboveLineSegment(viewer,
				viewerMeasurements, toolEvent);
	}

	public void setSaved() {
		saved = true;
	}

	public void clearSaved() {
		saved = false;
	}

	public boolean isSaved() {
		return saved;
	}

	/**
	 * Replaces the result with a given area: it is converted from displayCRS into INTERN_CRS
	 * through checkSpatialArea, then relabelled. Unlike the draw paths, it neither focuses views
	 * nor asks for a refresh. Anything that is not a SpatialArea leaves the current result
	 * untouched.
	 */
	public void setNewSpatialObject(String displayCRS, SpatialObject so) {
		if (so instanceof SpatialArea) {
			this.crs = MeasureManager.INTERN_CRS;
			this.measureObject = MeasureObjectUtil.checkSpatialArea(so,
					displayCRS, crs);

			setLabels();
		}
	}

	public void changedMeasureOptions() {
	}

	public SpatialBox getDisplayBox(String displayCRS) {
		return null;
	}

	public void setDisplayBox(SpatialBox box) {
	}

	public DisplayHotspotList getDisplayHandles(String displayCRS) {
		return null;
	}

	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}

	public void createPointCloudSelection() {
	}

	/**
	 * Returns null without a result. Otherwise, point 1 and point 2 X, Y, Z and ground height are
	 * read from vertices 0 and 1 and converted from crs into displayCRS. Length and area values
	 * are recomputed from measureObject in INTERN_CRS, using the same array indices as setLabels.
	 */
	public Double getAttributeFormula(int formula, String displayCRS,
			MapViewer viewer) {
		// This early return covers every formula, including the linear-reference and center-Z ones
		// that only ask the manager.
		if (!hasResults())
			return null;

		// Points 3 to 20 supply only Z, taken from vertex index n−1; for example, POINT5_Z reads
		// vertex 4. Distance, slope, circle, rail, second-length, angle and the point 3 to 20 X
		// and Y formulas all return null.
		if (formula == MeasureAttributeFunction.POINT1_X)
			return new Double(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 0), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT1_Y)
			return new Double(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 0), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT1_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 0), displayCRS));

		else if (formula == MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
			return DrawUtil
					.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, 
							MeasureObjectUtil.getPositionIndex(measureObject, 0), 
							displayCRS));

		else if (formula == MeasureAttributeFunction.POINT2_X)
			return new Double(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 1), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT2_Y)
			return new Double(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 1), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT2_Z)
			return new Double(DisplayCRSUtil.getPointZ(
					crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), displayCRS));

		else if (formula == MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
			return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(
					crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), displayCRS));

		else if (formula == MeasureAttributeFunction.DISTANCE_XYZ)
			return null;
		else if (formula == MeasureAttributeFunction.DISTANCE_XY)
			return null;
		else if (formula == MeasureAttributeFunction.DISTANCE_X)
			return null;
		else if (formula == MeasureAttributeFunction.DISTANCE_Y)
			return null;
		else if (formula == MeasureAttributeFunction.DISTANCE_Z)
			return null;

		else if (formula == MeasureAttributeFunction.LENGTH_XYZ)
			return new Double(MeasureObjectUtil.calculateLengths(measureObject,
					MeasureManager.INTERN_CRS)[0]);
		else if (formula == MeasureAttributeFunction.LENGTH_XY)
			return new Double(MeasureObjectUtil.calculateLengths(measureObject,
					MeasureManager.INTERN_CRS)[1]);
		else if (formula == MeasureAttributeFunction.LENGTH_Z)
			return new Double(MeasureObjectUtil.calculateLengths(measureObject,
					MeasureManager.INTERN_CRS)[2]);

		else if (formula == MeasureAttributeFunction.AREA_XYZ)
			return new Double(MeasureObjectUtil.calculateAreas(measureObject,
					MeasureManager.INTERN_CRS)[0]);
		else if (formula == MeasureAttributeFunction.AREA_XY)
			return new Double(MeasureObjectUtil.calculateAreas(measureObject,
					MeasureManager.INTERN_CRS)[1]);

		else if (formula == MeasureAttributeFunction.SLOPE)
			return null;
		else if (formula == MeasureAttributeFunction.SLANT)
			return null;
		else if (formula == MeasureAttributeFunction.DISTANCE_OVER_CURVE)
			return null;
		else if (formula == MeasureAttributeFunction.CLEARANCE)
			return null;
		else if (formula == MeasureAttributeFunction.SPAN)
			return null;

		else if (formula == MeasureAttributeFunction.LREF_LENGTH)
			return measureManager.getLinearReferenceAttributeFormulaLength();
		else if (formula == MeasureAttributeFunction.WIDTH_RAIL)
			return null;
		else if (formula == MeasureAttributeFunction.LENGTH_XYZ_2)
			return null;
		else if (formula == MeasureAttributeFunction.LENGTH_XY_2)
			return null;
		else if (formula == MeasureAttributeFunction.LENGTH_Z_2)
			return null;
		else if (formula == MeasureAttributeFunction.RADIUS_CIRCLE)
			return null;
		else if (formula == MeasureAttributeFunction.CENTER_POINT_X)
			return null;
		else if (formula == MeasureAttributeFunction.CENTER_POINT_Y)
			return null;
		else if (formula == MeasureAttributeFunction.CENTER_POINT_Z)
			return null;

		else if (formula == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
			return measureManager
					.getLinearReferenceAttributeFormulaDistanceXYZ();
		else if (formula == MeasureAttributeFunction.LREF_DISTANCE_XY)
			return measureManager
					.getLinearReferenceAttributeFormulaDistanceXY();
		else if (formula == MeasureAttributeFunction.LREF_DISTANCE_Z)
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();

		else if (formula == MeasureAttributeFunction.LREF_TIMESTAMP)
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();

		else if (formula == MeasureAttributeFunction.CENTER_Z_RANGE)
			return measureManager.getCenterZRangeAttributeFormula();
		else if (formula == MeasureAttributeFunction.CENTER_Z_MIN)
			return measureManager.getCenterZMinAttributeFormula();
		else if (formula == MeasureAttributeFunction.CENTER_Z_MAX)
			return measureManager.getCenterZMaxAttributeFormula();

		else if (formula == MeasureAttributeFunction.POINT3_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT4_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT5_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT6_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT7_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT8_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT9_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT10_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT11_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT12_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT13_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT14_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT15_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT16_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT17_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT18_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT19_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT20_X)
			return null;
		else if (formula == MeasureAttributeFunction.POINT3_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT4_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT5_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT6_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT7_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT8_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT9_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT10_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT11_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT12_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT13_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT14_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT15_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT16_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT17_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT18_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT19_Y)
			return null;
		else if (formula == MeasureAttributeFunction.POINT20_Y)
			return null;

		else if (formula == MeasureAttributeFunction.POINT3_Z)
			return new Double(DisplayCRSUtil.getPointZ(
					crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT4_Z)
			return new Double(DisplayCRSUtil.getPointZ(
					crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT5_Z)
			return new Double(DisplayCRSUtil.getPointZ(
					crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT6_Z)
			return new Double(DisplayCRSUtil.getPointZ(
					crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), displayCRS));

		else if (formula == MeasureAttributeFunction.POINT7_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 6), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT8_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 7), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT9_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 8), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT10_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 9), displayCRS));

		else if (formula == MeasureAttributeFunction.POINT11_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 10), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT12_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 11), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT13_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 12), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT14_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 13), displayCRS));

		else if (formula == MeasureAttributeFunction.POINT15_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 14), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT16_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 15), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT17_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 16), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT18_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 17), displayCRS));

		else if (formula == MeasureAttributeFunction.POINT19_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 18), displayCRS));
		else if (formula == MeasureAttributeFunction.POINT20_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(measureObject, 19), displayCRS));

		else if (formula == MeasureAttributeFunction.ANGLE)
			return null;

		else
			return null;
	}

	/**
	 * Returns null in every case, with or without results, and for ATTACHMENTS as for any other
	 * formula id.
	 */
	public Integer getAttributeFormulaInt(int formula) {
		if (!hasResults())
			return null;

		if (formula == MeasureAttributeFunction.ATTACHMENTS)
			return null;
		else
			return null;
	}
}
