/*
 * Implements a fence measurement from two clicked points, whose final line comes from a
 * semi-automated detector rather than from the clicks themselves. The viewer calls drawMeasurement
 * repeatedly. With one point it draws a rubber-band arrow to the mouse; with two points it starts
 * the SemiAutomated run; on later passes it lets the detector paint intermediate output and then
 * adopts the detector's object as a line in MeasureManager.INTERN_CRS. Adopting a result sets crs,
 * which is the flag every result-dependent method checks, and fills labelValues through setLabels.
 * Handle edits go to EditUtil, and clearResults stops the detector and resets all result state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.geom.OPoint3D;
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
import java.util.TreeMap;

public class MeasureFence2Points extends MeasureControl{
	private MeasureManager measureManager;
	/**
	 * Detector for the fence feature type; while it is busy, acceptsMeasureClick refuses clicks,
	 * and drawMeasurement polls it for intermediate and final results.
	 */
	private SemiAutomated semiAutomated;
	
	/**
	 * Non-null only after a detector result has been adopted in drawMeasurement; hasResults
	 * depends on this field alone, so it must be cleared together with measureObject.
	 */
	private String crs;
	/**
	 * Adopted fence line, built in MeasureManager.INTERN_CRS and transformed into each viewer's
	 * CRS when drawn; null before adoption.
	 */
	private MeasureObject measureObject;
	/**
	 * Formatted length strings under the keys lengthXYZ, lengthXY and lengthZ, written by
	 * setLabels and read by getInfoProperties and by the label drawing.
	 */
	private HashMap<String, String> labelValues;
	
	/**
	 * Saved flag toggled by setSaved and clearSaved, and reset by clearResults.
	 */
	private boolean saved;
	
	private EditUtil editUtil;

	public MeasureFence2Points(MeasureManager measureManager) {
		this.measureManager = measureManager;
		// The edit helper receives this control so handle edits act on this measurement.
		editUtil = new EditUtil(measureManager, this, false);
		semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_FENCE);
		labelValues = new HashMap<String, String>();
	}

	@Override
	public int getType() {
		return MeasureControlType.LINE;
	}

	@Override
	public int getMeasureType() {
		// The spatial type is looked up from DetectorManager for the fence feature type with the
		// argument 0, so it follows the detector's own type mapping.
		return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_FENCE, 0);
	}

	@Override
	public int getMode() {
		return 39;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}
	
	/**
	 * Static so the title can be read without an instance; the localized key falls back to the
	 * English text when no translation exists.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.fence_2points",
				"Fence with 2 points");
	}

	@Override
	public boolean acceptsMeasureClick() {
		// New clicks are refused while the detector runs, so the points it started from are not
		// changed during the run.
		if(semiAutomated.busy()) {
			return false;
		}
		return true;
	}

	@Override
	public void clearResults(int id) {
		// The detector is stopped before state is reset. Nulling crs makes hasResults false, so
		// the next draw pass goes back to collecting points.
		semiAutomated.stop();
		crs = null;
		measureObject = null;
		labelValues.clear();
		saved = false;
	}

	@Override
	public ArrayList<InfoProperty> getInfoProperties(double mse, boolean same2D) {
		// Without results the same rows are built as empty placeholders, so the panel keeps the
		// same row order before and after a result exists.
		if(!hasResults()) {
			ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy",
					"Length XY")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz",
					"Length XYZ")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z",
					"Length Z")));
			measureManager.addLinearReferenceInfoProperty(list, true);
			measureManager.addCenterZRangeInfoProperty(list, true);
			// The error row is kept only when the two views are not the same 2D view; otherwise a
			// default entry holds its slot so later rows do not shift.
			if(!same2D) {
				list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
						"Error")));
			}else {
				list.add(InfoProperty.getDefaultInfoProperty());
			}
			// Padding starts at the current size, so nothing is added when the list already holds
			// MAX_LABELS_RESULT entries or more.
			for(int i = list.size(); i<MeasureManager.MAX_LABELS_RESULT; i++) {
				list.add(InfoProperty.getDefaultInfoProperty());
			}
			return list;
		}
		// Values come from labelValues as formatted strings; setLabels fills them whenever a
		// result is adopted, so they match the current measureObject.
		String lenXYZ = labelValues.get("lengthXYZ");
		String lenXY = labelValues.get("lengthXY");
		String lenZ = labelValues.get("lengthZ");
		ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
		list.add(new InfoProperty("lengthXY", Settings.getLanguage(
				"ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lenXY,
				UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		list.add(new InfoProperty("lengthXYZ", Settings.getLanguage(
				"ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lenXYZ,
				UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		list.add(new InfoProperty("lengthZ", Settings.getLanguage(
				"ext_panorama.measure.control.panel.label.lenz", "Length Z"), lenZ,
				UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		measureManager.addLinearReferenceInfoProperty(list, false);
		measureManager.addCenterZRangeInfoProperty(list, false);
		// The error is shown with three decimals, for example an mse of 0.01234 displays as 0.012.
		if(!same2D) {
			list.add(new InfoProperty("errorXYZ", Settings.getLanguage(
					"ext_panorama.measure.control.panel.label.error", "Error"), 
					Numbers.doubleToString(mse, 3), ""));
		}else {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		for(int i = list.size(); i<MeasureManager.MAX_LABELS_RESULT; i++) {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		return list;
	}
	
	@Override
	public void setLabels() {
		// Clearing first means no value from an earlier measurement survives if a key is not
		// rewritten.
		labelValues.clear();
		// calculateLengths is indexed as 0 = XYZ, 1 = XY, 2 = Z. Each value is formatted in the
		// manager's display unit with three decimals. Requires a non-null measureObject, so it
		// must only run after adoption.
		double[] lengths = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
		String lengthXYZ = measureManager.getUnitValue1(lengths[0], 3, false);
		labelValues.put("lengthXYZ", lengthXYZ);
		String lengthXY = measureManager.getUnitValue1(lengths[1], 3, false);
		labelValues.put("lengthXY", lengthXY);
		String lengthZ = measureManager.getUnitValue1(lengths[2], 3, false);
		labelValues.put("lengthZ", lengthZ);
		// Hands the bounds coordinate of the new line to the manager so its bounds-based info
		// reflects this measurement.
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}

	@Override
	public boolean hasResults() {
		// The crs field is the only result flag; measureObject is set at the same time during
		// adoption.
		if(crs != null) {
			return true;
		}
		return false;
	}

	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent gcp, PointMeasurement[] objects, 
			ViewerMeasurement[] previewObjects, ViewProjection viewProjection, String crs, OPoint3D mousePosition, 
			Point mousePoint, Rectangle viewerPixelBounds, GraphicAttributes ga, boolean isDraw3D, boolean isSmallView, 
			boolean isSmallScale) {
		// The stored line is transformed into the viewer's CRS on every pass, so each viewer draws
		// it in its own projection. The label shows only the XYZ length.
		if(hasResults()) {
			SpatialObject so = measureObject.transformTo(crs).getObject();
			DrawGraphicsUtil.drawSpatialLine(so, viewProjection, g2d, ga.getLineColor(),
				ga.getLineComposite(), ga.getLineStroke());
			DrawGraphicsUtil.drawLimitedSpatialPoints(gcp, so, viewProjection, mousePoint, g2d,
				ga.getHandler(), ga.getHandlerComposite(), ga.getLimitedImageValue());
			if(ga.showLabels()) {
				DrawGraphicsUtil.drawLineLabel(measureManager, so, 
						viewProjection, g2d, DrawUtil.getLabel(measureManager, labelValues,"lengthXYZ", 
								1), ga.getTextColorLabels(), ga.getFontLabels(),
						ga.getFillColorLabels(), ga.getFillCompositeLabels(), ga.getOutlineColorLabels(),
						ga.getOutlineCompositeLabels(), ga.getOutlineStrokeLabels());
			}
		}else {
			//First the semi automatic part
			if(semiAutomated.drawIntermediateResults(g2d, viewProjection)) {
				return;
			}
			// Adoption order matters: crs is set first because createMeasureObjectLine reads
			// this.crs. The detector is then cleared, the views are focused on the new line,
			// setLabels runs on the new object, and refresh(true) redraws with hasResults now
			// true.
			if(semiAutomated.hasResults()) {
				this.crs = MeasureManager.INTERN_CRS;
				measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(), this.crs);
				semiAutomated.clearResults();
				measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
				setLabels();
				measureManager.refresh(true);
				return;
			}else {
				//First draw the last lines/points
				if(objects.length == 1) {
					// Positions are resolved in the viewer's CRS, and the branch proceeds only
					// when exactly one position comes back.
					ArrayList<OPoint3D> list = DrawUtil.getWorldPositions(objects, crs);
					if(list.size() == 1) {
						OPoint3D wp0 = list.get(0);
						if(mousePosition != null) {
							//Draw a line to the last position
							DrawGraphicsUtil.drawArrowLine(g2d, viewProjection, wp0, mousePosition, ga.getLineColor(), 
									ga.getLineComposite(), ga.getLineStroke());
						}
						DrawGraphicsUtil.drawSpatialCoordinate(wp0.getCoordinate(), viewProjection, g2d, 
								ga.getHandler(), ga.getHandlerComposite());
						return;
					}
				}else if(objects.length == 2) {
					// With both positions resolved, detection starts from them in this viewer's
					// CRS with an empty map. Nothing is drawn now; later passes show the detector
					// output and then adopt it.
					ArrayList<OPoint3D> list = DrawUtil.getWorldPositions(objects, crs);
					if(list.size() == 2) {
						OPoint3D wp0 = list.get(0);
						OPoint3D wp1 = list.get(1);
						
						TreeMap<String, Double> map = new TreeMap<String, Double>();
						semiAutomated.start(new OPoint3D[]{wp0, wp1}, crs, map);
						return;
					}
				}
			}

			// Reached only when neither point branch returned. When measuring across two viewers,
			// a preview arrow is drawn either to the mouse from one preview point or between two
			// preview points.
			if(!measureManager.isMeasureIn1Viewer()) {
				if(mousePoint != null && previewObjects.length == 1) {
					DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(previewObjects[0], mousePoint, viewProjection, 
							g2d, viewerPixelBounds, ga.getHandler(), ga.getHandlerComposite(),
							ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(), true);
				}else if(previewObjects.length == 2) {
					DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(previewObjects[0], previewObjects[1], 
							viewProjection, g2d, viewerPixelBounds, ga.getHandler(), ga.getHandlerComposite(),
							ga.getLineColor(), ga.getLineComposite(), ga.getLineStroke(), true);
				}	
			}
		}
	}

	@Override
	public String getCRS() {
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		// Never stops on request; the measurement ends only when the detector delivers its result.
		return false;		
	}


	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false;//It can not be measured on Map2D
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions ma) {
		
	}

	/**
	 * On Map2D the stored line is drawn through the affine object-to-pixel transform. Without a
	 * result only the single-point preview is drawn; two points produce nothing here.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] objects, ViewDefinition vd,
			AffineTransform objectToPixel, OPoint3D mousePosition, GraphicAttributes ga) {
		if(hasResults()) {
			SpatialObject so = measureObject.transformTo(vd.getCRS()).getObject();
			DrawGraphicsUtil.drawSpatialLineOnMap2D(so, objectToPixel, g2d, ga.getLineColor(),
				ga.getLineComposite(), ga.getLineStroke());
		}else {
			ArrayList<OPoint3D> list = DrawUtil.getWorldPositions(objects, vd.getCRS());
			if(list.size() == 1) {
				OPoint3D wp0 = list.get(0);
				if(mousePosition != null) {
					//Draw a line to the last position
					DrawGraphicsUtil.drawArrowLineOnMap2D(g2d, objectToPixel, wp0, mousePosition, ga.getLineColor(),
							ga.getLineComposite(), ga.getLineStroke());
				}
				DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(wp0.getCoordinate(), objectToPixel, g2d, 
						ga.getHandler(), ga.getHandlerComposite());
			}
		}
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		// Always one element, which is null until a result is adopted.
		return new MeasureObject[] {measureObject};
	}

	@Override
	public MeasureObject getSpatialObject(String crs) {
		// Returns null before a result exists; otherwise the line is delivered in the requested
		// CRS through MeasureObjectUtil.
		if(hasResults()) {
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
		}
		return null;
	}
	@Override
	public MeasureObject getSpatialObject2(int id, String crs) {
		// There is no second object for this measurement, whatever the id.
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int id, String crs) {
		// Returns null, not an empty list, before a result exists; callers must check for null.
		if(hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, crs);
		}
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		// This control exposes no detected features through this method, even though a detector
		// produces its line.
		return null;
	}

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> allMeasurements) {
		// When measuring in two viewers, two collected measurements are enough to continue, for
		// example one point from each viewer.
		if(allMeasurements.size() >= 2) {
			return true;
		}
		return false;
	}

	/**
	 * An edit to change an Handle position
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent gcp, ViewerMeasurement[] previewMeasurements, MouseEvent evt) {
		// Handle repositioning is handled entirely by EditUtil, which holds this control's edit
		// logic.
		return editUtil.canReplaceMeasureHandle(gcp, previewMeasurements, evt);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent gcp, ViewerMeasurement[] previewMeasurements, MouseEvent evt) {
		editUtil.replaceMeasureHandle(gcp, previewMeasurements, evt);
	}

	/**
	 * An edit to remove an Handle
	 */
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent gcp, MouseEvent evt) {
		//Lines have a minimum of 2 points
		return editUtil.canRemoveMeasureHandle(gcp, evt, 2);
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent gcp, MouseEvent evt) {
		// EditUtil enforces the two-point minimum through the check in canRemoveMeasureHandle.
		editUtil.removeMeasureHandle(gcp, evt);
	}

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
		//The measurement will be done after 2 clicks
		return false;
	}
	
	@Override
	public boolean aboveLineSegment(ViewerComponent gcp, ViewerMeasurement[] previewObjects, MouseEvent evt) {
		// Hit testing against the line's segments is done by EditUtil.
		return editUtil.aboveLineSegment(gcp, previewObjects, evt);
	}

	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] previewObjects, MouseEvent evt) {
		// Inserting a point on a segment is handled by EditUtil, which returns whether a point was
		// added.
		return editUtil.addPointWhenAboveLineSegment(viewer, previewObjects, evt);
	}

	@Override
	public void setSaved() {
		// Only records that the measurement was saved; clearSaved and clearResults reset the flag.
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
	public void setNewSpatialObject(String crs, SpatialObject newSpatialObject) {
		
	}
	@Override
	public void changedMeasureOptions() {
		//For this measurement no action
	}
	
	@Override
	public SpatialBox getDisplayBox(String crs) {
		// No display box is kept, so null is returned for every CRS.
		return null; 
	}

	@Override
	public void setDisplayBox(SpatialBox box) {
		//Do nothing
	}

	@Override
	public void createPointCloudSelection() {
		//Do nothing
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String targetCrs) {
		//No handles to be shown
		return null;
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		//Fences do not have a pixel position
		return null;
	}

	@Override
	public Double getAttributeFormula(int function, String crs, MapViewer viewer) {
		// Only the three length functions, the linear reference functions and the center Z range
		// functions can return a value; every other function, and every call before a result
		// exists, returns null.
		if(!hasResults()) {
			return null;
		}
		if(function == MeasureAttributeFunction.POINT1_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT1_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT1_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT2_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT2_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT2_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			return null;
		}else if(function == MeasureAttributeFunction.DISTANCE_XYZ) {
			return null;
		}else if(function == MeasureAttributeFunction.DISTANCE_XY) {
			return null;
		}else if(function == MeasureAttributeFunction.DISTANCE_X) {
			return null;
		}else if(function == MeasureAttributeFunction.DISTANCE_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.DISTANCE_Z) {
			return null;
		}
		/*
		 * Length measure attributes
		 */
		else if(function == MeasureAttributeFunction.LENGTH_XYZ) {
			// Lengths are always computed in INTERN_CRS, whatever crs argument is passed, so the
			// value does not depend on the viewer asking.
			return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
		}else if(function == MeasureAttributeFunction.LENGTH_XY) {
			return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
		}else if(function == MeasureAttributeFunction.LENGTH_Z) {
			return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
		}else if(function == MeasureAttributeFunction.AREA_XYZ) {
			return null;
		}else if(function == MeasureAttributeFunction.AREA_XY) {
			return null;
		}else if(function == MeasureAttributeFunction.SLOPE) {
			return null;
		}else if(function == MeasureAttributeFunction.SLANT) {
			return null;
		}else if(function == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			return null;
		}else if(function == MeasureAttributeFunction.CLEARANCE) {
			return null;
		}else if(function == MeasureAttributeFunction.SPAN) {
			return null;
		}
		/*
		 * Linear reference
		 */
		else if(function == MeasureAttributeFunction.LREF_LENGTH) {
			// Linear reference values come from the manager rather than from this measurement's
			// geometry.
			return measureManager.getLinearReferenceAttributeFormulaLength();
		}else if(function == MeasureAttributeFunction.WIDTH_RAIL) {
			return null;
		}else if(function == MeasureAttributeFunction.LENGTH_XYZ_2) {
			return null;
		}else if(function == MeasureAttributeFunction.LENGTH_XY_2) {
			return null;
		}else if(function == MeasureAttributeFunction.LENGTH_Z_2) {
			return null;
		}else if(function == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		}else if(function == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		}else if(function == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		}
		/*
		 * Linear reference - point position
		 */
		else if(function == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}else if(function == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		}else if(function == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		/*
		 * Linear reference time
		 */
		else if(function == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		}
		/*
		 * Center Z range
		 */
		else if(function == MeasureAttributeFunction.CENTER_Z_RANGE) {
			// Center Z range, minimum and maximum are supplied by the manager, like the matching
			// info rows added in getInfoProperties.
			return measureManager.getCenterZRangeAttributeFormula();
		}else if(function == MeasureAttributeFunction.CENTER_Z_MIN) {
			return measureManager.getCenterZMinAttributeFormula();
		}else if(function == MeasureAttributeFunction.CENTER_Z_MAX) {
			return measureManager.getCenterZMaxAttributeFormula();
		}else if(function == MeasureAttributeFunction.POINT3_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT4_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT5_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT6_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT7_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT8_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT9_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT10_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT11_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT12_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT13_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT14_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT15_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT16_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT17_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT18_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT19_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT20_X) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT3_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT4_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT5_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT6_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT7_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT8_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT9_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT10_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT11_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT12_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT13_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT14_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT15_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT16_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT17_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT18_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT19_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT20_Y) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT3_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT4_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT5_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT6_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT7_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT8_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT9_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT10_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT11_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT12_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT13_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT14_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT15_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT16_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT17_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT18_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT19_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.POINT20_Z) {
			return null;
		}else if(function == MeasureAttributeFunction.ANGLE) {
			return null;
		}
		// Any function code not listed above also yields null.
		return null;
	}

	@Override
	public Integer getAttributeFormulaInt(int function) {
		// Always returns null, for ATTACHMENTS as for every other code; the result check only
		// makes that happen sooner.
		if(!hasResults()) {
			return null;
		}
		if(function == MeasureAttributeFunction.ATTACHMENTS) {
			return null;
		}
		return null;
	}
	
	/**
	 * Static list of the attribute functions offered for this measurement; it holds the three
	 * lengths that getAttributeFormula computes from measureObject.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(){
		ArrayList<Integer> functions = new ArrayList<Integer>();
		
		functions.add(MeasureAttributeFunction.LENGTH_XYZ);
		functions.add(MeasureAttributeFunction.LENGTH_XY);
		functions.add(MeasureAttributeFunction.LENGTH_Z);
		
		return functions;
	}
}
