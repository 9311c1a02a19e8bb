package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.tool.spatial.line.Catenary;
import com.torvibex.orbit.tool.spatial.line.CatenaryCurve;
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
 * Three points curve measurement class.
 */
public class MeasureCurve3Points extends MeasureControl {

	private MeasureManager measureManager;
	//Coordinate reference system of the measurement results.
	private String crs;
	/**
	 * The measured line or catenary, in crs. It is non-null exactly when crs is non-null, because
	 * both are set together when a result is built and cleared together in clearResults.
	 */
	private MeasureObject measureObject;
	//Line from the lowest point of the curve (or the center of the line segment) to the ground.
	private SpatialLine spatialLine;
	//Labels ids that contain the formatted values for the measure.
	private HashMap<String,String> labelValues;
	/**
	 * Set by setSaved. Cleared by clearResults and by every handle drag, so an edited result
	 * counts as unsaved.
	 */
	private boolean saved;
	/**
	 * Index of the handle hit in canReplaceMeasureHandle: 0 is the first end, 1 the last end, 2
	 * the lowest point of the curve, and -1 means none. replaceMeasureHandle reads this value, so
	 * canReplaceMeasureHandle must run before it.
	 */
	private int handleIndex;

	/**
	 * Create a measure tool.
	 * @param measureManager Measure manager.
	 */
	public MeasureCurve3Points(MeasureManager measureManager) {
		this.measureManager = measureManager;
		labelValues = new HashMap<String,String>();
	}

	@Override
	public int getType() {
		return MeasureControlType.CATENARY;
	}

	@Override
	public int getMeasureType() {
		return 5;
	}

	/**
	 * Gets the mode.
	 * @return  Returns the mode of measurement.
	 */
	@Override
	public int getMode(){
		return 16;
	}

	/**
	 * Gets the short description of this measurement control.
	 */
	@Override
	public String getDescription() {
		return this.getTitle();
	}

	/**
	 * Gets the title of the panel.
	 * @return Title of the panel.
	 */
	public static String getTitle() {
		return Settings.getLanguage("ext_panorama.measure.control.panel.title.curve","Catenary curve");
	}

	/**
	 * Boolean indicating if the measurement saves mouse click.
	 * @return true.
	 */
	@Override
	public boolean acceptsMeasureClick() {
		return true;
	}
	
	/**
	 * Clears all results of the measure. 
	 * @param measureForCrsCode Decimal code of the measure for a spatial object.
	 */
	@Override
	public void clearResults(int measureForCrsCode) {
		// Setting crs to null is what makes hasResults() return false. The other fields are
		// cleared so no old curve or label values survive into the next measurement.
		// measureForCrsCode is not used, and handleIndex is left unchanged.
		crs = null;
		measureObject = null;
		spatialLine = null;
		labelValues.clear();
		saved = false;
	}

