package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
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
 * A Pipeline measurement class
 */
public class MeasureMultiplePipeline extends MeasureControl {
    /** Manager */
    private MeasureManager manager;
    /** Calculation of the pipline automated method */
    private SemiAutomated semiAutomated;
    /** CRS of the measurement */
    private String crs;
    /** Center line */
    private MeasureObject centerLine;
    /** Top line */
    private MeasureObject topLine;
    /** Bottom line */
    private MeasureObject bottomLine;
    /** Detected points */
    private ArrayList<MeasureObject> detectedFeatures;
    /** Detected points */
    private ArrayList<OPoint3D> centerPoints;
    /** Center Line from points */
    private MeasureObject pointsCenterLine;
    /** Pipeline shape*/
    private SpatialArea shape;
    /** Selection name */
    private String selectionPath;
    /** Labels */
    private HashMap<String, String> labels;
    /** Saved object */
    private boolean saved;
    /** Invoked when existing point handles are changed and when point handles are added or removed */
    private EditUtil editUtil;
    
    /**
     * Creates a new measurement
     * @param manager Measure manager
     */
    public MeasureMultiplePipeline(MeasureManager manager) {
    		this.manager = manager;
    		editUtil = new EditUtil(manager, this, false);
    		// The detector is bound to the pipeline feature type, matching getMeasureType() and
    		// the selection file location used when detection starts.
    		semiAutomated = new SemiAutomated(manager, DetectorManager.FEATURETYPE_PIPELINE);
    		labels = new HashMap<String, String>();
    }
    
    /**
     * Gets the type of the measure
     * @return Measure type
     */
    public int getType() {
    	return MeasureControlType.LINE;
    }
    
