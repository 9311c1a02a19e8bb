/*
 * Builds antenna measurements from a single click: the world position of each new click is handed
 * to a semi-automated antenna detector, and the lines the detector returns become this control's
 * result. drawMeasurement drives the whole flow on each repaint and picks one of four paths. It
 * draws stored lines, or draws the detector's intermediate output, or adopts finished detector
 * output, or starts a new detection when the number of selected points has changed. The crs field
 * doubles as the results flag read by hasResults, and the getters that read measureObjects or
 * labels either check it or rely on results having been adopted. clearResults stops the detector
 * and resets all state, and handle editing is delegated to EditUtil.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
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
 * This class create an antenna with 1 click
 *
 */
public class MeasureAntenna1Point extends MeasureControl {
	
    /**
     * Shared manager used for unit formatting, view export and focus, point cloud selection and
     * panel refresh.
     */
    private MeasureManager measureManager;
	// The coordinate system in which the measure is done
	private String crs;
	/**
	 * Number of selected points recorded at the first click, compared in drawMeasurement to spot a
	 * new click; -1 after clearResults and after a detection has been started.
	 */
	private int lastMeasurementCount;
    /**
     * Detected antenna lines in MeasureManager.INTERN_CRS, null until detector output is adopted;
     * only index 0 feeds the labels and the length attributes.
     */
    private MeasureObject[] measureObjects;
    /**
     * Path of the view exported for the current detection, or null when per-feature selection
     * files are not created; it goes to the detector as a parameter and later to
     * setPointCloudSelection.
     */
    private String selectionFile;
    
    //The labels corresponding to the measure result, by key
    private HashMap<String, String> labels;
    
    //A boolean indicating if the measure has been saved or not
    private boolean saved;

    /**
     * Detector runner for the antenna feature type; while it is busy clicks are refused, and its
     * results are copied out in drawMeasurement and then cleared from it.
     */
    private SemiAutomated semiAutomated;
    
