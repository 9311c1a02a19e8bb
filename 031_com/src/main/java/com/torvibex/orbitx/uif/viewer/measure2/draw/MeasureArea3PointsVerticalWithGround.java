/*
 * Builds a vertical, four-cornered measured area from three picks and draws its preview, its
 * result and its 2D map footprint. The picks arrive through repeated drawMeasurement calls. One
 * pick draws a level line to the cursor. Two picks draw the level base edge, closed into a quad
 * when a point is found under the cursor. Three picks build the final object in
 * MeasureManager.INTERN_CRS and store it in measureObject and crs. The preview corners are kept in
 * crsCoordinates so other branches and drawOnMap2D can redraw them. Results, labels and the
 * coordinate list are shared state that clearResults resets, while handle editing is handed to
 * EditUtil.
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
 * Class for measuring a vertical rectangular area with 2 points on horizontal edge and 1 intersection
 */
public class MeasureArea3PointsVerticalWithGround extends MeasureControl {

	/**
	 * Supplies unit formatting, info rows, view focusing, refresh and linear-reference values to
	 * every part of this control.
	 */
	private MeasureManager measureManager;
	/**
	 * Stays null until drawMeasurement builds the final area, then holds
	 * MeasureManager.INTERN_CRS; hasResults tests only this field, so it acts as the "measurement
	 * finished" flag.
	 */
	private String crs;
	/**
	 * The finished area in MeasureManager.INTERN_CRS; null before three picks and after
	 * clearResults. Drawing and exports transform copies of it and leave it in the internal CRS.
	 */
	private MeasureObject measureObject;
	/**
	 * Preview points recorded by drawMeasurement, each tagged with the CRS it was drawn in. It
	 * holds one point, two base-edge points or four quad corners, and is read back when the
	 * current viewer has no matching measurements and by drawOnMap2D.
	 */
	private ArrayList<CRSCoordinate> crsCoordinates;
	/**
	 * Formatted result strings keyed by name; only "areaXYZ" is written, by setLabels.
	 */
	private HashMap<String, String> labels;
	/**
	 * Saved state toggled by setSaved and clearSaved and reset by clearResults.
	 */
	private boolean saved;
	private EditUtil editUtil;

