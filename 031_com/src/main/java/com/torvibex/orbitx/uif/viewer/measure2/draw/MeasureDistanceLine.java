/*
 * Tracks one two-point distance line through its whole life, from clicks to a finished
 * measurement. The draw methods for 3D viewers and 2D maps preview the clicks until two world
 * positions exist. At that point they build a line measure object in MeasureManager.INTERN_CRS,
 * fill the text results, focus the views and refresh. From then on crs is non-null, so hasResults
 * is true and both draw methods render the stored line, transformed into the display CRS, instead
 * of the preview. The results map written by setLabels feeds getInfoProperties and the on-screen
 * label, and clearResults resets crs, measureObject, results and saved together. Static helpers
 * draw and hit-test stored lines, and getAttributeFormula exposes endpoints, distances, slope and
 * slant for formulas.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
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
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MeasureDistanceLine extends MeasureControl {
	
	/**
	 * Source of unit formatting, view focusing, refresh, bounds and linear-reference values;
	 * assigned once in the constructor and shared with editUtil.
	 */
	private MeasureManager measureManager;
	/**
	 * Non-null exactly when a measurement exists, which is all hasResults tests. Every place that
	 * builds measureObject sets it to MeasureManager.INTERN_CRS, so it also names the CRS that
	 * getAttributeFormula converts coordinates from.
	 */
	private String crs;
	/**
	 * The finished line, held in the internal CRS; null until two points resolve or
	 * setNewSpatialObject receives a SpatialLine. Code that checks hasResults and then reads this
	 * field relies on crs and measureObject being set and cleared together.
	 */
	private MeasureObject measureObject;
	/**
	 * Formatted texts under the keys "distanceXYZ", "slope" and "slant"; refilled by setLabels,
	 * emptied by clearResults, read by getInfoProperties and by the line label.
	 */
	private HashMap<String,String> results;
	/**
	 * Saved flag toggled by setSaved and clearSaved; clearResults also resets it, so a new
	 * measurement starts unsaved.
	 */
	private boolean saved;
	private EditUtil editUtil;
    
    /**
     * The EditUtil gets this control as an argument, so handle replacement through
     * canReplaceMeasureHandle and replaceMeasureHandle acts on this instance's state.
     */
    public MeasureDistanceLine(MeasureManager measureManager){
		this.measureManager = measureManager;
		editUtil = new EditUtil(measureManager,this,false);
		results = new HashMap<String,String>();
    }

	@Override
    public int getType(){
        return MeasureControlType.DISTANCE;
    }

	@Override
	public int getMeasureType() {
		return 5;
	}

	@Override
	public int getMode() {
		return 7;
	}

	@Override
	public String getDescription() {
		return getTitle();
	}
    
    /**
     * Static so callers can fetch the localized title without an instance; the settings key falls
     * back to "Distance Line", and getDescription returns the same text.
     */
    public static String getTitle(){
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.line","Distance Line");
    }
    
	@Override
    public boolean acceptsMeasureClick(){
		return true;
	}
	
	/**
	 * Clears all four pieces of measurement state in one step, so hasResults turns false and the
	 * next draw call goes back to collecting and previewing points.
	 */
	@Override
    public void clearResults(int shape){
		crs = null;
		measureObject = null;
		results.clear();
		saved = false;
	}

    /**
     * Both branches build the rows in the same order: distance, slope, slant, linear reference,
     * center Z range, then error or a blank entry. The panel rows therefore line up whether or not
     * a measurement exists, and both branches pad to the same MAX_LABELS_RESULT count.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean errorUnknown){
        // Without results, each row is an empty property that carries only its localized label;
        // the manager helpers get true so they add their empty form too.
        if(!hasResults()){
        	ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
        	properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz","Distance XYZ")));
        	properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slope","Slope")));
        	properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slant","Slant")));
			measureManager.addLinearReferenceInfoProperty(properties,true);
			measureManager.addCenterZRangeInfoProperty(properties,true);
			// When the error is unknown, a default property fills the error slot instead of an
			// "Error" label, keeping the row count unchanged.
			if (!errorUnknown){
				properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
			}
			else{
				properties.add(InfoProperty.getDefaultInfoProperty());
			}
			// Pads with default properties up to MeasureManager.MAX_LABELS_RESULT; if the list
			// already has that many, the loop adds nothing.
			for (int i=properties.size();i<MeasureManager.MAX_LABELS_RESULT;i++){
	        	properties.add(InfoProperty.getDefaultInfoProperty());
	        }
            return properties;
        }
        // Values are the strings setLabels stored. Suffixes are the manager's display unit for
        // distance, "%" for slope and "deg" for slant.
        String textDistanceXYZ = results.get("distanceXYZ"); //$NON-NLS-1$
        String textSlope = results.get("slope"); //$NON-NLS-1$
        String textSlant = results.get("slant"); //$NON-NLS-1$
        ArrayList<InfoProperty> properties = new ArrayList<InfoProperty>();
        properties.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz","Distance XYZ"), textDistanceXYZ, UnitManager.getSuffixUnit(measureManager.getDisplayUnit()))); //$NON-NLS-1$ //$NON-NLS-2$
        properties.add(new InfoProperty("slope", Settings.getLanguage("ext_panorama.measure.control.panel.label.slope","Slope"), textSlope, "%")); //$NON-NLS-1$ //$NON-NLS-2$
        properties.add(new InfoProperty("slant", Settings.getLanguage("ext_panorama.measure.control.panel.label.slant","Slant"), textSlant, "deg")); //$NON-NLS-1$ //$NON-NLS-2$
		measureManager.addLinearReferenceInfoProperty(properties,false);
		measureManager.addCenterZRangeInfoProperty(properties,false);
		if (!errorUnknown){
			// The error is formatted with three decimals and no unit suffix.
			properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"), Numbers.doubleToString(error,3), "")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else{
			properties.add(InfoProperty.getDefaultInfoProperty());
		}
		for (int i=properties.size();i<MeasureManager.MAX_LABELS_RESULT;i++){
        	properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;
    }

	/**
	 * Requires measureObject to be non-null; callers set it just before calling. Clearing first
	 * means no stale key survives a recomputation, and the final step hands the measurement's
	 * bounds coordinate to the manager.
	 */
	@Override
	public void setLabels() {
		results.clear();
		double distanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
		// Converted to the display unit by the manager with three decimals; the value drawn beside
		// the line uses two.
		String textDistanceXYZ = measureManager.getUnitValue1(distanceXYZ,3,false);
		results.put("distanceXYZ",textDistanceXYZ); //$NON-NLS-1$
		double slope = MeasureObjectUtil.getSlope(measureObject); //slope in %
		String textSlope = "/"; //$NON-NLS-1$
        // Slopes above 1000 % are shown as "/". For example, 1500 becomes "/" while 12.5 becomes
        // Numbers.doubleToString(12.5,3). A NaN slope also fails the <= test and shows "/".
        if (slope<=1000){
        	textSlope = Numbers.doubleToString(slope,3);
        }
		results.put("slope",textSlope);
        double slant = MeasureObjectUtil.getSlant(measureObject); //slant in deg
        String textSlant = Numbers.doubleToString(slant,3);
		results.put("slant",textSlant);
		measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
	}
	
	/**
	 * Builds the focus coordinate from the stored line and the manager; it is called right after a
	 * measurement is created, so measureObject must already be set.
	 */
	private void focusMeasure(){
		measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
	}
	
	/**
	 * Decided by crs alone; it becomes true as soon as any creation path assigns crs.
	 */
	@Override
    public boolean hasResults(){
		if (crs!=null){
			return true;
		}
		return false;
	}
	
	//3D
	@Override
	public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer, PointMeasurement[] points, ViewerMeasurement[] otherMeasurements, ViewProjection vp, String displayCRS, OPoint3D cursor, Point cursorViewer, Rectangle viewport, GraphicAttributes graphicAttributes, boolean hovering, boolean selected, boolean highlighted){
        // Draws the stored line converted into this viewer's displayCRS, then its arrowheads and
        // handle images. The return at the end keeps completed measurements out of the
        // point-collection code below.
        if (hasResults()){
			SpatialObject spatialObject = measureObject.transformTo(displayCRS).getObject();
        	DrawGraphicsUtil.drawSpatialLine(spatialObject,vp,g2d,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
			OPoint3D firstPoint = DrawUtil.getPosition(spatialObject,true);
			OPoint3D lastPoint = DrawUtil.getPosition(spatialObject,false);
    		DrawGraphicsUtil.drawArrowheads(g2d,vp,firstPoint,lastPoint,graphicAttributes.getShowFirstArrowhead(),graphicAttributes.getShowLastArrowhead(),graphicAttributes.getLineColor(),graphicAttributes.getLineComposite());
    		DrawGraphicsUtil.drawSpatialPoints(spatialObject,vp,g2d,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
        	// The label text comes from results["distanceXYZ"] through DrawUtil.getLabel, so it
        	// matches the info panel.
        	if (graphicAttributes.showLabels()){
				DrawGraphicsUtil.drawLineLabel(measureManager,spatialObject,vp,g2d,DrawUtil.getLabel(measureManager,results,"distanceXYZ",1),graphicAttributes.getTextColorLabels(),graphicAttributes.getFontLabels(),graphicAttributes.getFillColorLabels(),graphicAttributes.getFillCompositeLabels(),graphicAttributes.getOutlineColorLabels(),graphicAttributes.getOutlineCompositeLabels(),graphicAttributes.getOutlineStrokeLabels());
        	}
        	// The length shown beside the line is recomputed from measureObject and formatted with
        	// two decimals rather than read from results.
        	if (graphicAttributes.getShowLengthValue()){
        		double distance = MeasureObjectUtil.getDistanceXYZ(measureObject);
        		DrawGraphicsUtil.drawLineValue(spatialObject,vp,g2d,measureManager.getUnitValue1(distance,2,true),graphicAttributes.getTextColorText(),graphicAttributes.getTextFont(),graphicAttributes.getLabelComposite());
        	}
			// The hyperlink label sits at the extended bounds of the line's screen projection; if
			// the projection returns null, no label is drawn.
			if (graphicAttributes.hasHyperlinkLabel()){
				SpatialObject proj = ObjectProjection.projectSpatialObject(spatialObject,null,vp);
				if (proj != null)
					DrawGraphicsUtil.drawLabelPoint(g2d,DrawUtil.getExtendSpatialBoundsSpath(proj.getPath()),graphicAttributes.getHyperlinkLabel(),graphicAttributes);
			}
        	return;
        }
        // Two clicked points complete the measurement, but only if both resolve to world positions
        // in displayCRS. crs and measureObject are set before focusMeasure and setLabels because
        // both read measureObject. This call then returns without drawing, and later draw calls
        // take the hasResults branch.
        if (points.length==2){
			ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points,displayCRS);
			// If fewer than two positions resolve, the method falls through to the preview code
			// instead of creating a line.
			if (positions.size()==2){
                crs = MeasureManager.INTERN_CRS;
				measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(positions,displayCRS,crs);
	        	//focus all views on the new measurement
	        	focusMeasure();
				setLabels();
				measureManager.refresh(true);
				return;
			}
        }
        //if measure is made in 2 viewers simultaneously
        if (!measureManager.isMeasureIn1Viewer()){
			//in second viewer => draw lines to the points of the other viewer
			DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(otherMeasurements,vp,g2d,cursorViewer,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke(),2);
        	//handle images
        	DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(otherMeasurements,vp,g2d,viewport,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
        	return;
        }
		// Single-viewer preview: after the first click it draws a line from that point to the 3D
		// cursor, with arrowheads and a handle image. With zero resolved positions nothing is
		// drawn.
		ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points,displayCRS);
		if (positions.size()==1){ //first clicked
			DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(positions,vp,g2d,cursor,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke(),false);
			DrawGraphicsUtil.drawArrowheads(g2d,vp,positions.get(0),cursor,graphicAttributes.getShowFirstArrowhead(),graphicAttributes.getShowLastArrowhead(),graphicAttributes.getLineColor(),graphicAttributes.getLineComposite());
			//handle images
			DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(positions,vp,g2d,viewport,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
		}
	}

	@Override
	public String getCRS() {
		return crs;
	}

	@Override
	public boolean canStopMeasurement() {
		return false;
	}

	//2D

	@Override
	public boolean isMeasureOnMap2DPossible(){
		return true;
	}
	
	@Override
	public void getMeasureMap2Actions(Measure2DActions actions){
		actions.setCanReplace();
	}

	/**
	 * The 2D counterpart of drawMeasurement, using the view's CRS and the given AffineTransform.
	 * It has no two-viewer branch, and arrowheads are painted before the line here.
	 */
	@Override
	public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] points, ViewDefinition view, AffineTransform at, OPoint3D cursor, GraphicAttributes graphicAttributes){
        if (hasResults()){
			SpatialObject spatialObject = measureObject.transformTo(view.getCRS()).getObject();
			OPoint3D firstPoint = DrawUtil.getPosition(spatialObject,true);
			OPoint3D lastPoint = DrawUtil.getPosition(spatialObject,false);
    		DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d,at,firstPoint,lastPoint,graphicAttributes.getShowFirstArrowhead(),graphicAttributes.getShowLastArrowhead(),graphicAttributes.getLineColor(),graphicAttributes.getLineComposite());
			DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject,at,g2d,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
    		DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialObject,at,g2d,graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite());
        	if (graphicAttributes.showLabels()){
				DrawGraphicsUtil.drawLineLabelOnMap2D(spatialObject,at,g2d,DrawUtil.getLabel(measureManager,results,"distanceXYZ",1),graphicAttributes.getTextColorLabels(),graphicAttributes.getFontLabels(),graphicAttributes.getFillColorLabels(),graphicAttributes.getFillCompositeLabels(),graphicAttributes.getOutlineColorLabels(),graphicAttributes.getOutlineCompositeLabels(),graphicAttributes.getOutlineStrokeLabels());
        	}
        	if (graphicAttributes.getShowLengthValue()){
        		double distance = MeasureObjectUtil.getDistanceXYZ(measureObject);
        		DrawGraphicsUtil.drawLineValueOnMap2D(spatialObject,at,g2d,measureManager.getUnitValue1(distance,2,true),graphicAttributes.getTextColorText(),graphicAttributes.getTextFont(),graphicAttributes.getLabelComposite());
        	}
			if (graphicAttributes.hasHyperlinkLabel()){
				SPath spath = DrawUtil.transformSPath(spatialObject.getPath(),at);
				if (spath!=null){
					DrawGraphicsUtil.drawLabelPoint(g2d,DrawUtil.getExtendSpatialBoundsSpath(spath),graphicAttributes.getHyperlinkLabel(),graphicAttributes);
				}
			}
			return;
		}
		// Same completion step as in 3D: two resolved positions in the view CRS become the stored
		// line, then focus, labels and refresh follow in that order.
		if (points.length==2){
			ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points,view.getCRS());
			if (positions.size()==2){
                crs = MeasureManager.INTERN_CRS;
				measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(positions,view.getCRS(),crs);
	        	//focus all views on the new measurement
	        	focusMeasure();
				setLabels();
				measureManager.refresh(true);
				return;
			}
        }
		// The arrowheads toward the cursor need both a first point and a non-null cursor. The
		// points-and-cursor helper below runs for any number of collected positions, including
		// zero.
		ArrayList<OPoint3D> positions = DrawUtil.getWorldPositions(points,view.getCRS());
		if (positions.size()==1 && cursor!=null){ //first clicked
			DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d,at,positions.get(0),cursor,graphicAttributes.getShowFirstArrowhead(),graphicAttributes.getShowLastArrowhead(),graphicAttributes.getLineColor(),graphicAttributes.getLineComposite());
		}
		DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(positions,at,g2d,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke(),graphicAttributes.getHandler(),graphicAttributes.getHandlerComposite(),cursor,false);
	}
    
	@Override
	public MeasureObject[] getMeasureObjects(){
		if (measureObject==null){
			return null;
		}
		MeasureObject[] result = new MeasureObject[1];
		result[0] = measureObject;
		return result;
	}

    @Override
	public MeasureObject getSpatialObject(String displayCRS){
        if (hasResults()){
			return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject,displayCRS);
        }
        return null;
	}

	@Override
	public MeasureObject getSpatialObject2(int shape,String displayCRS){
		return null;
	}

	@Override
	public ArrayList<MeasureObject> getSpatialObjects(int shape,String displayCRS){
        if (hasResults()){
			return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject,displayCRS);
		}
		return null;
    }
	
	@Override
	public ArrayList<MeasureObject> getDetectedFeatures(){
		return null;
	}

	@Override
	public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements){
		if (measurements.size()>=2){
			return true;
		}
		return false;
	}

	@Override
	public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measurements, MouseEvent e){
		return editUtil.canReplaceMeasureHandle(viewer,measurements,e);
	}
	
	@Override
	public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] measurements, MouseEvent e){
		editUtil.replaceMeasureHandle(viewer,measurements,e);
	}

	@Override
	public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent e){
        return false;
    }
    
	@Override
	public void removeMeasureHandle(ViewerComponent viewer, MouseEvent e){
    }

	@Override
	public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurements){
		return false;
	}

    @Override
	public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] measurements, MouseEvent e){
        return false;
    }
   
    @Override
	public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] measurements, MouseEvent e){
        return false;
    }

	@Override
    public void setSaved(){
        saved = true;
    }

	@Override
    public void clearSaved(){
        saved = false;
    }
	
	@Override
    public boolean isSaved(){
        return saved;
    }
            
	
	/**
	 * Hit test for a stored 3D line, and only for SpatialLine objects that DrawUtil.canHovering
	 * accepts for this cursor. Both endpoints are projected to pixels, extended bounds are built
	 * around the two pixels, and the test checks whether viewMovePoint falls inside. It returns
	 * false if either endpoint fails to project, and it dereferences viewMovePoint once the
	 * projection succeeds.
	 */
	public static boolean cursorSpatialObject(ViewProjection vp, OPoint3D cursor, SpatialObject spatialObject, Point viewMovePoint){
		if (spatialObject instanceof SpatialLine){
			if (DrawUtil.canHovering(cursor,spatialObject)){
				SpatialLine spatialLine = (SpatialLine)spatialObject;
				OPoint3D position1 = DrawUtil.getPosition(spatialLine,true);
				OPoint3D position2 = DrawUtil.getPosition(spatialLine,false);
				OPoint3D p1 = DrawUtil.getPixel(vp,position1);
				OPoint3D p2 = DrawUtil.getPixel(vp,position2);
				if (p1!=null && p2!=null){
					SpatialBounds bounds = DrawUtil.getExtendSpatialBounds2Points(p1,p2);
					return bounds.containsXY(viewMovePoint.getX(),viewMovePoint.getY());
				}
			}
		}
		return false;
	}
	
	/**
	 * Renders an already stored line in a 3D view: the line, arrowheads, optional length, hover
	 * rectangle, hotspot, tooltip and hyperlink label. Objects that are not a SpatialLine draw
	 * nothing.
	 */
	public static void drawSpatialObject(MeasureManager measureManager, Graphics2D g2d, ViewProjection vp, SpatialObject spatialObject, Rectangle viewport, GraphicAttributes graphicAttributes, boolean hovering, DisplayHotspotHandler hotspotHandler, String measureId, DisplayHotspotList list, Point viewMovePoint){
		if (spatialObject instanceof SpatialLine){
			SpatialLine spatialLine = (SpatialLine)spatialObject;
    		DrawGraphicsUtil.drawSpatialLine(spatialLine,vp,g2d,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
			OPoint3D firstPoint = DrawUtil.getPosition(spatialLine,true);
			OPoint3D lastPoint = DrawUtil.getPosition(spatialLine,false);
    		DrawGraphicsUtil.drawArrowheads(g2d,vp,firstPoint,lastPoint,graphicAttributes.getShowFirstArrowhead(),graphicAttributes.getShowLastArrowhead(),graphicAttributes.getLineColor(),graphicAttributes.getLineComposite());
	    	if (graphicAttributes.getShowLengthValue()){
				// The line is transformed from the view's CRS into MeasureManager.INTERN_CRS
				// before measuring, so the shown distance uses the same CRS as the stored
				// measurements.
				SpatialLine spatialLineGeocentric = spatialLine.transformCRS(vp.getCRS(),MeasureManager.INTERN_CRS);
				double distance = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS,spatialLineGeocentric);
	        	DrawGraphicsUtil.drawLineValue(spatialLine,vp,g2d,measureManager.getUnitValue1(distance,2,true),graphicAttributes.getTextColorText(),graphicAttributes.getTextFont(),graphicAttributes.getLabelComposite());
	    	}
        	// The hover rectangle is built from the same extended two-pixel bounds that
        	// cursorSpatialObject tests, so the highlighted area matches the hit area.
        	if (hovering){
				OPoint3D position1 = DrawUtil.getPosition(spatialLine,true);
				OPoint3D position2 = DrawUtil.getPosition(spatialLine,false);
				OPoint3D p1 = DrawUtil.getPixel(vp,position1);
				OPoint3D p2 = DrawUtil.getPixel(vp,position2);
				if (p1!=null && p2!=null){
					SpatialBounds bounds = DrawUtil.getExtendSpatialBounds2Points(p1,p2);
					DrawGraphicsUtil.drawHoverBounds(g2d,bounds);
				}
        	}
			// A hotspot for measureId is registered with hotspotHandler only when the screen
			// projection lies within the viewport, using the extended bounds of the projected
			// path.
			if (list!=null){
				//3D projection
				SpatialObject projected = ObjectProjection.projectSpatialObject(spatialObject,null,vp);
				if (DrawUtil.insideSpatialObject(viewport,projected)){
					list.add(DrawUtil.getDisplayHotspotWithBounds(hotspotHandler,measureId,DrawUtil.getExtendSpatialBoundsSpath(projected.getPath())));
				}
			}
			// The tooltip is drawn whenever a move point is given, regardless of hovering.
			if (viewMovePoint!=null){
				DrawGraphicsUtil.drawTooltipWithPoint(g2d,viewMovePoint,graphicAttributes);
			}
			// The projection is computed again here and the same viewport test is applied before
			// placing the hyperlink label.
			if (graphicAttributes.hasHyperlinkLabel()){
				//3D projection
				SpatialObject projected = ObjectProjection.projectSpatialObject(spatialObject,null,vp);
				if (DrawUtil.insideSpatialObject(viewport,projected)){
					DrawGraphicsUtil.drawLabelPoint(g2d,DrawUtil.getExtendSpatialBoundsSpath(projected.getPath()),graphicAttributes.getHyperlinkLabel(),graphicAttributes);
				}
			}
		}
	}
		
	/**
	 * The 2D version of cursorSpatialObject: endpoints go through the AffineTransform instead of
	 * the view projection, and the map-specific extended bounds are used. The same false cases
	 * apply.
	 */
	public static boolean cursorSpatialObjectOnMap2D(AffineTransform at, OPoint3D cursor, SpatialObject spatialObject, Point viewMovePoint){
		if (spatialObject instanceof SpatialLine){
			if (DrawUtil.canHovering(cursor,spatialObject)){
				SpatialLine spatialLine = (SpatialLine)spatialObject;
				OPoint3D position1 = DrawUtil.getPosition(spatialLine,true);
				OPoint3D position2 = DrawUtil.getPosition(spatialLine,false);
				Point2D.Double p1 = DrawUtil.transformPosition(position1,at);
				Point2D.Double p2 = DrawUtil.transformPosition(position2,at);
				if (p1!=null && p2!=null){
					SpatialBounds bounds = DrawUtil.getExtendSpatialBounds2PointsOnMap2D(p1,p2);
					return bounds.containsXY(viewMovePoint.getX(),viewMovePoint.getY());
				}
			}
		}
		return false;
	}
        
	/**
	 * The 2D counterpart of drawSpatialObject. displayCRS is used only to convert the line for its
	 * length, and displayBounds decides whether the hotspot and hyperlink label are produced; the
	 * hotspot here carries a null handler.
	 */
	public static void drawSpatialObjectOnMap2D(MeasureManager measureManager, Graphics2D g2d, AffineTransform at, String displayCRS, SpatialObject spatialObject, SpatialBounds displayBounds, GraphicAttributes graphicAttributes, boolean hovering, String measureId, DisplayHotspotList list, Point viewMovePoint){
		if (spatialObject instanceof SpatialLine){
			SpatialLine spatialLine = (SpatialLine)spatialObject;
			OPoint3D firstPoint = DrawUtil.getPosition(spatialLine,true);
			OPoint3D lastPoint = DrawUtil.getPosition(spatialLine,false);
    		DrawGraphicsUtil.drawArrowheadsOnMap2D(g2d,at,firstPoint,lastPoint,graphicAttributes.getShowFirstArrowhead(),graphicAttributes.getShowLastArrowhead(),graphicAttributes.getLineColor(),graphicAttributes.getLineComposite());
    		DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine,at,g2d,graphicAttributes.getLineColor(),graphicAttributes.getLineComposite(),graphicAttributes.getLineStroke());
	    	if (graphicAttributes.getShowLengthValue()){
	    		// As in 3D, the distance is measured after converting to
	    		// MeasureManager.INTERN_CRS, here from the given displayCRS.
	    		SpatialLine spatialLineGeocentric = spatialLine.transformCRS(displayCRS,MeasureManager.INTERN_CRS);
				double distance = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS,spatialLineGeocentric);
	        	DrawGraphicsUtil.drawLineValueOnMap2D(spatialLine,at,g2d,measureManager.getUnitValue1(distance,2,true),graphicAttributes.getTextColorText(),graphicAttributes.getTextFont(),graphicAttributes.getLabelComposite());
	    	}
        	// The hover rectangle uses the same transformed endpoints and bounds as
        	// cursorSpatialObjectOnMap2D.
        	if (hovering){
        		OPoint3D position1 = DrawUtil.getPosition(spatialLine,true);
				OPoint3D position2 = DrawUtil.getPosition(spatialLine,false);
				Point2D.Double p1 = DrawUtil.transformPosition(position1,at);
				Point2D.Double p2 = DrawUtil.transformPosition(position2,at);
				if (p1!=null && p2!=null){
					SpatialBounds bounds = DrawUtil.getExtendSpatialBounds2PointsOnMap2D(p1,p2);
					DrawGraphicsUtil.drawHoverBounds(g2d,bounds);
				}
        	}
        	if (list!=null){
				// The hotspot is registered only if the line lies within displayBounds and its
				// transformed path is non-null.
				if (DrawUtil.insideSpatialObject2(displayBounds,spatialObject)){
					SPath spath = DrawUtil.transformSPath(spatialLine.getPath(),at);
					if (spath!=null){
						list.add(DrawUtil.getDisplayHotspotWithBounds(null,measureId,DrawUtil.getExtendSpatialBoundsSpath(spath)));
					}
				}
			}
			if (viewMovePoint!=null){
				DrawGraphicsUtil.drawTooltipWithPoint(g2d,viewMovePoint,graphicAttributes);
			}
			// The same displayBounds test and path transform are repeated for the hyperlink label.
			if (graphicAttributes.hasHyperlinkLabel() && DrawUtil.insideSpatialObject2(displayBounds,spatialObject)){
				SPath spath = DrawUtil.transformSPath(spatialLine.getPath(),at);
				if (spath!=null){
					DrawGraphicsUtil.drawLabelPoint(g2d,DrawUtil.getExtendSpatialBoundsSpath(spath),graphicAttributes.getHyperlinkLabel(),graphicAttributes);
				}
			}
		}
	}

	@Override
	public SpatialBox getDisplayBox(String displayCRS) {
		return null;
	}

	@Override
	public void setDisplayBox(SpatialBox spatialBox) {
	}

	@Override
	public DisplayHotspotList getDisplayHandles(String vcrs) {
		return null;
	}

	@Override
	public void setNewSpatialObject(String displayCRS, SpatialObject spatialObject) {
		if (spatialObject instanceof SpatialLine){
			crs = MeasureManager.INTERN_CRS;
			measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine)spatialObject,displayCRS,crs);
			setLabels();
		}
	}

	@Override
	public void changedMeasureOptions() {
	}

	@Override
	public ArrayList<OPoint3D> getPixelPoints() {
		return null;
	}

	@Override
	public void createPointCloudSelection() {
	}

	/**
	 * Returns null without results. Endpoint coordinates are converted from crs into preferredCRS,
	 * where true selects the first point and false the second. Distances, slope and slant come
	 * from the stored line, while linear-reference and center-Z values come from the manager. Any
	 * attribute not matched below also yields null.
	 */
	@Override
	public Double getAttributeFormula(int attribute, String preferredCRS, MapViewer viewer) {
		if (!hasResults()){
			return null;
		}
		// First-endpoint X, Y and Z, each converted separately into preferredCRS.
		if (attribute==MeasureAttributeFunction.POINT1_X){
			return new Double(DisplayCRSUtil.getPointX(crs,MeasureObjectUtil.getPosition(measureObject,true),preferredCRS));
		}
		if (attribute==MeasureAttributeFunction.POINT1_Y){
			return new Double(DisplayCRSUtil.getPointY(crs,MeasureObjectUtil.getPosition(measureObject,true),preferredCRS));
		}
		if (attribute==MeasureAttributeFunction.POINT1_Z){
			return new Double(DisplayCRSUtil.getPointZ(crs,MeasureObjectUtil.getPosition(measureObject,true),preferredCRS));
		}
		// Ground height takes the first endpoint's Z in preferredCRS and passes it, with the
		// viewer, to DrawUtil.getGroundHeight.
		if (attribute==MeasureAttributeFunction.POINT1_GROUND_HEIGHT){
			double h = DisplayCRSUtil.getPointZ(crs,MeasureObjectUtil.getPosition(measureObject,true),preferredCRS);
			return DrawUtil.getGroundHeight(viewer,h);
		}
		// Second-endpoint X, Y and Z, read with the false flag.
		if (attribute==MeasureAttributeFunction.POINT2_X){
			return new Double(DisplayCRSUtil.getPointX(crs,MeasureObjectUtil.getPosition(measureObject,false),preferredCRS));
		}
		if (attribute==MeasureAttributeFunction.POINT2_Y){
			return new Double(DisplayCRSUtil.getPointY(crs,MeasureObjectUtil.getPosition(measureObject,false),preferredCRS));
		}
		if (attribute==MeasureAttributeFunction.POINT2_Z){
			return new Double(DisplayCRSUtil.getPointZ(crs,MeasureObjectUtil.getPosition(measureObject,false),preferredCRS));
		}
		// Same ground-height lookup as for the first point, using the second endpoint's Z.
		if (attribute==MeasureAttributeFunction.POINT2_GROUND_HEIGHT){
			double h = DisplayCRSUtil.getPointZ(crs,MeasureObjectUtil.getPosition(measureObject,false),preferredCRS);
			return DrawUtil.getGroundHeight(viewer,h);
		}
		// Distances are read straight from the stored line through MeasureObjectUtil.
		if (attribute==MeasureAttributeFunction.DISTANCE_XYZ){
			return MeasureObjectUtil.getDistanceXYZ(measureObject);
		}
		if (attribute==MeasureAttributeFunction.DISTANCE_XY){
			return MeasureObjectUtil.getDistanceXY(measureObject);
		}
		if (attribute==MeasureAttributeFunction.DISTANCE_X){
			return MeasureObjectUtil.getDistanceX(measureObject);
		}
		if (attribute==MeasureAttributeFunction.DISTANCE_Y){
			return MeasureObjectUtil.getDistanceY(measureObject);
		}
		if (attribute==MeasureAttributeFunction.DISTANCE_Z){
			return MeasureObjectUtil.getDistanceZ(measureObject);
		}
		// Lengths are computed with MeasureManager.INTERN_CRS passed explicitly, the CRS the
		// stored line is held in.
		if (attribute==MeasureAttributeFunction.LENGTH_XYZ){
			return MeasureObjectUtil.getLengthXYZ(measureObject,MeasureManager.INTERN_CRS);
		}
		if (attribute==MeasureAttributeFunction.LENGTH_XY){
			return MeasureObjectUtil.getLengthXY(measureObject,MeasureManager.INTERN_CRS);
		}
		if (attribute==MeasureAttributeFunction.LENGTH_Z){
			return MeasureObjectUtil.getLengthZ(measureObject,MeasureManager.INTERN_CRS);
		}
		// Area, over-curve distance, clearance, span, rail width, second lengths, circle radius
		// and center point all return null for this control.
		if (attribute==MeasureAttributeFunction.AREA_XYZ){
			return null;
		}
		if (attribute==MeasureAttributeFunction.AREA_XY){
			return null;
		}
		if (attribute==MeasureAttributeFunction.SLOPE){
			return MeasureObjectUtil.getSlope(measureObject);
		}
		if (attribute==MeasureAttributeFunction.SLANT){
			return MeasureObjectUtil.getSlant(measureObject);
		}
		if (attribute==MeasureAttributeFunction.DISTANCE_OVER_CURVE){
			return null;
		}
		if (attribute==MeasureAttributeFunction.CLEARANCE){
			return null;
		}
		if (attribute==MeasureAttributeFunction.SPAN){
			return null;
		}
		// Linear-reference length, distances and timestamp are taken from the manager, not
		// computed from this line.
		if (attribute==MeasureAttributeFunction.LREF_LENGTH){
			return measureManager.getLinearReferenceAttributeFormulaLength();
		}
		if (attribute==MeasureAttributeFunction.WIDTH_RAIL){
			return null;
		}
		if (attribute==MeasureAttributeFunction.LENGTH_XYZ_2){
			return null;
		}
		if (attribute==MeasureAttributeFunction.LENGTH_XY_2){
			return null;
		}
		if (attribute==MeasureAttributeFunction.LENGTH_Z_2){
			return null;
		}
		if (attribute==MeasureAttributeFunction.RADIUS_CIRCLE){
			return null;
		}
		if (attribute==MeasureAttributeFunction.CENTER_POINT_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.CENTER_POINT_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.CENTER_POINT_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.LREF_DISTANCE_XYZ){
			return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
		}
		if (attribute==MeasureAttributeFunction.LREF_DISTANCE_XY){
			return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
		}
		if (attribute==MeasureAttributeFunction.LREF_DISTANCE_Z){
			return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
		}
		if (attribute==MeasureAttributeFunction.LREF_TIMESTAMP){
			return measureManager.getLinearReferenceAttributeFormulaTimestamp();
		}
		// Center-Z range, minimum and maximum also come from the manager.
		if (attribute==MeasureAttributeFunction.CENTER_Z_RANGE){
			return measureManager.getCenterZRangeAttributeFormula();
		}
		if (attribute==MeasureAttributeFunction.CENTER_Z_MIN){
			return measureManager.getCenterZMinAttributeFormula();
		}
		if (attribute==MeasureAttributeFunction.CENTER_Z_MAX){
			return measureManager.getCenterZMaxAttributeFormula();
		}
		// Coordinates for points 3 through 20 return null, as do angle and any unlisted attribute.
		if (attribute==MeasureAttributeFunction.POINT3_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT4_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT5_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT6_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT7_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT8_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT9_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT10_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT11_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT12_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT13_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT14_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT15_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT16_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT17_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT18_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT19_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT20_X){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT3_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT4_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT5_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT6_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT7_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT8_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT9_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT10_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT11_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT12_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT13_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT14_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT15_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT16_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT17_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT18_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT19_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT20_Y){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT3_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT4_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT5_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT6_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT7_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT8_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT9_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT10_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT11_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT12_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT13_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT14_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT15_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT16_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT17_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT18_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT19_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.POINT20_Z){
			return null;
		}
		if (attribute==MeasureAttributeFunction.ANGLE){
			return null;
		}
		return null;
	}

	@Override
	public Integer getAttributeFormulaInt(int attribute) {
		if (!hasResults()){
			return null;
		}
		if (attribute==MeasureAttributeFunction.ATTACHMENTS){
			return null;
		}
		return null;
	}
	
	/**
	 * Returns null rather than a list of supported functions.
	 */
	public static ArrayList<Integer> getMeasureAttributeFunctions(){
		return null;
	}

}