	/**
	 * Gets the info properties describing the measurement result.
	 * Empty values if there is no measurement result.
	 * @param errorValue Calculated mean of the squares error value.
	 * @param showProjectedCoordinates Boolean indicating that the coordinates have to be measurement coordinates.
	 * @return Info properties.
	 */
	@Override
	public ArrayList<InfoProperty> getInfoProperties(double errorValue,boolean showProjectedCoordinates) {
		// Both branches build the same row order: curve distance, clearance, span, linear
		// reference, center Z range, then error or a placeholder, then padding. Keep the order
		// identical so each row position means the same with and without results.
		if(!hasResults()){
			ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
	    	infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve","Dist. over Curve")));
	    	infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance","Clearance")));
	    	infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.span","Span")));
	    	measureManager.addLinearReferenceInfoProperty(infoProperties,true);
	    	measureManager.addCenterZRangeInfoProperty(infoProperties,true);
	    	if(!showProjectedCoordinates){
	    		//Error is not available when the measurement image coordinates are shown.
	    		infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
	    	}else{
	    		// This placeholder keeps the following rows at the same positions as when the
	    		// error row is shown.
	    		infoProperties.add(InfoProperty.getDefaultInfoProperty());
	    	}
			//Fill the rest with default InfoProperty objects filled with empty values.
	    	for(int i=infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++){
				infoProperties.add(InfoProperty.getDefaultInfoProperty());
			}
			return infoProperties;
		}
		// These values are filled by setLabels, which every completing path and every drag calls
		// right after building the result.
		String distanceXYZ = labelValues.get("distanceXYZ");
		String span = labelValues.get("span");
		String clearance = labelValues.get("clearance");
		
		ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
    	infoProperties.add(new InfoProperty("distanceXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.curve","Dist. over Curve"),distanceXYZ,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    	infoProperties.add(new InfoProperty("clearance",Settings.getLanguage("ext_panorama.measure.control.panel.label.clearance","Clearance"),clearance,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    	infoProperties.add(new InfoProperty("span",Settings.getLanguage("ext_panorama.measure.control.panel.label.span","Span"),span,UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
    	measureManager.addLinearReferenceInfoProperty(infoProperties,false);
    	measureManager.addCenterZRangeInfoProperty(infoProperties,false);
    	if(!showProjectedCoordinates){
    		//Error is not available when the measurement image coordinates are shown.
	    	infoProperties.add(new InfoProperty("errorXYZ",Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"),Numbers.doubleToString(errorValue,3),""));
    	}else{
    		infoProperties.add(InfoProperty.getDefaultInfoProperty());
    	}
		//Fill the rest with default InfoProperty objects filled with empty values.
    	for(int i=infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++){
			infoProperties.add(InfoProperty.getDefaultInfoProperty());
		}
		return infoProperties;
	}

	/**
	 * Sets the labels.
	 * This method is called by other methods of this class.
	 */
	@Override
	public void setLabels() {
		// Precondition: measureObject, crs and spatialLine are set, and measureObject is
		// dereferenced below. The map is cleared first so no value from an earlier result remains.
		// Each value is formatted with 3 decimals.
		labelValues.clear();
		//Distance over curve.
		double value = MeasureObjectUtil.calculateDistanceOfCurve(measureObject);
		String stringValue = measureManager.getUnitValue1(value,3,false);
		labelValues.put("distanceXYZ",stringValue);
		
		//Span.
		value = MeasureObjectUtil.calculateSpan(measureObject);
		stringValue = measureManager.getUnitValue1(value,3,false);
		labelValues.put("span",stringValue);
		
		//Clearance.
		value = DrawUtil.calculateClearance(crs, spatialLine);
		stringValue = measureManager.getUnitValue1(value,3,false);
		labelValues.put("clearance",stringValue);
		
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}
	
	/**
	 * Focus on all measurement views.
	 */
	private void focusOnMeasurement(){
		measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
	}

	/**
	 * Gets the boolean indicating if the measurement is finished.
	 * @return  Returns true if the measurement is finished.
	 */
	@Override
	public boolean hasResults() {
		// crs is the only flag for a finished measurement. It is set only when drawMeasurement
		// builds a result and is reset to null only in clearResults.
		if(crs != null){
			return true;
		}
		return false;
	}

	/**
	 * Gets the boolean indicating if the measurement can be stopped (for example by mouse right button click).
	 * @return  Returns true if the measurement can be stopped.
	 */
	@Override
	public boolean canStopMeasurement() {
		return false;
	}

	/**
	 * Gets the boolean indicating if the measurement can be drawn on a 2D map.
	 * @return  Returns true if the measurement can be drawn on a 2D map.
	 */
	@Override
	public boolean isMeasureOnMap2DPossible() {
		return false;
	}

	/**
	 * Gets actions for the measurement that are displayed in menus.
	 * @param measureAction Measure actions for the measure control.
	 */
	@Override
	public void getMeasureMap2Actions(Measure2DActions measureAction){
	}
	
	/**
	 * Draw the map measurement on a 2D map.
	 * @param gr2D Graphics.
	 * @param measurements Point measurements.
	 * @param displayDefinition View definition.
	 * @param worldToPixelTransform Transform to draw on the 2D image. Can be a transform based on ViewDefinition.
	 * An error may happen if the transform is not based on viewDefinition.
	 * @param cursorPosition Current cursor position when a measurement has not been finished.
	 * Can be null.
	 * @param graphicAttributes Graphic attributes for measurement.
	 */
	@Override
	public void drawOnMap2D(
			Graphics2D gr2D,
			PointMeasurement[] measurements,
			ViewDefinition displayDefinition,
			AffineTransform worldToPixelTransform,
			OPoint3D cursorPosition,
			GraphicAttributes graphicAttributes){

		if(hasResults()){
	    	//Draw all information.
			SpatialObject spatialLine = measureObject.transformTo(displayDefinition.getCRS()).getObject();
			//Line segment.
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine,worldToPixelTransform,gr2D,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			//Draw line segment ends.
			DrawGraphicsUtil.drawSpatialPointsFirstAndLastOnMap2D(spatialLine,worldToPixelTransform,gr2D,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
			//Draw the lowest altitude point.
			//Draw only when the measurement is a catenary curve.
			if(!measureManager.getCatenaryStraightLine() && this.spatialLine != null){
				// The first point of the ground line is the lowest point of the curve. It is
				// stored in crs and must be converted to the map CRS before drawing.
				OPoint3D position = DrawUtil.getPosition(this.spatialLine, true);
				position = CRSTransform.transformPoint(position, crs, displayDefinition.getCRS());
				DrawGraphicsUtil.drawImageOnMap2D(gr2D,worldToPixelTransform, position, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
		}else{
			// Without results only the points placed so far are drawn, and nothing is drawn when
			// there are none. A result is only ever built in drawMeasurement, not here.
			if(measureManager.getCatenaryStraightLine()){
				//Case measure on 2D map, line segment.
				ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(measurements,displayDefinition.getCRS());
				if(positions.size() == 1){
					//First line segment point.
					//Draw line when cursorPosition is not null.
					if(cursorPosition != null){
						DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(positions,worldToPixelTransform,gr2D,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),cursorPosition,false);
					}else{
						//Draw point for other viewer measurement.
						DrawGraphicsUtil.drawSpatialPointOnMap2D(positions.get(0),worldToPixelTransform,gr2D,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
					}
				}
			}else{
				//Case measure on 2D map, third point on catenary.
				ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(measurements,displayDefinition.getCRS());
				// With two points the segment between them is drawn and the cursor position is not
				// used.
				if(positions.size() == 1){
					//First catenary point.
					//Draw line when cursorPosition is not null.
					if(cursorPosition != null){
						DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(positions,worldToPixelTransform,gr2D,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),cursorPosition,false);
					}else{
						DrawGraphicsUtil.drawSpatialPointOnMap2D(positions.get(0),worldToPixelTransform,gr2D,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
					}
				}else if(positions.size() == 2){
					//Two first points of the catenary curve.
					DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(positions,worldToPixelTransform,gr2D,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),null,false);
				}
			}
		}
	}
	
	/**
	 * Draw the measurement on a PixelGraphics object.
	 * @param gr Graphics.
	 * @param viewerComponent Viewer component.
	 * @param measurements Point measurements.
	 * @param viewerMeasurements Viewer measurements.
	 * @param projection View projection for the measurement.
	 * @param currentCrs CRS of the cursor position.
	 * @param cursorPosition Current cursor position when a measurement has not been finished.
	 * Can be null.
	 * @param mousePixelPoint Pixel point of the mouse position when a measurement has not been finished.
	 * Can be null.
	 * @param clipBounds Clip bounds of the drawing.
	 * @param graphicAttributes Graphic attributes for measurement.
	 * @param createGraphic Indicates if a graphic has to be drawn.
	 * False when the resources of this measure control are saved.
	 * @param mousePressedDisplay Indicates if the mouse button is pressed to show that the measurement is modified.
	 * In this case the labels are not drawn.
	 * @param showProjectedCoordinates Boolean indicating that the coordinates have to be measurement coordinates.
	 */
	@Override
	public void drawMeasurement(
			Graphics2D gr,
			ViewerComponent viewerComponent,
			PointMeasurement[] measurements,
			ViewerMeasurement[] viewerMeasurements,
			ViewProjection projection,
			String currentCrs,
			OPoint3D cursorPosition,
			Point mousePixelPoint,
			Rectangle clipBounds,
			GraphicAttributes graphicAttributes,
			boolean createGraphic,
			boolean mousePressedDisplay,
			boolean showProjectedCoordinates)
	{
		// This method also completes the measurement. Once enough points exist it builds the
		// result, focuses the views, sets the labels and returns without drawing in this pass.
		// Every later call takes this branch until clearResults runs.
		if(hasResults()){
	    	//Draw all information.
			SpatialObject spatialLine = measureObject.transformTo(currentCrs).getObject();
			//Line segment.
			DrawGraphicsUtil.drawSpatialLine(spatialLine, projection, gr, graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
			//Draw the lowest altitude point.
			//Draw only when the measurement is a catenary curve.
			if(!measureManager.getCatenaryStraightLine() && this.spatialLine != null){
				// Painted before the end handles, so an end handle that overlaps it stays on top.
				OPoint3D position = DrawUtil.getPosition(this.spatialLine, true);
				position = CRSTransform.transformPoint(position, crs, currentCrs);
				DrawGraphicsUtil.drawHandleImageWithWorldPosition(position, projection, gr, clipBounds, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			}
			//Draw the line ends.
			DrawGraphicsUtil.drawSpatialPointsFirstAndLast(spatialLine, projection, gr, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
			//Draw distance label.
			if(graphicAttributes.showLabels()){
				String text = DrawUtil.getLabel(measureManager,labelValues,"distanceXYZ",1);
				DrawGraphicsUtil.drawLineLabel(
						measureManager,
						spatialLine,
						projection,
						gr,
						text,
						graphicAttributes.getTextColorLabels(),
						graphicAttributes.getFontLabels(),
						graphicAttributes.getFillColorLabels(),
						graphicAttributes.getFillCompositeLabels(),
						graphicAttributes.getOutlineColorLabels(),
						graphicAttributes.getOutlineCompositeLabels(),
						graphicAttributes.getOutlineStrokeLabels());
			}
		}else{
			//Draw line or catenary curve.
			if(measureManager.getCatenaryStraightLine()){
		    	// Straight-line mode completes on the second point, but only when both points
		    	// resolve to world positions. Otherwise the partial state below is drawn.
		    	if(measurements.length == 2){
			    	ArrayList<OPoint3D> worlPositions = DrawUtil.getWorldPositions(measurements,currentCrs);
					if(worlPositions.size() == 2){
						//Line segment.
						OPoint3D startPoint = worlPositions.get(0);
						OPoint3D endPoint = worlPositions.get(1);
						// crs is assigned first because it is the target CRS of the transforms
						// below, and from here on hasResults() returns true.
						crs = MeasureManager.INTERN_CRS;
						SpatialLine line = DrawUtil.createSpatialLineFromPointPair(startPoint,endPoint);
						measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line,currentCrs,crs);
						// In straight-line mode the clearance starts from the center of the
						// segment.
						OPoint3D centerProjected = DrawUtil.getCenterPointOfLine(line);
						// The ground line is computed in currentCrs and stored in crs, like
						// measureObject, so later both convert the same way to any display CRS.
						this.spatialLine = DrawUtil.getMinimumLineToGround(centerProjected,viewerComponent).transformCRS(currentCrs,crs);
						
						// Order matters: measureObject and this.spatialLine must both be set
						// before focusing and setLabels, because those read them together with
						// crs.
						this.focusOnMeasurement();
						this.setLabels();
						measureManager.refresh(true);
						return;
					}
				}
				// In two-viewer mode only the view rays are drawn. The line to the mouse is shown
				// only while the first point is placed.
				if(!measureManager.isMeasureIn1Viewer()){
					//View points of the 2 first measurements of the line segment.
					//First line segment point.
					if(viewerMeasurements.length == 1){
						DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements,projection,gr,mousePixelPoint,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),2);
					}
					DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements,projection,gr,clipBounds,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
				}else{
					ArrayList<OPoint3D> worlPositions = DrawUtil.getWorldPositions(measurements,currentCrs);
					if(worlPositions.size() == 1){
						//First line segment point.
						//Draw line when cursorPosition is not null.
						if(cursorPosition != null){
							DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(worlPositions,projection,gr,cursorPosition,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),false);
						}
						DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(worlPositions,projection,gr,clipBounds,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
					}
				}
			}else{
		    	// Catenary mode needs three points. Points 0 and 1 are the ends, and point 2 is a
		    	// point on the curve.
		    	if(measurements.length == 3){
					ArrayList<OPoint3D> worlPositions = DrawUtil.getWorldPositions(measurements,currentCrs);
					if(worlPositions.size() == 3){
						//Catenary curve.
						OPoint3D startPoint = worlPositions.get(0);
						OPoint3D endPoint = worlPositions.get(1);
						OPoint3D currentPoint = worlPositions.get(2);
						// Null when no catenary fits the three points. In that case the fallback
						// below builds a straight segment.
						CatenaryCurve catenaryCurve = Catenary.getCatenary3P(startPoint, endPoint, currentPoint);
						if(catenaryCurve != null){
							// crs is set first because it is the target of the transforms below,
							// and setting it makes hasResults() return true.
							crs = MeasureManager.INTERN_CRS;
							measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(DrawUtil.createSpatialLine(catenaryCurve),currentCrs,crs);
							this.spatialLine = DrawUtil.getMinimumLineToGround(catenaryCurve.getMinimumPoint(), viewerComponent).transformCRS(currentCrs,crs);
						}else{
							//No catenary curve possible with the 3 points. Replace measure by a line segment.
							crs = MeasureManager.INTERN_CRS;
							SpatialLine line = DrawUtil.createSpatialLineFromPointPair(startPoint,endPoint);
							measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(line,currentCrs,crs);
							OPoint3D centerProjected = DrawUtil.getCenterPointOfLine(line);
							this.spatialLine = DrawUtil.getMinimumLineToGround(centerProjected,viewerComponent).transformCRS(currentCrs,crs);
						}
						// Same order as in straight-line mode: the result fields are set first,
						// then focus, then labels.
						this.focusOnMeasurement();
						this.setLabels();
						measureManager.refresh(true);
						return;
					}
					// Two-viewer case: the third measurement has no world position. Instead it is
					// used as a ray through its pixel in this projection. If no curve fits,
					// nothing is completed and the partial state is drawn below.
					if(!measureManager.isMeasureIn1Viewer() && worlPositions.size() == 2 && viewerMeasurements.length == 3){
						//Third point given as a ray from the pixel of the other viewer.
						CatenaryCurve catenaryCurve =
							Catenary.getCatenary3PAndRay(
									worlPositions.get(0),
									worlPositions.get(1),
									DrawUtil.getLineRayFromPixel(projection,viewerMeasurements[2].getPixel()));
						if(catenaryCurve != null){
							crs = MeasureManager.INTERN_CRS;
							measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine(DrawUtil.createSpatialLine(catenaryCurve),currentCrs,crs);
							this.spatialLine = DrawUtil.getMinimumLineToGround(catenaryCurve.getMinimumPoint(), viewerComponent).transformCRS(currentCrs,crs);
							this.focusOnMeasurement();
							this.setLabels();
							measureManager.refresh(true);
							return;
						}
					}
				}
				// With one viewer measurement, lines to the mouse are drawn. With two or more, the
				// line between the first two is drawn.
				if(!measureManager.isMeasureIn1Viewer()){
					//View points of the 3 first measurements of the catenary curve.
					//First catenary curve point.
					if(viewerMeasurements.length == 1){
						DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements,projection,gr,mousePixelPoint,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),2);
					}else if(viewerMeasurements.length >= 2){
						DrawGraphicsUtil.drawLineWhenMeasureIn2Viewers(viewerMeasurements[0],viewerMeasurements[1],projection,gr,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());
					}
					DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements,projection,gr,clipBounds,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
				}else{
					ArrayList<OPoint3D> worlPositions = DrawUtil.getWorldPositions(measurements,currentCrs);
					if(worlPositions.size() == 1){
						//First catenary curve point.
						//Draw line when cursorPosition is not null.
						if(cursorPosition != null){
							DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(worlPositions,projection,gr,cursorPosition,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),false);
						}
						DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(worlPositions,projection,gr,clipBounds,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
					}else if(worlPositions.size()==2){
						//First and second catenary curve point.
						//Draw line when cursorPosition is not null.
						if(cursorPosition != null){
							// Preview: the cursor pixel defines a ray, and the curve through the
							// two points that meets this ray is drawn. If the cursor does not
							// project into this view, only the handles are drawn.
							OPoint3D pixel = OPoint3D.create();
							if(projection.worldToPixel(cursorPosition, pixel)){
								//Can draw the cursor to point on the image.
								//Draw the catenary curve when possible.
								CatenaryCurve catenaryCurve = Catenary.getCatenary3PAndRay(worlPositions.get(0),worlPositions.get(1),DrawUtil.getLineRayFromPixel(projection,pixel));
								if(catenaryCurve != null){
									//Draw the catenary curve.
									SpatialLine catenaryLine = DrawUtil.createSpatialLine(catenaryCurve);
									DrawGraphicsUtil.drawSpatialLine(catenaryLine,projection,gr,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
									//Draw the lowest altitude of the catenary curve.
									OPoint3D minimumPoint = catenaryCurve.getMinimumPoint();
									DrawGraphicsUtil.drawSpatialCoordinate(minimumPoint.getCoordinate(),projection,gr,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
								}else{
									//Draw a line segment from the 2 first observation points.
									DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(worlPositions,projection,gr,null,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),false);
									//Draw the center point of the line segment.
									SpatialLine firstLine = DrawUtil.createSpatialLineFromPoints(worlPositions);
									// With no fitting curve, the segment center is marked in place
									// of the lowest point. This matches the point clearance is
									// measured from when the measurement completes this way.
									OPoint3D centerPoint = DrawUtil.getCenterPointOfLine(firstLine);
									DrawGraphicsUtil.drawSpatialCoordinate(centerPoint.getCoordinate(),projection,gr,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
								}
							}
						}else{
							//Draw a line segment from the 2 first observation points.
							DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(worlPositions,projection,gr,null,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),false);
						}
						DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(worlPositions,projection,gr,clipBounds,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
					}
				}
			}
		}
	}
	
	/**
	 * Gets the coordinate reference system of this spatial object.
	 * Measurement objects are 3D objects.
	 * @return CRS.
	 */
	@Override
	public String getCRS(){
		// Null until a result exists.
		return crs;
	}
	
	/**
	 * Asks for the measure objects.
	 * @return Measure objects.
	 */
	@Override
	public MeasureObject[] getMeasureObjects(){
		return null;
	}

	/**
	 * Generic method for spatial object for the measurement.
	 * @return Spatial object. Null if the measurement has not been finished.
	 */
	@Override
	public MeasureObject getSpatialObject(String displayCRS){
		if(hasResults()){
			// Null before a result exists. Otherwise the line is returned in displayCRS.
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject,displayCRS);
		}
		return null;
	}
	
	/**
	 * Method for second spatial object besides spatial object returned by the method getSpatialObject().
	 * @param measureForCrsCode Decimal code of the measure for a spatial object.
	 * @param displayCRS Coordinate reference system of the map viewer.
	 * @return Spatial object. Null if the measurement has not been finished.
	 */
	@Override
	public MeasureObject getSpatialObject2(int measureForCrsCode,String displayCRS){
		return null;
	}
	
	/**
	 * Method for spatial object for the measurement.
	 * @param measureForCrsCode Decimal code of the measure for a spatial object.
	 * @param displayCRS Coordinate reference system of the map viewer.
	 * @return Spatial objects. Null if the measurement has not been finished.
	 */
	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int measureForCrsCode,String displayCRS){
		if(hasResults()){
			 return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject,displayCRS);
		}
		return null;
	}

	/**
	 * Method for spatial objects detected by the measurement.
	 * @return Spatial objects.
	 */
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures(){
		return null;
	}
	
	/**
	 * Boolean indicating if the measurement is possible when the measurement is done on two views.
	 * @param viewerMeasurements Measurement per viewer.
	 */
	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
		// Two views are enough for a segment, while a catenary needs three. More views than that
		// also pass.
		if(measureManager.getCatenaryStraightLine()){
			//Two point mode to measure a line segment.
			if(viewerMeasurements.size() >= 2){
				return true;
			}
		}else{
			//Three point mode to measure a catenary curve.
			if(viewerMeasurements.size() >= 3){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Boolean for replace of a measurement point for mouse dragging.
	 * @param viewerComponent Panoramic component.
	 * @param viewerMeasurements View measurements.
	 * @param mouseEvent Mouse event.
	 * @return True when a measurement point is replaceable.
	 */
	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent,ViewerMeasurement[] viewerMeasurements,MouseEvent mouseEvent){
		// Reset first, so an unfinished measurement or a miss leaves -1 and replaceMeasureHandle
		// then moves none of the points.
		handleIndex = -1;
		if(!hasResults()){
			return false;
		}
		String displayCRS = viewerComponent.getMapViewer().getViewCRS();
		SpatialObject spatialObject = measureObject.transformTo(displayCRS).getObject();
		OPoint3D point = DrawUtil.getPosition(spatialObject, true);
		// Handles are tested in the order first end, last end, lowest point. Where two handles
		// overlap under the mouse, the earlier one wins.
		handleIndex = DrawUtil.hasMeasureHandlePoint(point, viewerComponent, mouseEvent, 0);
		if(handleIndex == 0){
			return true;
		}
		point = DrawUtil.getPosition(spatialObject, false);
		handleIndex = DrawUtil.hasMeasureHandlePoint(point, viewerComponent, mouseEvent, 1);
		if(handleIndex == 1){
			return true;
		}
		// The lowest-point handle exists only in catenary mode with a ground line.
		if(!measureManager.getCatenaryStraightLine() && spatialLine != null){
			// spatialLine is stored in crs. It is converted to the view CRS so it can be compared
			// with the mouse position.
			SpatialObject spatialObjectLocal = spatialLine.transformCRS(crs,displayCRS);
			point = DrawUtil.getPosition(spatialObjectLocal, true);
			handleIndex = DrawUtil.hasMeasureHandlePoint(point, viewerComponent, mouseEvent, 2);
			if(handleIndex == 2){
				return true;
			}
		}
		return false;
	}

	/**
	 * Replace of a measurement point for mouse dragging.
	 * @param viewerComponent Panoramic component.
	 * @param viewerMeasurements View measurements.
	 * @param mouseEvent Mouse event.
	 */
	@Override
	public void replaceMeasureHandle(ViewerComponent viewerComponent,ViewerMeasurement[] viewerMeasurements,MouseEvent mouseEvent){
		if(!hasResults()){
			 return;
		}
		//Get the current cursor coordinate at the mouse position.
		OPoint3D currentCursorPosition = DrawUtil.getCurrentCursorPosition(viewerComponent, mouseEvent.getX(), mouseEvent.getY());
		if(currentCursorPosition == null){
			return;
		}
		String mapDisplayCRS = viewerComponent.getMapViewer().getViewCRS();
		// Points that are not dragged keep their current positions. The dragged point takes the
		// cursor position, converted from the view CRS to crs.
		if(measureManager.getCatenaryStraightLine()){
			OPoint3D point1 = MeasureObjectUtil.getPosition(measureObject, true);
			if(handleIndex == 0){
				point1 = CRSTransform.transformPoint(currentCursorPosition,mapDisplayCRS,crs);
			}
			OPoint3D point2 = MeasureObjectUtil.getPosition(measureObject, false);
			if(handleIndex == 1){
				point2 = CRSTransform.transformPoint(currentCursorPosition,mapDisplayCRS,crs);
			}
			measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(point1,point2,crs,null);
			SpatialLine spatialObjectLocal = (SpatialLine)measureObject.transformTo(mapDisplayCRS).getObject();
			// The ground line is computed from the segment center in the view CRS and stored back
			// in crs.
			spatialLine = DrawUtil.getMinimumLineToGround(DrawUtil.getCenterPointOfLine(spatialObjectLocal),viewerComponent).transformCRS(mapDisplayCRS,crs);
		}else{
			OPoint3D point1 = MeasureObjectUtil.getPosition(measureObject, true);
			if(handleIndex == 0){
				point1 = CRSTransform.transformPoint(currentCursorPosition,mapDisplayCRS,crs);
			}
			OPoint3D point2 = MeasureObjectUtil.getPosition(measureObject, false);
			if(handleIndex == 1){
				point2 = CRSTransform.transformPoint(currentCursorPosition,mapDisplayCRS,crs);
			}
			// In catenary mode the third point is the current first point of spatialLine. That is
			// the lowest point of the curve, or the segment center after a failed fit. Dragging an
			// end therefore refits the curve through both ends and that point.
			OPoint3D point3 = DrawUtil.getPosition(spatialLine, true);
			if(handleIndex == 2){
				point3 = CRSTransform.transformPoint(currentCursorPosition,mapDisplayCRS,crs);
			}
			
			// If no curve fits, the result falls back to the straight segment. spatialLine then
			// starts at the segment center, and that center becomes the third point on the next
			// drag.
			CatenaryCurve catenaryCurve = Catenary.getCatenary3P(point1, point2, point3);
			if(catenaryCurve != null){
				measureObject = MeasureObjectUtil.createSpatialLine(catenaryCurve,crs,null);
				OPoint3D minimumPoint = catenaryCurve.getMinimumPoint();
				// getMinimumLineToGround is given a point in the view CRS, so the minimum point is
				// converted from crs first. The resulting line is converted back to crs.
				minimumPoint = CRSTransform.transformPoint(minimumPoint,crs,mapDisplayCRS);
				spatialLine = DrawUtil.getMinimumLineToGround(minimumPoint,viewerComponent).transformCRS(mapDisplayCRS,crs);
			}else{
				measureObject = MeasureObjectUtil.getMeasureObjectLineFromPointPair(point1,point2,crs,null);
				SpatialLine spatialObjectLocal = (SpatialLine)measureObject.transformTo(mapDisplayCRS).getObject();
				spatialLine = DrawUtil.getMinimumLineToGround(DrawUtil.getCenterPointOfLine(spatialObjectLocal),viewerComponent).transformCRS(mapDisplayCRS,crs);
			}
		}
		// An edited result counts as unsaved until setSaved is called again.
		this.clearSaved();
		//Set the new measurement values.
		this.setLabels();
	}

	/**
	 * Boolean indicating if a measurement point can be removed.
	 * @param viewerComponent Panoramic component.
	 * @param mouseEvent Mouse event.
	 * @return	Returns true if a measurement point can be removed.
	 */
	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
		return false;
	}
	
	/**
	 * Removes of a measurement point.
	 * @param viewerComponent Panoramic component.
	 * @param mouseEvent Mouse event.
	 */
	@Override
	public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
		
	}

	/**
	 * @param crsPoints Points of new 2D measures.
	 * @return	Returns true if the measurement can be stopped.
	 */
	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> crsPoints){
		return false;
	}
	
	/**
	 * Returns true if the measurement point has to be added to the measurement result.
	 * Returns false if a new point has to be created at the mouse click position.
	 * @param mouseEvent Mouse event.
	 * @return Boolean for the mouse click point.
	 */
	@Override
	public boolean aboveLineSegment(ViewerComponent viewerComponent,ViewerMeasurement[] viewerMeasurements,MouseEvent mouseEvent){
		return false;
	}

	/**
	 * Boolean indicating is a measurement point is added when above the line segment between the two
	 * previous measurement points (in case of a line 3 point measures).
	 * @param mapViewerComponent Map view path.
	 * @param mouseEvent Mouse event.
	 * @return True when a measurement point is added.
	 */
	@Override
	public boolean addPointWhenAboveLineSegment(MapViewer mapViewerComponent,ViewerMeasurement[] viewerMeasurements,MouseEvent mouseEvent){
		return false;
	}

	/**
	 * Sets the resources of this measure control to saved.
	 */
	@Override
	public void setSaved(){
		saved = true;
	}
	
	/**
	 * Clears the saved state of the resources of this measure control.
	 */
	@Override
	public void clearSaved(){
		saved = false;
	}

	/**
	 * Gets the saved state of the resources of this measure control.
	 */
	@Override
	public boolean isSaved() {
		return saved;
	}
	//=================================================================
	//Methods not necessarily supported by all measure controls.
	//=================================================================
	

	/**
	 * Method called after the user changed the measure options and when recalculating the spatial object if necessary.
	 */
	@Override
	public void changedMeasureOptions() {
	}

	/**
	 * Gets the display 2D box of the measurement.
	 * Can be null.
	 * @param displayCRS Coordinate reference system.
	 * @return Display box.
	 */
	@Override
	public SpatialBox getDisplayBox(String displayCRS){
		return null;
	}
	/**
	 * Sets the display 2D box of the measurement.
	 * Can be null.
	 */
	@Override
	public void setDisplayBox(SpatialBox displayBox){
	}
	/**
	 * Create a point cloud selection from this measurement object.
	 */
	@Override
	public void createPointCloudSelection(){
	}

	
	/**
	 * Gets the 2D display handles.
	 * Can be null.
	 * @param displayCRS Coordinate reference system.
	 * @return Display handles or null.
	 */
	@Override
	public DisplayHotspotList getDisplayHandles(String displayCRS){
		return null;
	}

	/**
	 * Method for getting the pixel points of the measurement.
	 * @return Panoramic pixels of the measurement.
	 */
	@Override
	public ArrayList<OPoint3D> getPixelPoints(){
		return null;
	}
	
	/**
	 * Method for giving another new spatial objects to this measurement result.
	 * This changes the spatial information of the measurement result.
	 * @param spatialObject New spatial object.
	 */
	@Override
	public void setNewSpatialObject(String displayCRS,SpatialObject spatialObject) {
	}
	
	//=================================================================
	//Attributes.
	//=================================================================
	
	/**
	 * Gets the attribute values of the measurement.
	 * @param columnIndex Attribute column index.
	 * @param displayCRS Coordinate reference system of the attribute value.
	 * @return Attribute value or null.
	 */
	@Override
	public Double getAttributeFormula(int columnIndex,String displayCRS,MapViewer mapViewer){
		// Every column returns null until a result exists. Columns not listed below also return
		// null.
		if(!hasResults()){
			return null;
		}
		// Columns 11 to 13 give the last point of spatialLine, converted from crs to displayCRS.
		if(columnIndex==MeasureAttributeFunction.POINT1_X){//X.
			return new Double(DisplayCRSUtil.getPointX(crs, DrawUtil.getPosition(spatialLine, false), displayCRS));
		}else if(columnIndex==MeasureAttributeFunction.POINT1_Y){//Y.
			return new Double(DisplayCRSUtil.getPointY(crs, DrawUtil.getPosition(spatialLine, false), displayCRS));
		}else if(columnIndex==MeasureAttributeFunction.POINT1_Z){//Z.
			return new Double(DisplayCRSUtil.getPointZ(crs, DrawUtil.getPosition(spatialLine, false), displayCRS));
		}else if(columnIndex==MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
			return null;
		
		}else if(columnIndex==MeasureAttributeFunction.POINT2_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT2_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT2_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
			return null;

		}else if(columnIndex==MeasureAttributeFunction.DISTANCE_XYZ){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.DISTANCE_XY){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.DISTANCE_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.DISTANCE_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.DISTANCE_Z){
			return null;
		
		}else if(columnIndex==MeasureAttributeFunction.LENGTH_XYZ){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.LENGTH_XY){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.LENGTH_Z){
			return null;

		}else if(columnIndex==MeasureAttributeFunction.AREA_XYZ){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.AREA_XY){
			return null;

		}else if(columnIndex==MeasureAttributeFunction.SLOPE){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.SLANT){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.DISTANCE_OVER_CURVE){//Distance over curve.
			// Raw value, not formatted. The labels format the same value through getUnitValue1.
			return new Double(MeasureObjectUtil.calculateDistanceOfCurve(measureObject));
		}else if(columnIndex==MeasureAttributeFunction.CLEARANCE){//Clearance.
			return new Double(DrawUtil.calculateClearance(crs, spatialLine));
		}else if(columnIndex==MeasureAttributeFunction.SPAN){//Catenary span.
			return new Double(MeasureObjectUtil.calculateSpan(measureObject));
		}else if(columnIndex==MeasureAttributeFunction.LREF_LENGTH){//Linear reference length.
			return measureManager.getLinearReferenceAttributeFormulaLength();
		}else if(columnIndex==MeasureAttributeFunction.WIDTH_RAIL){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.LENGTH_XYZ_2){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.LENGTH_XY_2){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.LENGTH_Z_2){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.RADIUS_CIRCLE){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.CENTER_POINT_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.CENTER_POINT_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.CENTER_POINT_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.LREF_DISTANCE_XYZ){//Linear reference DistanceXYZ.
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}else if(columnIndex==MeasureAttributeFunction.LREF_DISTANCE_XY){//Linear reference DistanceXY.
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		}else if(columnIndex==MeasureAttributeFunction.LREF_DISTANCE_Z){//Linear reference DistanceZ.
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		}else if(columnIndex==MeasureAttributeFunction.LREF_TIMESTAMP){//Linear reference timestamp.
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		}else if(columnIndex==MeasureAttributeFunction.CENTER_Z_RANGE){//CENTER_Z_RANGE.
			return measureManager.getCenterZRangeAttributeFormula();
		}else if(columnIndex==MeasureAttributeFunction.CENTER_Z_MIN){//CENTER_Z_MIN.
			return measureManager.getCenterZMinAttributeFormula();
		}else if(columnIndex==MeasureAttributeFunction.CENTER_Z_MAX){//CENTER_Z_MAX.
			return measureManager.getCenterZMaxAttributeFormula();
		}else if(columnIndex==MeasureAttributeFunction.POINT3_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT4_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT5_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT6_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT7_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT8_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT9_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT10_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT11_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT12_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT13_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT14_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT15_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT16_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT17_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT18_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT19_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT20_X){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT3_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT4_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT5_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT6_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT7_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT8_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT9_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT10_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT11_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT12_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT13_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT14_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT15_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT16_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT17_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT18_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT19_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT20_Y){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT3_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT4_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT5_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT6_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT7_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT8_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT9_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT10_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT11_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT12_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT13_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT14_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT15_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT16_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT17_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT18_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT19_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.POINT20_Z){
			return null;
		}else if(columnIndex==MeasureAttributeFunction.ANGLE){
			return null;
		}
		return null;
	}

	/**
	 * Gets the attribute integer objects of the spatial objects.
	 * @param columnIndex Attribute column index.
	 * @return Attribute objects.
	 */
	@Override
	public Integer getAttributeFormulaInt(int columnIndex){
		if(!hasResults()){
			return null;
		}
		if(columnIndex==MeasureAttributeFunction.ATTACHMENTS){
			return null;
		}
		return null;
	}

	/**
	 * Get the attribute column indexes which can be written on tables or shapefiles.
	 * @return Column indexes.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(){
		return null;
	}

}