	/**
	 * The EditUtil is bound to the same manager and to this control, so handle moves, removals and
	 * inserts act on this measurement.
	 */
	public MeasureArea3PointsVerticalWithGround(MeasureManager measureManager_) {
		this.measureManager = measureManager_;
		this.editUtil = new EditUtil(this.measureManager, this, false);
		this.crsCoordinates = new ArrayList<CRSCoordinate>();
		this.labels = new HashMap<String, String>();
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
		return 24;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	/**
	 * Static, so the title can be read without an instance; the key is looked up through Settings
	 * with the English text as the fallback.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.area.3points.vertical.with.ground",
				"Vertical rectangular area with 2 points on horizontal edge and 1 intersection");
	}

	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}

	@Override
	public void clearResults(int quadrant) {
		this.crs = null;
		this.measureObject = null;
		this.crsCoordinates.clear();
		this.labels.clear();
		this.saved = false;
	}

	@Override
	public ArrayList<InfoProperty> getInfoProperties(double cursorPosition, boolean isHorizontal) {
		if (!hasResults()) {
			ArrayList<InfoProperty> result = new ArrayList<InfoProperty>();
			result.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ")));
			this.measureManager.addLinearReferenceInfoProperty(result, true);
			this.measureManager.addCenterZRangeInfoProperty(result, true);
			if (!isHorizontal) {
				result.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			} else {
				result.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads up to MeasureManager.MAX_LABELS_RESULT rows; if the list is already that long
			// or longer, nothing is added.
			for (int i = result.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				result.add(InfoProperty.getDefaultInfoProperty());
			}
			return result;
		} else {
			// Filled by setLabels when the area was built, so after results this lookup finds the
			// formatted area.
			String areaXYZInfo = this.labels.get("areaXYZ");
			ArrayList<InfoProperty> result = new ArrayList<InfoProperty>();
			result.add(new InfoProperty("areaXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.area.xyz", "Area XYZ"), areaXYZInfo, UnitManager.getSuffixUnit2(this.measureManager.getDisplayUnit())));
			this.measureManager.addLinearReferenceInfoProperty(result, false);
			this.measureManager.addCenterZRangeInfoProperty(result, false);
			if (!isHorizontal) {
				// The cursor position is shown with 3 passed as the digit argument and no unit
				// suffix.
				result.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(cursorPosition, 3), ""));
			} else {
				result.add(InfoProperty.getDefaultInfoProperty());
			}
			for (int i = result.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				result.add(InfoProperty.getDefaultInfoProperty());
			}
			return result;
		}
	}

	@Override
	public void setLabels() {
		this.labels.clear();
		double[] areas = MeasureObjectUtil.calculateAreas(this.measureObject, MeasureManager.INTERN_CRS);
		String unit = this.measureManager.getUnitValue2(areas[0], 5, false);
		this.labels.put("areaXYZ", unit);
		this.measureManager.setBoundsCoordinate(this.measureObject.getCRSCoordinateFromBounds());
	}

	@Override
	public boolean hasResults() {
		if (this.crs != null) {
			return true;
		}
		return false;
	}

	@Override
	public void drawMeasurement(Graphics2D graphics, ViewerComponent viewerComponent, PointMeasurement[] pointMeasures,
			ViewerMeasurement[] viewerMeasures, ViewProjection displayModelProjection, String crs, OPoint3D cursorWorldPosition,
			Point measureCrossPixelPosition, Rectangle imageBounds, GraphicAttributes attributes, boolean isIn2ndViewer, 
			boolean isBeforeLastPoint, boolean isLastPoint) {
		if (hasResults()) {
			// The stored object stays in the internal CRS, so a transformed copy is made for the
			// draw CRS on each paint.
			MeasureObject measureObject2 = this.measureObject.transformTo(crs);
			SpatialObject so = measureObject2.getObject();
			DrawGraphicsUtil.drawSpatialArea(so, displayModelProjection, graphics, 
					attributes.getFillAreaColor(), attributes.getFillComposite(), 
					attributes.getOutlineAreaColor(),
					attributes.getLineComposite(),  
					attributes.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialPoints(so, displayModelProjection, graphics, 
					attributes.getHandler(), attributes.getHandlerComposite());
			if (attributes.showLabels()) {
				// The label is drawn with a 0.0 offset; its text comes from DrawUtil.getLabel for
				// the "areaXYZ" key.
				DrawGraphicsUtil.drawAreaLabel(this.measureManager, so, displayModelProjection, graphics, 0.0, 
						DrawUtil.getLabel(this.measureManager, this.labels, "areaXYZ", 2), 
						attributes.getTextColorLabels(), attributes.getFontLabels(), 
						attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), 
						attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
			}
		} else {
			// Third pick: the area is computed and stored here, and nothing is painted in this
			// pass.
			if (pointMeasures.length == 3 && viewerMeasures.length == 3) {
				// full area XYZ
				ArrayList<OPoint3D> displayPositions = DrawUtil.getWorldPositions(pointMeasures, crs);
				// getWorldPositions may yield fewer positions than picks; without all three the
				// method falls through to the second-viewer drawing.
				if (displayPositions.size() == 3) {
					OPoint3D p1 = displayPositions.get(0);
					OPoint3D p2 = displayPositions.get(1);
					OPoint3D p3 = displayPositions.get(2);
					// add a point in same Z as p1
					OPoint3D p4_ = new OPoint3D(p2.getX(), p2.getY(), p1.getZ(), true);
					// compute Z of intersection point
					OPoint3D intersectionPoint = DrawUtil.getIntersectionPointWithViewerMeasurement(this.measureManager, displayModelProjection, p4_, viewerMeasures[2]);
					// add a point in same Z as intersect point
					OPoint3D p2_ = new OPoint3D(p1.getX(), p1.getY(), intersectionPoint.getZ(), true);
					// The parameter crs is the draw CRS and the field this.crs the internal one.
					// The field is set first because it is the target CRS of the conversion on the
					// next line. Example: p1=(0,0,10), p2=(4,3,12) gives p4_=(4,3,10); an
					// intersection at (4,3,15) gives p2_=(0,0,15), a 5 by 5 wall of area 25.
					this.crs = MeasureManager.INTERN_CRS;
					// Corners are passed in loop order: base start, base end at p1's height, the
					// intersection, then the point above p1 at the intersection's height.
					this.measureObject = MeasureObjectUtil.getMeasureObjectAreaFromPointTriplet(p1, p4_, 
							intersectionPoint, p2_, crs, this.crs);
					// Views are focused on the new object before labels are made; setLabels then
					// needs measureObject, so it must follow the assignment above.
					this.measureManager.focusAllViews(this.measureObject.getCRSCoordinateForFocusViews(this.measureManager));
					setLabels();
					this.measureManager.refresh(true);
					// Returning skips the second-viewer overlay. The finished area is painted on a
					// later call through the hasResults branch.
					return;
				}
			} else if (pointMeasures.length == 2 && viewerMeasures.length == 2) {
				// line in X,Y
				ArrayList<OPoint3D> displayPositions = DrawUtil.getWorldPositions(pointMeasures, crs);
				if (displayPositions.size() == 2) {
					OPoint3D p1 = displayPositions.get(0);
					OPoint3D p2 = displayPositions.get(1);
					// add a point in same Z as p1
					OPoint3D p4_ = new OPoint3D(p2.getX(), p2.getY(), p1.getZ(), true);
					// Without a cursor pixel, or no intersection under it, there is no height yet,
					// so only the base edge is previewed.
					// compute Z of intersection point
					OPoint3D intersectionPoint = measureCrossPixelPosition == null ? null : DrawUtil.getIntersectionPoint(this.measureManager, displayModelProjection, p4_, measureCrossPixelPosition);
					// Null whenever measureCrossPixelPosition is null or no point is found under
					// it; then only the base line is drawn.
					if (intersectionPoint != null) {
						// add a point in same Z as intersect point
						OPoint3D p2_ = new OPoint3D(p1.getX(), p1.getY(), intersectionPoint.getZ(), true);
						// Same corner order as the final object, so the preview matches the result
						// once the third pick lands.
						ArrayList<OPoint3D> displayPoints = new ArrayList<OPoint3D>();
						displayPoints.add(p1);
						displayPoints.add(p4_);
						displayPoints.add(intersectionPoint);
						displayPoints.add(p2_);
						SpatialArea sa = DrawUtil.createSpatialArea(displayPoints);
						DrawGraphicsUtil.drawSpatialArea(sa, displayModelProjection, graphics, 
								attributes.getFillAreaColor(), attributes.getFillComposite(), 
								attributes.getOutlineAreaColor(), attributes.getLineComposite(), 
								attributes.getOutlineAreaStroke());
						DrawGraphicsUtil.drawSpatialPoints(sa, displayModelProjection, graphics, 
								attributes.getHandler(), attributes.getHandlerComposite());
						// The four preview corners replace earlier entries. This lets the
						// stored-coordinate branch and drawOnMap2D show the quad when viewer
						// measurements are missing.
						this.crsCoordinates.clear();
						this.crsCoordinates.add(new CRSCoordinate(crs, p1.getCoordinate()));
						this.crsCoordinates.add(new CRSCoordinate(crs, p4_.getCoordinate()));
						this.crsCoordinates.add(new CRSCoordinate(crs, intersectionPoint.getCoordinate()));
						this.crsCoordinates.add(new CRSCoordinate(crs, p2_.getCoordinate()));
					} else {
						SpatialLine sl = DrawUtil.createSpatialLineFromPointPair(p1, p4_);
						DrawGraphicsUtil.drawSpatialLine(sl, displayModelProjection, graphics, 
								attributes.getOutlineAreaColor(), 
								attributes.getLineComposite(), 
								attributes.getOutlineAreaStroke());
						DrawGraphicsUtil.drawSpatialPoints(sl, displayModelProjection, graphics, 
								attributes.getHandler(), attributes.getHandlerComposite());
						// Only the base edge is kept, so a later redraw from stored coordinates
						// draws a line, not a stale quad.
						this.crsCoordinates.clear();
						this.crsCoordinates.add(new CRSCoordinate(crs, p1.getCoordinate()));
						this.crsCoordinates.add(new CRSCoordinate(crs, p4_.getCoordinate()));
					}
				}
			} else if (pointMeasures.length == 2 && this.crsCoordinates.size() >= 2) {
				// draw the stored coordinates in the CRS of the projection
				OPoint3D p1 = OPoint3D.fromCoordinate(this.crsCoordinates.get(0).transformTo(displayModelProjection.getCRS()).getCoordinate(), true);
				OPoint3D p2 = OPoint3D.fromCoordinate(this.crsCoordinates.get(1).transformTo(displayModelProjection.getCRS()).getCoordinate(), true);
				// Four stored points mean a quad was previewed; two or three mean only the first
				// two are joined.
				if (this.crsCoordinates.size() == 4) {
					OPoint3D p3 = OPoint3D.fromCoordinate(this.crsCoordinates.get(2).transformTo(displayModelProjection.getCRS()).getCoordinate(), true);
					OPoint3D p4 = OPoint3D.fromCoordinate(this.crsCoordinates.get(3).transformTo(displayModelProjection.getCRS()).getCoordinate(), true);
					ArrayList<OPoint3D> displayPoints = new ArrayList<OPoint3D>();
					displayPoints.add(p1);
					displayPoints.add(p2);
					displayPoints.add(p3);
					displayPoints.add(p4);
					SpatialArea sa = DrawUtil.createSpatialArea(displayPoints);
					DrawGraphicsUtil.drawSpatialArea(sa, displayModelProjection, graphics, 
							attributes.getFillAreaColor(), attributes.getFillComposite(), 
							attributes.getOutlineAreaColor(), attributes.getLineComposite(), 
							attributes.getOutlineAreaStroke());
					DrawGraphicsUtil.drawSpatialPoints(sa, displayModelProjection, graphics, 
							attributes.getHandler(), attributes.getHandlerComposite());
				} else {
					SpatialLine sl = DrawUtil.createSpatialLineFromPointPair(p1, p2);
					DrawGraphicsUtil.drawSpatialLine(sl, displayModelProjection, graphics, 
							attributes.getOutlineAreaColor(), 
							attributes.getLineComposite(), 
							attributes.getOutlineAreaStroke());
					DrawGraphicsUtil.drawSpatialPoints(sl, displayModelProjection, graphics, 
							attributes.getHandler(), attributes.getHandlerComposite());
				}
			} else if (pointMeasures.length == 1 && viewerMeasures.length == 1) {
				// one point
				ArrayList<OPoint3D> displayPositions = DrawUtil.getWorldPositions(pointMeasures, crs);
				if (displayPositions.size() == 1) {
					OPoint3D p1 = displayPositions.get(0);
					if (cursorWorldPosition != null) {
						// The cursor supplies X and Y but the pick's Z, keeping the line level:
						// p1=(1,2,10) and cursor (5,6,13) give p2=(5,6,10).
						OPoint3D p2 = new OPoint3D(cursorWorldPosition.getX(), cursorWorldPosition.getY(), p1.getZ(), true);
						// draw line in X,Y
						SpatialLine sl = DrawUtil.createSpatialLineFromPointPair(p1, p2);
						DrawGraphicsUtil.drawSpatialLine(sl, displayModelProjection, graphics, 
								attributes.getOutlineAreaColor(), 
								attributes.getLineComposite(), 
								attributes.getOutlineAreaStroke());
						this.crsCoordinates.clear();
						this.crsCoordinates.add(new CRSCoordinate(crs, p1.getCoordinate()));
						this.crsCoordinates.add(new CRSCoordinate(crs, p2.getCoordinate()));
					} else {
						// With no cursor position only the pick is stored; drawOnMap2D then draws
						// a single handle.
						this.crsCoordinates.clear();
						this.crsCoordinates.add(new CRSCoordinate(crs, p1.getCoordinate()));
					}
					// The pick's handle is drawn whether or not a cursor line was drawn.
					DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, displayModelProjection, graphics, imageBounds, 
							attributes.getHandler(), attributes.getHandlerComposite());
				}
			} else if (pointMeasures.length == 1 && this.crsCoordinates.size() > 0) {
				OPoint3D p1 = OPoint3D.fromCoordinate(this.crsCoordinates.get(0).transformTo(displayModelProjection.getCRS()).getCoordinate(), true);
				if (this.crsCoordinates.size() > 1) {
					OPoint3D p2 = OPoint3D.fromCoordinate(this.crsCoordinates.get(1).transformTo(displayModelProjection.getCRS()).getCoordinate(), true);
					SpatialLine sl = DrawUtil.createSpatialLineFromPointPair(p1, p2);
					DrawGraphicsUtil.drawSpatialLine(sl, displayModelProjection, graphics, 
							attributes.getOutlineAreaColor(), 
							attributes.getLineComposite(), 
							attributes.getOutlineAreaStroke());
				}
				DrawGraphicsUtil.drawHandleImageWithWorldPosition(p1, displayModelProjection, graphics, imageBounds, 
						attributes.getHandler(), attributes.getHandlerComposite());

			}

			// When the measurement spans two viewers, the other viewer's measurements are
			// overlaid, with 3 passed as the last argument. The third-pick branch returns before
			// this.
			if (!this.measureManager.isMeasureIn1Viewer()) {
				// draw the measurements of the second viewer
				DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasures, displayModelProjection, graphics, measureCrossPixelPosition, 
						attributes.getLineColor(), 
						attributes.getLineComposite(), 
						attributes.getLineStroke(), 
						3);
				DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasures, displayModelProjection, graphics, imageBounds, 
						attributes.getHandler(), attributes.getHandlerComposite());
			}

		}
	}

	@Override
	public String getCRS() {
		return this.crs;
	}

	@Override
	public boolean canStopMeasurement() {
		return false;
	}
	
	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false;
	}
	
	@Override
	public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
	}
	
	@Override
	public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] pointMeasures, 
			ViewDefinition displayModel, AffineTransform transform, OPoint3D world, 
			GraphicAttributes attributes) {
		if (hasResults()) {
			MeasureObject measureObject2 = this.measureObject.transformTo(displayModel.getCRS());
			SpatialObject so = measureObject2.getObject();
			DrawGraphicsUtil.drawSpatialAreaOnMap2D(so, transform, graphics, 
					attributes.getFillAreaColor(), attributes.getFillComposite(), 
					attributes.getOutlineAreaColor(),
					attributes.getLineComposite(),  
					attributes.getOutlineAreaStroke());
			DrawGraphicsUtil.drawSpatialObjectOnMap2D(so, transform, graphics, 
					attributes.getHandler(), attributes.getHandlerComposite());
		} else {
			if (this.crsCoordinates.size() == 1) {
				Coordinate drawCoordinate = this.crsCoordinates.get(0).transformTo(displayModel.getCRS()).getCoordinate();
				DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(drawCoordinate, 
						transform, graphics, 
						attributes.getHandler(), attributes.getHandlerComposite());
			} else if (this.crsCoordinates.size() >= 2) {
				Coordinate drawCoordinate1 = this.crsCoordinates.get(0).transformTo(displayModel.getCRS()).getCoordinate();
				Coordinate drawCoordinate2 = this.crsCoordinates.get(1).transformTo(displayModel.getCRS()).getCoordinate();
				SpatialLine sl = DrawUtil.createSpatialLineFromCoordinatePair(drawCoordinate1, drawCoordinate2);
				DrawGraphicsUtil.drawSpatialLineOnMap2D(sl, transform, graphics, 
						attributes.getOutlineAreaColor(), attributes.getLineComposite(), 
						attributes.getOutlineAreaStroke());
				DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(drawCoordinate1, 
						transform, graphics, 
						attributes.getHandler(), attributes.getHandlerComposite());
				DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(drawCoordinate2, 
						transform, graphics, 
						attributes.getHandler(), attributes.getHandlerComposite());
			}
		}
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		if (this.measureObject == null) {
			return null;
		} else {
			MeasureObject[] mo = new MeasureObject[1];
			mo[0] = this.measureObject;
			return mo;
		}
	}

	@Override
	public MeasureObject getSpatialObject(String outputCRS) {
		if (hasResults()) {
			return MeasureObjectUtil.getMeasureObjectAreaFromMeasureObjectArea(this.measureObject, outputCRS);
		} else {
			return null;
		}
	}

	@Override
	public MeasureObject getSpatialObject2(int indexObject, String outputCRS) {
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int indexObject, String outputCRS) {
		if (hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectAreasFromMeasureObjectArea(this.measureObject, outputCRS);
		} else {
			return null;
		}
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		if (viewerMeasurements.size() >= 3) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Handle editing methods delegate to the EditUtil created in the constructor.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		return this.editUtil.canReplaceMeasureHandle(viewerComponent, viewerMeasurements, e);
	}

	@Override
	public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		this.editUtil.replaceMeasureHandle(viewerComponent, viewerMeasurements, e);
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
		// The value 3 is passed to EditUtil along with the component and event.
		return this.editUtil.canRemoveMeasureHandle(viewerComponent, e, 3);
	}

	@Override
	public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent e) {
		this.editUtil.removeMeasureHandle(viewerComponent, e);
	}

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
		return false;
	}
	
	@Override
	public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
		return this.editUtil.aboveLineSegment(viewerComponent, viewerMeasurements, e);
	}
	
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {		
		return this.editUtil.addPointWhenAboveLineSegment(mapViewer, viewerMeasurements, e);
	}

	@Override
	public void setSaved() {
		this.saved = true;
	}

	@Override
	public void clearSaved() {
		this.saved = false;
	}

	@Override
	public boolean isSaved() {
		return this.saved;
	}

	@Override
	public void setNewSpatialObject(String crs, SpatialObject so) {
	}

	@Override
	public void changedMeasureOptions() {
	}

	@Override
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox displayBox) {
	}

	@Override
	public void createPointCloudSelection() {
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String crs) {
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}

	@Override
	public Double getAttributeFormula(int attributeFormulaType, String outputCRS, MapViewer mapViewer) {
		if (!hasResults()) {
			return null;
		} else {
			if (attributeFormulaType == MeasureAttributeFunction.POINT1_X) {
				// Index 0 is the first vertex of the stored object; its coordinate is converted
				// from this.crs into outputCRS.
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 0);
				return new Double(DisplayCRSUtil.getPointX(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT1_Y) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 0);
				return new Double(DisplayCRSUtil.getPointY(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT1_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 0);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
				// The Z in outputCRS is handed with the viewer to DrawUtil.getGroundHeight; a null
				// result passes straight through.
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 0);
				double z = DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS);
				return DrawUtil.getGroundHeight(mapViewer, z);
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT2_X) {
				// Index 1 is the second vertex of the stored object.
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 1);
				return new Double(DisplayCRSUtil.getPointX(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT2_Y) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 1);
				return new Double(DisplayCRSUtil.getPointY(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT2_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 1);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 1);
				double z = DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS);
				return DrawUtil.getGroundHeight(mapViewer, z);
			} else if (attributeFormulaType == MeasureAttributeFunction.DISTANCE_XYZ) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.DISTANCE_XY) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.DISTANCE_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.DISTANCE_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.DISTANCE_Z) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.LENGTH_XYZ) {
				// The lengths array is read by index: 0 for XYZ, 1 for XY, 2 for Z.
				return new Double(MeasureObjectUtil.calculateLengths(this.measureObject, MeasureManager.INTERN_CRS)[0]);
			} else if (attributeFormulaType == MeasureAttributeFunction.LENGTH_XY) {
				return new Double(MeasureObjectUtil.calculateLengths(this.measureObject, MeasureManager.INTERN_CRS)[1]);
			} else if (attributeFormulaType == MeasureAttributeFunction.LENGTH_Z) {
				return new Double(MeasureObjectUtil.calculateLengths(this.measureObject, MeasureManager.INTERN_CRS)[2]);
			} else if (attributeFormulaType == MeasureAttributeFunction.AREA_XYZ) {
				// Index 0 is the same XYZ area that setLabels formats; index 1 is the XY area.
				return new Double(MeasureObjectUtil.calculateAreas(this.measureObject, MeasureManager.INTERN_CRS)[0]);
			} else if (attributeFormulaType == MeasureAttributeFunction.AREA_XY) {
				return new Double(MeasureObjectUtil.calculateAreas(this.measureObject, MeasureManager.INTERN_CRS)[1]);
			} else if (attributeFormulaType == MeasureAttributeFunction.SLOPE) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.SLANT) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.CLEARANCE) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.SPAN) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.LREF_LENGTH) {
				// Linear-reference and centre-Z attributes are measurement-independent and come
				// straight from the manager.
				return this.measureManager.getLinearReferenceAttributeFormulaLength();
			} else if (attributeFormulaType == MeasureAttributeFunction.WIDTH_RAIL) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.LENGTH_XYZ_2) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.LENGTH_XY_2) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.LENGTH_Z_2) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.RADIUS_CIRCLE) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.CENTER_POINT_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.CENTER_POINT_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.CENTER_POINT_Z) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
				return this.measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
			} else if (attributeFormulaType == MeasureAttributeFunction.LREF_DISTANCE_XY) {
				return this.measureManager.getLinearReferenceAttributeFormulaDistanceXY();
			} else if (attributeFormulaType == MeasureAttributeFunction.LREF_DISTANCE_Z) {
				return this.measureManager.getLinearReferenceAttributeFormulaDistanceZ();
			} else if (attributeFormulaType == MeasureAttributeFunction.LREF_TIMESTAMP) {
				return this.measureManager.getLinearReferenceAttributeFormulaTimestamp();
			} else if (attributeFormulaType == MeasureAttributeFunction.CENTER_Z_RANGE) {
				return this.measureManager.getCenterZRangeAttributeFormula();
			} else if (attributeFormulaType == MeasureAttributeFunction.CENTER_Z_MIN) {
				return this.measureManager.getCenterZMinAttributeFormula();
			} else if (attributeFormulaType == MeasureAttributeFunction.CENTER_Z_MAX) {
				return this.measureManager.getCenterZMaxAttributeFormula();
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT3_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT4_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT5_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT6_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT7_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT8_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT9_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT10_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT11_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT12_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT13_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT14_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT15_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT16_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT17_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT18_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT19_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT20_X) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT3_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT4_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT5_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT6_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT7_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT8_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT9_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT10_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT11_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT12_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT13_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT14_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT15_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT16_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT17_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT18_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT19_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT20_Y) {
				return null;
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT3_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 2);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT4_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 3);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT5_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 4);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT6_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 5);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT7_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 6);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT8_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 7);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT9_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 8);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT10_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 9);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT11_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 10);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT12_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 11);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT13_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 12);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT14_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 13);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT15_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 14);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT16_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 15);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT17_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 16);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT18_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 17);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT19_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 18);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.POINT20_Z) {
				OPoint3D positionIndex = MeasureObjectUtil.getPositionIndex(this.measureObject, 19);
				return new Double(DisplayCRSUtil.getPointZ(this.crs, positionIndex, outputCRS));
			} else if (attributeFormulaType == MeasureAttributeFunction.ANGLE) {
				return null;			
			} else {
				return null;
			}
		}
	}

	@Override
	public Integer getAttributeFormulaInt(int attributeFormulaType) {
		if (!hasResults()) {
			return null;
		} else {
			if (attributeFormulaType == MeasureAttributeFunction.ATTACHMENTS) {
				return null;
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Static and always returns null.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}
}
