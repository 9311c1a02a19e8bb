/*
 * Builds a vertical circular area from three picked points and stores it as the finished
 * measurement. While fewer than three points exist, drawMeasurement and drawOnMap2D only draw
 * previews: a line to the mouse, or a circle through two points and the mouse. The first
 * drawMeasurement call that can resolve all three points builds the result and writes center,
 * radiusLine, measureObject and crs, all held in MeasureManager.INTERN_CRS. Setting crs switches
 * hasResults on, so later paints, info rows, attribute queries and handle dragging all read that
 * shared state. clearResults sets crs back to null and restarts point collection.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPart;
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
 * Class for drawing a vertical circular area using 3 points.
 */
public class MeasureCircle3PointsVertical  extends MeasureControl {
	/** The measure manager */
	private MeasureManager measureManager;
	
	/** The crs of the results */
	private String crs;
	
	/** The center */
	private OPoint3D center;
	
	/** The radius line */
	private SpatialLine radiusLine;
	
	/** The circle area */
	private MeasureObject measureObject;
	
	/** The labels */
	private HashMap<String, String> labels;
	
	/** True if measure is saved, false otherwise */
	private boolean saved;
	
	/** The handle index */
	private int handleIndex;
	
	/** Constructor using the parameters */
	public MeasureCircle3PointsVertical(MeasureManager measureManager) {
		// The manager supplies unit formatting, info-row helpers, view focusing and refresh, and
		// each of these is used below.
		this.measureManager = measureManager;
		
		// Keys are "areaXYZ", "lengthXYZ" and "radius". setLabels fills them, and
		// getInfoProperties and drawMeasurement read them.
		this.labels = new HashMap<>();
	}

	@Override
	public int getType() {
		// Reports the CIRCLE control type, even though the circle built here stands vertically.
		return MeasureControlType.CIRCLE;
	}

	@Override
	public int getMeasureType() {
		// Returns a constant, and nothing in this class branches on it.
		return 6;
	}

	@Override
	public int getMode() {
		return 45;
	}

	@Override
	public String getDescription() {
		// The description is the same localized title that the static getTitle returns.
		return getTitle();
	}

	/** 
	 * Returns the title 
	 * @return the title
	 */
	public static String getTitle() {
		// Settings.getLanguage takes a language key and an English fallback text, the pattern used
		// for every label in this class.
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.circle.3points.vertical", "Vertical circular area with 3 points");
	}

	@Override
	public boolean acceptsMeasureClick() {
		// Lets measure clicks reach this control, so points accumulate until drawMeasurement sees
		// three of them.
		return true;
	}

	@Override
	public void clearResults(int measureType) {
		// Setting crs to null is what makes hasResults false, so the next paint goes back to
		// collecting points instead of drawing the stored circle.
		crs = null;
		center = null;
		radiusLine = null;
		
		measureObject = null;
		
		labels.clear();

		// A cleared measurement counts as not saved, which matches the reset of the other state.
		saved = false;
	}

