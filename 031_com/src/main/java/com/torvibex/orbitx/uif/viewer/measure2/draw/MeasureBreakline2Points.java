/*
 * Drives a two-point breakline measurement. Once two points are picked in a viewer,
 * drawMeasurement hands them to a SemiAutomated detector for the breakline feature type. When that
 * detector reports a result, the line is copied into measureObject in MeasureManager.INTERN_CRS. A
 * non-null crs is the only marker that a result exists: hasResults, the info rows, the export
 * methods and the attribute formulas all test it, and clearResults resets it together with the
 * detector, labels and saved flag. setLabels turns the computed XYZ, XY and Z lengths into display
 * strings in the labels map, which getInfoProperties and the line label read back, while
 * point-handle editing is forwarded to EditUtil.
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

/**
 * A MeasureControl whose result is a single detected line; the drawing pass, not a click handler,
 * moves it from point picking to detection to a finished result.
 */
public class MeasureBreakline2Points extends MeasureControl {
	/**
	 * Supplies unit formatting, the extra info rows, view focusing and refresh; the same manager
	 * is handed to the detector and EditUtil built in the constructor.
	 */
	private MeasureManager measureManager;
	/**
	 * Runs the breakline detection between the two picked points; while it is busy this control
	 * refuses clicks and lets it draw its own intermediate state.
	 */
	private SemiAutomated semiAutomated;
	/**
	 * Null until a detection result is adopted, then MeasureManager.INTERN_CRS; hasResults reads
	 * only this field, so crs and measureObject are set and cleared together.
	 */
	private String crs;
	/**
	 * The finished line in crs; it is transformed into the target CRS on every draw rather than
	 * cached per CRS.
	 */
	private MeasureObject measureObject;
	/**
	 * Formatted lengths under the keys lengthXYZ, lengthXY and lengthZ, rebuilt by setLabels and
	 * emptied by clearResults.
	 */
	private HashMap<String,String> labels;
	/**
	 * Set and cleared through setSaved and clearSaved; clearResults also resets it, so a new
	 * result starts unsaved.
	 */
	private boolean saved;
	private EditUtil editUtil;
	
	
	/**
	 * Each control gets its own EditUtil and SemiAutomated bound to the same manager, and the
	 * labels map is created here so clearResults and setLabels always have a map to clear.
	 */
	public MeasureBreakline2Points(MeasureManager measureManager) {
		this.measureManager = measureManager;
		editUtil = new EditUtil(this.measureManager,this,false);
		semiAutomated = new SemiAutomated(this.measureManager,DetectorManager.FEATURETYPE_BREAKLINE);
		labels = new HashMap<String,String>();
	}
	
	@Override
	public int getType() {
		return MeasureControlType.LINE; 
	}
	