    /**
     * Delegate for all handle editing calls (replace, remove, add on a segment).
     */
    private EditUtil editUtil;

    
    /**
     * Detector and handle editor are created once per control and reused across measurements;
     * labels starts empty and is only filled by setLabels.
     */
    public MeasureAntenna1Point(MeasureManager measureManager) {
    	this.measureManager=measureManager;
    	this.editUtil = new EditUtil(measureManager, this, false);
    	this.semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_ANTENNA);
    	labels=new HashMap<String, String>();
    }
    
    @Override
    public int getType(){
        // Reported as a line control because detected antennas are stored and drawn as line
        // measure objects.
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
	    // Uses the same antenna feature type as the detector, so the spatial type matches what
	    // SemiAutomated was created for.
	    return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_ANTENNA, 0);
    }

    @Override
    public int getMode(){
        return 75;
    }
    
    @Override
    public String getDescription(){
        return MeasureAntenna1Point.getTitle();
    }
    
    /**
     * Get the title of the control
     *
     * @return String the title
     */
    public static String getTitle(){
        // Localized title with an English fallback; getDescription returns the same text.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.antenna_1point","Antenna with 1 click");
    }
    
    @Override
    public boolean acceptsMeasureClick() {
        // Measure clicks are refused only while the semi-automated detector reports itself busy;
        // at all other times they are accepted.
        if(this.semiAutomated.busy()) {
            return false;
        }
        return true;
    }


    @Override
    public void clearResults(int type) {
    	// Stops the detector before the fields are reset. Nulling crs is what makes hasResults
    	// false, and setting lastMeasurementCount to -1 means no old click count is carried into
    	// the next measurement.
    	this.semiAutomated.stop();
        this.crs=null;
        this.lastMeasurementCount=-1;
        this.measureObjects=null;
        selectionFile=null;
       
        this.labels.clear();
        this.saved=false;
    }
    
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double zoomScale, boolean hasZ) {
        
        // Without results the same rows are returned with empty values, so the panel shows the
        // same layout before and after detection.
        if(!hasResults()) {
            ArrayList<InfoProperty> array=new ArrayList<InfoProperty>();

            array.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            array.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            array.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));

            // The true flag is passed for the empty variant and false for the filled one below, so
            // the manager adds its rows in the matching state.
            measureManager.addLinearReferenceInfoProperty(array, true);
            measureManager.addCenterZRangeInfoProperty(array, true);
            // The error row appears only for data without Z; with Z a default entry takes its
            // place, so the row count stays the same in both cases.
            if (!hasZ) {
        		array.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
        	}
        	else {
        		array.add(InfoProperty.getDefaultInfoProperty());
        	}

            // Pads with default entries up to MeasureManager.MAX_LABELS_RESULT; if the list
            // already has that many rows, the loop adds nothing.
            for (int i = array.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                array.add(InfoProperty.getDefaultInfoProperty());
            }

            return array;
        }
        
        // Keys match those written by setLabels; if setLabels has not run for the current result,
        // get returns null for them.
        String lengthXYZ=labels.get("lengthXYZ");
        String lengthXY=labels.get("lengthXY");
        String lengthZ=labels.get("lengthZ");

        ArrayList<InfoProperty> array=new ArrayList<InfoProperty>();
        // Rows are in the order XY, XYZ, Z, each with the unit suffix of the manager's current
        // display unit.
        array.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), lengthXY, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));
        array.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), lengthXYZ, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));
        array.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), lengthZ, UnitManager.getSuffixUnit(this.measureManager.getDisplayUnit())));

        measureManager.addLinearReferenceInfoProperty(array, false);
        measureManager.addCenterZRangeInfoProperty(array, false);
        if (!hasZ) {
    		// Without Z the error row shows the zoom scale passed in, formatted by
    		// Numbers.doubleToString with 3 as the precision argument, and it has no unit.
    		array.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(zoomScale,3), ""));
    	}
    	else {
    		array.add(InfoProperty.getDefaultInfoProperty());
    	}

        for (int i = array.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            array.add(InfoProperty.getDefaultInfoProperty());
        }

        return array;
    }
    
    
    @Override
    public void setLabels() {
        // Requires measureObjects to be non-null and non-empty; only the first detected line is
        // measured. calculateLengths returns 3D length at index 0, XY at index 1 and Z at index 2,
        // and all three are formatted with the same arguments.
        this.labels.clear();

        //line
        double[] lengths= MeasureObjectUtil.calculateLengths(measureObjects[0], MeasureManager.INTERN_CRS);

        //length 3D
        double length=lengths[0];
        String lengthValue= measureManager.getUnitValue1(length, 3, false);
        labels.put("lengthXYZ",lengthValue);

        //length 2D
        double lengthXY=lengths[1];
        String lengthXYValue= measureManager.getUnitValue1(lengthXY, 3, false);
        labels.put("lengthXY",lengthXYValue);

        //length Z
        double lengthZ=lengths[2];
        String lengthZValue= measureManager.getUnitValue1(lengthZ, 3, false);
        labels.put("lengthZ",lengthZValue);

        // Bounds coordinates
        measureManager.setBoundsCoordinate(MeasureObjectUtil.getCenterBounds(this.measureObjects));
    }
    
    
    @Override
    public boolean hasResults(){
        // The crs field is the only results flag: it is set when detector output is adopted and
        // nulled by clearResults.
        if(this.crs!=null) {
        	return true;
        } else {
        	return false;
        }
    }
    
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewer, PointMeasurement[] selectedMs, ViewerMeasurement[] ms, ViewProjection projection, String crs, OPoint3D nullZOPoint, Point nullZPixel, Rectangle viewerRectangle, GraphicAttributes graphicAttributes, boolean firstPointClick, boolean selected,boolean pause){
        
    	// Branches are checked in order, and only the first match runs on a repaint: stored
    	// results, detector intermediate drawing, finished detector output, then click handling.
    	if(hasResults()) {		
    		for(int i=0;i < measureObjects.length; i++) {
    			
    			//Draw the line
    			SpatialObject spatialObject=measureObjects[i].transformTo(crs).getObject();
    			DrawGraphicsUtil.drawSpatialLine(spatialObject, projection,g,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());

    			//Draw the points
	            DrawGraphicsUtil.drawLimitedSpatialPoints(viewer,spatialObject, projection,nullZPixel, g,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),graphicAttributes.getLimitedImageValue());
    		}
    	} else if (this.semiAutomated.drawIntermediateResults(g, projection)){
    		return;
    	} else if(this.semiAutomated.hasResults()) {
    		// Adopting results sets crs, so from the next repaint on the first branch draws them.
    		// Each detector object is rebuilt as a line in internal CRS.
    		this.crs = MeasureManager.INTERN_CRS;
    		
    		MeasureObject[] moArray = this.semiAutomated.getMeasureObjects();
    		this.measureObjects = new MeasureObject[moArray.length];
    		for(int i=0; i<moArray.length; i++) {
    			measureObjects[i] = MeasureObjectUtil.createMeasureObjectLine(moArray[i],crs);
    		}
    		// The point cloud selection is tied to the first detected line, or to null when
    		// detection returned no objects.
    		if(measureObjects.length > 0) {          			
    			measureManager.setPointCloudSelection(this.semiAutomated.getPointCloudFileName(), selectionFile, measureObjects[0]);
    		}
    		else {
    			measureManager.setPointCloudSelection(this.semiAutomated.getPointCloudFileName(), selectionFile, null);
    		}
    		// Clearing the detector's results means the adopted copy in measureObjects is the only
    		// one kept.
    		this.semiAutomated.clearResults();

    		//Focus the views on the last object
    		measureManager.focusAllViews(measureObjects[measureObjects.length - 1].getCRSCoordinateForFocusViews(measureManager));

    		//Set the labels
    		setLabels();
    		
    		
            //Refresh the Panel with all the results
            measureManager.refresh(true);    		
    	}
    	else{
    		// The first click records the current point count as a baseline, so that click itself
    		// does not start a detection.
    		if(firstPointClick){
    			this.lastMeasurementCount=selectedMs.length;
    		}
    		
    		// A new click was made: start the semi-automated detection on the clicked positions
    		ArrayList<OPoint3D> pos;
    		// A detection starts only when the count differs from the baseline, this is not the
    		// first click, and at least one world position resolves. Example: baseline 0, one
    		// point selected afterwards, 1 differs from 0, so detection starts at that one
    		// position.
    		if(selectedMs.length!=lastMeasurementCount && !firstPointClick && (pos=DrawUtil.getWorldPositions(selectedMs, crs)).size()>0){
    			this.selectionFile=null;
    			
    			// When per-feature selection is enabled, the current view is exported to the next
    			// selection file for the antenna type before detection starts.
    			if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_ANTENNA)) {
    				this.selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_ANTENNA);
    				measureManager.exportView(selectionFile);
    			}
    			
    			TreeMap<String, String> parameters = new TreeMap<String, String>();
    			if(this.selectionFile != null) {
    				// The exported file path reaches the detector under the "detector.ops_path"
    				// key; without a file the parameter map stays empty.
    				parameters.put("detector.ops_path", this.selectionFile);
    			}
    			// The clicked positions are passed in the viewer's crs, not in internal CRS.
    			this.semiAutomated.start(pos.toArray(new OPoint3D[0]), crs, parameters);
    			
    			// After a start the baseline is reset to -1.
    			lastMeasurementCount=-1;
    		}
    		else if(!measureManager.isMeasureIn1Viewer()){
    			// When measuring across two viewers, only handle images for the viewer
    			// measurements are drawn.
    			DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(ms, projection, g, viewerRectangle,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
    		}
            else{
            	// In a single viewer, each selected point is drawn as a handle at its world
            	// coordinate while no detection is running.
            	if(selectedMs.length > 0) {
            		ArrayList<OPoint3D> posArray = DrawUtil.getWorldPositions(selectedMs, crs);
            			if(posArray.size()>0) {
            				for(int i=0; i< posArray.size(); i++){
                    			OPoint3D point = posArray.get(i);
                    			DrawGraphicsUtil.drawSpatialCoordinate(point.getCoordinate(), projection, g, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                    		}
            		}
                }
            }
    	}
    }

    @Override
    public String getCRS() {
        // Returns null until detector results have been adopted.
        return crs;
    }
    
    @Override
    public boolean canStopMeasurement(){
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible(){
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions){

    }
    
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] selectedMs, ViewDefinition transPara, AffineTransform wordlToImageTransform, OPoint3D EMPTY_Z_OOINT, GraphicAttributes graphicAttributes){
    	// On the 2D map only the lines are drawn, transformed to the map definition's CRS; no
    	// handle points are drawn there.
    	if(hasResults()) {
    		for(int i=0;i < measureObjects.length; i++) {
    			
    			//Draw the line
    			SpatialObject spatialObject=measureObjects[i].transformTo(transPara.getCRS()).getObject();
    			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject, wordlToImageTransform, g2, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
    		}
    	}  
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns the internal array itself, which is null before results exist.
        return measureObjects;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if(hasResults()) {
        	// Merges all detected lines into one measure object in the requested crs; null without
        	// results.
        	return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(measureObjects, crs);
        } else {
        	return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureType, String crs) {
        if(hasResults()) {
        	// One line per detected object in the requested crs; measureType is not used. Returns
        	// null without results.
        	return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(measureObjects, crs);
        } else {
        	return null;
        }
    }

	@Override
	public MeasureObject getSpatialObject2(int measureType, String crs) {
    	return null;
	}

	@Override
	public ArrayList<MeasureObject> getDetectedFeatures() {
		return null;
	}

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> points) {
		// Any non-empty point list satisfies the two-viewer check.
		if(points.size()>0) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] vmArray, MouseEvent me) {
		// All handle editing goes through editUtil, which was created with this control in the
		// constructor.
		return editUtil.canReplaceMeasureHandle(vc,vmArray,me);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent vc, ViewerMeasurement[] vmArray, MouseEvent me) {
		editUtil.replaceMeasureHandle(vc,vmArray,me);
	}
	
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent vc, MouseEvent me) {
		// A fixed state of 2 is passed to the removal check rather than a tracked value.
		int currentMeasureState = 2;
		return editUtil.canRemoveMeasureHandle(vc,me,currentMeasureState);
	}
	
	@Override
	public void removeMeasureHandle(ViewerComponent vc, MouseEvent me) {
		editUtil.removeMeasureHandle(vc,me);
	}
	
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> ms) {
		// A double-click never ends this measurement.
		return false;
	}	
	
	@Override
	public boolean aboveLineSegment(ViewerComponent vc, ViewerMeasurement[] vmArray, MouseEvent me) {
		return editUtil.aboveLineSegment(vc, vmArray, me);
	}
	
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] vmArray, MouseEvent me) {
		return editUtil.addPointWhenAboveLineSegment(mapViewer, vmArray, me);
	}

	@Override
	public void setSaved() {
		// Saved flag; it is also reset by clearResults, so a new measurement always starts
		// unsaved.
		this.saved=true;
	}
	
	@Override
	public void clearSaved() {
		this.saved=false;
	}
	
	@Override
	public boolean isSaved() {
		return this.saved;
	}

	@Override
	public void setNewSpatialObject(String crs, SpatialObject so){
		
	}

	@Override
	public void changedMeasureOptions(){
		
	}

	@Override
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox spatialBox) {
		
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

/**-----------------------------------------------------------**/
/** Attribute formulas                                        **/
/**-----------------------------------------------------------**/
    
    @Override
	public Double getAttributeFormula(int col_index, String crs, MapViewer mapViewer) {
        // Every attribute is null until detector results exist.
        if (!this.hasResults()) {
            return null;
        }

        if(col_index==MeasureAttributeFunction.POINT1_X){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT1_Y){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT1_Z){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT2_X){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT2_Y){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT2_Z){
        	return null;
        } else if(col_index==MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
        	return null;
        } else if(col_index==MeasureAttributeFunction.DISTANCE_XYZ){
        	return null;
        } else if(col_index==MeasureAttributeFunction.DISTANCE_XY){
        	return null;
        } else if(col_index==MeasureAttributeFunction.DISTANCE_X){
        	return null;
        } else if(col_index==MeasureAttributeFunction.DISTANCE_Y){
        	return null;
        } else if(col_index==MeasureAttributeFunction.DISTANCE_Z){
        	return null;
        } else if (col_index == MeasureAttributeFunction.LENGTH_XYZ) {
	        // Lengths come from the first detected line, computed in internal CRS whatever crs is
	        // passed in.
	        MeasureObject mo=this.measureObjects[0];
	        double lenxyz=MeasureObjectUtil.getLengthXYZ(mo, MeasureManager.INTERN_CRS);
	        return lenxyz;
	    } else if (col_index == MeasureAttributeFunction.LENGTH_XY) {
	        MeasureObject mo=this.measureObjects[0];
	        double lenxy=MeasureObjectUtil.getLengthXY(mo, MeasureManager.INTERN_CRS);
	        return lenxy;
	    } else if (col_index == MeasureAttributeFunction.LENGTH_Z) {
	        MeasureObject mo=this.measureObjects[0];
	        double lenz=MeasureObjectUtil.getLengthZ(mo, MeasureManager.INTERN_CRS);
	        return lenz;
	    } else if(col_index==MeasureAttributeFunction.AREA_XYZ){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.AREA_XY){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.SLOPE){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.SLANT){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.DISTANCE_OVER_CURVE){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.CLEARANCE){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.SPAN){
	        return null;
	    } else if(col_index == MeasureAttributeFunction.LREF_LENGTH) {
	        // Linear reference values come from the manager and do not depend on measureObjects.
	        return measureManager.getLinearReferenceAttributeFormulaLength();
	    } else if(col_index==MeasureAttributeFunction.WIDTH_RAIL){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.LENGTH_XYZ_2){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.LENGTH_XY_2){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.LENGTH_Z_2){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.RADIUS_CIRCLE){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.CENTER_POINT_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.CENTER_POINT_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.CENTER_POINT_Z){
	        return null;
	    } else if (col_index == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
	        return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
	    }
	    else if (col_index == MeasureAttributeFunction.LREF_DISTANCE_XY) {
	        return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
	    }
	    else if (col_index == MeasureAttributeFunction.LREF_DISTANCE_Z) {
	        return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
	    }
	    else if (col_index == MeasureAttributeFunction.LREF_TIMESTAMP) {
	            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
	    } 
	    else if (col_index == MeasureAttributeFunction.CENTER_Z_RANGE) {
	        // Center-Z values are likewise supplied by the manager.
	        return measureManager.getCenterZRangeAttributeFormula();
	    } 
	    else if (col_index == MeasureAttributeFunction.CENTER_Z_MIN) {
	        return measureManager.getCenterZMinAttributeFormula();
	    } 
	    else if (col_index == MeasureAttributeFunction.CENTER_Z_MAX) {
	        return measureManager.getCenterZMaxAttributeFormula();
	    } 
	    else if(col_index==MeasureAttributeFunction.POINT3_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT4_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT5_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT6_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT7_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT8_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT9_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT10_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT11_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT12_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT13_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT14_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT15_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT16_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT17_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT18_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT19_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT20_X){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT3_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT4_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT5_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT6_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT7_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT8_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT9_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT10_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT11_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT12_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT13_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT14_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT15_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT16_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT17_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT18_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT19_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT20_Y){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT3_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT4_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT5_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT6_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT7_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT8_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT9_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT10_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT11_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT12_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT13_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT14_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT15_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT16_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT17_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT18_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT19_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.POINT20_Z){
	        return null;
	    } else if(col_index==MeasureAttributeFunction.ANGLE){
	        return null;
	    } else {
            // Any column not listed above also yields null.
            return null;
        }
	}
		

	@Override
	public Integer getAttributeFormulaInt(int col_index) {
        // No integer attribute is provided; every branch returns null.
        if (!this.hasResults()) {
            return null;
        }
        if (col_index == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
	}
	

    /**
     * The col argument is ignored; the three length functions listed are the ones
     * getAttributeFormula computes from this control's own objects.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int col) {
        ArrayList<Integer> functions = new ArrayList<Integer>();
        functions.add(MeasureAttributeFunction.LENGTH_XYZ);
        functions.add(MeasureAttributeFunction.LENGTH_XY);
        functions.add(MeasureAttributeFunction.LENGTH_Z);
        return functions;
    }
}
