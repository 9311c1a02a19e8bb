/*
 * A measuring control that turns a single clicked point into a ridge line found by a
 * semi-automated detector, then reports and draws that line's lengths. Repaints drive the work:
 * drawMeasurement starts the detector once exactly one handle exists, draws its intermediate
 * output while it runs, and on the first repaint after it finishes adopts the result as a line in
 * the manager's internal CRS. The crs field doubles as the "has results" flag, so clearResults
 * must null it to return the control to its waiting state. Length labels are computed once at
 * adoption into labelValues and then read by the info panel and the label drawing. Handle editing
 * is passed straight to EditUtil.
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

public class MeasureRidge1Point extends MeasureControl {
	private MeasureManager manager;
	private SemiAutomated semiAutomated;
	/**
	 * Non-null only after a detector result has been adopted (always MeasureManager.INTERN_CRS
	 * then); hasResults tests this field rather than measureObject, so the two must be set and
	 * cleared together.
	 */
	private String crs;
	/**
	 * Line built from the detector's output in the internal CRS; every reader guards with
	 * hasResults except getMeasureObjects, which can hand out a one-element array holding null.
	 */
	private MeasureObject measureObject;
	/**
	 * Preformatted length strings under the keys "lengthXYZ", "lengthXY" and "lengthZ", filled by
	 * setLabels and read by getInfoProperties and the label drawing; empty until a result is
	 * adopted.
	 */
	private HashMap<String,String> labelValues;
	/**
	 * Plain flag toggled by setSaved and clearSaved and reset by clearResults; nothing else in
	 * this class reads it.
	 */
	private boolean saved;
	private EditUtil editUtil;
	
	public MeasureRidge1Point(MeasureManager manager) {
		this.manager = manager;
		// All handle replace, remove and insert requests below are forwarded to this helper, which
		// receives this control and a false flag.
		this.editUtil = new EditUtil(manager,this,false);
		// Bound to the ridge feature type; it owns the detection run that drawMeasurement starts
		// and polls.
		this.semiAutomated = new SemiAutomated(manager,DetectorManager.FEATURETYPE_RIDGE);
		this.labelValues = new HashMap<String, String>();
	}
	
	public int getType() {
		return MeasureControlType.LINE;
	}
	
	public int getMeasureType() {
		// Spatial type is looked up from the ridge feature type with a fixed second argument of 0.
		return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_RIDGE,0);
	}
	
	public int getMode() {
		return 28;
	}
	
	public String getDescription() {
		return MeasureRidge1Point.getTitle();
	}
	
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.ridge_1point","Ridge with 1 point");
	}
	
	/**
	 * While the detector is busy, clicks are refused so no new handle arrives during a run that
	 * was started from the previous one.
	 */
	public boolean acceptsMeasureClick() {
		boolean accepted = true;
		if(this.semiAutomated.busy()) {
			accepted = false;
		}
		return accepted;
	}
	
	/**
	 * The index argument is ignored; the detector is stopped first so a run in progress cannot
	 * finish and be adopted after the fields are reset.
	 */
	public void clearResults(int index) {
		this.semiAutomated.stop();
		this.crs = null;
		this.measureObject = null;
		this.labelValues.clear();
		this.saved = false;
	}
	
	public String getCRS() {
		return this.crs;
	}
	
	public boolean canStopMeasurement() {
		return false;
	}
	
	public boolean isMeasureOnMap2DPossible() {
		return false;
	}
	
	public void getMeasureMap2Actions(Measure2DActions actions) {
		return;
	}
	
	public MeasureObject[] getMeasureObjects() {
		// Returns a one-element array even without results, in which case its element is null.
		return new MeasureObject[] {this.measureObject};
	}
	
	/**
	 * The given crs is used only for the conversion; without results the method returns null
	 * instead of an empty object.
	 */
	public MeasureObject getSpatialObject(String crs) {
		MeasureObject measureObjectSpatial = null;
		if(hasResults()) {
			measureObjectSpatial = MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(this.measureObject,crs);
		}
		return measureObjectSpatial;
	}
	
	public MeasureObject getSpatialObject2(int index,String crs) {
		return null;
	}
	
	/**
	 * Like getSpatialObject, but returns the line as a list, or null when there are no results.
	 */
	public ArrayList<MeasureObject> getSpatialObjects(int type,String crs) {
		ArrayList<MeasureObject> measureObjects = null;
		if(hasResults()) {
			measureObjects = MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(this.measureObject,crs);
		}
		return measureObjects;
	}
	
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}
	
	public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent,ViewerMeasurement[] measurements,MouseEvent mouseEvent) {
		return this.editUtil.canReplaceMeasureHandle(viewerComponent,measurements,mouseEvent);
	}
	
	public void replaceMeasureHandle(ViewerComponent viewerComponent,ViewerMeasurement[] measurements,MouseEvent mouseEvent) {
		this.editUtil.replaceMeasureHandle(viewerComponent,measurements,mouseEvent);
	}
	
	public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent,MouseEvent mouseEvent) {
		// Unlike the other handle methods, this passes a fixed extra argument of 2 to the helper.
		return this.editUtil.canRemoveMeasureHandle(viewerComponent,mouseEvent,2);
	}
	
	public void removeMeasureHandle(ViewerComponent viewerComponent,MouseEvent mouseEvent) {
		this.editUtil.removeMeasureHandle(viewerComponent,mouseEvent);
	}
	
	/**
	 * True for any non-empty list; the measurements themselves are not inspected.
	 */
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		boolean check;
		if(viewerMeasurements.size() > 0) {
			check = true;
		}
		else {
			check = false;
		}
		return check;
	}
	
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> handles) {
		return false;
	}
	
	public boolean aboveLineSegment(ViewerComponent viewerComponent,ViewerMeasurement[] measurements,MouseEvent mouseEvent) {
		return this.editUtil.aboveLineSegment(viewerComponent,measurements,mouseEvent);
	}
	
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,ViewerMeasurement[] measurements,MouseEvent mouseEvent) {
		return this.editUtil.addPointWhenAboveLineSegment(mapViewer,measurements,mouseEvent);
	}
	
	public void setSaved() {
		this.saved = true;
	}
	
	public void clearSaved() {
		this.saved = false;
	}
	
	public boolean isSaved() {
		return this.saved;
	}
	
	public void setNewSpatialObject(String crs,SpatialObject spatialObject) {
		return;
	}
	
	public SpatialBox getDisplayBox(String viewerId) {
		return null;
	}
	
	public void setDisplayBox(SpatialBox displayBox) {
		return;
	}
	
	public void createPointCloudSelection() {
		return;
	}
	
	public DisplayHotspotList getDisplayHandles(String viewerId) {
		return null;
	}
	
	/**
	 * Results exist exactly when crs has been set by adopting a detector result in
	 * drawMeasurement.
	 */
	public boolean hasResults() {
		boolean results;
		if(this.crs != null) {
			results = true;
		}
		else {
			results = false;
		}
		return results;
	}
	
	public void changedMeasureOptions() {
		return;
	}
	
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}
	
	/**
	 * Both branches build the same row order (Length XY, Length XYZ, Length Z, linear reference,
	 * center Z range, error or default), so the panel layout does not shift when results arrive;
	 * only the values differ.
	 */
	public ArrayList<InfoProperty> getInfoProperties(double error,boolean addWarningWhenIssue) {
		ArrayList<InfoProperty> infoFields;
		if(!hasResults()) {
			infoFields = new ArrayList<InfoProperty>();
			// Without results the rows carry titles but no values, and the manager's rows are
			// added in their empty form via the true argument.
			infoFields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY")));
			infoFields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ")));
			infoFields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z")));
			this.manager.addLinearReferenceInfoProperty(infoFields,true);
			this.manager.addCenterZRangeInfoProperty(infoFields,true);
			// When warnings are requested, the error row becomes a default property, which keeps
			// the same number of rows.
			if(!addWarningWhenIssue) {
				infoFields.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
			}
			else {
				infoFields.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads with default properties up to MeasureManager.MAX_LABELS_RESULT; if, say, 7 rows
			// exist and the maximum is 10, three are added, and if the list is already at or above
			// the maximum nothing is added.
			for(int i=infoFields.size();i<MeasureManager.MAX_LABELS_RESULT;i++) {
				infoFields.add(InfoProperty.getDefaultInfoProperty());
			}
		}
		else {
			// These lookups return null if setLabels has not run since the last clear, and the
			// null then goes into the property as its value.
			String labelXYZ = this.labelValues.get("lengthXYZ");
			String labelXY = this.labelValues.get("lengthXY");
			String labelZ = this.labelValues.get("lengthZ");
			infoFields = new ArrayList<InfoProperty>();
			// All three length rows take their unit suffix from the manager's current display
			// unit, while the stored strings were formatted by getUnitValue1 when setLabels ran.
			infoFields.add(new InfoProperty("lengthXY",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY"),labelXY,UnitManager.getSuffixUnit(this.manager.getDisplayUnit())));
			infoFields.add(new InfoProperty("lengthXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ"),labelXYZ,UnitManager.getSuffixUnit(this.manager.getDisplayUnit())));
			infoFields.add(new InfoProperty("lengthZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z"),labelZ,UnitManager.getSuffixUnit(this.manager.getDisplayUnit())));
			this.manager.addLinearReferenceInfoProperty(infoFields,false);
			this.manager.addCenterZRangeInfoProperty(infoFields,false);
			if(!addWarningWhenIssue) {
				// Error is shown with three decimals and no unit suffix.
				infoFields.add(new InfoProperty("errorXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"),Numbers.doubleToString(error, 3),""));
			}
			else {
				infoFields.add(InfoProperty.getDefaultInfoProperty());
			}
			for(int i=infoFields.size();i<MeasureManager.MAX_LABELS_RESULT;i++) {
				infoFields.add(InfoProperty.getDefaultInfoProperty());
			}
		}
		return infoFields;
	}
	
	/**
	 * Requires measureObject to be set; calculateLengths is read as index 0 = XYZ, 1 = XY, 2 = Z,
	 * each formatted with three decimals, and the manager also receives the object's bounds
	 * coordinate.
	 */
	public void setLabels() {
		this.labelValues.clear();
		double[] values = MeasureObjectUtil.calculateLengths(this.measureObject,MeasureManager.INTERN_CRS);
		String valueStrXYZ = this.manager.getUnitValue1(values[0],3,false);
		this.labelValues.put("lengthXYZ",valueStrXYZ);
		String valueStrXY = this.manager.getUnitValue1(values[1],3,false);
		this.labelValues.put("lengthXY",valueStrXY);
		String valueStrZ = this.manager.getUnitValue1(values[2],3,false);
		this.labelValues.put("lengthZ",valueStrZ);
		this.manager.setBoundsCoordinate(this.measureObject.getCRSCoordinateFromBounds());
	}

	/**
	 * Besides painting, this method advances the control: with results it draws the line;
	 * otherwise it shows detector progress, adopts a finished result, or starts detection from a
	 * single handle.
	 */
	public void drawMeasurement(Graphics2D graphics,ViewerComponent viewerComponent,PointMeasurement[] handles,ViewerMeasurement[] measurements,ViewProjection viewProjection,String displayCRS,OPoint3D mousePos,Point mousePixel,Rectangle paintBounds,GraphicAttributes graphicAttributes,boolean editing,boolean onExport,boolean externalExport) {
		if(hasResults()) {
			// The stored line stays in the internal CRS and is transformed to the display CRS on
			// every paint.
			SpatialObject spatialObjectDisplay = this.measureObject.transformTo(displayCRS).getObject();
			DrawGraphicsUtil.drawSpatialLine(spatialObjectDisplay,viewProjection,graphics,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
			DrawGraphicsUtil.drawLimitedSpatialPoints(viewerComponent,spatialObjectDisplay,viewProjection,mousePixel,graphics,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),graphicAttributes.getLimitedImageValue());
			if(graphicAttributes.showLabels()) {
				// Only the XYZ length is used as the on-line label.
				DrawGraphicsUtil.drawLineLabel(this.manager,spatialObjectDisplay,viewProjection,graphics,DrawUtil.getLabel(this.manager,this.labelValues,"lengthXYZ",1),graphicAttributes.getTextColorLabels(),graphicAttributes.getFontLabels(),graphicAttributes.getFillColorLabels(),graphicAttributes.getFillCompositeLabels(),graphicAttributes.getOutlineColorLabels(),graphicAttributes.getOutlineCompositeLabels(),graphicAttributes.getOutlineStrokeLabels());
			}
		}
		else {
			// As long as the detector reports intermediate drawing, this paint shows only that and
			// nothing else is attempted.
			if(this.semiAutomated.drawIntermediateResults(graphics,viewProjection)) {
				return;
			}
			else if(this.semiAutomated.hasResults()) {
				// Adoption order matters: crs and measureObject are set before setLabels, which
				// reads measureObject, and the detector's results are cleared so a later repaint
				// cannot adopt the same result again.
				this.crs = MeasureManager.INTERN_CRS;
				this.measureObject = MeasureObjectUtil.createMeasureObjectLine(this.semiAutomated.getMeasureObject(),this.crs);
				this.semiAutomated.clearResults();
				// Every view is refocused on the new line before the labels are built and the
				// manager is refreshed with its option flag set to true.
				this.manager.focusAllViews(this.measureObject.getCRSCoordinateForFocusViews(this.manager));
				setLabels();
				boolean newOption = true;
				this.manager.refresh(newOption);
				return;
			}
			ArrayList<OPoint3D> positions;
			// Detection starts only when there is exactly one handle and it resolves to exactly
			// one world position; the assignment inside the condition runs only when the length
			// test passes, because && short-circuits.
			if(handles.length == 1 && (positions = DrawUtil.getWorldPositions(handles,displayCRS)).size() == 1) {
				OPoint3D position = positions.get(0);
				// The reduction map is passed empty, so the detector gets no reduction values.
				TreeMap<Integer,Integer> reductionValues = new TreeMap<Integer,Integer>();
				// Starting returns immediately; the result is picked up by the adoption branch
				// above on a later repaint.
				this.semiAutomated.start(new OPoint3D[] {position},displayCRS,reductionValues);
				return;
			}
			else if(!this.manager.isMeasureIn1Viewer()) {
				DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measurements,viewProjection,graphics,paintBounds,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
				return;
			}
		}
	}
	
	/**
	 * Map drawing shows only the line, with no handles or labels, and draws nothing before a
	 * result exists.
	 */
	public void drawOnMap2D(Graphics2D g2,PointMeasurement[] measurements,ViewDefinition viewDefinition,AffineTransform affineTransform,OPoint3D mousePos,GraphicAttributes graphicAttributes) {
		if(hasResults()) {
			SpatialObject spatialObjectDisplay = this.measureObject.transformTo(viewDefinition.getCRS()).getObject();
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObjectDisplay,affineTransform,g2,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
		}
	}
	
	/**
	 * The measureType argument is ignored; the same three length functions are returned in the
	 * order XYZ, XY, Z.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(int measureType) {
		ArrayList<Integer> attributeTypes = new ArrayList<Integer>();
		attributeTypes.add(MeasureAttributeFunction.LENGTH_XYZ);
		attributeTypes.add(MeasureAttributeFunction.LENGTH_XY);
		attributeTypes.add(MeasureAttributeFunction.LENGTH_Z);
		return attributeTypes;
	}
	
	/**
	 * Without results every attribute is null. With results, only the three length functions are
	 * computed from this line, the linear-reference and center-Z functions come from the manager,
	 * and every other type, listed or not, yields null.
	 */
	public Double getAttributeFormula(int attributeType,String crsXYZ,MapViewer mapViewer) {
		Double value;
		if(!hasResults()) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT1_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT1_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT1_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT2_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT2_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT2_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.DISTANCE_XYZ) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.DISTANCE_XY) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.DISTANCE_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.DISTANCE_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.DISTANCE_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.LENGTH_XYZ) {
			// Lengths are measured in the internal CRS whatever crsXYZ holds; mapViewer is not
			// used by any branch.
			value = MeasureObjectUtil.getLengthXYZ(this.measureObject,MeasureManager.INTERN_CRS);
		}
		else if(attributeType == MeasureAttributeFunction.LENGTH_XY) {
			value = MeasureObjectUtil.getLengthXY(this.measureObject,MeasureManager.INTERN_CRS);
		}
		else if(attributeType == MeasureAttributeFunction.LENGTH_Z) {
			value = MeasureObjectUtil.getLengthZ(this.measureObject,MeasureManager.INTERN_CRS);
		}
		else if(attributeType == MeasureAttributeFunction.AREA_XYZ) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.AREA_XY) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.SLOPE) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.SLANT) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.CLEARANCE) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.SPAN) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.LREF_LENGTH) {
			// The linear-reference and center-Z values are whatever the manager reports; this
			// control's line is not passed to those calls.
			value = this.manager.getLinearReferenceAttributeFormulaLength();
		}
		else if(attributeType == MeasureAttributeFunction.WIDTH_RAIL) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.LENGTH_XYZ_2) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.LENGTH_XY_2) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.LENGTH_Z_2) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.RADIUS_CIRCLE) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.CENTER_POINT_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.CENTER_POINT_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.CENTER_POINT_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			value = this.manager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}
		else if(attributeType == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			value = this.manager.getLinearReferenceAttributeFormulaDistanceXY();
		}
		else if(attributeType == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			value = this.manager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		else if(attributeType == MeasureAttributeFunction.LREF_TIMESTAMP) {
			value = this.manager.getLinearReferenceAttributeFormulaTimestamp();
		}
		else if(attributeType == MeasureAttributeFunction.CENTER_Z_RANGE) {
			value = this.manager.getCenterZRangeAttributeFormula();
		}
		else if(attributeType == MeasureAttributeFunction.CENTER_Z_MIN) {
			value = this.manager.getCenterZMinAttributeFormula();
		}
		else if(attributeType == MeasureAttributeFunction.CENTER_Z_MAX) {
			value = this.manager.getCenterZMaxAttributeFormula();
		}
		else if(attributeType == MeasureAttributeFunction.POINT3_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT4_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT5_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT6_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT7_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT8_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT9_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT10_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT11_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT12_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT13_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT14_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT15_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT16_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT17_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT18_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT19_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT20_X) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT3_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT4_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT5_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT6_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT7_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT8_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT9_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT10_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT11_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT12_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT13_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT14_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT15_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT16_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT17_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT18_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT19_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT20_Y) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT3_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT4_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT5_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT6_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT7_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT8_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT9_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT10_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT11_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT12_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT13_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT14_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT15_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT16_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT17_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT18_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT19_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.POINT20_Z) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.ANGLE) {
			value = null;
		}
		else {
			value = null;
		}
		return value;
	}
	
	/**
	 * Every branch yields null, so this returns null for any attribute type, with or without
	 * results.
	 */
	public Integer getAttributeFormulaInt(int attributeType) {
		Integer value;
		if(!hasResults()) {
			value = null;
		}
		else if(attributeType == MeasureAttributeFunction.ATTACHMENTS) {
			value = null;
		}
		else {
			value = null;
		}
		return value;
	}
}