	@Override
	public int getMeasureType() {
		// Derived from the breakline feature type with a second argument of 0, so the reported
		// type follows whatever DetectorManager maps that feature to.
		return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_BREAKLINE,0);
	}

	@Override
	public int getMode() {
		return 43;
	}

	@Override
	public String getDescription() {
		// Reuses the static title, so the description and the panel heading show the same text.
		return getTitle();
	}
	
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.breakline_2points","Separation Line with 2 points");
	}

	@Override
	public boolean acceptsMeasureClick() {
		// Clicks are refused while the detector is busy and accepted again once it is not.
		if(semiAutomated.busy())return false;
		return true;
	}

	@Override
	public void clearResults(int mouseButton) {
		// Stops any running detection before dropping the result; the mouse button argument is
		// ignored, so every button clears the same state.
		semiAutomated.stop();
		// Clearing crs is what makes hasResults false for every other method.
		crs = null;
		measureObject = null;
		labels.clear();
		saved = false;
	}
	
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double error,boolean hideError) {
		// Without a result, placeholder rows are returned in the same order as the filled case,
		// with the manager's rows requested with true instead of false.
		if(!hasResults()) {
			ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy","Length XY")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz","Length XYZ")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z","Length Z")));
			measureManager.addLinearReferenceInfoProperty(list,true);
			measureManager.addCenterZRangeInfoProperty(list,true);
			if(!hideError) {
				list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
			}
			else {
				// With the error hidden, a default row takes its slot so the rows after it keep
				// their position.
				list.add(InfoProperty.getDefaultInfoProperty());
			}
			//fill up the remaining result rows
			for(int size=list.size();size<MeasureManager.MAX_LABELS_RESULT;size++) {
				// Pads up to MeasureManager.MAX_LABELS_RESULT; if the list is already that long or
				// longer, nothing is added and nothing is removed.
				list.add(InfoProperty.getDefaultInfoProperty());
			}
			return list;
		}
		// Values come from the labels map filled by setLabels; a missing key gives the row a null
		// value.
		String textLabelsLengthXYZ = labels.get("lengthXYZ");
		String textLabelsLengthXY = labels.get("lengthXY");
		String textLabelsLengthZ = labels.get("lengthZ");
		ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
		// Rows are ordered XY, XYZ, Z, while setLabels writes XYZ first; each row gets the current
		// display unit suffix.
		list.add(new InfoProperty("lengthXY",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY"),textLabelsLengthXY,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		list.add(new InfoProperty("lengthXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ"),textLabelsLengthXYZ,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		list.add(new InfoProperty("lengthZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z"),textLabelsLengthZ,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		// Called with false here and true in the empty branch, so the manager can tell the two
		// cases apart.
		measureManager.addLinearReferenceInfoProperty(list,false);
		measureManager.addCenterZRangeInfoProperty(list,false);
		if(!hideError) {
			// The error is the caller's value, not taken from the line, formatted by
			// Numbers.doubleToString with 3 as the precision argument and no unit.
			list.add(new InfoProperty("errorXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"),Numbers.doubleToString(error,3),""));
		}
		else {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		//fill up the remaining result rows
		for(int size=list.size();size<MeasureManager.MAX_LABELS_RESULT;size++) {
			list.add(InfoProperty.getDefaultInfoProperty());
		}
		return list;
	}
	
	@Override
	public boolean hasResults() {
		// crs doubles as the result flag; measureObject is only set on the same path.
		if(crs!=null)return true;
		return false;
	}
	
	@Override
	public String getCRS() {
		return crs;
	}
	
	@Override
	public void drawMeasurement(Graphics2D g2d,ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String displayMeasureCRS, OPoint3D mouseWorldPosition, Point mousePosition, Rectangle focusRect,GraphicAttributes ga,boolean measureStartedInOneViewer,boolean measureStartedInMultiViewer,boolean showArrowMeasureStartedInMultiViewer) {
		// The branches are the workflow stages checked in order: finished result, detection in
		// progress, detection just finished, one point picked, two points picked, then
		// cross-viewer hints.
		if(hasResults()) {
			// The stored line is transformed into the viewer's display CRS on every paint, while
			// the stored copy stays in INTERN_CRS.
			SpatialObject resp = measureObject.transformTo(displayMeasureCRS).getObject();
			//draw line
			DrawGraphicsUtil.drawSpatialLine(resp,viewProjection,g2d,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
			DrawGraphicsUtil.drawLimitedSpatialPoints(viewer,resp,viewProjection,mousePosition,g2d,ga.getHandler(),ga.getHandlerComposite(),ga.getLimitedImageValue());
			//draw labels
			if(ga.showLabels()) {
				// Only the XYZ length is shown on the line itself; XY and Z appear in the info
				// rows.
				DrawGraphicsUtil.drawLineLabel(measureManager,resp,viewProjection,g2d,DrawUtil.getLabel(measureManager,labels,"lengthXYZ",1),ga.getTextColorLabels(),ga.getFontLabels(),ga.getFillColorLabels(),ga.getFillCompositeLabels(),ga.getOutlineColorLabels(),ga.getOutlineCompositeLabels(),ga.getOutlineStrokeLabels());
			}
			return;
		}
		else if(semiAutomated.drawIntermediateResults(g2d,viewProjection))return;
		else if(semiAutomated.hasResults()) {
			// Adopts the detector result; setting crs here makes hasResults true, so the next
			// paint takes the first branch instead.
			crs = MeasureManager.INTERN_CRS;
			// The detector's object is rebuilt as a line measure object in INTERN_CRS before the
			// detector's own results are cleared.
			measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(),crs);
			semiAutomated.clearResults();
			measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
			// Labels are built only after measureObject is set, since setLabels measures it and
			// also updates the manager's bounds coordinate.
			setLabels();
			// The result was adopted during painting, so a refresh is requested to draw the
			// adopted line in the views.
			measureManager.refresh(true);
			return;
		}
		else if(pointMeasurements.length==1) {
			// Picks are converted into the display CRS; if conversion gives anything other than
			// one point, nothing is drawn here and control falls through to the cross-viewer hints
			// below.
			ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements,displayMeasureCRS);
			if(points.size()==1) {
				OPoint3D p0 = points.get(0);
				// Without a mouse world position, only the handle of the first point is drawn.
				if(mouseWorldPosition!=null) {
					//draw line between p0 and mouse position
					DrawGraphicsUtil.drawArrowLine(g2d,viewProjection,p0,mouseWorldPosition,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
				}
				//draw handlers
				DrawGraphicsUtil.drawSpatialCoordinate(p0.getCoordinate(),viewProjection,g2d,ga.getHandler(),ga.getHandlerComposite());
				return;
			}
		}
		else if(pointMeasurements.length==2) {
			ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements,displayMeasureCRS);
			if(points.size()==2) {
				//start the detection between the two points
				OPoint3D p0 = points.get(0);
				OPoint3D p1 = points.get(1);
				// Detection starts from the two picks in display CRS, with an empty TreeMap as the
				// last argument; acceptsMeasureClick then refuses clicks while the detector
				// reports busy.
				semiAutomated.start(new OPoint3D[]{p0,p1},displayMeasureCRS,new TreeMap<Integer, ArrayList<Integer[]>>());
				return;
			}
		}
		// Reached when no earlier branch returned, including when the picks could not all be
		// converted; in single-viewer mode no cross-viewer hint is drawn.
		if(measureManager.isMeasureIn1Viewer())return;
		else if(mousePosition!=null && viewerMeasurements.length==1) {
			// One viewer measurement plus a mouse position: an arrow from that pick toward the
			// mouse.
			DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(viewerMeasurements[0],mousePosition,viewProjection,g2d,focusRect,ga.getHandler(),ga.getHandlerComposite(),ga.getLineColor(),ga.getLineComposite(), ga.getLineStroke(),true);
		}
		else if(viewerMeasurements.length==2) {
			// Two viewer measurements: an arrow between them, drawn even when there is no mouse
			// position.
			DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(viewerMeasurements[0],viewerMeasurements[1],viewProjection,g2d,focusRect,ga.getHandler(),ga.getHandlerComposite(),ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke(), true);
		}
	}

	@Override
	public boolean canStopMeasurement() {
		// Never offers a manual stop; in this class the only path to a result is the detector
		// branch of drawMeasurement.
		return false;
	}

	@Override
	public boolean isMeasureOnMap2DPossible() {
		// Map 2D measuring is reported as not possible, yet drawOnMap2D still paints a result or a
		// one-point preview when it is called.
		return false;
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions action) {}

	@Override
	public void drawOnMap2D(Graphics2D g2d,PointMeasurement[] pointMeasurements,ViewDefinition viewDefinition,AffineTransform transform,OPoint3D mouseWorldPosition,GraphicAttributes ga) {
		if(hasResults()) {
			// Transformed into the map view's CRS and drawn through the given affine transform; no
			// handles or labels are drawn on the map.
			SpatialObject resp = measureObject.transformTo(viewDefinition.getCRS()).getObject();
			//draw line
			DrawGraphicsUtil.drawSpatialLineOnMap2D(resp,transform,g2d,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
		}
		else {
			// The map path never starts detection, so with two picks and no result nothing is
			// drawn here.
			ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements,viewDefinition.getCRS());
			if(points.size()==1) {
				OPoint3D p0 = points.get(0);
				if(mouseWorldPosition!=null) {
					//draw line between p0 and mouse position
					DrawGraphicsUtil.drawArrowLineOnMap2D(g2d,transform,p0,mouseWorldPosition,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
				}
				//draw handlers
				DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(p0.getCoordinate(),transform,g2d,ga.getHandler(),ga.getHandlerComposite());
			}
		}
	}

	@Override
	public MeasureObject[] getMeasureObjects() {
		// Always a one-element array; the element is null until a result exists.
		return new MeasureObject[] {measureObject};
	}

	@Override
	public MeasureObject getSpatialObject(String simplifiedCRS) {
		if(hasResults()) {
			// Converted into the requested CRS by MeasureObjectUtil; null without a result.
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject,simplifiedCRS);
		}
		else return null;
	}

	@Override
	public MeasureObject getSpatialObject2(int measureType, String simplifiedCRS) {
		// No second object exists for this control, whatever the measure type.
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int measureType, String simplifiedCRS) {
		// measureType is ignored; the list is built from the single line.
		if(hasResults()) {
			return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject,simplifiedCRS);
		}
		else return null;
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}
	
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> arrayList) {
		// Accepts the cross-viewer state once two or more viewer measurements are present.
		if(arrayList.size()>=2) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer,ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
		// Handle editing is forwarded to EditUtil, which was built with this control as its second
		// argument.
		return editUtil.canReplaceMeasureHandle(viewer,viewerMeasurements,me);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer,ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
		editUtil.replaceMeasureHandle(viewer,viewerMeasurements,me);
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent me) {
		// The constant 2 is passed to EditUtil's check as it stands.
		return editUtil.canRemoveMeasureHandle(viewer,me,2);
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent me) {
		editUtil.removeMeasureHandle(viewer,me);
	}
	
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
		return false;
	}
	
	@Override
	public boolean aboveLineSegment(ViewerComponent viewer,ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
		return editUtil.aboveLineSegment(viewer,viewerMeasurements,me);
	}
	
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
		return editUtil.addPointWhenAboveLineSegment(mapViewer,viewerMeasurements,me);
	}
	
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
	
	/**
	 * Outside replacement is ignored, so in this class crs and measureObject change only through
	 * detection adoption and clearResults.
	 */
	@Override
	public void setNewSpatialObject(String crs, SpatialObject so) {}
	
	@Override
	public void changedMeasureOptions() {}
	
	@Override
	public SpatialBox getDisplayBox(String simplifiedCRS) {
		return null;
	}
	
	@Override
	public void setDisplayBox(SpatialBox so) {}

	@Override
	public void createPointCloudSelection() {}

	@Override
	public DisplayHotspotList getDisplayHandles(String simplifiedCRS) {
		return null;
	}
	
	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}

	/**
	 * Reads measureObject, so it gives meaningful labels only once a result has been adopted in
	 * drawMeasurement.
	 */
	@Override
	public void setLabels() {
		// Cleared first, so strings from an earlier line never survive into the new labels.
		labels.clear();
		// The lengths array is read by position: index 0 is XYZ, 1 is XY and 2 is Z, all measured
		// in INTERN_CRS and then formatted in the manager's unit with 3 passed as the precision.
		double[] val = MeasureObjectUtil.calculateLengths(measureObject,MeasureManager.INTERN_CRS);
		String textLabelsLengthXYZ = measureManager.getUnitValue1(val[0],3,false);
		labels.put("lengthXYZ",textLabelsLengthXYZ);
		String textLabelsLengthXY = measureManager.getUnitValue1(val[1],3,false);
		labels.put("lengthXY",textLabelsLengthXY);
		String textLabelsLengthZ = measureManager.getUnitValue1(val[2],3,false);
		labels.put("lengthZ",textLabelsLengthZ);
		// Also pushes the line's bounds coordinate to the manager as a side effect of building the
		// labels.
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}

	/**
	 * @return simple null or Double object with a function result
	 */
	@Override
	public Double getAttributeFormula(int attribute,String simplifiedCRS,MapViewer mapViewer) {
		// Without a result every attribute is null, including the linear reference and center Z
		// values that would otherwise come from the manager.
		if(!hasResults())return null;
		// Only the three length attributes are computed from the line, always in INTERN_CRS
		// regardless of simplifiedCRS; linear reference and center Z attributes come from the
		// manager, and every other code, known or unknown, yields null.
		if(attribute==MeasureAttributeFunction.POINT1_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT1_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT1_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT1_GROUND_HEIGHT)return null;
		else if(attribute==MeasureAttributeFunction.POINT2_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT2_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT2_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT2_GROUND_HEIGHT)return null;
		else if(attribute==MeasureAttributeFunction.DISTANCE_XYZ)return null;
		else if(attribute==MeasureAttributeFunction.DISTANCE_XY)return null;
		else if(attribute==MeasureAttributeFunction.DISTANCE_X)return null;
		else if(attribute==MeasureAttributeFunction.DISTANCE_Y)return null;
		else if(attribute==MeasureAttributeFunction.DISTANCE_Z)return null;
		else if(attribute==MeasureAttributeFunction.LENGTH_XYZ)return MeasureObjectUtil.getLengthXYZ(measureObject,MeasureManager.INTERN_CRS);
		else if(attribute==MeasureAttributeFunction.LENGTH_XY)return MeasureObjectUtil.getLengthXY(measureObject,MeasureManager.INTERN_CRS);
		else if(attribute==MeasureAttributeFunction.LENGTH_Z)return MeasureObjectUtil.getLengthZ(measureObject,MeasureManager.INTERN_CRS);
		else if(attribute==MeasureAttributeFunction.AREA_XYZ)return null;
		else if(attribute==MeasureAttributeFunction.AREA_XY)return null;
		else if(attribute==MeasureAttributeFunction.SLOPE)return null;
		else if(attribute==MeasureAttributeFunction.SLANT)return null;
		else if(attribute==MeasureAttributeFunction.DISTANCE_OVER_CURVE)return null;
		else if(attribute==MeasureAttributeFunction.CLEARANCE)return null;
		else if(attribute==MeasureAttributeFunction.SPAN)return null;
		else if(attribute==MeasureAttributeFunction.LREF_LENGTH)return measureManager.getLinearReferenceAttributeFormulaLength();
		else if(attribute==MeasureAttributeFunction.WIDTH_RAIL)return null;
		else if(attribute==MeasureAttributeFunction.LENGTH_XYZ_2)return null;
		else if(attribute==MeasureAttributeFunction.LENGTH_XY_2)return null;
		else if(attribute==MeasureAttributeFunction.LENGTH_Z_2)return null;
		else if(attribute==MeasureAttributeFunction.RADIUS_CIRCLE)return null;
		else if(attribute==MeasureAttributeFunction.CENTER_POINT_X)return null;
		else if(attribute==MeasureAttributeFunction.CENTER_POINT_Y)return null;
		else if(attribute==MeasureAttributeFunction.CENTER_POINT_Z)return null;
		else if(attribute==MeasureAttributeFunction.LREF_DISTANCE_XYZ)return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		else if(attribute==MeasureAttributeFunction.LREF_DISTANCE_XY)return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		else if(attribute==MeasureAttributeFunction.LREF_DISTANCE_Z)return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		else if(attribute==MeasureAttributeFunction.LREF_TIMESTAMP)return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		else if(attribute==MeasureAttributeFunction.CENTER_Z_RANGE)return measureManager.getCenterZRangeAttributeFormula();
		else if(attribute==MeasureAttributeFunction.CENTER_Z_MIN)return measureManager.getCenterZMinAttributeFormula();
		else if(attribute==MeasureAttributeFunction.CENTER_Z_MAX)return measureManager.getCenterZMaxAttributeFormula();
		else if(attribute==MeasureAttributeFunction.POINT3_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT4_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT5_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT6_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT7_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT8_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT9_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT10_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT11_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT12_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT13_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT14_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT15_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT16_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT17_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT18_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT19_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT20_X)return null;
		else if(attribute==MeasureAttributeFunction.POINT3_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT4_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT5_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT6_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT7_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT8_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT9_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT10_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT11_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT12_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT13_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT14_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT15_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT16_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT17_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT18_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT19_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT20_Y)return null;
		else if(attribute==MeasureAttributeFunction.POINT3_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT4_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT5_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT6_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT7_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT8_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT9_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT10_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT11_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT12_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT13_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT14_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT15_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT16_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT17_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT18_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT19_Z)return null;
		else if(attribute==MeasureAttributeFunction.POINT20_Z)return null;
		else if(attribute==MeasureAttributeFunction.ANGLE)return null;
		else return null;
	}
	
	/**
	 * @return simple null or Integer object with a function result
	 */
	@Override
	public Integer getAttributeFormulaInt(int attribute) {
		// Returns null in every case, the attachments branch included.
		if(!hasResults())return null;
		if(attribute==MeasureAttributeFunction.ATTACHMENTS)return null;
		return null;
	}
	
	/**
	 * Lists exactly the three length attributes that getAttributeFormula computes from the line
	 * itself.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(MeasureAttributeFunction.LENGTH_XYZ);
		list.add(MeasureAttributeFunction.LENGTH_XY);
		list.add(MeasureAttributeFunction.LENGTH_Z);
		return list;
	}
}
