/*
 * Runs a one-click cable curve measurement. A single click in a viewer is passed, with extra
 * detector parameters, to a semi-automated helper built for the cable feature type. Repeated calls
 * to drawMeasurement draw the helper's intermediate output and later collect its finished result.
 * That result becomes a main line, optional parallel lines and a vertical clearance line from the
 * curve's lowest point to the map viewer's ground height, all stored in the internal CRS. The
 * collected geometry feeds the labels, the info panel, drawing in the viewers and on the 2D map,
 * spatial object export and attribute formulas. Setting the crs field marks that results exist,
 * and clearResults stops the helper and wipes every field.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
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
import com.torvibex.tool.message.Message;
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
 * The measure manager drives this control through the overridden MeasureControl hooks. Apart from
 * clearResults, each hook checks hasResults, which tests only crs, before using mainObject or
 * parallelObjects.
 */
public class MeasureCurve1Point extends MeasureControl {

	/**
	 * Shared manager used for unit formatting, view export, point cloud selection, focusing,
	 * refresh and the linear reference and center Z attributes.
	 */
	private MeasureManager manager;
	
	/**
	 * Detection helper for the cable feature type. It is started by a click in drawMeasurement,
	 * and its finished objects are collected and then cleared there.
	 */
	private SemiAutomated semiAutomated;
	
	/**
	 * Stays null until a detection result is collected, then holds MeasureManager.INTERN_CRS.
	 * Every stored geometry is in this CRS and is transformed to the display or map CRS each time
	 * it is drawn.
	 */
	private String crs;
	/**
	 * Line built from the first object the detector returns, treated as the detected cable.
	 */
	private MeasureObject mainObject;
	/**
	 * Vertical segment from the curve's lowest point down to the ground height. It stays null when
	 * no lowest point is found or the map viewer reports no ground height.
	 */
	private SpatialLine clearanceLine;
	/**
	 * Extra cable lines found beside the main one. Once results exist this is an empty array,
	 * never null, when parallel detection was off, so the drawing and export loops can iterate it
	 * directly.
	 */
	private MeasureObject[] parallelObjects;
	
	//For toolbar measurements (semi-automated) the selection files
	//that will be created automatically (when option is set)
	private String selectionFile;
	
	/**
	 * Formatted values under the keys "distanceXYZ", "span" and "clearance". setLabels fills them,
	 * and getInfoProperties and drawMeasurement read them.
	 */
	private HashMap<String,String> labels;
	
	/**
	 * Set by setSaved, cleared by clearSaved and also reset to false by clearResults.
	 */
	private boolean saved;
	
	/**
	 * Keeps the manager and creates the cable detection helper once, so this control reuses the
	 * same helper for every measurement.
	 */
	public MeasureCurve1Point(MeasureManager manager) {
		this.manager = manager;
		
		semiAutomated = new SemiAutomated(manager, DetectorManager.FEATURETYPE_CABLE);
		
		labels = new HashMap<String,String>();
	}

	@Override
	public int getType() {
		return MeasureControlType.CATENARY;
	}
	
