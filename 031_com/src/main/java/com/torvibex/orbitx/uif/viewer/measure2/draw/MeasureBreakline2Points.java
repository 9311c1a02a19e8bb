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

public class MeasureBreakline2Points extends MeasureControl {
	private MeasureManager measureManager;
	private SemiAutomated semiAutomated;
	private String crs;
	private MeasureObject measureObject;
	private HashMap<String,String> labels;
	private boolean saved;
	private EditUtil editUtil;
	
	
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
		return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_BREAKLINE,0);
	}

	@Override
	public int getMode() {
		return 43;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}
	
	public static String getTitle() {
		// The second argument is the text shown when the language key is missing.
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.breakline_2points","Separation Line with 2 points");
	}

	@Override
	public boolean acceptsMeasureClick() {
		// This blocks a third click while detection between the two points is still running.
		if(semiAutomated.busy())return false;
		return true;
	}

	@Override
	public void clearResults(int mouseButton) {
		// Running detection is stopped before the result is dropped, so a late detector result
		// cannot bring back a cleared line. The saved flag is reset along with the result.
		semiAutomated.stop();
		crs = null;
		measureObject = null;
		labels.clear();
		saved = false;
	}
	
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double error,boolean hideError) {
		if(!hasResults()) {
			ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy","Length XY")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz","Length XYZ")));
			list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z","Length Z")));
			measureManager.addLinearReferenceInfoProperty(list,true);
			measureManager.addCenterZRangeInfoProperty(list,true);
			// When the error is hidden, a default placeholder row keeps the same row count, so
			// later rows do not shift.
			if(!hideError) {
				list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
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
		// The labels map is filled by setLabels() when the line is adopted, so these texts match
		// the last computed lengths.
		String textLabelsLengthXYZ = labels.get("lengthXYZ");
		String textLabelsLengthXY = labels.get("lengthXY");
		String textLabelsLengthZ = labels.get("lengthZ");
		ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
		// Row order is XY, XYZ, Z here, but the label on the line itself uses XYZ.
		list.add(new InfoProperty("lengthXY",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY"),textLabelsLengthXY,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		list.add(new InfoProperty("lengthXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ"),textLabelsLengthXYZ,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		list.add(new InfoProperty("lengthZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z"),textLabelsLengthZ,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
		measureManager.addLinearReferenceInfoProperty(list,false);
		measureManager.addCenterZRangeInfoProperty(list,false);
		if(!hideError) {
			// The error is formatted with three decimals and has no unit suffix.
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
		// Results exist exactly while crs is set. crs and measureObject are set together in
		// drawMeasurement and cleared together in clearResults.
		if(crs!=null)return true;
		return false;
	}
	
	@Override
	public String getCRS() {
		return crs;
	}
	
	@Override
	public void drawMeasurement(Graphics2D g2d,ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String displayMeasureCRS, OPoint3D mouseWorldPosition, Point mousePosition, Rectangle focusRect,GraphicAttributes ga,boolean measureStartedInOneViewer,boolean measureStartedInMultiViewer,boolean showArrowMeasureStartedInMultiViewer) {
		// Repainting drives the whole measurement. A stored line is drawn first, then the
		// detector's intermediate output, then a finished detection is adopted. Otherwise the one-
		// or two-click preview is drawn.
		if(hasResults()) {
			// The line is kept in the internal CRS and reprojected to the display CRS on every
			// repaint.
			SpatialObject resp = measureObject.transformTo(displayMeasureCRS).getObject();
			//draw line
			DrawGraphicsUtil.drawSpatialLine(resp,viewProjection,g2d,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
			DrawGraphicsUtil.drawLimitedSpatialPoints(viewer,resp,viewProjection,mousePosition,g2d,ga.getHandler(),ga.getHandlerComposite(),ga.getLimitedImageValue());
			//draw labels
			if(ga.showLabels()) {
				DrawGraphicsUtil.drawLineLabel(measureManager,resp,viewProjection,g2d,DrawUtil.getLabel(measureManager,labels,"lengthXYZ",1),ga.getTextColorLabels(),ga.getFontLabels(),ga.getFillColorLabels(),ga.getFillCompositeLabels(),ga.getOutlineColorLabels(),ga.getOutlineCompositeLabels(),ga.getOutlineStrokeLabels());
			}
			return;
		}
		else if(semiAutomated.drawIntermediateResults(g2d,viewProjection))return;
		else if(semiAutomated.hasResults()) {
			// The detector's line is adopted here, stored in MeasureManager.INTERN_CRS, and crs is
			// set first because hasResults() keys on it. From the next repaint on, the first
			// branch draws the stored line.
			crs = MeasureManager.INTERN_CRS;
			measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(),crs);
			// The detector's result is cleared only after it has been copied, so later repaints do
			// not build the line a second time.
			semiAutomated.clearResults();
			measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
			// Labels must be computed before the refresh so that the repaint it starts already has
			// the length texts to draw.
			setLabels();
			measureManager.refresh(true);
			return;
		}
		else if(pointMeasurements.length==1) {
			ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements,displayMeasureCRS);
			// When fewer world points resolve than were clicked, nothing is drawn here and control
			// falls through to the viewer arrows below.
			if(points.size()==1) {
				OPoint3D p0 = points.get(0);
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
				// Detection starts as soon as two world points resolve and no line has been stored
				// yet. acceptsMeasureClick() refuses more clicks while the detector is busy.
				semiAutomated.start(new OPoint3D[]{p0,p1},displayMeasureCRS,new TreeMap<Integer, ArrayList<Integer[]>>());
				return;
			}
		}
		// When measuring in a single viewer, there are no cross-viewer arrows to draw.
		if(measureManager.isMeasureIn1Viewer())return;
		else if(mousePosition!=null && viewerMeasurements.length==1) {
			DrawGraphicsUtil.drawArrowWhenMeasureIn2ViewersMouse(viewerMeasurements[0],mousePosition,viewProjection,g2d,focusRect,ga.getHandler(),ga.getHandlerComposite(),ga.getLineColor(),ga.getLineComposite(), ga.getLineStroke(),true);
		}
		else if(viewerMeasurements.length==2) {
			DrawGraphicsUtil.drawArrowWhenMeasureIn2Viewers(viewerMeasurements[0],viewerMeasurements[1],viewProjection,g2d,focusRect,ga.getHandler(),ga.getHandlerComposite(),ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke(), true);
		}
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
	public void getMeasureMap2Actions(Measure2DActions action) {}

	@Override
	public void drawOnMap2D(Graphics2D g2d,PointMeasurement[] pointMeasurements,ViewDefinition viewDefinition,AffineTransform transform,OPoint3D mouseWorldPosition,GraphicAttributes ga) {
		// On the 2D map a stored line is drawn without handles or labels, and before that only a
		// one-point preview is shown.
		if(hasResults()) {
			SpatialObject resp = measureObject.transformTo(viewDefinition.getCRS()).getObject();
			//draw line
			DrawGraphicsUtil.drawSpatialLineOnMap2D(resp,transform,g2d,ga.getLineColor(),ga.getLineComposite(),ga.getLineStroke());
		}
		else {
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
		// Before a result exists, the array holds a single null element rather than being empty.
		return new MeasureObject[] {measureObject};
	}

	@Override
	public MeasureObject getSpatialObject(String simplifiedCRS) {
		if(hasResults()) {
			// This returns null until a line has been adopted.
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject,simplifiedCRS);
		}
		else return null;
	}

	@Override
	public MeasureObject getSpatialObject2(int measureType, String simplifiedCRS) {
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int measureType, String simplifiedCRS) {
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
		// Two or more viewer measurements are enough to treat the picking as complete.
		if(arrayList.size()>=2) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer,ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
		return editUtil.canReplaceMeasureHandle(viewer,viewerMeasurements,me);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer,ViewerMeasurement[] viewerMeasurements, MouseEvent me) {
		editUtil.replaceMeasureHandle(viewer,viewerMeasurements,me);
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent me) {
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

	@Override
	public void setLabels() {
		labels.clear();
		// The lengths are read by index here: 0 is XYZ, 1 is XY and 2 is Z. Each is formatted with
		// three decimals in the display unit.
		double[] val = MeasureObjectUtil.calculateLengths(measureObject,MeasureManager.INTERN_CRS);
		String textLabelsLengthXYZ = measureManager.getUnitValue1(val[0],3,false);
		labels.put("lengthXYZ",textLabelsLengthXYZ);
		String textLabelsLengthXY = measureManager.getUnitValue1(val[1],3,false);
		labels.put("lengthXY",textLabelsLengthXY);
		String textLabelsLengthZ = measureManager.getUnitValue1(val[2],3,false);
		labels.put("lengthZ",textLabelsLengthZ);
		// Besides the labels, this also updates the manager's bounds coordinate, so it should run
		// whenever the line changes.
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}

	/**
	 * @return simple null or Double object with a function result
	 */
	@Override
	public Double getAttributeFormula(int attribute,String simplifiedCRS,MapViewer mapViewer) {
		// Without a result, every attribute is null. Only the length codes 41–43, the
		// linear-reference codes 67 and 76–79, and the centre-Z codes 80–82 yield values. All
		// other codes return null.
		if(!hasResults())return null;
		if(attribute==11)return null;
		else if(attribute==12)return null;
		else if(attribute==13)return null;
		else if(attribute==17)return null;
		else if(attribute==21)return null;
		else if(attribute==22)return null;
		else if(attribute==23)return null;
		else if(attribute==27)return null;
		else if(attribute==31)return null;
		else if(attribute==32)return null;
		else if(attribute==33)return null;
		else if(attribute==34)return null;
		else if(attribute==35)return null;
		else if(attribute==41)return MeasureObjectUtil.getLengthXYZ(measureObject,MeasureManager.INTERN_CRS);
		else if(attribute==42)return MeasureObjectUtil.getLengthXY(measureObject,MeasureManager.INTERN_CRS);
		else if(attribute==43)return MeasureObjectUtil.getLengthZ(measureObject,MeasureManager.INTERN_CRS);
		else if(attribute==51)return null;
		else if(attribute==52)return null;
		else if(attribute==61)return null;
		else if(attribute==62)return null;
		else if(attribute==63)return null;
		else if(attribute==64)return null;
		else if(attribute==65)return null;
		else if(attribute==67)return measureManager.getLinearReferenceAttributeFormulaLength();
		else if(attribute==68)return null;
		else if(attribute==69)return null;
		else if(attribute==70)return null;
		else if(attribute==71)return null;
		else if(attribute==72)return null;
		else if(attribute==73)return null;
		else if(attribute==74)return null;
		else if(attribute==75)return null;
		else if(attribute==76)return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		else if(attribute==77)return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		else if(attribute==78)return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		else if(attribute==79)return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		else if(attribute==80)return measureManager.getCenterZRangeAttributeFormula();
		else if(attribute==81)return measureManager.getCenterZMinAttributeFormula();
		else if(attribute==82)return measureManager.getCenterZMaxAttributeFormula();
		else if(attribute==83)return null;
		else if(attribute==84)return null;
		else if(attribute==85)return null;
		else if(attribute==86)return null;
		else if(attribute==87)return null;
		else if(attribute==88)return null;
		else if(attribute==89)return null;
		else if(attribute==90)return null;
		else if(attribute==91)return null;
		else if(attribute==92)return null;
		else if(attribute==93)return null;
		else if(attribute==94)return null;
		else if(attribute==95)return null;
		else if(attribute==96)return null;
		else if(attribute==97)return null;
		else if(attribute==98)return null;
		else if(attribute==99)return null;
		else if(attribute==100)return null;
		else if(attribute==101)return null;
		else if(attribute==102)return null;
		else if(attribute==103)return null;
		else if(attribute==104)return null;
		else if(attribute==105)return null;
		else if(attribute==106)return null;
		else if(attribute==107)return null;
		else if(attribute==108)return null;
		else if(attribute==109)return null;
		else if(attribute==110)return null;
		else if(attribute==111)return null;
		else if(attribute==112)return null;
		else if(attribute==113)return null;
		else if(attribute==114)return null;
		else if(attribute==115)return null;
		else if(attribute==116)return null;
		else if(attribute==117)return null;
		else if(attribute==118)return null;
		else if(attribute==119)return null;
		else if(attribute==120)return null;
		else if(attribute==121)return null;
		else if(attribute==122)return null;
		else if(attribute==123)return null;
		else if(attribute==124)return null;
		else if(attribute==125)return null;
		else if(attribute==126)return null;
		else if(attribute==127)return null;
		else if(attribute==128)return null;
		else if(attribute==129)return null;
		else if(attribute==130)return null;
		else if(attribute==131)return null;
		else if(attribute==132)return null;
		else if(attribute==133)return null;
		else if(attribute==134)return null;
		else if(attribute==135)return null;
		else if(attribute==136)return null;
		else if(attribute==138)return null;
		else return null;
	}
	
	/**
	 * @return simple null or Integer object with a function result
	 */
	@Override
	public Integer getAttributeFormulaInt(int attribute) {
		// This control has no integer attributes, so the result is always null.
		if(!hasResults())return null;
		if(attribute==137)return null;
		return null;
	}
	
	/**
	 * These are the attribute codes getAttributeFormula answers with line lengths. Keep this list
	 * and those branches in step.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(41);
		list.add(42);
		list.add(43);
		return list;
	}
}