	@Override
	public ArrayList<InfoProperty> getInfoProperties(double meanError, boolean isDefault) {
		// Without a result, the table still gets the same rows in the same order, only empty, so
		// its layout does not jump when a result appears.
		if (hasResults() == false) {
			// Create info properties
			ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
	
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y")));
			infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z")));
			// The manager adds its linear-reference row and center-Z-range row; true here and
			// false in the filled branch select the empty form.
			measureManager.addLinearReferenceInfoProperty(infoProperties, true);
			measureManager.addCenterZRangeInfoProperty(infoProperties, true);
			// isDefault chooses between an empty Error row and a default placeholder, mirroring
			// the filled branch below.
			if (isDefault == false)
				infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			else
				infoProperties.add(InfoProperty.getDefaultInfoProperty());

			// Fill the rest of the result table
			int numberOfResults = infoProperties.size();
			// Pads to MeasureManager.MAX_LABELS_RESULT. For example, 9 rows with a maximum of 12
			// adds 3 defaults, and if the list already reaches the maximum the loop does nothing.
			for (int i = numberOfResults; i < MeasureManager.MAX_LABELS_RESULT; i++)
				infoProperties.add(InfoProperty.getDefaultInfoProperty());

			return infoProperties;
		}

		// X and Y of the center come from the horizontal CRS and Z from the vertical CRS, so the
		// stored center is transformed twice.
		String crsHorizontal = DrawUtil.getHorizontalCRS(measureManager);
		String crsVertical = DrawUtil.getVerticalCRS(measureManager);
		
		// center is stored in crs, the internal CRS set when the result was built.
		OPoint3D centerHorizontal = CRSTransform.transformPoint(center, crs, crsHorizontal);
		OPoint3D centerVertical = CRSTransform.transformPoint(center, crs, crsVertical);
		
		// Create info properties
		String areaXYZ = labels.get("areaXYZ");
		// These strings were produced by setLabels and are null if it has not run since labels
		// were last cleared.
		String lenXYZ = labels.get("lengthXYZ");
		String radius = labels.get("radius");
		// The vertical Z goes through the manager's getZValue before it is formatted with 3
		// decimals in the Center Z row.
		double centerZDefaultViewOrientation = measureManager.getZValue(centerVertical.getZ());
		
		ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();

		// Area uses getSuffixUnit2 while length and radius use getSuffixUnit, so the area row gets
		// its own unit suffix.
		infoProperties.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), areaXYZ, UnitManager.getSuffixUnit2(measureManager.getDisplayUnit())));
		infoProperties.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lenXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		infoProperties.add(new InfoProperty("radius", Settings.getLanguage("ext_panorama.measure.control.panel.label.radius", "Radius"), radius, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		// The decimals for center X and Y depend on the horizontal CRS; Z uses a fixed 3.
		infoProperties.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_x", "Center X"), measureManager.formatOrdinate(centerHorizontal.getX(), UnitManager.getDecimalsWithCRS(crsHorizontal)), ""));
		infoProperties.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_y", "Center Y"), measureManager.formatOrdinate(centerHorizontal.getY(), UnitManager.getDecimalsWithCRS(crsHorizontal)), ""));
		infoProperties.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.center_z", "Center Z"), measureManager.formatOrdinate(centerZDefaultViewOrientation, 3), ""));
		measureManager.addLinearReferenceInfoProperty(infoProperties, false);
		measureManager.addCenterZRangeInfoProperty(infoProperties, false);
		// meanError is shown with 3 decimals only when isDefault is false.
		if (isDefault == false)
			infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(meanError, 3), ""));
		else
			infoProperties.add(InfoProperty.getDefaultInfoProperty());

		// Fill the rest of the result table
		int numberOfResults = infoProperties.size();
		// Pads the filled table in the same way as the empty branch.
		for (int i = numberOfResults; i < MeasureManager.MAX_LABELS_RESULT; i++)
			infoProperties.add(InfoProperty.getDefaultInfoProperty());

		return infoProperties;
		
	}

	@Override
	public void setLabels() {
		// Clears first so no value from an earlier circle survives a recompute.
		labels.clear();
		
		// Set labels
		double[] area = MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS);
		// Uses the first entry of the areas computed in the internal CRS, formatted through the
		// manager's unit conversion.
		String stringArea = measureManager.getUnitValue2(area[0], 5, false);
		labels.put("areaXYZ", stringArea);
		
		// The length is likewise the first entry computed from the stored area object in the
		// internal CRS.
		double[] length = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
		String stringLength = measureManager.getUnitValue1(length[0], 3, false);
		labels.put("lengthXYZ", stringLength);
		
		double radius ;
		// The radius is the length of the stored radius line measured in crs, so crs and
		// radiusLine must already be set.
		radius= DrawUtil.getDistance(crs, radiusLine);
		String stringRadius = measureManager.getUnitValue1(radius, 3, false);
		labels.put("radius", stringRadius);

		// Set bounds
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}
	
	@Override
	public boolean hasResults() {
		// crs doubles as the result flag: only drawMeasurement sets it, once three points resolve,
		// and only clearResults sets it back to null.
		if (crs != null)
			return true;
		
		return false;
	}
	
	/**
	 * Paints the stored result, or builds that result from three points, or previews from fewer
	 * points. Building inside a paint call means the first repaint after the third click creates
	 * the measurement.
	 */
	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent viewerComponent, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String viewCRS, OPoint3D oPoint3DMouse, Point pMouse, Rectangle bounds, GraphicAttributes graphicAttributes, boolean showDialog, boolean justDrawing, boolean handleSelected) {
		// Draw the results
		if (hasResults() == true) {
			// Draw area object
			SpatialObject spatialObject = measureObject.transformTo(viewCRS).getObject();
			// The area is kept in the internal CRS and is transformed into the view CRS on every
			// paint.
			DrawGraphicsUtil.drawSpatialArea(spatialObject, viewProjection, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

			// Draw radius line
			if (graphicAttributes.showCircleRadius() == true) {
				// The radius line is drawn only when the graphic attributes ask for it, and it is
				// transformed from crs into the view CRS first.
				SpatialObject spatialObjectRadius = radiusLine.transformCRS(crs, viewCRS);
				DrawGraphicsUtil.drawSpatialLine(spatialObjectRadius, viewProjection, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
			}
			
			// Draw center
			OPoint3D centerInView = CRSTransform.transformPoint(center, crs, viewCRS);
			// The center is drawn with the handle image, which is the spot canReplaceMeasureHandle
			// tests first.
			DrawGraphicsUtil.drawSpatialCoordinate(centerInView.getCoordinate(), viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

			// Draw area label
			if (graphicAttributes.showLabels() == true) {
				// DrawUtil.getLabel reads the "areaXYZ" entry from labels, so an empty map gives a
				// label without a value.
				String labelText = DrawUtil.getLabel(measureManager, labels, "areaXYZ", 2);
				DrawGraphicsUtil.drawAreaLabel(measureManager, spatialObject, viewProjection, g2d, 5.0, labelText, graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
			}
			
			// Returns so that none of the preview drawing below runs over the finished circle.
			return;
		}
	
		// Get the handle positions
		ArrayList<OPoint3D> handlePositions;
		// Requires three points and also three resolved world positions; if any point fails to
		// resolve, the code falls through to the preview paths.
		if (pointMeasurements.length == 3 && (handlePositions = DrawUtil.getWorldPositions(pointMeasurements, viewCRS)).size() == 3) {
			OPoint3D handlePos1 = handlePositions.get(0);
			OPoint3D handlePos2 = handlePositions.get(1);
			OPoint3D handlePos3 = handlePositions.get(2);
			
			// In case 3 handle positions are known: calculate the corresponding area
			OPoint3D center = DrawUtil.getCircleCenterXYZ(handlePos1, handlePos2, handlePos3);

			// Assigning crs here turns hasResults on for every later call.
			crs = MeasureManager.INTERN_CRS;
			// The field keeps the center in the internal CRS, while the local center stays in view
			// coordinates for building the area.
			this.center = CRSTransform.transformPoint(center, viewCRS, crs);
			
			// The circle is built around the center through the third point, so the third point
			// fixes the radius.
			SpatialArea area = DrawUtil.createCircleAreaVertical(center, handlePos3);
			// The view-CRS area is converted to a measure object in the internal CRS, like center
			// and radiusLine.
			measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(area, viewCRS, crs);

			radiusLine = DrawUtil.getRadiusLine(area);
			// The radius line is taken from the view-CRS area and then stored in the internal CRS,
			// matching how the draw paths read it.
			radiusLine = radiusLine.transformCRS(viewCRS, crs);
			
			// All views are focused on the new circle before the labels are computed and the
			// display refreshed.
			measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
			
			// Must follow the assignments above, because setLabels reads measureObject, radiusLine
			// and crs.
			setLabels();
			
			// Refresh
			measureManager.refresh(true);

			// Returns without drawing in this call; the refresh above repaints through the result
			// branch.
			return;
		}
	
		// Not all handle positions are known
		if (measureManager.isMeasureIn1Viewer() == false) {
			// In case measure points came by snapping to several viewers
			DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2d, bounds, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		
			// When the points came from several viewers, only the handle images are drawn, with no
			// line or circle preview.
			return;
		}
		
		// In case measure points are known
		handlePositions = DrawUtil.getWorldPositions(pointMeasurements, viewCRS);

		// With one point, the preview line runs from it to the mouse when the mouse has a world
		// position.
		if (handlePositions.size() == 1) {
			OPoint3D handlePos1 = handlePositions.get(0);
		
			// First handle position is set: draw line from first handle to plucker point
			if (oPoint3DMouse != null) {
				// Create line-spatial-object
				SpatialLine line = DrawUtil.createSpatialLineFromPointPair(handlePos1, oPoint3DMouse);
				// The line is drawn in the view CRS with the area outline style.
				DrawGraphicsUtil.drawSpatialLine(line, viewProjection, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
			}
			
			// Draw handle positions
			DrawGraphicsUtil.drawSpatialPoint(handlePos1, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
		else if (handlePositions.size() == 2) {
			// With two points, the mouse position acts as the provisional third point.
			OPoint3D handlePos1 = handlePositions.get(0);
			OPoint3D handlePos2 = handlePositions.get(1);
			
			// The preview circle uses the same center and radius construction as the final result
			// but stores nothing.
			if (oPoint3DMouse != null) {
				// Rubber banding area
				OPoint3D center = DrawUtil.getCircleCenterXYZ(handlePos1, handlePos2, oPoint3DMouse);
				// As in the final result, the radius runs from the center to the last point, here
				// the mouse.
				SpatialArea area = DrawUtil.createCircleAreaVertical(center, oPoint3DMouse);
				
				// Draw area object
				DrawGraphicsUtil.drawSpatialArea(area, viewProjection, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
				
				// Draw radius line
				if (graphicAttributes.showCircleRadius() == true) {
					// This local radiusLine shadows the field, so the preview leaves the stored
					// state untouched.
					SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
					DrawGraphicsUtil.drawSpatialLine(radiusLine, viewProjection, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
				}
				
				// Draw center point
				DrawGraphicsUtil.drawSpatialPoint(center, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				
				// Returns so the plain two-point line below is not drawn over the circle preview.
				return;
			}
			
			// Draw line between two handle positions
			SpatialLine spatialLineTwoHandles = DrawUtil.createSpatialLineFromPointPair(handlePos1, handlePos2);
			// Draw line
			DrawGraphicsUtil.drawSpatialLine(spatialLineTwoHandles, viewProjection, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
			// Draw points
			DrawGraphicsUtil.drawSpatialPoints(spatialLineTwoHandles, viewProjection, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
	}	
	
	@Override
	public String getCRS() {
		// Stays null until a result exists, which is also the condition hasResults checks.
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		// Returns false, so the measurement is not stopped through this control.
		return false;
	}
	
	@Override
	public boolean isMeasureOnMap2DPossible() {
		// Reports that measuring on the 2D map is not possible, yet drawOnMap2D still draws
		// results and previews.
		return false;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
	}
	
	/**
	 * Mirrors drawMeasurement with an affine transform and viewDefinition's CRS, but never builds
	 * a result, draws no area label and skips the several-viewers check. With three points and no
	 * result it draws nothing.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition, AffineTransform transform, OPoint3D oPoint3DMouse, GraphicAttributes graphicAttributes) {
		// Draw the results
		if (hasResults() == true) {
			// Draw area object
			SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
			// The stored area is transformed into the map's CRS before the affine transform is
			// applied.
			DrawGraphicsUtil.drawSpatialAreaOnMap2D(spatialObject, transform, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());

			// Draw radius line
			if (graphicAttributes.showCircleRadius() == true) {
				// The radius line follows the same rule as in drawMeasurement and is drawn only
				// when enabled.
				SpatialObject spatialObjectRadius = radiusLine.transformCRS(crs, viewDefinition.getCRS());
				DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObjectRadius, transform, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
			}
			
			// Draw center
			OPoint3D centerInView = CRSTransform.transformPoint(center, crs, viewDefinition.getCRS());
			// The center is drawn as a handle at its map position.
			DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(centerInView.getCoordinate(), transform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

			return;
		}
	
		// Get the handle positions
		ArrayList<OPoint3D> handlePositions = DrawUtil.getWorldPositions(pointMeasurements, viewDefinition.getCRS());
		// With one point, the preview is the line from it to the mouse, as in drawMeasurement.
		if (handlePositions.size() == 1) {
			OPoint3D handlePos1 = handlePositions.get(0);
		
			// First handle position is set: draw line from first handle to plucker point
			if (oPoint3DMouse != null) {
				// Create line-spatial-object
				SpatialLine line = DrawUtil.createSpatialLineFromPointPair(handlePos1, oPoint3DMouse);
				DrawGraphicsUtil.drawSpatialLineOnMap2D(line, transform, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
			}
			
			// Draw handle positions
			DrawGraphicsUtil.drawSpatialPointOnMap2D(handlePos1, transform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
		else if (handlePositions.size() == 2) {
			// With two points, the mouse again stands in for the third point.
			OPoint3D handlePos1 = handlePositions.get(0);
			OPoint3D handlePos2 = handlePositions.get(1);
			
			if (oPoint3DMouse != null) {
				// Rubber banding area
				OPoint3D center = DrawUtil.getCircleCenterXYZ(handlePos1, handlePos2, oPoint3DMouse);
				// The mouse point sets the preview radius around the computed center.
				SpatialArea area = DrawUtil.createCircleAreaVertical(center, oPoint3DMouse);

				// Draw area object
				DrawGraphicsUtil.drawSpatialAreaOnMap2D(area, transform, g2d, graphicAttributes.getFillAreaColor(), graphicAttributes.getFillComposite(), graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
				
				// Draw radius line
				if (graphicAttributes.showCircleRadius() == true) {
					// This local radiusLine is preview-only and shadows the field.
					SpatialLine radiusLine = DrawUtil.getRadiusLine(area);
					DrawGraphicsUtil.drawSpatialLineOnMap2D(radiusLine, transform, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
				}
				
				// Draw center point
				DrawGraphicsUtil.drawSpatialPointOnMap2D(center, transform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
				
				// Returns so the two-point line below is skipped while the preview circle is
				// shown.
				return;
			}
			
			// Draw line between two handle positions
			SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(handlePos1, handlePos2);
		
			// Draw line
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, transform, g2d, graphicAttributes.getOutlineAreaColor(), graphicAttributes.getLineComposite(), graphicAttributes.getOutlineAreaStroke());
			
			// Draw points
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialLine, transform, g2d, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
		}
	}
	
	@Override
	public MeasureObject[] getMeasureObjects() {
		// Returns null regardless of state.
		return null;
	}
	
	@Override
	public MeasureObject getSpatialObject(String viewCRS) {
		// Get measure object
		if (hasResults() == true) {
			// Converts the stored internal-CRS area to viewCRS through MeasureObjectUtil, and
			// returns null without a result.
			return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(measureObject, viewCRS);
		}

		return null;
	}
	
	@Override
	public MeasureObject getSpatialObject2(int dimension, String viewCRS) {
		return null;
	}
	
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int dimension, String viewCRS) {
		// Get measure object
		if (hasResults() == true) {
			// The same conversion wrapped in a list. dimension is ignored, and the result is null
			// when nothing has been measured.
			return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(measureObject, viewCRS);
		}

		return null;
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}
	
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		// When snapping to several viewers
		if (viewerMeasurements.size() >= 3)
			return true;
		
		// Counts as complete once three or more measurements have been snapped across viewers.
		return false;
	}

	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
		// Reset the handle index
		handleIndex = -1;

		// handleIndex has already been reset to -1, so a failed test never leaves an old index for
		// replaceMeasureHandle.
		if (hasResults() == false)
			return false;
		
		// Hit tests run in the clicked viewer's CRS, so the stored center and area are transformed
		// into it.
		String viewCRS = viewerComponent.getMapViewer().getViewCRS();

		// Try to select the center
		OPoint3D centerInView = CRSTransform.transformPoint(center, crs, viewCRS);
		// The center is tested first and tagged with 100, so it wins when the mouse is near both
		// the center and the outline.
		handleIndex = DrawUtil.hasMeasureHandlePoint(centerInView, viewerComponent, mouseEvent, 100);
		if (handleIndex != -1)
			return true;

		// Detect which handle is selected using the area object
		SpatialObject spatialObject = measureObject.transformTo(viewCRS).getObject();
		// Otherwise an outline handle index from DrawUtil decides; -1 means nothing was hit.
		handleIndex = DrawUtil.hasMeasureHandleWhenCircle(spatialObject, viewerComponent, mouseEvent);
		if (handleIndex != -1)
			return true;
		
		return false;		
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
		// Relies on handleIndex from a prior canReplaceMeasureHandle call and does nothing without
		// a result.
		if (hasResults() == false)
			return;
	
		// Get new position of the handle point
		OPoint3D oPoint3DNew = DrawUtil.getCurrentCursorPosition(viewerComponent, mouseEvent.getX(), mouseEvent.getY());
		// If the cursor has no world position, the drag is ignored and the state stays as it was.
		if (oPoint3DNew == null)
			return;

		String viewCRS = viewerComponent.getMapViewer().getViewCRS();
		
		// Move center
		if (handleIndex == 100) {
			// Center is clicked, calculate offset to move whole area
			OPoint3D centerInView = CRSTransform.transformPoint(center, crs, viewCRS);
			
			// The cast relies on measureObject holding an area, which is the only kind of object
			// this class stores.
			SpatialArea spatialObject = (SpatialArea)measureObject.transformTo(viewCRS).getObject();
			this.radiusLine.transformCRS(crs, viewCRS);
			
			SPart spatialPart = spatialObject.getPath().getFirstPart();
			// Takes a vertex of the outline's first part as a reference point for the circle's
			// size.
			OPoint3D posOnRadius = OPoint3D.fromCoordinate(spatialPart.getCoordinate(15), true);
			
			// Calculate offset for radius position
			OPoint3D oPoint3DOffset = oPoint3DNew.subtract(centerInView);
			
			// Create new spatial object and radius
			oPoint3DNew = oPoint3DNew.copy(true);
			// Shifts both the center and the reference vertex by the same offset, so the circle
			// moves without resizing. For example, center (0,0,0), vertex (5,0,0) and new point
			// (2,1,0) give offset (2,1,0), rim point (7,1,0) and the same radius 5.
			spatialObject = DrawUtil.createCircleAreaVertical(oPoint3DNew, posOnRadius.add(oPoint3DOffset));
			SpatialLine radiusLine = DrawUtil.getRadiusLine(spatialObject);
			
			// Set values
			center = CRSTransform.transformPoint(oPoint3DNew, viewCRS, crs);

			// The moved area and radius line are stored in the internal CRS again, consistent with
			// the build step.
			measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(spatialObject, viewCRS, crs);
			this.radiusLine = radiusLine.transformCRS(viewCRS, crs);
		}
		else {
			// Any other handle keeps the center and rebuilds the circle through the dragged point,
			// which changes only the radius. With center (0,0,0) and a drag to (0,3,0), the radius
			// becomes 3.
			OPoint3D centerInView = CRSTransform.transformPoint(center, crs, viewCRS);

			// Update spatial object
			SpatialArea spatialObject = DrawUtil.createCircleAreaVertical(centerInView, oPoint3DNew.copy(true));
			SpatialLine radiusLine = DrawUtil.getRadiusLine(spatialObject);

			// Set values
			center = CRSTransform.transformPoint(centerInView, viewCRS, crs);

			measureObject = MeasureObjectUtil.getMeasureObjectAreaFromSpatialArea(spatialObject, viewCRS, crs);
			this.radiusLine = radiusLine.transformCRS(viewCRS, crs);
		}

		// Any edit marks the measurement as unsaved.
		saved = false;
		
		// Recomputes the area, length and radius texts and the bounds for the new geometry.
		setLabels();
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
		// Handles can never be removed, because the circle needs its full set of points.
		return false;
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
	}
	
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
		// A double-click never ends this measurement; completion depends on the third point.
		return false;
	}

	@Override
	public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
		return false;
	}
	
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
		return false;
	}
	
	@Override
	public void setSaved() {
		// The saved flag only changes through these setters, clearResults and
		// replaceMeasureHandle.
		saved = true;
	}

	@Override
	public void clearSaved() {
		saved = false;
	}

	@Override
	public boolean isSaved() {
		// Reports the flag without checking whether a result exists.
		return saved;
	}
	
	@Override
	public void setNewSpatialObject(String viewCRS, SpatialObject spatialObject) {
	}
	
	@Override
	public void changedMeasureOptions() {
	}

	@Override
	public SpatialBox getDisplayBox(String viewCRS) {
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox spatialBox) {
	}

	@Override
	public void createPointCloudSelection() {
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String viewCRS) {
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}
	
	@Override
	public Double getAttributeFormula(int measureFormula, String displayCrs, MapViewer mapViewer) {
		// Every attribute is null until a result exists.
		if (hasResults() == false)
			return null;
	
		// Only the radius (31 and RADIUS_CIRCLE), LENGTH_XYZ, AREA_XYZ, center X/Y/Z, the
		// linear-reference attributes and the center-Z-range attributes return values; every other
		// branch, including the final else, gives null.
		if (measureFormula == MeasureAttributeFunction.POINT1_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT1_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT1_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT1_GROUND_HEIGHT)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT2_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT2_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT2_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT2_GROUND_HEIGHT)
			return null;
		// Radius
		else if (measureFormula == 31)
			return new Double(DrawUtil.calculateDistance(crs, radiusLine));
		else if (measureFormula == MeasureAttributeFunction.DISTANCE_XY)
			return null;
		else if (measureFormula == MeasureAttributeFunction.DISTANCE_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.DISTANCE_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.DISTANCE_Z)
			return null;
		// Length
		else if (measureFormula == MeasureAttributeFunction.LENGTH_XYZ)
			return new Double(MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS)[0]);
		else if (measureFormula == MeasureAttributeFunction.LENGTH_XY)
			return null;
		else if (measureFormula == MeasureAttributeFunction.LENGTH_Z)
			return null;
		// Area
		else if (measureFormula == MeasureAttributeFunction.AREA_XYZ)
			return new Double(MeasureObjectUtil.calculateAreas(measureObject, MeasureManager.INTERN_CRS)[0]);
		else if (measureFormula == MeasureAttributeFunction.AREA_XY)
			return null;
		else if (measureFormula == MeasureAttributeFunction.SLOPE)
			return null;
		else if (measureFormula == MeasureAttributeFunction.SLANT)
			return null;
		else if (measureFormula == MeasureAttributeFunction.DISTANCE_OVER_CURVE)
			return null;
		else if (measureFormula == MeasureAttributeFunction.CLEARANCE)
			return null;
		else if (measureFormula == MeasureAttributeFunction.SPAN)
			return null;
		// Linear reference attributes
		else if (measureFormula == MeasureAttributeFunction.LREF_LENGTH)
			return measureManager.getLinearReferenceAttributeFormulaLength();
		else if (measureFormula == MeasureAttributeFunction.WIDTH_RAIL)
			return null;
		else if (measureFormula == MeasureAttributeFunction.LENGTH_XYZ_2)
			return null;
		else if (measureFormula == MeasureAttributeFunction.LENGTH_XY_2)
			return null;
		else if (measureFormula == MeasureAttributeFunction.LENGTH_Z_2)
			return null;
		// Radius and center
		else if (measureFormula == MeasureAttributeFunction.RADIUS_CIRCLE)
			return new Double(DrawUtil.calculateDistance(crs, radiusLine));
		else if (measureFormula == MeasureAttributeFunction.CENTER_POINT_X)
			return new Double(DisplayCRSUtil.getPointX(crs, center, displayCrs));
		else if (measureFormula == MeasureAttributeFunction.CENTER_POINT_Y)
			return new Double(DisplayCRSUtil.getPointY(crs, center, displayCrs));
		else if (measureFormula == MeasureAttributeFunction.CENTER_POINT_Z)
			return new Double(DisplayCRSUtil.getPointZ(crs, center, displayCrs));
		else if (measureFormula == MeasureAttributeFunction.LREF_DISTANCE_XYZ)
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		else if (measureFormula == MeasureAttributeFunction.LREF_DISTANCE_XY)
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		else if (measureFormula == MeasureAttributeFunction.LREF_DISTANCE_Z)
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		else if (measureFormula == MeasureAttributeFunction.LREF_TIMESTAMP)
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		else if (measureFormula == MeasureAttributeFunction.CENTER_Z_RANGE)
			return measureManager.getCenterZRangeAttributeFormula();
		else if (measureFormula == MeasureAttributeFunction.CENTER_Z_MIN)
			return measureManager.getCenterZMinAttributeFormula();
		else if (measureFormula == MeasureAttributeFunction.CENTER_Z_MAX)
			return measureManager.getCenterZMaxAttributeFormula();
		else if (measureFormula == MeasureAttributeFunction.POINT3_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT4_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT5_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT6_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT7_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT8_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT9_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT10_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT11_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT12_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT13_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT14_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT15_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT16_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT17_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT18_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT19_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT20_X)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT3_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT4_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT5_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT6_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT7_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT8_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT9_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT10_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT11_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT12_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT13_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT14_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT15_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT16_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT17_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT18_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT19_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT20_Y)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT3_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT4_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT5_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT6_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT7_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT8_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT9_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT10_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT11_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT12_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT13_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT14_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT15_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT16_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT17_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT18_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT19_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.POINT20_Z)
			return null;
		else if (measureFormula == MeasureAttributeFunction.ANGLE)
			return null;
		else
			return null;
	}

	@Override
	public Integer getAttributeFormulaInt(int measureFormula) {
		// Without a result the answer is null, and with one, ATTACHMENTS and every other formula
		// also give null.
		if (hasResults() == false)
			return null;
		
		else if (measureFormula == MeasureAttributeFunction.ATTACHMENTS)
			return null;
		
		// Every path through this method ends in null.
		return null;
	}
	
	/**
	 * Get the list of measure function types
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		// Returns null, so callers get no list of function types from this class.
		return null;
	}	
}