	@Override
	public int getMeasureType() {
		return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_CABLE, 0);
	}
	
	@Override
	public int getMode() {
		return 18;
	}
	
	@Override
	public String getDescription() {
		return getTitle();
	}
	
	public static String getTitle() {
		return Settings.getLanguage(
				"ext_panorama.measure.control.panel.title.curve_1point",
				"Catenary curve with 1 point");
	}
	
	/**
	 * Clicks are refused while the helper is busy, so a second click cannot start another
	 * detection on top of the one still running.
	 */
	@Override
	public boolean acceptsMeasureClick() {
		if (this.semiAutomated.busy()) {
			return false;
		}
		else {
			return true;
		}
	}
	
	/**
	 * The argument is ignored. The helper is stopped first so that a detection still running does
	 * not hand back objects after the reset. Clearing crs makes hasResults false, which puts
	 * drawMeasurement back into its start-or-wait branches.
	 */
	@Override
	public void clearResults(int n) {
		//We will need to cancel the semi-automated measurement process
		semiAutomated.stop();
		
		crs = null;
		mainObject = null;
		clearanceLine = null;
		parallelObjects = null;
		selectionFile = null;
		labels.clear();
		saved = false;
	}

	/**
	 * Both branches build the same row order: distance over curve, clearance, span, the manager's
	 * linear reference rows, its center Z rows, then error or a default row. The list is then
	 * padded with default rows up to MAX_LABELS_RESULT. Without results the rows are empty
	 * placeholders that carry only their captions.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(
			double errorXYZ, boolean isLeft) {
		//Return list of empty properties
		if (!hasResults()) {
			ArrayList<InfoProperty> listProperties = new ArrayList<InfoProperty>();
			listProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve", "Dist. over Curve")));
			listProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance", "Clearance")));
			listProperties.add(InfoProperty.createEmpty(
					Settings.getLanguage("ext_panorama.measure.control.panel.label.span", "Span")));
			this.manager.addLinearReferenceInfoProperty(listProperties, true);
			this.manager.addCenterZRangeInfoProperty(listProperties, true);
			// The left panel gets a default row in place of the error row, so both panels keep the
			// same number of rows.
			if (!isLeft) {
				listProperties.add(InfoProperty.createEmpty(
						Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
			}
			else {
				listProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			//Fill the list (up till the max)
			for (int i = listProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				listProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			return listProperties;
		}
		else {
			// These strings were produced by setLabels. Each row shows the manager's display unit
			// suffix next to its value.
			String distanceXYZ = this.labels.get("distanceXYZ");
			String distanceSpan = this.labels.get("span");
			String distanceClearance = this.labels.get("clearance");
			
			ArrayList<InfoProperty> listProperties = new ArrayList<InfoProperty>();
			listProperties.add(
					new InfoProperty("distanceXYZ",
							Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve", "Dist. over Curve"),
							distanceXYZ, UnitManager.getSuffixUnit(this.manager.getDisplayUnit())));
			listProperties.add(
					new InfoProperty("clearance",
							Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance", "Clearance"),
							distanceClearance, UnitManager.getSuffixUnit(this.manager.getDisplayUnit())));
			listProperties.add(
					new InfoProperty("span",
							Settings.getLanguage("ext_panorama.measure.control.panel.label.span", "Span"),
							distanceSpan, UnitManager.getSuffixUnit(this.manager.getDisplayUnit())));
			this.manager.addLinearReferenceInfoProperty(listProperties, false);
			this.manager.addCenterZRangeInfoProperty(listProperties, false);
			// The error is shown with three decimals and no unit suffix.
			if (!isLeft) {
				listProperties.add(
						new InfoProperty("errorXYZ",
								Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
								Numbers.doubleToString(errorXYZ,3), ""));
			}
			else {
				listProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			//Fill the list (up till the max)
			for (int i = listProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
				listProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			return listProperties;
		}
	}

	/**
	 * Rebuilds the label map from scratch each time, formatting each value with three decimals
	 * through the manager's unit conversion. It dereferences mainObject, so it must only run after
	 * a result has been collected. It also gives the manager the bounds coordinate of the main
	 * line.
	 */
	@Override
	public void setLabels() {
		this.labels.clear();
		
		//Distance XYZ
		double distanceXYZ = MeasureObjectUtil.calculateDistanceOfCurve(this.mainObject);
		String distanceXYZLabel = this.manager.getUnitValue1(distanceXYZ, 3, false);
		this.labels.put("distanceXYZ", distanceXYZLabel);

		//Span
		double span = MeasureObjectUtil.calculateSpan(this.mainObject);
		String spanLabel = this.manager.getUnitValue1(span, 3, false);
		this.labels.put("span", spanLabel);
		
		//Clearance
		double clearance = DrawUtil.calculateClearance(this.crs, this.clearanceLine);
		String distanceClearanceLabel = this.manager.getUnitValue1(clearance, 3, false);
		this.labels.put("clearance", distanceClearanceLabel);
		
		// Passes the bounds coordinate of the main line to the manager.
		this.manager.setBoundsCoordinate(this.mainObject.getCRSCoordinateFromBounds());
	}
	
	/**
	 * Results exist exactly when crs is set, and crs is set only while a detection result is being
	 * collected in drawMeasurement.
	 */
	@Override
	public boolean hasResults() {
		//We have results when a CRS has been set
		if (this.crs != null) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Called on each repaint and doubles as the measurement's state machine. With results, it
	 * draws the stored lines. Otherwise, if the helper has intermediate output, it draws only
	 * that. If the helper has finished, it collects the result. If there is exactly one click
	 * point, it starts detection. Failing all of these, it may draw the handles.
	 */
	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, 
    		PointMeasurement[] pointMeasures, ViewerMeasurement[] viewMeasures, 
    		ViewProjection vp, String displayCRS, 
    		OPoint3D centerPoint, Point mouseCursor, Rectangle rectangle,
    		GraphicAttributes graphicAttributes, boolean isCTRL, 
    		boolean isSHIFT, boolean isALT) {
		if (hasResults()) {
			// Stored geometry is in the internal CRS, so it is transformed to the display CRS on
			// every draw.
			SpatialObject line = this.mainObject.transformTo(displayCRS).getObject();
			DrawGraphicsUtil.drawSpatialLine(line, vp, 
					g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), 
					graphicAttributes.getLineStroke());
			
			//Labels
			if (graphicAttributes.showLabels()) {
				//Label 1: distanceXYZ
				DrawGraphicsUtil.drawLineLabel(this.manager, line, vp, 
						g2d, DrawUtil.getLabel(this.manager, this.labels, "distanceXYZ", 1), 
						graphicAttributes.getTextColorLabels(),
						graphicAttributes.getFontLabels(), 
						graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(), 
						graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(), 
						graphicAttributes.getOutlineStrokeLabels());
			}
			
			//Parallel objects
			for (int i = 0; i < this.parallelObjects.length; i++) {
				line = this.parallelObjects[i].transformTo(displayCRS).getObject();
				DrawGraphicsUtil.drawSpatialLine(line, vp, 
						g2d, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), 
						graphicAttributes.getLineStroke());
			}
		}
		else {
			// While the helper still draws intermediate results, nothing is collected or started
			// during this repaint.
			if (this.semiAutomated.drawIntermediateResults(g2d, vp)) {
				//We need to draw intermediate results from semiautomated process
			}
			else {
				if (this.semiAutomated.hasResults()) {
					//The semi-automated measurement process has results
					//Are parallel cables detected?
					boolean isDetectParallelCablesSet = Numbers.getBoolean(
			    			this.semiAutomated.getExtraRequestParameters().get("cabledetector.detect_parallel_cables")+"",
			    			false);
					Message.print("MeasureCurve1Point", "Detect parallel cables : " + isDetectParallelCablesSet);
					//Take the detected cable (the cable detector
					//is always passed as 'CABLE')
					this.crs = MeasureManager.INTERN_CRS;
					//There may be multiple measured objects in this process (main and parallel cables)
					//Start iterating from the first
					ArrayList<MeasureObject> parallelObjects = null;
			    	if (isDetectParallelCablesSet) {
			    		parallelObjects = new ArrayList<MeasureObject>();
			    	}
			    	MeasureObject[] measureObjects = this.semiAutomated.getMeasureObjects(); 
					// Index 0 becomes the main line. Later objects are kept as parallel lines only
					// when parallel detection was requested and are dropped otherwise.
					for (int i = 0; i < measureObjects.length; i++) {
			    		MeasureObject measureObject = measureObjects[i];
				    	if (i == 0) {
				    		//this is the detected cable
				    		this.mainObject = MeasureObjectUtil.createMeasureObjectLine(measureObject, this.crs);
				    	}
				    	else {
				    		if (parallelObjects != null) {
				    			parallelObjects.add(
				    					MeasureObjectUtil.createMeasureObjectLine(measureObject, this.crs));
				    		}
				    	}
			    	}
			    	// When parallel detection is off, the empty array keeps the invariant that
			    	// parallelObjects is non-null once results exist.
			    	if (parallelObjects != null) {
			    		this.parallelObjects = parallelObjects.toArray(new MeasureObject[0]);
			    	}
			    	else {
			    		this.parallelObjects = new MeasureObject[0]; 
			    	}
			    	Message.print("MeasureCurve1Point", "Number of parallel features : " + this.parallelObjects.length);
			    	
			    	//Calculating the minimum point on curve
					OPoint3D minimumPoint = DrawUtil.findMinimumPointOnCurve(
							displayCRS, 
							(SpatialLine)this.mainObject.transformTo(displayCRS).getObject());
					Message.print("MeasureCurve1Point", "MINIMUM POINT : " + minimumPoint);
					if (minimumPoint != null) {
						//Reference ground height from the map viewer
						Double groundHeight = viewer.getMapViewer().getGroundHeight();
						// Without a ground height, clearanceLine keeps its previous value, which
						// is null after clearResults.
						if (groundHeight != null) {
							OPoint3D groundPoint = OPoint3D.create();
							groundPoint.setXYZ(
									minimumPoint.getX(), 
									minimumPoint.getY(), 
									groundHeight);
							
							//Creating the clearance geometry (internal CRS)
							this.clearanceLine = DrawUtil.createSpatialLineFromPointPair(
									minimumPoint, 
									groundPoint).transformCRS(
											displayCRS, 
											this.crs);
						}
						else {
							Message.print("MeasureCurve1Point", "No reference ground height");
						}
					}
					
					//Set the point cloud selection for the detected cable
					this.manager.setPointCloudSelection(this.semiAutomated.getPointCloudFileName(), this.selectionFile, this.mainObject);
					//Reset the semi-automated measurement control
					this.semiAutomated.clearResults();
					
					//Focus all viewers on the measure object
					this.manager.focusAllViews(this.mainObject.getCRSCoordinateForFocusViews(this.manager));
					
					//Create the labels
	            	setLabels();
	            	this.manager.refresh(true);
				}
				else {
					//We start a measurement here using the semi-automated process and a user click
					
					//The following code is only if a user click has preceded this
					ArrayList<OPoint3D> worldPositions;
					// Detection starts only when there is exactly one click that converts to
					// exactly one world position. The short-circuit && makes the conversion run
					// only when a single click exists.
					if ((pointMeasures.length == 1) && 
							((worldPositions = DrawUtil.getWorldPositions(pointMeasures, displayCRS)).size() == 1)) {
						//Extract the actual point
						OPoint3D point = worldPositions.get(0);	

						//Check for a selection file
						this.selectionFile = null;
						// When per-feature selections are configured, the current view is exported
						// to the next selection file location before detection. The detector then
						// receives that path as detector.ops_path.
						if (ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_CABLE)) {
							//We need to export the image represented in the displayed viewer
							this.selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_CABLE);
			        		manager.exportView(this.selectionFile);
						}
						
						//CTRL detects parallel cables, ALT extends cables beyond poles
						boolean extendCables = isALT;
						boolean detectParallelCables = isCTRL;
						Message.print("MeasureCurve1Point", "Is CTRL key pressed? " + detectParallelCables);
						Message.print("MeasureCurve1Point", "Is ALT key pressed? " + extendCables);
						if (!detectParallelCables) {
							detectParallelCables = ParametersUtils.detectParallelCables();
						}
						if (!extendCables) {
							extendCables = ParametersUtils.extendCables();
						}
						// The options are sent as the strings "true" or "false". The parallel flag
						// is read back under the same key after the detection finishes.
						TreeMap<String,String> extraParameters = new TreeMap<String,String>();
						extraParameters.put("cabledetector.detect_parallel_cables", "" + detectParallelCables);
						extraParameters.put("cabledetector.extend_cables_beyond_poles", "" + extendCables);
						if (this.selectionFile != null) {
							extraParameters.put("detector.ops_path", this.selectionFile);
						}
						
						//Start the semi-automated process
						this.semiAutomated.start(
								new OPoint3D[] { point }, 
								displayCRS, extraParameters);
					}
					else {
						//No measure 
						//Important to repaint the handles when measuring in 2 viewers
						if ((!this.manager.isMeasureIn1Viewer())) {
							//We need to draw points in mouse and big cross in mouse over the ends of the measurement
							DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(
									viewMeasures, vp, g2d, rectangle, 
			        				graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
						}
					}
				}
			}
		}
	}
	
	@Override
	public String getCRS() {
		// Null until a detection result is collected.
		return this.crs;
	}
	
	@Override
	public boolean canStopMeasurement() {
		return true;
	}
	
	/**
	 * Measuring on the 2D map is not offered, but drawOnMap2D still shows results collected in the
	 * viewers.
	 */
	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false; 
	}

	@Override
	public void getMeasureMap2Actions(Measure2DActions measureActions) {
	}
	
	/**
	 * Draws the main and parallel lines in the view definition's CRS through the map transform,
	 * without labels. It draws nothing before results exist.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasures,
			ViewDefinition viewDef, AffineTransform mapTransform,
			OPoint3D mouseHandler, GraphicAttributes graphicAttributes) {
		if (hasResults()) {
			//Main object
			SpatialObject line = this.mainObject.transformTo(viewDef.getCRS()).getObject();
			DrawGraphicsUtil.drawSpatialLineOnMap2D(line, mapTransform, 
					g2d, graphicAttributes.getLineColor(), 
					graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			
			//Parallel objects
			for (int i = 0; i < this.parallelObjects.length; i++) {
				line = this.parallelObjects[i].transformTo(viewDef.getCRS()).getObject();
				DrawGraphicsUtil.drawSpatialLineOnMap2D(line, mapTransform, 
						g2d, graphicAttributes.getLineColor(), 
						graphicAttributes.getLineComposite(), 
						graphicAttributes.getLineStroke());
			}
		}
	}
	
	/**
	 * Results are exposed through getSpatialObject and getSpatialObjects instead.
	 */
	@Override
	public MeasureObject[] getMeasureObjects() {
		return null;
	}
	
	/**
	 * Merges the main line, followed by every parallel line, into one measure object in the
	 * requested CRS. It returns null before results exist.
	 */
	@Override
	public MeasureObject getSpatialObject(String crs) {
		if (hasResults()) {
			ArrayList<MeasureObject> measureObjects = new ArrayList<MeasureObject>();
			measureObjects.add(this.mainObject);
			for (int i = 0; i < this.parallelObjects.length; i++) {
				measureObjects.add(this.parallelObjects[i]);
			}
			return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(measureObjects.toArray(new MeasureObject[0]), crs);
		}
		else {
			return null;
		}
	}	
	
	@Override
	public MeasureObject getSpatialObject2(int spatialType, String crs) {
		return null; //not required for this spatial object
	}

	/**
	 * Same inputs as getSpatialObject, but each line is returned as its own measure object in the
	 * requested CRS.
	 */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int spatialType, String crs) {
		if (hasResults()) {
			ArrayList<MeasureObject> measureObjects = new ArrayList<MeasureObject>();
			measureObjects.add(this.mainObject);
			for (int i = 0; i < this.parallelObjects.length; i++) {
				measureObjects.add(this.parallelObjects[i]);
			}
			return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(measureObjects.toArray(new MeasureObject[0]), crs);
		}
		else {
			return null;
		}		
	}
	
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}
	
	/**
	 * Accepts as soon as at least one viewer measurement is present, because one click is enough
	 * for this control.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measureMapViewers) {
		if (measureMapViewers.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewMeasurements, MouseEvent event) {
		return false;
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewMeasurements, MouseEvent event) {
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent event) {
		return false;
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent event) {
	}
	
	/**
	 * Handles cannot be moved, removed or added, and a double click does not end the measurement,
	 * because the curve comes from detection rather than from edited points.
	 */
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurementPoints) {
		return false;
	}
	
	@Override
	public boolean aboveLineSegment(ViewerComponent viewer, 
			ViewerMeasurement[] viewMeasurements, MouseEvent event) {
		return false;
	}
	
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,
			ViewerMeasurement[] viewMeasurements, MouseEvent event) {
		return false;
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
	public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
		//Not applicable
	}
	
	@Override
	public void changedMeasureOptions() {
		//Nothing to do here
	}
	
	@Override
	public SpatialBox getDisplayBox(String crs) {
		//Not applicable
		return null;
	}
	
	@Override
	public void setDisplayBox(SpatialBox spatialBox) {
		//Not applicable
	}
	
	@Override
	public void createPointCloudSelection() {
		//Nothing to do here
	}
	
	@Override
	public DisplayHotspotList getDisplayHandles(String crs) {
		return null;
	}
	
	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		//Not applicable here
		return null;
	}
	
	/**
	 * No attribute function list is provided for this control.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions() {
		return null;
	}
	
	/**
	 * Returns null before results exist. POINT1_X, POINT1_Y and POINT1_Z give a clearance line
	 * end, converted from the internal CRS to the requested one. Curve distance, clearance and
	 * span are recomputed from the stored geometry. Linear reference and center Z values come from
	 * the manager. Every other code, including unknown ones, gives null.
	 */
	@Override
	public Double getAttributeFormula(int attFormula, String crs, MapViewer mapViewer) {
		if (!hasResults()) {
			return null;
		}
		else {
			if (attFormula == MeasureAttributeFunction.POINT1_X) { 
				// DrawUtil.getPosition with false picks which end of the clearance line supplies
				// the point.
				return new Double(
						DisplayCRSUtil.getPointX(
								this.crs, 
								DrawUtil.getPosition(clearanceLine, false), 
								crs));
			}
			else if (attFormula == MeasureAttributeFunction.POINT1_Y) { 
				return new Double(
						DisplayCRSUtil.getPointY(
								this.crs, 
								DrawUtil.getPosition(clearanceLine, false), 
								crs));
			}
			else if (attFormula == MeasureAttributeFunction.POINT1_Z) { 
				return new Double(
						DisplayCRSUtil.getPointZ(
								this.crs, 
								DrawUtil.getPosition(clearanceLine, false), 
								crs));
			}
			else if (attFormula == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT2_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT2_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT2_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.DISTANCE_XYZ) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.DISTANCE_XY) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.DISTANCE_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.DISTANCE_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.DISTANCE_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.LENGTH_XYZ) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.LENGTH_XY) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.LENGTH_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.AREA_XYZ) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.AREA_XY) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.SLOPE) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.SLANT) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
				// This value is recomputed rather than taken from labels, because labels holds
				// only formatted strings.
				return new Double(MeasureObjectUtil.calculateDistanceOfCurve(this.mainObject));
			}
			else if (attFormula == MeasureAttributeFunction.CLEARANCE) {
				// Uses the same calculation as the clearance label.
				return new Double(DrawUtil.calculateClearance(this.crs, clearanceLine)); //clearance here
			}
			else if (attFormula == MeasureAttributeFunction.SPAN) {
				// Uses the same calculation as the span label.
				return new Double(MeasureObjectUtil.calculateSpan(this.mainObject)); //span here
			}
			//Linear reference is retrieved through the MeasureManager instead of the specific control
			else if (attFormula == MeasureAttributeFunction.LREF_LENGTH) {
				return this.manager.getLinearReferenceAttributeFormulaLength();
			}
			else if (attFormula == MeasureAttributeFunction.WIDTH_RAIL) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.LENGTH_XYZ_2) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.LENGTH_XY_2) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.LENGTH_Z_2) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.RADIUS_CIRCLE) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.CENTER_POINT_X) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.CENTER_POINT_Y) {
				return null; //not applicable here
			}
			else if (attFormula == MeasureAttributeFunction.CENTER_POINT_Z) {
				return null; //not applicable here
			}
			//Distance XYZ is retrieved from MeasureManager (not from the specific class)
			else if (attFormula == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
				return this.manager.getLinearReferenceAttributeFormulaDistanceXYZ();
			}
			//Distance XY is only retrieved from MeasureManager
			else if (attFormula == MeasureAttributeFunction.LREF_DISTANCE_XY) {
				return this.manager.getLinearReferenceAttributeFormulaDistanceXY();
			}
			//Distance Z is only retrieved from MeasureManager
			else if (attFormula == MeasureAttributeFunction.LREF_DISTANCE_Z) {
				return this.manager.getLinearReferenceAttributeFormulaDistanceZ();
			}
			//Attribute time stamp
			else if (attFormula == MeasureAttributeFunction.LREF_TIMESTAMP) { 
				return this.manager.getLinearReferenceAttributeFormulaTimestamp();
			}
			//Attributes for center z 
			else if (attFormula == MeasureAttributeFunction.CENTER_Z_RANGE) { 
				return this.manager.getCenterZRangeAttributeFormula();
			}
			else if (attFormula == MeasureAttributeFunction.CENTER_Z_MIN) { 
				return this.manager.getCenterZMinAttributeFormula();
			}
			else if (attFormula == MeasureAttributeFunction.CENTER_Z_MAX) { 
				return this.manager.getCenterZMaxAttributeFormula();
			}
			else if (attFormula == MeasureAttributeFunction.POINT3_X) { 
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT4_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT5_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT6_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT7_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT8_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT9_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT10_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT11_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT12_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT13_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT14_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT15_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT16_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT17_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT18_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT19_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT20_X) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT3_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT4_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT5_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT6_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT7_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT8_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT9_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT10_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT11_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT12_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT13_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT14_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT15_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT16_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT17_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT18_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT19_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT20_Y) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT3_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT4_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT5_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT6_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT7_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT8_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT9_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT10_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT11_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT12_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT13_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT14_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT15_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT16_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT17_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT18_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT19_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.POINT20_Z) {
				return null;
			}
			else if (attFormula == MeasureAttributeFunction.ANGLE) {
				// Angles, extra points and the other measure types do not apply to a curve, so
				// they give null like the default branch.
				return null;
			}
			//Default
			else { 
				return null; 
			}
		}
	}
	
	/**
	 * Every branch returns null, so no integer attribute, ATTACHMENTS included, is provided.
	 */
	@Override
	public Integer getAttributeFormulaInt(int attFormula) {
		if (!hasResults()) {
			return null;
		}
		else {
			if (attFormula == MeasureAttributeFunction.ATTACHMENTS) {
				return null; 
			}
			else {
				return null; 
			}
		}
	}
	
}