    /**
     * Gets the spatial type of the pipeline feature type
     * @return Spatial type
     */
    public int getMeasureType() {
    	return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_PIPELINE, 0);
    }

    /**
     * Gets the measure mode
     * @return mode
     */
    public int getMode() {
    	return 77;
    }
    
    /**
     * Gets the description of the measure
     * @return Description
     */
    public String getDescription() {
    	// The description is the localised title.
    	return getTitle();
    }

    /**
     * Gets the title of the measure control
     * @return Title ot the measure control
     */
    public static String getTitle() {
    	return Settings.getLanguage("ext_panorama.measure.control.panel.title.multiple_pipeline", "Pipeline with multiple clicks");
    }
    
    /**
     * If true then an event with one click on the screen is send
     * @return True Send one click event
     * 		   False Send no click event
     */
    public boolean acceptsMeasureClick() {
        //When a spatial action is running then no click events have to be send
        if(semiAutomated.busy()) return false;
        return true;
    }
    
    /**
     * Cleans up the result
     * @param source Source of the cleaning
     */
    public void clearResults(int source) {
    		// Source 0 drops only the three lines and source 1 only the point-based data. Both
    		// leave crs set, so hasResults() stays true. Any other value resets everything and
    		// stops a running detection, so the next draw starts over from clicks.
    		if(source == 0) {
    			centerLine = null;
    			topLine = null;
    			bottomLine = null;
    		}
    		else if(source == 1) {
    			detectedFeatures = null;
    			centerPoints = null;
    			pointsCenterLine = null;
    		} 
    		else {
    			semiAutomated.stop();
    			crs = null;
    			centerLine = null;
    			topLine = null;
    			bottomLine = null;
    			detectedFeatures = null;
    			centerPoints = null;
    			pointsCenterLine = null;
    			shape = null;
    			selectionPath = null;
    			labels.clear();
    			saved = false;
    		}
    }
    
    /**
     * Gets the information properties for the measurement information panel
     * @param error Error
     * @param first First time of clearance
     * @return Panel properties
     */
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean first) {
        //When no results are known then empty labels are shown
        if(!hasResults()) {
            ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z")));
            //Linear reference
        		manager.addLinearReferenceInfoProperty(properties, true);
          //Z range
        		manager.addCenterZRangeInfoProperty(properties, true);
            //Error
            if(!first) {
    	    		// The error row is shown only after the first pass. Otherwise a default row is
    	    		// used, so the row count stays the same.
    	    		properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }
    	    	else {
    	    		properties.add(InfoProperty.getDefaultInfoProperty());
    	    	}
            //Empty rows
            for(int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++){
            	properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        }
        //When labels are made
        String lengthXYZ = labels.get("lengthXYZ");
        String lengthXY = labels.get("lengthXY");
        String lengthZ = labels.get("lengthZ");
        ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
        //Length XY
        if(lengthXY != null) {
            InfoProperty prop = new InfoProperty("lengthXY", 
            		Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"), 
            		lengthXY, UnitManager.getSuffixUnit(manager.getDisplayUnit()));
            properties.add(prop);
        }
        //Length XYZ
        if(lengthXYZ != null) {
            InfoProperty prop = new InfoProperty("lengthXYZ", 
            		Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"), 
            		lengthXYZ, UnitManager.getSuffixUnit(manager.getDisplayUnit()));
            properties.add(prop);
        }
        //Length Z
        if(lengthZ != null) {
            InfoProperty prop = new InfoProperty("lengthZ", 
            		Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"), 
            		lengthZ, UnitManager.getSuffixUnit(manager.getDisplayUnit()));
            properties.add(prop);
        }
        //Linear reference
        manager.addLinearReferenceInfoProperty(properties, false);
        //Z range
        manager.addCenterZRangeInfoProperty(properties, false);
        //Error
        if(!first) {
        		InfoProperty prop = new InfoProperty("errorXYZ", 
                	Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), 
                	Numbers.doubleToString(error, 3), 
                	"");
        		properties.add(prop);
        }
        else {
        		properties.add(InfoProperty.getDefaultInfoProperty());
        }
        //Empty rows
        for(int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++){
        	properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;
    }
    
    /**
     * Gets the main measure object
     * @return Main measure object or null
     */
    private MeasureObject getMainObject() {
    		// The priority here decides which object the labels, the focus, the point cloud
    		// selection, the shape attribute and every attribute formula are based on. Changing
    		// the order changes all of these together.
    		if(centerLine != null) return centerLine;
    		else if(pointsCenterLine != null) return pointsCenterLine;
    		else if(topLine != null) return topLine;
    		else if(bottomLine != null) return bottomLine;
    		else return null;
    }
    
    /**
     * Sets the labels for the shape
     */
    public void setLabels(){
    		// Labels are cleared first so that old values are not shown when there is no main
    		// object. In that case the info panel skips the length rows.
    		labels.clear();
        MeasureObject obj = getMainObject();
        //When no shape is created the labels cannot be made
        if(obj == null)	return;
        //Distance
        double[] distances = MeasureObjectUtil.calculateLengths(obj, MeasureManager.INTERN_CRS);
        //XYZ distance
        String distance = manager.getUnitValue1(distances[0], 3, false);
        labels.put("lengthXYZ", distance);
        //XY distance
        distance = manager.getUnitValue1(distances[1], 3, false);
        labels.put("lengthXY", distance);
        //Z distance
        distance = manager.getUnitValue1(distances[2], 3, false);
        labels.put("lengthZ", distance);
        //Set measure object bounds
        manager.setBoundsCoordinate(obj.getCRSCoordinateFromBounds());
    }
    
    /**
     * Validates if there are results
     * @return True results
     * 		False no results
     */
    public boolean hasResults() {
    		//The CRS is set once the objects are made
    		if(crs != null) return true;
    		return false;
    }
    
    /**
     * Creates the properties passed to the detector
     * @param selectionPath Selection file location or null
     * @return Detector properties
     */
    private static TreeMap<String, String> createProperties(String selectionPath) {
    		TreeMap<String, String> properties = new TreeMap<String, String>();
    		// With no selection path the detector receives an empty property map.
    		if(selectionPath != null) properties.put("detector.ops_path", selectionPath);
    		return properties;
    }
    
    /**
     * Draws the measurement on the canvas
     * @param g2 Graphics2D object
     * @param viewer Viewer
	 * @param viewerMeasurements View of each viewer
     * @param transform Viewer projection
     * @param destinationCRS Destination CRS. The measurement geometry is transformed to this CRS before drawing etc
     * @param attributes Attributes
     */
    public void drawMeasurement(Graphics2D g2, ViewerComponent viewer, PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements, ViewProjection transform,
    		String destinationCRS, OPoint3D mouseCoord, Point mousePixels, Rectangle viewerBounds, 
    		GraphicAttributes attributes, boolean showMapHandles, boolean showHandles, boolean drawText) {
    		if(hasResults()) {
    			if(centerLine != null) {
    				//Draw center line
    				MeasureObject lineTmp = centerLine.transformTo(destinationCRS);
    				SpatialObject sObj = lineTmp.getObject();
    				DrawGraphicsUtil.drawSpatialLine(sObj, transform, g2, attributes.getLineColor(), 
	    				attributes.getLineComposite(), attributes.getLineStroke());
    				//Draw center line as points
    				DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, sObj, transform, mousePixels, g2, attributes.getHandler(), 
    						attributes.getHandlerComposite(), attributes.getLimitedImageValue());
		        //Draw label
		        if(attributes.showLabels()) {
		            // Only the center line gets a length label. When the main object is the line
		            // built from points, the labels exist but are not drawn on the canvas.
		            String label = DrawUtil.getLabel(manager, labels, "lengthXYZ", 1);
		            DrawGraphicsUtil.drawLineLabel(manager, sObj, transform, g2, label, attributes.getTextColorLabels(), 
		            		attributes.getFontLabels(), attributes.getFillColorLabels(), attributes.getFillCompositeLabels(), 
		            		attributes.getOutlineColorLabels(), attributes.getOutlineCompositeLabels(), 
		            		attributes.getOutlineStrokeLabels());
		        }
    			}
    			if(topLine != null) {
    				//Draw top line
    				MeasureObject lineTmp = topLine.transformTo(destinationCRS);
    				SpatialObject sObj = lineTmp.getObject();
    				DrawGraphicsUtil.drawSpatialLine(sObj, transform, g2, attributes.getLineColor(), 
	    				attributes.getLineComposite(), attributes.getLineStroke());
    				//Draw top line as points
    				DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, sObj, transform, mousePixels, g2, attributes.getHandler(), 
    						attributes.getHandlerComposite(), attributes.getLimitedImageValue());
    			}
    			if(bottomLine != null) {
    				//Draw bottom line
    				MeasureObject lineTmp = bottomLine.transformTo(destinationCRS);
    				SpatialObject sObj = lineTmp.getObject();
    				DrawGraphicsUtil.drawSpatialLine(sObj, transform, g2, attributes.getLineColor(), 
	    				attributes.getLineComposite(), attributes.getLineStroke());
    				//Draw bottom line as points
    				DrawGraphicsUtil.drawLimitedSpatialPoints(viewer, sObj, transform, mousePixels, g2, attributes.getHandler(), 
    						attributes.getHandlerComposite(), attributes.getLimitedImageValue());
    			}
    			if(centerPoints != null) {
    				for(int i = 0; i < centerPoints.size(); i++) {
    					//Draw point
    					OPoint3D pt = centerPoints.get(i);
    					// Center points are stored in crs and transformed one by one for drawing.
    					OPoint3D pt2 = CRSTransform.transformPoint(pt, crs, destinationCRS);
    					DrawGraphicsUtil.drawSmallRectangle(pt2, transform, g2, viewerBounds, attributes.getLineColor(), 
    		    				attributes.getLineComposite(), attributes.getLineStroke());
    				}
    			}
    			if(shape != null) {
	    				//Draw the box in destination CRS
	    				SpatialArea sAreapts = shape.transformCRS(crs, destinationCRS);
		    			DrawGraphicsUtil.drawSpatialArea(sAreapts, transform, g2, GraphicAttributes.FILL_COLOR_DEFAULT, 0f, 
		    				GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1f, 1f);
    			}
    		}
    		else {
    			//Draw intermediate results
    			if(semiAutomated.drawIntermediateResults(g2, transform)) return;
    			// The detector results are adopted inside the draw call. This branch is reached at
    			// most once per measurement, because crs is set below.
    			if(semiAutomated.hasResults()) {
        			boolean centralPipelineAsPoints = ParametersUtils.checkPrintCentralPipelineAsPoints();
        			Message.print("MeasureMultiplePipeline", "Central Pipeline as points : " + centralPipelineAsPoints);
        			// crs is set before the loop because the copies below are made in it. From
        			// here on hasResults() is true, even if no object was recognised and
        			// getMainObject() stays null.
        			this.crs = MeasureManager.INTERN_CRS;
        			//Add measured objects
		            MeasureObject[] objects = semiAutomated.getMeasureObjects();
		            for(int i = 0; i < objects.length; i++) {
		            		MeasureObject obj = objects[i];
		            		TreeMap<String, Object> properties = obj.getProperties();
		            		// Each detected object goes to exactly one slot. A center line goes to
		            		// detectedFeatures when it is to be shown as points. Top and bottom
		            		// lines go to their own fields. Everything else, including a center
		            		// line not shown as points and any unrecognised object, falls through
		            		// to centerLine. A later object of the same kind overwrites an earlier
		            		// one.
		            		if(DetectionManager.isCenterLine(properties)) {
		            			if(centralPipelineAsPoints) {
		            				if(detectedFeatures == null) {
		            					detectedFeatures = new ArrayList<MeasureObject>();
		            				}
		            				detectedFeatures.add(obj.copyAndTransformMeasureObject(crs));
		            				continue;
		            			}
		            		}
		            		else if(DetectionManager.isTopLine(properties)) {
		            			topLine = MeasureObjectUtil.createMeasureObjectLine(obj, crs);
		            			continue;
		            		}
		            		else if(DetectionManager.isBottomLine(properties)) {
		            			bottomLine = MeasureObjectUtil.createMeasureObjectLine(obj, crs);
		            			continue;
		            		}
        				this.centerLine = MeasureObjectUtil.createMeasureObjectLine(obj, crs);
		            }
		            //Set one to be the parent
		            boolean parentSet = false;
		            if(centerLine != null) {
		            		centerLine.setParentObject(true);
		            		parentSet = true;
		            }
		            if((!parentSet) && (detectedFeatures != null)) {
		            		for(int i=0; i<detectedFeatures.size(); i++) {
		            			detectedFeatures.get(i).setParentObject(true);
		            		}
		            		parentSet = true;
		            }
		            if((!parentSet) && (topLine != null)) {
		            		topLine.setParentObject(true);
		            		parentSet = true;
		            }
		            if((!parentSet) && (bottomLine != null)) {
		            		bottomLine.setParentObject(true);
		            }
		            if(detectedFeatures != null) {
		            		centerPoints = new ArrayList<OPoint3D>();
		            		SPath spath = new SPath(CoordinateModel.CM_3D);
		            		for(int i=0; i<detectedFeatures.size(); i++) {
		            			MeasureObject obj = detectedFeatures.get(i);
		            			OPoint3D pt = obj.getPoint();
		            			centerPoints.add(pt);
		            			// The points are joined in list order: the first starts the path
		            			// and each next one adds a segment. A single detected point gives
		            			// a line with one vertex and no length.
		            			if(spath.isEmpty()) {
		            				spath.moveTo(pt.getCoordinate());
		            			}
		            			else {
		            				spath.lineTo(pt.getCoordinate());
		            			}
		            		}
		            		SpatialLine sLine = new SpatialLine(spath);
		            		pointsCenterLine = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(sLine, crs, null);
		            }
		            //Get possible box
		            Object objBox = semiAutomated.getResponseValue("shape");
			        Message.print("MeasureMultiplePipeline", "Shape = " + (objBox != null));
		            // instanceof is already false for null. Only a CRSSpatialObject is accepted,
		            // and it is stored in crs like the other results.
		            if((objBox != null) && (objBox instanceof CRSSpatialObject)) {
			            	CRSSpatialObject cObj = (CRSSpatialObject)objBox;
			            	shape = (SpatialArea)cObj.transformTo(crs).getObject();
			            }
		            MeasureObject mainObj = getMainObject();
		            if((mainObj != null) && (shape != null)) {
		            		// A copy of the shape is attached, so the attribute and the drawn
		            		// shape are separate objects.
		            		mainObj.addSpatialAttribute("shape", new CRSSpatialObject(crs, shape.copy()));
		            }
		            //Create point cloud selection
	    	        	if(mainObj != null) 
	    	        		manager.setPointCloudSelection(semiAutomated.getPointCloudFileName(), selectionPath, mainObj);
		            //Clear
		            semiAutomated.clearResults();
		            //Focus views
		            mainObj = getMainObject();
		            if(mainObj != null) {
		            	manager.focusAllViews(mainObj.getCRSCoordinateForFocusViews(manager));
		            }
		            //Set labels
		            setLabels();
		            //Refresh
		            manager.refresh(true);
			} 
    			else {
    				//Transform points to internal CRS
	        		ArrayList<OPoint3D> pts2D = null;
	            // Short-circuit order matters here. pts2D is only assigned once at least two
	            // clicks exist, and the else branch is reached only when all three tests fail, so
	            // pts2D there is never null. Detection starts only with two or more clicks that
	            // resolve to world positions in destinationCRS and, while measuring is active,
	            // pass the two-viewer check. Otherwise the in-progress clicks are drawn.
	            if((pointMeasurements.length < 2) || ((pts2D = DrawUtil.getWorldPositions(pointMeasurements, destinationCRS)).size() < 2) || (manager.getMeasureActive() && (!DrawUtil.measureIn2ViewersOK(manager, viewerMeasurements, pointMeasurements)))) {
    					//Draw the shape while it is created
	    	        //Check if measure isn't only created in the current viewer
	    	        if(!manager.isMeasureIn1Viewer()) {
	    	        		//When the measurements are made in the main and an other viewer
	    	        		DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, transform, g2, mousePixels, 
	    	        				attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(), null);
	    	    			DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, transform, g2, viewerBounds, 
	    	    					attributes.getHandler(), attributes.getHandlerComposite());
	    	            return;
	    	        }
	            	//Draw temporary line 
	            	ArrayList<OPoint3D> objectPoints = DrawUtil.getWorldPositions(pointMeasurements, destinationCRS);
	            	// One pipeline is drawn between each pair of consecutive clicks. With 0 or 1
	            	// points no segment is drawn.
	            	for(int i = 0; i < objectPoints.size() - 1; i++) {
	            			OPoint3D pt1 = objectPoints.get(i);
	            			OPoint3D pt2 = objectPoints.get(i + 1);
			    	        //Draw temporary pipelines
			    	        DrawGraphicsUtil.drawPipeline(g2, transform, pt1, pt2, attributes.getLineColor(), 
			    	        		attributes.getLineComposite(), attributes.getLineStroke());
	            	}
			    	// The rubber-band segment runs from the last click to the mouse and needs both
			    	// a mouse position and at least one click.
			    	if((mouseCoord != null) && (objectPoints.size() > 0)) {
				        //Draw last pipeline
				        OPoint3D startPoint = objectPoints.get(objectPoints.size() - 1);
				        DrawGraphicsUtil.drawPipeline(g2, transform, startPoint, mouseCoord, attributes.getLineColor(), 
				        		attributes.getLineComposite(), attributes.getLineStroke());
			    	}
			    	//Draw points
			        for(int i = 0; i < objectPoints.size(); i++) {
			        		OPoint3D pt1 = objectPoints.get(i);
				        DrawGraphicsUtil.drawSpatialPoint(pt1, transform, g2, attributes.getHandler(), 
				        		attributes.getHandlerComposite());
			        }
	    		} else {
	            OPoint3D[] pts = pts2D.toArray(new OPoint3D[0]);
		            // The path is reset on every start so a selection file from an earlier run is
		            // not reused. A new view export is written only when a selection per pipeline
		            // feature is configured; otherwise the detector gets no ops path.
		            this.selectionPath = null;
			    		if(ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_PIPELINE)) {
			    			selectionPath = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_PIPELINE);
		            	//Save the current view as selection file
		    	    		manager.exportView(selectionPath);
			    		}
					// Clicked points are passed in destinationCRS. The results come back later
					// through semiAutomated and are copied into crs at line 380.
					semiAutomated.start(pts, destinationCRS, createProperties(selectionPath));
	    		}
    			}
    		}
    }
    
    /**
     * Gets the CRS of the measure control
     * @return CRS of the measure control
     */
    public String getCRS() {
    		return crs;
    }
    
    /**
     * Checks if the measurement can be stopped
     * @return True can be stopped
     * 		False cannot be stopped
     */
    public boolean canStopMeasurement() {
    		return true;
    }
    
    /**
     * Checks if the measurement can be executed on a map 2D viewer
     * @return True measure
     * 		False no measure
     */
    public boolean isMeasureOnMap2DPossible() {
    		return false;
    }
    
    /**
     * Defines the actions to use for measurements on a map 2D viewer
     * @param actions Map 2D actions
     */
    public void getMeasureMap2Actions(Measure2DActions actions) {}
    
    /**
     * Draws on a map 2D viewer
     * @param g2 Graphics 2D object
     * @param pantografProj Pantograph projection
     * @param endPoint Last mouse coordinate
     * @param attributes Graphic attributes
     */
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointMeasurements, ViewDefinition viewDef, 
    		AffineTransform pantografProj, OPoint3D endPoint, GraphicAttributes attributes) {
    		if(hasResults()) {
    			if(centerLine != null) {
	    			// The map view gets the same stored objects transformed to its own CRS. Only
	    			// the center line carries a label there, and line vertices are not drawn as
	    			// handles.
	    			MeasureObject projObj = centerLine.transformTo(viewDef.getCRS());
	    			SpatialObject sObj = projObj.getObject();
	    			DrawGraphicsUtil.drawSpatialLineOnMap2D(sObj, pantografProj, g2, attributes.getLineColor(), 
		    			attributes.getLineComposite(), attributes.getLineStroke());
	    			//Draw label
			        if(attributes.showLabels()) {
			            String label = DrawUtil.getLabel(manager, labels, "lengthXYZ", 1);
			            DrawGraphicsUtil.drawLineLabelOnMap2D(sObj, pantografProj, g2, label, 
			            		attributes.getTextColorLabels(), attributes.getFontLabels(), attributes.getFillColorLabels(), 
			            		attributes.getFillCompositeLabels(), attributes.getOutlineColorLabels(), 
			            		attributes.getOutlineCompositeLabels(), attributes.getOutlineStrokeLabels());
			        }
    			}
    			if(topLine != null) {
	    			MeasureObject projObj = topLine.transformTo(viewDef.getCRS());
	    			SpatialObject sObj = projObj.getObject();
	    			DrawGraphicsUtil.drawSpatialLineOnMap2D(sObj, pantografProj, g2, attributes.getLineColor(), 
		    			attributes.getLineComposite(), attributes.getLineStroke());
    			}
    			if(bottomLine != null) {
	    			MeasureObject projObj = bottomLine.transformTo(viewDef.getCRS());
	    			SpatialObject sObj = projObj.getObject();
	    			DrawGraphicsUtil.drawSpatialLineOnMap2D(sObj, pantografProj, g2, attributes.getLineColor(), 
		    			attributes.getLineComposite(), attributes.getLineStroke());
    			}
    			if(centerPoints != null) {
    				for(int i = 0; i < centerPoints.size(); i++) {
    					//Draw point
    					OPoint3D pt = centerPoints.get(i);
    					OPoint3D pt2 = CRSTransform.transformPoint(pt, crs, viewDef.getCRS());
    					DrawGraphicsUtil.drawSmallRectangleOnMap2D(g2, pantografProj, pt2, attributes.getLineColor(), 
    		    				attributes.getLineComposite(), attributes.getLineStroke());
    				}
    			}
    			if(shape != null) {
		    	    	//Draw the box in view CRS
	    				SpatialArea sAreapts = shape.transformCRS(crs, viewDef.getCRS());
	    				DrawGraphicsUtil.drawSpatialAreaOnMap2D(sAreapts, pantografProj, g2, GraphicAttributes.FILL_COLOR_DEFAULT, 0f, 
	   					GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1f, 1f);
    			}
    		} 
    		else {
				//Draw temporary line in the map2D viewer
				ArrayList<OPoint3D> pts = DrawUtil.getWorldPositions(pointMeasurements, viewDef.getCRS());
				DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(pts, pantografProj, g2, 
					attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke(), 
					attributes.getHandler(), attributes.getHandlerComposite(), endPoint, false);
    		}
    }
    
    /**
     * Gets the measure objects of the measure control
     * @return Measure objects of the measure control
     */
    public MeasureObject[] getMeasureObjects() {
    		// Only the three lines are returned, in center, top, bottom order. Detected points and
    		// the line built from them are left out. With none set, an empty array is returned.
    		ArrayList<MeasureObject> objects = new ArrayList<MeasureObject>();
    		if(centerLine != null) objects.add(centerLine);
    		if(topLine != null) objects.add(topLine);
    		if(bottomLine != null) objects.add(bottomLine);
    		return objects.toArray(new MeasureObject[0]);
    }

	/**
	 * Gets the customized spatial object from the results
	 * @return Spatial object
	 */
	public MeasureObject getSpatialObject(String destinationCRS) {
	    	// The returned object merges only the center, top and bottom lines. When the center
	    	// line was detected as points, it is not part of the result. Without results, null is
	    	// returned.
	    	if(hasResults()) {
	    		//Create new measureObjectLine from the three available lines
	    		ArrayList<MeasureObject> objects = new ArrayList<MeasureObject>();
	    		if(centerLine != null) objects.add(centerLine);
	    		if(topLine != null) objects.add(topLine);
	    		if(bottomLine != null) objects.add(bottomLine);
	    		return MeasureObjectUtil.getMeasureObjectLineFromMultipleMeasureObjectLines(
	    			objects.toArray(new MeasureObject[0]), destinationCRS);
	    	} else {
	    		//Measurement no results
	    		return null;
	    	}
	}

    /**
     * Gets the measure objects of the measure control
     * @param type Type of the measure objects
     * @param destinationCRS CRS of the output objects
     * @return Measure objects of the measure control
     */
	public MeasureObject getSpatialObject2(int type, String destinationCRS) {
    		return null;
	}
	
    /**
     * Gets the measure objects of the measure control
     * @param type Type of the measure objects
     * @param destinationCRS CRS of the output objects
     * @return Measure objects of the measure control
     */
	public ArrayList<MeasureObject> getSpatialObjects(int type, String destinationCRS) {
    		// The same three lines as getSpatialObject are used, returned as a list. Without
    		// results, null is returned.
    		if(hasResults()) {
	    		//Create new measureObjectLine from the three available lines
	    		ArrayList<MeasureObject> objects = new ArrayList<MeasureObject>();
	    		if(centerLine != null) objects.add(centerLine);
	    		if(topLine != null) objects.add(topLine);
	    		if(bottomLine != null) objects.add(bottomLine);
	    		return MeasureObjectUtil.getListMeasureObjectLinesFromMultipleMeasureObjectLines(
	    			objects.toArray(new MeasureObject[0]), destinationCRS);
    		} else {
    			//Measurement no results
    			return null;
    		}
	}

	/**
	 * Returns the detected features (if any)
	 * @return Feature collection
	 */
	public ArrayList<MeasureObject> getDetectedFeatures() {
		// The internal list is returned as is. It is null until a center line has been detected as
		// points.
		return detectedFeatures;
	}
	    
    /**
     * Detects if one or more invalid geometries are created in one of the viewers. 
     * Those viewer measurements have to be removed from the measurements. In case the measuring is stopped the method returns True
     * 
     * @param viewerMeasurements ViewerMeasurements
     * @return True when invalid geometries are detected and when they are not accepted
     */
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        return false;
    }

    /**
     * Return true in case point handles can be changed. 
     * @param viewer Current viewer
     * @param measurements Measures of the viewer
     * @param event Mouse event
     * @return True
     * 		   False
     */
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measurements, MouseEvent event) {
    		return editUtil.canReplaceMeasureHandle(viewer, measurements, event);
    }

    /**
     * Replaces a point handle
     * @param viewer Current viewer
     * @param measurements Measures of the viewer
     * @param event Mouse event
     */
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measurements, MouseEvent event) {
		editUtil.replaceMeasureHandle(viewer, measurements, event);
    }

    /**
     * Return true in case point handles can be removed. 
     * @param viewer Current viewer
     * @param event Mouse event
     * @return True
     * 		   False
     */
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent event) {
    		return editUtil.canRemoveMeasureHandle(viewer, event, 2);
    }

    /**
     * Removes a point handle
     * @param viewer Current viewer
     * @param event Mouse event
     */
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent event) {
		editUtil.removeMeasureHandle(viewer, event);
    }
    
    /**
     * Return true in case measurement can be stopped after a double click
     * @param points Points of the measurement
     * @return True
     * 		   False
     */
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> points) {
    		//At least two points
    		if(points.size() >= 2) return true;
    		return false;
    }
    
    /**
     * Detects if the current mouse position can add a point handle above the line segment between the other located point handles. 
     * @param viewer Current viewer
     * @param measurements Measures of the viewer
     */
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] measurements, MouseEvent event) {
    		return editUtil.aboveLineSegment(viewer, measurements, event);
    }

    /**
     * Add a new point handle above the line segment between the current located point handles. 
     * @param viewer Current viewer
     * @param measurements Measures of the viewer
     * @param event Mouse event
     * @return True add
     * 		   False no add
     */
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] measurements, MouseEvent event) {
    		return editUtil.addPointWhenAboveLineSegment(viewer, measurements, event);
    }
    
    /**
     * Sets the status of the measurement to saved
     */
	public void setSaved() {
		saved = true;
	}
    
    /**
     * Clears the saved status of the measurement
     */
	public void clearSaved() {
		saved = false;
	}

    /**
     * Gets the saved status
     * @return State (true saved)
     */
    public boolean isSaved() {
	    	if(saved) return true;
	    else return false;
    }
    
    /**
     * Sets the spatial object and resets the crs
     * @param crs CRS
     * @param spatialObject Spatial object
     */
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {}

	/**
  	 * When the measure options are changed they are send as an event to the measure controls
	 */
	public void changedMeasureOptions() {}

	/**
  	 * Gets the display box
  	 * @param crs CRS of the calling viewer
  	 * @return Spatial box
  	 */
	public SpatialBox getDisplayBox(String crs) {
		return null;
	}
	
	/**
  	 * Set the display box
  	 * @param box Display box
  	 */
	public void setDisplayBox(SpatialBox box) {}
	
	/**
	 * Creates the point cloud selection
	 */
	public void createPointCloudSelection() {}

	/**
	 * Returns the display handles to draw
	 * @param viewCRS Viewer CRS
	 * @return Handles to draw
	 */
	public DisplayHotspotList getDisplayHandles(String viewCRS) {
		return null;
	}
	
	/**
	 * Returns a list with the pixel points of the shape (if any)
	 * @return Pixel points or null
	 */
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}

	/**
	 * Gets an attribute value through a formula
	 * @param formulaId Formula id
     * @param toCRS Target CRS
	 * @param viewer Viewer
     * @return Attribute value as a double
	 */
	public Double getAttributeFormula(int formulaId, String toCRS, MapViewer viewer) {
		//No results
	    if(!hasResults()) return null;
	    //Go through formulas
	    if(formulaId == MeasureAttributeFunction.POINT1_X) {
	    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
						MeasureObjectUtil.getPositionIndex(getMainObject(), 0), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT1_Y) {
			return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 0), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT1_Z) {
			return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 0), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
			return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 0), toCRS));
		}
		else if(formulaId == MeasureAttributeFunction.POINT2_X) {
	    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
						MeasureObjectUtil.getPositionIndex(getMainObject(), 1), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT2_Y) {
			return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 1), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT2_Z) {
			return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 1), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
			return DrawUtil.getGroundHeight(viewer, DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 1), toCRS));
		} else if(formulaId == MeasureAttributeFunction.DISTANCE_XYZ) {
			return MeasureObjectUtil.getDistanceXYZ(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.DISTANCE_XY) {
			return MeasureObjectUtil.getDistanceXY(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.DISTANCE_X) {
			return MeasureObjectUtil.getDistanceX(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.DISTANCE_Y) {
			return MeasureObjectUtil.getDistanceY(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.DISTANCE_Z) {
			return MeasureObjectUtil.getDistanceZ(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.LENGTH_XYZ) {
			return MeasureObjectUtil.getLengthXYZ(getMainObject(), MeasureManager.INTERN_CRS);
		} else if(formulaId == MeasureAttributeFunction.LENGTH_XY) {
			return MeasureObjectUtil.getLengthXY(getMainObject(), MeasureManager.INTERN_CRS);
		} else if(formulaId == MeasureAttributeFunction.LENGTH_Z) {
			return MeasureObjectUtil.getLengthZ(getMainObject(), MeasureManager.INTERN_CRS);
		} else if(formulaId == MeasureAttributeFunction.AREA_XYZ) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.AREA_XY) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.SLOPE) {
			return MeasureObjectUtil.getSlope(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.SLANT) {
			return MeasureObjectUtil.getSlant(getMainObject());
		} else if(formulaId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.CLEARANCE) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.SPAN) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.LREF_LENGTH) {
			return manager.getLinearReferenceAttributeFormulaLength();
		} else if(formulaId == MeasureAttributeFunction.WIDTH_RAIL) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.LENGTH_XYZ_2) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.LENGTH_XY_2) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.LENGTH_Z_2) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.RADIUS_CIRCLE) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.CENTER_POINT_X) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.CENTER_POINT_Y) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.CENTER_POINT_Z) {
			return null;
		} else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
			return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
		} else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
			return manager.getLinearReferenceAttributeFormulaDistanceXY();
		} else if(formulaId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
			return manager.getLinearReferenceAttributeFormulaDistanceZ();
		} else if(formulaId == MeasureAttributeFunction.LREF_TIMESTAMP) {
			return manager.getLinearReferenceAttributeFormulaTimestamp();
		} else if(formulaId == MeasureAttributeFunction.CENTER_Z_RANGE) {
			return manager.getCenterZRangeAttributeFormula();
		} else if(formulaId == MeasureAttributeFunction.CENTER_Z_MIN) {
			return manager.getCenterZMinAttributeFormula();
		} else if(formulaId == MeasureAttributeFunction.CENTER_Z_MAX) {
			return manager.getCenterZMaxAttributeFormula();
		} else if(formulaId == MeasureAttributeFunction.POINT3_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 2), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT4_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 3), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT5_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 4), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT6_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 5), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT7_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 6), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT8_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 7), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT9_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 8), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT10_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 9), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT11_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 10), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT12_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 11), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT13_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 12), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT14_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 13), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT15_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 14), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT16_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 15), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT17_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 16), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT18_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 17), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT19_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 18), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT20_X) {
    		return Double.valueOf(DisplayCRSUtil.getPointX(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 19), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT3_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 2), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT4_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 3), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT5_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 4), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT6_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 5), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT7_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 6), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT8_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 7), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT9_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 8), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT10_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 9), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT11_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 10), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT12_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 11), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT13_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 12), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT14_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 13), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT15_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 14), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT16_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 15), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT17_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 16), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT18_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 17), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT19_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 18), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT20_Y) {
    		return Double.valueOf(DisplayCRSUtil.getPointY(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 19), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT3_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 2), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT4_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 3), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT5_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 4), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT6_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 5), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT7_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 6), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT8_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 7), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT9_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 8), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT10_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 9), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT11_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 10), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT12_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 11), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT13_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 12), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT14_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 13), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT15_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 14), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT16_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 15), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT17_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 16), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT18_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 17), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT19_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 18), toCRS));
		} else if(formulaId == MeasureAttributeFunction.POINT20_Z) {
    		return Double.valueOf(DisplayCRSUtil.getPointZ(crs, 
					MeasureObjectUtil.getPositionIndex(getMainObject(), 19), toCRS));
		} else if(formulaId == MeasureAttributeFunction.ANGLE) {
	    		return null;
  		} else {
	    		return null;
    	}
	}

	/**
	 * Gets an attribute value through a formula
	 * @param formulaId Formula id
	 * @return Attribute value as an integer
	 */
	public Integer getAttributeFormulaInt(int formulaId) {
	    //No results
	    if(!hasResults()) return null;
	    //Go through formulas
	    if(formulaId == MeasureAttributeFunction.ATTACHMENTS) {
		    return null;
	    } else {
	    	return null;
	    }
	}

	/**
	 * Gets the measure functions that can be used
	 * @param type Measure type
	 * @return Measurement functions
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(int type) {
		// Only the three lengths are listed, although getAttributeFormula also answers other ids.
		ArrayList<Integer> funcs = new ArrayList<Integer>();
		funcs.add(MeasureAttributeFunction.LENGTH_XYZ);
		funcs.add(MeasureAttributeFunction.LENGTH_XY);
		funcs.add(MeasureAttributeFunction.LENGTH_Z);
		return funcs;
	}
}
